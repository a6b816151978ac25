/*
 * Results arrive typed as Object, so a receiver casts each one to the model class it expects.
 */
package com.galvovik.advantage.controller.resulthandler;

/**
 * Receives what a sensor listener delivers: each reading as its model object, or an error
 * message with its error code.
 */
public interface SensorResultHandler {

	void onSuccess(Object result);

	void onError(String msg, int errorCode);
}
