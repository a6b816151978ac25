/*
 * Stateless: each getLocation call builds its own listener, so calls running at the same time
 * don't share the handed-over flag.
 */
package de.sysato.wetterpro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Asks the enabled location providers for one fix.
 */
public class LocationManagement
{
	/**
	 * The first fix of any enabled provider goes to the result; then all updates stop. With no
	 * provider enabled the result gets null.
	 */
	public void getLocation(Context context, final LocationResult result)
	{
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		if (providers.isEmpty())
		{
			result.gotLocation(null);
			return;
		}

		LocationListener listener = new LocationListener()
		{
			// fixes of other providers may already be on their way
			private boolean handedOver = false;

			@Override
			public void onLocationChanged(Location location)
			{
				// One removeUpdates call drops the listener from all providers, because the same
				// object was registered with each of them.
				lm.removeUpdates(this);
				if (!handedOver)
				{
					handedOver = true;
					result.gotLocation(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};

		for (String provider : providers)
		{
			// Intervals of 0 and 0 ask for fixes as often as possible. With no Looper argument,
			// the calling thread must have a Looper, and the callbacks run on it. If no fix ever
			// arrives, the result is never called.
			lm.requestLocationUpdates(provider, 0, 0, listener);
		}
	}

	public static abstract class LocationResult
	{
		public abstract void gotLocation(Location location);
	}
}
