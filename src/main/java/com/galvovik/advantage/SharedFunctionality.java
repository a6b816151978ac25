/*
 * Passes ad-related requests to one Core object fixed at construction, usually through its helper.
 * These cover script injection, dialogs and toasts, opening the browser, store or maps, adding
 * contacts and calendar events, sending SMS, ad state and layout properties, and starting or
 * stopping sensors. Every method checks the core reference first. When it is null the method logs
 * a warning and returns a fallback, such as an empty model, a default enum constant, -2, false,
 * null or an empty map, instead of throwing. A few methods do work of their own: clamping resize
 * properties to the screen, converting pixel measurements to DIP with the display density, and
 * asking the user before storing a picture.
 */
package com.galvovik.advantage;

import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.BatteryStatus;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.OrientationProperties;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state besides the core reference, so instances built on the same core answer every call
 * the same way.
 */
public class SharedFunctionality {
	
	/**
	 * Shown by adaddcontact only when the helper reports that the contact was added.
	 */
	public final static String MESSAGE_CONTACT_ADDED = "Contact added...";
	
	/**
	 * Assigned only in the constructor and may be null, which is why every method below tests it
	 * before use.
	 */
	private Core core;
	
	//constructor
	public SharedFunctionality(Core _core) {
		//save the instance locally
		core = _core;
	}
	
	/**
	 *	injectJavaScript(): inject javascript to webview on device
	 * @param script will be parsed into the webview on the device
	 */
	public void injectJavaScript(String script){
		// With a null core the script is dropped and only a warning is logged, so the caller gets
		// no sign that it never ran.
		if(core != null){
			core.injectJavaScript(script);
		} else{
			Log.w("injectJavaScript(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * show toast on device
	 * @param msg
	 */
	public void showToast(String msg){
		if(core != null) {
			// A toast needs the core's context, so it is skipped without a core, but the message
			// below is still logged in both cases.
			Toast.makeText(core.getContext(),msg, Toast.LENGTH_SHORT).show();
		}
		Log.d("TOASTED MESSAGE: " + msg);
	}
	
	/**
	 * Displays an alert dialog
	 * @param type The type of dialog to display.
	 * @param title The title of the dialog.
	 * @param text The text of the dialog, which can be multiple lines.
	 * @param callbackHandler receives the user's choice
	 */
	public void showDialog(String type, String title, String text, DialogCallbackHandler callbackHandler){
		if(core != null){
			// The handler is passed on unchanged and receives the user's choice later;
			// storePicture depends on this path to ask before storing.
			core.showDialog(type, title, text, callbackHandler);
		} else{
			Log.w("showDialog(): Couldn't instantiate the Core object!");
		}
	}

	/**
	 * Closes an ad.
	 */
	public void adclose(){
		if(core != null){
			// The null argument goes to Core.close unchanged.
			core.close(null);
		} else{
			Log.w("adclose(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Opens the device's native browser with given url.
	 * @param url to be displayed in the device's browser
	 */
	public void adopenbrowser(String url){
		if(core != null){
			core.openBrowser(url);
		} else{
			Log.w("adopenbrowser(): Couldn't instantiate the Core object!");
		}
	}
	/**
	 * Opens the device's Play Store for the given package name.
	 * @param packageName of the app to be displayed
	 */
	public void adappstore(String packageName){
		if(core != null){
			// Unlike the browser call above, opening the store goes through the core's helper
			// rather than the core itself.
			core.getHelper().openPlayStore(packageName);
		} else{
			Log.w("adappstore(): Couldn't instantiate the Core object!");
		}
	}
	
	//map: go to latitude && longitude coordinates
	/**
	 * open default map application from given geo coordinates
	 * @param lat latitude of map place
	 * @param lng longitude of map place
	 */
	public void admaps(String lat, String lng){
		if(core != null){
			// Latitude and longitude are passed on as strings without parsing or range checks
			// here.
			core.getHelper().openGoogleMaps(lat,lng);
		} else{
			Log.w("admaps(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Overload for a free-form address instead of coordinates, sent to the helper's matching
	 * overload.
	 */
	public void admaps(String address){
		if(core != null){
			core.getHelper().openGoogleMaps(address);
		} else{
			Log.w("admaps(): Couldn't instantiate the Core object!");
		}
	}
	/**
	 * add contact information to communication directory on device
	 * @param firstname
	 * @param lastname
	 * @param company
	 * @param phone
	 * @param email
	 */
	public boolean adaddcontact(String firstname,String lastname,String company,String phone,String email){
		// Starts false, so a null core or any exception from the helper gives a false result.
		boolean retValue = false;
		
		if(core != null){
			try{
				retValue = core.getHelper().addContact(firstname, lastname, company, phone, email);
			} catch(SecurityException se){
				Log.e("addContact(): adding contact not permitted. SecurityException="+se.getMessage());
			} catch(Exception e){
				Log.e("addContact(): could not add contact. Exception="+e.getMessage());
			}
		} else{
			Log.w("adaddcontact(): Couldn't instantiate the Core object!");
		}
			
		// The toast appears only on success, and showToast checks the core again before using its
		// context.
		if(retValue)
			showToast(MESSAGE_CONTACT_ADDED);
		
		return retValue;
	}
	
	/**
	 * add event to calendar on device
	 * @param calendarEvent
	 */
	public boolean adaddcalendar(CalendarEvent calendarEvent){
		// Stays false on a null core or when addCalendarEvent throws; otherwise it holds whatever
		// the helper returned.
		boolean added = false;
		if(core != null) {
			try {
				added = core.getHelper().addCalendarEvent(calendarEvent);
			} catch (Exception e) {
				Log.e("adaddcalendar(): Exception=" + e.getMessage());
			}
		} else{
			Log.w("adaddcalendar(): Couldn't instantiate the Core object!");
		}
		return added;
	}
	
	/**
	 * Sends an SMS given the phone number and a text.
	 * @param phone number
	 * @param text of sms
	 */
	public boolean adsms(String phone,String text){
		boolean sent = false;
		if(core != null) {
			try {
				core.getHelper().sendSms(phone, text);
				// Set only after sendSms returns without throwing, so true means only that the
				// helper call completed normally.
				sent = true;
			} catch (Exception e) {
				Log.e("adsms(): Exception=" + e.getMessage());
			}
		} else {
			Log.w("adsms(): Couldn't instantiate the Core object!");
		}
		return sent;
	}
	
	/**
	 * Play a video of given path on device
	 * @param url path of video to be played
	 */
	public void playVideo(String url){
		if(core != null){
			core.playVideo(url);
		} else{
			Log.w("playVideo(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Returns the name of the connection type of the device
	 */
	public String getConnectionType() {
		String connectionType;
		if(core != null){
			connectionType = core.getHelper().getConnectionType();
		} else{
			Log.w("getConnectionType(): Couldn't instantiate the Core object!");
			// The enum constant's name is used so the fallback has the same String form as the
			// helper's answer.
			connectionType = ENUM.ConnectionType.UNKNOWN.name();
		}
		return connectionType;
	}
	
	
	/**
	 * Returns the current device rotation       
	 */
	public int getRotation() {
		int rotation;
		if(core != null){
			rotation = core.getHelper().getRotation();
		} else{
			Log.w("getRotation(): Couldn't instantiate the Core object!");
			// Falls back to the natural rotation constant when there is no core.
			rotation = Surface.ROTATION_0;
		}
		return rotation;
	}

	/**
	 * Returns the current device orientation.
	 */
	public int getCurrentOrientation(){
		int orientation; 
		// Needs both the core and its activity; if only the activity is missing, the same core
		// warning is logged. The value is one of the Configuration orientation constants.
		if(core != null && core.getActivity() != null){
			orientation = core.getActivity().getResources().getConfiguration().orientation;
		} else{
			Log.w("getCurrentOrientation(): Couldn't instantiate the Core object!");
			// -2 lies outside the Configuration orientation constants, so callers can tell this
			// failure apart from a real orientation.
			orientation = -2; //-2=critical error
		}
		return orientation;
	}
	
	/**
	 * Returns the version of the Advantage framework
	 */
	public String getVersion(){
		// With a core, the version comes from the static Helper.getVersion with a null argument;
		// without one, the fixed text "2.x" is returned.
		return (core != null)? Helper.getVersion(null) : "2.x";
	}
	
	/**
	 * Returns the build date of the Advantage framework
	 */
	public String getBuildDate(){
		String buildDate;
		if(core != null){
			buildDate = core.getHelper().getBuildDate();
		} else{
			Log.w("getBuildDate(): Couldn't instantiate the Core object!");
			buildDate = "";
		}
		return buildDate;
	}
	
	/**
	 * Sets the current state of the ad.
	 */
	public void setState(ENUM.STATES state){
		if(core != null){
			core.setState(state);
		} else{
			Log.w("setState(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Gets the current state of the ad.
	 */
	public ENUM.STATES getState(){
		ENUM.STATES state;
		if(core != null){
			state = core.getState();
		} else{
			Log.w("getState(): Couldn't instantiate the Core object!");
			// ERROR stands for the state when no core exists to ask.
			state = ENUM.STATES.ERROR;
		}
		
		return state;
	}
	
	/**
	 * Returns the current ad type.
	 */
	public ENUM.AD_TYPES getAdType(){
		ENUM.AD_TYPES adType;
		if(core != null){
			adType = core.getAdType();
		} else{
			Log.w("getAdType(): Couldn't instantiate the Core object!");
			adType = ENUM.AD_TYPES.NONE;
		}
		return adType;
	}
	
	/**
	 * Returns the current ad placement type.
	 */
	public ENUM.PLACEMENT_TYPES getPlacementType(){
		ENUM.PLACEMENT_TYPES placementType;
		if(core != null){
			placementType = core.getPlacementType();
		} else{
			Log.w("getPlacementType(): Couldn't instantiate the Core object!");
			// INLINE is the placement assumed when there is no core to report one.
			placementType = ENUM.PLACEMENT_TYPES.INLINE;
		}
		return placementType;
	}
	
	/**
	 * Sets the expand properties of this ad.
	 */
	public void setExpandProperties(ExpandProperties expandProperties){
		if(core != null){
			core.setExpandProperties(expandProperties);
		} else{
			Log.w("setExpandProperties(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Gets the expand properties of this ad.
	 */
	public ExpandProperties getExpandProperties(){
		ExpandProperties expandProperties;
		if(core != null){
			expandProperties = core.getExpandProperties();
		} else{
			Log.w("getExpandProperties(): Couldn't instantiate the Core object!");
			// A fresh object instead of null, so callers can read its fields without a null check
			// even when the core is missing.
			expandProperties = new ExpandProperties();
		}
		return expandProperties;
	}
	
	/**
	 * Sets the resize properties of this ad.
	 */
	public void setResizeProperties(ResizeProperties resizeProperties){
		if(core != null){
			core.setResizeProperties(resizeProperties);
		} else{
			Log.w("setResizeProperties(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Gets the resize properties of this ad.
	 */
	public ResizeProperties getResizeProperties(){
		ResizeProperties resizeProperties;
		if(core != null){
			resizeProperties = core.getResizeProperties();
		} else{
			Log.w("getResizeProperties(): Couldn't instantiate the Core object!");
			resizeProperties = new ResizeProperties();
		}
		return resizeProperties;
	}
	
	/**
	 * Handles resize off the screen issue.
	 */
	public ResizeProperties handleResizeOffScreen(ResizeProperties resizeProperties){
		// Measures the screen in pixels, so the properties passed in must also be in pixels. The
		// object is changed in place and the same instance is returned. Only the right and bottom
		// edges are checked: a negative offset on entry is left as is.
		Size maxScreenSize = getScreenSize(ENUM.SIZE_MEASURES.PX);
		//NOTE: Measured in PX values!
		
		//part of the ad cannot be off the screen
		
		//--- WIDTH ---
		//make sure requested width isn't bigger than the screen's width
		if(resizeProperties.width > maxScreenSize.width)
			resizeProperties.width = maxScreenSize.width;
		
		//--- HEIGHT ---
		//make sure requested height isn't bigger than the screen's height
		if(resizeProperties.height > maxScreenSize.height)
			resizeProperties.height = maxScreenSize.height;
		
		//--- OFFSET X ---
		//make sure that the ad view does not go over the screen
		if(resizeProperties.offsetX+resizeProperties.width > maxScreenSize.width){
			// Width was already clamped, so the new offsetX equals screen width minus width, which
			// is never negative. Example on a 1080x1920 screen with width 1200 and offsetX 100:
			// width becomes 1080, the sum is 1180, offsetX drops by 100 to 0.
			resizeProperties.offsetX -= (resizeProperties.offsetX+resizeProperties.width) - maxScreenSize.width;
		}
		
		//--- OFFSET Y ---
		//make sure that the ad view does not go over the screen
		if(resizeProperties.offsetY+resizeProperties.height > maxScreenSize.height){
			// Same rule vertically. Height 500 with offsetY 1600 on a 1920 screen: the sum is
			// 2100, so offsetY drops by 180 to 1420, which is 1920 minus 500, and the bottom edge
			// sits exactly on the screen edge.
			resizeProperties.offsetY -= (resizeProperties.offsetY+resizeProperties.height) - maxScreenSize.height;
		}
		
		return resizeProperties;
	}
	
	/**
	 * Sets the orientation properties of this ad.
	 */
	public void setOrientationProperties(OrientationProperties orientationProperties){
		if(core != null){
			core.setOrientationProperties(orientationProperties);
		} else{
			Log.w("setOrientationProperties(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Gets the orientation properties of this ad.
	 */
	public OrientationProperties getOrientationProperties(){
		OrientationProperties orientationProperties;
		if(core != null){
			orientationProperties = core.getOrientationProperties();
		} else{
			Log.w("getOrientationProperties(): Couldn't instantiate the Core object!");
			orientationProperties = new OrientationProperties();
		}
		return orientationProperties;
	}
	
	/**
	 * Sets the requested activity orientation constant.
	 * @param activityInfo an ActivityInfo screen orientation constant
	 */
	public void SetRequestedOrientation(int activityInfo){
		if(core != null){
			// The ActivityInfo constant is passed through without validation.
			core.setRequestedOrientation(activityInfo);
		} else{
			Log.w("SetRequestedOrientation(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Returns the current requested orientation.
	 * @see ActivityInfo
	 */
	public int getCurrentRequestedOrientation(){
		int requestedOrientation;
		if(core != null){
			requestedOrientation = core.getRequestedOrientation();
		} else{
			Log.w("getCurrentRequestedOrientation(): Couldn't instantiate the Core object!");
			// The same -2 marker as getCurrentOrientation, outside the ActivityInfo orientation
			// constants.
			requestedOrientation = -2; //-2=critical error
		}
		return requestedOrientation;
	}
	
	/**
	 * Tells the ad to use a non-default close button.
	 */
	public void useCustomClose(boolean use){
		if(core != null) {
			core.setUseCustomClose(use);
		} else{
			Log.w("useCustomClose(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Shows the close area.
	 */
	public void showCloseArea(){
		if(core != null){
			// The close area returned by the core is used without a null check.
			core.getCloseArea().showCloseArea();
		} else{
			Log.w("showCloseArea(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Hides the close area.
	 */
	public void hideCloseArea(){
		if(core != null){
			core.getCloseArea().hideCloseArea();
		} else{
			Log.w("hideCloseArea(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Show expanded ad.
	 */
	public void expand(){
		if(core != null){
			core.expand();
		} else{
			Log.w("expand(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Show expanded ad from URL.
	 */
	public void expand(String url){
		if(core != null){
			core.expand(url);
		} else{
			Log.w("expand(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Show expanded ad from resize properties.
	 */
	public void resize(){
		if(core != null){
			core.resize();
		} else{
			Log.w("resize(): Couldn't instantiate the Core object!");
		}
	}
	/**
	 * Update X,Y position of the expanded view.
	 * @param offsetX in pixels
	 * @param offsetY in pixels
	 */
	public void updateExpandedViewPosition(final int offsetX, final int offsetY){
		if(core != null){
			core.updateExpandedViewPosition(offsetX, offsetY);
		} else{
			Log.w("updateExpandedViewPosition(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Returns a Size object with the maximum screen size, width/height in PX or DIP.
	 */
	public Size getMaxScreenSize(ENUM.SIZE_MEASURES measures){
		
		// Starts as an empty Size, so a missing core returns it. The core's activity is passed
		// along for the helper to measure against.
		Size size = new Size();
		
		if(core != null) {
			size = core.getHelper().getMaxScreenSize(measures, core.getActivity());
		} else{
			Log.w("getMaxScreenSize(): Couldn't instantiate the Core object!");
		}
		return size;
	}
	/**
	 * Returns a Size object with the screen size, width/height in PX or DIP.
	 */
	public Size getScreenSize(ENUM.SIZE_MEASURES measures){
		Size screenSize;
		if(core != null){
			screenSize = core.getHelper().getScreenSize(measures);
		} else{
			Log.w("getScreenSize(): Couldn't instantiate the Core object!");
			screenSize = new Size();
		}
		return screenSize;
	}
	
	/**
	 * Returns the logical density of the display.
	 * @return the logical density of the display (pixel/dip).
	 * This is the value which you can use to convert dp to px and vice versa
	 */
	public float getDensity(){
		float density;
		if(core != null){
			density = core.getHelper().getDensity();
		} else{
			Log.w("getDensity(): Couldn't instantiate the Core object!");
			density = 1;
		}
		return density;
	}
	
	/**
	 * Returns the size of the ad view itself, NOT the ad web view!
	 */
	public Size getContainerSize(ENUM.SIZE_MEASURES measures){
		Size size;
		if(core != null){
			// The factor is 1 for PX and the display density otherwise. Example: a core 721 px
			// wide at density 2.0 gives 360.5, and the int cast truncates it to 360 DIP.
			float factor = (measures == ENUM.SIZE_MEASURES.PX)? 1 : getDensity();
            size = new Size((int)(core.getWidth()/factor), (int)(core.getHeight()/factor));
		} else{
			Log.w("getContainerSize(): Couldn't instantiate the Core object!");
			size = new Size();
		}
		return size;
	}
	
	/**
	 * Returns current top-left coordinates of the active webview.
	 */
	public Point getCurrentAdViewPoint(ENUM.SIZE_MEASURES measures){
		Point point;
		if(core != null){
			int[] location = new int[2];
			float factor = (measures == ENUM.SIZE_MEASURES.PX)? 1 : getDensity();
			// Fills location with the active web view's x and y in window coordinates before the
			// density division below.
			core.getActiveWebView().getLocationInWindow(location);
            point = new Point((int)(location[0]/factor), (int)(location[1]/factor));
		} else{
			Log.w("getCurrentAdViewPoint(): Couldn't instantiate the Core object!");
			point = new Point();
		}
		return point;
	}
	
	/**
	 * Returns the location of the ad container in the window.
	 */
	public Point getDefaultContainerPoint(ENUM.SIZE_MEASURES measures){
		Point point;
		if(core != null){
			int[] location = new int[2];
			float factor = (measures == ENUM.SIZE_MEASURES.PX)? 1 : getDensity();
			// Uses the core view's own window position, not a web view's, so it can differ from
			// getCurrentAdViewPoint once the web view moves.
			core.getLocationInWindow(location);
            point = new Point((int)(location[0]/factor), (int)(location[1]/factor));
		} else{
			Log.w("getDefaultContainerPoint(): Couldn't instantiate the Core object!");
			point = new Point();
		}
		return point;
	}
	
	/**
	 * Returns the size of the ad web view itself.
	 */
	public Size getAdWebViewSize(ENUM.SIZE_MEASURES measures){
		Size size;
		if(core != null){
			size = core.getActiveAdWebViewSize(measures);
		} else{
			Log.w("getAdWebViewSize(): Couldn't instantiate the Core object!");
			size = new Size();
		}
		return size;
	}
	
	/**
	 * Returns the position of the active ad web view relative to its parent container.
	 */
	public Point getCurrentAdWebViewPoint(ENUM.SIZE_MEASURES measures){
		Point point;
		if(core != null){
			float factor = (measures == ENUM.SIZE_MEASURES.PX)? 1 : getDensity();
            // getLeft and getTop are relative to the parent view, unlike the window coordinates
            // used by the two methods above.
            point = new Point((int)(core.getActiveWebView().getLeft()/factor), (int)(core.getActiveWebView().getTop()/factor));
		} else{
			Log.w("getCurrentAdWebViewPoint(): Couldn't instantiate the Core object!");
			point = new Point();
		}
		return point;
	}
	
	/**
	 * Returns the default location of the ad web view.
	 */
	public Point getDefaultAdWebViewPoint(ENUM.SIZE_MEASURES measures){
		Point point;
		if(core != null){
			float factor = (measures == ENUM.SIZE_MEASURES.PX)? 1 : getDensity();
            // Reads the core's default ad web view rather than the active one, so the two points
            // differ when another web view is active.
            point = new Point((int)(core.getAdWebView().getLeft()/factor), (int)(core.getAdWebView().getTop()/factor));
		} else{
			Log.w("getDefaultAdWebViewPoint(): Couldn't instantiate the Core object!");
			point = new Point();
		}
		return point;
	}
	
	/**
	 * Returns if the ad web view is visible or not.
	 */
	public boolean isAdWebViewVisible(){
		// Starts as INVISIBLE so a missing core yields false; GONE also yields false, because only
		// VISIBLE counts.
		int visibility = View.INVISIBLE;
		if(core != null){
			visibility = core.getAdWebView().getVisibility();
		} else{
			Log.w("isAdWebViewVisible(): Couldn't instantiate the Core object!");
		}
		return (visibility == View.VISIBLE);
	}
	
	/**
	 * Returns if the ad view is visible or not.
	 */
	public boolean isViewable(){
		boolean viewable = false; //default is false
		if(core != null){
			// Checks only this view's own visibility flag, not whether its ancestors or window are
			// shown.
			if(core.getVisibility() == View.VISIBLE)
				viewable = true;
		} else{
			Log.w("isViewable(): Couldn't instantiate the Core object!");
		}
		return viewable;
	}
	
	/**
	 * Returns the features that are permitted and supported.
	 */
	public PermittedAndSupportedFeatures getPermittedAndSupportedFeatures(){
		// Unlike most getters here, a missing core gives null rather than an empty object, so
		// callers must check for null.
		PermittedAndSupportedFeatures permittedAndSupportedFeatures = null;
		if(core != null){
			permittedAndSupportedFeatures = core.getHelper().getPermittedAndSupportedFeatures();
		} else{
			Log.w("getPermittedAndSupportedFeatures(): Couldn't instantiate the Core object!");
		}
		return permittedAndSupportedFeatures;
	}

	public void storePicture(final String uri){
		
		// A missing core is checked before the uri, so with no core an empty uri is not reported
		// as invalid.
		if(core == null){
			Log.w("Couldn't instantiate the Core object!");
		} else if(!TextUtils.isEmpty(uri)){
			// The handler keeps the final uri and the core field, and does the storing only when
			// the user answers positively.
			DialogCallbackHandler callbackHandler = new DialogCallbackHandler(){
				private static final long serialVersionUID = 1L;
				
				@Override
				public void onPositive() {
					Log.l("storePicture(): onPositive()");
					// The helper's boolean result decides between the success log and the error
					// log; nothing is returned to the caller of storePicture.
					if(core.getHelper().storePicture(uri)){
						Log.i("storePicture(): picture stored. uri="+uri);
					} else{
						Log.e("storePicture(): could not store picture. uri="+uri);
					}
				}

				@Override
				public void onNegative() {
					Log.l("storePicture(): onNegative()");
					// A negative answer only logs; nothing is stored.
					Log.i("storePicture(): picture not stored due to user action. uri="+uri);
				}

				@Override
				public void onNeutral() {
					Log.l("storePicture(): onNeutral()");
				}
			};
			// The "posneg" type asks for a positive/negative choice; the CRLF pairs put a blank
			// line between the question and the uri.
			showDialog("posneg", "Store Picture", "Do you want to store this picture to local photo gallery? \r\n\r\nURI: "+uri, callbackHandler);
		} else{
			// Reached for a null or empty uri; no dialog is shown.
			Log.e("storePicture(): invalid picture uri.");
		}
	}
	
	public void startParallax(){
		if(core != null){
			core.startParallax();
		} else{
			Log.w("startParallax(): Couldn't instantiate the Core object!");
		}
	}
	
	public void stopParallax(){
		if(core != null){
			core.stopParallax();
		} else{
			Log.w("stopParallax(): Couldn't instantiate the Core object!");
		}
	}
	
	/**
	 * Sets the height of the ad.
	 */
	public void setAdHeight(String height){
		try{
			// TextUtils.isEmpty also covers null. A non-numeric value such as "100px" makes
			// parseInt throw, which is caught below, and the height stays unchanged.
			if(!TextUtils.isEmpty(height) && core != null){
				core.setHeight(Integer.parseInt(height));
			}
		} catch(Exception ex){
			Log.e("setAdHeight(): "+ex.getMessage());
		}
	}
	
	/**
	 * Broadcasts the given message.
	 */
	public void broadcast(String message){
		try{
			// A null or empty message is dropped silently, without the warning the other methods
			// log.
			if(!TextUtils.isEmpty(message) && core != null){
				core.broadcast(message);
			}
		} catch(Exception ex){
			Log.e("broadcast(): "+ex.getMessage());
		}
	}
	
	/**
	 * Converts a key=value&key=value properties string to a hashmap.
	 */
	public HashMap<String, String> getHashMapFromPropertiesString(String properties){
		HashMap<String, String> hashMap;
		if(core != null){
			hashMap = core.getHelper().getHashMapFromPropertiesString(properties);
		} else{
			Log.w("getHashMapFromPropertiesString(): Couldn't instantiate the Core object!");
			hashMap = new HashMap<String, String>();
		}
		return hashMap;
	}
	
	/**
	 * Returns a string in the form of a successful callback script for JavaScript.
	 */
	public String createCallbackOnSuccess(String nativeCallbackName, Object result){
		String callback;
		if(core != null){
			callback = core.getHelper().createCallbackOnSuccess(nativeCallbackName, result);
		} else{
			Log.w("createCallbackOnSuccess(): Couldn't instantiate the Core object!");
			// A missing core gives null instead of a script, so the result must be checked before
			// it is injected.
			callback = null;
		}
		return callback;
	}
	
	/**
	 * Returns a string in the form of an error callback script for JavaScript.
	 */
	public String createCallbackOnError(String nativeCallbackName, String error, int errorCode){
		String callback;
		if(core != null){
			// The helper takes the error code before the message, the reverse of this method's
			// parameter order.
			callback = core.getHelper().createCallbackOnError(nativeCallbackName, errorCode, error);
		} else{
			Log.w("createCallbackOnError(): Couldn't instantiate the Core object!");
			callback = null;
		}
		return callback;
	}
	
	/**
	 * A JSONException from the helper's parsing reaches the caller; with no core nothing is parsed
	 * and an empty map is returned.
	 */
	public HashMap<String,String> convertToOptionsList(String startOptions) throws JSONException{
		HashMap<String,String> optionsList;
		if(core != null){
			optionsList = core.getHelper().convertToOptionsList(startOptions);
		} else{
			Log.w("convertToOptionsList(): Couldn't instantiate the Core object!");
			optionsList = new HashMap<String,String>();
		}
		return optionsList;
	}
	
	public JSONObject parseJSON(String jsonData){
		// Needs no core: it calls the static Helper method directly, so it works even when core is
		// null.
		return Helper.parseJSON(jsonData);
	}
	
	//---------------------------- GeoLocation ----------------------------
	/**
     * Starts listening for geolocation updates.
     * @param dispatchFrequency
     * @param enableHighAccuracy
     * @param timeout
     * @param maximumAge
     * @param geoLocationResultHandler
     */
    public void startGeoLocation(int dispatchFrequency, boolean enableHighAccuracy, int timeout, int maximumAge, SensorResultHandler geoLocationResultHandler){
    	
    	if(core != null){
    		// All four tuning values and the handler are passed on unchanged; the handler receives
    		// the location results.
    		core.getHelper().startGeoLocation(dispatchFrequency, enableHighAccuracy, timeout, maximumAge, geoLocationResultHandler);
    	}else{
			Log.w("startGeoLocation(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startCompass(SensorResultHandler compassResultHandler){
    	if(core != null) {
    		// Each start call here has a matching stop method below, and all of them go through
    		// the same helper.
    		core.getHelper().startCompass(compassResultHandler);
    	} else {
			Log.w("startCompass(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startAcceleration(SensorResultHandler accelerationResultHandler){
    	if(core != null) {
    		core.getHelper().startAcceleration(accelerationResultHandler);
    	} else {
			Log.w("startAcceleration(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startGyro(SensorResultHandler gyroResultHandler){
    	if(core != null) {
    		core.getHelper().startGyro(gyroResultHandler);
    	} else {
			Log.w("startGyro(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startLightSensor(SensorResultHandler lightResultHandler){
    	if(core != null) {
    		core.getHelper().startLightSensor(lightResultHandler);
    	} else {
			Log.w("startLightSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startPressureSensor(SensorResultHandler pressureResultHandler){
    	if(core != null) {
    		core.getHelper().startPressureSensor(pressureResultHandler);
    	} else {
			Log.w("startPressureSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startTemperatureSensor(SensorResultHandler temperatureResultHandler){
    	if(core != null) {
    		core.getHelper().startTemperatureSensor(temperatureResultHandler);
    	} else {
			Log.w("startTemperatureSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startHumiditySensor(SensorResultHandler humidityResultHandler){
    	if(core != null) {
    		core.getHelper().startHumiditySensor(humidityResultHandler);
    	} else {
			Log.w("startHumiditySensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startStepCounterSensor(SensorResultHandler pedometerResultHandler){
    	if(core != null) {
    		core.getHelper().startStepCounterSensor(pedometerResultHandler);
    	} else {
			Log.w("startStepCounterSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void startProximitySensor(SensorResultHandler proximityResultHandler){
    	if(core != null) {
    		core.getHelper().startProximitySensor(proximityResultHandler);
    	} else {
			Log.w("startProximitySensor(): Couldn't instantiate the Core object!");
		}
    }
    
    /**
     * Stops listening for geolocation updates.
     */
    public void stopGeoLocation(){
    	if(core != null){
    		// Stops through the helper; with no core it only logs, since nothing could have been
    		// started.
    		core.getHelper().stopGeoLocation();
    	}else{
			Log.w("stopGeoLocation(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopCompass(){
    	if(core != null){
    		core.getHelper().stopCompass();
    	}else{
			Log.w("stopCompass(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopAcceleration(){
    	if(core != null){
    		core.getHelper().stopAcceleration();
    	}else{
			Log.w("stopAcceleration(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopGyro(){
    	if(core != null){
    		core.getHelper().stopGyro();
    	}else{
			Log.w("stopGyro(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopLightSensor(){
    	if(core != null){
    		core.getHelper().stopLightSensor();
    	}else{
			Log.w("stopLightSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopPressureSensor(){
    	if(core != null){
    		core.getHelper().stopPressureSensor();
    	}else{
			Log.w("stopPressureSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopTemperatureSensor(){
    	if(core != null){
    		core.getHelper().stopTemperatureSensor();
    	}else{
			Log.w("stopTemperatureSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopHumiditySensor(){
    	if(core != null){
    		core.getHelper().stopHumiditySensor();
    	}else{
			Log.w("stopHumiditySensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopProximitySensor(){
    	if(core != null){
    		core.getHelper().stopProximitySensor();
    	}else{
			Log.w("stopProximitySensor(): Couldn't instantiate the Core object!");
		}
    }
    
    public void stopStepCounterSensor(){
    	if(core != null){
    		core.getHelper().stopStepCounterSensor();
    	}else{
			Log.w("stopStepCounterSensor(): Couldn't instantiate the Core object!");
		}
    }
    
    //---------------------------- Notify ----------------------------
    public void notify(Object object){
    	if(core != null) {
    		// Forwards any object to the core; what it accepts is decided by Core.notify.
    		core.notify(object);
    	} else {
			Log.w("notify(): Couldn't instantiate the Core object!");
		}
    }
    
    
    public void onError(String errorData){
    	// The error text is passed on unchanged; without a core it is only logged as a warning.
    	if(core != null)
    		core.onError(errorData);
    	else
			Log.w("onError(): Couldn't instantiate the Core object!");
    }
    
    //---------------------------- Utility Conversions ----------------------------
    public int convertToPixel(int dpiValue) {
		int pixelValue = dpiValue;
		try {
			// There is no core null check; a NullPointerException here is swallowed by the empty
			// catch, and the input comes back unchanged.
			Resources r = core.getContext().getResources();
			// applyDimension multiplies by the display density and the cast truncates: 15 dp at
			// density 1.5 is 22.5, returned as 22 px.
			pixelValue = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dpiValue, r.getDisplayMetrics()
			);
		}catch (Exception e) {
				
		}
		return pixelValue;
	}
    
    public int convertToDpi(int pixelValue) {
		int dpiValue = pixelValue;
		try {
			Resources r = core.getContext().getResources();
			// Divides by density and truncates: 100 px at density 1.5 is 66.67, returned as 66.
			// Any exception, including a null core, returns the input unchanged.
			dpiValue = (int)(pixelValue / r.getDisplayMetrics().density);
		}catch (Exception e) {
			
		}
		return dpiValue;
	}

    /**
     * 
     * @return the battery status
     */
    public BatteryStatus getBatteryStatus(){
    	BatteryStatus status;
    	if(core != null) {
    		status = core.getHelper().getBatteryStatus();
    	} else {
			Log.w("getBatteryStatus(): Couldn't instantiate the Core object!");
			// An empty status object instead of null, so callers can read it without a null check.
			status = new BatteryStatus();
		}
    	return status;
    }
}
