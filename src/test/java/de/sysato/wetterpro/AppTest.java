package de.sysato.wetterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.galvovik.advantage.Advantage;

import de.infonline.lib.IOLSession;
import de.sysato.wetterpro.site.WeatherSite;
import de.sysato.wetterpro.util.IabHelper;
import de.sysato.wetterpro.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The app through its own classes, joined as it runs: TabLayoutActivity hosting a HomeActivity per tab. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends TabHosting {
	/**
	 * Page URLs in the assertions are built from this value (SITE + "/impressum"), and the base
	 * URL of downloaded pages must equal it, so it has to match the address the app loads from.
	 */
	static final String SITE = "http://www.wetter.example";
	private WeatherSite site;

	@Before
	public void setUp() throws Exception {
		// The site is started before any activity is built, because start() has the home page
		// loaded at once.
		site = WeatherSite.start();
		TabHelper.setURL("");
		// A static flag, so without this reset a previous test in the same JVM would decide how
		// this test's start behaves.
		TabLayoutActivity.isPreloadShown = false;
		// Called with no purchase, so a test that needs an owned product must set one before
		// start().
		IabHelper.setStore();
	}

	@After
	public void tearDown() {
		site.stop();
		// The store settings are static, so a purchase or buyer setting from this test must not
		// reach the next one.
		IabHelper.setStore();
		IabHelper.setBuyerPays(false);
	}

	static TabLayoutActivity start() {
		// setup() takes the activity through create, start, postCreate, resume and visible; with
		// TabHosting's shadows the first tab's HomeActivity is created and resumed inside it.
		return Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, so about 10 s plus the time the queued work takes; each
		// round first runs what was posted to the main looper, such as results of downloads handed
		// back to the UI.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Checked once more after the loop, so the test fails here if the condition never held; a
		// condition that turns true in the third round returns after about 60 ms.
		assertTrue(done.getAsBoolean());
	}

	/** The page the user sees (downloaded and shown with the site as base URL). */
	static String page() {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(HomeActivity.webview).getLastLoadDataWithBaseURL();
		// Gives "" before anything was loaded, so contains() checks simply stay false instead of
		// throwing.
		return data == null ? "" : data.data;
	}

	static void awaitPage(String title) throws InterruptedException {
		// The whole title element is matched: "Deutschland" does not match "<title>Wetter
		// Deutschland</title>" or "<title>Deutschland: berlin</title>".
		await(() -> page().contains("<title>" + title + "</title>"));
	}

	/** The page has finished, as Android's web view reports it. */
	static void finished() {
		// Robolectric's web view never calls its client by itself, so tests call onPageFinished
		// when they need the finished state (progress hidden, preload script run); SITE is passed
		// whatever page is shown.
		shadowOf(HomeActivity.webview).getWebViewClient().onPageFinished(HomeActivity.webview, SITE);
	}

	static void click(String url) {
		// Goes through shouldOverrideUrlLoading as a tapped link would; the return value is
		// ignored and the tests check the effects instead (tab switch, started activity,
		// javascript: URL loaded).
		shadowOf(HomeActivity.webview).getWebViewClient().shouldOverrideUrlLoading(HomeActivity.webview, url);
	}

	static WetterJavaScriptInterface dsr() {
		// The object registered under "DSR" on the current web view, so after a tab switch this is
		// the new tab's interface.
		return (WetterJavaScriptInterface) shadowOf(HomeActivity.webview).getJavascriptInterface("DSR");
	}

	static String lastHistory() {
		// Gives "URL @tab index" of the newest entry, e.g. SITE + "/impressum @7" after
		// setCurrentTab(7); throws if the history is empty.
		return TabLayoutActivity.history.get(TabLayoutActivity.history.size() - 1).getName() + " @"
				+ TabLayoutActivity.history.get(TabLayoutActivity.history.size() - 1).getValue();
	}

	static Object call(Advantage ad, String method) {
		// ReflectionHelpers calls the method by name and also reaches methods that are not public.
		return ReflectionHelpers.callInstanceMethod(ad, method);
	}

	static String base64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void firstStartWithoutOldDatabaseSavesFlagAndShowsTabs() throws Exception {
		TabLayoutActivity activity = start();
		// The flag is stored as the string "true" in the generaldata table, not as a boolean.
		assertEquals("true", new DLL(activity).RetrieveData("isFirstTime", "generaldata"));
		assertEquals(8, activity.getTabHost().getTabWidget().getTabCount());
		awaitPage("Wetter Deutschland");
	}

	@Test
	public void firstStartWithOldDatabaseAsksThenMovesItsData() throws Exception {
		// A wetter.db with a localstorage table is created before start(), so the app finds old
		// data and asks before moving it.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("wetter.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE localstorage (key TEXT, value TEXT)");
		old.execSQL("INSERT INTO localstorage VALUES ('favoriten', 'berlin')");
		old.close();

		TabLayoutActivity activity = start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.update_message), shadowOf(prompt).getMessage());
		// While the prompt is open the preload placeholder is not in the layout.
		assertNull(activity.findViewById(R.id.preload_placeholder));

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming posts work to the main looper; idling runs it before the moved value, the
		// removed old database and the first-start flag are checked.
		shadowOf(Looper.getMainLooper()).idle();
		DLL dll = new DLL(activity);
		assertEquals("berlin", dll.RetrieveData("favoriten", "localstorage"));
		assertFalse(dll.isOldDbAvailable());
		assertEquals("true", dll.RetrieveData("isFirstTime", "generaldata"));
		assertEquals(8, activity.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void tabSwitchShowsTabPageAndGoesIntoHistory() throws Exception {
		TabLayoutActivity activity = start();
		WWebView home = HomeActivity.webview;
		activity.getTabHost().setCurrentTab(7); // the Impressum tab, "tab" extra 8
		// Each tab gets its own HomeActivity and web view, so the static field now points to
		// another view.
		assertNotSame(home, HomeActivity.webview);
		awaitPage("Impressum");
		assertEquals(SITE + "/impressum @7", lastHistory());
		// The home page from start() plus the Impressum entry.
		assertEquals(2, TabLayoutActivity.history.size());
	}

	@Test
	public void linkHandsItsUrlToTheTab() throws Exception {
		TabHost tabs = start().getTabHost();
		tabs.setCurrentTab(3);
		awaitPage("Deutschland");
		finished();
		tabs.setCurrentTab(0);

		click(SITE + "/deutschland/berlin"); // tab 3 is shown again with the link's URL
		assertEquals(3, tabs.getCurrentTab());
		awaitPage("Deutschland: berlin");
		assertEquals(SITE + "/deutschland/berlin @3", lastHistory());
		finished();

		click("http://karte.example/?von=" + SITE + "/impressum"); // the own domain only in the query: outside
		assertEquals(3, tabs.getCurrentTab());
		// An outside URL leaves the app: another activity is started with the link as its data,
		// and the shown tab stays at 3.
		assertEquals(Uri.parse("http://karte.example/?von=" + SITE + "/impressum"),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		click(SITE + "/impressum");
		// A URL of the own site that belongs to another tab switches to that tab.
		assertEquals(7, tabs.getCurrentTab());
		awaitPage("Impressum");
	}

	@Test
	public void backKeyWalksHistoryAcrossTabs() throws Exception {
		TabHost tabs = start().getTabHost();
		tabs.setCurrentTab(3);
		awaitPage("Deutschland");
		finished();
		click(SITE + "/deutschland/berlin"); // in place: same tab
		awaitPage("Deutschland: berlin");
		finished();

		// A web view's context is the activity that created it, so this is the HomeActivity of tab
		// 3.
		HomeActivity shown = (HomeActivity) HomeActivity.webview.getContext();
		shown.onBackPressed();
		// The first back key stays in tab 3 and shows its previous page; the second leaves the tab
		// and returns to tab 0's home entry.
		awaitPage("Deutschland");
		shown.onBackPressed();
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(SITE + "/ @0", lastHistory());
		finished();

		tabs.setCurrentTab(5); // recorded again after the back key
		assertEquals(SITE + "/wetterradar @5", lastHistory());
		((HomeActivity) HomeActivity.webview.getContext()).onBackPressed();
		assertEquals(0, tabs.getCurrentTab());
		HomeActivity home = (HomeActivity) HomeActivity.webview.getContext();
		assertFalse(home.isFinishing());
		home.onBackPressed(); // one entry: the default, the screen goes
		assertTrue(home.isFinishing());
	}

	@Test
	public void ownDomainPageIsDownloadedAndShownWithSiteAsBase() throws Exception {
		start();
		HomeActivity.Reload(SITE + "/suche");
		awaitPage("Suche");
		// The page is downloaded and shown with loadDataWithBaseURL and SITE as base URL, so its
		// relative links resolve against the site.
		assertEquals(SITE, shadowOf(HomeActivity.webview).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void failingPageShowsErrorPageAndAlert() throws Exception {
		TabLayoutActivity activity = start();
		HomeActivity.Reload(SITE + "/fehler");
		// The request to /fehler is expected to fail, and the bundled error page is loaded in
		// place of the page.
		await(() -> "file:///android_asset/HTML/error.html".equals(shadowOf(HomeActivity.webview).getLastLoadedUrl()));
		// The alert is shown through the main looper, so it is idled before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.server_problem_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void localUrlGetsHeadersAndOutsideUrlGoesToAnotherApp() throws Exception {
		TabLayoutActivity activity = start();
		ShadowWebView web = shadowOf(HomeActivity.webview);
		HomeActivity.Reload(SITE + "/#favoriten");
		// A URL with a fragment is loaded as it is with loadUrl and extra headers, not downloaded.
		assertEquals(SITE + "/#favoriten", web.getLastLoadedUrl());
		assertEquals("2.0.2", web.getLastAdditionalHttpHeaders().get("X-Wetter-WrapperVersion"));
		// The premium header is only sent once a key is stored in the premium table; its value is
		// then the stored value.
		assertFalse(web.getLastAdditionalHttpHeaders().containsKey("X-Wetter-Premium"));
		new DLL(activity).SaveData("WETTER_PREMIUM_KEY", "XG1Hi0v6", "premium");
		HomeActivity.Reload(SITE + "/#favoriten");
		assertEquals("XG1Hi0v6", web.getLastAdditionalHttpHeaders().get("X-Wetter-Premium"));

		Application app = RuntimeEnvironment.getApplication();
		HomeActivity.Reload("http://karte.example/berlin");
		// Outside URLs are started as ACTION_VIEW intents with the URL as data.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://karte.example/berlin"), started.getData());
		HomeActivity.Reload("http://www.wetter.example.karte.example/#berlin"); // the own domain only as part of the host
		assertEquals(Uri.parse("http://www.wetter.example.karte.example/#berlin"), shadowOf(app).getNextStartedActivity().getData());
		HomeActivity.Reload("http://www.wetter.example.karte.example/berlin");
		assertEquals(Uri.parse("http://www.wetter.example.karte.example/berlin"), shadowOf(app).getNextStartedActivity().getData());
		// With checkActivities(true) Robolectric throws ActivityNotFoundException when no activity
		// resolves the intent; the app is expected to catch it, start nothing and show a toast.
		shadowOf(app).checkActivities(true); // no app takes it: a toast
		int toasts = ShadowToast.shownToastCount();
		HomeActivity.Reload("http://karte.example/berlin");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void loadErrorShowsErrorPageAndAlertAndProgressShowsWhileLoading() throws Exception {
		TabLayoutActivity activity = start();
		View progress = activity.findViewById(R.id.progressBarContainer);
		WebViewClient client = shadowOf(HomeActivity.webview).getWebViewClient();
		// The progress container is visible from start until the first page is reported finished.
		assertEquals(View.VISIBLE, progress.getVisibility());
		finished();
		assertEquals(View.GONE, progress.getVisibility());
		client.onPageStarted(HomeActivity.webview, SITE + "/suche", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// timeout is a field of WWebViewClient, hence the cast.
		assertTrue(((WWebViewClient) client).timeout); // a later page's start arms the timeout again

		// ERROR_HOST_LOOKUP is -2, which is why the alert title ends with "Error Code: -2", and
		// the description becomes the alert's message.
		client.onReceivedError(HomeActivity.webview, WebViewClient.ERROR_HOST_LOOKUP, "Host unbekannt", SITE + "/suche");
		assertEquals("file:///android_asset/HTML/error.html", shadowOf(HomeActivity.webview).getLastLoadedUrl());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Host unbekannt", shadowOf(alert).getMessage());
		assertTrue(shadowOf(alert).getTitle().toString().endsWith("Error Code: -2"));
		client.onPageFinished(HomeActivity.webview, "file:///android_asset/HTML/error.html");
		// Finishing the error page hides the progress container again.
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void wetterJsCommandAnswersTheNamedCallback() throws Exception {
		start();
		click("wetterJS://getOrientation(ausrichtung)");
		String js = shadowOf(HomeActivity.webview).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:ausrichtung('") && js.endsWith("')"));
		// the page reads the single-quoted answer as written: no backslashes, the result nested
		assertFalse(js, js.contains("\\"));
		// Drops "javascript:ausrichtung('" at the front and the two characters "')" at the end,
		// leaving the JSON text.
		JSONObject answer = new JSONObject(js.substring("javascript:ausrichtung('".length(), js.length() - 2));
		assertEquals("true", answer.getString("success"));
		assertEquals("0", answer.getJSONObject("result").getString("degrees"));

		Application app = RuntimeEnvironment.getApplication();
		// With the permission granted, the app can ask the location service for a fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		click("wetterJS://getGeolocation(standort)"); // no last known fix: the answer waits for one
		assertFalse(shadowOf(HomeActivity.webview).getLastLoadedUrl().startsWith("javascript:standort"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		// simulateLocation hands the fix to the listeners the app registered; idling lets the
		// answer be loaded, and 52.5 comes back as the string "52.5".
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		js = shadowOf(HomeActivity.webview).getLastLoadedUrl();
		answer = new JSONObject(js.substring("javascript:standort('".length(), js.length() - 2));
		assertEquals("52.5", answer.getJSONObject("result").getString("lat"));
	}

	@Test
	public void dsrMirrorsLocalStorage() throws Exception {
		DLL dll = new DLL(start());
		// The page's localStorage is copied into the localstorage table; a delete removes the row,
		// so reading it gives null.
		dsr().receiveLocalStorageValueFromJs("favoriten", "berlin");
		assertEquals("berlin", dll.RetrieveData("favoriten", "localstorage"));
		dsr().deleteLocalStorageValueFromJs("favoriten");
		assertNull(dll.RetrieveData("favoriten", "localstorage"));
	}

	@Test
	public void dsrLoadingDialogReloadHistoryBackfillAndMeasurement() throws Exception {
		TabLayoutActivity activity = start();
		View progress = activity.findViewById(R.id.progressBarContainer);
		dsr().ShowLoadingDialog(false);
		assertEquals(View.GONE, progress.getVisibility());
		// ShowLoadingDialog switches the same progress container that page loading uses.
		dsr().ShowLoadingDialog(true);
		assertEquals(View.VISIBLE, progress.getVisibility());

		awaitPage("Wetter Deutschland");
		HomeActivity.Reload(SITE + "/suche");
		awaitPage("Suche");
		// reload loads the tab's own page again, not the last URL given to Reload: after /suche
		// the home page comes back.
		dsr().reload();
		awaitPage("Wetter Deutschland");

		// A relative path is added to SITE + "/" and recorded with the current tab, 0.
		dsr().saveJSCallbackMethod("deutschland/berlin"); // the page moved on by itself
		assertEquals(SITE + "/deutschland/berlin @0", lastHistory());
		dsr().saveJSCallbackMethod(""); // back to the entry before: not recorded again
		assertEquals(2, TabLayoutActivity.history.size());
		// The back tap removes the newest entry, leaving only the home entry.
		dsr().backButtonTap("");
		assertEquals(SITE + "/ @0", lastHistory());
		assertEquals(1, TabLayoutActivity.history.size());

		// The parameters are a Base64 query string: "kw=ski" becomes the map entry kw to ski and
		// "leer", which has no value, is left out; interstitial settings go to TabLayoutActivity's
		// statics, sticky ones to HomeActivity's.
		dsr().setInterstitialAdBackfillGoogleDFP("320x480", "wetter-deutschland_and/sport", base64("kw=ski&leer"));
		dsr().setStickyAdBackfillGoogleDFP("320x50", "wetter-deutschland_and/sport", base64("kw=rodeln"));
		assertEquals("wetter-deutschland_and/sport", TabLayoutActivity.backfillPreloadSiteId);
		assertEquals("ski", TabLayoutActivity.backfillPreloadParams.get("kw"));
		assertFalse(TabLayoutActivity.backfillPreloadParams.containsKey("leer"));
		assertEquals("320x50", HomeActivity.backfillBannerPositionId);
		assertEquals("rodeln", HomeActivity.backfillBannerParams.get("kw"));

		// Only the "cp" commit is expected to log an event, with the second argument as its
		// category and an empty comment; the session is open because start() resumed the activity.
		dsr().commitSpring("cp", "wetter_home");
		dsr().commitSpring("xy", "anderes");
		assertEquals(Arrays.asList("ViewAppeared category=wetter_home comment="), IOLSession.getEvents());
	}

	@Test
	public void liveCamOpensThePagesVideo() throws Exception {
		start();
		dsr().showLiveCam(SITE + "/webcam");
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the first one found is kept in
		// the array and not asked for again.
		await(() -> started[0] != null
				|| (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		// The video URL is not the one passed in, so the app is expected to read it from the
		// webcam page, which takes a download, hence await.
		assertEquals(Uri.parse("http://video.wetter.example/webcam/zugspitze.mp4"), started[0].getData());
		assertEquals("video/*", started[0].getType());
	}

	@Test
	public void interstitialAtStartEndsInBackfillScriptOfHomePage() throws Exception {
		start();
		// Taken before waiting, so the check below is made on the home tab's web view.
		WWebView home = HomeActivity.webview;
		await(() -> TabLayoutActivity.preload == null); // licence refused: backfill
		awaitPage("Wetter Deutschland");
		finished();
		shadowOf(Looper.getMainLooper()).idle();
		// The backfill only runs once the home page is reported finished and the posted work has
		// run.
		assertTrue(shadowOf(home).getLastEvaluatedJavascript().contains("showOperaPreload()"));
	}

	@Test
	public void bannerTargetShowsBannerAndPageUnloadReplacesIt() throws Exception {
		start();
		Advantage banner = HomeActivity.ad;
		// The parameters arrive Base64 encoded and are handed to the banner decoded; the banner
		// starts loading at once.
		dsr().setStickyAdTarget("banner", base64("kw=wetter&seite=home"));
		assertEquals("banner", call(banner, "getPositionName"));
		assertEquals("wetter", ((Map<?, ?>) call(banner, "getPublisherAdserverParameters")).get("kw"));
		assertEquals("LOADING", String.valueOf(call(banner, "getState")));

		// pageUnload puts a new banner in place: the old one is hidden and taken out of the
		// layout, and the new one is attached.
		dsr().pageUnload();
		assertNotSame(banner, HomeActivity.ad);
		assertEquals("HIDDEN", String.valueOf(call(banner, "getState")));
		assertNull(banner.getParent());
		assertNotNull(HomeActivity.ad.getParent());

		// setAdTarget takes four comma-separated arguments: the position, the site id, the
		// position name and Base64 parameters.
		click("wetterJS://setAdTarget(banner,wetter-deutschland_and/sport,sport," + base64("kw=ski") + ")");
		assertEquals("sport", call(HomeActivity.ad, "getPositionName"));
		assertEquals("LOADING", String.valueOf(call(HomeActivity.ad, "getState")));
	}

	@Test
	public void premiumOnAndOff() throws Exception {
		// The purchase's payload is the package name's hash code written as a decimal number.
		String payload = "" + RuntimeEnvironment.getApplication().getPackageName().hashCode();
		IabHelper.setStore(new Purchase("wetter_pro_2", 0, payload));
		TabLayoutActivity activity = start();
		DLL dll = new DLL(activity);
		// owned: flag saved, home page again, served without ads for the premium header
		await(() -> dll.RetrieveData("WETTER_PREMIUM_KEY", "premium") != null
				&& page().contains("<title>Wetter Deutschland") && !page().contains("setStickyAdTarget"));
		dsr().pageUnload();
		// With premium set, pageUnload leaves no banner behind.
		assertNull(HomeActivity.ad);

		IabHelper.setStore(new Purchase("wetter_pro_2", 2, payload)); // refunded
		// The inventory is queried again by hand with the activity's own listener; the refunded
		// purchase clears the key and the page with ads comes back.
		TabLayoutActivity.mHelper.queryInventoryAsync(activity.mGotInventoryListener);
		await(() -> dll.RetrieveData("WETTER_PREMIUM_KEY", "premium") == null && page().contains("setStickyAdTarget"));
		dsr().pageUnload();
		assertNotNull(HomeActivity.ad);
	}

	@Test
	public void purchaseFlowSavesPremiumOnlyWhenPaidAndAsksInventoryWhenOwned() throws Exception {
		TabLayoutActivity activity = start();
		DLL dll = new DLL(activity);
		awaitPage("Wetter Deutschland");
		click("wetterJS://requestPremium()"); // the buyer cancels
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dll.RetrieveData("WETTER_PREMIUM_KEY", "premium"));

		click("wetterJS://requestPremium()"); // the store's screen answers "paid" to the activity
		// Stands in for the store screen's answer: RC_REQUEST with RESULT_OK reaches the activity
		// as a paid purchase, and the key is saved at once.
		activity.onActivityResult(TabLayoutActivity.RC_REQUEST, Activity.RESULT_OK, null);
		assertEquals("XG1Hi0v6", dll.RetrieveData("WETTER_PREMIUM_KEY", "premium"));
		await(() -> page().contains("<title>Wetter Deutschland") && !page().contains("setStickyAdTarget"));

		dll.RemoveData("WETTER_PREMIUM_KEY", "premium");
		click("wetterJS://requestPremium()"); // already owned: the inventory brings the flag back
		await(() -> dll.RetrieveData("WETTER_PREMIUM_KEY", "premium") != null);
		// Buying a product already owned gives this toast, and the inventory query brings the key
		// back.
		assertEquals("You already own this Product.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsSwitchGivesToastWhileScreenIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<TabLayoutActivity> controller = Robolectric.buildActivity(TabLayoutActivity.class).setup();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The app is expected to register for provider changes while the screen is shown, so each
		// change gives a toast.
		assertEquals("GPS deaktiviert!", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GPS aktiviert!", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		controller.pause().stop();
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After pause and stop, a provider change gives no further toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void webChromeGrantsGeolocationDoublesQuotaAndHandsOverNewWindow() {
		start();
		WebChromeClient chrome = shadowOf(HomeActivity.webview).getWebChromeClient();
		List<String> granted = new ArrayList<>();
		chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> granted.add(origin + " " + allow + " " + retain));
		chrome.onGeolocationPermissionsShowPrompt("http://karte.example", (origin, allow, retain) -> granted.add(origin + " " + allow + " " + retain));
		// Only the own site's origin is allowed, and the answer is never kept (retain is false).
		assertEquals(Arrays.asList(SITE + " true false", "http://karte.example false false"), granted);
		long[] quota = new long[1];
		chrome.onExceededDatabaseQuota(SITE, "favoriten", 1000, 3000, 5000, q -> quota[0] = q);
		// The arguments are quota 1000, estimated size 3000 and total quota 5000; the new quota,
		// 6000, is twice the estimated size.
		assertEquals(6000, quota[0]);

		WebView.WebViewTransport transport = HomeActivity.webview.new WebViewTransport();
		boolean[] delivered = new boolean[1];
		// The message comes back to this handler only if the app sends it on; the callback checks
		// it carries the same transport.
		Handler opener = new Handler(Looper.getMainLooper(), m -> delivered[0] = m.obj == transport);
		// onCreateWindow must give true and put a new web view into the transport before sending
		// the message.
		assertTrue(chrome.onCreateWindow(HomeActivity.webview, false, true, opener.obtainMessage(0, transport)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(delivered[0]);
		assertNotNull(transport.getWebView());
	}

	@Test
	public void measurementSessionIsOpenWhileScreenIsShown() {
		ActivityController<TabLayoutActivity> controller = Robolectric.buildActivity(TabLayoutActivity.class).setup();
		// setup() resumes the activity, which opens the session; stop closes it and a restart
		// opens it again.
		assertTrue(IOLSession.isSessionOpen());
		controller.pause().stop();
		assertFalse(IOLSession.isSessionOpen());
		controller.restart().resume();
		assertTrue(IOLSession.isSessionOpen());
	}
}
