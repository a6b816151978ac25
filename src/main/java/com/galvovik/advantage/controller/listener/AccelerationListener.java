package com.galvovik.advantage.controller.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.Acceleration;
import com.galvovik.advantage.util.Log;

/**
 * Listens to the accelerometer and passes its values to the result handler.
 */
public class AccelerationListener implements SensorEventListener {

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
	public AccelerationListener(Context _context,
			SensorResultHandler _resultHandler) throws NullPointerException {
		// The handler is optional. Every callback checks it for null, so with no handler both
		// errors and readings are dropped.
		resultHandler = _resultHandler;
		if (_context == null)
			throw new NullPointerException("The Context cannot be null.");

		sensorManager = (SensorManager) _context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Start the listener to retrieve the data from sensors.
	 */
	public void start() {
		// Unregistering first means repeated start() calls never leave this listener registered
		// twice.
		stop();
		try {
			// A missing sensor manager and a device without an accelerometer both land in the else
			// branch and are reported with code 132.
			if (sensorManager != null
					&& sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				sensorManager.registerListener(this, sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				Log.i("acceleration listener started ...");
			} else {
				if (resultHandler != null)
					resultHandler
							.onError("Sensor.TYPE_ACCELEROMETER is not supported.",
									132);
			}
		} catch (Exception e) {
			// Code 133 covers any exception thrown while registering, and the message carries the
			// exception text.
			if (resultHandler != null)
				resultHandler
						.onError(
								"Cannot start acceleration listener. "
										+ e.getMessage(),
								133);
			Log.e("AccelerationListener.start(): Cannot start acceleration listener.");
		}
	}

	/**
	 * Stop the listener to stop receiving data.
	 */
	public void stop() {
		if (sensorManager != null) {
			try {
				// May be called before start(). Any exception is ignored so that start() always
				// goes on to register.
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
		// The type check drops events from any other sensor. The three values are x, y and z
		// acceleration in m/s².
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
				&& resultHandler != null) {
			Acceleration acce = new Acceleration(event.values[0],
					event.values[1], event.values[2], 0);
			resultHandler.onSuccess(acce);
		}
	}
}
