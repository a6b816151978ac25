// A stand-in for the event types of the INFOnline measurement library (IOL).
package de.infonline.lib;

public enum IOLEventType
{
	/** A page or view became visible. */
	ViewAppeared
}
