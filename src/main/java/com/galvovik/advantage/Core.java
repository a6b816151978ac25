package com.galvovik.advantage;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.OrientationProperties;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM.AD_TYPES;
import com.galvovik.advantage.util.ENUM.LoadingStatus;
import com.galvovik.advantage.util.ENUM.PLACEMENT_TYPES;
import com.galvovik.advantage.util.ENUM.SIZE_MEASURES;
import com.galvovik.advantage.util.ENUM.STATES;
import com.galvovik.advantage.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Central handler of the SDK.
 */
@SuppressWarnings("deprecation")
class Core extends RelativeLayout implements ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener {

    /**
     * The core is a RelativeLayout holding the ad web view, close area, background and loading
     * animation. It listens to scroll changes for the parallax and to attach state to restart it.
     */
    private SharedFunctionality toolBox;
    private CoreHandler handler;
    private Helper helper;
    protected boolean aspectRatio = false;

    /* state of the ad (loading, default, expanded, hidden, ...) */
    private STATES state = STATES.LOADING;
    private DialogCallbackHandler dialogCallbackHandler;

    private boolean allowAdWebViewToHandleScrollEvent = true;
    /**
     * This is the default, and setVerticalScrollingThreshold falls back to it for negative input.
     */
    private int verticalScrollingThreshold = Constants.VERTICAL_SCROLLING_THRESHOLD;
    private String webViewContent = null;

    /**
     * Set by showInterstitial and never reset in this class. It decides the placement type and
     * whether errors close the ad.
     */
    protected boolean isPreload = false;
    /**
     * When true, visibility changes show and hide the dialog instead of cancelling it.
     */
    protected boolean isPreloadEnabled = false;

    private String licenseKey;
    private License license;

    /**
     * The selected site id from the ad server
     */
    private String siteId;

    private String positionName;

    /** The publisher can add and set/overwrite AdServer parameters. */
    private Map<String, String> publisherAdserverParams;
    /*
     * Registered plugins
     */
    private ArrayList<Plugin> registeredPlugins;

    /** the currently active plug-in */
    private Plugin activePlugin;

    // currently used resize properties
    private ResizeProperties resizeProperties;
    // initial resize properties
    private ResizeProperties defaultResizeProperties;
    private ExpandProperties expandProperties;
    private boolean useCustomClose;
    private OrientationProperties orientationProperties;
    private PLACEMENT_TYPES placementType;
    private AD_TYPES adType;
    private MraidPlugin mPlugin;
    private AdvantagePlugin aPlugin;

    /** Ad-WebView of the core. */
    private AdWebView adWebView;
    /** Additional Ad-WebView for the two part expand. */
    private AdWebView twoPartAdWebView;
    /** CloseArea */
    private CloseArea closeArea;
    /** The parent dialog for expand & interstitial */
    private Dialog dialog;
    /** The default background color - for the Dialog, e.g */
    private ViewGroup defaultBackgroundViewGroup;
    /** The default loading animation ImageView - for the ads that take a while to load */
    private LoadingAnimationImageView loadingAnimationImageView;
    private int loadingAnimationImageViewResourceId = 0;

    protected final String GET_BANNER_HEIGHT_JS_CALL = "Android_ADvantage_GetCreativeHeight();";
    
    /**
     * The activity from which the instance of
     * Advantage is created in
     */
    private Activity activity = null;

    protected boolean isSSLEnabled = false;

    /**
     * True once startParallax has run. onViewDetachedFromWindow keeps it true so a later attach
     * restarts the parallax.
     */
    private boolean isParallaxCalled = false;
    /**
     * Guards against registering or unregistering the broadcast receiver twice.
     */
    private boolean isBroadcastReceiverRegistered = false;
    private View parentScrollView = null;

    /**
     * new Handler() binds to the looper of the constructing thread, so the core must be created on
     * a thread with a looper, and the visibility checks run on that thread.
     */
    Handler VisibilityHandler = new Handler();

    /**
     * Updated as a side effect of getScrollableParent and reset by stopParallax.
     */
    private boolean isParentScrollable = false;

    /**
     * The visibility of the last check, so the plugin hears only of changes.
     */
    private boolean isVisibleOnScreen = false;

    /**
     * Creates the core with attribute configuration
     */
    Core(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This constructor leaves the activity, site id and position name unset. initAd refuses to
        // start until site id and position name are set.
        String lKey = "from attributes"; 
        
        setLicenseKey(lKey);

        initCore();
    }

    /**
     * Creates the core with siteId for positionName
     * 
     * @param activity
     *            Activity.
     * @param licenseKey
     *            The LicenseKey identifies the account and the advertisement
     *            location.
     * @param siteId
     *            The selected site id from the ad server.
     * @param positionName
     *            The name of banner position in the dashboard, appears when
     *            you select a HTML banner (Example: Top-Banner, Side Middle
     *            Banner and etc).
     * */
    Core(Activity activity, String licenseKey, String siteId, String positionName) {
        super(activity);
        setLicenseKey(licenseKey);
        setActivity(activity);
        setSiteId(siteId);
        setPositionName(positionName);

        initCore();
    }

    /**
     * Initialize the fields of core instance
     */
    private void initCore() {
        helper = new Helper(getContext());
        toolBox = new SharedFunctionality(this);
        handler = new CoreHandler(this);

        registeredPlugins = new ArrayList<Plugin>();

        // background color of the area beneath the non-fullscreen ad
        setBackgroundColor(AdvantageColor.CORE);

        // setup closeArea
        setCloseArea(new CloseArea(getContext(), this));

        // initialize ad webview
        setAdWebView(new AdWebView(getContext(), this));
        getAdWebView().setBackgroundColor(AdvantageColor.ADWEBVIEW);
    }

    /**
     * Enables the 'debugMode'. If the boolean was set to 'true' then the
     * Advantage SDK prints out log messages.
     * 
     * @param debugEnable
     *            true/false to activate/deactivate Log messages from
     *            Advantage SDK.
     */
    protected void setDebugEnable(boolean debugEnable) {
        Helper.setDebugEnable(debugEnable);
    }

    /**
     * Gets an instance on SharedFunctionality.
     * 
     * @return an instance on SharedFunctionality.
     */
    protected SharedFunctionality getToolBox() {
        return toolBox;
    }

    /**
     * Gets an instance on Helper.
     * 
     * @return an instance on Helper.
     */
    protected Helper getHelper() {
        return helper;
    }

    /**
     * Sets the Activity (object) which was used to create the current instance.
     * 
     * @param _activity
     *            The activity from which the instance of Advantage is
     *            created in.
     */
    private void setActivity(Activity _activity) {
        this.activity = _activity;
    }

    /**
     * Returns the Activity (object) which was used to create the current
     * instance.
     * @return The activity from which the instance of Advantage is created
     *         in.
     */
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Sets the licenseKey.
     * 
     * @param _licenseKey
     *            The LicenseKey identifies the account and the advertisement
     *            location.
     */
    public void setLicenseKey(String _licenseKey) {
        licenseKey = _licenseKey;
    }

    /**
     * Gets the set licenseKey.
     * 
     * @return The LicenseKey identifies the account and the advertisement
     *         location.
     */
    protected String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Sets the License object.
     * 
     * @param _license
     *            The ADvantage license object
     */
    private void setLicense(License _license) {
        license = _license;
    }

    /**
     * Gets the License object.
     * 
     * @return The License object Returns NULL if its not set
     */
    protected License getLicense() {
        return license;
    }

    /**
     * Sets the site id of the banner (core)
     * @param _siteId
     *            The site id of the banner
     */
    public void setSiteId(String _siteId) {
        this.siteId = _siteId;
    }

    /**
     * Gets the site id of the banner
     * @return the site id
     */
    protected String getSiteId() {
        return this.siteId;
    }

    /**
     * Sets a flag that determines whether the SDK should allow the ad to handle
     * certain scroll events.
     * 
     * @param _allowAdWebViewToHandleScrollEvent
     *            true/false to allow/disallow the AdWebView handle certain
     *            scroll events.
     */
    public void setAllowAdWebViewToHandleScrollEvent(
            boolean _allowAdWebViewToHandleScrollEvent) {
        allowAdWebViewToHandleScrollEvent = _allowAdWebViewToHandleScrollEvent;
    }

    /**
     * Sets a flag that determines whether the SDK should allow the ad to handle
     * certain scroll events.
     * 
     * @param _allowAdWebViewToHandleScrollEvent
     *            true/false to allow/disallow the AdWebView handle certain
     *            scroll events.
     * 
     * @param _verticalScrollingThreshold
     *            The threshold after which the parent scroll view is allowed to
     *            take over the scrolling.
     * 
     */
    public void setAllowAdWebViewToHandleScrollEvent(
            boolean _allowAdWebViewToHandleScrollEvent,
            int _verticalScrollingThreshold) {
        setAllowAdWebViewToHandleScrollEvent(_allowAdWebViewToHandleScrollEvent);
        setVerticalScrollingThreshold(_verticalScrollingThreshold);
    }

    /**
     * Returns the flag that determine whether the SDK should allow the ad to
     * handle certain scroll events.
     * 
     * @return true/false Is the AdWebView allowed to handle scroll events or
     *         not.
     */
    public boolean getAllowAdWebViewToHandleScrollEvent() {
        return allowAdWebViewToHandleScrollEvent;
    }

    /**
     * Sets the threshold after which the parent scroll view is allowed to take
     * over the scrolling.
     * 
     * @param _verticalScrollingThreshold
     */
    public void setVerticalScrollingThreshold(int _verticalScrollingThreshold) {
        // Negative values fall back to the default of 150; zero is kept.
        if (_verticalScrollingThreshold >= 0) {
            verticalScrollingThreshold = _verticalScrollingThreshold;
        } else {
            verticalScrollingThreshold = Constants.VERTICAL_SCROLLING_THRESHOLD;
        }
    }

    /**
     * Returns the threshold after which the parent scroll view is allowed to
     * take over the scrolling.
     * 
     * @return The threshold after which the parent scroll view is allowed to
     *         take over the scrolling.
     */
    public int getVerticalScrollingThreshold() {
        return verticalScrollingThreshold;
    }
    
    /**
     * Sets the name of banner position in the dashboard, appears when you 
     * select HTML Banner (Example: Top-Banner or/and Side Middle Banner).
     * @param _positionName
     *            the name of banner position in the dashboard.
     */
    public void setPositionName(String _positionName) {
        this.positionName = _positionName;
    }
    
    /**
     * Returns the name of banner position in the dashboard, appears
     * when you select a HTML Banner (Example: Top-Banner or/and
     * Side Middle Banner).
     * 
     * @return position name
     */
    protected String getPositionName() {
        return positionName;
    }

    /**
     * Adds an AdServer-Parameter.
     *
     * @param parameter
     *            The name of the parameter
     * @param value
     *            The assigned value of the parameter
     */
    public void addAdserverParameter(String parameter, String value) {
        getPublisherAdserverParameters().put(parameter, value);
    }

    /**
     * Remove an AdServer-Parameter.
     * Returns TRUE, if the given parameter (key) is available and be removed,
     * otherwise FALSE.
     *
     * @param key
     *            The name-key of the value
     */
    public boolean removeAdserverParameter(String key) {
        boolean isRemoved = false;
        // Returns false for a missing key.
        if (getPublisherAdserverParameters().containsKey(key)) {
            getPublisherAdserverParameters().remove(key);
            isRemoved = true;
        }

        return isRemoved;
    }

    /**
     * Returns the collection of publisher adserver parameters.
     * @return The collection of publisher adserver parameters.
     */
    protected Map<String, String> getPublisherAdserverParameters() {
        // The map is created lazily, so this never returns null.
        if (publisherAdserverParams == null) {
            publisherAdserverParams = new HashMap<String, String>();
        }

        return publisherAdserverParams;
    }

    /**
     * Sets the current plug-in.
     * 
     * @param _activePlugin
     */
    @SuppressWarnings("static-access")
    protected void setActivePlugin(Plugin _activePlugin) {
        activePlugin = _activePlugin;

        // _activePlugin must not be null, because the log line dereferences it.
        Log.i("setActivePlugin(): active plugin set. (UniqueId="
                + activePlugin.getUniqueId() + ")");
    }

    /**
     * Returns the current active plug-in.
     * 
     * @return Active plug-in.
     */
    protected Plugin getActivePlugin() {
        return activePlugin;
    }

    /**
     * Sets the ad webview.
     * @param _adWebView
     */
    private void setAdWebView(AdWebView _adWebView) {
        this.adWebView = _adWebView;
    }

    /**
     * Returns the ad webview.
     * @return The ad webview.
     */
    protected AdWebView getAdWebView() {
        return adWebView;
    }

    /**
     * Sets the two part ad webview.
     * 
     * @param _twoPartAdWebView
     */
    protected void setTwoPartAdWebView(AdWebView _twoPartAdWebView) {
        this.twoPartAdWebView = _twoPartAdWebView;
    }

    /**
     * Returns the two part ad webview.
     * @return The two part ad webview.
     */
    protected AdWebView getTwoPartAdWebView() {
        return twoPartAdWebView;
    }

    /**
     * Returns the size of the active web view.
     * @param sizeMeasure
     * @return Size of the active web view.
     */
    protected Size getActiveAdWebViewSize(SIZE_MEASURES sizeMeasure) {
    	// dp sizes are pixels divided by the density and truncated. Example: 321 px at density 2.0
    	// gives 160 dp.
    	float den = 1f;
    	if (sizeMeasure != SIZE_MEASURES.PX) {
    		den = getHelper().getDensity();
    	}
        return new Size((int) (getActiveWebView().getWidth() / den), (int) (getActiveWebView().getHeight() / den));
    }

    /**
     * Returns the active web view.
     * @return the active web view.
     */
    @SuppressWarnings("static-access")
    protected WebView getActiveWebView() {
        return
            (getAdType() != null && getAdType().equals(AD_TYPES.TWO_PART)) ?
                getTwoPartAdWebView() : getAdWebView();
    }

    /**
     * Sets the close area
     * @param _closeArea
     */
    private void setCloseArea(CloseArea _closeArea) {
        this.closeArea = _closeArea;
    }

    /**
     * Gets the close area
     * @return the close area
     */
    protected CloseArea getCloseArea() {
        return closeArea;
    }

    /**
     * Sets the closeIndicator background
     * @param resourceId Resource ID of the drawable image
     */
    public void setCloseIndicator(int resourceId) {
        try {
            if (getCloseArea() != null) {
                getCloseArea().setCloseIndicator(resourceId);
            }
        } catch (Exception e) {
            Log.w("setCloseIndicator(): Exception=" + e.getMessage());
        }
    }
    
    /**
     * Stores the dialog instance.
     * @param _dialog
     */
    protected void setDialog(Dialog _dialog) {
        dialog = _dialog;
    }

    /**
     * Returns the stored Dialog instance.
     * @return Dialog instance.
     */
    protected Dialog getDialog() {
        return dialog;
    }

    /**
     * Returns a list with all registered plug-ins.
     * @return List of all registered plug-ins
     */
    protected ArrayList<Plugin> getRegisteredPlugins() {
        return registeredPlugins;
    }

    /**
     * Method to inform plug-in about state change of adWebView.
     * @param state
     */
    protected void informPluginStateChanged(STATES state) {
        if (state != null && getActivePlugin() != null) {
            getActivePlugin().onStateChanged(state);
        }
    }

    /**
     * Method to inform plug-in about size change of adWebView.
     * @param size
     */
    protected void informPluginSizeChanged(Size size) {
        if (size != null && getActivePlugin() != null) {
            getActivePlugin().onSizeChanged(size);
        }
    }

    /**
     * A method to inform plug-in about orientation change of device.
     * @param newConfig
     */
    protected void informPluginOrientationChanged(final Configuration newConfig) {
        if (newConfig != null && getActivePlugin() != null) {
            final ViewTreeObserver vto = getViewTreeObserver();
            if (vto.isAlive()) {
                // The plugin is told on the next global layout, so the sizes for the new
                // orientation are in place. The listener removes itself after one call.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        getActivePlugin().onOrientationChanged(newConfig);
                        if (getState().equals(STATES.EXPANDED)) {
                            try {
                                final WebView webView = getActiveWebView();
                                if(webView != null){
                                	// In EXPANDED state the active web view's width and height are
                                	// swapped. Example: 480x800 becomes 800x480. Exceptions here
                                	// are ignored.
                                	int tempHeight = webView.getLayoutParams().height;
                                    webView.getLayoutParams().height = webView.getLayoutParams().width;
                                    webView.getLayoutParams().width = tempHeight;
                                    webView.invalidate();
                                    webView.requestLayout();
                                }
                            } catch (Exception ex) {}
                        }

                        // removeOnGlobalLayoutListener exists from API 16; older versions only
                        // have the deprecated name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the orientation of the activity to the given orientation.
     * @param orientation
     */
    protected void setRequestedOrientation(int orientation) {
        if(this.getActivity() != null){
            try {
                this.getActivity().setRequestedOrientation(orientation);
            } catch(Exception ex){
                Log.e(ex.getMessage());
            }
        }
    }

    /**
     * Returns the current Activity rotation.
     * @return The current activity rotation, -2 if there is no activity
     */
    protected int getRequestedOrientation() {
        // -2 marks a missing activity.
        return this.getActivity() != null
            ? this.getActivity().getRequestedOrientation()
            : -2;
    }

    /**
     * Sets the state of the ad.
     * @param state
     */
    protected void setState(STATES state) {
        // A null state is ignored and the field starts at LOADING, so getState() never returns
        // null.
        if(state != null){
            this.state = state;

            // Reaching DEFAULT registers the attach listener that restarts the parallax when the
            // core is reattached.
            if(this.state.equals(STATES.DEFAULT)){
                addOnAttachStateChangeListener(this);
            }
        }
    }
    
    /**
     * Set height to the core view.
     */
    protected void setHeight(final int height){
    	try {
    		// Without an activity nothing is changed, and only an error is logged.
    		if(getActivity() != null){
	        	getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
						    // The height is in dp; at density 2.0 a height of 50 becomes 100 px.
						    // The web view is set to MATCH_PARENT so it follows the core's new
						    // height.
						    getLayoutParams().height = (int)(height * getHelper().getDensity());
						    getAdWebView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
						    getAdWebView().requestLayout();
					    	requestLayout();
						} catch(Exception ex){
							Log.e("setHeight(): " + ex.getMessage());
						}
					}
				});
    		} else {
    			Log.e("setHeight(): Could not find the current Activity instance.");
    		}
    	} catch(Exception ex){
    		Log.e("setHeight(): " + ex.getMessage());
    	}
    }

    /**
     * Returns the current state of the ad.
     * @return state of the ad.
     */
    protected STATES getState() {
        return state;
    }

    /**
     * Adds given plug-in to the registered list.
     * @param plugin
     * @return true/false If the registration was success false otherwise.
     */
    protected boolean registerPlugin(final Plugin plugin) {
        boolean result = false;
        if (plugin != null) {
            try {
                // Membership uses equals on the list. A plugin already present is not added again,
                // and the call still returns true.
                if (!registeredPlugins.contains(plugin)) {
                    // add the javascript interface on UI thread
                    if(getActivity() != null) {
	                    // The JavaScript interface is added later on the UI thread, while the
	                    // plugin goes into the list at once. Without an activity the interface is
	                    // not added at all. Failures on the UI thread are only logged, and the
	                    // result stays true.
	                    getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                    	 try {
		 		                        if (plugin.getJSBridge() != null &&
		 		                                plugin.getJsiName() != null &&
		 		                                getAdWebView() != null) {
		 		                            getAdWebView().addJavascriptInterface(
		 		                                plugin.getJSBridge(),
		 		                                plugin.getJsiName());
		 		                            Log.i("Registered Plugin (uniqueId: "
		 		                                + plugin.getUniqueId() + " and with JSBridge)!");
		 		                        } else {
		 		                            Log.i("Registered Plugin (uniqueId: "
		 		                                + plugin.getUniqueId() + " and without JSBridge)!");
		 		                        }
		                        } catch (Exception ex) {
		                            Log.e("Could not register a given plug-in on UI-thread. " + ex.getMessage());
		                        }
							}
	                    });
                    }

                    // add to list of registered plug-ins
                    registeredPlugins.add(plugin);
                }

                result = true;
            } catch (Exception ex) {
                Log.e("Could not register a given Plug-In. " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Returns a list with all registered plug-ins.
     * @return List of all registered plug-ins.
     */
    protected List<Plugin> getRegisteredPlugin() {
    	return registeredPlugins;
    }
    
    /**
     * Removes the given plug-in from the registered list.
     * @param plugin
     * @return always true.
     */
    @SuppressLint("NewApi")
    protected boolean unregisterPlugin(final Plugin plugin) {
        // Only a listed plugin is removed. Removing its JavaScript interface is skipped below API
        // 14.
        if(registeredPlugins.contains(plugin)){
            // remove from the list
            registeredPlugins.remove(plugin);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getAdWebView() != null) {
                getAdWebView().removeJavascriptInterface(plugin.getJsiName());
            }
        }

        return true;
    }

    /**
     * Returns AdObject's content.
     * @return The content of AdObject as string
     */
    protected String getWebViewContent(){
        return webViewContent;
    }

    /**
     * Load a URL in WebView instance.
     * @param url
     */
    protected void load(final String url) {
        // Without an activity this throws and onError handles it, which closes a preloaded ad. The
        // web view is chosen only when the runnable runs.
        try {
            // load the URL on UI-thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActiveWebView().loadUrl(url);
                }
            });
        } catch(Exception e) {
            onError("Could not load a given URL from ad-server.");
        }
    }

    /**
     * Initialize the ad (and close it if an ad has been shown before)
     * @return True/false If the initialization was successful false otherwise.
     */
    @SuppressWarnings("static-access")
    private boolean initAd() {
        boolean initAdResult = false;

        // siteId and positionName must be non-null; an empty string is accepted and only logged.
        if (getSiteId() == null) {
            Log.e("SiteId is null. SiteId cannot be null. "
                    + "SiteId must be set before calling showAd() or showInterstitial().");
        } else {
            if (getSiteId().equals("")) {
                Log.i("SiteId is empty (empty string \"\").");
            }

            if (getPositionName() == null) {
                Log.e("PositionName is null. "
                        + "PositionName cannot be null. PositionName must be set before calling showAd() or showInterstitial().");
            } else {
                if (getPositionName().equals("")) {
                    Log.i("PositionName is empty (empty string \"\").");
                }

                // A destroyed web view is replaced, and every registered plugin's JavaScript
                // interface is added again, since the new web view starts without any.
                if (getAdWebView().isDestroyed) {
                    // re-create and initialize the adWebView
                    setAdWebView(new AdWebView(getContext(), this));
                    getAdWebView().setBackgroundColor(AdvantageColor.ADWEBVIEW);

                    // re-register plugins
                    for (Plugin p : registeredPlugins) {
                        getAdWebView().addJavascriptInterface(p.getJSBridge(), p.getJsiName());
                    }
                    Log.i("Re-register Plugin(s) ...");
                }

                // reset some attributes
                if (isPreload) {
                    // The placement follows isPreload, which showInterstitial sets before calling
                    // this.
                    setPlacementType(PLACEMENT_TYPES.INTERSTITIAL);
                } else {
                    setPlacementType(PLACEMENT_TYPES.INLINE);
                }

                setAdType(AD_TYPES.NONE);

                // These reset per-ad state left from a previous ad. setExpandProperties also
                // applies the new properties' useCustomClose.
                setUseCustomClose(false);
                setExpandProperties(new ExpandProperties());
                setResizeProperties(new ResizeProperties());

                getAdWebView().setWebViewClient(new AdWebViewClient(this));
                getAdWebView().setWebChromeClient(new AdWebChromeClient());
                getAdWebView().setHorizontalScrollBarEnabled(false);
                getAdWebView().setVerticalScrollBarEnabled(false);
                getAdWebView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                // define supported plugins here
                if (aPlugin == null) {
                    // Each plugin is created and registered only once per core; later initAd calls
                    // reuse it.
                    aPlugin = new AdvantagePlugin(getContext());
                    registerPlugin(aPlugin);
                }
                // register always the mraid-plug-in
                if (mPlugin == null) {
                    mPlugin = new MraidPlugin();
                    registerPlugin(mPlugin);
                }

                // The state goes to LOADING before the UI is composed, so visibility handling,
                // checkVisibility and the broadcast receiver stay inactive until the ad leaves
                // LOADING.
                setState(STATES.LOADING);

                // set onclick listener on close button
                getCloseArea().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close(null);
                    }
                });

                // A default background is created only when none was set through
                // setDefaultBackgroundViewGroup.
                if (getDefaultBackgroundViewGroup() == null) {
                    LinearLayout db = new LinearLayout(getContext());
                    db.setBackgroundColor(AdvantageColor.DEFAULT_BACKGROUND);

                    setDefaultBackgroundViewGroup(db);
                }

                // post all UI composing elements
                post(new Runnable() {
                    // Views are added on the UI thread, and the order of addition sets the drawing
                    // order: background, web view, close area, then the loading animation on top.
                    // Each view is added only when it has no parent, because addView throws for a
                    // child that already has one and initAd can run several times.
                    @Override
                    public void run() {
                        // add background layout
                        try {
                            if (getDefaultBackgroundViewGroup() != null) {
                                // background layout fills the core
                                RelativeLayout.LayoutParams dbrlp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT);
                                getDefaultBackgroundViewGroup().setLayoutParams(dbrlp);

                                if(getDefaultBackgroundViewGroup().getParent() == null) {
                                    addView(getDefaultBackgroundViewGroup());
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("initAd(): could not add default background view to core. Exception="
                                    + ex.getMessage());
                        }

                        // add adWebView
                        try {
                            if (getAdWebView() != null) {
                                // The web view starts GONE.
                                getAdWebView().setVisibility(View.GONE);
                                if(getAdWebView().getParent() == null) {
                                    addView(getAdWebView());
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("initAd(): could not add adwebview to core. Exception="
                                    + ex.getMessage());
                        }

                        // add closeArea
                        try {
                            if (getCloseArea() != null) {
                                RelativeLayout.LayoutParams crlp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                                crlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                crlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                getCloseArea().setLayoutParams(crlp);
                                getCloseArea().hideCloseArea();
                                if (getCloseArea().getParent() == null) {
                                    addView(getCloseArea());
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("initAd(): could not add closearea to core. Exception="
                                    + ex.getMessage());
                        }

                        // add loading animation ImageView
                        try {
                            // The loading animation appears only if
                            // setLoadingAnimationImageViewResourceId was called before this runs.
                            if (getLoadingAnimationImageView() != null) {
                                getLoadingAnimationImageView().setVisibility(View.VISIBLE);
                                RelativeLayout.LayoutParams loadingAnimationrlp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
								loadingAnimationrlp
										.addRule(RelativeLayout.CENTER_IN_PARENT);
								getLoadingAnimationImageView().setLayoutParams(loadingAnimationrlp);

                                if(getLoadingAnimationImageView().getParent() == null) {
                                    addView(getLoadingAnimationImageView());
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("initAd(): could not add loading animation to core. Exception="
                                    + ex.getMessage());
                        }
                    }
                });

                initAdResult = true;
            }
        }

        return initAdResult;
    }

    /**
     * Checks whether the current instance is authenticated.
     * @param plugin Plugin which authentication should be done.
     * @return True/false
     */
    private boolean isAuthenticated(Plugin plugin) {
        boolean result = false;

        // This method runs in doInBackground, so onError is posted to the core's UI thread instead
        // of being called directly.
        if (TextUtils.isEmpty(getLicenseKey())) {
            Log.e("No LicenseKey set.");
            post(new Runnable() {
                @Override
                public void run() {
                    onError("No LicenseKey set.");                            
                }
            });
        } else {
            // get license
            setLicense(ConnectionModule.requestLicense(
            		getContext(),
                    getLicenseKey(),
                    plugin,
                    isSSLEnabled, // whether the license request uses SSL (https)
                    getPositionName(),
                    getSiteId()));

            // Authentication needs a license object that reports itself authenticated. Otherwise
            // the license's error text, if any, is appended to the message.
            if (getLicense() == null || !getLicense().isAuthenticated()) {
            	post(new Runnable() {
                    @Override
                    public void run() {
                        onError("Your request is not authenticated. "
            				+ ((getLicense() != null) ? getLicense().getError() : ""));                          
                    }
                });
            } else {
                // An authenticated license without an ad server URL still returns false, and no
                // onError is posted for it.
                if (getLicense().getAdServerURL() != null) {
                    // The stored URL is replaced by the one built from the app id, site id and
                    // position name, so getUrl later reads the evaluated form.
                    String adServerURL =
                        Helper.parseAdServerUrl(getLicense().getAdServerURL(),
                                getLicense().getAdvantageAppId(),
                                getSiteId(),
                                getPositionName());

                    // store the evaluated adServerURL in the license object
                    getLicense().setAdServerURL(adServerURL);

                    // set authenticated result
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns the ad server request url including the ad server parameters.
     * @param publisherAdserverParams
     * @return url
     */
    private String getUrl(Map<String, String> publisherAdserverParams) {
        String url = null;
        // Returns null when there is no license or the license has no ad server URL.
        if (getLicense() != null && getLicense().getAdServerURL() != null) {
            url = getLicense().getAdServerURL();

            String p = getAdserverParametersAsString(publisherAdserverParams);
            // An empty parameter string leaves the URL unchanged.
            if (p != null && !p.equals("")) {
                // A separator is added only when the URL does not already end with "?" or the
                // separator. Example: "ad?x=1" with "&" becomes "ad?x=1&a=1", while "ad?" gets
                // "a=1" directly.
                if (!url.endsWith("?")
                    && !url.endsWith(getLicense().getAdserverSeparator())) {
                    url = url + getLicense().getAdserverSeparator();
                }

                url = url + p;
            }
        }
        return url;
    }

    /**
     * Returns the given and the publisher ad-server parameters as one String
     * value joined by respective adserver separators.
     *
     * @return All assigned ad-server parameters as string.
     */
    private String getAdserverParametersAsString(Map<String, String> publisherAdserverParams) {
        String adserverParams = null;

        if (getLicense() != null && getLicense().getAdserverSeparator() != null) {
            // Starting from "" gives an empty string, not null, when there are no parameters. Null
            // is returned only without a license or separator.
            adserverParams = "";

            if (publisherAdserverParams != null) {
                for (Map.Entry<String, String> entry : publisherAdserverParams.entrySet()) {
                    // Each entry has its own try, so one failing entry is logged and left out
                    // while the others are still appended.
                    try {
                        String keyPrefix = getLicense().getKeyPrefix();
                        // The prefix must contain the "%KEY%" placeholder; otherwise the bare key
                        // is used. Example: prefix "kw_%KEY%" with key "age" yields "kw_age". Only
                        // the passed-in parameters get the prefix; publisher parameters below keep
                        // their keys as given.
                        if (TextUtils.isEmpty(keyPrefix)
                            || !keyPrefix.contains("%KEY%")) {
                            keyPrefix = "%KEY%";
                        }

                        if (getLicense().getEncodeTargeting()
                            .equalsIgnoreCase("N")) {
                            adserverParams += URLEncoder.encode(
                                    keyPrefix.replace("%KEY%",
                                            entry.getKey()), "UTF-8") + "=" +
                                    URLEncoder.encode(entry.getValue(), "UTF-8") +
                                    getLicense().getAdserverSeparator();
                        } else {
                            adserverParams +=
                                    keyPrefix.replace(
                                            "%KEY%",
                                            entry.getKey()) +
                                    "=" + entry.getValue() +
                                    getLicense().getAdserverSeparator();
                        }
                    } catch (UnsupportedEncodingException ue) {
                        Log.e("getAdserverParametersAsString() Exception: "
                                + ue.getMessage());
                    } catch (Exception ex) {
                        Log.e("getAdserverParametersAsString() Exception: "
                                + ex.getMessage());
                    }
                }
            }

            // add publisher defined adserver parameters
            if (getPublisherAdserverParameters() != null) {
                // The publisher map is a HashMap, so these pairs come in no defined order. A key
                // that also appears in the passed-in map is appended twice, once from each map.
                for (Map.Entry<String, String> entry : getPublisherAdserverParameters().entrySet()) {
                    try {
                        if (getLicense().getEncodeTargeting()
                            .equalsIgnoreCase("N")) {
                            adserverParams +=
                                    URLEncoder.encode(entry.getKey(), "UTF-8") +
                                            "=" +
                                            URLEncoder.encode(entry.getValue(), "UTF-8") +
                                            getLicense().getAdserverSeparator();
                        } else {
                            adserverParams +=
                                    entry.getKey() + "=" + entry.getValue() +
                                            getLicense().getAdserverSeparator();
                        }
                    } catch (Exception ex) {
                        Log.e("getAdserverParametersAsString() Exception: "
                                + ex.getMessage());
                    }
                }
            }

            // Every entry ends with the separator, so the last one is cut off. Example with "&":
            // "a=1&b=2&" becomes "a=1&b=2".
            if (adserverParams.endsWith(getLicense().getAdserverSeparator())) {
                adserverParams =
                        adserverParams.substring(0, adserverParams.length() -
                                getLicense().getAdserverSeparator().length());
            }

            // URL-Encode all the adserverParams String
            // depending on license and its encodeTargeting setting
            if (!getLicense().getEncodeTargeting()
                .equalsIgnoreCase("N")) {
                // With encodeTargeting other than "N", the joined string is encoded as a whole,
                // separators included. Example: "a=1&b=x y" becomes "a%3D1%26b%3Dx+y". With "N",
                // each key and value was encoded on its own above, so "=" and the separator stay
                // literal: "a=1&b=x+y".
                try {
                    adserverParams = URLEncoder.encode(adserverParams, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
            }

        } else {
            Log.l("getAdserverParametersAsString(): no license or license.adserverSeparator set.");
        }

        return adserverParams;
    }

    /**
     * Called when the authentication was successful: registers the plug-in
     * and loads the ad.
     */
    private void onAuthenticationSuccessful(Plugin plugin) {
        Log.i("onAuthenticationSuccessful(): authentication and initialization successful.");

        // The plugin passed to showAd or showInterstitial is registered only now, after
        // authentication. AdvantagePlugin and MraidPlugin were registered in initAd.
        if(plugin != null) {
            registerPlugin(plugin);
        }

        // build adserver-request-parameters and load the ad
        AdServerParams adServerParams = new AdServerParams(this);
        adServerParams.getParameters(new AdServerParams.OnAdServerParametersReady() {
            /**
             * Will be called if all parameters could be load and build successfully.
             */
            @Override
            public void OnReady(AdServerParams sender) {
                // load ad (integrating the given parameters), if state is LOADING
                if(getState().equals(STATES.LOADING)){
                    // The ad is loaded only while the state is still LOADING. If the ad was closed
                    // while the parameters were being built, nothing is loaded.
                    load(getUrl(sender));
                }
            }
        });

        getCloseArea().hideCloseArea();

        // register broadcast-receiver
        registerBroadcastReceiver();
    }

    /**
     * Called when the authentication failed.
     */
    private void onAuthenticationUnSuccessful() {
        Log.e("onAuthenticationUnSuccessful(): initialization failed.");

        // A preloaded interstitial is dismissed first. onError then also closes it, because
        // isPreload is set.
        if (isPreload) {
            sendDismissInterstitial();
        }

        onError("onAuthenticationUnSuccessful(): initialization failed.");
    }

    /**
     * Shows the ad (default entry point).
     */
    public void showAd(){
        showAd(null);
    }

    /**
     * Shows the ad.
     * @param plugin Plugin which authentication should be done.
     */
    public void showAd(Plugin plugin){
        // close an maybe existing expanded view for inline ads
        if(getState() != null) {
            switch(getState()) {
                case EXPANDED:
                case RESIZED:
                    if(getDialog() != null && getDialog().isShowing()){
                        try {
                            getDialog().cancel();
                        } catch(Exception ex){
                            Log.e("showAd(): could not cancel dialog. Exception=" + ex.getMessage());
                        }
                    }
                    break;
                case HIDDEN:
                    // HIDDEN is final for this instance, so showAd returns without doing anything.
                    Log.e("showAd(): state is HIDDEN. Ad already closed. It has to be recreated before calling showAd() again.");
                    return;
                default:
                    break;
            }
        }

        if(initAd()){
            AuthenticationProcess ap = new AuthenticationProcess();
            ap.execute(plugin);
        } else {
            Log.e("showAd(): initialization failed.");
        }
    }

    /**
     * Nested class for creating a process instance of Authentication process.
     */
    private class AuthenticationProcess extends AsyncTask<Plugin, Void, Boolean> {
        private Plugin plugin;

        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(Plugin... params) {
        	// The plugin is null when showAd() or showInterstitial() was called without one.
        	plugin = params[0];
            // Runs on a worker thread. The license request in isAuthenticated blocks here, which
            // is why its errors are posted back to the UI thread.
            return isAuthenticated(plugin);
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Boolean isAuthenticationSuccessful) {
        	// onPostExecute runs on the UI thread. isAuthenticated returns a primitive, so the
        	// Boolean is never null.
        	if (isAuthenticationSuccessful) {
				onAuthenticationSuccessful(plugin);
        	} else {
				onAuthenticationUnSuccessful();
        	}
        }
    }

    /**
     * Method to shows the Interstitial.
     */
    public void showInterstitial() {
        showInterstitial(null);
    }

    /**
     * Method to shows the Interstitial.
     * @param plugin Plugin which authentication should be done.
     */
    public void showInterstitial(Plugin plugin) {
        if (isPreload) {
            Log.e("showInterstitial(): preload already showing. It has to be recreated before calling showInterstitial() again.");
        } else {
            // isPreload is set before initAd so the placement becomes INTERSTITIAL. It is never
            // cleared here, so each core shows only one interstitial.
            isPreload = true;

            if (initAd()) {
                // The show message goes out before authentication finishes. On failure,
                // onAuthenticationUnSuccessful sends the dismiss message.
                sendShowInterstitial();

                AuthenticationProcess ap = new AuthenticationProcess();
                ap.execute(plugin);
            } else {
                Log.e("showInterstitial(): initialization failed.");
            }
        }
    }

    /**
     * Notify the parent to show the Interstititial Ad instance.
     */
    private void sendShowInterstitial() {
        if (handler != null) {
            // 1003: show interstitial
            handler.sendMessage(handler.obtainMessage(1003));
        }
    }

    /**
     * Notify the parent to dismiss Interstititial Ad instance.
     */
    private void sendDismissInterstitial() {
        if (handler != null) {
            // 1004: dismiss interstitial
            handler.sendMessage(handler.obtainMessage(1004));
        }
    }

    /**
     * Will be called to show an inline or interstitial ad in offline mode.
     * 
     * @param url
     *            URL to HTML file as String which should be shown.
     */
    public void showOfflineAd(final String url) {
        if (getState() != null && getState().equals(STATES.HIDDEN)) {
            Log.e("State is HIDDEN. Ad already closed. It has to be recreated before calling showOfflineAd() again.");
        } else {
            // close an maybe existing expanded view for inline ads
            if (!isPreload && getDialog() != null && getDialog().isShowing()) {
                // Only inline ads cancel a showing dialog; a preloaded interstitial keeps it.
                try {
                    getDialog().cancel();
                } catch (Exception ex) {
                    Log.e("showOfflineAd(): could not cancel dialog. Exception="
                            + ex.getMessage());
                }
            }

            // set state to OFFLINE
            setState(STATES.OFFLINE);

            // The offline ad uses a plain WebView without the AdWebView clients or plugin
            // JavaScript interfaces, and it takes the place of the ad web view in the core.
            post(new Runnable() {
                @Override
                public void run() {
                    // add a new webview
                    WebView wv = new WebView(Core.this.getContext());

                    RelativeLayout.LayoutParams wvrlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

                    wvrlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    wvrlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    wv.setLayoutParams(wvrlp);

                    wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                    try {
                        // replace previous webview with new one
                        Core.this.removeView(getAdWebView());
                        Core.this.addView(wv);
                    } catch (Exception e) {
                        Log.e("showOfflineAd(): (Ad)WebView replacement failed. Exception=" + e.getMessage());
                    }

                    // load the given URL and show ad
                    wv.loadUrl(url);
                }
            });
        }
    }

    /**
     * Opens given url in external browser.
     * @param url
     */
    protected void openBrowser(String url) {
    	if(!handleCustomProtocol(url)) {
	        // URLs rejected by URLUtil.isValidUrl are dropped without notice.
	        if (URLUtil.isValidUrl(url)) {
	            // 1002: open browser
	            Message msg = handler
	                .obtainMessage(1002);
	
	            Bundle b = new Bundle();
	            b.putString("open_url", url);
	            msg.setData(b);
	
	            handler.sendMessage(msg);
	        }
    	}
    }
    
    /**
     * A method to check if the loaded url with defined custom protocol.
     * If there is, inform the plug-in and let it handle the process. 
     * @param url
     * @return Returns true if url started with defined custom protocol.
     */
    protected boolean handleCustomProtocol(String url){
    	boolean isHandled = false;
    	try {
    		if(!TextUtils.isEmpty(url) && getCustomProtocols() != null) {
    			// Check if plug-in want to handle this custom protocol
			    try {
			    	for(String protocol : getCustomProtocols()) {
			        	// Protocols shorter than three characters are skipped, so an entry like a
			        	// single letter cannot match every URL.
			        	if(!TextUtils.isEmpty(protocol) && protocol.length() >= Constants.MINIMUM_URL_PROTOCOL_LENGTH) {
			        		if(url.startsWith(protocol)) {
			        			boolean isExisted = false;
			        			
			        			// check if protocol belongs to a plug-in that has been already added or not. 
			        	    	if(getRegisteredPlugin() != null) {
			        	    		Iterator<Plugin> it = getRegisteredPlugin().iterator();
			        	    		while (it.hasNext()) {
			        	    			Plugin p = it.next();
			        	    			// If a registered plugin's protocol name starts with the
			        	    			// matching protocol, the URL is left to that plugin and
			        	    			// this method returns false.
			        	    			if(p.getProtocolName().startsWith(protocol)) { 
			        		    			isExisted = true;
			        		    			break;
			        		    		}
			        				}
			        	        }
			        	    	
			        	    	// inform the given listener if listener is set
			        	    	// and no plug-in is responsible for this custom protocol
			        	    	if(!isExisted){
			        	    		if(getOnCustomUrlListener() != null) {
			        	    			getOnCustomUrlListener().onCustomUrlChanged(url);
			        	    		}
			        	    		// The URL counts as handled even without a listener, so
			        	    		// openBrowser will not open it. The first matching protocol
			        	    		// wins.
			        	    		isHandled = true;
			        	    		break;
			        	    	}
			        		}
			        	}
			        }
			    } catch (Exception ex) {
			        // Any exception inside the loop leaves isHandled as it was.
			        Log.e("Couldn't find the custom protocol. " + ex.getMessage());
			    }
    		}
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return isHandled;
    }
    
    /**
     * Shows the dialog.
     * @param type Type of the dialog.
     * @param titleText Title of the dialog.
     * @param messageText Message of the dialog.
     * @param dialogCallback Callback of the dialog.
     */
    protected void showDialog(final String type, 
    		final String titleText, final String messageText, final DialogCallbackHandler dialogCallback) {
        // 1008: show dialog
        Message msg = handler.obtainMessage(1008);
        Bundle b = new Bundle();
        b.putString("dialog_type", type);
        b.putString("dialog_title", titleText);
        b.putString("dialog_text", messageText);
        // putSerializable requires DialogCallbackHandler to be Serializable.
        b.putSerializable("dialog_callback", dialogCallback);
        msg.setData(b);

        handler.sendMessage(msg);
    }

    /**
     * Expands the ad.
     */
    protected void expand(){
        expand(null);
    }

    /**
     * Expands the ad.
     * @param url Url can be null.
     */
    protected void expand(String url){
        if(getExpandProperties() == null){
            Log.e("expand(): No ExpandProperties set. Quitting...");
        } else {
            // 1005: expand
            Message msg = handler.obtainMessage(1005);
            Bundle b = new Bundle();
            // The current values are copied into the message, so later changes to the properties
            // do not affect this expand.
            b.putInt("expand_width", getExpandProperties().width);
            b.putInt("expand_height", getExpandProperties().height);
            b.putBoolean("expand_usecustomclose", getExpandProperties().useCustomClose);
            b.putBoolean("expand_isModal", getExpandProperties().isModal);

            if(url != null){
            	b.putString("expand_url", url);
            	Log.l("expand() with url=" + url);
            }

            msg.setData(b);

            handler.sendMessage(msg);
        }
    }

    /**
     * Will be called to adapt the ad container size to a new given size.
     */
    protected void resize(){
        ResizeProperties rp = getResizeProperties();
        if (rp == null) {
            Log.e("resize(): No ResizeProperties set. Quitting...");
        } else {
            // 1006: resize
            Message msg = handler.obtainMessage(1006);
            Bundle b = new Bundle();
            // The values are copied when the message is built. customClosePosition travels as a
            // Serializable.
            b.putInt("resize_width", rp.width);
            b.putInt("resize_height", rp.height);
            b.putInt("resize_offsetx", rp.offsetX);
            b.putInt("resize_offsety", rp.offsetY);
            b.putSerializable("resize_customcloseposition", rp.customClosePosition);
            b.putBoolean("resize_allowoffscreen", rp.allowOffscreen);

            msg.setData(b);

            handler.sendMessage(msg);
        }
    }

    /**
     * Will be called to update the position of the expanded or resized view.
     */
    protected void updateExpandedViewPosition(int x, int y) {
        // Only applies while the dialog is showing.
        if (getDialog() != null && getDialog().isShowing()) {
            WindowManager.LayoutParams dialog_params = getDialog().getWindow()
                    .getAttributes();
            dialog_params.y = y;
            dialog_params.x = x;
            getDialog().getWindow().setAttributes(dialog_params);
        }
    }
    
    /**
     * Sets expand properties.
     */
    protected void setExpandProperties(ExpandProperties _expandProperties){
        this.expandProperties = _expandProperties;
        // _expandProperties must not be null; its useCustomClose is copied at once.
        this.setUseCustomClose(this.expandProperties.useCustomClose);
    }

    /**
     * Gets expand properties.
     */
    protected ExpandProperties getExpandProperties(){
        return this.expandProperties;
    }

    /**
     * Sets resize properties.
     * @param _resizeProperties
     */
    protected void setResizeProperties(ResizeProperties _resizeProperties){
        this.resizeProperties = _resizeProperties;
    }

    /**
     * Gets resize properties.
     */
    protected ResizeProperties getResizeProperties(){
        return this.resizeProperties;
    }

    /**
     * Sets initial resize properties.
     * @param _defaultResizeProperties The initial set resize parameters.
     */
    protected void setDefaultResizeProperties(ResizeProperties _defaultResizeProperties){
        this.defaultResizeProperties = _defaultResizeProperties;
    }

    /**
     * Gets default resize properties.
     * @return the initial set resize parameters.
     */
    protected ResizeProperties getDefaultResizeProperties(){
        return this.defaultResizeProperties;
    }

    /**
     * Sets orientation properties.
     */
    protected void setOrientationProperties(
            OrientationProperties _orientationProperties) {
        this.orientationProperties = _orientationProperties;
    }

    /**
     * Gets orientation properties.
     */
    protected OrientationProperties getOrientationProperties() {
        return this.orientationProperties;
    }

    /**
     * Sets whether to use custom close.
     * @param _useCustomClose
     */
    protected void setUseCustomClose(boolean _useCustomClose) {
        this.useCustomClose = _useCustomClose;
        // Custom close only hides a visible close area. Turning it off does not show the area
        // again.
        if (this.useCustomClose && getCloseArea() != null
            && getCloseArea().getVisibility() == VISIBLE) {
            getCloseArea().hideCloseArea();
        }
    }

    /**
     * Gets "use custom close" value.
     * @return the mentioned value
     */
    protected boolean getUseCustomClose() {
        return this.useCustomClose;
    }
    
    /**
     * Sets the placement type. Values can be INLINE or INTERSTITIAL.
     * @param _placementType
     */
    protected void setPlacementType(PLACEMENT_TYPES _placementType){
        this.placementType = _placementType;
    }

    /**
     * Gets the current placement type.
     * @return placement type.
     */
    protected PLACEMENT_TYPES getPlacementType() {
        return this.placementType;
    }
    
    /**
     * Sets ad type. Possible Types: video, two part expand, one part expand, one part.
     * @param _adType
     */
    protected void setAdType(AD_TYPES _adType) {
        this.adType = _adType;
    }

    /**
     * Gets the ad type.
     * @return Ad type.
     */
     @SuppressWarnings("static-access")
    protected AD_TYPES getAdType() {
        return this.adType;
    }
    
     /**
      * Asks the handler to play a video from the given url.
      * @param url (mandatory)
      */
     protected void playVideo(final String url){
         // 1007: play video
         Message msg = handler.obtainMessage(1007); 
         Bundle b = new Bundle();
         // The url is not checked here; a null value is passed on as is.
         b.putString("video_url", url);
         msg.setData(b);

         handler.sendMessage(msg);
     }
    
    /**
     * Executes the given JavaScript as string in the current displayed WebView.
     * 
     * @param script JavaScript as string (to call the *.js-function as needed)
     */
    protected void injectJavaScript(final String script) {
        try {
            if (!TextUtils.isEmpty(script)) {
                // getAdType() must be non-null here; initAd sets it to NONE.
                final AdWebView webView =
                    getAdType().equals(AD_TYPES.TWO_PART)
                        ? getTwoPartAdWebView()
                        : getAdWebView();

                if (webView != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The web view can be destroyed between post and run, so the flag
                                // is read on the UI thread.
                                if (!webView.isDestroyed) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // The script is wrapped in try/catch so a throwing
                                        // creative function only logs a console warning.
                                        // evaluateJavascript exists from API 19; older versions
                                        // run the same code as a javascript: URL.
                                        webView.evaluateJavascript("try{ "
                                            + script + " } catch(err){console.warn(err);}",
                                            null);
                                    } else {
                                        webView.loadUrl("javascript:try{ "
                                            + script + " } catch(err){console.warn(err);}");
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("Could not inject the script to the active webview. "
                                    + ex.getMessage());
                            }
                        }
                    });

                    // Scripts starting with "console" are not logged, so console calls are not
                    // echoed.
                    if (!script.startsWith("console")) {
                        Log.l("JS INJECT: " + script);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Could not inject the script to the active webview. "
                + ex.getMessage());
        }
    }
    
    /**
     * Calls the callback handler of the active plugin.
     *
     * @param command
     *            The command string to be handled
     * @param params
     *            Additional command params.
     * @return true on success.
     */
    protected boolean callBackHandler(final String command,
            HashMap<String, String> params) {
        boolean result = false;

        if (getActivePlugin() != null) {
            Log.l("callBackHandler(): core calls handleCommand() on for active plugin ("
                    + getActivePlugin().getUniqueId() + ")");
            // Without an active plugin the command is not handled, and false is returned.
            result = getActivePlugin().handleCommand(command, params);
        }

        return result;
    }
    
    /**
     * Stores the callback handler of a dialog.
     * @param dialogCallbackHandler the callback handler of the dialog.
     */
    protected void setDialogCallback(
            DialogCallbackHandler dialogCallbackHandler) {
        this.dialogCallbackHandler = dialogCallbackHandler;
    }

    /**
     * Gets the stored callback handler of a dialog.
     * 
     * @return the callback handler of the dialog.
     */
    protected DialogCallbackHandler getDialogCallback() {
        return dialogCallbackHandler;
    }

    /**
     * Determines whether the inlineview is encapsulated in a scrollable view.
     * 
     * @return True if is inside a scrollable svie; otherwise, false.
     */
    protected boolean isInsideScrollableView() {
        return this.isParentScrollable;
    }

    /**
     * Sets a boolean value whether the core has a scrollable (parent) view.
     * 
     * @param isInsideScrollableView
     */
    private void setInsideScrollableView(boolean isInsideScrollableView) {
        this.isParentScrollable = isInsideScrollableView;
    }
	
    /**
     * Triggered if device orientation is changed.
     */
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.l("onConfigurationChanged(): " + newConfig.orientation);
        informPluginOrientationChanged(newConfig);
    }

    /**
     * Logs the given error and closes a preloaded ad.
     * @param msg
     */
    protected void onError(String msg) {
        Log.e("Core.onError(): " + msg);
        
        // Only a preloaded ad is closed on error; an inline ad stays as it is.
        if (isPreload) {
        	close(null);
        }
    }
    
    /**
     * Method for internalEvent: ad closed.
     */
    protected void adClosed() {
        Log.i("ADvantage is closed");
    }

    protected void adLoaded(LoadingStatus state) {
        Log.i("ADvantage is loaded. state is: " + state);
    }

    /**
     * Method for internalEvent: ad expanded.
     */
    protected void adExpanded() {
        Log.i("ADvantage is expanded");
    }

    /**
     * Method for internalEvent: ad resized.
     */
    protected void adResized() {
        Log.i("ADvantage is resized");
    }

    /**
     * Logs the given notification.
     * @param o
     */
    protected void notify(Object o) {
        Log.i("Core.notify(): " + o);
    }

    /**
     * Set layer to use for the default background Layer.
     * @param _defaultBackgroundViewGroup
     */
    public void setDefaultBackgroundViewGroup(ViewGroup _defaultBackgroundViewGroup){
        // _defaultBackgroundViewGroup must not be null.
        _defaultBackgroundViewGroup.setTag("DEFAULT_BG");

        this.defaultBackgroundViewGroup = _defaultBackgroundViewGroup;
    }

    /**
     * Get the default background layer.
     */
    protected ViewGroup getDefaultBackgroundViewGroup(){
        return this.defaultBackgroundViewGroup;
    }

    /**
     * Set LoadingAnimationImageViewResourceId.
     *
     * @param _loadingAnimationImageViewResourceId
     */
    public void setLoadingAnimationImageViewResourceId(int _loadingAnimationImageViewResourceId) {
        this.loadingAnimationImageViewResourceId = _loadingAnimationImageViewResourceId;
        // Each call creates a new view, which only shows if set before initAd adds it to the core.
        createLoadingAnimationImageView();
    }

    /**
     * Get LoadingAnimationImageViewResourceId.
     */
    private int getLoadingAnimationImageViewResourceId(){
        return this.loadingAnimationImageViewResourceId;
    }
    
    /**
     * Creates the LoadingAnimationImageView from the set resource id.
     */
    private void createLoadingAnimationImageView(){
    	LoadingAnimationImageView loadingAnimationImageView = new LoadingAnimationImageView(getContext());
    	loadingAnimationImageView.setBackgroundResource(getLoadingAnimationImageViewResourceId());

        setLoadingAnimationImageView(loadingAnimationImageView);
    }

    /**
     * Sets the LoadingAnimationImageView instance.
     */
    private void setLoadingAnimationImageView(LoadingAnimationImageView _loadingAnimationImageView){
        this.loadingAnimationImageView = _loadingAnimationImageView;
    }

    /**
     * Get LoadingAnimationImageView instance.
     */
    protected LoadingAnimationImageView getLoadingAnimationImageView(){
        return this.loadingAnimationImageView;
    }

    /**
     * Sets a {@link PermittedAndSupportedFeatures.PermittedAndSupportedFeature}
     * to support or not. Note: only make sure you understand,
     * what this param does.
     *
     * @param feature
     *            Determines what feature should be set.
     * @param isEnabled
     *            Determines whether this specific feature should be permitted
     *            or supported or not.
     */
    public void setPermittedAndSupportedFeature(
            PermittedAndSupportedFeatures.PermittedAndSupportedFeature feature, boolean isEnabled) {
        if (helper.getPermittedAndSupportedFeatures() != null) {
            helper.getPermittedAndSupportedFeatures().setFeature(feature, isEnabled);
        }
    }

    /** A list with all supported custom protocols */
    private List<String> customProtocols = null;
    /**
     * Sets a collection of custom protocols that needed to be handled by supported plug-ins.
     *
     * @param _customProtocols
     *            The collection of custom protocols.
     */
    protected void setCustomProtocols(List<String> _customProtocols) {
    	customProtocols = _customProtocols;
    }

    /**
     * Returns the stored collection of custom protocols.
     * @return The collection of custom protocols.
     */
    protected List<String> getCustomProtocols() {
    	return customProtocols;
    }

    /** onCustomUrlListener - to handle custom protocol handling from the outside*/
    private Advantage.OnCustomUrlListener onCustomUrlListener = null;
    /**
     * Set the listener for custom url handling from the outside of the SDK.
     * @param onCustomUrlListener The listener for custom url.
     */
    protected void setOnCustomUrlListener(Advantage.OnCustomUrlListener onCustomUrlListener) {
    	this.onCustomUrlListener = onCustomUrlListener;
    }

    /**
     * Returns the custom url listener.
     * @return The custom url listener.
     */
    protected Advantage.OnCustomUrlListener getOnCustomUrlListener() {
    	return onCustomUrlListener;
    }

    /**
     * Sends the given message as a local broadcast.
     *
     * @param message
     *            Broadcast-message ...
     */
    protected void broadcast(String message) {
        if (!TextUtils.isEmpty(message)) {
            try {
                Intent intent =
                    new Intent("advantage_broadcast_action");
                intent.putExtra("advantage_broadcast_message",
                		message);
                // LocalBroadcastManager delivers only inside this process, to every receiver
                // registered for this action, including those of other cores.
                LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(intent);
            } catch (Exception ex) {
                Log.e("Could not broadcast the given message. "
                    + ex.getMessage());
            }
        }
    }

    /** A broadcastReceiver for catching broadcast messages and
     * injecting them into the active webview. */
    protected BroadcastReceiver broadcastReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Messages are dropped while LOADING, HIDDEN, ERROR or OFFLINE. Otherwise the
                    // message text is run as JavaScript in the active ad.
                    switch (getState()) {
                        case LOADING:
                        case HIDDEN:
                        case ERROR:
                        case OFFLINE:
                            Log.i("Could not inject the received message, "
                                + "because the state is: "
                                + getState().name());
                            break;
                        default:
				            if (intent.getExtras() != null
								&& intent.getExtras().containsKey(
										"advantage_broadcast_message")) {
								injectJavaScript(intent.getStringExtra("advantage_broadcast_message"));
							} else {
								Log.i("The received intent doesn't contain the required extra information!");
							}
                            break;
                    }
                } catch (Exception ex) {
                    Log.i("Could not inject the received message, " + ex.getMessage());
                }
            }
        };

    /**
     * Registers the receiver for broadcasted messages.
     */
    protected void registerBroadcastReceiver() {
        try {
            // The flag prevents registering the same receiver twice when an ad is shown again.
            if (broadcastReceiver != null && !isBroadcastReceiverRegistered) {
                LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(broadcastReceiver,
                        new IntentFilter("advantage_broadcast_action"));
            }
        } catch (Exception ex) {
            Log.e("Could not register the receiver. " + ex.getMessage());
        } finally {
			isBroadcastReceiverRegistered = true;
		}
    }


    /**
     * Unregisters the receiver for broadcasted messages.
     */
    protected void unregisterBroadcastReceiver() {
        try {
            if (broadcastReceiver != null && isBroadcastReceiverRegistered) {
                LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception ex) {
            Log.e("Could not unregister the receiver. "
                + ex.getMessage());
        } finally {
            // The flag is reset even if unregistering threw.
            isBroadcastReceiverRegistered = false;
        }
    }

    /**
     * Sets the visibility and, if the core has no parent, handles the
     * visibility change.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        try {
            // Without a parent the handler is called directly here, so the dialog and plugins
            // still follow the new visibility of a detached core.
            if (this.getParent() == null) {
                handleVisibilityChanged(visibility);
            }
        } catch (Exception ex) {
            Log.w("Could not call onVisibilityChanged(): " + ex.getMessage());
        }
    }

    /**
     * Triggered if the visibility of the core is changed.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        handleVisibilityChanged(visibility);
    }

    protected void handleVisibilityChanged(int visibility){
    	// Visibility changes are ignored while the ad is still LOADING.
    	if(this.getState() != null && !getState().equals(STATES.LOADING)) {
               // The core's own visibility wins. If the core itself is GONE or INVISIBLE, the
               // change is handled as that value even when the reported view became VISIBLE.
               if (getVisibility() != VISIBLE) {
                   visibility = getVisibility();
               }

               if (visibility == VISIBLE) {
                   // For preloaded interstitials the dialog is only shown or hidden, so it can
                   // come back. Inline ads cancel a showing expanded or resized dialog instead.
                   if (isPreloadEnabled) {
                       try {
                           getDialog().show();
                       } catch (Exception ex) {
                           Log.e("onVisibilityChanged(): could not show dialog. Exception="
                                      + ex.getMessage());
                       }
                   }
               } else {
                   if (isPreloadEnabled) {
                       try {
                           getDialog().hide();
                       } catch (Exception ex) {
                           Log.e("onVisibilityChanged(): could not hide dialog. Exception="
                                      + ex.getMessage());
                       }
                   } else {
                       if (getDialog() != null && getDialog().isShowing()) {
                           try {
                               getDialog().cancel();
                           } catch (Exception ex) {
                               Log.e("onVisibilityChanged(): could not cancel dialog. Exception="
                                    + ex.getMessage());
                           }
                       }
                   }
               }

        	// Plugins get a plain visible flag, so INVISIBLE and GONE both count as not visible.
        	if (getActivePlugin() != null) {
                 getActivePlugin().onVisibilityChanged(visibility == VISIBLE);
             }
        }
    }

    /** The runnable that checks the visibility of the banner on the screen */
    Runnable VisibilityCheckRunnable = new Runnable() {
		@Override
		public void run() {
			checkVisibility();
		}
	};

	/**
	 * A handler to check if core is visible on screen and its percentage of
	 * visibility.
	 */
	protected void checkVisibility() {
		// The check runs only with an active plugin and after LOADING. The rescheduling at the end
		// happens in every case, so one call starts a loop every VIEWABLE_CHECK_INTERVAL that only
		// destroy stops.
		if ((getActivePlugin() != null) && !getState().equals(STATES.LOADING)) {
			try {
				Rect screen = new Rect();
				int[] creativeLocation = new int[2];
				getActiveWebView().getLocationOnScreen(creativeLocation);

				int[] rootLocation = new int[2];
				// The visible area is the scrollable parent's bounds when there is one, otherwise
				// the window's visible display frame.
				View parentScrollView = getScrollableParent();
				if (parentScrollView != null) {
					parentScrollView.getLocationOnScreen(rootLocation);
					screen = new Rect(rootLocation[0], rootLocation[1],
							rootLocation[0] + parentScrollView.getWidth(),
							rootLocation[1] + parentScrollView.getHeight());
				} else {
					getWindowVisibleDisplayFrame(screen);
				}

				Rect creative = new Rect(creativeLocation[0],
						creativeLocation[1], creativeLocation[0]
								+ getActiveWebView().getWidth(),
						creativeLocation[1] + getActiveWebView().getHeight());

				Rect intersection = new Rect();
				boolean visible = false;
				float visibilityPercentage = 0F;
				// The creative counts as visible only if its rectangle overlaps that area and the
				// active web view itself is VISIBLE.
				if (Rect.intersects(screen, creative)
						&& getActiveWebView().getVisibility() == View.VISIBLE) {
					visible = true;
				}

				if (visible != isVisibleOnScreen) {
					isVisibleOnScreen = visible;
					getActivePlugin().onVisibilityChanged(visible);
				}

				if (visible) {
					// The intersection is the overlap of the visible area and the creative.
					// Example: a 300x250 px creative with 125 rows on screen gives 300*125 /
					// (300*250) * 100 = 50 percent.
					intersection.left = Math.max(screen.left, creative.left);
					intersection.right = Math
							.min(screen.right, creative.right);
					intersection.bottom = Math.min(screen.bottom,
							creative.bottom);
					intersection.top = Math.max(screen.top, creative.top);

					// calculate visibility in percent to the total view
					visibilityPercentage = (float) (intersection.width() * intersection
							.height()) / (creative.width() * creative.height()) * 100.0f;
				}

				// Offsets and screen size go to the plugin in dp. At density 2.0, an offset of 300
				// px becomes 150.
				float density = getHelper().getDensity();
				getActivePlugin()
						.onVisibilityPercentageChanged(
								new VisibilityResult(
										visible, 
										isInsideScrollableView(),
										visibilityPercentage,
										(int) ((creative.top - screen.top) / density),
										(int) ((creative.left - screen.left) / density),
										(int) (screen.width() / density),
										(int) (screen.height() / density)));
			} catch (Exception ex) {
				Log.e("checkVisibility(): " + ex.getMessage());
			}
		}

		// check again after the check interval
		if ((VisibilityHandler != null) && (VisibilityCheckRunnable != null)) {
			VisibilityHandler.postDelayed(VisibilityCheckRunnable,
					Constants.VIEWABLE_CHECK_INTERVAL);
		}
	}

	/**
	 * A method that makes the in-view scrolling possible.
	 */
	protected boolean startParallax() {
		try {
			Log.i("Parallax is starting...");

			// always stop previous (maybe "old") stuff
			stopParallax();

			// getScrollableParent also updates isParentScrollable, which the check below reads, so
			// this call must come before isInsideScrollableView().
			parentScrollView = getScrollableParent();
			if (parentScrollView != null && isInsideScrollableView()) {
				// call the method once to handle the first scroll position
				handleParallax();

				// register an ScrollChangedListener that will be called
				// respond to events 
				getViewTreeObserver().addOnScrollChangedListener(this);
			} else {
				return false;
			}
			
			Log.i("Parallax is started.");
		} catch (Exception ex) {
			Log.e("Could not start the Parallax banner. " + ex);
			return false;
		} finally {
			// The flag is set even when no scrollable parent was found or an exception occurred,
			// so a later attach to the window tries again.
			isParallaxCalled = true;
		}

        return true;
	}

	/**
	 * A method that stops the in-view scrolling.
	 */
	protected void stopParallax() {
		Log.i("Parallax is stoped.");
        try {
        	getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
        	parentScrollView = null;
        	setInsideScrollableView(false);
        	isParallaxCalled = false;
        }
	}

	/**
	 * handler that will be called automatically as soon as some kind of
	 * scrolling (on the scrollable parent view) was detected
	 */
	@Override
	public void onScrollChanged() {
		// This fires for scrolls anywhere in the window's view tree, not only in the parent found
		// by getScrollableParent.
		handleParallax();
	}

	/**
	 * handler that will be called to adapt the parallax according given values
	 */
	private void handleParallax() {
		try {
			// execute on UI-thread
			if(getActivity() != null && getAdWebView() != null
                        && parentScrollView != null){
				int[] creativeLocation = new int[2];
				int[] rootLocation = new int[2];

				getAdWebView().getLocationOnScreen(creativeLocation);
				parentScrollView.getLocationOnScreen(rootLocation);

				Rect screen = new Rect(rootLocation[0], rootLocation[1],
						rootLocation[0] + parentScrollView.getWidth(),
						rootLocation[1] + parentScrollView.getHeight());

				Rect creative = new Rect(creativeLocation[0],
						creativeLocation[1], creativeLocation[0]
								+ getAdWebView().getWidth(),
						creativeLocation[1] + getAdWebView().getHeight());


				// The scroll target is the creative's distance from the top of the scrollable
				// parent plus the creative's own height, so the ad content moves along with the
				// page. Example: parent top at 100 px, creative top at 400 px and 250 px tall
				// gives 400 - 100 + 250 = 550 px.
				final int scrollY = creative.top - screen.top + creative.height();

				// The scroll is posted to the UI thread through the activity. Only the main ad web
				// view is moved, not the two-part one.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdWebView().scrollTo(0, scrollY);
					}
				});
			}
		} catch (Exception ex) {
            Log.e("Core.handleParallax(): " + ex.getMessage());
		}
    }

    /**
     * A handler that will be called when Core is attached to window.
     */
	@Override
    public void onViewAttachedToWindow(final View v) {
        Log.i("Core is attached to window (Parallax called: " + isParallaxCalled + ")."
                + " core layout is changing...");

        // Only a core on which startParallax has already been called restarts the parallax on
        // attach.
        if(isParallaxCalled) {
        	final boolean isStarted = startParallax();
        	// A failed start is retried exactly once, on the next layout change of the core. The
        	// listener removes itself after that call, whatever the result.
        	if(!isStarted){
                    // retry once the layout has changed
                    addOnLayoutChangeListener(new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            Log.i("Core is attached to window. core layout is changed.");
                            startParallax();
                            removeOnLayoutChangeListener(this);
                        }
                    });
        	}
        }
    }

    /**
     * A handler that will be called when Core is detached from window.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.i("Core is detached from window. Parallax called:" + isParallaxCalled);
        
        if (isParallaxCalled) {
        	stopParallax();
        	// stopParallax clears isParallaxCalled, so it is set again here. This lets
        	// onViewAttachedToWindow restart the parallax when the core is attached again.
        	isParallaxCalled = true;
        }
    }

    /**
     * Layout transitions are always disabled for the core.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setLayoutTransition(LayoutTransition transition) {
        // Any transition is replaced by null, including the one ViewGroup sets for
        // android:animateLayoutChanges, so child views are added and removed without animation.
        super.setLayoutTransition(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.l("Core.onSizeChanged(): width=" + w + ", heigth=" + h);
    }

    /**
     * Sets the face size of the ad according given width and height.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // The core's width and height are copied to the ad web view, including MATCH_PARENT and
        // WRAP_CONTENT values. Exceptions from this copy are swallowed.
        super.setLayoutParams(layoutParams);

        try {
            if (layoutParams != null) {
                if (getAdWebView().getLayoutParams() == null) {
                    getAdWebView().setLayoutParams(new ViewGroup.LayoutParams(layoutParams.width,layoutParams.height));
                } else {
                    getAdWebView().getLayoutParams().height = layoutParams.height;
                    getAdWebView().getLayoutParams().width = layoutParams.width;

                }
                    getAdWebView().requestLayout();
            }
        } catch (Exception ex) {}
    }

    /**
     * Returns the first scrollable parent view.
     *
     * @return The first scrollable parent, if there is none, the topmost
     *         parent (which is supposed to be not scrollable)
     */
    private View getScrollableParent() {
        // The search starts at the active web view, so with a two-part ad it begins at the second
        // web view.
        View v = getActiveWebView();

        if (v != null) {
            while (v.getParent() != null && v.getParent() instanceof View) {
                v = (View) v.getParent();
                // Only an ancestor that can currently scroll up or down counts. A scroll container
                // whose content fits does not.
                if (v.canScrollVertically(-1) || v.canScrollVertically(+1)) {
                    setInsideScrollableView(true);
                    return v;
                }
            }

            // Without a scrollable ancestor, the topmost View ancestor is returned, not null. Null
            // comes only when there is no active web view.
            setInsideScrollableView(false);
            return v;
        }

        return null;
    }
	
	/**
	 * extra interface layer, to bring the information
	 * if ad closed.
	 */
	protected interface OnResultListener {
		public void onSuccess();
		public void onError();
	}

    /**
     * Close the instance of Advantage.
     * 
     * @param listener
     *            An optional listener that is called, if the ad was
     *            successfully removed/closed.
     */
	protected void close(OnResultListener listener) {
        try {
            // A state of null would throw here and end in the catch below, which reports onError
            // to the listener.
            switch (getState()) {
                case LOADING:
                case DEFAULT:
                case ERROR:
                    // set state to closed/hidden to stop arriving messages & tasks
                    setState(STATES.HIDDEN);
                    informPluginStateChanged(STATES.HIDDEN);

                    // A preloaded interstitial is dismissed through the handler, with the success
                    // callback sent as the message object. Inline ads are destroyed at once, and
                    // the listener gets onError, not onSuccess.
                    if(isPreload) {
                        // on the next UI-thread cycle (1004: dismiss interstitial)
                        final OnResultListener preloadCloserListener = listener;
                        Message msg = handler.obtainMessage(1004, new Runnable() {
                            @Override
                            public void run() {
                                if (preloadCloserListener != null) {
                                    preloadCloserListener.onSuccess();
                                }
                            }
                        });
                        handler.sendMessage(msg);
                    } else {
                        // fail after all
                        destroy();

                        if (listener != null) {
                            listener.onError();
                        }
                    }
                    break;
                case EXPANDED:
                    // on the next UI-thread cycle (1001: close expandable)
                    final OnResultListener closeExpandableListener = listener;
                    // The listener is captured in a final local so the runnable sent as the
                    // message object can call it later.
                    Message closeExpandable = handler.obtainMessage(1001, new Runnable() {
                        @Override
                        public void run() {
                            if (closeExpandableListener != null) {
                                closeExpandableListener.onSuccess();
                            }
                        }
                    });
                    handler.sendMessage(closeExpandable);
                    break;
                case RESIZED:
                    // on the next UI-thread cycle (1000: close resizable)
                    final OnResultListener closeResizableListener = listener;
                    Message closeResizable = handler.obtainMessage(1000, new Runnable() {
                        @Override
                        public void run() {
                            if (closeResizableListener != null) {
                                closeResizableListener.onSuccess();
                            }
                        }
                    });
                    handler.sendMessage(closeResizable);
                    break;
                // HIDDEN, OFFLINE and any other state are not closed here, and the listener gets
                // onError.
                default:
                    Log.i("Close(): could not close the instance with the following state: "
                            + getState().name());
                    if (listener != null) {
                        listener.onError();
                    }
                    break;
            }
        } catch (Exception ex) {
            Log.e("Could not close the current instance. " + ex.getMessage());
            if(listener != null) {
                listener.onError();
            }
        }
	}
	
    /**
     * Destroys the current instance.
     */
    protected void destroy() {
        try {
            // Destroying is allowed only from HIDDEN and with an activity. Otherwise nothing is
            // removed, yet adClosed in the finally block still runs.
            if (!getState().equals(STATES.HIDDEN)) {
            	Log.i("Could not destroy the current instance, because current state is not equals to 'HIDDEN'");
            } else if (getActivity() == null) {            
                Log.i("Could not destroy the current instance, because Activity instance is NULL");
            } else {
	            getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        removeAllViews();
				        final AdWebView webView = getAdWebView();
				        if(webView != null){
				        	webView.removeAllViews();
				        	// WebView.destroy must only run after the view has left the view
				        	// hierarchy, so it is posted one message after removeAllViews. The
				        	// isDestroyed check skips a web view already marked as destroyed.
				        	Core.this.post(new Runnable() {
								@Override
								public void run() {
						        	if (webView != null && !webView.isDestroyed) {
							            webView.destroy();
						        	}
						        	
							        if (getParent() != null &&
							                getParent() instanceof ViewGroup) {
							            try {
							                ((ViewGroup) getParent()).removeView(Core.this);
							            } catch (Exception ex) {
							                Log.e("destroy(): (re)moving views failed. Exception= "+
							                		ex.getMessage());
							            }
							        }
		
							        requestLayout();
							    }
							});
				        }
					}
				});
	
	            // These listeners are removed right away on the calling thread, while the view
	            // removal above happens later on the UI thread.
	            try {
	                // remove all listener(s)
	                if ((VisibilityHandler != null) && (VisibilityCheckRunnable != null)) {
	                    VisibilityHandler.removeCallbacks(VisibilityCheckRunnable);
	                }
	                stopParallax();
	                removeOnAttachStateChangeListener(this);
	                unregisterBroadcastReceiver();
	                
	                // With the protocols cleared, handleCustomProtocol returns false from now on.
	                setCustomProtocols(null);
	                setOnCustomUrlListener(null);
	            } catch (Exception ex) {
	            	Log.e("destroy(): (re)moving listener(s) failed. Exception="+
	                		ex.getMessage());
	            }
            }
        } catch (Exception ex) {
            Log.e("destroy(): (re)moving views failed. Exception="+
            		ex.getMessage());
        } finally {
            adClosed(); // internal event call

            // call garbage collector
            System.gc();
        }
    }
}
