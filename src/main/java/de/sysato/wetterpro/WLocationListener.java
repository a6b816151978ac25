/*
 * Shows short German toasts when a location provider is turned off or on, using the context given
 * at construction; location and status updates are ignored. TabLayoutActivity registers it for GPS
 * between onStart and onStop.
 */
package de.sysato.wetterpro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.Toast;

public class WLocationListener implements LocationListener{

	Context context;
	
	public WLocationListener(Context c){ context = c; }
	
	@Override
	public void onLocationChanged(Location loc) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(context, "GPS deaktiviert!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
   		Toast.makeText(context, "GPS aktiviert!", Toast.LENGTH_SHORT).show();	
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		
	}

}
