/*
 * Each tab is its own instance, and onResume copies that instance's web view and banner into the
 * static fields, so Reload and pageUnload act on the tab in front. onCreate loads either the
 * handed-over URL or the tab's default page. onResume reloads only when the tab is shown again and
 * a URL was handed over. pageUnload swaps the banner on the UI thread.
 */
package de.sysato.wetterpro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galvovik.advantage.Advantage;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity every tab hosts: the weather site in a WWebView and, without premium, the sticky
 * banner below it. The static fields always belong to the tab the user sees.
 */
public class HomeActivity extends Activity
{
	static WWebView webview;
	static Advantage ad;
	protected static String backfillBannerSiteId = "";
	protected static String backfillBannerPositionId = "";
	protected static Map<String, String> backfillBannerParams = new HashMap<String, String>();

	/** The tab activity the user sees; set on resume. */
	private static HomeActivity current;

	private WWebView tabWebview;
	private Advantage tabAd;
	private LinearLayout bannerContainer;
	private boolean shownBefore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		tabWebview = findViewById(R.id.webview);
		bannerContainer = findViewById(R.id.banner_placeholder);
		newBanner();

		// The URL a link or the back key handed over, else the default page of the "tab" extra.
		int tab = getIntent().getIntExtra("tab", 0);
		tabWebview.loadUrl(TabHelper.getURL().isEmpty() ? Helper.getTabDefaultUrl(tab, this) : TabHelper.getURL());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		current = this;
		webview = tabWebview;
		ad = tabAd;

		// A tab shown again keeps its page unless a URL was handed over.
		if (shownBefore && !TabHelper.getURL().isEmpty())
		{
			tabWebview.loadUrl(TabHelper.getURL());
		}
		// This is set after the check because the first onResume follows onCreate, which has
		// already loaded the page; loading it here as well would fetch it twice.
		shownBefore = true;
	}

	/**
	 * The sticky banner, only without the premium flag; same licence key as the interstitial.
	 */
	private void newBanner()
	{
		tabAd = null;
		// RetrieveData returns null when no premium row exists, so any saved value under the key
		// turns the banner off.
		if (new DLL(this).RetrieveData("WETTER_PREMIUM_KEY", "premium") == null)
		{
			tabAd = new Advantage(this, "YOUR_ADVANTAGE_LICENSE_KEY", "", "");
			bannerContainer.addView(tabAd);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The history walks back across the tabs; with one entry or none the default applies.
		if (!TabLayoutActivity.group.BackPressed())
		{
			super.onBackPressed();
		}
	}

	/** Loads the URL in the web view of the tab the user sees. */
	static void Reload(String url)
	{
		if (webview != null)
		{
			webview.loadUrl(url);
		}
	}

	/**
	 * The page is left: its banner goes and a new one takes its place, since a disposed
	 * Advantage can't be shown again.
	 */
	static void pageUnload()
	{
		final HomeActivity activity = current;
		if (activity == null)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (activity.tabAd != null)
				{
					activity.tabAd.dispose();
					// The old banner is removed before newBanner adds the new one, so the
					// container never holds two banners.
					activity.bannerContainer.removeView(activity.tabAd);
				}
				activity.newBanner();
				// The runnable may run after the user has switched tabs; this check stops one
				// tab's new banner from overwriting the static ad of the tab now in front.
				if (current == activity)
				{
					ad = activity.tabAd;
				}
			}
		});
	}
}
