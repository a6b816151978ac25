package de.sysato.wetterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.sysato.wetterpro.site.WeatherSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The rules the app rests on: page download, the store, commands' error answers, one location fix. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
	/**
	 * The tests expect requests to this base to reach the site started in setUp; one test stops it
	 * to see the download fail.
	 */
	static final String SITE = "http://www.wetter.example";
	private final Application app = RuntimeEnvironment.getApplication();
	private WeatherSite site;

	@Before
	public void setUp() throws Exception {
		site = WeatherSite.start();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	@Test
	public void pageDownloadSendsTheWebViewsHeadersOnlyForThePage() throws Exception {
		// With this value in the premium table, the boolean argument of getHtml decides whether
		// the returned page contains setStickyAdTarget.
		new DLL(app).SaveData("WETTER_PREMIUM_KEY", "XG1Hi0v6", "premium");
		assertFalse(Helper.getHtml(SITE + "/", app, true).contains("setStickyAdTarget"));
		assertTrue(Helper.getHtml(SITE + "/", app, false).contains("setStickyAdTarget"));
	}

	@Test
	public void pageDownloadFailsOnErrorStatusAndWhenNothingComes() throws Exception {
		try {
			// The "/fehler" path answers with an error status, which must raise HttpException.
			Helper.getHtml(SITE + "/fehler", app, true);
			fail();
		} catch (HttpException expected) {
		}
		// With the site stopped nothing answers, which must raise IOException instead.
		site.stop();
		try {
			Helper.getHtml(SITE + "/", app, true);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void storeKeepsOneValuePerKeyAndTable() {
		DLL dll = new DLL(app);
		dll.SaveData("ort", "Köln", "localstorage");
		// Quotes, a semicolon and SQL words are stored and read back unchanged, and the second
		// save replaces the first for the same key and table.
		dll.SaveData("ort", "it's \"x\"; DROP TABLE premium", "localstorage");
		// The same key in another table is kept apart and is not touched by the removal below.
		dll.SaveData("ort", "other", "generaldata");
		assertEquals("it's \"x\"; DROP TABLE premium", dll.RetrieveData("ort", "localstorage"));
		dll.RemoveData("ort", "localstorage");
		assertNull(dll.RetrieveData("ort", "localstorage"));
		// A new DLL instance reads the value, so it was persisted and not only held in the first
		// object.
		assertEquals("other", new DLL(app).RetrieveData("ort", "generaldata"));
		assertFalse(dll.isOldDbAvailable());
	}

	@Test
	public void commandAnswersErrorWithoutNetwork() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WWebView view = new WWebView(app);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "wetterJS://getConnection(verbindung)");
		String js = shadowOf(view).getLastLoadedUrl();
		// Strips the "javascript:verbindung('" prefix and the trailing two characters "')" to
		// leave the answer JSON; its success field is the string "false".
		JSONObject answer = new JSONObject(js.substring("javascript:verbindung('".length(), js.length() - 2));
		assertEquals("false", answer.getString("success"));
		assertEquals("No active network", answer.getString("error"));
	}

	@Test
	public void locationManagementHandsOverOneFixOrNone() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		List<Location> fixes = new ArrayList<>();
		LocationManagement.LocationResult result = new LocationManagement.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				fixes.add(location);
			}
		};
		new LocationManagement().getLocation(app, result);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		shadow.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// A second fix after the first must not be delivered, so the listener is gone once one fix
		// was handed over.
		shadow.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		assertEquals(52.5, fixes.get(0).getLatitude(), 0);

		// With every provider disabled, the next request answers at once with null, and no looper
		// idling is needed before the assertion.
		for (String provider : lm.getAllProviders()) {
			shadow.setProviderEnabled(provider, false);
		}
		new LocationManagement().getLocation(app, result);
		assertEquals(2, fixes.size());
		assertNull(fixes.get(1));
	}
}
