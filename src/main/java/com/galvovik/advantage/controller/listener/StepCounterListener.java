package com.galvovik.advantage.controller.listener;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.Pedometer;
import com.galvovik.advantage.util.Log;

/**
 * Listens to the step detector and passes its values to the result handler.
 */
public class StepCounterListener implements SensorEventListener {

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
	public StepCounterListener(Context _context,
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
	 * Start the listener to retrieve the data from step detector sensor.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void start() {
		// Unregistering first means repeated start() calls never leave this listener registered
		// twice.
		stop();
		try {
			// TYPE_STEP_DETECTOR exists from API 19, hence the KITKAT annotation. A missing
			// manager or sensor is reported with code 172.
			if (sensorManager != null
					&& sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null) {
				sensorManager.registerListener(this, sensorManager
						.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),
						SensorManager.SENSOR_DELAY_NORMAL);
				Log.i("Step detector sensor listener started ....");
			} else {
				if (resultHandler != null)
					resultHandler.onError(
							"TYPE_STEP_DETECTOR is not supported.",
							172);
			}
		} catch (Exception e) {
			// Code 173 covers any exception thrown while registering, and the message includes the
			// exception text.
			if (resultHandler != null)
				resultHandler.onError(
								"Cannot start step detector sensor listener. "
										+ e.getMessage(),
								173);
			Log.e("StepCounterListener.start(): Cannot start step detector sensor listener.");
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
		// Each step detector event stands for one detected step, with values[0] equal to 1.0. The
		// listener keeps no running total.
		if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR
				&& resultHandler != null) {
			Pedometer pedometer = new Pedometer(event.values[0], 0);
			resultHandler.onSuccess(pedometer);
		}
	}
}
