/*
 * Starts the IOLSession once, when the application process is created and before any activity
 * runs.
 */
package de.sysato.wetterpro;

import android.app.Application;

import de.infonline.lib.IOLSession;

public class WetterApplication extends Application 
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		IOLSession.initIOLSession(this, "YOUR_IOL_OFFER_ID", false);
	}
}
