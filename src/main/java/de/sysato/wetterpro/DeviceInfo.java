/*
 * Three strings read once from Build when the object is constructed; deviceName joins the
 * manufacturer and the model with a single space.
 */
package de.sysato.wetterpro;

import android.os.Build;

/**
 * The device's Build data that WWebView sends to the site as X-Wetter-* headers.
 */
public class DeviceInfo
{
	public final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
	public final String deviceType = Build.DEVICE;
	public final String OSVersion = Build.VERSION.RELEASE;
}
