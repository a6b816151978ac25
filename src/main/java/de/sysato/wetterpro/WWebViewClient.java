package de.sysato.wetterpro;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class WWebViewClient extends WebViewClient
{
	DLL dll;
	Context context;
	/**
	 * Set on each page start and cleared on finish; the watchdog thread reads it after its sleep.
	 */
	boolean timeout;
	OnLoadListener listener;

	WWebViewClient(Context c, OnLoadListener listener){
		this.context = c;		
		timeout = true;
		dll = new DLL(c);
		this.listener=listener;
		 TabLayoutActivity.setProgressBarVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		
		if(listener!=null)
		{
			listener.onLoadingStarted();
		}
		
		 TabLayoutActivity.setProgressBarVisibility(View.VISIBLE);
		timeout = true; // each page's start arms the timeout again
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// The UI work below is posted to the main looper, since views may only be touched
				// on that thread.
				Looper.prepare();
				try
				{
					Thread.sleep(60000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				// After 60 seconds, if onPageFinished has not cleared the flag, the view is
				// stopped, the error page loaded and a timeout alert shown.
				if(timeout)//execute this only if the page has not finished loading yet
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() 
					{
						@Override
						public void run() 
						{
							view.stopLoading();
							view.loadUrl("file:///android_asset/HTML/error.html");
							
							WAlert.ShowAlert(context, "Zeitüberschreitung. Bitte überprüfen sie ihre Internet Verbindung.", view);

						}
					});
				}
				
			} 
		}).start();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		url=url.replace("androidurl://", "http://"+Helper.getDomain(view.getContext()));
		
		Log.i("Wetter-DE", "WWebViewClient.shouldOverrideUrlLoading(): url="+url);
		
		if(url.regionMatches(true, 0, "wetterJS://", 0, "wetterJS://".length()))//alternate protocol for javascript calls
		{
			// Send JSON Callbacks to Webview JS Interface Handlers
			if( (url.split("getGeolocation").length - 1)>0 )//geo request
			{
				final ArrayList <BasicNameValuePair> retValue = new ArrayList<BasicNameValuePair>();
				final ArrayList <BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
				final String methodName = url.split("getGeolocation")[1].replace("(","").replace(")","");//js callback method
	
				try
				{
					LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					// Only the GPS provider's cached fix is used here.
					Location location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
					if (location!=null)
					{
						bundleLocationInfo(retValue, result, location);
					}
					else
					{
						// no last known location: request one asynchronously; the page gets its answer when it comes
						LocationManagement.LocationResult locationResult =new LocationManagement.LocationResult() 
						{
							@Override
							public void gotLocation(Location location) 
							{
								if (location!=null)
								{
									bundleLocationInfo(retValue, result, location);
								}
								if (!methodName.isEmpty())
								{
									view.loadUrl("javascript:" + methodName + "('" + Helper.getJSon(retValue) + "')");
								}
							}
						};
						
						// Returning here makes the callback the only reply; if no location
						// arrives, it sends an empty JSON list.
						new LocationManagement().getLocation(context, locationResult);//Call the geolocation
						return true;
					}
				}
				catch(Exception e)
				{
					// Any exception is reported to the callback as error text plus success false.
					retValue.add(new BasicNameValuePair("error", e.getMessage()));
					retValue.add(new BasicNameValuePair("success", "false"));
				}
	
				if (methodName!= null && !methodName.isEmpty())
				{
					// The JSON sits inside single quotes in a javascript: URL, so the callback
					// receives it as one string argument.
					view.loadUrl("javascript:" + methodName + "('" + Helper.getJSon(retValue) + "')");
					Log.i("Wetter-DE", methodName);
				}
			}
			else if( (url.split("startGeolocationListener").length - 1)>0 )//not handled
			{
					
			}
			else if( (url.split("stopGeolocationListener").length - 1)>0 )//not handled
			{
					
			}
			else if ((url.split("getOrientation").length - 1) > 0)//device degree orientation
			{
					
				final ArrayList <BasicNameValuePair> retValue = new ArrayList<BasicNameValuePair>();
				final ArrayList <BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();

				String degree=Helper.getOrientation(context);

				// Helper marks failure with a leading _error; for example, _errorX splits into an
				// empty string and X, and X becomes the error text.
				if(degree.startsWith("_error"))
				{
					retValue.add(new BasicNameValuePair("error", degree.split("_error")[1]));
					retValue.add(new BasicNameValuePair("success", "false"));
				}
				else
				{
					result.add(new BasicNameValuePair("degrees", degree));
					retValue.add(new BasicNameValuePair("result", Helper.getJSon(result)));
					retValue.add(new BasicNameValuePair("success", "true"));
				}

				String methodName=url.split("getOrientation")[1].replace("(","").replace(")","");
				if (methodName!= null && !methodName.isEmpty())
				{
					view.loadUrl("javascript:" + methodName + "('" + Helper.getJSon(retValue) + "')");
					Log.i("CALLBACK", methodName);
				}
			}
			else if ((url.split("getConnection").length - 1) > 0)//requests for connection status
			{
				final ArrayList <BasicNameValuePair> retValue = new ArrayList<BasicNameValuePair>();
				final ArrayList <BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();

				String CType= Helper.getConnectionType(context);

				// Same _error convention as the orientation request.
				if(CType.startsWith("_error")){
					retValue.add(new BasicNameValuePair("error", CType.split("_error")[1]));
					retValue.add(new BasicNameValuePair("success", "false"));

				}else{
					result.add(new BasicNameValuePair("connectionType", CType));
					retValue.add(new BasicNameValuePair("result", Helper.getJSon(result)));
					retValue.add(new BasicNameValuePair("success", "true"));
				}

				String methodName=url.split("getConnection")[1].replace("(","").replace(")","");

				if (methodName!= null && !methodName.isEmpty())
				{
					view.loadUrl("javascript:" + methodName + "('" + Helper.getJSon(retValue) + "')");
					Log.i("CALLBACK", methodName);
				}
			}
			else if((url.split("setAdTarget").length - 1) > 0)//ad part
			{
			    // Targeting runs only when no premium value is stored and an ad object exists.
			    if(dll.RetrieveData("WETTER_PREMIUM_KEY", "premium") == null)//if not premium
			    {	
			    	if(HomeActivity.ad != null)
			    	{
			    		try
			    		{
				    	// Arguments are comma-separated and read by position: index 0 is skipped,
				    	// 1 sets the site id, 2 the position name, and 3 is Base64 text that
				    	// decodes to key=value pairs joined by &. Later arguments are ignored.
				    	String total = url.split("setAdTarget")[1].replace("(","").replace(")","");
				    	int counter = 0;
				    	
				    	for(String t : total.split(","))
				    	{
				    		switch(counter)
				    		{
				    			case 1:
				    				HomeActivity.ad.setSiteId(t);
				    				break;
				    			case 2:
				    				HomeActivity.ad.setPositionName(t);
				    				break;
				    			case 3:
			    				{
			    					String b64decoded = new String(Base64.decode(t, Base64.DEFAULT));
			    				
			    					for(String p : b64decoded.split("&"))
					    			{
					    				// Only pairs with exactly two parts are added: a=b is
					    				// kept, while a, a= and a=b=c are skipped.
					    				if(p.split("=").length == 2)
					    				{
					    					HomeActivity.ad.addAdserverParameter(p.split("=")[0], p.split("=")[1]);
					    				}
					    			}
			    				}
			                    	break;
					    		}
				    		counter++;
				    	}
				    	
				    	// Reached only if every argument parsed without an exception; otherwise no
				    	// ad is shown.
				    	HomeActivity.ad.showAd();
			    	}
			    	catch(Exception e)
			    	{
			    		// malformed ad target is ignored
			    	}
			    	}
			    }
			}else if((url.split("writeData").length - 1) > 0)//reads a local storage value and passes it to the DSR interface
			{
				// Needs at least two comma-separated arguments, though only the first, the storage
				// key, is used.
				String[] localStorageData = url.split("writeData")[1].replace("(", "").replace(")", "").split(",");
				
				if(localStorageData.length - 1 > 0)
				{
					view.loadUrl("javascript:var x=window.localStorage['"+localStorageData[0]+"']; DSR.receiveLocalStorageValueFromJs(\""+localStorageData[0]+"\",x);");
				}
			}else if((url.split("requestPremium").length - 1) > 0)//when the JS asks for a premium conversion
			{
				TabLayoutActivity.upgradeToPremium();
			}
		}
		else if(Helper.getDomain(context).equalsIgnoreCase(Uri.parse(url).getHost()))//own domain: switch to the matching tab
		{	
			// Requires context to be an Activity whose parent is a TabActivity.
			Activity activity = null;
			if(context instanceof Activity)
			{
				activity = (Activity) context;
			}
			
			TabHost tabhost = ((TabActivity)activity.getParent()).getTabHost();
			
			// Paths are tested in this order and the first match wins: favoriten is tab 1, suche
			// 2, deutschland 3, international 4, wetterradar 5, sport-freizeit 6, bio-wetter and
			// impressum both 7, anything else 0. If another tab is showing, the URL goes to
			// TabHelper.setURL and that tab is selected; if the target tab is already showing, the
			// URL is added to the history and loaded in this view.
			if(url.contains("/favoriten"))//tabs changes
			{
				if(tabhost.getCurrentTab() != 1)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(1);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
			else if(url.contains("/suche"))//usually search
			{
				if(tabhost.getCurrentTab() != 2)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(2);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
			else if(url.contains("/deutschland"))//germany
			{
				if(tabhost.getCurrentTab() != 3)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(3);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
			else if(url.contains("/international"))
			{
				if(tabhost.getCurrentTab() != 4)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(4);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
			else if(url.contains("/wetterradar"))
			{
				if(tabhost.getCurrentTab() != 5)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(5);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
			else if(url.contains("/sport-freizeit"))
			{
				if(tabhost.getCurrentTab() != 6)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(6);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}else if(url.contains("/bio-wetter")){
				if(tabhost.getCurrentTab() != 7)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(7);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
			else if(url.contains("/impressum")){
				if(tabhost.getCurrentTab() != 7)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(7);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}else { //for every other URL
				
				if(tabhost.getCurrentTab() != 0)
				{
					TabHelper.setURL(url);
					tabhost.setCurrentTab(0);
				}
				else 
				{
					TabLayoutActivity.addToHistory(url);
					view.loadUrl(url);
				}
			}
		}else{//external URLs

			// External links go to any app that can view them; without one, the failure is only
			// logged.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			try{
				this.context.startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Log.e("Wetter-DE", "External URL Load: " + e.getMessage());
			}	
		}
		
		// Always true, so the WebView never navigates on its own; every load above goes through
		// loadUrl or an intent.
		return true;
	}

	public void bundleLocationInfo(ArrayList<BasicNameValuePair> retValue, ArrayList<BasicNameValuePair> result, Location location) 
	{
		// The two lists are shared with the caller, so the later callback sends what was added
		// here.
		result.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
		result.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude()))); 
		retValue.add(new BasicNameValuePair("result", Helper.getJSon(result)));
		retValue.add(new BasicNameValuePair("success", "true"));
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
		// Replaces the failed page with the bundled error page and an alert carrying the
		// description and code.
		view.stopLoading();
		view.loadUrl("file:///android_asset/HTML/error.html");
		WAlert.ShowAlert(context, description, errorCode, view);
		
		Log.e("Wetter-DE", "error code:" + errorCode);
		
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) 
	{
		// Clearing the flag first keeps a pending watchdog thread from showing the error page.
		timeout = false;
		super.onPageFinished(view, url);
		TabHelper.setURL("");
		TabLayoutActivity.setProgressBarVisibility(View.GONE);
		
		if(listener!=null)
		{
			// For WWebView this ends buffering and runs the scripts injected during the load.
			listener.onLoaded();
		}
	}
	
	/**
	 * Implemented by WWebView to track whether a page is loading.
	 */
	public interface OnLoadListener
	{
		public void onLoadingStarted();
		public void onLoaded();
	}
}
