/*
 * Three answers to an alert: CoreHandler calls onPositive, onNegative or onNeutral for the button
 * pressed.
 */
package com.galvovik.advantage;

import java.io.Serializable;

/**
 * Answers of a dialog shown through Core.showDialog. Serializable, as it travels to the dialog in
 * a Bundle.
 */
interface DialogCallbackHandler extends Serializable {

	void onPositive();

	void onNegative();

	void onNeutral();
}
