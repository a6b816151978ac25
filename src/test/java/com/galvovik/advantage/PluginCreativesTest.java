/*
 * Drives an Advantage ad view inside a Robolectric activity through a full creative load. A
 * loopback HTTP server answers every path with a tiny page whose only script tag names the
 * requested path, so the URL alone decides which plug-in script the page asks for. showCreative
 * waits until the ad holds a licence, then loads that page and waits until it reaches the web view
 * as data. Each test then reads the page the web view got and the last script evaluated in it. It
 * also calls the bridge object registered on the web view as page script would, and checks the
 * started intents, the ad state and the activity orientation.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Events;

import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.util.ENUM;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The two plug-ins behind the refused licence: an ad page downloaded from a local server is taken
 * for the plug-in's creative, gets its script and state, and its commands reach the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCreativesTest {

	private HttpServer server;
	private Activity activity;
	private Advantage ad;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free loopback port, so tests never clash on a fixed one;
		// the port actually bound is read back from getAddress when the URL is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The path without its leading slash becomes the script source, so a request for
			// "/mraid.js" yields a page containing script src="mraid.js".
			String script = exchange.getRequestURI().getPath().substring(1);
			byte[] page = ("<html><head></head><body><script src=\"" + script + "\"></script>Ad</body></html>")
					.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 encoded page, which is what the response
			// header must carry, not the character count.
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();

		// setup() takes the activity through create, start and resume, so it has a window the ad
		// view can be attached to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new Advantage(activity, "key", "site", "position");
		activity.setContentView(ad);
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Polls at most 1000 times at 10 ms, so about ten seconds, and drains the main looper on every
	 * round so callbacks posted by background work run. The final assertion makes a timeout fail
	 * the test instead of returning quietly.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Shows the ad page that includes the given script. */
	private AdWebView showCreative(String script) throws InterruptedException {
		ad.showAd();
		// the licence server refuses; the ad stays LOADING with the refused licence
		waitFor(() -> ad.getLicense() != null);
		AdWebView webView = ad.getAdWebView();
		// the host reports loaded pages to the web view client
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		// The URL is built from the host and port the server really bound; the script name becomes
		// the path, and through the handler the page's script source.
		ad.load("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + script);
		// The page reaches the web view through loadDataWithBaseURL, not loadUrl, so waiting on
		// that call means the downloaded and processed HTML is now in the web view.
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		return webView;
	}

	private String loadedPage() {
		// Returns the HTML as handed to loadDataWithBaseURL, including anything the ad inserted
		// into the downloaded page.
		return shadowOf(ad.getAdWebView()).getLastLoadDataWithBaseURL().data;
	}

	private String lastScript() {
		// Idling the main looper first lets posted evaluateJavascript calls run, so the result
		// reflects the latest command's answer.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ad.getAdWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void mraidCreativeGetsItsStateAndCommands() throws Exception {
		AdWebView webView = showCreative("mraid.js");
		// The inserted init call shows the page was recognised by its mraid.js script tag and
		// handled by the MRAID plug-in.
		assertTrue(loadedPage().contains("window.mraid_init()"));
		assertTrue(ad.getActivePlugin() instanceof MraidPlugin);
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		// One evaluated script carries the whole initial state, ending with the default state,
		// viewability and the ready event in that order.
		String state = lastScript();
		assertTrue(state, state.contains("mraid.setPlacementType('inline');")
				&& state.contains("mraid.setSupports('calendar',true);")
				&& state.contains("mraid.setMaxSize({width:")
				&& state.contains("mraid.setCurrentPosition({x:")
				&& state.contains("mraid.setState('default');mraid.setViewable('true');mraid.fireEvent('ready');"));

		// The bridge is fetched under the name the web view exposes to page script, so calling its
		// methods here does what page script calling window.AdWebView would.
		MraidPluginJSBridge mraid = (MraidPluginJSBridge) shadowOf(webView).getJavascriptInterface("AdWebView");
		// The description becomes the calendar title and the location the event location; the
		// weekly recurrence becomes an RRULE with FREQ=WEEKLY plus the BYDAY the test expects.
		mraid.createCalendarEntry("{\"description\":\"Sturm\",\"location\":\"Kiel\",\"start\":\"2026-12-24T18:00-01:00\","
				+ "\"recurrence\":{\"frequency\":\"weekly\"}}");
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals("Sturm", calendar.getStringExtra(Events.TITLE));
		assertEquals("Kiel", calendar.getStringExtra(Events.EVENT_LOCATION));
		assertEquals("FREQ=WEEKLY;BYDAY=TH", calendar.getStringExtra("rrule"));

		// MRAID sizes are dp, the expand properties pixels
		mraid.setExpandProperties("width=300&height=250&useCustomClose=true&isModal=true");
		// The expected height goes through convertToPixel, so the assertion holds at any screen
		// density.
		assertEquals(ad.getToolBox().convertToPixel(250), ad.getExpandProperties().height);
		assertTrue(ad.getUseCustomClose());
		// A standalone ExpandProperties must keep its url in toJSONObject; this check does not
		// touch the ad.
		assertEquals("http://ad.example/x", new ExpandProperties(300, 250, false, true, "http://ad.example/x", null)
				.toJSONObject().getString("url"));

		// Closing from the default state hides the ad and tells the page through
		// setState('hidden').
		mraid.close();
		assertEquals(ENUM.STATES.HIDDEN, ad.getState());
		assertTrue(lastScript().contains("mraid.setState('hidden');"));
	}

	@Test
	public void mraidForcesOrientationOnlyWhileExpandedAndRefusesCommandsOutOfState() throws Exception {
		AdWebView webView = showCreative("mraid.js");
		MraidPluginJSBridge mraid = (MraidPluginJSBridge) shadowOf(webView).getJavascriptInterface("AdWebView");
		// resize with no resize properties set answers with an error event for the resize action.
		mraid.resize();
		assertTrue(lastScript().contains("mraid.fireErrorEvent('resize properties are not set.','resize');"));

		// The current orientation is kept to prove that forceOrientation has no effect before
		// expand and is undone by close.
		int requested = activity.getRequestedOrientation();
		mraid.setOrientationProperties("allowOrientationChange=true&forceOrientation=landscape");
		assertEquals(requested, activity.getRequestedOrientation());
		mraid.expand("undefined");
		// Idling lets the posted expand run before its state and orientation are read.
		lastScript();
		assertEquals(ENUM.STATES.EXPANDED, ad.getState());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// A second expand while already expanded is refused with an error event.
		mraid.expand("undefined");
		assertTrue(lastScript().contains("mraid.fireErrorEvent('expand is not possible in this state or placement.','expand');"));

		// Closing from expanded returns to default, unlike closing from default, and restores the
		// orientation remembered above.
		mraid.close();
		lastScript();
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		assertEquals(requested, activity.getRequestedOrientation());
	}

	@Test
	public void advantageCreativeGetsItsScriptCommandsAndSensorStream() throws Exception {
		AdWebView webView = showCreative("advantage-android.js");
		// A page that includes advantage-android.js gets a window.ADvantage object written into
		// it.
		assertTrue(loadedPage().contains("window.ADvantage = {"));
		assertTrue(lastScript().contains("ADvantage_fireEvent('reset2Default');"));

		AdvantagePluginJSBridge bridge =
				(AdvantagePluginJSBridge) shadowOf(webView).getJavascriptInterface("AdvantagePluginJSBridge");
		bridge.adappstore("de.sysato.wetterpro");
		assertEquals(Uri.parse("market://details?id=de.sysato.wetterpro"),
				shadowOf(activity).getNextStartedActivity().getData());

		// The accelerometer feature is declared and a sensor is registered, so the acceleration
		// request finds both.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Each %@ in the callback templates is replaced by the result JSON; the last argument
		// passes empty options.
		bridge.JSBridge_getAcceleration("acc(%@)", "err(%@)", "{}");
		// Two readings, one fractional and one negative, are sent; each must arrive as the x value
		// inside an acc(...) call.
		for (float x : new float[] {1.5f, -2.25f}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {x, 0f, 9.75f}).build());
			String reading = lastScript();
			assertTrue(reading, reading.contains("acc({") && reading.contains("\"x\":" + x));
		}
		// Stopping must unregister the listener from the sensor manager.
		bridge.JSBridge_stopAcceleration();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
