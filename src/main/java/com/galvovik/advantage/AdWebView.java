/*
 * Wraps an Android WebView that shows ad creatives. Valid non-javascript URLs given to loadUrl are
 * fetched by a background AsyncTask using the page's cookies and the default user agent. Each
 * fetch is checked against the license's no-campaign marker and the registered plugins' ids, gets
 * scripts injected into its head, and is then loaded as HTML with its URL as the base. JavaScript
 * URLs and anything URLUtil rejects go straight to the WebView. Core is shared state read
 * throughout: its state, preload and aspect-ratio flags gate touch handling, height measurement
 * and rendering, and errors go back through it. destroy cancels any running download and turns
 * later loadUrl calls into no-ops.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galvovik.advantage.models.HtmlObject;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs with JavaScript enabled and exposes a CoreJSBridge object to page scripts, so the lint
 * warning about enabling JavaScript is suppressed for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
/**
 *
 * Class AdWebView.
 *
 */
class AdWebView extends WebView {
	/**
	 * Set by destroy and cleared by init; while true, loadUrl ignores every request.
	 */
	protected boolean isDestroyed = false;
	/**
	 * Shared controller supplied at construction; loadUrl and onPostExecute do nothing when it is
	 * null.
	 */
	private Core core = null;
	/**
	 * The most recent download; a new loadUrl cancels it before starting another, and destroy
	 * cancels it.
	 */
	private DownloadHtmlTask downloadTask = null;
	/**
	 * Fetched sources of this many characters or fewer are treated as having no campaign: a
	 * 10-character body is, an 11-character one is not.
	 */
	private final int CAMPAIGN_MIN_LENGTH = 10;
	/**
	 * Outcome of the last finished download, written only from onPostExecute on the UI thread and
	 * read through getLoadingStatus.
	 */
	private ENUM.LoadingStatus status = ENUM.LoadingStatus.LOAD_WITHOUT_ERROR;

	/**
	 * Instantiates a new ad web view.
	 * 
	 * @param context
	 *            the context
	 */
	AdWebView(Context context, Core _core) {
		super(context);

		core = _core;

		// When the core has an activity, init goes through runOnUiThread, because WebView settings
		// must be applied on the UI thread. If the constructor is already on that thread, init
		// runs at once; otherwise the constructor may return before init has run.
		try {
			if (core != null && core.getActivity() != null) {
				core.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						init();
					}
				});
			} else {
				init();
			}
		} catch (Exception ex) {
			Log.e("Could not initialize the ADvantage WebView. "
					+ ex.getMessage());
		}
	}

	/**
	 * Initializes this instance.
	 */
	private void init() {

		// Applies fixed settings: JavaScript on, no HTTP or app cache so each load fetches fresh,
		// UTF-8 as the default encoding, multiple windows allowed, and the CoreJSBridge interface
		// that the height script from onPostExecute calls. Remote content debugging is turned on
		// only from KitKat and only when the host app is built debuggable.
		try {
			WebSettings settings = this.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setAppCacheEnabled(false);
			settings.setDefaultTextEncodingName("UTF-8");
			settings.setSupportMultipleWindows(true);
			addJavascriptInterface(new CoreJSBridge(core), "CoreJSBridge");
			this.setLongClickable(false);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
					&& (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				this.setWebContentsDebuggingEnabled(true);
			}
			this.setVerticalScrollBarEnabled(false);
			this.setHorizontalScrollBarEnabled(false);
			this.setTag("ADWEBVIEW");
			isDestroyed = false;
		} catch (Exception ex) {
			Log.e("Could not initialize the ADvantage WebView. "
					+ ex.getMessage());
		}
	}

	/**
	 * Calculate Placement Size.
	 * 
	 * @param w
	 *            the w
	 * @param h
	 *            the h
	 * @param ow
	 *            the ow
	 * @param oh
	 *            the oh
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Sizes reach the core in density-independent units: w=1080 and h=150 at density 3.0
		// become 360 by 50. Nothing is sent when both dimensions are unchanged.
		if (w != ow || h != oh) {
			float density = core.getHelper().getDensity();
			core.informPluginSizeChanged(new Size((int) (w / density),
					(int) (h / density)));
			this.requestLayout();
		}

		// Only a width change in DEFAULT state, on an aspect-ratio ad that is not preloaded,
		// re-measures the creative. The 150 ms delay lets the page lay out at the new width first.
		// The called function is appended only to pages loaded with isPreload false, the same
		// condition checked here.
		if (!core.isPreload && core.aspectRatio
				&& core.getState() == ENUM.STATES.DEFAULT && w != ow) {
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						core.injectJavaScript("Android_ADvantage_GetCreativeHeight();");
					} catch (Exception ex) {
						Log.i("Couldn't calculate the height of creative. "
								+ ex.getMessage());
					}
				}
			}, 150);
		}
	}

	// Scroll in AdWebView.
	private float downY;
	/**
	 * Together with downY, records the vertical positions of the current gesture so a move can be
	 * compared with where the finger went down.
	 */
	private float moveY;

	/**
	 * On touch event.
	 * 
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch handling is customized only in DEFAULT state; in any other state, or without a
		// core, the WebView handles events normally.
		if (core != null && core.getState() == ENUM.STATES.DEFAULT) {
			// With scroll handling allowed, the view first claims the gesture from its parents and
			// releases it once vertical travel exceeds the core's threshold. With downY 100, a
			// move to 140 and a threshold of 30, the difference 40 exceeds 30, so parents may
			// intercept and the event is not consumed.
			if (core.getAllowAdWebViewToHandleScrollEvent()) {
				requestDisallowInterceptTouchEvent(true);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					moveY = event.getY();
					if (Math.abs(moveY - downY) > core
							.getVerticalScrollingThreshold()) {
						requestDisallowInterceptTouchEvent(false);
						return false;
					} else
						requestDisallowInterceptTouchEvent(true);
					break;
				}
			} else {
				// Otherwise move events are swallowed before they reach the WebView, so the
				// content cannot scroll, while taps and other actions still pass through.
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Load url.
	 * 
	 * @param url
	 *            the url
	 */
	@Override
	public void loadUrl(String url) {
		// Requests are dropped silently without a core or after destroy. Only URLs that are not
		// javascript: and that URLUtil accepts go through DownloadHtmlTask, and any earlier
		// running task is cancelled first. Everything else goes straight to WebView.loadUrl.
		if (core != null && !isDestroyed) {
			try {
				if (url == null) {
					Log.e("loadUrl(): Invalid URL!");
				} else {
					invalidate();
					if (!url.startsWith("javascript:") && URLUtil.isValidUrl(url)) {
						if ((downloadTask != null)
								&& (!downloadTask.isCancelled())) {
							downloadTask.cancel(true);
						}
						downloadTask = new DownloadHtmlTask();
						downloadTask.execute(url);
					} else {
						super.loadUrl(url);
					}
				}
			} catch (Exception ex) {
				Log.e("LoadUrl():" + ex.getMessage());
			}
		}
	}

	/**
	 * The task is cancelled before the WebView is torn down. Any failure while cancelling is
	 * ignored, so super.destroy and the isDestroyed flag are always reached.
	 */
	@Override
	public void destroy() {
		try {
			if (downloadTask != null && !downloadTask.isCancelled()) {
				downloadTask.cancel(true);
			}
		} catch (Exception ex) {

		} finally {
			super.destroy();
			isDestroyed = true;
			Log.i("Ad WebView Is Destroying ...");
		}
	}

	private void setLoadingStatus(ENUM.LoadingStatus status) {
		this.status = status;
	}

	/**
	 * Gets the loading status.
	 * 
	 * @return the loading status
	 */
	protected ENUM.LoadingStatus getLoadingStatus() {
		// Returns LOAD_WITHOUT_ERROR until a download finishes, then whichever outcome
		// onPostExecute chose.
		return status;
	}

	/**
	 * Fetches a creative's HTML off the UI thread, classifies it in an HtmlObject as campaign, no
	 * campaign or error, and injects scripts into its head. It then renders the result from
	 * onPostExecute on the UI thread.
	 */
	private class DownloadHtmlTask extends AsyncTask<String, Integer, HtmlObject> {
		License license;
		List<Plugin> registeredPlugins = new ArrayList<Plugin>();
		Plugin activePlugin;
		String userAgent;

		// Constructor
		public DownloadHtmlTask() {
			// Reads the license, plugins, active plugin and user agent on the thread that calls
			// loadUrl, so the background download uses these fields instead of querying the core
			// or WebView settings from the worker thread. If a lookup throws, the fields after it
			// keep their defaults: an empty plugin list and nulls.
			if (core != null) {
				try {
					license = core.getLicense();
					registeredPlugins = core.getRegisteredPlugin();
					activePlugin = core.getActivePlugin();

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						userAgent = WebSettings.getDefaultUserAgent(getContext());
					} else {
						userAgent = getSettings().getUserAgentString();
					}

				} catch (Exception ex) {
					Log.e("DownloadHtmlTask: " + ex.getMessage());
				}
			}
		}

		// Actual download method, run in the task thread
		private HtmlObject download(String stringUrl) {
			// Returns an HtmlObject that always carries the requested URL; failures are recorded
			// with setError, not thrown. Codes of 400 and above are errors, and codes 301 to 399
			// follow the Location header by calling download again. Anything else, including 200
			// and 300, has its body read.
			URL url;
			HtmlObject htmlObject = new HtmlObject();

			try {
				htmlObject.setUrl(stringUrl);
				Log.i("Start downloading ...");

				url = new URL(stringUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				if (!TextUtils.isEmpty(userAgent)) {
					con.setRequestProperty("User-Agent", userAgent);
				}
				// Sends the cookies the WebView's CookieManager holds for this URL, since this
				// fetch bypasses the WebView's own networking.
				con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(stringUrl));
				con.setConnectTimeout(Helper.CONNECTION_TIMEOUT);
				con.setReadTimeout(Helper.READ_TIMEOUT);
				try {
					con.connect();
					int responseCode = con.getResponseCode();
					// For a 302 whose Location is another URL, the result is entirely replaced by
					// the nested download. The returned object's URL, later used as the base URL,
					// is therefore the redirect target.
					if (responseCode >= 400) {
						htmlObject.setError("WebView received an error: code "
								+ responseCode);
					} else if (responseCode > 300) {
						// this will be useful in case of 301, 302 and 303
						// redirects
						con.disconnect();
						// Let's try the new URL
						htmlObject = download(con.getHeaderField("Location"));
					} else {
						InputStream is = con.getInputStream();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						String line;
						StringBuilder total = new StringBuilder();
						// readLine drops line terminators, so each line is rejoined with a
						// newline: a body of "a\r\nb" becomes "a\nb\n".
						while ((line = br.readLine()) != null) {
							total.append(line + "\n");
						}

						is.close();
						htmlObject.setSource(total.toString());

						// check no and blank campaign
						if (!TextUtils.isEmpty(htmlObject.getSource())
								&& (htmlObject.getSource().length() > CAMPAIGN_MIN_LENGTH)) {
							// Without a license the whole fetch becomes an error, even for a valid
							// page. An empty no-campaign marker only logs a warning and skips that
							// check.
							if (license != null) {
								if (TextUtils.isEmpty(license.getNoCampaign())) {
									Log.w("License does not have an NoCampaign String set.");
								} else if (htmlObject.getSource().contains(
										license.getNoCampaign())) {
									Log.w("WebViews content contains noCampaign string.");
									htmlObject.setNoCampaign(true);
								}

								// Detecting plugin
								for (Plugin p : registeredPlugins) {
									// Only the first registered plugin whose unique id occurs in
									// the source is used. It becomes the core's active plugin only
									// when none was active when the task was created, and its
									// loading script is injected either way.
									if (htmlObject.getSource().contains(
											p.getUniqueId())) {
										if (activePlugin == null) {
											core.setActivePlugin(p);
										}

										// Inject js
										injectLoaderScript(htmlObject,
												p.getLoadingScript());

										break;
									}
								}

								// activePlugin is the value read in the constructor, so a plugin
								// found in this same download does not stop this script from also
								// being injected. Because injection rewrites the head tag, this
								// later script ends up before the plugin's script.
								if ((activePlugin == null)
										&& !htmlObject.getNoCampaign()) {
									// Installs a window.mraid object only when none exists yet,
									// then calls AdWebView.mraidLoaded. The object keeps
									// listeners, state, placement, viewability, orientation,
									// expand and resize properties and positions inside the page.
									// It forwards console output and actions such as open, close,
									// expand and resize to a global AdWebView object.
									String loaderScript = " console.log=function(log){AdWebView.log(log)};console.debug=console.log;console.info=console.log;console.warn=console.log;console.error=console.log;window.mraid_init=function(){var mraid=window.mraid={};"
											+ "mraid.returnResult=function(call){return call().toString()};"
											+ "mraid.returnInfo=function(call){var info='';var result=call();for(property in result){if(info){info+='&'}info+=encodeURIComponent(property)+'='+encodeURIComponent(result[property])}return info};"
											+ "var EVENTS=mraid.EVENTS={READY:'ready',ERROR:'error',STATE_CHANGE:'stateChange',VIEWABLE_CHANGE:'viewableChange',SIZE_CHANGE:'sizeChange'};"
											+ "var listeners={};mraid.addEventListener=function(event,listener){console.log('addEventListener '+event);var handlers=listeners[event];if(!handlers){listeners[event]=[];handlers=listeners[event]}"
											+ "for(var i=0;i<handlers.length;++i){if(listener===handlers[i]){return}}handlers.push(listener)};"
											+ "mraid.removeEventListener=function(event,listener){console.log('removeEventListener');var handlers=listeners[event];if(handlers){var idx=handlers.indexOf(listener);if(idx!=-1){handlers.splice(idx,1)}else{if(!listener){listeners[event]=[]}}}};"
											+ "mraid.fireChangeEvent=function(event,newValue){console.log('fireChangeEvent handler:'+event+' with:'+newValue);var handlers=listeners[event];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](newValue)}}};"
											+ "mraid.fireSizeChangeEvent=function(width,height){console.log('fireSizeChangeEvent, with:'+width+', '+height);var handlers=listeners[EVENTS.SIZE_CHANGE];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](width,height)}}};"
											+ "mraid.fireErrorEvent=function(message,action){console.log('fireErrorEvent handler:'+message+' action:'+action);"
											+ "var handlers=listeners[EVENTS.ERROR];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](message,action)}}};"
											+ "mraid.fireEvent=function(event){console.log('fireEvent handler:'+event);var handlers=listeners[event];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i]()}}};"
											+ "mraid.getVersion=function(){console.log('getVersion');return('2.0')};"
											+ "var FEATURES=mraid.FEATURES={SMS:'sms',PHONE:'tel',EMAIL:'email',CALENDAR:'calendar',STORE_PICTURE:'storePicture',INLINE_VIDEO:'inlineVideo'};"
											+ "var supportedFeatures={};mraid.setSupports=function(feature,supported){supportedFeatures[feature]=supported};mraid.supports=function(feature){console.log('supports:'+feature);return supportedFeatures[feature]};"
											+ "var STATES=mraid.STATES={LOADING:'loading',DEFAULT:'default',EXPANDED:'expanded',RESIZED:'resized',HIDDEN:'hidden'};var state=STATES.LOADING;"
											+ "mraid.setState=function(newState){var diff=state!=newState;state=newState;if(diff){mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}else if(state===STATES.RESIZED){mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}};"
											+ "mraid.getState=function(){console.log('getState: value='+state);return state};"
											+ "var PLACEMENT_TYPES=mraid.PLACEMENT_TYPES={INLINE:'inline',INTERSTITIAL:'interstitial'};var placementType=PLACEMENT_TYPES.INLINE;"
											+ "mraid.setPlacementType=function(newPlacementType){placementType=newPlacementType};mraid.getPlacementType=function(){console.log('getPlacementType');return placementType};"
											+ "var isViewable=false;mraid.setViewable=function(viewable){var diff=isViewable!=viewable;isViewable=viewable;if(diff){mraid.fireChangeEvent(EVENTS.VIEWABLE_CHANGE,'true'==isViewable)}};"
											+ "mraid.isViewable=function(){console.log('isViewable: '+isViewable);return isViewable};"
											+ "mraid.open=function(url){console.log('open');AdWebView.open(url)};mraid.close=function(){console.log('close');AdWebView.close()};"
											+ "var ORIENTATION_PROPERTIES_FORCE_ORIENTATION=mraid.ORIENTATION_PROPERTIES_FORCE_ORIENTATION={PORTRAIT:'portrait',LANDSCAPE:'landscape',NONE:'none'};"
											+ "var orientationProperties={allowOrientationChange:true,forceOrientation:ORIENTATION_PROPERTIES_FORCE_ORIENTATION.NONE};"
											+ "mraid.setOrientationProperties=function(properties){console.log('setOrientationProperties'); if(mraid.getState()==mraid.STATES.DEFAULT) if((properties.forceOrientation=='landscape' && currentPosition.height > currentPosition.width)||(properties.forceOrientation=='portrait' && currentPosition.height < currentPosition.width)){var temp=currentPosition.width; currentPosition.width=currentPosition.height;currentPosition.height=temp;}; var writableFields=['allowOrientationChange','forceOrientation'];for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){orientationProperties[field]=properties[field]}}"
											+ "AdWebView.setOrientationProperties(mraid.returnInfo(mraid.getOrientationProperties))};mraid.getOrientationProperties=function(){console.log('getOrientationProperties');return orientationProperties};"
											+ "var expandProperties={width:0,height:0,useCustomClose:false,isModal:true};mraid.setExpandProperties=function(properties){console.log('setExpandProperties'); if(properties['isModal']!==false){ var writableFields=['width','height','useCustomClose']; for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){expandProperties[field]=properties[field]}}} "
											+ "AdWebView.setExpandProperties(mraid.returnInfo(mraid.getExpandProperties))};"
											+ "mraid.getExpandProperties=function(){console.log('getExpandProperties');return expandProperties};mraid.useCustomClose=function(useCustomClose){console.log('useCustomClose');var property={useCustomClose:useCustomClose};mraid.setExpandProperties(property)};mraid.expand=function(url){console.log('expand');AdWebView.expand(url)};"
											+ "var RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION=mraid.RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION={TOP_LEFT:'top-left',TOP_RIGHT:'top-right',CENTER:'center',BOTTOM_LEFT:'bottom-left',BOTTOM_RIGHT:'bottom-right'};var resizeProperties={width:0,height:0,customClosePosition:RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION.TOP_RIGHT,offsetX:0,offsetY:0,allowOffscreen:false};"
											+ "mraid.setResizeProperties=function(properties){console.log('setResizeProperties');var writableFields=['width','height','customClosePosition','offsetX','offsetY','allowOffscreen'];for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){resizeProperties[field]=properties[field]}}"
											+ "AdWebView.setResizeProperties(mraid.returnInfo(mraid.getResizeProperties))};mraid.getResizeProperties=function(){console.log('getResizeProperties');return resizeProperties};"
											+ "mraid.resize=function(toWidth,toHeight){if(typeof toWidth!='undefined'){if(typeof toHeight!='undefined'){console.log('resize with width/height: '+toWidth+', '+toHeight);var rp={width:toWidth,height:toHeight};mraid.setResizeProperties(rp,'true')}else{console.log('resize with width/height: '+toWidth);var rp={width:toWidth};mraid.setResizeProperties(rp,'true')}}else{console.log('mraid style resize')}AdWebView.resize()};"
											+ "var currentPosition={x:0,y:0,width:0,height:0};var maxSize={width:0,height:0};var defaultPosition={x:0,y:0,width:0,height:0};var screenSize={width:0,height:0};var currentOrientation=0;"
											+ "mraid.setCurrentPosition=function(position){var previousSize=mraid.getSize();currentPosition=position;var currentSize=mraid.getSize();if((previousSize.width===currentSize.width)&&(previousSize.height===currentSize.height)){return}mraid.fireSizeChangeEvent(currentPosition.width,currentPosition.height)};"
											+ "mraid.getCurrentPosition=function(){console.log('getCurrentPosition');return currentPosition};mraid.getSize=function(){console.log('getSize');var size={width:currentPosition.width,height:currentPosition.height};return size};mraid.setMaxSize=function(size){maxSize=size};mraid.getMaxSize=function(){console.log('getMaxSize'+maxSize.width+' '+maxSize.height);return maxSize};"
											+ "mraid.setDefaultPosition=function(position){defaultPosition=position};mraid.getDefaultPosition=function(){console.log('getDefaultPosition');return defaultPosition};mraid.setScreenSize=function(size){screenSize=size};mraid.getScreenSize=function(){console.log('getScreenSize');return screenSize};mraid.setOrientation=function(orientation){currentOrientation=orientation};"
											+ "mraid.storePicture=function(url){if(mraid.supports(FEATURES.STORE_PICTURE)){console.log('store picture: '+url);AdWebView.storePicture(url)}else{console.log('store picture: requested but not supported')}};"
											+ "mraid.createCalendarEvent=function(parameters){if(mraid.supports(FEATURES.CALENDAR)){AdWebView.createCalendarEntry(JSON.stringify(parameters))}else{console.log('create calendar event: requested but not supported')}};"
											+ "mraid.playVideo=function(url){console.log('play video: '+url);AdWebView.playVideo(url)}};"
											+ "if(!window.mraid){window.mraid_init();AdWebView.mraidLoaded()}; ";

									injectLoaderScript(htmlObject, loaderScript);
								}
								return htmlObject;
							} else {
								htmlObject
										.setError("Could not find a valid licence.");
								return htmlObject;
							}
						} else {
							// Empty bodies and bodies of 10 characters or fewer are classed as no
							// campaign, not as errors.
							htmlObject.setNoCampaign(true);
							return htmlObject;
						}
					}
				} catch (IOException e) {
					// Connection and read failures, including timeouts, land here. The finally
					// block disconnects in every case, including the redirect branch that has
					// already disconnected.
					htmlObject
							.setError("IO exception occurred while downloading the HTML source. "
									+ e.getMessage());
				} finally {
					con.disconnect();
				}
			} catch (Exception e) {
				// Failures outside the inner try are recorded here, such as a malformed URL or a
				// connection that is not HTTP.
				htmlObject
						.setError("An exception occurred while downloading the HTML source. "
								+ e.getMessage());
			}

			return htmlObject;
		}

		@Override
		protected HtmlObject doInBackground(String... urls) {
			// Only the first URL is used; loadUrl always passes exactly one.
			return download(urls[0]);
		}

		@Override
		protected void onPostExecute(HtmlObject result) {
			// A result is dropped when the view's current downloadTask field is cancelled, when
			// there is no core, or while the core is HIDDEN.
			if (!downloadTask.isCancelled() && core != null && core.getState() != ENUM.STATES.HIDDEN) {
				// No campaign is checked before errors, so such a page is rendered unchanged with
				// status LOAD_WITHOUT_CAMPAIGN, and core.onError is not called.
				if (result.getNoCampaign()) {
					setLoadingStatus(ENUM.LoadingStatus.LOAD_WITHOUT_CAMPAIGN);
					loadData(result.getSource(), "text/html", "UTF-8");
				} else if (!TextUtils.isEmpty(result.getError())
						|| TextUtils.isEmpty(result.getSource())) {
					// An error or an empty source blanks the view and passes the recorded message
					// to core.onError.
					setLoadingStatus(ENUM.LoadingStatus.LOAD_WITH_ERROR);
					loadData("", "text/html", "UTF-8");
					core.onError(result.getError());
				} else {
					try {
						String JS = "";
						// The height script is appended after the page, only for ads that are not
						// preloaded, the same condition under which onSizeChanged calls it. It
						// starts from the document's scroll offset plus its height. It then raises
						// that value to the bottom of each visible, displayed, absolutely
						// positioned leaf, and of each such non-absolute leaf inside absolute
						// containers. The maximum is reported through CoreJSBridge.setAdHeight.
						if (!core.isPreload) {
							JS += " <script>\nfunction Android_ADvantage_GetCreativeHeight() {\n                try {\n                    var creativeHeight=document.documentElement.scrollTop +document.documentElement.offsetHeight;\n                    var DOMelements= Array.prototype.slice.call(document.body.getElementsByTagName('*'));\n                    var DOMabsoluteElements=[];\n                    DOMelements.forEach(function(entry) {\n                        style = window.getComputedStyle(entry);\n                        position= style.getPropertyValue('position');\n                        viewable=style.getPropertyValue('visibility');\n                        dsplay=style.getPropertyValue('display');\n\n                        if(position=='absolute' && viewable=='visible' && dsplay!=\"none\")\n                          {\n                             if(entry.childElementCount==0)\n                               creativeHeight=Math.max(creativeHeight,(entry.getBoundingClientRect().top+entry.offsetHeight));\n                             else\n                               DOMabsoluteElements.push(entry);\n                          }\n                    });\n\n                    DOMabsoluteElements.forEach(function(entry) {\n\n                        Array.prototype.slice.call(entry.getElementsByTagName('*')).forEach(function(element){\n                            style = window.getComputedStyle(element);\n                            position= style.getPropertyValue('position');\n                            viewable=style.getPropertyValue('visibility');\n                            dsplay=style.getPropertyValue('display');\n\n                            if(position!='absolute' && viewable=='visible' && dsplay!=\"none\" && element.childElementCount==0)\n                               creativeHeight=Math.max(creativeHeight,(element.getBoundingClientRect().top+element.offsetHeight));\n                        });\n\n                    });\n\n                    window.CoreJSBridge.setAdHeight(creativeHeight);\n                } catch (event) {\n                               /*do something*/\n                }\n}\n\n</script>\n";
						}
						setLoadingStatus(ENUM.LoadingStatus.LOAD_WITHOUT_ERROR);
						// The URL is decoded and used as the base, so relative links and assets in
						// the source resolve against the page it came from.
						loadDataWithBaseURL(
								URLDecoder.decode(result.getUrl(), "UTF-8"),
								result.getSource() + JS, "text/html", "UTF-8",
								null);
					} catch (Exception ex) {
						setLoadingStatus(ENUM.LoadingStatus.LOAD_WITH_ERROR);
						loadData("", "text/html", "UTF-8");
						core.onError(ex.getMessage());
					}
				}
			}
		}

		/**
		 * Builds an opening head tag followed by the script and puts it in place of the head tag
		 * the pattern matches. The pattern allows spaces inside the brackets, as in "< head >",
		 * but is case-sensitive and takes no attributes, and String.replace substitutes every
		 * identical occurrence. A source with no match, such as one using "<HEAD>" or "<head
		 * lang=\"en\">", gets the block prepended instead. An empty script leaves the source
		 * untouched.
		 */
		private void injectLoaderScript(HtmlObject htmlObject,
				String loaderScript) {
			if (!TextUtils.isEmpty(loaderScript)) {
				StringBuilder builder = new StringBuilder();
				builder.append("<head> ");
				builder.append("<script type=\"text/javascript\"  charset=\"UTF-8\"> ");
				builder.append(loaderScript);
				builder.append("</script> ");

				boolean injected = false;
				Pattern p = Pattern.compile("<( )*head( )*>");
				Matcher m = p.matcher(htmlObject.getSource());
				if (m.find()) {
					htmlObject.setSource(htmlObject.getSource().replace(
							m.group(), builder.toString()));
					injected = true;
				}

				if (!injected) {
					htmlObject.setSource(builder.toString()
							+ htmlObject.getSource());
				}
			}
		}
	}
}
