/*
 * Ties the ADvantage creative script to native code. It owns one functions object and one
 * JavaScript bridge, both built with this plug-in as their parent. It reads the script text from
 * the assets once, at construction. The id, bridge name and URL scheme it returns let the core
 * register the bridge on each web view and route the creative's calls.
 */
package com.galvovik.advantage;

import android.content.Context;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.plugin.PluginJSBridge;
import com.galvovik.advantage.util.Log;

/**
 * The ADvantage plug-in. A creative that includes the ADvantage script (advantage-android.js) is
 * its creative: the script is put into its head from the assets, and its calls reach
 * AdvantagePluginFunctions through the bridge AdvantagePluginJSBridge or as advantage:// URLs.
 */
class AdvantagePlugin extends Plugin {

	private final AdvantagePluginFunctions pluginFunctions;
	private final AdvantagePluginJSBridge jsBridge;
	/**
	 * Stays null when the asset cannot be read, and getLoadingScript then returns null.
	 */
	private String loadingScript = null;

	AdvantagePlugin(Context context) {
		pluginFunctions = new AdvantagePluginFunctions(this);
		jsBridge = new AdvantagePluginJSBridge(this);

		// A failed read is only logged, so construction never fails because of the asset.
		try {
			loadingScript = new Helper(context).getStringfromAssetFile(Helper.RESOURCE_ADVANTAGE_JS);
		} catch (Exception ex) {
			Log.e("AdvantagePlugin: could not read the asset " + Helper.RESOURCE_ADVANTAGE_JS + ". " + ex.getMessage());
		}
	}

	@Override
	public String getUniqueId() {
		// The asset name also serves as the plug-in's unique id.
		return Helper.RESOURCE_ADVANTAGE_JS;
	}

	@Override
	public String getJsiName() {
		return "AdvantagePluginJSBridge";
	}

	@Override
	public PluginJSBridge getJSBridge() {
		return jsBridge;
	}

	@Override
	public String getProtocolName() {
		return "advantage://";
	}

	/**
	 * The ADvantage ads come from the ad server of the licence.
	 */
	@Override
	public String getAdServerUrl() {
		return null;
	}

	@Override
	public String getLoadingScript() {
		return loadingScript;
	}

	@Override
	public PluginFunctions getPluginFunctions() {
		return pluginFunctions;
	}
}
