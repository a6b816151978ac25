/*
 * The abstract receiver of everything Plugin forwards: subclasses implement init, command handling
 * and six event callbacks, and keep any state those share.
 */
package com.galvovik.advantage.plugin;

import android.content.res.Configuration;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.SharedFunctionality;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.util.ENUM;

import java.util.HashMap;

/**
 * What a plug-in does: the commands of its creatives and the events of the ad.
 */
public abstract class PluginFunctions {

	/** The plug-in these functions work for. */
	protected Plugin parentPlugin;

	/** Called once the creative is loaded: hands over the toolbox. */
	protected abstract void init(SharedFunctionality toolBox);

	/** @return false for a command the plug-in does not know. */
	public abstract boolean handleCommand(String command, HashMap<String, String> params);

	/**
	 * The event hooks are protected, so outside this package and its subclasses they are reached
	 * only through Plugin's public forwards; handleCommand alone is public.
	 */
	protected abstract void onStateChanged(ENUM.STATES state);

	protected abstract void onSizeChanged(Size size);

	protected abstract void onOrientationChanged(Configuration config);

	/**
	 * Receives the host's Advantage.ActivityState, such as the PAUSE and RESUME that AdDisplayTest
	 * sets.
	 */
	protected abstract void onActivityStateChanged(Advantage.ActivityState state);

	protected abstract void onVisibilityChanged(boolean visible);

	protected abstract void onVisibilityPercentageChanged(VisibilityResult visibility);
}
