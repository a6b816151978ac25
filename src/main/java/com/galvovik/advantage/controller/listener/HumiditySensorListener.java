package com.galvovik.advantage.controller.listener;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.Humidity;
import com.galvovik.advantage.util.Log;

/**
 * Listens to the relative humidity sensor and passes its values to the
 * result handler.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HumiditySensorListener implements SensorEventListener {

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
	public HumiditySensorListener(Context _context,
			SensorResultHandler _resultHandler) throws NullPointerException {
		// The handler is optional. Every callback checks it for null, so with no handler errors
		// and readings are dropped.
		resultHandler = _resultHandler;
		if (_context == null)
			throw new NullPointerException("The Context cannot be null.");

		sensorManager = (SensorManager) _context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Start the listener to retrieve the data from humidity sensor.
	 */
	public void start() {
		// Unregistering first means repeated start() calls never leave this listener registered
		// twice.
		stop();
		try {
			// TYPE_RELATIVE_HUMIDITY exists from API 14, which matches the class annotation. A
			// missing manager or sensor is reported with code 202.
			if (sensorManager != null
					&& sensorManager
							.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
				sensorManager.registerListener(this, sensorManager
						.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY),
						SensorManager.SENSOR_DELAY_NORMAL);
				Log.i("HUMIDITY sensor listener started ...");
			} else {
				if (resultHandler != null)
					resultHandler
							.onError("Sensor.TYPE_RELATIVE_HUMIDITY is not supported.",
									202);
			}
		} catch (Exception e) {
			// Code 203 covers any exception thrown while registering, and the message includes the
			// exception text.
			if (resultHandler != null)
				resultHandler
						.onError(
								"Cannot start Humidity sensor listener. "
										+ e.getMessage(),
								203);
			Log.e("HumiditySensorListener.start(): Cannot start Humidity sensor listener.");
		}
	}

	/**
	 * Stop the listener to stop receiving data.
	 */
	public void stop() {
		if (sensorManager != null) {
			try {
				// May be called before start(). Exceptions are ignored so that start() always
				// continues.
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
		// Events from other sensors are dropped. values[0] is the relative humidity in percent.
		if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY && resultHandler != null) {
			Humidity humidity = new Humidity(event.values[0], 0);
			resultHandler.onSuccess(humidity);
		}
	}
}
