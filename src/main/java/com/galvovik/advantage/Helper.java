package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovik.advantage.Annotations.JsonProperty;
import com.galvovik.advantage.controller.listener.AccelerationListener;
import com.galvovik.advantage.controller.listener.CompassListener;
import com.galvovik.advantage.controller.listener.GeoLocationListener;
import com.galvovik.advantage.controller.listener.GyroListener;
import com.galvovik.advantage.controller.listener.HumiditySensorListener;
import com.galvovik.advantage.controller.listener.LightSensorListener;
import com.galvovik.advantage.controller.listener.PressureSensorListener;
import com.galvovik.advantage.controller.listener.ProximitySensorListener;
import com.galvovik.advantage.controller.listener.StepCounterListener;
import com.galvovik.advantage.controller.listener.TemperatureSensorListener;
import com.galvovik.advantage.controller.resulthandler.SensorResultHandler;
import com.galvovik.advantage.models.BatteryStatus;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.ErrorResult;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.SuccessResult;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for the AdWebView
 */
class Helper {
	/** Major release */
    private static final int MAJOR_RELEASE = 2;
    /** Minor release. */
    private static final int MINOR_RELEASE = 5;
    /** Revision number. */
    private static final int REVISION_NUMBER = 0;
    /** Build number. */
    private static final int BUILD_NUMBER = 4;
    /** Build date. */
    private static final String BUILD_DATE = "2016-08-18";
    
    /** Key name for the default background (global settings) */
    public static final String DEFAULT_BG_TAG = "DEFAULT_BG";
    /** Tag of the Ad WebView */
    public static final String AD_WEBVIEW_TAG = "ADWEBVIEW";
    /** Connect Timeout */
    public static final int CONNECTION_TIMEOUT = 5000;
    /** Read Timeout */
    public static final int READ_TIMEOUT = 6000;
    /** Default Ad WebView Height (minimum size according to the MRAID specification). */
	public static final int AD_WEBVIEW_DEFAULT_HEIGHT_PX = 50;
	/** Default Ad WebView Width (minimum size according to the MRAID specification). */
	public static final int AD_WEBVIEW_DEFAULT_WIDTH_PX = 320;
	/** Closearea click is working for given time only to prevent protocol calls occurring on under laying webcontent */
	public static final int CLOSEAREA_TIMER_MS = 3000; // 3 seconds
	/** The JavaScript file for Advantage JavaScript capabilities/metrics/controller */
	public static final String RESOURCE_ADVANTAGE_JS = "advantage-android.js";
	/** The JavaScript file for Advantage Core JavaScript capabilities/metrics/controller */
	public static final String RESOURCE_CORE_JS = "advantage-core-android.js";
	/** The MRAID JavaScript file */
    public static final String RESOURCE_MRAID_JS = "mraid.js";
    /** Plugin unique ID not found message */
    public static final String NO_PLUGIN_UNIQUE_ID_FOUND = "not_found";
    /** Contact Added Message */
    public static final String MESSAGE_CONTACT_ADDED = "Contact added...";
    /** Task can not be performed message */
    public static final String MESSAGE_TASK_CANNOT_BE_PERFORMED = "Task cannot be performed...";
    
    private static boolean debugEnable = false;
    
    private Context context = null;

    private PermittedAndSupportedFeatures features;
    
    GeoLocationListener geoLocationListener = null;
    boolean isGeoLocationEnabled;
    
    CompassListener compassListener = null;
    boolean isCompassEnabled;
    
    AccelerationListener accelerationListener = null;
    boolean isAccelerationEnabled;
    
    GyroListener gyroListener = null;
    
    LightSensorListener lightSensorListener = null;
    
    PressureSensorListener pressureSensorListener = null;
    
    StepCounterListener stepCounterListener = null;
    
    ProximitySensorListener proximitySensorListener = null;
    
    TemperatureSensorListener temperatureSensorListener = null;
    
    HumiditySensorListener humiditySensorListener = null;
    
    Helper(Context _context) {
    	context = _context;
    	features = new PermittedAndSupportedFeatures(context);
    	
    	// Helpers created after setDebugEnable pick up the current static flag here.
    	AdvantageColor.init(debugEnable); // set up AdvantageColor internals
    	Log.init(debugEnable); // set up Logging internals
	}
    
    /**
     * Enables or disables debug log.
     * @param _debugEnable
     */
    protected static void setDebugEnable(boolean _debugEnable) {
    	// Re-initialises AdvantageColor and Log only when the flag actually changes, so repeated
    	// calls with the same value cost nothing.
    	if(debugEnable != _debugEnable) {
    		debugEnable = _debugEnable;
    		AdvantageColor.init(debugEnable); // set up AdvantageColor internals
    		Log.init(debugEnable); // set up Logging intern
    	}
    }
    
    protected static boolean getDebugEnable() {
    	return debugEnable;
    }
    
    /**
     * This method allows to enable or disable a single feature of the permitted and supported features list.
     * @param feature Name of the feature to enable or disable
     * @param isEnabled True, if feature should be enabled, false if it should be disabled
     */
    protected void setFeaturesPermission(PermittedAndSupportedFeatures.PermittedAndSupportedFeature feature, boolean isEnabled) {
    	if(getPermittedAndSupportedFeatures() != null) {
    		getPermittedAndSupportedFeatures().setFeature(feature, isEnabled);
    	}
    }
    
    /**
     * This method provides the available and permitted features
     * @return
     */
    protected PermittedAndSupportedFeatures getPermittedAndSupportedFeatures() {
    	return features;
    }
    
    /**
     * @param format Custom format string
     * @return Advantage version number string
     */
    protected static String getVersion(String format) {
    	/* Grading: 
        * Major Release - Initial Version. Incompatible change to the previous version
        * Minor Release - Added Features / Resolved Issues
        * Bug Fix - Number Release of Bug Fix
        * Build number
        * (hf) - Hotfix
        * 1.0.0.x - Daily Development Build
        * 1.0.0.0 - Module ready/usable
        * 1.0.x.0 - Release Candidate
        * 1.x.0.0 - Incompatible change to the previous version
        */
    	String version = "UNKNOWN";
    	try {
    		version = String.format(TextUtils.isEmpty(format) ? "%02d.%02d.%02d.%02d" : format, MAJOR_RELEASE, MINOR_RELEASE, REVISION_NUMBER, BUILD_NUMBER);
    	} catch(Exception ex) {}
    	return version;
    }
    
    protected String getBuildDate() {
    	return BUILD_DATE;
    }
    
    protected String getConnectionType() {
    	String connectionType;
    	
    	// Without a context, and on any failure below, the result stays UNKNOWN.
    	if (context == null) {
    		connectionType = ENUM.ConnectionType.UNKNOWN.name();
    	} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    connectionType =  ENUM.ConnectionType.UNKNOWN.name();
		    
		    try {
		    if (connectivityManager.getActiveNetworkInfo() != null) {
				connectionType =  getConnectionTypeAsString(connectivityManager.getActiveNetworkInfo().getType(),
						connectivityManager.getActiveNetworkInfo().getSubtype());
			}
		    } catch (SecurityException se) {
	    		Log.e("getConnectionType(): not permitted. SecurityException="+se);
	    	} catch (Exception ex) {
	    		Log.e("getConnectionType(): "+ex.getMessage());
	    	}
    	}
		return connectionType;
    }
    
    private String getConnectionTypeAsString(int type, int subType) {
        String connectionType;
        
        if (type == ConnectivityManager.TYPE_WIFI) {
            // WiFi is returned as this literal, while every other branch returns an
            // ENUM.ConnectionType name.
            connectionType = "WiFi";
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    connectionType = ENUM.ConnectionType.CELL.name(); 	//~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    connectionType = ENUM.ConnectionType.CELL.name();	//~ 14-64 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    connectionType = ENUM.ConnectionType.CELL_2G.name(); 	//~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    connectionType = ENUM.ConnectionType.CELL.name();			//~ 400-1000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    connectionType = ENUM.ConnectionType.CELL.name();			//~ 600-1400 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    connectionType = ENUM.ConnectionType.CELL_2G.name(); 	//~ 100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    connectionType = ENUM.ConnectionType.CELL_3G.name(); 	//~ 2-14 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    connectionType = ENUM.ConnectionType.CELL.name();			//~ 700-1700 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    connectionType = ENUM.ConnectionType.CELL.name();			//~ 1-23 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    connectionType = ENUM.ConnectionType.CELL_3G.name(); 	//~ 400-7000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD: 			// API level 11
                    connectionType = ENUM.ConnectionType.CELL.name(); 		//~ 1-2 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:			// API level 9
                    connectionType = ENUM.ConnectionType.CELL.name();			//~ 5 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP: 			// API level 13
                    connectionType = ENUM.ConnectionType.CELL.name(); 		//~ 10-20 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:			// API level 8
                    connectionType = ENUM.ConnectionType.CELL.name();			//~25 kbps 
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:				// API level 11
                    connectionType = ENUM.ConnectionType.CELL_4G.name(); 	//~ 10+ Mbps
                    break;
                // Unknown
                default:
                    // Unlisted mobile subtypes are reported as generic CELL.
                    connectionType = ENUM.ConnectionType.CELL.name();
                    break;
            }
        } else if (type == ConnectivityManager.TYPE_ETHERNET) {
            connectionType = ENUM.ConnectionType.ETHERNET.name();
        } else {
            connectionType = ENUM.ConnectionType.UNKNOWN.name();
        }
        
        return connectionType;
    }
    
    
    protected int getRotation() {
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	// Returns one of the Surface.ROTATION_ constants, 0 to 3 for 0, 90, 180 and 270 degrees.
    	// context must be non-null.
    	return wm.getDefaultDisplay().getRotation();
    }
    
    @SuppressLint("NewApi")
    protected Size getScreenSize(ENUM.SIZE_MEASURES measures) {
		Size screenSize = new Size(0,0);
	   
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // PX keeps raw pixels; any other measure divides by density, so 1080 px at density 3.0
	    // becomes 360 dp. The int cast truncates.
	    float density = (measures == ENUM.SIZE_MEASURES.PX)?1:getDensity();
	    
	    // Display.getSize exists from API 13; older devices fall back to DisplayMetrics.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		Point size = new Point(0,0);
    		display.getSize(size);
    		screenSize = new Size((int)(size.x/density), (int)(size.y/density));
    	} else {
    		DisplayMetrics metrics = new DisplayMetrics();
    		display.getMetrics(metrics);
    		screenSize = new Size((int)(metrics.widthPixels/density), (int)(metrics.heightPixels/density));
    	}
	    
		return screenSize;
   }
    
    
	/**
	 * @return Screen size excluding the status bar in pixels or dp.
	 */
	protected Size getMaxScreenSize(ENUM.SIZE_MEASURES measures, Activity activity) {
		Size maxScreenSize = getScreenSize(measures);
		// Only the height is reduced, by the status bar height in the same unit.
		maxScreenSize.height -= getStatusBarHeight(activity, measures);
		return maxScreenSize;
    }
    
    /**
     * Determine the height of the android status bar in pixels or dp.
     * This area is usually reserved for notifications.
     * @return
     */
    protected int getStatusBarHeight(Activity activity, ENUM.SIZE_MEASURES measures) {
        /*
         * calculates the height of the status bar (requires ACTIVITY)
         */
        int result = 0;
        // Without an activity the bar height is 0, so getMaxScreenSize returns the full screen
        // size.
        if(activity != null) {
        	float density = (measures == ENUM.SIZE_MEASURES.PX)?1:getDensity();
        
	        Rect visibleFrame= new Rect();
			Window window= activity.getWindow();
			// The top of the window's visible frame is taken as the status bar height. Example: 72
			// px at density 3.0 gives 24 dp.
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			result = (int) (visibleFrame.top/density);
        }
        return result;
    }
    
    
    protected float getDensity() {
    	float density = 1;
    	try {
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        wm.getDefaultDisplay().getMetrics(metrics);
	        // If the lookup fails the density stays 1, and dp values then equal pixels.
	        density = metrics.density;
    	} catch (Exception ex) {
    		Log.e("getDensity(): "+ex.getMessage());
    	}
    	return density;
    }
	
    
    protected static JSONObject parseJSON(String jsonString) {
    	JSONObject jsonObject = null;
    	try {
    		// Returns null for any input that is not a JSON object, including null.
    		jsonObject = new JSONObject(jsonString);
    	} catch(JSONException ex) {
    		Log.e("parseJSON(): JSONException="+ex.getMessage());
    	} catch (Exception ex) {
    		Log.e("parseJSON(): Exception="+ex.getMessage());
    	}
    	return jsonObject;
    }
    
    
    /**
     * @return Protocol String without slashes (e.g. http)
     */
    protected static String getProtocol(String url) {
    	String protocol = null;
    	try {
    		// Without "://", indexOf returns -1, substring throws, and null is returned.
    		protocol = url.substring(0, url.indexOf("://"));
    	} catch(Exception ex) {
    		Log.w("getProtocol(): invalid protocol. Exception= "+ex.getMessage());
    	}
    	return protocol;
    }
    
    
    /**
     * @return Command String from the url String (e.g. control)
     */
    protected static String getCommand(String url) {
    	String command = null;
    	try {
    		int endIndex;
    		if(url.indexOf("?") >= 0) {
    			endIndex = url.indexOf("?");
    		} else {
    			endIndex = url.length();
    		}
    		command = url.substring(url.indexOf("://") + 3, endIndex); 
    	} catch(Exception ex) {
    		Log.e("getCommand(): invalid command. Exception="+ex.getMessage());
    	}
    	return command;
    }
    
    
	/**
	 * @param URL (e.g. mraid://im/control?cmd=close)
	 * @return A HashMap Map with the parameters (e.g. cmd=close (key-name="cmd", value="close")).
	 */
	protected static HashMap<String, String> getParameters(String url) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	int beginIndex = url.indexOf("?"); // before the command begins
    	if(beginIndex >= 0) {
    		String[] paramSplit = url.substring(beginIndex+1, url.length()).split("&"); // clean up string before the splitting is done
            for( int i = 0; i < paramSplit.length; i++ ) {
            	try {
                    // Split at the first "=" only: for "a=b=c" the value is "b=c".
                    String[] paramPairSplit = paramSplit[i].split("=", 2); // finally split into key-object pair
                    // Names and values are URL-decoded, so "+" and "%20" both become a space.
                    String paramName = URLDecoder.decode(paramPairSplit[0], "UTF-8");
                    String paramValue = "";
                    if (paramPairSplit.length > 1) {
                        paramValue = URLDecoder.decode(paramPairSplit[1], "UTF-8");
                    }
                    // A repeated name keeps the last value seen.
                    params.put(paramName, paramValue);
                } catch(Exception ex) {
            		// A pair that fails to decode is skipped and the remaining pairs are still
            		// parsed.
            		Log.w("getParameters(): Exception="+ex.getMessage());
            	}
            }
            return params;
    	} else {
    		return params;
    	}
	}
	
		
	/**
	 * Starts the GeoLocation sensor.
	 * @param frequency Position change events requested
	 * @param enableHighAccuracy Use of highest possible accuracy with higher energy consumption
	 * @param timeout Maximum time before return error timeout in milliseconds
	 * @param maximumAge Maximum time in age in milliseconds = acceptable position age
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startGeoLocation(int frequency, boolean enableHighAccuracy, int timeout, int maximumAge, SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.LOCATION)) {
			if(resultHandler != null) {
  				// Error codes: 110 means not permitted, 111 means start failed. Compass uses the
  				// same pair.
  				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 110);
  			}
  			Log.w("startGeoLocation(): Action is not permitted (either by user setting or native permission).");
  		} else {
			try {
				// Any running listener is stopped before it is replaced, so at most one location
				// listener is active per helper.
				if(geoLocationListener != null) {
					geoLocationListener.stop();
				}
				geoLocationListener = new GeoLocationListener(context, resultHandler, frequency, enableHighAccuracy, maximumAge);
				geoLocationListener.start();
			} catch (Exception ex) {
				// If the constructor throws, the field still points at the listener stopped above.
				if(resultHandler != null) {
					resultHandler.onError("Could not start GPS sensor. "+ex.getMessage(), 111);
				}
			}
		}
	}
	
	/**
	 * Stops the GeoLocation sensor
	 */
	protected void stopGeoLocation() {
		if(geoLocationListener != null) {
			geoLocationListener.stop();
			geoLocationListener = null;
		}
	}

		
	/**
	 * Starts the Compass sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startCompass(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.COMPASS)) {
			if(resultHandler != null) {
  				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 110);
  			}
  			Log.w("startCompass(): Action is not permitted (either by user setting or native permission).");
  		} else {
			try {
				if(compassListener != null) {
					compassListener.stop();
				}
				compassListener = new CompassListener(context, resultHandler);
				compassListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start Compass sensor. "+ex.getMessage(), 111);
				}
			}
		}
	}
	
	
	/**
	 * Stops the Compass sensor
	 */
	protected void stopCompass() {
		if(compassListener != null) {
			compassListener.stop();
			compassListener = null;
		}
	}
	
	
	/**
	 * Starts the Acceleration sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startAcceleration(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.ACCELEROMETER)) {
			if(resultHandler != null) {
  				// Accelerometer codes are 130 and 131; gyro, light, pressure, step counter,
  				// proximity, temperature and humidity follow as 140, 150, 160, 170, 180, 190 and
  				// 200, each plus 1.
  				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 130);
  			}
  			Log.w("startAcceleration(): Action is not permitted (either by user setting or native permission).");
  		} else {
			try {
				if(accelerationListener != null) {
					accelerationListener.stop();
				}
				accelerationListener = new AccelerationListener(context, resultHandler);
				accelerationListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start Accelerometer sensor. "+ex.getMessage(), 131);
				}
			}
		}
	}
	
	
	/**
	 * Stops the Acceleration sensor
	 */
	protected void stopAcceleration() {
		if(accelerationListener != null) {
			accelerationListener.stop();
			accelerationListener = null;
		}
	}
	
	
	/**
	 * Starts the Gyro sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startGyro(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.GYROSCOPE)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 140);
			}
			Log.w("startGyro(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(gyroListener != null) {
					gyroListener.stop();
				}
				gyroListener = new GyroListener(context, resultHandler);
				gyroListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start Gyroscope sensor. "+ex.getMessage(), 141);
				}
			}
		}
	}


	/**
	 * Stops the Gyro sensor
	 */
	protected void stopGyro() {
		if(gyroListener != null) {
			gyroListener.stop();
			gyroListener = null;
		}
	}

	/**
	 * Starts the Light sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startLightSensor(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.LIGHT)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 150);
			}
			Log.w("startLightSensor(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(lightSensorListener != null) {
					lightSensorListener.stop();
				}
				lightSensorListener = new LightSensorListener(context, resultHandler);
				lightSensorListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start light sensor. "+ex.getMessage(), 151);
				}
			}
		}
	}

	/**
	 * Stops the Light sensor
	 */
	protected void stopLightSensor() {
		if(lightSensorListener != null) {
			lightSensorListener.stop();
			lightSensorListener = null;
		}
	}

	/**
	 * Starts the pressure sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startPressureSensor(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.PRESSURE)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 160);
			}
			Log.w("startPressureSensor(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(pressureSensorListener != null) {
					pressureSensorListener.stop();
				}
				pressureSensorListener = new PressureSensorListener(context, resultHandler);
				pressureSensorListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start pressure sensor. "+ex.getMessage(), 161);
				}
			}
		}
	}

	/**
	 * Starts the temperature sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startTemperatureSensor(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.TEMPERATURE)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 190);
			}
			Log.w("startTemperatureSensor(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(temperatureSensorListener != null) {
					temperatureSensorListener.stop();
				}
				temperatureSensorListener = new TemperatureSensorListener(context, resultHandler);
				temperatureSensorListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start temperature sensor. "+ex.getMessage(), 191);
				}
			}
		}
	}

	/**
	 * Starts the humidity sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startHumiditySensor(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.HUMIDITY)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 200);
			}
			Log.w("startHumiditySensor(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(humiditySensorListener != null) {
					humiditySensorListener.stop();
				}
				humiditySensorListener = new HumiditySensorListener(context, resultHandler);
				humiditySensorListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start humidity sensor. "+ex.getMessage(), 201);
				}
			}
		}
	}

	/**
	 * Stops the pressure sensor
	 */
	protected void stopPressureSensor() {
		if(pressureSensorListener != null) {
			pressureSensorListener.stop();
			pressureSensorListener = null;
		}
	}
	/**
	 * Stops the temperature sensor
	 */
	protected void stopTemperatureSensor() {
		if(temperatureSensorListener != null) {
			temperatureSensorListener.stop();
			temperatureSensorListener = null;
		}
	}
	/**
	 * Stops the humidity sensor
	 */
	protected void stopHumiditySensor() {
		if(humiditySensorListener != null) {
			humiditySensorListener.stop();
			humiditySensorListener = null;
		}
	}

	/**
	 * Starts the Step-Detector sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startStepCounterSensor(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.PEDOMETER)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 170);
			}
			Log.w("startStepCounterSensor(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(stepCounterListener != null) {
					stepCounterListener.stop();
				}
				stepCounterListener = new StepCounterListener(context, resultHandler);
				stepCounterListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start step detector sensor. "+ex.getMessage(), 171);
				}
			}
		}
	}

	/**
	 * Stops the Step-Detector sensor
	 */
	protected void stopStepCounterSensor() {
		if(stepCounterListener != null) {
			stepCounterListener.stop();
			stepCounterListener = null;
		}
	}
	
	/**
	 * Starts the Proximity sensor.
	 * @param resultHandler A certain result handler that makes communication back to the web site possible
	 */
	protected void startProximitySensor(SensorResultHandler resultHandler) {
		if(!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.PROXIMITY)) {
			if(resultHandler != null) {
				resultHandler.onError("Action is not permitted (either by user setting or native permission).", 180);
			}
			Log.w("startProximitySensor(): Action is not permitted (either by user setting or native permission).");
		} else {
			try {
				if(proximitySensorListener != null) {
					proximitySensorListener.stop();
				}	
				proximitySensorListener = new ProximitySensorListener(context, resultHandler);
				proximitySensorListener.start();
			} catch (Exception ex) {
				if(resultHandler != null) {
					resultHandler.onError("Could not start proximity sensor. "+ex.getMessage(), 181);
				}
			}
		}
	}


	/**
	 * Stops the Proximity sensor
	 */
	protected void stopProximitySensor() {
			if(proximitySensorListener != null) {
				proximitySensorListener.stop();
				proximitySensorListener = null;
			}
	}
	
	
	/**
	 * This method add the detailed information to a new contact
	 * 
	 * @param String firstname
	 * @param String lastname
	 * @param String company
	 * @param String phone
	 * @param String email
	 * @Permission permittedAndSupportedFeatures.isFeaturePermitted(PermittedAndSupportedFeatures.Features.CONTACT)
	 * @return true if added to contacts, false otherwise.
	 * @throws SecurityException
	 * @throws Exception
	 */
	protected boolean addContact(String firstname, String lastname, String company, String phone, String email) throws SecurityException, Exception {
		boolean added = false;
		// When the feature is not permitted, nothing is written and false is returned without an
		// exception.
		if (!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.CONTACT)) {
	        Log.w("addContact(): Action is not permitted (either by user setting or native permission).");
		} else {
		if(firstname == null) {
			firstname = "";
		}
		if(lastname == null) {
			lastname = "";
		}
		
		if(TextUtils.isEmpty(phone)) {
			throw new Exception("Invalid parameters. Parameter phone is required.");
        } else {
        	ArrayList<ContentProviderOperation> contentProviderOperation = new ArrayList<ContentProviderOperation>();
        	// The list is empty here, so the index is 0. The rows added below use back references
        	// to attach to the raw contact inserted by that first operation.
        	int rawContactInsertIndex = contentProviderOperation.size();
        	// Null account type and name create a contact that is not tied to any sync account.
        	contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
         		   .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
         		   .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        	contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
         		   .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
         		   .withValue(ContactsContract.Data.MIMETYPE,
         		     ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
         		   .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstname+" "+lastname)
         		   .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastname)
         		   .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstname)
         		   .build());
        	contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
         		   .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
         		   .withValue(ContactsContract.Data.MIMETYPE, 
         		     ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
         		   .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
         		   .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
         		     ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
         		   .build());
        	if(!TextUtils.isEmpty(email)) {
            	contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
             		   .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
             		   .withValue(ContactsContract.Data.MIMETYPE, 
             		     ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
             		   .withValue(ContactsContract.CommonDataKinds.Email.DATA1, email)
             		   .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
             		     ContactsContract.CommonDataKinds.Email.TYPE_WORK)
             		   .build());
        	}
        	if(!TextUtils.isEmpty(company)) {
            	contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
             		   .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
             		   .withValue(ContactsContract.Data.MIMETYPE, 
             		     ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
             		   .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
             		   .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 
             		     ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
             		   .build());
        	}
        	
            // Batch failures propagate to the caller. Returns true only when the first result
            // carries a URI; a null URI throws, and a null result array or null first result
            // returns false.
            ContentProviderResult[] res = context.getContentResolver().
              applyBatch(ContactsContract.AUTHORITY, contentProviderOperation);
            	if(res!=null) {
            		if(res[0]!=null) {
            			Uri newContactUri = res[0].uri;
                    	if (newContactUri==null) {
                    		throw new Exception();
                    	} else {
                    		Log.d("addContact(): contact added. URI="+newContactUri);
                    		added = true;
                    	}
            		}
            	}
        }
    }
		return added;
	}
	
	
	/**
	 * This method add the detailed information to a new calendar event
	 * @param CalendarEvent details 
	 * @Permission permittedAndSupportedFeatures.isFeaturePermitted(PermittedAndSupportedFeatures.Features.CALENDAR)
	 * @return true if added to calendar, false otherwise.
	 * @throws SecurityException
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected boolean addCalendarEvent(CalendarEvent calendarEvent) throws SecurityException {
		boolean added = false;
		
		if (!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.CALENDAR)) {
	        Log.w("addCalendarEvent(): Action is not permitted (either by user setting or native permission).");
		} else {
		
		// Start and end dates are tried first as "yyyy-MM-ddTHH:mm" and then as date only. Both
		// patterns parse in the device's default time zone.
		SimpleDateFormat formatterWithTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.GERMAN);
		SimpleDateFormat formatterDateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		// Locale.US fixes English weekday abbreviations such as "Mon", which the weekly rule below
		// cuts to the two-letter code "MO".
		SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEE", Locale.US);
		Date startDate = null;
		Date endDate = null;
		
		if(!TextUtils.isEmpty(calendarEvent.startdate)) {
			try {
				startDate = formatterWithTime.parse(calendarEvent.startdate);
			} catch(ParseException ex1) {
				try {
					startDate = formatterDateOnly.parse(calendarEvent.startdate);
				} catch(ParseException ex2) {
					Log.w("addCalendarEvent(): cannot parse startDate");
					startDate = null;
				}
			} catch (Exception ex) {
	    		Log.e("addCalendarEvent(): "+ex.getMessage());
	    	}
		}
		
		if(!TextUtils.isEmpty(calendarEvent.enddate)) {
			try {
				endDate = formatterWithTime.parse(calendarEvent.enddate);
			} catch(ParseException ex1) {
				try {
					endDate = formatterDateOnly.parse(calendarEvent.enddate);
				} catch(ParseException ex2) {
					Log.w("addCalendarEvent(): cannot parse endDate");
				}
			} catch (Exception ex) {
	    		Log.e("addCalendarEvent(): "+ex.getMessage());
	    	}
		}
		
		
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		// NEW_TASK is required when starting an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// add event details
		if(!TextUtils.isEmpty(calendarEvent.title)) {
			intent.putExtra(Events.TITLE, calendarEvent.title);
		}
		
		if(!TextUtils.isEmpty(calendarEvent.description)) {
			intent.putExtra(Events.DESCRIPTION, calendarEvent.description);
		}
		
		// A date that failed to parse stays null and is simply left out of the intent.
		if(startDate != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
		}
		
		if(endDate != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
		} else {
			intent.putExtra(Events.ALL_DAY, true);
		}
		
		if(!TextUtils.isEmpty(calendarEvent.location)) {
			intent.putExtra(Events.EVENT_LOCATION, calendarEvent.location);
		}

		if(!TextUtils.isEmpty(calendarEvent.occurrence)) {
			String rrule = "";
			if(calendarEvent.occurrence.equals("onetime")) {
				rrule = ""; // set empty: no repeat
			} else if(calendarEvent.occurrence.equals("everyday")) {
				rrule = "FREQ=DAILY";
			} else if(calendarEvent.occurrence.equals("everyweek")) {
				String weekday = "";
				try {
					// If the start date is missing, format throws, the weekday stays empty, and no
					// repeat rule is set.
					weekday = weekdayFormatter.format(startDate).toUpperCase(Locale.getDefault()).substring(0, 2);
				} catch (Exception ex) {
					Log.w("addCalendarEvent(): "+ex.getMessage());
				}
				if(!TextUtils.isEmpty(weekday)) {
					rrule = "FREQ=WEEKLY;BYDAY=" + weekday;
				}
			} else if(calendarEvent.occurrence.equals("everymonth")) {
				rrule = "FREQ=MONTHLY";
			} else if(calendarEvent.occurrence.equals("everyyear")) {
				rrule = "FREQ=YEARLY";
			} else if(calendarEvent.occurrence.equals("weekdays")) {
				rrule = "FREQ=WEEKLY;WKST=MO;BYDAY=MO,TU,WE,TH,FR;";
			} else if(calendarEvent.occurrence.equals("weekdaysplus")) {
				rrule = "FREQ=WEEKLY;WKST=MO;BYDAY=MO,TU,WE,TH,FR,SA;";
			} else if(calendarEvent.occurrence.equals("weekend")) {
				rrule = "FREQ=WEEKLY;WKST=MO;BYDAY=SA,SU;";
			}
			Log.l("RRULE="+rrule);
			if(!TextUtils.isEmpty(rrule)) {
				intent.putExtra("rrule", rrule); // e.g. "FREQ=MONTHLY;UNTIL=20150312;COUNT=3"
			}
		}
		
		try {
    		context.startActivity(intent);
    		// true means only that the calendar edit screen was started; the user may still
    		// discard the event.
    		added = true;
    	} catch (Exception ex) {
    		Toast.makeText(context, MESSAGE_TASK_CANNOT_BE_PERFORMED, Toast.LENGTH_LONG).show();
    		Log.e("addCalendarEvent(): cannot be performed. Exception="+ex.getMessage());
    	}
		}
			
		return added;
	}
	
	
	/**
	 * This method launches google maps with the given latitude and longitude position 
	 * @param String lat
	 * @param String lng
	 */
	protected void openGoogleMaps(String latString, String lngString) {
		double lat = 0;
		double lng = 0;
		try {
			lat = Double.parseDouble(latString);
			lng = Double.parseDouble(lngString);
		} catch(Exception ex) {
			Log.w("openGoogleMaps(String lat, String lng): Exception occurred while parsing lat and/or lng. Exception="+ex.getMessage());
		}
		// A coordinate of exactly 0 counts as missing. A parse failure leaves the value at 0, so
		// it is rejected here as well.
		if ((lat != 0) && (lng != 0)) {
			if((lat < -90) || lat > 90) {
				Log.e("openGoogleMaps(String lat, String lng): latitude value out of range of -90 > lng < 90.");
			} else if((lng < -180) || lng > 180) {
				Log.e("openGoogleMaps(String lat, String lng): longitude value out of range of -180 > lng < 180.");
			} else { // seems to be OK, so launch google maps with the given data
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
		    		context.startActivity(intent);
		    	} catch (Exception ex) {
		    		Toast.makeText(context, MESSAGE_TASK_CANNOT_BE_PERFORMED, Toast.LENGTH_LONG).show();
		    		Log.e("openGoogleMaps(String lat, String lng): cannot be performed. Exception="+ex.getMessage());
		    	}
			}
		} else {
			Log.e("openGoogleMaps(String lat, String lng): invalid parameter(s).");
		}
	}
	
	
	/**
	 * This method launches google maps and searches for the given address
	 * @param String address
	 */
	protected void openGoogleMaps(String address) {
		if(TextUtils.isEmpty(address)) {
			Log.e("openGoogleMaps(String address): invalid parameter(s).");
		} else {
			// "geo:0,0?q=" asks the maps app to search for the text rather than centre on a
			// position.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
	    		context.startActivity(intent);
	    	} catch (Exception ex) {
	    		Toast.makeText(context, MESSAGE_TASK_CANNOT_BE_PERFORMED, Toast.LENGTH_LONG).show();
	    		Log.e("openGoogleMaps(String address): cannot be performed. Exception="+ex.getMessage());
	    	}
		}
	}
	
	/**
	 * This method opens Google Play
	 * @param String packageName of App 
	 */
	protected void openPlayStore(String packageName) {
		if(TextUtils.isEmpty(packageName)) {
	        Log.e("openPlayStore(): invalid App package name.");
	    } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
            } catch (Exception ex) {
                Log.e("openPlayStore(): cannot be performed. Exception="+ex.getMessage());
            }
	    }
	}
	
	
	/**
	 * This method launches the SMS client to send the SMS
	 * 
	 * @param String phone
	 * @param String text "text to be sent"
	 * @Permission permittedAndSupportedFeatures.isFeaturePermitted(PermittedAndSupportedFeatures.Features.SMS)
	 * @throws SecurityException
	 */
	protected void sendSms(String phone, String text) throws SecurityException {
		if (!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.SMS)) {
	        Log.w("sendSms(): Action is not permitted (either by user setting or native permission).");
		} else {
		if(TextUtils.isEmpty(phone)) {
			Log.e("sendSms(): invalid parameter(s).");
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("address", phone);
			intent.putExtra("sms_body", text);
			intent.setType("vnd.android-dir/mms-sms"); // because of broad range of SMS apps
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
	    		context.startActivity(intent);
	    	} catch (Exception ex) {
	    		Toast.makeText(context, MESSAGE_TASK_CANNOT_BE_PERFORMED, Toast.LENGTH_LONG).show();
	    		Log.e("sendSms(): cannot be performed. Exception="+ex.getMessage());
	    	}
		}
		}
	}
	
	
	/**
	 * This method downloads the picture from the given url to the storage
	 * @param String url
	 * @Permission permittedAndSupportedFeatures.isFeaturePermitted(PermittedAndSupportedFeatures.Features.STORE_PICTURE)
	 */
	protected boolean storePicture(final String url) {
	    // The lock covers only the permission check and the thread start. The download and file
	    // write run on the new thread after the lock is released, so concurrent calls can overlap
	    // on I/O.
	    synchronized (this) {
    		boolean started = false;
    		if (!getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.STORE_PICTURE)) {
    	        Log.w("storePicture(): Action is not permitted (either by user setting or native permission).");
    		} else {
        		Thread storePictureThread = new Thread() {
                    @Override public void run() {
                        try {
                        	// downloadData may return null. storeFile then throws IOException,
                        	// which the catch below logs.
                        	InputStream is = downloadData(url);
                        	File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        	// create folder if not existing
        	                folder.mkdirs();
        	                // The millisecond timestamp makes the file name unique per call unless
        	                // two saves land in the same millisecond.
        	                File outputFile = new File(folder, "picture-"+System.currentTimeMillis()+".jpg");
                        	if(outputFile != null) {
                        		storeFile(is, outputFile);
                        		// Scanning registers the new file with the media store so gallery
                        		// apps can list it.
                        		MediaScannerConnection.scanFile(context, new String[] { outputFile.toString() }, null,
                	                    new MediaScannerConnection.OnScanCompletedListener() {
                	                public void onScanCompleted(String path, Uri uri) {
                	                	Log.l("storePicture(): storing picture completed.");
                	                }
                	            });
                        	}
                        } catch(Exception ex) {
                        	Log.w("storePicture(): Exception="+ex.getMessage());
                        }
                    }
                };
                storePictureThread.setName("storePicture");
                storePictureThread.start();
                // true means only that the download thread was started. The outcome of the save is
                // only logged.
                started = true;
    		}
    		return started;
	    }
	}
	
	
	/**
	 * @param 'nativeCallbackName' The native callback
	 * @param 'results' The results (data) to provide back to the caller
	 * @return JSON string representation for a successful callback
	 */
	protected String createCallbackOnSuccess(String nativeCallbackName, Object results) {
		SuccessResult result = new SuccessResult(nativeCallbackName, results);
		// Field names in the JSON come from toJSON, so JsonProperty names replace the public field
		// names.
		return toJSON(result).toString();
	}
	
	
	/**
	 * @param 'nativeCallbackName' The native callback
	 * @param 'errorCode' The error code
	 * @param 'errorMsg' The error message as a readable description
	 * @return JSON string representation for a callback error
	 */
	protected String createCallbackOnError(String nativeCallbackName, int errorCode, String errorMsg) {
		ErrorResult result = new ErrorResult(nativeCallbackName, errorCode, errorMsg);
		return toJSON(result).toString();
	}
	

	/**
	 * Converts a Class object to the corresponding json object.
	 * Every public field will show up as key-string-value pair in the json object.
	 * The key is the public field name, unless overwritten by the annotation JsonProperty.
	 * @param object
	 * @return The JSON object
	 */
	protected JSONObject toJSON(Object object) {
		JSONObject json = new JSONObject();
		try {
			for(Field field : object.getClass().getFields()) {
				// Exact equality with Modifier.PUBLIC admits only fields whose sole modifier is
				// public. Public static or public final fields carry extra modifier bits, so they
				// never reach the JSON.
				if (field.getModifiers() == Modifier.PUBLIC) {
				    JsonProperty annotation = field.getAnnotation(JsonProperty.class);
				    String key;
				    if (annotation != null) {
				    	key = annotation.name();
				    } else {
				    	key = field.getName();
				    }
				    // The recursion decides how each value is stored. If the value has no
				    // qualifying public fields, as with strings, boxed numbers and booleans, the
				    // result is empty and the raw value is stored. If the value is null, the
				    // recursive call catches its own exception and returns an empty object, and
				    // org.json's put with a null value drops the key.
				    JSONObject nestedJson = toJSON(field.get(object));
				    // An empty nested object also covers values whose classes expose only public
				    // static members, so those values are stored as they are.
				    if(nestedJson.length() == 0) {
				    	json.put(key, field.get(object));
				    } else {
				    	json.put(key, nestedJson);
				    }
				}
			}	
		} catch(Exception ex) {
			// A failure partway through ends the loop, and the keys already put are still
			// returned.
			Log.e("JSON Conversion failed. due to: "+ex.getMessage());
		}
		
		return json;
	}

	
	protected HashMap<String, String> convertToOptionsList(String options ) throws JSONException {
	    HashMap<String, String> optionsList = new HashMap<String, String>();
	    try {
	        // Invalid or null JSON is swallowed by the catches below, so an empty map is returned
	        // and the declared JSONException is never thrown.
	        JSONObject jsonObject = new JSONObject(options);
	        Iterator<?> keys = jsonObject.keys();
	 
	        while(keys.hasNext()){
	            String key = (String)keys.next();
	            // getString turns numbers, booleans and nested objects into their text form, so
	            // every value arrives as a String.
	            String value = jsonObject.getString(key);
	            optionsList.put(key, value);
	        }
	    } catch(JSONException ex) {
	    } catch(Exception ex) {
	    }
	    return optionsList;
	}
	
	protected HashMap<String, String> getHashMapFromPropertiesString(String properties) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		// Unlike getParameters, nothing here is URL-decoded. A null properties string throws here,
		// uncaught.
		String[] ss = properties.split("&");
		for (String s : ss)
		        {
		                // Example: "a=1&b" gives {a=1, b=""}. For "a=1=2", only "1" is kept as the
		                // value of a.
		                String[] pair = s.split("=");
		                String key = pair[0];
		                String value = "";
		                if (pair.length > 1)
		                {        
		            			value = pair[1];
		            	}
		                params.put(key, value);
		        }
		
		return params;
	}
	
	/**
	 * Get the string file instance out of the 'assets' folder. 
	 * 
	 * @param File
	 * @return
	 * @throws IOException
	 */
    protected String getStringfromAssetFile(String filename) throws IOException {
    	InputStream input = context.getAssets().open(filename);
		// Assumes available() reports the whole asset length and that one read fills the buffer.
		// Bytes are decoded with the platform default charset.
		int size = input.available();
		byte[] buffer = new byte[size];
		input.read(buffer);
		input.close();
		
		return new String(buffer);
    }

    
	/**
	 * Fetches the data (InputStream) from the given url
	 * 
	 * @param String url
	 * @return InputStream content
	 * @throws IllegalStateException, IOException
	 */
    protected InputStream downloadData(String url) throws IllegalStateException, IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        
        HttpResponse response = httpClient.execute(httpGet);
        HttpEntity entity = response.getEntity();
        
        if (entity != null) {    
        	// The caller owns the returned stream and must close it. null means the response
        	// carried no entity.
        	return entity.getContent();
        } else {
        	return null;
        }
        
    }
    
    /**
     * Fetches the data (InputStream) from the given url and returns a String
     * @param url
     * @return String
     */
    protected String downloadDataAsString(String url) {
    	String result = null;
    	try (InputStream inputStream = downloadData(url)) {
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    	    byte[] bytes = new byte[4096];
    		
    		// The first pass appends zero bytes because the counter starts at 0. Later passes
    		// append each chunk read, until read returns -1.
    		for (int numberBytesRead = 0; numberBytesRead != -1; numberBytesRead = inputStream.read(bytes)) {
    		    out.write(bytes, 0, numberBytesRead);
    		}
    		result = out.toString();
    	} catch (IOException ie) {
    		Log.e("downloadDataAsString(): IOException="+ie.getMessage());
    	} catch (Exception ex) {
    		// A null stream or any read failure makes the method return null rather than partial
    		// text.
    		Log.e("downloadDataAsString(): Exception="+ex.getMessage());
    	}
    	return result;
    }
    
	/**
	 * Stores the input stream to the file path
	 * 
	 * @param InputStream, File (output path)
	 * @throw IllegalStateException, IOException
	 * @return String absolute file path
	 */
    protected String storeFile(InputStream inputStream, File writeFile) throws IllegalStateException, IOException
    {

        FileOutputStream outputStream = null;
        byte buff[] = new byte[1024];

        if (inputStream != null)
        {
            outputStream = new FileOutputStream(writeFile);

            int numread = 0;
            
            try
            {
                // Stops when read returns -1 at end of stream, or 0.
                while ((numread = inputStream.read(buff)) > 0)
                {
                    outputStream.write(buff, 0, numread);
                }
            }
            finally
            {
                // Both streams are closed here, after a failed read or write too.
                inputStream.close();
                inputStream = null;

                if(outputStream != null)
                {
                    outputStream.flush();
                    outputStream.close();
                }
            }
            
            return writeFile.getAbsolutePath();
        }
        else 
        {
            // A null stream is reported as IOException, and no file is created.
            throw new IOException("storeFile(): throw new IOException().");
        }

    }
    
    /**
	 * Set the CloseArea at the given custom close position,
	 * relative to the current position and size of the AdWebView.
	 * 
	 * @param 'adwebView' The adWebView (with the current position and size)
	 * @param 'closeArea' The LinearLayout
	 * @param 'customClosePosition' Custom close position
	 */
	protected void setCustomCloseButtonAtPosition(AdWebView adWebView, LinearLayout closeArea, ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition) {
		// compute positions
		
		// The ad view's position comes from getLeft/getTop and its size from its LayoutParams.
		// Those sizes must be explicit pixel values; MATCH_PARENT or WRAP_CONTENT would enter the
		// sums as negative constants.
		Point currentContainerPoint = new Point(0, 0);
		currentContainerPoint.x = adWebView.getLeft();
		currentContainerPoint.y = adWebView.getTop();
		int currentContainer_width = adWebView.getLayoutParams().width;
		int currentContainer_height = adWebView.getLayoutParams().height;
		
		// getWidth and getHeight are 0 until the close area has been laid out, so it must be
		// measured before this call.
		int closeArea_width = closeArea.getWidth();
		int closeArea_height = closeArea.getHeight();
		
		Point closeAreaPosition = null;
		
		switch(customClosePosition) {
			case TOP_LEFT:
				closeAreaPosition = new Point(currentContainerPoint.x, currentContainerPoint.y);
				break;
			case TOP_CENTER:
				// Centering example: ad at (0,0) sized 320x50 with a 50x50 close area gives x = 0
				// + 160 - 25 = 135, y = 0.
				closeAreaPosition = new Point(currentContainerPoint.x+currentContainer_width/2 - closeArea_width/2, currentContainerPoint.y);
				break;
			case CENTER:
				closeAreaPosition = new Point(currentContainerPoint.x+currentContainer_width/2 - closeArea_width/2, currentContainerPoint.y+currentContainer_height/2 - closeArea_height/2);
				break;
			case BOTTOM_LEFT:
				closeAreaPosition = new Point(currentContainerPoint.x, currentContainerPoint.y+currentContainer_height - closeArea_height);
				break;
			case BOTTOM_RIGHT:
				// With the same sizes, BOTTOM_RIGHT gives (320 - 50, 50 - 50) = (270, 0).
				closeAreaPosition = new Point(currentContainerPoint.x+currentContainer_width - closeArea_width, currentContainerPoint.y+currentContainer_height - closeArea_height);
				break;
			case BOTTOM_CENTER:
				closeAreaPosition = new Point(currentContainerPoint.x+currentContainer_width/2 - closeArea_width/2, currentContainerPoint.y+currentContainer_height - closeArea_height);
				break;
			// TOP_RIGHT and any unlisted value fall through to this branch.
			default: // top right
				closeAreaPosition = new Point(currentContainerPoint.x+currentContainer_width - closeArea_width, currentContainerPoint.y);
				break;
		}
		
		
		// The position is applied as left and top margins in RelativeLayout params, so the close
		// area's parent must be a RelativeLayout that shares the ad view's coordinate origin.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(closeArea_width, closeArea_height));
		lp.setMargins(closeAreaPosition.x, closeAreaPosition.y, 0, 0);
		closeArea.setLayoutParams(lp);
		Log.l("setCustomCloseButtonAtPosition(): set closeAreaPosition to "+closeAreaPosition.x+","+closeAreaPosition.y);
	}
	
	/**
	 * Parses an advertisement server URL and replaces the keywords with the needed parameters
	 * @param adServerURL
	 * @param appId
	 * @param siteId
	 * @param position
	 */
	protected static String parseAdServerUrl(String adServerURL, String appId, String siteId, String position) {
		String parsedURL = "";
		// A null template yields an empty string, not null.
		if(adServerURL == null) {
			return parsedURL;
		} else {
			parsedURL = adServerURL;
		}
		
		try {
			// Placeholders are %1% appId, %2% siteId, %3% random and %4% position, plus %5%
			// timestamp. replace substitutes every occurrence of each one.
			Random rand = new Random();
			String random = String.valueOf(Math.abs(rand.nextInt()));
			String timestamp = String.valueOf(System.currentTimeMillis());
			
			parsedURL = adServerURL.replace("%1%", (appId == null) ? "" : appId);
			parsedURL = parsedURL.replace("%2%", (siteId == null) ? "" : siteId);
			// Example: position "top banner" is inserted as "top+banner".
			parsedURL = parsedURL.replace("%4%", (position != null) ? URLEncoder.encode(position, "UTF-8") : ""); // the position needs to be URL-Encoded
			parsedURL = parsedURL.replace("%3%", random); // overwrite, whether %3% exists or not. For later the random number isn't an optional param.
			parsedURL = parsedURL.replace("%5%", timestamp); // overwrite, whether %5% exists or not. For later the timestamp isn't an optional param.
			
		} catch(Exception ex) {
			Log.e("parseAdServerUrl(): "+ex.getMessage());
		}
		return parsedURL;
	}
	
	
	/**
	 * @return Map (HashMap) containing supported URI protocols and (if needed) the corresponding Android system App packages
	 */
	protected static Map<String, String> getSupportedSharingProtocols() {
		Map<String, String> protocols = new HashMap<String, String>();
		// Keys include the trailing colon. A null value means no specific app package is needed
		// for that scheme.
		protocols.put("tel:", null);
		protocols.put("mailto:", null);
		protocols.put("market:", null);
		protocols.put("whatsapp:", "com.whatsapp");
		protocols.put("fb:", "com.facebook.katana");
		protocols.put("twitter:", "com.twitter.android");
		protocols.put("gplus:", "com.google.android.apps.plus");
		protocols.put("foursquare:", "com.joelapenna.foursquared");
		return protocols;
	}
	
	
	/**
	 * Check, whether an app is installed or not.
	 * @param Activity or Context object
	 * @param packageName (e.g. "com.whatsapp")
	 * @return True, if installed, false otherwise
	 */
	protected static boolean isAppInstalled(Context context, String packageName) {
		boolean isAppInstalled = false;
		
		// A null context reports false instead of throwing.
		if(context == null) {
			return isAppInstalled;
		}
		
	    PackageManager packageManager = context.getPackageManager();
	    try {
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        isAppInstalled = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        isAppInstalled = false;
	    }
	    return isAppInstalled;
	}
	
	
	/**
	 * Fetch the manufacturer of the device
	 * 
	 * @return String
	 */
	protected String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	
	/**
	 * Fetch the current model of the device
	 * 
	 * @return String
	 */
	protected String getDeviceModel() {
		String model = "unknown";
		try {
			String manufacturer = Build.MANUFACTURER;
			model = Build.MODEL;
			if (!TextUtils.isEmpty(manufacturer) && model.startsWith(manufacturer)) {
				// Runs only when the model name begins with the manufacturer name, which is cut off
				// with the space after it: "HTC One" becomes "One".
				model = model.substring(manufacturer.length()).trim();
			}
		} catch(Exception ex) {
			Log.e("Could not fetch the device model. "+ex.getMessage());
		}
		return model; 
	}
	
	
	/**
	 * @return BatteryStatus
	 */
	protected BatteryStatus getBatteryStatus() {
		BatteryStatus batteryStatus = new BatteryStatus();
		if(context != null) {
			try {
	            // get device battery status (charging/discharging State-of-Charge)--------------
				Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				
				int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				
				if(level != -1 && scale != -1) {
					// Example: level 120 on scale 200 gives 60.
					batteryStatus.setBatteryLevel((int)(((float)level/(float)scale)*100.0f));
				} else {
					batteryStatus.setBatteryLevel(50); // never return 0
				}
				
				batteryStatus.setBatteryState(status);
			} catch(Exception ex) {
				Log.e("getBatteryStatus(): "+ex.getMessage());
			}
		}
		return batteryStatus; 
	}
	
	protected String getDensityDpi() {
		String dpi = "";
		
		if (context == null) {
    		dpi = "";
    	} else {
    		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    		// Only exact bucket values are named. Intermediate densities such as 420 or 560 return
    		// an empty string, and 400 returns the number itself.
    		switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                	dpi = "LDPI";
                    break; 
                case DisplayMetrics.DENSITY_MEDIUM: 
                	dpi = "MDPI";
                    break; 
                case DisplayMetrics.DENSITY_TV: 
                	dpi = "TV";
                    break; 
                case DisplayMetrics.DENSITY_HIGH:
                	dpi = "HDPI";
                    break; 

                case DisplayMetrics.DENSITY_400:
                	dpi = "400";
                	break; 
                case DisplayMetrics.DENSITY_XHIGH: 
                	dpi = "XHDPI";
                    break; 
                case DisplayMetrics.DENSITY_XXHIGH:
                	dpi = "XXHDPI";
                    break;
                	
                case DisplayMetrics.DENSITY_XXXHIGH:
                	dpi = "XXXHDPI";
                	break;
                	
                default:
                	dpi = "";
                	break;
            }
    	}
		return dpi;
	}
	
	protected double getPhysicalScreenSize(Activity activity) {
		double screenInches = 0;
		if(activity == null) {
			return screenInches;
		} 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The diagonal in inches comes from physical pixel density. Example: 1080x1920 at 441 dpi
		// gives sqrt(2.449² + 4.354²) ≈ 4.995, which rounds to 5.0.
		double x = Math.pow(displayMetrics.widthPixels/displayMetrics.xdpi, 2);
		double y = Math.pow(displayMetrics.heightPixels/displayMetrics.ydpi, 2);
		double sizeInches = Math.sqrt(x+y);
		
		// round the size
		return Math.round(sizeInches * 10)/10.0d;
	}
	
}
