/*
 * Builds an AdvantagePlugin against an Advantage view with no page loaded, and drives it directly
 * through handleCommand, its JS bridge and the shared toolbox. Results are only visible as the
 * last script evaluated in the ad web view, so each check idles the main looper and then parses
 * that script, for example reading the errorcode number with a regex. setUp creates the plug-in
 * but never initialises it; tests call init themselves when they need a working plug-in, which
 * lets the first test see commands held back before init.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The ADvantage plug-in behind the licence check: results as JSON, commands queued until init,
 * sensor error codes, and the commands of its bridge and the values of its helper.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginFunctionsTest {

	private Activity activity;
	private Advantage ad;
	private Plugin plugin;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new Advantage(activity, "key", "site", "position");
		activity.setContentView(ad);
		// as initAd does before the licence request
		ad.setAdType(ENUM.AD_TYPES.NONE);
		plugin = new AdvantagePlugin(activity);
	}

	/** The last script the toolbox injected into the ad web view. */
	private String lastScript() {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null while nothing has been evaluated; the first test relies on this to show a
		// command was held back.
		return shadowOf(ad.getAdWebView()).getLastEvaluatedJavascript();
	}

	private static int errorCode(String script) {
		// Takes the first "errorcode": followed by digits. The whole script is the assertion
		// message, so a missing code shows what was sent.
		Matcher m = Pattern.compile("\"errorcode\":(\\d+)").matcher(script);
		assertTrue(script, m.find());
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Arguments pair up as key, value; an odd count throws ArrayIndexOutOfBoundsException at
	 * keyValues[i + 1], and no arguments give an empty map.
	 */
	private static HashMap<String, String> params(String... keyValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	@Test
	public void commandsWaitForInitAndUnknownOnesAreRefused() {
		AdvantagePluginJSBridge bridge = (AdvantagePluginJSBridge) plugin.getJSBridge();
		// An unknown command is refused with false even before init.
		assertFalse(plugin.handleCommand("nosuchcommand", params()));

		// Before init the call evaluates nothing, so lastScript stays null.
		bridge.JSBridge_getVersion("cb(%@)");
		assertNull(lastScript());

		// init sets the state to DEFAULT and lets the held getVersion answer through its cb
		// template.
		plugin.init(ad.getToolBox());
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		String script = lastScript();
		assertTrue(script, script.contains("cb({") && script.contains("\"version\":\"02.05.00.04\""));
	}

	@Test
	public void resultsAreNamedByJsonPropertyAndFinalOrNullFieldsSkipped() throws Exception {
		SharedFunctionality toolBox = ad.getToolBox();
		// The constructor's fourth and fifth arguments, 10 and 20, must come out as
		// relativePosition y=10 and x=20.
		JSONObject success = new JSONObject(toolBox.createCallbackOnSuccess("visibilityEvent",
				new VisibilityResult(true, false, 42.5f, 10, 20, 300, 400)));
		assertFalse(success.has("status"));
		assertEquals("visibilityEvent", success.getString("nativeCallbackName"));
		JSONObject result = success.getJSONObject("result");
		assertTrue(result.getBoolean("visible"));
		assertEquals(42.5, result.getDouble("percentage"), 0.001);
		assertEquals(20, result.getJSONObject("relativePosition").getInt("x"));
		assertEquals(10, result.getJSONObject("relativePosition").getInt("y"));

		// A null result leaves out the result key entirely instead of writing null.
		assertFalse(new JSONObject(toolBox.createCallbackOnSuccess("getVersion", null)).has("result"));

		// An error callback carries the code and message; no timestamp key is written.
		JSONObject error = new JSONObject(toolBox.createCallbackOnError("getLight", "failed", 151));
		assertEquals(151, error.getInt("errorcode"));
		assertEquals("failed", error.getString("errormsg"));
		assertFalse(error.has("timestamp"));
	}

	@Test
	public void sensorErrorsCarryTheirCodes() {
		plugin.init(ad.getToolBox());
		// Both templates are given, so the error code alone tells which check failed.
		HashMap<String, String> callbacks = params("onSuccess", "ok(%@)", "onError", "err(%@)");

		// the device lacks the feature: not permitted
		assertTrue(plugin.handleCommand("getHumidity", callbacks));
		assertEquals(200, errorCode(lastScript()));

		// permitted, but the sensor is missing
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY, true);
		// The feature is now declared, but no humidity sensor is registered.
		plugin.handleCommand("getHumidity", callbacks);
		assertEquals(202, errorCode(lastScript()));

		// no success callback
		plugin.handleCommand("getLight", params("onError", "err(%@)"));
		assertEquals(100, errorCode(lastScript()));

		// a high-accuracy geolocation request starts the listener: the fix goes to the page
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		plugin.handleCommand("getGeoLocation", params("onSuccess", "ok(%@)", "onError", "err(%@)",
				"options", "{\"enableHighAccuracy\":true}"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		// The simulated fix reaches the registered listener; lastScript idles the looper so the
		// posted success call runs.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		String script = lastScript();
		assertTrue(script, script.contains("ok({") && script.contains("\"latitude\":52.5"));
	}

	@Test
	public void everyBridgeCommandReachesTheToolbox() {
		// Every public method declared on the bridge must carry @JavascriptInterface, because a
		// WebView exposes only annotated methods to page script.
		for (Method method : AdvantagePluginJSBridge.class.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers())) {
				assertNotNull(method.getName(), method.getAnnotation(JavascriptInterface.class));
			}
		}
		plugin.init(ad.getToolBox());

		// only the phone number is required
		((AdvantagePluginJSBridge) plugin.getJSBridge()).adsms("0123456", "");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertNotNull(sms);
		assertEquals("0123456", sms.getStringExtra("address"));

		plugin.handleCommand("adopenvideo", params("url", "http://example.com/v.mp4"));
		// adopenvideo started through handleCommand posts its work, so the looper is idled before
		// the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertNotNull(video);
		assertEquals("http://example.com/v.mp4", video.getDataString());
	}

	@Test
	public void helperValuesStayInRange() {
		ShadowBuild.setManufacturer("HTC");
		ShadowBuild.setModel("HTC One");
		// The manufacturer name that leads the model string is cut off, leaving "One".
		assertEquals("One", ad.getHelper().getDeviceModel());
		activity.getResources().getDisplayMetrics().density = 2f;
		// At density 2, 300 px divided by 2 gives 150.
		assertEquals(150, ad.getToolBox().convertToDpi(300));

		// VIEWABLE_CHECK_INTERVAL is a mutable static, so it is saved and restored in finally to
		// keep later tests on the original value.
		int interval = Constants.VIEWABLE_CHECK_INTERVAL;
		try {
			// 100 is below the allowed minimum, so the setter clamps the interval to
			// MIN_VIEWABLE_CHECK_INTERVAL.
			new CoreJSBridge(ad).setVisibilityInterval(100);
			assertEquals(Constants.MIN_VIEWABLE_CHECK_INTERVAL, Constants.VIEWABLE_CHECK_INTERVAL);
		} finally {
			Constants.VIEWABLE_CHECK_INTERVAL = interval;
		}
	}
}
