package com.galvovik.advantage.controller.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.GeoLocation;
import com.galvovik.advantage.util.Log;

/**
 * @see LocationListener
 * 
 */
public class GeoLocationListener implements LocationListener {

	/**
     * The location manager for retrieve the location.
     */
    private LocationManager mLocationManager;
    /**
     * Chosen once in the constructor. It may be null when no provider fits the criteria.
     */
    private String mProvider;
    /**
	 * The quantity of how much update will be called.
	 */
	private int quantity = 1;
    /**
	 * The frequency of how often the location should be retrieved.
	 */
	private int frequency;
	/**
	 * Save the result handler to pass the data retrieved from the listener.
	 */
	private SensorResultHandler resultHandler;

	/**
	 * The context is needed to get the location manager from the system.
	 */
	@SuppressLint("InlinedApi")
	public GeoLocationListener(Context _context,
			SensorResultHandler _resultHandler, int _frequency,
			boolean enableHighAccuracy, int maximumAge) throws NullPointerException {
		resultHandler = _resultHandler;
		frequency = _frequency;
		if (frequency > 0) {
			// Integer division gives the count used by onLocationChanged. For example, maximumAge
			// 10000 with frequency 1000 gives 10. For a frequency of 0 or less, quantity stays 1.
			quantity = maximumAge / _frequency;
		}
		if (_context == null)
			throw new NullPointerException("The Context cannot be null.");
		
		mLocationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		// Without high accuracy the criteria keep their defaults.
		if (enableHighAccuracy) {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
		}
		if (mLocationManager == null) {
			throw new NullPointerException("The location manager cannot be null.");
		}
		// Passing false lets a disabled provider be chosen as well.
		mProvider = mLocationManager.getBestProvider(criteria, false);
	}

	/**
	 * Start the listener to retrieve the data from sensors.
	 */
	public void start() {
		// Removing earlier updates first keeps repeated start() calls from stacking requests.
		stop();

		try {
			// getting GPS status
			boolean enabled = mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled) {
				if (resultHandler != null)
					resultHandler
							.onError("Could not start GPS listener. It seems to be disabled!",
									115);
				Log.i("GPS seems to be disabled.");
			} else {
				// frequency is the minimum time between updates in milliseconds, and a minimum
				// distance of 0 turns off distance filtering. A null provider throws here and is
				// reported as code 112.
				mLocationManager.requestLocationUpdates(mProvider, frequency, 0,
						this);
				Log.i("location listener started for provider " + mProvider
						+ " with frequency of " + frequency);
			}
		} catch (Exception e) {
			if (resultHandler != null)
				resultHandler.onError(
						"Cannot request location updates.",
						112);
			Log.e("GeoLocationListener.start(): Cannot request location updates.");
		}
	}

	/**
	 * Stop the listener to stop receiving location updates.
	 */
	public void stop() {
		try {
			mLocationManager.removeUpdates(this);
			if (mProvider != null)
				Log.i("location listener stopped for provider " + mProvider);
		} catch (Exception e) {
			Log.e("GeoLocationListener.stop(): Cannot remove location updates.");
		}
	}

	/**
	 * Handle the GPS status provider enabled.
	 * 
	 * @param provider
	 *            the name of the enabled provider
	 */
	@Override
	public void onProviderEnabled(String provider) {
		// do nothing here
	}

	/**
	 * Handle the GPS status provider is currently disabled.
	 * 
	 * @param provider
	 *            the name of the disabled provider
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (resultHandler != null)
			resultHandler.onError("onProviderDisabled: provider=" + provider,
					114);
	}

	/**
	 * Handle the GPS status provider changed status.
	 * 
	 * @param provider
	 *            the name of the provider
	 * @param status
	 *            the new status of the provider
	 * @param extras
	 *            optional status extras
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only OUT_OF_SERVICE is reported. Every other status change is ignored.
		if (status == LocationProvider.OUT_OF_SERVICE) {
			if (resultHandler != null)
				resultHandler.onError("GPS is out of service. provider=" + provider,
						116);
		}

	}	

	/**
	 * Handle the data received from the location changed.
	 * 
	 * @param location
	 *            the new location
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Frequency 0 means a single fix. Updates are removed on the first location, which is
		// still delivered below.
		if (frequency == 0) {
			stop();
		}
		// Results go out while quantity is at least 0, so a quantity of 10 yields 11 results.
		// Later fixes are dropped while the listener stays registered. quantity is set only in the
		// constructor, so start() does not reset it.
		if (quantity >= 0 && resultHandler != null) {
			GeoLocation geo = new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getBearing(), location.getSpeed(), 0);
			resultHandler.onSuccess(geo);
			quantity--;
		}
	}

}
