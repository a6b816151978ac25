package com.galvovik.advantage.controller.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.Compass;
import com.galvovik.advantage.util.Log;

/**
 * Listens to the orientation sensor and passes compass values to the result
 * handler.
 */
public class CompassListener implements SensorEventListener {

	/**
	 * This is reached only for a NaN azimuth. Every other value, including negatives and values of
	 * 360 or more, falls into one of the ranges and ends up as a direction.
	 */
	private final String UNKNOWN = "UNKNOWN";
	/**
	 * The sensor manager used to register this listener.
	 */
	private SensorManager sensorManager;

	/**
	 * Save the result handler to pass the data retrieved from the listener.
	 */
	private SensorResultHandler resultHandler;

	/**
	 * The context is needed to get the sensor manager from the system.
	 */
	public CompassListener(Context _context, SensorResultHandler _resultHandler)
			throws NullPointerException {
		// The handler is optional. Every callback checks it for null, so with no handler errors
		// and readings are dropped.
		resultHandler = _resultHandler;
		if (_context == null)
			throw new NullPointerException("The Context cannot be null.");

		sensorManager = (SensorManager) _context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Start the listener to retrieve the data from sensors.
	 */
	@SuppressWarnings("deprecation")
	public void start() {
		// Unregistering first means repeated start() calls never leave this listener registered
		// twice.
		stop();
		try {
			// The orientation sensor type is deprecated, hence the suppressed warning. A null
			// sensor manager throws here and is reported through the catch block as code 123.
			Sensor orientation = sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (orientation != null) {
				sensorManager.registerListener(this, orientation,
						SensorManager.SENSOR_DELAY_NORMAL);
				Log.i("compass listener(s) started ...");
			} else {
				// Code 122 is reported when the device has no orientation sensor.
				if (resultHandler != null)
					resultHandler.onError("Sensor.TYPE_COMPASS is not supported.",
							122);
			}
		} catch (Exception e) {
			if (resultHandler != null)
				resultHandler.onError(
						"Cannot start compass listener. "
								+ e.getMessage(),
						123);
			Log.e("CompassListener.start(): Cannot start compass listener(s).");
		}
	}

	/**
	 * Stop the listener to stop receiving data.
	 */
	public void stop() {
		if (sensorManager != null) {
			try {
				sensorManager.unregisterListener(this);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Handle the data received from the sensor accuracy changed.
	 * 
	 * @param sensor
	 * @param accuracy
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing here
	}

	/**
	 * Handle the data received from the sensor changed.
	 * 
	 * @param event
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// There is no sensor type check because only the orientation sensor is ever registered.
		if (resultHandler != null) {
			Compass compass = convertSensorEventToCompass(event);
			resultHandler.onSuccess(compass);
		}
	}


	/**
	 * Convert the azimuth of a sensor event to a compass reading with one of
	 * the 16 compass directions.
	 * @param event the sensor event, its first value is the azimuth in degrees
	 * @return the compass reading
	 */	
	private Compass convertSensorEventToCompass(SensorEvent event)
	{
		// For the orientation sensor, values[0] is the azimuth in degrees, from 0 to 360.
		float azimuth = event.values[0];
		int trueHeading = 0;
		boolean headingAccuracy = false;

		String direction;
		// Each direction covers 22.5 degrees centred on its point. For example, E spans 78.75 to
		// 101.25, so 100 gives "E". N wraps around zero, from 348.75 up to 11.25. Negative or
		// oversized values also fall into N.
		if      (azimuth >= 348.75 || azimuth < 11.25) direction = "N";
		else if (azimuth >= 11.25  && azimuth < 33.75)  direction = "NNE";
		else if (azimuth >= 33.75  && azimuth < 56.25)  direction = "NE";
		else if (azimuth >= 56.25  && azimuth < 78.75)  direction = "ENE";
		else if (azimuth >= 78.75  && azimuth < 101.25) direction = "E";
		else if (azimuth >= 101.25 && azimuth < 123.75) direction = "ESE";
		else if (azimuth >= 123.75 && azimuth < 146.25) direction = "SE";
		else if (azimuth >= 146.25 && azimuth < 168.75) direction = "SSE";
		else if (azimuth >= 168.75 && azimuth < 191.25) direction = "S";
		else if (azimuth >= 191.25 && azimuth < 213.75) direction = "SSW";
		else if (azimuth >= 213.75 && azimuth < 236.25) direction = "SW";
		else if (azimuth >= 236.25 && azimuth < 258.75) direction = "WSW";
		else if (azimuth >= 258.75 && azimuth < 281.25) direction = "W";
		else if (azimuth >= 281.25 && azimuth < 303.75) direction = "WNW";
		else if (azimuth >= 303.75 && azimuth < 326.25) direction = "NW";
		else if (azimuth >= 326.25 && azimuth < 348.75) direction = "NNW";
		else direction = UNKNOWN;
		
		// trueHeading is always 0 and headingAccuracy is always false here.
		return new Compass(azimuth, direction, trueHeading, headingAccuracy, 0);
	}
}
