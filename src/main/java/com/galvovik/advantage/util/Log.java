/*
 * A static, process-wide switch: the debug flag starts false and only init changes it, so verbose,
 * debug and info output stays silent until init(true) runs.
 */
package com.galvovik.advantage.util;

/**
 * Logging of the SDK under one tag. Errors and warnings are always written; info, debug and the
 * plain log lines only while the debug mode is on (Helper.setDebugEnable calls init).
 */
public class Log {

	/**
	 * Every line is filed under this one tag, so a logcat filter on it shows all of the SDK's
	 * output.
	 */
	private static final String TAG = "ADvantage";

	private static boolean debug = false;

	public static void init(boolean _debug) {
		debug = _debug;
	}

	// String.valueOf: callers pass exception messages, which may be null, and android.util.Log
	// rejects a null message.
	public static void l(String msg) {
		if (debug) {
			// l writes at the verbose level, the lowest level Android has.
			android.util.Log.v(TAG, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		if (debug) {
			android.util.Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		if (debug) {
			android.util.Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
