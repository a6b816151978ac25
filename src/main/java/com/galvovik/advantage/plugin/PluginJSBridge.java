package com.galvovik.advantage.plugin;

/**
 * The object a plug-in adds to the ad web view as its JavaScript interface; its methods pass the
 * creative's calls to the plug-in's functions.
 */
public abstract class PluginJSBridge {

	/** The plug-in the calls go to. */
	protected Plugin parentPlugin;
}
