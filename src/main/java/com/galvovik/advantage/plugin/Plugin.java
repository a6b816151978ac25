/*
 * An abstract base: subclasses supply the strings that identify the plug-in and a PluginFunctions
 * object. The concrete methods here do no work of their own; they forward init, commands and every
 * ad event to that object. Each forward calls getPluginFunctions() anew, so it must return the
 * same instance throughout, or events reach functions that never received the toolbox. The toolbox
 * stored here stays null until something calls setToolBox.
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
 * A plug-in handles the creatives of one kind (ADvantage, MRAID). The core registers it, adds its
 * JavaScript bridge to the ad web view, activates it when its unique id appears in the ad's HTML
 * and hands it the commands and events of the ad; the plug-in passes them to its PluginFunctions,
 * which act through the toolbox.
 */
public abstract class Plugin {

	/** The toolbox to the core; set by the plug-in functions in init. */
	private SharedFunctionality toolBox;

	/** The string that marks a creative of this plug-in in the ad's HTML. */
	public abstract String getUniqueId();

	/** The JavaScript name under which the bridge is added to the ad web view. */
	public abstract String getJsiName();

	/** The JavaScript bridge, or null when the plug-in has none. */
	public abstract PluginJSBridge getJSBridge();

	/** The protocol (e.g. "advantage://") of the plug-in's command URLs; also its licence id. */
	public abstract String getProtocolName();

	/** The plug-in's own ad server URL, used once the licence server accepts the plug-in. */
	public abstract String getAdServerUrl();

	/** The script put into the head of the ad's HTML before it is loaded. */
	public abstract String getLoadingScript();

	public abstract PluginFunctions getPluginFunctions();

	public SharedFunctionality getToolBox() {
		return toolBox;
	}

	public void setToolBox(SharedFunctionality _toolBox) {
		toolBox = _toolBox;
	}

	/**
	 * This only forwards the toolbox and does not store it. Storing is left to the functions'
	 * init, so getToolBox returns null until that has run.
	 */
	public void init(SharedFunctionality _toolBox) {
		getPluginFunctions().init(_toolBox);
	}

	/**
	 * The result is passed through unchanged, so the caller learns from false that this plug-in
	 * did not take the command.
	 */
	public boolean handleCommand(String command, HashMap<String, String> params) {
		return getPluginFunctions().handleCommand(command, params);
	}

	/**
	 * The event forwards keep no state and add no checks; calls arrive in whatever order, and on
	 * whatever thread, the caller uses.
	 */
	public void onStateChanged(ENUM.STATES state) {
		getPluginFunctions().onStateChanged(state);
	}

	public void onSizeChanged(Size size) {
		getPluginFunctions().onSizeChanged(size);
	}

	public void onOrientationChanged(Configuration config) {
		getPluginFunctions().onOrientationChanged(config);
	}

	public void onVisibilityChanged(boolean visible) {
		getPluginFunctions().onVisibilityChanged(visible);
	}

	public void onVisibilityPercentageChanged(VisibilityResult visibility) {
		getPluginFunctions().onVisibilityPercentageChanged(visibility);
	}

	public void onActivityStateChanged(Advantage.ActivityState state) {
		getPluginFunctions().onActivityStateChanged(state);
	}
}
