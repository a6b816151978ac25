/*
 * Exposes methods to the ad page's JavaScript through @JavascriptInterface and turns each call
 * into a named command for the parent plugin. Most methods copy their arguments into a new map
 * under fixed keys, turning ints into decimal strings, then pass the map and a command name to
 * dispatchCommand. dispatchCommand forwards both to the plugin's function handler. Stop methods
 * send null instead of a map, and two methods are aliases that reuse another command. Key and
 * command names must match what the handler expects.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginJSBridge;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

class AdvantagePluginJSBridge extends PluginJSBridge {

	/**
	 * Every command goes to this plugin; when it is null, dispatchCommand silently drops all
	 * calls.
	 */
	AdvantagePluginJSBridge(Plugin _parentPlugin) {
		parentPlugin = _parentPlugin;
	}

	/**
	 * Sole exit point to the plugin. params may be null, as the stop commands show, so the handler
	 * receives null for those.
	 */
	private void dispatchCommand(final String command, final HashMap<String, String> params) {
		if (parentPlugin != null)
			parentPlugin.getPluginFunctions().handleCommand(command, params);
	}

	/**
	 * The single-argument form sends only the url key.
	 */
	@JavascriptInterface
	public void adopen(String resource) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", resource);

		dispatchCommand("adopen", params);
	}

	/**
	 * Width and height travel as decimal strings; for example 320 and 480 become "320" and "480".
	 */
	@JavascriptInterface
	public void adopen(String resource, int width, int height) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", resource);
		params.put("width", String.valueOf(width));
		params.put("height", String.valueOf(height));

		dispatchCommand("adopen", params);
	}

	/**
	 * Sends an empty map rather than null, unlike the stop commands.
	 */
	@JavascriptInterface
	public void adclose() {
		HashMap<String, String> params = new HashMap<String, String>();

		dispatchCommand("adclose", params);
	}

	/**
	 * Alias: dispatches the adopenbrowser command rather than a command of its own.
	 */
	@JavascriptInterface
	public void adopensafari(String resource) {
		adopenbrowser(resource);
	}

	@JavascriptInterface
	public void adopenbrowser(String resource) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", resource);

		dispatchCommand("adopenbrowser", params);
	}

	/**
	 * The resource argument is sent under the key appId, not url.
	 */
	@JavascriptInterface
	public void adappstore(String resource) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appId", resource);

		dispatchCommand("adappstore", params);
	}

	/**
	 * organization is sent under the key company; the other arguments keep their own names.
	 */
	@JavascriptInterface
	public void adaddcontact(String firstname, String lastname, String organization, String phone, String email) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("firstname", firstname);
		params.put("lastname", lastname);
		params.put("company", organization);
		params.put("phone", phone);
		params.put("email", email);

		dispatchCommand("adaddcontact", params);
	}

	/**
	 * Keys differ from the argument names: name becomes title, start becomes date and end becomes
	 * enddate. occurrence goes under occurence, spelled with one r, which the handler must read
	 * exactly.
	 */
	@JavascriptInterface
	public void adaddcalendar(String name, String start, String occurrence, String end, String reminder, String location, String timezone) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", name);
		params.put("date", start);
		params.put("occurence", occurrence);
		params.put("enddate", end);
		params.put("reminder", reminder);
		params.put("location", location);
		params.put("timezone", timezone);

		dispatchCommand("adaddcalendar", params);
	}

	/**
	 * Alias that logs, then delegates to admaps with the same two arguments.
	 */
	@JavascriptInterface
	public void adgooglemaps(String latOrAddress, String lng) {
		Log.l("adgooglemaps(): calling admaps(String latOrAddress, String lng)");

		admaps(latOrAddress, lng);
	}

	@JavascriptInterface
	public void admaps(String latOrAddress, String lng) {
		HashMap<String, String> params = new HashMap<String, String>();
		// A missing JavaScript argument arrives as the string "undefined". In that case, or when
		// lng is empty, latOrAddress is sent as an address. Otherwise the two values are sent as lat and
		// lng.
		if (TextUtils.isEmpty(lng) || lng.equals("undefined")) {
			params.put("address", latOrAddress);

		} else {
			params.put("lat", latOrAddress);
			params.put("lng", lng);
		}
		dispatchCommand("admaps", params);
	}

	/**
	 * recipientMessage is sent under the key text.
	 */
	@JavascriptInterface
	public void adsms(String phone, String recipientMessage) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("text", recipientMessage);

		dispatchCommand("adsms", params);
	}

	/**
	 * The jsFunction string is passed unchanged under onSuccess; the three getters below follow
	 * the same pattern.
	 */
	@JavascriptInterface
	public void JSBridge_getVersion(String jsFunction) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", jsFunction);

		dispatchCommand("getVersion", params);
	}

	@JavascriptInterface
	public void JSBridge_getConnection(String jsFunction) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", jsFunction);

		dispatchCommand("getConnection", params);
	}

	@JavascriptInterface
	public void JSBridge_getRotation(String jsFunction) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", jsFunction);

		dispatchCommand("getRotation", params);
	}

	/**
	 * The command name is getWebviewDimension, with a lowercase v, unlike the method name.
	 */
	@JavascriptInterface
	public void JSBridge_getWebViewDimension(String jsFunction) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", jsFunction);

		dispatchCommand("getWebviewDimension", params);
	}

	/**
	 * Callback names and options go through as raw strings, and nothing here parses options. The
	 * gyro, compass, location, light, pressure and proximity getters below follow this pattern.
	 */
	@JavascriptInterface
	public void JSBridge_getAcceleration(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);

		dispatchCommand("getAcceleration", params);
	}

	/**
	 * Stop commands pass null params, so the handler must not assume a map.
	 */
	@JavascriptInterface
	public void JSBridge_stopAcceleration() {
		dispatchCommand("stopAcceleration", null);
	}

	/**
	 * The command name is getGyroscope, the full word, while the method says Gyro.
	 */
	@JavascriptInterface
	public void JSBridge_getGyro(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);

		dispatchCommand("getGyroscope", params);
	}

	@JavascriptInterface
	public void JSBridge_stopGyro() {
		dispatchCommand("stopGyroscope", null);
	}

	@JavascriptInterface
	public void JSBridge_getCompass(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);

		dispatchCommand("getCompass", params);
	}

	@JavascriptInterface
	public void JSBridge_stopCompass() {
		dispatchCommand("stopCompass", null);
	}

	@JavascriptInterface
	public void JSBridge_getGeoLocation(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);

		dispatchCommand("getGeoLocation", params);
	}

	@JavascriptInterface
	public void JSBridge_stopGeoLocation() {
		dispatchCommand("stopGeoLocation", null);
	}

	/**
	 * Sent as getLight; the pressure and proximity getters likewise drop the Sensor suffix from
	 * the command name.
	 */
	@JavascriptInterface
	public void JSBridge_getLightSensor(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);

		dispatchCommand("getLight", params);
	}

	@JavascriptInterface
	public void JSBridge_stopLightSensor() {
		dispatchCommand("stopLight", null);
	}

	@JavascriptInterface
	public void JSBridge_getPressureSensor(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);

		dispatchCommand("getPressure", params);
	}

	@JavascriptInterface
	public void JSBridge_stopPressureSensor() {
		dispatchCommand("stopPressure", null);
	}

	/**
	 * Unlike the other sensor getters, no options key is sent.
	 */
	@JavascriptInterface
	public void JSBridge_getPedometerSensor(String onSuccess, String onError) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);

		dispatchCommand("getPedometer", params);
	}

	@JavascriptInterface
	public void JSBridge_stopPedometer() {
		dispatchCommand("stopPedometer", null);
	}

	@JavascriptInterface
	public void JSBridge_getProximitySensor(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("onSuccess", onSuccess);
		params.put("onError", onError);
		params.put("options", options);
		
		dispatchCommand("getProximity", params);
	}

	@JavascriptInterface
	public void JSBridge_stopProximitySensor() {
		dispatchCommand("stopProximity", null);
	}
}
