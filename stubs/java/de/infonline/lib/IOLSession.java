// A stand-in for the session of the INFOnline measurement library (IOL): it keeps and logs the session and its events and sends nothing.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The measurement session of the app. It is open while an activity is visible; events logged
 * while it is open are kept for that session and written to the log instead of being sent.
 */
public class IOLSession
{
	private static final String TAG = "IOLSession";

	private static String offerId;
	private static boolean open = false;
	private static final List<String> events = new ArrayList<String>();

	public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug)
	{
		offerId = offerIdentifier;
		Log.i(TAG, "session set up for offer " + offerId + " of " + context.getPackageName() + (debug ? " (debug)" : ""));
	}

	public static synchronized void onActivityStart()
	{
		open = true;
		events.clear();
		Log.i(TAG, "session opened for offer " + offerId);
	}

	public static synchronized void onActivityStop()
	{
		open = false;
		Log.i(TAG, "session closed with " + events.size() + " events");
	}

	public static synchronized void logEvent(IOLEventType type, String category, String comment)
	{
		String event = type + " category=" + category + " comment=" + comment;
		if(!open)
		{
			Log.w(TAG, "no open session, event dropped: " + event);
			return;
		}
		events.add(event);
		Log.i(TAG, "event: " + event);
	}

	/** Whether a session is open. */
	public static synchronized boolean isSessionOpen()
	{
		return open;
	}

	/** The events logged in the open or last session, e.g. "ViewAppeared category=home comment=". */
	public static synchronized List<String> getEvents()
	{
		return Collections.unmodifiableList(new ArrayList<String>(events));
	}
}
