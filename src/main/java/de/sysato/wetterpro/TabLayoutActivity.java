/*
 * Hosts the tab bar, where each tab runs HomeActivity with its own index, and holds static state
 * that other screens share: the back history, the progress indicator, the interstitial ad and the
 * billing helper. onCreate either calls initial directly or, when an old database is found on
 * first launch, leaves that call to the update dialog's buttons. initial builds the tabs and, for
 * users without the premium flag, starts the interstitial; its load, error and close callbacks
 * choose between showing it, a web backfill and running queued commands. Purchase and inventory
 * results both set or clear the stored premium flag.
 */
package de.sysato.wetterpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.EventHandler;
import com.galvovik.advantage.util.ENUM;

import de.infonline.lib.IOLSession;
import de.sysato.wetterpro.util.IabHelper;
import de.sysato.wetterpro.util.IabResult;
import de.sysato.wetterpro.util.Inventory;
import de.sysato.wetterpro.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Tab Activity
 *
 */
@SuppressLint("HandlerLeak")
public class TabLayoutActivity extends TabActivity 
{                                  
	/**
	 * Set in onCreate and read by the static ad and billing code, which needs a context; several
	 * of those paths check it for null first.
	 */
	static Activity activity = null;
	
	/**
	 * Replaced on each initializeInterstitial call and set to null after a backfill, so the
	 * lifecycle methods null-check it.
	 */
	protected static Advantage preload;
	protected static String backfillPreloadSiteId = "";
	protected static String backfillPreloadPositionId = "";
	protected static Map<String, String> backfillPreloadParams = new HashMap<String, String>();
	/**
	 * True from a clean load until adClosed; savePremiumData disposes the ad only while this is
	 * set.
	 */
	protected static boolean isPreloadShowing = false;
    /**
     * Becomes true after the first adLoaded callback, whatever its status;
     * showInterstitialBackfill uses it to pick the preload variant first and the interstitial
     * variant afterwards.
     */
    static boolean isPreloadShown = false;
    /**
     * Run once, in order, by adClosed and then cleared.
     */
    protected static List<Callable<Boolean>> advertCommandQueue = new ArrayList<Callable<Boolean>>(); 
	  
	private static LinearLayout container, progressBarContainer;
	private static ImageView progressBar;
	
	/**
	 * Set in initial; the static purchase listener uses it to reach the instance-level inventory
	 * listener.
	 */
	public static TabLayoutActivity group;
	/**
	 * Back stack: each entry holds the URL as name and the tab index as a string value; initial
	 * creates a new empty list.
	 */
	public static ArrayList<BasicNameValuePair> history;
	static DLL dll;
	/**
	 * While true, tab changes are not recorded; BackPressed sets it around its own tab switch.
	 */
	public static boolean Back_Flag;
	static TabHost tabhost;

	/**
	 * Shared billing helper; onDestroy disposes and nulls it, and the billing callbacks return
	 * early when it is null.
	 */
	static IabHelper mHelper;
	/**
	 * Registered in onStart and removed in onStop, so GPS on/off toasts appear only while the
	 * activity is started.
	 */
	private final WLocationListener gpsListener = new WLocationListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		dll = new DLL(this);
		
		// A missing isFirstTime entry marks a first launch; any stored value goes straight to
		// initial.
		if(dll.RetrieveData("isFirstTime", "generaldata") == null)
		{		
			// On this path initial is not called here; the alert's Yes and No buttons call it
			// after the user answers.
			if(dll.isOldDbAvailable())
			{
				WAlert.ShowAlert(this, this.getString(R.string.update_message), "Wetter 2.0, Update");
			}
			else
			{	
				dll.SaveData("isFirstTime", "true", "generaldata");
				initial();
			}			
		}
		else
		{
			initial();
		}		
	}

	/**
	 * Sets up the layout, billing, tabs and the interstitial.
	 */
	public void initial()
	{		
		setContentView(R.layout.activity_tab_layout);
		
		setupBillingService();
		
		// These views may be absent from the layout: the interstitial is skipped when container is
		// null, and setProgressBarVisibility null-checks the progress views.
		container = findViewById(R.id.preload_placeholder);
		progressBarContainer = findViewById(R.id.progressBarContainer);		
		progressBar = findViewById(R.id.progressBar);
		
		history = new ArrayList<BasicNameValuePair>();
		
		group = this;
		
		Back_Flag = false;

		// Tabhost
		tabhost = getTabHost();

		// Records every tab change in history except those caused by BackPressed; the URL comes
		// from TabHelper or, when that is empty, the tab's default URL.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (!Back_Flag) {
					addToHistory(TabHelper.getURL().isEmpty() ? Helper
							.getTabDefaultUrl(tabhost.getCurrentTab(),
									activity) : TabHelper.getURL());
				}
			}
		});

		// Tabs
		addTab(R.string.Home, R.drawable.icon_home, 0); // Homescreen
		addTab(R.string.Favoriten, R.drawable.icon_favoriten, 1);
		addTab(R.string.Suche, R.drawable.icon_suche, 2); // Suche
		addTab(R.string.Oster, R.drawable.icon_deutschland, 3);
		addTab(R.string.International, R.drawable.icon_international, 4);
		addTab(R.string.Wetterfilme, R.drawable.icon_satelite, 5);
		addTab(R.string.Sport, R.drawable.icon_sportfreizeit, 6);
		// Indices 0 to 6 and 8 are passed, so this tab carries tag tab8 and extra 8 while sitting
		// at position 7 in the host.
		addTab(R.string.Impressum, R.drawable.icon_impressum, 8); // Impressum
		//----------------------------------------------------------------
	    //hide tab-indicator
	    tabhost.getTabWidget().setStripEnabled(false);  
		//----------------------------------------------------------------
	    
		tabhost.setCurrentTab(0);
		
		
		// INTERSTITIAL-------------------------------------------------
		if( container!=null && dll.RetrieveData("WETTER_PREMIUM_KEY", "premium")==null )
		{
    		// Interstitial placement ID for WetterDeutschland
			// decision based on wether current device is a tablet or not.
			String _position;
    		// Phones and tablets use different ad positions and backfill sizes; each size string
    		// lists accepted formats separated by '|'.
    		if(!Helper.isTablet(this))
    		{
    			_position = "3007768";
    			backfillPreloadSiteId = "wetter-deutschland_and/homepage";
    			backfillPreloadPositionId = "320x480|480x320|300x328|328x300";
    		} else
    		{
    			_position = "3008072";
    			backfillPreloadSiteId = "wetter-deutschland_tab/homepage";
    			backfillPreloadPositionId = "768x960|768x1024|1024x704|1024x768";
    		}
    		
    		showInterstitial(_position,  "", null);
		}
		// INTERSTITIAL-------------------------------------------------
	}
	
	/************************************************************
	 * method to show interstitial-view
	 * @category interstitial, video, preload, crossscreen
	 * @param position
	 * @param tags
	 * @param interstitialAdParams
	 ************************************************************/
	public static void showInterstitial(String position, String tags, Map<String, String> interstitialAdParams)
	{
		// Each call builds a fresh Advantage view through initializeInterstitial and then requests
		// it; an exception from either step is printed and the method returns normally.
		try
		{
			initializeInterstitial("YOUR_ADVANTAGE_LICENSE_KEY", position, tags, interstitialAdParams);						
			preload.showInterstitial();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/************************************************************
	 * method to initialize interstitial-view
	 * @category interstitial, video, preload, crossscreen
	 * @param preloadlicensekey
	 * @param preloadpositionid
	 * @param preloadtags
	 * @param preloadadserverParams
	 ************************************************************/
	public static void initializeInterstitial(String preloadlicensekey, String preloadpositionid, String preloadtags, Map<String, String> preloadadserverParams)
	{		
		// The view is created invisible at the end of this block; adLoaded makes it visible only
		// after a load without error.
		try
		{
			//-----------------------------------------------------------------------
			preload = new Advantage(
					activity, 
					preloadlicensekey, 
					preloadtags, 
					preloadpositionid);
			//-----------------------------------------------------------------------
			preload.setAdWebViewBackgroundColor(Color.TRANSPARENT);
			//-----------------------------------------------------------------------
			preload.setCloseIndicator(R.drawable.ad_close);
			
			//-----------------------------------------------------------------------
			// advertising params
			if (preloadadserverParams != null && !preloadadserverParams.isEmpty()) 
			{
				// Each entry becomes a separate adserver parameter; a null or empty map adds none.
				for(Map.Entry<String, String> data : preloadadserverParams.entrySet())
				{
					preload.addAdserverParameter(data.getKey(), data.getValue());
				}
			}
			
			//-----------------------------------------------------------------------
			// Event handling scenarios
            preload.setEventHandler(new EventHandler() {
				
				@Override
				public void adResized(Advantage adView)
				{
					
				}
				
				@Override
				public void adNotify(Object arg1)
				{
					
				}
				
				@Override
				public void adLoaded(final Advantage adView, final ENUM.LoadingStatus status)
				{
					if(activity != null)
					{
						 // View changes are posted with runOnUiThread; with no activity the load
						 // result is ignored and isPreloadShown stays unchanged.
						 TabLayoutActivity.activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// invoke preloader (interstitial)
								if(status == ENUM.LoadingStatus.LOAD_WITHOUT_ERROR ) {
									TabLayoutActivity.isPreloadShowing = true;								
									TabLayoutActivity.preload.setVisibility(View.VISIBLE);
								} else {
									// The backfill runs before isPreloadShown is set, so a failed
									// first load gets the preload variant.
									showInterstitialBackfill();
			                    }
								isPreloadShown = true;
							}
						});
					}
				}
				
				@Override
				public void adExpanded(Advantage adView)
				{
					
				}
				
				@Override
				public void adError(Advantage adView, String message)
				{
					Log.e("Wetter-DE", "Preload error: " + message);
					
					// Errors fall back to the web backfill, which also disposes and nulls preload.
					showInterstitialBackfill();
				}
				
				@Override
				public void adClosed(Advantage adView)
				{
					isPreloadShowing = false;
					// Queued commands run in order; one that throws is logged and the rest still
					// run, then the queue is emptied.
					for(Callable<Boolean> c: advertCommandQueue)
					{
						try
						{
							c.call();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					advertCommandQueue.clear();
				}
		    });
			
			//-----------------------------------------------------------------------		
			preload.setVisibility(View.INVISIBLE);
			//-----------------------------------------------------------------------
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}	
	}
	
	/**
	 * backfill interstitial method fir opera otag
	 */
	static void showInterstitialBackfill()
	{
		try
		{			
			// Example: a failed first load arrives while isPreloadShown is false and injects
			// showOperaPreload(); once any load has completed, later failures inject
			// showOperaInterstitial().
			if(!isPreloadShown)
			{
				showOperaPreload();
			}
			else
			{
				showOperaInterstitial();
			}
			
			// The failed view is disposed and dropped, so onPause, onResume and savePremiumData
			// skip it.
			preload.dispose();
			preload = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * backfill preload method
	 */
	private static void showOperaPreload()
	{
		try
		{
			// The backfill is a JavaScript call in the home web view; nothing happens when that
			// view does not exist.
			if(HomeActivity.webview!=null)
			{
				HomeActivity.webview.injectJavaScript("showOperaPreload()");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * backfill interstitial method
	 */
	private static void showOperaInterstitial()
	{
		try
		{
			if(HomeActivity.webview!=null)
			{
				HomeActivity.webview.injectJavaScript("showOperaInterstitial()");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the in-app billing helper and queries the inventory once set up.
	 */
	protected void setupBillingService()
	{	
		final String BEASE64_ENCODED_PUBLIC_KEY = 
				"YOUR_BASE64_ENCODED_PUBLIC_KEY";
		String LOG_TAG = "Wetter-DE"; 
		
	    // Create the helper, passing it our context and the public key to verify signatures with
	    Log.d(LOG_TAG, "Creating IAB helper...");
	    mHelper = new IabHelper(this, BEASE64_ENCODED_PUBLIC_KEY);

	    // enable debug logging (for a production application, you should set this to false).
	    mHelper.enableDebugLogging(true);

	    // Start setup. This is asynchronous and the specified listener will be called once setup completes.
	    Log.d(LOG_TAG, "Starting setup...");
	    // Setup finishes asynchronously; only a successful setup, with the helper not yet
	    // disposed, goes on to query owned items through mGotInventoryListener.
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	            Log.d(LOG_TAG, "Setup finished.");

	            if (!result.isSuccess()) {
	                // Oh noes, there was a problem.
	                Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
	                return;
	            }

	            // Have we been disposed of in the meantime? If so, quit.
	            if (mHelper == null) return;

	            // IAB is fully set up. Now, let's get an inventory of stuff we own.
	            Log.d(LOG_TAG, "Setup successful. Querying inventory.");
	            mHelper.queryInventoryAsync(mGotInventoryListener);
	        }
	    });
	}
	
	/**
	 * Request code for launchPurchaseFlow; onActivityResult passes every result to mHelper first.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Static so upgradeToPremium can pass it; the checks run in order: helper alive, result
	 * success, payload match, then SKU and purchase state.
	 */
	protected static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener= new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	    	String LOG_TAG = "Wetter-DE";
	    	final String SKU_ID = "wetter_pro_2";
	        Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	        
	        // if we were disposed of in the meantime, quit.
	        if (mHelper == null) return;
	        
	        if (result.isFailure()) 
	        {
	            Log.e(LOG_TAG, "Error purchasing: " + result);
	            // Response 7 is treated as an already owned item: the user is told, and the
	            // inventory is queried so mGotInventoryListener can restore the premium flag.
	            if(result.getResponse()==7)
	            {
	            	Toast.makeText(TabLayoutActivity.activity , "You already own this Product.", Toast.LENGTH_LONG).show();
	            	
	            	//confirm ownership through the signed inventory
	            	if(group!=null)
	            	{
	            		mHelper.queryInventoryAsync(group.mGotInventoryListener);
	            	}
	            }
	            return;
	        }
	        // A payload that does not match the package-name hash rejects the purchase before any
	        // state change.
	        if (!verifyDeveloperPayload(purchase)) 
	        {
	            Log.e(LOG_TAG, "Error purchasing. Authenticity verification failed.");
	            return;
	        }

	        Log.d(LOG_TAG, "Purchase successful.");

	        if (purchase.getSku().equals(SKU_ID))
	        {
	            // bought the premium upgrade!
	            Log.d(LOG_TAG, "Purchase state: " + purchase.getPurchaseState());
	            // State 0 stores the premium flag and state 2 clears it; any other state leaves
	            // storage unchanged.
	            if(purchase.getPurchaseState()==0)
	            {
	            	Log.d(LOG_TAG, "Purchase is premium upgrade. Congratulating user.");
	            	
	            	//save data
	            	savePremiumData();
	            }
	            else if(purchase.getPurchaseState()==2)
	            {
	            	Log.d(LOG_TAG, "Downgraded to the free version!");
	            	
	            	//remove data
	            	removePremiumData();
	            }
	        }
	    }
	};
	
	/**
	 * Instance field, reached from static code through group; applies the same state rules as the
	 * purchase listener to the owned wetter_pro_2 purchase.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    {
	    	String LOG_TAG = "Wetter-DE";
	    	final String SKU_ID = "wetter_pro_2";
	        Log.d(LOG_TAG, "Query inventory finished.");

	        // Have we been disposed of in the meantime? If so, quit.
	        if (mHelper == null) return;

	        // Is it a failure?
	        if (result.isFailure()) {
	            Log.e(LOG_TAG, "Failed to query inventory: " + result);
	            return;
	        }

	        Log.d(LOG_TAG, "Query inventory was successful.");
	        Purchase premiumPurchase = inventory.getPurchase(SKU_ID);
	        
	        // With no purchase for the SKU or a payload mismatch, nothing is saved or removed, so
	        // a missing purchase never clears an existing flag here.
	        if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase))
	        {
	        	Log.d(LOG_TAG, "Purchase state: " + premiumPurchase.getPurchaseState());
	            if(premiumPurchase.getPurchaseState()==0)
	            {
	            	savePremiumData();
	            }
	            else if(premiumPurchase.getPurchaseState()==2)
	            {
	            	removePremiumData();
	            }
	        } 
	    }
	};
	
    /** Verifies the developer payload of a purchase. */
    private static boolean verifyDeveloperPayload(Purchase p)
    {
        // The expected payload is the decimal string of the package name's hashCode, the same
        // value upgradeToPremium sends, and it may start with a minus sign; a null activity or
        // payload gives false.
        String payload = p.getDeveloperPayload();
        return (activity!=null) && (payload!=null ? payload.equals("" + activity.getPackageName().hashCode()) : false);
    }
    
	/**
	 * Does nothing without an activity; without a helper it only logs an error.
	 */
	protected static void upgradeToPremium()
	{
	  String LOG_TAG = "Wetter-DE";
		
	  if(activity!=null)
	  {
		  Log.d(LOG_TAG, "Launching purchase flow for upgrade.");
		  String SKU_ID = "wetter_pro_2";
		  String payload = "" + activity.getPackageName().hashCode();
		  
		  if(mHelper!=null)
		  {
		      mHelper.launchPurchaseFlow(activity, SKU_ID, RC_REQUEST,
		              mPurchaseFinishedListener, payload);
		  }
		  else
		  {
			  Log.e(LOG_TAG, "Cannot instantiate iabHelper object!");
		  }
	  }
	}
	
	/** Saves the premium flag and reloads the home page. */
	private static void savePremiumData()
	{
		// Acts only when no flag is stored, so repeated callbacks do not reload again; the stored
		// value is never compared in this class, only the key's presence counts.
		if(dll.RetrieveData("WETTER_PREMIUM_KEY", "premium") == null)
		{
			dll.SaveData("WETTER_PREMIUM_KEY", "XG1Hi0v6", "premium");
			 
			 //dispose interstitial
			 if(preload!=null)
			 {
				 // Only a showing interstitial is disposed, and preload is not set to null here.
				 if(isPreloadShowing)
				 {
					 try
					 {
						preload.dispose();
					 }
					 catch(Exception ex)
					 {
						 ex.printStackTrace();
					 }
				 }	
			 }
			 
			 // Reloads the home page with the fixed query string after the flag changes.
			 HomeActivity.Reload("http://" + Helper.getDomain(activity) + "?foo=fake");
		}
	}
	
	/** Removes the premium flag and reloads the home page. */
	private static void removePremiumData()
	{
		// Mirror of savePremiumData: acts only when a flag exists, then reloads the home page.
		if(dll.RetrieveData("WETTER_PREMIUM_KEY", "premium") != null)
		{
			dll.RemoveData("WETTER_PREMIUM_KEY", "premium");
			 
			 HomeActivity.Reload("http://" + Helper.getDomain(activity) + "?foo=fake");
		}
	}
	
	@Override
	protected void onPause()
	{
		Log.i("Wetter-DE", "onPause())");
		
		if(preload!=null)
		{
			// Lifecycle state is forwarded to the interstitial only while one exists.
			preload.setActivityState(Advantage.ActivityState.PAUSE);
		}
		
		super.onPause();
	}
  
	@Override
    protected void onResume()
    {        
        super.onResume();
		
		if(preload!=null)
		{
			preload.setActivityState(Advantage.ActivityState.RESUME);
		}
    }
  
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		String LOG_TAG = "Wetter-DE";
		
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper!=null)
        {
            // Billing results are consumed by the helper and other results go to super; when
            // mHelper is null, neither sees the result.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
            else 
            {
                Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }
  
	 @Override
	    protected void onDestroy()
	    {
	        // very important:
		 	String LOG_TAG = "Wetter-DE";
		 	
	        Log.d(LOG_TAG, "Destroying helper...");
	        
	        try
	        {
		        // Nulling the helper makes pending billing callbacks return early; dispose errors
		        // are logged so super.onDestroy still runs.
		        if (mHelper != null) 
		        {
		            mHelper.dispose();
		            mHelper = null;
		        } 
	        }
	        catch(Exception ex)
	        {
	        	Log.i(LOG_TAG, "onDestroy(): " + ex.getMessage());
	        }

	        super.onDestroy();
	    }
  
	/**
	 * @param label
	 * @param drawableId
	 * @param tabIndex tab index
	 */
	private void addTab(int label, int drawableId, int tabIndex) 
	{
		// Each tab hosts its own HomeActivity, started with the given index as the extra named
		// tab.
		Intent intent = new Intent(this, HomeActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("tab", tabIndex);
		TabHost.TabSpec spec = tabhost.newTabSpec("tab" + tabIndex);

		// The indicator is inflated from tab_indicator without attaching it, then given the label
		// text and icon.
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		TextView title = tabIndicator.findViewById(R.id.title);

		title.setText(label);
		final ImageView icon = tabIndicator.findViewById(R.id.icon);

		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabhost.addTab(spec);
	}

	public boolean  BackPressed()
	{
		try
		{
			// Hides the page's loading dialog and stops any running load before navigating.
			HomeActivity.webview.loadUrl( "javascript:DSR.ShowLoadingDialog(false);" );
			HomeActivity.webview.stopLoading();
			boolean wentBack = false;
			Back_Flag = true;
			// Needs at least two entries: the top is the current page and is dropped, then the new
			// top is restored. Example: [(home,0),(city,2)] on tab 2 drops (city,2), stores home
			// in TabHelper and switches to tab 0; on the same tab it reloads the URL, or the tab's
			// default if empty.
			if (!(history.size() <= 1) && history != null) 
			{
	
				history.remove(history.size() - 1);
				int p = history.size();
				int tabIndex = Integer.valueOf(history.get(p - 1).getValue());
				String url = history.get(p - 1).getName();
	
				if (tabIndex != tabhost.getCurrentTab()) 
				{
					TabHelper.setURL(url);
					// This fires onTabChanged while Back_Flag is still true, so the restored page
					// is not pushed again.
					tabhost.setCurrentTab(tabIndex);
				}
	
				else 
				{
					if (!url.isEmpty())
						HomeActivity.Reload(url);
					else {
						HomeActivity.Reload(Helper.getTabDefaultUrl(tabIndex,
								TabLayoutActivity.this));
					}
				}
				wentBack = true;
			}
			Back_Flag = false; // only the back key's own tab switch stays out of the history
			// False tells the caller nothing was consumed, as it does when an exception is caught,
			// for instance with no home web view.
			return wentBack;
		}
		catch(Exception ex)
		{
			Log.i("Wetter-DE", "BackPressed(): " + ex.getMessage());
			return false;
		}
	}
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * @param visibility
	 */
	public static void setProgressBarVisibility(final int visibility)
	{
		// The container's visibility changes at once; the animation start or stop is posted to the
		// progress bar's queue and runs on the UI thread.
		if(progressBarContainer != null)
		{
			progressBarContainer.setVisibility(visibility);
		}
		
		if (progressBar != null && progressBar.getBackground() != null) 
		{
			progressBar.post(new Runnable() {
				@Override
				public void run() 
				{
					// A background that is not an AnimationDrawable throws at the cast and is only
					// logged.
					try {
						if (visibility == View.VISIBLE)
							((AnimationDrawable) progressBar.getBackground())
									.start();
						else
							((AnimationDrawable) progressBar.getBackground())
									.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void addToHistory(String Url) 
	{
		int tabIndex = tabhost.getCurrentTab();
		int p = history.size();
		int lastpositionLastTabIndex = p>0 ? Integer.valueOf(history.get(p - 1).getValue()) : -1;
		String lastpositionURL = p>0 ? history.get(p - 1).getName() : "";
			
		if( tabIndex>=0
		   && ( 
			      tabIndex!=lastpositionLastTabIndex 
				  || !Url.replace("/", "").equalsIgnoreCase(lastpositionURL.replace("/", ""))
		      )
		  )
		{
			history.add(new BasicNameValuePair(Url, String.valueOf(tabIndex)));					
		}
	}
	
	@Override
    protected void onStart()
    {
        // The IOLSession start here pairs with the stop in onStop; GPS updates use zero minimum
        // time and distance, and a failure such as a SecurityException is logged without stopping
        // onStart.
        super.onStart();
        
        // open the session
        IOLSession.onActivityStart();
        
        // GPS on/off toasts while the screen is shown
        try
        {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        }
        catch(Exception ex)
        {
            Log.i("Wetter-DE", "onStart(): " + ex.getMessage());
        }
    }

    @Override
    protected void onStop()
    {
        // close the session
        IOLSession.onActivityStop();
        
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(gpsListener);
        
        // Updates are removed before super.onStop, pairing with the registration in onStart.
        super.onStop();      
    }
}
