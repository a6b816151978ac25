/*
 * Dispatches commands sent from the ad's HTML/JavaScript page to native actions and sends results
 * back to the page as injected JavaScript. handleCommand maps a command name to an internal enum
 * and calls one do* method, which reads string parameters from the map and calls the parent
 * plugin's toolbox. Commands that arrive before the toolbox exists are held in commandQueue and
 * replayed by init once it is set. Query and sensor commands take an onSuccess (and for sensors an
 * onError) JavaScript template, replace each "%@" in it with the string the toolbox builds from
 * the result, and inject it. State, activity and visibility change callbacks all go through
 * setViewable, which stops every sensor listener when the ad becomes invisible and fires a visible
 * or invisible event to the page.
 */
package com.galvovik.advantage;

import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.Acceleration;
import com.galvovik.advantage.models.BatteryStatus;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.Compass;
import com.galvovik.advantage.models.Connection;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.GeoLocation;
import com.galvovik.advantage.models.Gyro;
import com.galvovik.advantage.models.Humidity;
import com.galvovik.advantage.models.Light;
import com.galvovik.advantage.models.NativeFeatures;
import com.galvovik.advantage.models.Pedometer;
import com.galvovik.advantage.models.Pressure;
import com.galvovik.advantage.models.Proximity;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Rotation;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.Temperature;
import com.galvovik.advantage.models.Version;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * PluginFunctions class
 * this class handles the specific commands received from the Advantage HTML document.
 *
 */
class AdvantagePluginFunctions extends PluginFunctions
{
	/** Internal enumeration */
	private enum ADVANTAGE_COMMANDS
	{
		/**
		 * Each constant needs at least one HTML command name in convertCommandStringToEnum and one
		 * case in handleCommand's switch. A name with no mapping is logged as unknown; a constant
		 * with no switch case is dispatched to nothing and handleCommand returns false.
		 */
		OPEN, CLOSE, OPEN_BROWSER, OPEN_MAPS, ADD_CALENDAR, ADD_CONTACT, SEND_SMS, PLAY_VIDEO, 
		RESIZE, USE_CUSTOME_CLOSE, GET_VERSION, GET_CONNECTION,GET_ROTATION, GET_WEBVIEWDIMENSION, 
		GET_SUPPORTEDFEATURES, GET_ACCE, STOP_ACCE, GET_GYRO, STOP_GYRO, GET_COMPASS, STOP_COMPASS,
		GET_GEOLOCATION, STOP_GEOLOCATION, GET_MAXWEBVIEWDIMENSION, STORE_PICTURE,GET_LIGHT, STOP_LIGHT, 
		GET_PRESSURE, STOP_PRESSURE, GET_STEP_COUNTER, STOP_STEP_COUNTER, GET_PROXIMITY,
		STOP_PROXIMITY, OPEN_PLAY_STORE, START_PARALLAX, STOP_PARALLAX, GET_TEMPERATURE, 
		STOP_TEMPERATURE, GET_HUMIDITY, STOP_HUMIDITY, GET_BATTERY_STATE, SET_AD_HEIGHT, BROADCAST
	};

	/** Internal command queue */
	Map<String, HashMap<String, String>> commandQueue = new HashMap<String, HashMap<String, String>>();

	/** Converts the command string into a command enum */
	private ADVANTAGE_COMMANDS convertCommandStringToEnum(String command) {
		// Maps the HTML command name to its enum, case-sensitively. Both "adopenbrowser" and
		// "adopensafari" map to OPEN_BROWSER, and any other name gives null. A null command throws
		// NullPointerException because equals is called on it.
		return  (command.equals("adopen") ? ADVANTAGE_COMMANDS.OPEN      :
				(command.equals("adclose") ? ADVANTAGE_COMMANDS.CLOSE     :
				((command.equals("adopenbrowser") || command.equals("adopensafari")) ? ADVANTAGE_COMMANDS.OPEN_BROWSER    :
				(command.equals("admaps") ? ADVANTAGE_COMMANDS.OPEN_MAPS  :
				(command.equals("adaddcalendar") ? ADVANTAGE_COMMANDS.ADD_CALENDAR   :
				(command.equals("adaddcontact") ? ADVANTAGE_COMMANDS.ADD_CONTACT   :
				(command.equals("adsms") ? ADVANTAGE_COMMANDS.SEND_SMS :
				(command.equals("adopenvideo") ? ADVANTAGE_COMMANDS.PLAY_VIDEO :
				(command.equals("adresize") ? ADVANTAGE_COMMANDS.RESIZE :
				(command.equals("usecustomclose") ? ADVANTAGE_COMMANDS.USE_CUSTOME_CLOSE :
				(command.equals("getMaxWebviewDimension") ? ADVANTAGE_COMMANDS.GET_MAXWEBVIEWDIMENSION :
				(command.equals("adstorepicture") ? ADVANTAGE_COMMANDS.STORE_PICTURE :
				(command.equals("getVersion") ? ADVANTAGE_COMMANDS.GET_VERSION :
				(command.equals("getConnection") ? ADVANTAGE_COMMANDS.GET_CONNECTION :
				(command.equals("getRotation") ? ADVANTAGE_COMMANDS.GET_ROTATION :
				(command.equals("getWebviewDimension") ? ADVANTAGE_COMMANDS.GET_WEBVIEWDIMENSION :
				(command.equals("getSupportedFeatures") ? ADVANTAGE_COMMANDS.GET_SUPPORTEDFEATURES :
				(command.equals("getAcceleration") ? ADVANTAGE_COMMANDS.GET_ACCE :
				(command.equals("stopAcceleration") ? ADVANTAGE_COMMANDS.STOP_ACCE :
				(command.equals("getGyroscope") ? ADVANTAGE_COMMANDS.GET_GYRO :
				(command.equals("stopGyroscope") ? ADVANTAGE_COMMANDS.STOP_GYRO :
				(command.equals("getCompass") ? ADVANTAGE_COMMANDS.GET_COMPASS :
				(command.equals("stopCompass") ? ADVANTAGE_COMMANDS.STOP_COMPASS :
				(command.equals("getGeoLocation") ? ADVANTAGE_COMMANDS.GET_GEOLOCATION :
				(command.equals("stopGeoLocation") ? ADVANTAGE_COMMANDS.STOP_GEOLOCATION :
				(command.equals("getLight") ? ADVANTAGE_COMMANDS.GET_LIGHT :
				(command.equals("stopLight") ? ADVANTAGE_COMMANDS.STOP_LIGHT :
				(command.equals("getPressure") ? ADVANTAGE_COMMANDS.GET_PRESSURE :
				(command.equals("stopPressure") ? ADVANTAGE_COMMANDS.STOP_PRESSURE :
				(command.equals("getTemperature") ? ADVANTAGE_COMMANDS.GET_TEMPERATURE :
				(command.equals("stopTemperature") ? ADVANTAGE_COMMANDS.STOP_TEMPERATURE :
				(command.equals("getHumidity") ? ADVANTAGE_COMMANDS.GET_HUMIDITY :
				(command.equals("stopHumidity") ? ADVANTAGE_COMMANDS.STOP_HUMIDITY :
				(command.equals("getPedometer") ? ADVANTAGE_COMMANDS.GET_STEP_COUNTER :
				(command.equals("stopPedometer") ? ADVANTAGE_COMMANDS.STOP_STEP_COUNTER :
				(command.equals("getProximity") ? ADVANTAGE_COMMANDS.GET_PROXIMITY :
				(command.equals("stopProximity") ? ADVANTAGE_COMMANDS.STOP_PROXIMITY :
				(command.equals("adappstore") ? ADVANTAGE_COMMANDS.OPEN_PLAY_STORE :
				(command.equals("activateParallax") ? ADVANTAGE_COMMANDS.START_PARALLAX :
				(command.equals("deactivateParallax") ? ADVANTAGE_COMMANDS.STOP_PARALLAX :
				(command.equals("getBatteryInfo") ? ADVANTAGE_COMMANDS.GET_BATTERY_STATE :
				(command.equals("setAdHeight") ? ADVANTAGE_COMMANDS.SET_AD_HEIGHT :
				(command.equals("broadcast") ? ADVANTAGE_COMMANDS.BROADCAST : null))))
				)))))))))))))))))))))))))))))))))))))));
	}

	/**
	 * Constructor.
	 * 
	 * @param parentPlugin The plugin, this class is working for.
	 */
	AdvantagePluginFunctions( Plugin parentPlugin ) {
		// The toolbox is not available at construction; it arrives through init, and until then
		// handleCommand queues commands instead of running them.
		this.parentPlugin = parentPlugin;
	}

	/**
	 * Receives the toolbox that every other method reaches through parentPlugin.getToolBox(). It
	 * stores the toolbox, moves a still-loading container to DEFAULT, reports any other current
	 * state through onStateChanged, and then replays queued commands.
	 */
	@Override
	protected void init( SharedFunctionality toolBox ) {
		// A null toolbox leaves everything as it was: commands keep being queued and no container
		// state is reported to the page.
		if(toolBox == null) {
			Log.w("AdvantagePluginFunctions.init(): toolBox is null.");
		} else {
			Log.l("AdvantagePluginFunctions.init(): setting SF parentPlugin.getToolBox().");
			parentPlugin.setToolBox( toolBox );

			// Set the initial state based on the loading state of the container:
			// a container that is still loading is switched to the 'default' state.
			if(parentPlugin.getToolBox().getState().equals(ENUM.STATES.LOADING)) {
				// The toolbox state is updated before onStateChanged so later reads of getState
				// see DEFAULT, not LOADING; doResize, for example, only records the web view size
				// when getState returns DEFAULT.
				parentPlugin.getToolBox().setState(ENUM.STATES.DEFAULT);
				onStateChanged(ENUM.STATES.DEFAULT);
			} else {
				// Any non-loading state is replayed so the page gets the matching visible or
				// invisible event; a state without a case in onStateChanged produces no event.
				onStateChanged(parentPlugin.getToolBox().getState());
			}

			// Process command queue if any
			Iterator<Map.Entry<String, HashMap<String, String>>> it = commandQueue.entrySet().iterator();
			// Queued commands run in the HashMap's iteration order, which need not match the order
			// they arrived in. Because the toolbox is now set, handleCommand dispatches them
			// directly instead of queuing them again.
			Map.Entry<String, HashMap<String, String>> item = null;
			while (it.hasNext()) {
				try {
					item = it.next();
					handleCommand( item.getKey(), item.getValue() );
					// Removal runs only after handleCommand returns; if it throws, the exception
					// is swallowed and that entry stays in the queue, to run again on a later init
					// call.
					it.remove();
				} catch(Exception e) {
					// do nothing, we just want to catch any funky error that pops up
				}
			}
		}
	}

	/**
	 * Returns true for every recognized command, whether it ran now or was queued, and false for
	 * an unknown name. Before the toolbox exists the parameters are stored under the command name,
	 * so a repeated command replaces the earlier one's parameters; for example, two getLight calls
	 * before init leave only the later callbacks.
	 */
	@Override
	public boolean handleCommand( String command, HashMap<String, String> params ) {
		boolean handled = false;

		Log.l("AdvantagePluginFunctions.handleCommand():command="+command);

		// Handle specific cases
		ADVANTAGE_COMMANDS commandEnum = convertCommandStringToEnum( command );
		// Unknown names are only logged and never queued, so a misspelled command sent before init
		// is lost, not retried.
		if( commandEnum == null )
			Log.w("handleCommand(): not a valid command match found for \""+command+"\"");
		else if( parentPlugin.getToolBox() == null ) {
			Log.w("AdvantagePluginFunctions.handleCommand(): toolBox is null.");
			// Put command in the queue till the toolbox is available
			commandQueue.put(command, params);
			// Queued commands count as handled even though they have not run yet.
			handled = true;
		} else {
			switch( commandEnum ) {
			case OPEN:              doOpen( params );                                   handled = true;  break;
			case CLOSE:             doClose();                                          handled = true;  break;
			case OPEN_BROWSER:      doOpenBrowser( params );                            handled = true;  break;
			case OPEN_MAPS:         doOpenMaps( params );                               handled = true;  break;
			case ADD_CALENDAR:      doAddCalendar( params );                            handled = true;  break;
			case ADD_CONTACT:       doAddContact( params );                             handled = true;  break;
			case SEND_SMS:          doSendSms( params );                                handled = true;  break;
			// Unlike most cases, this one reads params directly, so PLAY_VIDEO needs a non-null
			// map; a missing url key passes null on to playVideo.
			case PLAY_VIDEO:        parentPlugin.getToolBox().playVideo( params.get("url") );  handled = true;  break;
			case RESIZE:            doResize( params );                                 handled = true;  break;
			// Any usecustomclose command turns custom close on; its parameters are ignored, and no
			// command here turns it off again.
			case USE_CUSTOME_CLOSE: parentPlugin.getToolBox().useCustomClose( true );   handled = true;  break;
			case GET_VERSION:       doGetVersion( params );                             handled = true;  break;
			case GET_CONNECTION:    doGetConnection( params );                          handled = true;  break;
			case GET_ROTATION:      doGetRotation( params );                            handled = true;  break;
			case GET_WEBVIEWDIMENSION:   doGetWebViewDimension( params );               handled = true;  break;
			case GET_SUPPORTEDFEATURES:  doGetSupportedFeatures( params );              handled = true;  break;
			case GET_ACCE:          doGetAcce( params );                                handled = true;  break;
			case STOP_ACCE:         doStopAcce();                                       handled = true;  break;
			case GET_GYRO:          doGetGyro( params );                                handled = true;  break;
			case STOP_GYRO:         doStopGyro();                                       handled = true;  break;
			case GET_COMPASS:       doGetCompass( params );                             handled = true;  break;
			case STOP_COMPASS:      doStopCompass();                                    handled = true;  break;
			case GET_GEOLOCATION:   doGetGeoLocation( params );                         handled = true;  break;
			case STOP_GEOLOCATION:  doStopGeoLocation();                                handled = true;  break;
			case GET_MAXWEBVIEWDIMENSION:   doGetMaxWebViewDimension( params );         handled = true;  break;
			case STORE_PICTURE:     doStorePicture( params );                           handled = true;  break;
			case GET_LIGHT:         doGetLight( params );                               handled = true;  break;
			case STOP_LIGHT:        doStopLightSensor();                                handled = true;  break;
			case GET_PRESSURE:      doGetPressure( params );                            handled = true;  break;
			case STOP_PRESSURE:     doStopPressureSensor();                             handled = true;  break;
			case GET_STEP_COUNTER:  doGetStepCounter( params );                         handled = true;  break;
			case STOP_STEP_COUNTER: doStopStepCounterSensor();                          handled = true;  break;
			case GET_PROXIMITY:     doGetProximity( params );                           handled = true;  break;
			case STOP_PROXIMITY:    doStopProximitySensor();                            handled = true;  break;
			case OPEN_PLAY_STORE:   doOpenStore( params );                              handled = true;  break;
			case START_PARALLAX:    doStartParallax();                                  handled = true;  break;
			case STOP_PARALLAX:     doStopParallax();                                   handled = true;  break;
			case GET_TEMPERATURE:   doGetTemperature( params );                         handled = true;  break;
			case STOP_TEMPERATURE:  doStopTemperatureSensor();                          handled = true;  break;
			case GET_HUMIDITY:      doGetHumidity( params );                            handled = true;  break;
			case STOP_HUMIDITY:     doStopHumiditySensor();                             handled = true;  break;
			case GET_BATTERY_STATE: doGetBatteryState( params );                        handled = true;  break;
			case SET_AD_HEIGHT:     doSetAdHeight( params );                            handled = true;  break;
			case BROADCAST:         doBroadcast( params );                              handled = true;  break;
			}
		}
		return handled;
	}

	/**
	 * Turns a container state into a visible or invisible event for the page via setViewable.
	 * DEFAULT also fires reset2Default, after the visible event. HIDDEN goes through
	 * setViewable(false), which stops every sensor listener. LOADING has no case and fires
	 * nothing.
	 */
	@Override
	protected void onStateChanged( ENUM.STATES state ) {
		if(parentPlugin.getToolBox()==null) {
			Log.e("onStateChanged: Tool box cannot be NULL.");
		} else {
			boolean visible = false;

			switch(state) {
			case DEFAULT:
				visible = true;
				setViewable(visible, "setState(default)");
				// indicate that the default wrapper size is known
				String js_callback = String.format("ADvantage_fireEvent('%s');", "reset2Default");
				parentPlugin.getToolBox().injectJavaScript(js_callback);
				break;
			case EXPANDED:   visible = true;  setViewable(visible, "setState(expand)");    break;
			case RESIZED:    visible = true;  setViewable(visible, "setState(resize)");    break;
			case HIDDEN:     visible = false; setViewable(visible, "setState(hidden)");    break;
			}
		}
	}

	/**
	 * Size changes produce no event; in this class sizes reach the page only when it asks through
	 * getWebviewDimension or getMaxWebviewDimension.
	 */
	@Override
	protected void onSizeChanged( Size size ) {
	}

	/**
	 * Handle the orientation change events.
	 * 
	 * @param config
	 */
	@Override
	protected void onOrientationChanged(Configuration config) {
		Log.l("onOrientationChanged(): new Orientation= "+config.orientation);
		// config.orientation is read for the log before the toolbox check, so config must be
		// non-null even when no toolbox is set.
		if(parentPlugin.getToolBox()==null) {
			Log.e("ADvantagePluginFunction: Tool box cannot be NULL.");
		} else {
			// position of container has changed with orientation
			// call updateExpandedViewPosition with the new container position
			switch(parentPlugin.getToolBox().getState()) {
			// An expanded view is moved to the default container's current pixel position, so
			// after rotation it follows the container. A modal expand, which doOpen chooses when
			// no width and height were given, is left where it is.
			case EXPANDED:
				// only call if we are not truly a modal ad
				boolean modal = parentPlugin.getToolBox().getExpandProperties().isModal;
				if(!modal)
					parentPlugin.getToolBox().updateExpandedViewPosition(parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).x, parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).y);
				break;
			// A resized view is always moved, because doResize anchors it at the default container
			// point through offsetX and offsetY.
			case RESIZED:
				parentPlugin.getToolBox().updateExpandedViewPosition(parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).x, parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).y);
				break;
			// DEFAULT, HIDDEN and LOADING need no repositioning.
			default:
				break;
			}
		}
	}

	/**
	 * Maps the host activity's lifecycle onto page visibility: RESUME fires visible, and PAUSE
	 * fires invisible and stops every sensor listener. Any other activity state does nothing.
	 * There is no toolbox check here because setViewable performs it.
	 */
	@Override
	protected void onActivityStateChanged( Advantage.ActivityState state ) {
		boolean visible = false;
		switch( state ) {
		case RESUME:    visible = true;   setViewable(visible, "onResume()");                               break;
		case PAUSE:     visible = false;  setViewable(visible, "onPause()");                                break;
		}
	}

	/**
	 * Forwards the raw flag, so a false value stops all sensors just as a pause does.
	 */
	@Override
	protected void onVisibilityChanged(boolean visible) {
		setViewable(visible, "onVisibilityChanged()");
	}

	/**
	 * Sends the ad's visible share to the page as a visibilityEvent. The event name and the
	 * toolbox's serialized result are formatted straight into an ADvantage_fireEvent call; no
	 * page-supplied template is used.
	 */
	@Override
	protected void onVisibilityPercentageChanged(VisibilityResult visibility) {
		if(parentPlugin.getToolBox()==null) {
			Log.e("onVisibilityPercentageChanged: Tool box cannot be NULL.");
		} else {
			// reset percentage out of bounds
			if(visibility.percentage < 0) visibility.percentage = 0;
			if(visibility.percentage > 100) visibility.percentage = 100;
			try {
				String result = parentPlugin.getToolBox().createCallbackOnSuccess( "visibilityEvent", visibility );
				// An empty serialization means nothing is injected, but the percentage is still
				// logged.
				if(!TextUtils.isEmpty(result)) {
					String callBack = String.format("ADvantage_fireEvent('%s',%s);", "visibilityEvent", result);
					parentPlugin.getToolBox().injectJavaScript(callBack);
				}
				Log.l("ADvantagePlugin.onVisibilityPercentageChanged()>"+visibility.percentage+"%");
			} catch(Exception ex) {
				Log.e("onVisibilityPercentageChanged: "+ex.getMessage());
			}
		}
	}


	/**
	 * BEGIN: Advantage Functions
	 */

	/**
	 * Advantage: Handle (commands) and data from the HTML/JavaScript.
	 */
	/**
	 * Advantage: Two-Part Expand.
	 * 
	 * This function is handling the two-part expand mechanism of the
	 * Advantage SDK. It will take the url of the to be display
	 * web page via the parameter <i>url</i>. Without a width and
	 * height the expanded view is modal.
	 * 
	 * @param params Parameter from HTML/JavaScript.
	 */
	private void doOpen( HashMap<String, String> params ) {
		// url is optional in the map. A missing or invalid url stops the expand, but the expand
		// properties built below are stored whatever the url is.
		String expand_url = null;
		int w=0, h=0;

		if(params!=null && params.containsKey("url"))
			expand_url = params.get("url");

		// A null params map or a missing or non-numeric width makes get or parseInt throw, and the
		// catch keeps w at 0. A parsed value is converted to pixels, e.g. width "320" becomes
		// convertToPixel(320).
		try {    
			// Width:  take the requested width or 0 if not defined.
			w = Integer.parseInt(params.get("width"));
			w = parentPlugin.getToolBox().convertToPixel(w);
		} catch(Exception e) { Log.w("doOpen(): no width set."); }
		try {
			// Height: take the requested height or 0 if not defined.
			h = Integer.parseInt(params.get("height"));
			h = parentPlugin.getToolBox().convertToPixel(h);
		} catch(Exception e) { Log.w("doOpen(): no height set."); }

		ExpandProperties ep = new ExpandProperties();
		ep.width = w;
		ep.height = h;
		// Only a missing or zero width and height together gives a modal expand. Width "300" with
		// no height gives w>0 and h=0, so the expand is non-modal with zero height.
		if(w==0 && h==0) {
			// no size given: expand modally
			ep.isModal = true;
		} else {
			ep.isModal = false;
		}
		// The new properties always carry useCustomClose false; onOrientationChanged later reads
		// isModal back from them.
		ep.useCustomClose = false;
		// The ad's current web view size is saved in pixels alongside the requested size.
		ep.webViewSize = parentPlugin.getToolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.PX);
		parentPlugin.getToolBox().setExpandProperties(ep);

		if(expand_url!=null && URLUtil.isValidUrl(expand_url)) {
			// if valid url, than issue expand command to two-part expander
			// turn off visibility while expanding
			setViewable(false, "Two-Part expand");
			parentPlugin.getToolBox().expand(expand_url);
		} else {
			Log.e("doOpen(): invalid url.");
		}
	}

	/**
	 * doClose()
	 */
	private void doClose() {
		// No parameters are read; closing is handed entirely to the toolbox.
		parentPlugin.getToolBox().adclose();
	}

	/**
	 * doOpenBrowser()
	 * @param params
	 */
	private void doOpenBrowser( HashMap<String, String> params ) {
		// Only emptiness is checked here, unlike doOpen, which also validates the url format; any
		// non-empty string is passed to the toolbox.
		String open_url = null;

		if(params!=null && params.containsKey("url"))
			open_url = params.get("url");

		if(!TextUtils.isEmpty(open_url)) {
			parentPlugin.getToolBox().adopenbrowser(open_url);
		} else {
			Log.e("doOpenBrowser(): invalid url.");
		}
	}

	/**
	 * Opens the store page for the package name given as appId; a missing or empty appId is only
	 * logged.
	 */
	private void doOpenStore( HashMap<String, String> params ) {
		String package_name = null;

		if(params!=null && params.containsKey("appId"))
			package_name = params.get("appId");

		if(!TextUtils.isEmpty(package_name)) {
			parentPlugin.getToolBox().adappstore(package_name);
		} else {
			Log.e("doOpenStore(): invalid package name.");
		}
	}

	/**
	 * doAddContact()
	 * @param params
	 */
	private void doAddContact( HashMap<String, String> params ) {
		// Every field is optional: absent keys pass null, and the toolbox decides whether the
		// contact can be added. A false return is only logged, with nothing sent back to the page.
		String firstname = null, lastname = null, company = null, phone = null, email = null;

		if(params!=null && params.containsKey("firstname"))
			firstname = params.get("firstname");

		if(params!=null && params.containsKey("lastname"))
			lastname = params.get("lastname");

		if(params!=null && params.containsKey("company"))
			company = params.get("company");

		if(params!=null && params.containsKey("phone"))
			phone = params.get("phone");

		if(params!=null && params.containsKey("email"))
			email = params.get("email");

		if(!parentPlugin.getToolBox().adaddcontact(firstname, lastname, company, phone, email))
			Log.e("doAddContact(): an (unknown) error occurred.");
	}

	/**
	 * doAddCalendar()
	 * @param params
	 */
	private void doAddCalendar( HashMap<String, String> params ) {
		// Reads seven optional fields. The recurrence value is read from the key spelled
		// "occurence" in the incoming map, while the local variable is spelled occurrence.
		String title = null, date = null, occurrence = null, enddate = null;
		String reminder = null, location = null, timezone = null;

		if(params!=null && params.containsKey("title"))
			title = params.get("title");
		if(params!=null && params.containsKey("date"))
			date = params.get("date");
		if(params!=null && params.containsKey("occurence"))
			occurrence = params.get("occurence");
		if(params!=null && params.containsKey("enddate"))
			enddate = params.get("enddate");
		if(params!=null && params.containsKey("reminder"))
			reminder = params.get("reminder");
		if(params!=null && params.containsKey("location"))
			location = params.get("location");
		if(params!=null && params.containsKey("timezone"))
			timezone = params.get("timezone");

		// Check the entries
		if(title==null || title.equals("undefined")) title="";
		if(date==null || date.equals("undefined")) date="";
		if(occurrence==null || occurrence.equals("undefined")) occurrence="";
		if(enddate==null || enddate.equals("undefined")) enddate="";
		if(reminder==null || reminder.equals("undefined")) reminder="";
		if(location==null || location.equals("undefined")) location="";
		if(timezone==null || timezone.equals("undefined")) timezone="";

		// The second constructor argument is always an empty string.
		CalendarEvent calendarEvent = new CalendarEvent(title, "", date, occurrence, enddate, reminder, location, timezone );
		// Title, start date and occurrence must be non-empty; end date, reminder, location and
		// timezone may stay empty. For example, a title and date with occurence "undefined" fail
		// this check and are only logged.
		if(!calendarEvent.title.equals("") &&
				!calendarEvent.startdate.equals("") &&
				!calendarEvent.occurrence.equals(""))
		{
			// Both outcomes are logged at the same level, and nothing is reported back to the
			// page.
			if(parentPlugin.getToolBox().adaddcalendar(calendarEvent))
				Log.l("doAddCalendar(): opened native Calendar App.");
			else
				Log.l("doAddCalendar(): (unknown) error occurred.");
		} else {
			Log.e("doAddCalendar(): invalid parameter(s).");
		}
	}

	/**
	 * doOpenMaps()
	 * @param params
	 */
	private void doOpenMaps( HashMap<String, String> params ) {
		// Coordinates take precedence: when lat and lng are both present the address is ignored,
		// and a lat without lng falls through to the address branch. Values are passed on as raw
		// strings with no numeric check.
		if(params != null && params.get("lat") != null && params.get("lng") != null) {
			parentPlugin.getToolBox().admaps(params.get("lat"), params.get("lng"));
		} else if(params != null && params.get("address") != null) {
			parentPlugin.getToolBox().admaps(params.get("address"));
		} else {
			Log.e("doOpenMaps(): invalid parameter(s).");
		}
	}

	/**
	 * doSendSms()
	 * @param params
	 */
	private void doSendSms( HashMap<String, String> params ) {
		// The phone number is required and the text is optional; for example, a map with only
		// phone "123" leads to adsms("123", "").
		String sms_phone = null, sms_text = null;

		if(params!=null && params.containsKey("phone"))
			sms_phone = params.get("phone");

		if(params!=null && params.containsKey("text"))
			sms_text = params.get("text");

		sms_phone = (sms_phone!=null ? sms_phone : "");
		sms_text = (sms_text!=null ? sms_text : "");
		if(!sms_phone.equals(""))
			parentPlugin.getToolBox().adsms(sms_phone, sms_text);
		else
			Log.e("doSendSms(): invalid parameter(s).");
	}

	/**
	 * doResize()
	 * @param params
	 */
	private void doResize( HashMap<String, String> params ) {
		// Width and height are parsed as in doOpen: absent, null-map or non-numeric values stay 0,
		// and parsed values are converted to pixels.
		int w = 0, h = 0;

		try {
			w = Integer.parseInt(params.get("width"));
			w = parentPlugin.getToolBox().convertToPixel(w);
		} catch(Exception e) { Log.w("doResize(): no width set."); }
		try {
			h = Integer.parseInt(params.get("height"));
			h = parentPlugin.getToolBox().convertToPixel(h);
		} catch(Exception e) { Log.w("doResize(): no height set."); }


		ResizeProperties rp = new ResizeProperties();
		rp.width = w;
		rp.height = h;
		// The web view size is captured only in DEFAULT state, so a second resize from RESIZED
		// leaves webViewSize at whatever a new ResizeProperties holds instead of recording the
		// resized size.
		if(parentPlugin.getToolBox().getState()==ENUM.STATES.DEFAULT){
			rp.webViewSize = parentPlugin.getToolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.PX);
		}
		// The resized view is pinned to the default container's pixel position with no offscreen
		// placement and the close control at the top right; onOrientationChanged re-anchors it to
		// the same point after rotation.
		rp.allowOffscreen = false;
		Point point = parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX);
		rp.offsetX = point.x;
		rp.offsetY = point.y;
		rp.customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
		parentPlugin.getToolBox().setResizeProperties(rp);
		// resize() takes no arguments, so the properties must be stored first.
		parentPlugin.getToolBox().resize();
	}

	/**
	 * doGetVersion()
	 * @param params
	 */
	private void doGetVersion( HashMap<String, String> params ) {
		// Query commands share one pattern: onSuccess is a JavaScript snippet containing %@, each
		// %@ is replaced with the toolbox's serialized result, and the snippet is injected. For
		// example, onSuccess "cb(%@)" becomes cb(...) with the version data inside. No onError is
		// read, so a missing onSuccess is only logged.
		String onSuccess = null;

		if(params!=null && params.containsKey("onSuccess")) {
			onSuccess = params.get("onSuccess");
		}
		if(!TextUtils.isEmpty(onSuccess)) {
			// The payload combines the toolbox's version and build date.
			Version version = new Version(parentPlugin.getToolBox().getVersion(),parentPlugin.getToolBox().getBuildDate());
			String result = parentPlugin.getToolBox().createCallbackOnSuccess( "getVersion",version );
			if(!TextUtils.isEmpty(result) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onSuccess.replace("%@", result) );
			}
		} else {
			Log.e("doGetVersion(): invalid parameter \"onSuccess\" method.");
		}
	}

	/**
	 * doGetConnection()
	 * @param params
	 */
	private void doGetConnection( HashMap<String, String> params ) {
		String onSuccess = null;

		if(params!=null && params.containsKey("onSuccess")) {
			onSuccess = params.get("onSuccess");
		}
		if(!TextUtils.isEmpty(onSuccess)) {
			// The connection type is read when the request arrives, so each request reports the
			// type at that moment.
			Connection con = new Connection(parentPlugin.getToolBox().getConnectionType());
			String result = parentPlugin.getToolBox().createCallbackOnSuccess( "getConnection",con );
			if(!TextUtils.isEmpty(result) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onSuccess.replace("%@", result) );
			}
		} else {
			Log.e("doGetConnection(): invalid parameter \"onSuccess\" method.");
		}
	}

	/**
	 * Same one-shot pattern as doGetVersion; the rotation is read once per request, and there is
	 * no listener to stop.
	 */
	private void doGetRotation( HashMap<String, String> params ) {
		String onSuccess = null;

		if(params!=null && params.containsKey("onSuccess")) {
			onSuccess = params.get("onSuccess");
		}
		if(!TextUtils.isEmpty(onSuccess)) {
			Rotation rotation = new Rotation(parentPlugin.getToolBox().getRotation());
			String result = parentPlugin.getToolBox().createCallbackOnSuccess( "getRotation", rotation );
			if(!TextUtils.isEmpty(result) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onSuccess.replace("%@", result) );
			}
		} else {
			Log.e("doGetRotation(): invalid parameter \"onSuccess\" method.");
		}
	}

	/**
	 * Sizes go to the page in DIP, whereas doOpen and doResize convert the sizes the page sends
	 * into pixels.
	 */
	private void doGetWebViewDimension( HashMap<String, String> params ) {
		String onSuccess = null;

		if(params!=null && params.containsKey("onSuccess")) {
			onSuccess = params.get("onSuccess");
		}
		if(!TextUtils.isEmpty(onSuccess)) {
			Size size = parentPlugin.getToolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.DIP);
			String result = parentPlugin.getToolBox().createCallbackOnSuccess( "getWebviewDimension",size );
			if(!TextUtils.isEmpty(result) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onSuccess.replace("%@", result) );
			}
		} else {
			Log.e("doGetWebViewDimension(): invalid parameter \"onSuccess\" method.");
		}
	}

	/**
	 * Reports the maximum screen size, not the current web view size, also in DIP.
	 */
	private void doGetMaxWebViewDimension( HashMap<String, String> params ) {
		String onSuccess = null;

		if(params!=null && params.containsKey("onSuccess")) {
			onSuccess = params.get("onSuccess");
		}
		if(!TextUtils.isEmpty(onSuccess)) {
			Size size = parentPlugin.getToolBox().getMaxScreenSize(ENUM.SIZE_MEASURES.DIP);
			String result = parentPlugin.getToolBox().createCallbackOnSuccess( "getMaxWebviewDimension",size );
			if(!TextUtils.isEmpty(result) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onSuccess.replace("%@", result) );
			}
		} else {
			Log.e("doGetMaxWebViewDimension(): invalid parameter \"onSuccess\" method.");
		}
	}

	private void doGetSupportedFeatures( HashMap<String, String> params ) {
		String onSuccess = null;

		if(params!=null && params.containsKey("onSuccess")) {
			onSuccess = params.get("onSuccess");
		}
		// Features are fetched before the callback check; a null result is logged with the same
		// message as a missing onSuccess.
		PermittedAndSupportedFeatures feature = parentPlugin.getToolBox().getPermittedAndSupportedFeatures();
		if(!TextUtils.isEmpty(onSuccess) && feature != null) {
			NativeFeatures nativeFeatures = feature.getFeatures();
			String result = parentPlugin.getToolBox().createCallbackOnSuccess("getSupportedFeatures",nativeFeatures);
			if(!TextUtils.isEmpty(result) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onSuccess.replace("%@", result) );
			}
		} else {
			Log.e("doGetSupportedFeatures(): invalid parameter \"onSuccess\" method.");
		}
	}

	/**
	 * Sensor commands share one pattern: without onSuccess nothing starts, and if onError is given
	 * the page receives an error with code 100. Otherwise the toolbox starts the sensor with a
	 * handler that fills onSuccess's %@ each time the handler's onSuccess runs, and failures reach
	 * onError through triggerSensorError. The listener runs until stopAcceleration,
	 * stopSensorListeners or setViewable(false).
	 */
	private void doGetAcce( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;
		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getAcceleration", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				// onSuccess and onError are reassigned above, so they are not effectively final
				// and the anonymous handler cannot capture them directly.
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startAcceleration(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Acceleration acceleration = (Acceleration)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getAcceleration", acceleration );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									// A result of the wrong type is reported through this
									// handler's own onError, with a code different from the one
									// used when starting fails.
									onError("Result is not an Acceleration object.", 134);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("AccelerationResultHandler.onError()");
								triggerSensorError(errorCallback, "getAcceleration", msg, errorCode);
							}
						});
			} catch(Exception e) {
				// A failure while starting is sent to onError; when onError is empty,
				// triggerSensorError does nothing and the failure is silent.
				triggerSensorError(onError, "getAcceleration", "AccelerationResultHandler: "+e.getMessage(), 135);  
			}
		}
	}

	/**
	 * Stop commands check the toolbox themselves and are safe to repeat; each one stops only its
	 * own sensor.
	 */
	private void doStopAcce() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopAcceleration();
	}

	/**
	 * Same start and callback pattern as doGetAcce, for the gyroscope under the service name
	 * getGyroscope, with its own error codes.
	 */
	private void doGetGyro( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;
		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getGyroscope", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startGyro(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Gyro gyro = (Gyro)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getGyroscope", gyro );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Gyro object.", 144);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("GyroResultHandler.onError()");
								triggerSensorError(errorCallback, "getGyroscope", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getGyroscope", "GyroResultHandler: "+e.getMessage(), 145);  
			}
		}
	}

	private void doStopGyro() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopGyro();
	}

	/**
	 * Same pattern as doGetAcce, delivering Compass results under the service name getCompass.
	 */
	private void doGetCompass( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;
		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getCompass", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startCompass(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Compass compass = (Compass)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getCompass", compass );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Compass object.", 124);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("CompassResultHandler.onError()");
								triggerSensorError(errorCallback, "getCompass", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getCompass", "CompassResultHandler: "+e.getMessage(), 125);  
			}
		}
	}

	private void doStopCompass() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopCompass();
	}

	/**
	 * Same pattern as the other sensors, but the page may also send an options string, which the
	 * toolbox turns into a key/value map. Each option is parsed in its own try, so one bad value
	 * keeps its default without affecting the others.
	 */
	private void doGetGeoLocation( HashMap<String, String> params ) {
		String onSuccess = null, onError = null, options = null;
		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(params!=null && params.containsKey("options"))
			options = params.get("options");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getGeoLocation", "GPS success callback is not defined.", 100);
		} else {
			try {
				HashMap<String, String> optionsList = parentPlugin.getToolBox().convertToOptionsList(options);
				// Defaults apply when an option is absent or cannot be parsed: frequency 0, no
				// high accuracy, timeout 30000 and maximumAge 18000.
				int frequency = 0;
				boolean enableHighAccuracy = false;
				int timeout = 30000;
				int maximumAge = 18000;
				try {
					if(optionsList.containsKey("frequency")) {
						frequency = Integer.parseInt(optionsList.get("frequency"));
						// Frequencies outside 50..5000 fall back to 0, e.g. "20" and "9000" both
						// give 0 while "1000" is kept. timeout and maximumAge have no range check.
						if(frequency<50 || frequency>5000)
							frequency = 0;
					}
				} catch(Exception e) { }
				try {
					// Boolean.parseBoolean never throws; it gives true only for "true" in any
					// letter case and false for anything else, including null.
					if(optionsList.containsKey("enableHighAccuracy"))
						enableHighAccuracy = Boolean.parseBoolean(optionsList.get("enableHighAccuracy"));
				} catch(Exception e) { }
				try {
					if(optionsList.containsKey("timeout"))
						timeout = Integer.parseInt(optionsList.get("timeout"));
				} catch(Exception e) { }
				try {
					if(optionsList.containsKey("maximumAge"))
						maximumAge = Integer.parseInt(optionsList.get("maximumAge"));
				} catch(Exception e) { }
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startGeoLocation(frequency, enableHighAccuracy, timeout, maximumAge, 
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									GeoLocation geoLocation = (GeoLocation)result;
									String location = parentPlugin.getToolBox().createCallbackOnSuccess( "getGeoLocation", geoLocation );
									if(!TextUtils.isEmpty(location))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", location));
								} catch(Exception e) {
									onError("Result is not a GeoLocation object.", 113);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("GeoLocationResultHandler.onError()");
								triggerSensorError(errorCallback, "getGeoLocation", msg, errorCode);
							}
						});
			} catch(JSONException e) {
				// A JSONException from a call in the try is caught before the general Exception,
				// so it reaches the page with its own code.
				triggerSensorError(onError, "getGeoLocation", "GeoLocationResultHandler: "+e.getMessage(), 117);
			} catch(Exception e) {
				triggerSensorError(onError, "getGeoLocation", "GeoLocationResultHandler: "+e.getMessage(), 118);
			}
		}
	}

	private void doStopGeoLocation() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopGeoLocation();
	}

	/**
	 * Same pattern as doGetAcce, delivering Light results under the service name getLight.
	 */
	private void doGetLight( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getLight", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startLightSensor(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Light light = (Light)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getLight", light );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Light object.", 154);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("LightSensorResultHandler.onError()");
								triggerSensorError(errorCallback, "getLight", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getLight", "LightSensorResultHandler" + e.getMessage(), 155);
			}
		}
	}

	private void doStopLightSensor() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopLightSensor();
	}

	/**
	 * Same pattern as doGetAcce, delivering Pressure results under the service name getPressure.
	 */
	private void doGetPressure( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getPressure", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startPressureSensor(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Pressure pressure = (Pressure)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getPressure", pressure );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Pressure object.", 164);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("PressureSensorResultHandler.onError()");
								triggerSensorError(errorCallback, "getPressure", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getPressure", "PressureSensorResultHandler:"+e.getMessage(), 165);
			}
		}
	}

	private void doStopPressureSensor() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopPressureSensor();
	}

	/**
	 * Same pattern as doGetAcce, delivering Temperature results under the service name
	 * getTemperature.
	 */
	private void doGetTemperature( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getTemperature", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startTemperatureSensor(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Temperature temperature = (Temperature)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getTemperature", temperature );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Temperature object.", 194);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("TemperatureSensorResultHandler.onError()");
								triggerSensorError(errorCallback, "getTemperature", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getTemperature", "TemperatureSensorResultHandler:"+e.getMessage(), 195);
			}
		}
	}

	private void doStopTemperatureSensor() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopTemperatureSensor();
	}

	/**
	 * Same pattern as doGetAcce, delivering Humidity results under the service name getHumidity.
	 */
	private void doGetHumidity( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getHumidity", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startHumiditySensor(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Humidity humidity = (Humidity)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getHumidity", humidity );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Humidity object.", 204);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("HumiditySensorResultHandler.onError()");
								triggerSensorError(errorCallback, "getHumidity", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getHumidity", "HumiditySensorResultHandler:"+e.getMessage(), 205);
			}
		}
	}

	private void doStopHumiditySensor() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopHumiditySensor();
	}

	/**
	 * The page names this sensor getPedometer and receives Pedometer results, while the toolbox
	 * calls are named for the step counter sensor.
	 */
	private void doGetStepCounter( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getPedometer", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startStepCounterSensor(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Pedometer pedometer = (Pedometer)result;
									String steps = parentPlugin.getToolBox().createCallbackOnSuccess( "getPedometer", pedometer );
									if(!TextUtils.isEmpty(steps))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", steps));
								} catch(Exception e) {
									onError("Result is not a Pedometer object.", 174);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("StepCounterSensorResultHandler.onError()");
								triggerSensorError(errorCallback, "getPedometer", msg, errorCode);
							}
						});
			} catch(Exception e) {
				// This error carries only the exception message, without the handler-name prefix
				// that most other sensors add.
				triggerSensorError(onError, "getPedometer", e.getMessage(), 175);
			}
		}
	}

	private void doStopStepCounterSensor() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopStepCounterSensor();
	}

	/**
	 * Same pattern as doGetAcce, delivering Proximity results under the service name getProximity.
	 */
	private void doGetProximity( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");
		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getProximity", "Sensor's success callback is not defined.", 100);
		} else {
			try {
				final String successCallback = onSuccess;
				final String errorCallback = onError;
				parentPlugin.getToolBox().startProximitySensor(
						new SensorResultHandler() {
							public void onSuccess(Object result) {
								try {
									Proximity proximity = (Proximity)result;
									String values = parentPlugin.getToolBox().createCallbackOnSuccess( "getProximity", proximity );
									if(!TextUtils.isEmpty(values))
										parentPlugin.getToolBox().injectJavaScript(successCallback.replace("%@", values));
								} catch(Exception e) {
									onError("Result is not a Proximity object.", 184);
								}
							}

							public void onError(String msg, int errorCode) {
								Log.l("ProximitySensorResultHandler.onError()");
								triggerSensorError(errorCallback, "getProximity", msg, errorCode);
							}
						});
			} catch(Exception e) {
				triggerSensorError(onError, "getProximity", e.getMessage(), 185);
			}
		}
	}

	private void doStopProximitySensor() {
		if(parentPlugin.getToolBox() != null)
			parentPlugin.getToolBox().stopProximitySensor();
	}

	/**
	 * Builds an error payload from service, message and code, and injects onError with each %@
	 * replaced by it. An empty onError makes it return before building anything, so callers may
	 * pass a missing callback unchanged. It is protected, so subclasses can report errors the same
	 * way.
	 */
	protected void triggerSensorError(String onError, String service, String msg, int errorCode) {
		if(!TextUtils.isEmpty(onError)) {
			String error = parentPlugin.getToolBox().createCallbackOnError( service, msg, errorCode );
			if(!TextUtils.isEmpty(error) && parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().injectJavaScript( onError.replace("%@", error) );
			}
		}
	}

	/**
	 * Stops all ten sensor listeners this class can start, in a fixed order; parallax is not among
	 * them. The stops share one try, so an exception from one skips those after it, e.g. a
	 * throwing stopCompass leaves the light through proximity listeners running, and the exception
	 * is swallowed.
	 */
	private void stopSensorListeners() {
		try {
			if(parentPlugin.getToolBox()!=null) {
				parentPlugin.getToolBox().stopGeoLocation();
				parentPlugin.getToolBox().stopGyro();
				parentPlugin.getToolBox().stopAcceleration();
				parentPlugin.getToolBox().stopCompass();
				parentPlugin.getToolBox().stopLightSensor();
				parentPlugin.getToolBox().stopPressureSensor();
				parentPlugin.getToolBox().stopTemperatureSensor();
				parentPlugin.getToolBox().stopHumiditySensor();
				parentPlugin.getToolBox().stopStepCounterSensor();
				parentPlugin.getToolBox().stopProximitySensor();
			}
		} catch(Exception e) { }
	}

	/**
	 * A missing url is passed on as null; checking it is left to storePicture.
	 */
	private void doStorePicture( HashMap<String, String> params ) {
		if(parentPlugin.getToolBox()!=null) {
			String url = null;
			if(params!=null && params.containsKey("url"))
				url = params.get("url");

			parentPlugin.getToolBox().storePicture(url);
		}
	}

	/**
	 * Parallax has no callbacks and is not stopped by setViewable(false); in this class only
	 * deactivateParallax stops it.
	 */
	private void doStartParallax() {
		if(parentPlugin.getToolBox() != null) {
			parentPlugin.getToolBox().startParallax();
		}
	}

	private void doStopParallax() {
		if(parentPlugin.getToolBox() != null) {
			parentPlugin.getToolBox().stopParallax();
		}
	}

	/**
	 * A one-shot read, not a listener: the battery status is fetched once and injected through
	 * onSuccess. Exceptions are only logged; onError is used only when onSuccess is missing.
	 */
	private void doGetBatteryState( HashMap<String, String> params ) {
		String onSuccess = null, onError = null;

		if(params!=null && params.containsKey("onSuccess"))
			onSuccess = params.get("onSuccess");
		if(params!=null && params.containsKey("onError"))
			onError = params.get("onError");

		if(TextUtils.isEmpty(onSuccess)) {
			if(!TextUtils.isEmpty(onError))
				triggerSensorError(onError, "getBatteryInfo", "Battery state success callback is not defined.", 100);
		} else {
			try {
				BatteryStatus batteryStatus = parentPlugin.getToolBox().getBatteryStatus();
				String result = parentPlugin.getToolBox().createCallbackOnSuccess("getBatteryInfo", batteryStatus);
				if(!TextUtils.isEmpty(result)) {
					parentPlugin.getToolBox().injectJavaScript(onSuccess.replace("%@", result));
				}
			} catch(Exception e ) {
				Log.e("doGetBatteryState(): "+e.getMessage());
			}
		}
	}

	/**
	 * Any non-empty map is accepted, so without a height key the toolbox receives null. The height
	 * is passed as the raw string, with no pixel conversion here, unlike doResize.
	 */
	private void doSetAdHeight(HashMap<String, String> params) {
		try {
			if(parentPlugin.getToolBox() != null && params != null && !params.isEmpty()) {
				parentPlugin.getToolBox().setAdHeight(params.get("height"));
			}
		} catch(Exception ex) {
			Log.e("doSetAdHeight(): "+ex.getMessage());
		}
	}

	/**
	 * The statement is URL-decoded as UTF-8 before broadcasting, e.g. "hi%20there+now" becomes "hi
	 * there now". A missing statement makes decode throw NullPointerException and a malformed
	 * escape throws IllegalArgumentException; both are caught and logged, and nothing is
	 * broadcast.
	 */
	private void doBroadcast(HashMap<String, String> params) {
		try {
			if(parentPlugin.getToolBox() != null && params != null && !params.isEmpty()) {
				String message = URLDecoder.decode(params.get("statement"), "UTF-8");
				parentPlugin.getToolBox().broadcast(message);
			}
		} catch(Exception ex) {
			Log.e("doBroadcast(): "+ex.getMessage());
		}
	}

	/**
	 * END: Advantage Functions
	 */

	/**
	 * set the container viewable (or not)
	 * this method involves the following:
	 *   * stop all sensor listeners when not viewable
	 *   * fire the Advantage visible/invisible event
	 * @param isViewable - true/false
	 * @param log - caller descriptor/explanation
	 */
	protected void setViewable(boolean isViewable, String log) {
		// Sensors are stopped before the invisible event is sent. Becoming visible does not
		// restart them, so the page has to request each sensor again.
		if(parentPlugin.getToolBox()==null) {
			Log.e("setViewable: Tool box cannot be NULL.");
		} else {
			// first shut down all sensor listeners
			if(!isViewable) {
				stopSensorListeners();
			}
			String viewState = isViewable ? "visible" : "invisible";
			// The event name is exactly visible or invisible, e.g.
			// ADvantage_fireEvent('invisible'); is injected when the activity pauses.
			String js_callback = String.format("ADvantage_fireEvent('%s');", viewState);
			if(!TextUtils.isEmpty(js_callback))
				parentPlugin.getToolBox().injectJavaScript(js_callback);
			Log.l("ADvantagePlugin.setViewable()>"+log+"> "+viewState);
		}
	}
}
