/*
 * Each test builds an Advantage in a Robolectric activity, records its EventHandler callbacks as
 * strings and drives it through a local HttpServer whose paths serve as fixtures. Downloads run
 * off the main looper, so waitFor polls while idle() advances the main looper to deliver their
 * results. Most tests first get past the licence refusal through showAdPastTheLicence or
 * showInlineAd. The assertions check states, dialogs, view parents, started intents and the
 * JavaScript the web view evaluated last.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.util.ENUM;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The ad SDK behind the refused licence: the refusal, the ad request and its download from a
 * local server, and what CoreHandler makes of the core's messages (interstitial, expand, resize,
 * browser, video, dialogs), with the viewability events.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest {

	/**
	 * The adError text of a refused licence; tests wait for it as the sign that the licence step
	 * is over.
	 */
	private static final String REFUSED = "error:onAuthenticationUnSuccessful(): initialization failed.";

	private HttpServer server;
	private Activity activity;
	private Advantage ad;
	/**
	 * Callbacks land here as "kind" or "kind:detail", so tests can check order and counts, for
	 * example REFUSED before a single "closed".
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// /moved redirects to /ad, /broken fails, /empty has no campaign; pages name their path
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Port 0 on the loopback address lets the system pick a free port, which url() reads back;
		// this one handler serves every path.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The HTML pages carry "advantage-android.js", which is what makes the SDK choose
			// AdvantagePlugin, while "/empty" answers only with "none".
			byte[] body = ("/empty".equals(path) ? "none"
					: "<html><head></head><body>" + path + " advantage-android.js</body></html>")
					.getBytes(StandardCharsets.UTF_8);
			if ("/moved".equals(path)) {
				exchange.getResponseHeaders().add("Location", url("/ad"));
				// A length of -1 sends the 302 with no body, so only the Location header leads on.
				exchange.sendResponseHeaders(302, -1);
			} else {
				// /broken still sends the page, but with status 500, so the error path can be
				// tested.
				exchange.sendResponseHeaders("/broken".equals(path) ? 500 : 200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new Advantage(activity, "key", "site", "position");
		ad.setEventHandler(new EventHandler() {
			public void adLoaded(Advantage adView, ENUM.LoadingStatus status) { events.add("loaded:" + status); }
			public void adError(Advantage adView, String message) { events.add("error:" + message); }
			public void adClosed(Advantage adView) { events.add("closed"); }
			public void adExpanded(Advantage adView) { events.add("expanded"); }
			public void adResized(Advantage adView) { events.add("resized"); }
			public void adNotify(Object object) { }
		});
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once and frees its port between tests.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void idle() {
		// Runs the main looper's tasks that fall due within the next 50 ms of its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of a 10 ms sleep plus an idle, about 10 s in all; after that the
		// assert fails the test instead of letting it hang.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private String lastEvent() {
		// Throws on an empty list, so callers use it only after an event is expected.
		return events.get(events.size() - 1);
	}

	/** An inline ad past the refused licence, still LOADING. */
	private AdWebView showAdPastTheLicence() throws InterruptedException {
		activity.setContentView(ad);
		ad.showAd();
		// Waits for the licence refusal, then clears events so that later assertions see only what
		// follows it.
		waitFor(() -> events.contains(REFUSED));
		events.clear();
		AdWebView webView = ad.getAdWebView();
		// the host reports loaded pages to the web view client
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		return webView;
	}

	/** An inline ad past the refused licence, showing a page in the DEFAULT state. */
	private AdWebView showInlineAd() throws InterruptedException {
		AdWebView webView = showAdPastTheLicence();
		// loadData bypasses the download and puts the ad into DEFAULT once the looper idles.
		ad.loadData("<html><body>Ad</body></html>", "text/html", "UTF-8");
		idle();
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		return webView;
	}

	@Test
	public void refusedLicenceRaisesAdErrorAndClosesThePreload() throws Exception {
		ad.showInterstitial();
		waitFor(() -> events.contains("closed"));
		// The refusal is reported before the preloaded interstitial closes, and "closed" fires
		// only once.
		assertTrue(events.indexOf(REFUSED) < events.indexOf("closed"));
		assertEquals(1, Collections.frequency(events, "closed"));
		// The interstitial ends HIDDEN, and its dialog is released.
		assertEquals(ENUM.STATES.HIDDEN, ad.getState());
		assertNull(ad.getDialog());
	}

	@Test
	public void adRequestParametersComeFromTheDeviceAndTheUrlFromTheTemplate() {
		final AdServerParams[] ready = new AdServerParams[1];
		AdServerParams params = new AdServerParams(ad);
		// getParameters answers through a callback posted to the main looper: nothing arrives
		// before idle(), and then the same params object arrives.
		params.getParameters(sender -> ready[0] = sender);
		assertNull(ready[0]);
		idle();
		assertSame(params, ready[0]);
		Size screen = ad.getHelper().getScreenSize(ENUM.SIZE_MEASURES.PX);
		// The screen size is sent as width x height in pixels, for example "480x800".
		assertEquals(screen.width + "x" + screen.height, params.get("screensize"));
		assertEquals(Build.MANUFACTURER, params.get("manufacturer"));
		assertEquals("MDPI", params.get("dpi"));
		assertEquals("02.05.00.04", params.get("version"));
		assertNotNull(params.get("connection"));
		assertNotNull(params.get("model"));
		assertNotNull(params.get("physicalscreensize"));

		// Example: %1% becomes "app", %2% becomes "site" and %4% becomes "top banner", URL-encoded
		// to "top+banner"; %3% and %5% become digits, which only the pattern checks.
		String url = Helper.parseAdServerUrl("http://ads.example/%1%/%2%?pos=%4%&r=%3%&t=%5%", "app", "site", "top banner");
		assertTrue(url, url.matches("http://ads\\.example/app/site\\?pos=top\\+banner&r=\\d+&t=\\d+"));
	}

	@Test
	public void downloadFollowsRedirectsDetectsThePluginAndReportsTheStatus() throws Exception {
		AdWebView webView = showAdPastTheLicence();
		assertEquals(ENUM.STATES.LOADING, ad.getState());
		// /moved redirects to /ad, so the page served by /ad is the one that gets loaded.
		ad.load(url("/moved"));
		waitFor(() -> events.contains("loaded:LOAD_WITHOUT_ERROR"));
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The loaded page holds both the served body and the added window.mraid_init() call.
		assertTrue(page, page.contains("/ad advantage-android.js") && page.contains("window.mraid_init()"));
		assertTrue(ad.getActivePlugin() instanceof AdvantagePlugin);
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());

		ad.load(url("/broken"));
		waitFor(() -> events.contains("loaded:LOAD_WITH_ERROR"));
		// An HTTP 500 gives LOAD_WITH_ERROR together with an adError that carries the code.
		assertTrue(events.contains("error:WebView received an error: code 500"));

		ad.load(url("/empty"));
		waitFor(() -> events.contains("loaded:LOAD_WITHOUT_CAMPAIGN"));
		// The "none" body is loaded as plain data, not with a base URL, and it comes back with a
		// newline added.
		assertEquals("none\n", shadowOf(webView).getLastLoadData().data);
	}

	@Test
	public void interstitialShowsItsCloseAreaAfterThreeSecondsAndDisposeClosesIt() throws Exception {
		// the licence request stays unanswered, so the interstitial stays up
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ad.showInterstitial();
		// Resetting the executor to null restores the normal one for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(null);
		idle();
		Dialog dialog = ad.getDialog();
		assertTrue(dialog.isShowing());
		// The interstitial sits inside the preload container, which is found by its tag.
		assertEquals(Constants.PRELOAD_CONTAINER_TAG, ((View) ad.getParent()).getTag());

		shadowOf(ad.getAdWebView()).performSuccessfulPageLoadClientCallbacks();
		ad.loadData("<html><body>Ad</body></html>", "text/html", "UTF-8");
		idle();
		assertEquals("loaded:LOAD_WITHOUT_ERROR", lastEvent());
		// Hiding the ad view hides the dialog along with it, and showing the view brings the
		// dialog back.
		ad.setVisibility(View.INVISIBLE);
		assertFalse(dialog.isShowing());
		ad.setVisibility(View.VISIBLE);
		assertTrue(dialog.isShowing());

		CloseArea closeArea = ad.getCloseArea();
		// The close area stays transparent up to this point and is fully shown 100 ms later, now
		// with a click listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0f, closeArea.getAlpha(), 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1f, closeArea.getAlpha(), 0f);
		assertTrue(closeArea.hasOnClickListeners());

		// a resize and its close give the close area back as it was: shown, above the web view
		AdWebView webView = ad.getAdWebView();
		// The child order of the web view and the close area is saved here so it can be compared
		// after the resize and the close.
		List<Integer> order = Arrays.asList(ad.indexOfChild(webView), ad.indexOfChild(closeArea));
		ad.setResizeProperties(new ResizeProperties(200, 100, 0, 0,
				ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT, false, new Size()));
		ad.resize();
		idle();
		ad.close(null);
		idle();
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		// Closing a resize of an interstitial keeps the same dialog instead of creating a new one.
		assertSame(dialog, ad.getDialog());
		assertEquals(order, Arrays.asList(ad.indexOfChild(webView), ad.indexOfChild(closeArea)));
		assertEquals(1f, closeArea.getAlpha(), 0f);

		// dispose dismisses the dialog, ends the ad HIDDEN, destroys the web view and sends no
		// second "closed".
		ad.dispose();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(ad.getDialog());
		assertEquals(ENUM.STATES.HIDDEN, ad.getState());
		assertEquals(1, Collections.frequency(events, "closed"));
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void expandShowsTheAdInADialogAndCloseBringsItBack() throws Exception {
		AdWebView webView = showInlineAd();
		CloseArea closeArea = ad.getCloseArea();
		ad.expand();
		idle();
		Dialog dialog = ad.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ENUM.STATES.EXPANDED, ad.getState());
		assertEquals("expanded", lastEvent());
		// When expanded, the web view moves into a container tagged EXPAND_CONTAINER_TAG, and the
		// close area goes with it and is visible.
		assertEquals(Constants.EXPAND_CONTAINER_TAG, ((View) webView.getParent()).getTag());
		assertSame(webView.getParent(), closeArea.getParent());
		assertEquals(View.VISIBLE, closeArea.getVisibility());

		// A click on the close area performs the close: both views return to the ad, and in the
		// inline DEFAULT state the close area is GONE again.
		assertTrue(closeArea.performClick());
		idle();
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		assertFalse(dialog.isShowing());
		assertNull(ad.getDialog());
		assertSame(ad, webView.getParent());
		assertSame(ad, closeArea.getParent());
		assertEquals(View.GONE, closeArea.getVisibility());
	}

	@Test
	public void twoPartExpandLoadsTheUrlInASecondWebViewDroppedOnClose() throws Exception {
		AdWebView webView = showInlineAd();
		// Expanding with a URL creates a second web view, while the first one stays in the ad.
		ad.expand(url("/part2"));
		idle();
		AdWebView second = ad.getTwoPartAdWebView();
		assertSame(second, ad.getActiveWebView());
		assertSame(ad, webView.getParent());
		assertEquals(Constants.EXPAND_CONTAINER_TAG, ((View) second.getParent()).getTag());
		// The second web view exposes the MRAID bridge under the name "AdWebView".
		assertTrue(shadowOf(second).getJavascriptInterface("AdWebView") instanceof MraidPluginJSBridge);
		// Its page comes from the local server, so the test waits for the load instead of only
		// idling.
		waitFor(() -> shadowOf(second).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("/part2"));

		ad.close(null);
		idle();
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		// The close destroys and releases the second web view and makes the first one active
		// again.
		assertNull(ad.getTwoPartAdWebView());
		assertTrue(shadowOf(second).wasDestroyCalled());
		assertSame(webView, ad.getActiveWebView());
	}

	@Test
	public void resizeKeepsTheAdOnScreenWithTheCloseAreaAtItsPosition() throws Exception {
		AdWebView webView = showInlineAd();
		Size screen = ad.getHelper().getScreenSize(ENUM.SIZE_MEASURES.PX);
		// Asks for a width 40 px wider than the screen, a height of 100 and 30, 20 as the next two
		// values, with the close area at the bottom left.
		ad.setResizeProperties(new ResizeProperties(screen.width + 40, 100, 30, 20,
				ENUM.RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_LEFT, false, new Size()));
		ad.resize();
		idle();
		assertEquals(ENUM.STATES.RESIZED, ad.getState());
		assertEquals("resized", lastEvent());
		WindowManager.LayoutParams window = ad.getDialog().getWindow().getAttributes();
		// The window is kept on screen: its width is cut to the screen's and x moves to 0, while y
		// of 20 and height of 100 stay as asked.
		assertEquals(Arrays.asList(0, 20, screen.width, 100), Arrays.asList(window.x, window.y, window.width, window.height));
		CloseArea closeArea = ad.getCloseArea();
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) closeArea.getLayoutParams();
		assertTrue(closeArea.getHeight() > 0);
		assertEquals(0, place.leftMargin);
		// At the bottom left, the left margin is 0 and the top margin puts the close area's bottom
		// on the ad's 100 px bottom edge; a 50 px area, for example, gets a top margin of 50.
		assertEquals(100 - closeArea.getHeight(), place.topMargin);

		// an expand from RESIZED takes the ad out of the resize dialog, which goes
		Dialog resized = ad.getDialog();
		// Expanding from RESIZED dismisses the resize dialog. After the close, the ad returns
		// inline with no dialog, and the old dialog stays dismissed.
		ad.expand();
		idle();
		assertEquals(ENUM.STATES.EXPANDED, ad.getState());
		assertFalse(resized.isShowing());
		ad.close(null);
		idle();
		assertEquals(ENUM.STATES.DEFAULT, ad.getState());
		assertSame(ad, webView.getParent());
		assertNull(ad.getDialog());
		assertFalse(resized.isShowing());
	}

	@Test
	public void browserVideoDialogsAndCustomProtocolsReachTheHost() throws Exception {
		AdWebView webView = showInlineAd();
		ad.openBrowser("http://shop.example/offer");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop.example/offer", intent.getDataString());
		ad.playVideo("http://cdn.example/clip.mp4");
		idle();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/*", intent.getType());
		assertEquals("http://cdn.example/clip.mp4", intent.getDataString());

		// storePicture shows a "Store Picture" alert that names the URI and has a visible negative
		// button.
		ad.getToolBox().storePicture("http://cdn.example/p.jpg");
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Store Picture", shadowOf(alert).getTitle().toString());
		assertTrue(shadowOf(alert).getMessage().toString().contains("URI: http://cdn.example/p.jpg"));
		assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		final List<String> answers = new ArrayList<String>();
		// showDialog with "neutral" offers a neutral button, and clicking it calls only onNeutral.
		ad.showDialog("neutral", "Info", "Text", new DialogCallbackHandler() {
			public void onPositive() { answers.add("positive"); }
			public void onNegative() { answers.add("negative"); }
			public void onNeutral() { answers.add("neutral"); }
		});
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList("neutral"), answers);

		List<String> custom = new ArrayList<String>();
		// URLs that start with a registered prefix go to the consumer instead of loading, both
		// links in the page and openBrowser calls, and no intent is started for them.
		ad.registerCustomProtocol(Arrays.asList("myapp://"), custom::add);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "myapp://open?id=1"));
		ad.openBrowser("myapp://x");
		idle();
		assertEquals(Arrays.asList("myapp://open?id=1", "myapp://x"), custom);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// mailto: is also overridden, but it is opened through an intent to the system.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
		assertEquals("mailto:info@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * Runs one visibility check and reads the percentage from the last visibilityEvent script; for
	 * example, "percentage":50.0 gives 50.0, and a script without one fails the test.
	 */
	private float percentage(AdWebView webView) {
		ad.checkVisibility();
		idle();
		String script = shadowOf(webView).getLastEvaluatedJavascript();
		Matcher m = Pattern.compile("visibilityEvent',\\{.*\"percentage\":([0-9.]+)").matcher(script);
		assertTrue(script, m.find());
		return Float.parseFloat(m.group(1));
	}

	@Test
	public void viewabilityEventsCarryThePercentageAndFollowTheActivityState() throws Exception {
		AdWebView webView = showInlineAd();
		CoreJSBridge bridge = (CoreJSBridge) shadowOf(webView).getJavascriptInterface("CoreJSBridge");
		// The marker script makes the bridge choose AdvantagePlugin for the visibility events
		// checked below.
		bridge.findActivePlugin("<script src=\"advantage-android.js\"></script>");
		assertTrue(ad.getActivePlugin() instanceof AdvantagePlugin);
		// Robolectric's WebView takes no frame from the layout: give it the size it was measured to
		webView.setRight(webView.getMeasuredWidth());
		webView.setBottom(webView.getMeasuredHeight());
		// A web view fully on screen reports 100, within 0.5.
		assertEquals(100f, percentage(webView), 0.5f);
		ad.checkVisibility(); // still visible: the next script is the percentage, no second "visible"
		// runOneTask runs only the next task, so the last script is the one from that check.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("visibilityEvent"));
		// Shifting the web view down by half its height leaves half of it visible, so the
		// percentage is about 50.
		webView.setTranslationY(webView.getHeight() / 2);
		assertEquals(50f, percentage(webView), 0.5f);

		// PAUSE pauses the web view, fires 'invisible' and stops the repeating visibility check.
		ad.setActivityState(Advantage.ActivityState.PAUSE);
		idle();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("ADvantage_fireEvent('invisible');"));
		assertFalse(ad.VisibilityHandler.hasCallbacks(ad.VisibilityCheckRunnable));
		// RESUME undoes each of these: the web view's onResume runs, 'visible' fires and the check
		// is posted again.
		ad.setActivityState(Advantage.ActivityState.RESUME);
		idle();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("ADvantage_fireEvent('visible');"));
		assertTrue(ad.VisibilityHandler.hasCallbacks(ad.VisibilityCheckRunnable));
	}
}
