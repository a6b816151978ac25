/*
 * Configures a WebView with JavaScript, DOM storage, databases, geolocation and multiple windows,
 * and routes every URL it is asked to load. Script and asset URLs load directly, app-domain pages
 * are loaded or fetched with the device headers, and all other links open in an external app. The
 * view listens to its own WWebViewClient for load start and finish. Scripts injected while a page
 * loads are buffered in scripts and flushed in onLoaded.
 */
package de.sysato.wetterpro;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Class is a modified WebView object with
 * default settings.
 * 
 *
 */

@SuppressLint("SetJavaScriptEnabled")
public class WWebView extends WebView implements WWebViewClient.OnLoadListener{

	/**
	 * Shared by all instances; its fields fill the device headers.
	 */
	static final DeviceInfo di = new DeviceInfo();
	List<String> scripts=new ArrayList<String>();
	/**
	 * Starts true, so scripts injected before the first page finishes are buffered.
	 */
	boolean isLoading=true;
	
	public WWebView(Context context)
	{
		super(context);
		
		this.initWebSettings();
	}

	public WWebView(Context context, AttributeSet attribSet) 
	{
		super(context, attribSet);
		
		this.initWebSettings();
	}

	public WWebView(Context context, AttributeSet attribSet, int defaultStyle) 
	{
		super(context, attribSet, defaultStyle);
		
		this.initWebSettings();
	}

	@SuppressLint("SdCardPath")
	private void initWebSettings()
	{
		
		this.setBackgroundColor(Color.TRANSPARENT); //transparent background
		
		//scrollbar 
		this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings s = this.getSettings();
		
		//set multiple windows
		s.setSupportMultipleWindows(true);
		
		//Geolocation start
		s.setGeolocationEnabled(true);
		
		if(getContext()!=null)
		s.setGeolocationDatabasePath("/data/data/"+ getContext().getPackageName() + "/databases");
		//Geolocation end
		
		s.setLoadsImagesAutomatically (true);
		s.setSavePassword(false);
		s.setSaveFormData(false);
		s.setJavaScriptEnabled(true);
		
		s.setSupportZoom(false);
		
		s.setDefaultTextEncodingName("UTF-8");
		
		//Caching start
		s.setAppCacheEnabled(true);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//Caching end
		
		s.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		
		s.setAllowFileAccess(true);
		
		s.setDatabaseEnabled(true); 
		if(getContext()!=null)
			s.setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases");
		
		s.setDomStorageEnabled(true);
		
		// Exposes WetterJavaScriptInterface to page scripts as the global DSR, which the writeData
		// command in WWebViewClient calls.
		this.addJavascriptInterface(new WetterJavaScriptInterface(getContext()), "DSR");

		// Passing this as listener lets the client report page start and finish back here, which
		// drives isLoading.
		this.setWebViewClient(new WWebViewClient(this.getContext(), this));
		this.setWebChromeClient(new WWebChromeClient(getContext()));
	}

	@SuppressLint("NewApi")
	@Override
	public void loadUrl(String url)
	{
		Log.i("Wetter-DE", "loadUrl():"+url);
		
		// Checked first, so injected javascript: URLs and the bundled error page bypass the domain
		// rules below.
		if(url.startsWith("javascript:")||url.startsWith("file:///android_asset")){
			super.loadUrl(url);	
		}else
			if(url.contains("/#") && Helper.getDomain(getContext()).equalsIgnoreCase(Uri.parse(url).getHost()))//local
			{
                super.loadUrl(url, getHeaders(getContext()));
			}else if(Uri.parse(url).getHost()!=null && Uri.parse(url).getHost().equalsIgnoreCase(Helper.getDomain(getContext()))){
				new AsyncDownload().execute(url);
			}else{//external
				// Everything else, including URLs without a host, goes to an external app; when
				// none can handle it, the exception message is shown as a toast.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				try{
					this.getContext().startActivity(intent);
				}catch(ActivityNotFoundException e){
					Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}	
           }

	}
	
	/**
	 * The X-Wetter-* headers of the site's requests (Helper.getHtml sends them too); the premium
	 * header only with the premium flag.
	 */
	static Map<String, String> getHeaders(Context context)
	{
		Map<String, String> header = new HashMap<String, String>();
        header.put("X-Wetter-Devicename", di.deviceName);
        header.put("X-Wetter-Devicetype", di.deviceType);
        header.put("X-Wetter-OsVersion", di.OSVersion);
        header.put("X-Wetter-WrapperVersion", "2.0.2");
        header.put("X-Wetter-SupportsAdition", "true");
        header.put("X-Wetter-Tablet", String.valueOf(Helper.isTablet(context)));
     
        // The stored value is read twice, once for the null check and once for the header.
        DLL dll = new DLL(context);
        if(dll.RetrieveData("WETTER_PREMIUM_KEY", "premium")!=null)
        	header.put("X-Wetter-Premium", dll.RetrieveData("WETTER_PREMIUM_KEY", "premium"));
        
        return header;
	}
	
	/*
	 * Downloads the page content in the background and shows it in this view,
	 * or the error page if nothing was received.
	 */
	public class AsyncDownload extends AsyncTask<String, Integer, String>
    {
		@Override
         protected String doInBackground(String... urls)
         {
             
        	 String result=null; 
        	 
        	 try {
        		// Runs on a background thread; an exception is printed and leaves the result null,
        		// which onPostExecute treats as failure.
        		result=Helper.getHtml(urls[0], getContext(), true);
        	 } catch (Exception e) {
				 e.printStackTrace();
			 }
        	 
        	 return result;
         }
        
         @Override
         protected void onPostExecute(String result) 
         {
			if(!TextUtils.isEmpty(result))
			{
				String baseUrl="http://"+Helper.getDomain(getContext())+(Helper.isTablet(getContext())?"?foo=fake":"");
				loadDataWithBaseURL(baseUrl, result, "text/html", "UTF-8", "");
			}
			else
			{
				// Stops the view and shows the bundled error page; the alert is posted so it runs
				// after this callback returns.
				stopLoading();
				loadUrl("file:///android_asset/HTML/error.html");
				Handler h = new Handler();
			    Runnable r = new Runnable() 
			    {
			        public void run() 
			        {
			        	WAlert.ShowAlert(getContext(), getContext().getString(R.string.server_problem_message), WWebView.this);
			        }
			    };
			    h.post(r);
			}

         }
		
     }
	
	protected  void injectJavaScript(final String script) 
	{
		try
		{
			// Null or empty scripts are dropped. During a load the script is buffered; otherwise
			// it is posted to the view's queue so it runs on the UI thread.
			if (!TextUtils.isEmpty(script)) 
			{
				if (this.isLoading)
				{
					this.scripts.add(script);
				}
				else
				{
					this.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								{
									// The try/catch wrapper turns a failing script into a console
									// warning; evaluateJavascript exists from KitKat on, and older
									// systems get a javascript: URL that the overridden loadUrl
									// passes straight through.
									evaluateJavascript("try{ "+script+" } catch(err){console.warn(err);}", null);
								}
								else
								{
									WWebView.this.loadUrl("javascript:try{ "+script+" } catch(err){console.warn(err);}");
								}
							}
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void injectBufferedScripts()
	{
		try
		{
			// Runs only after isLoading is false, so each script is posted, not buffered again.
			for (String script:this.scripts)
			{
				 this.injectJavaScript(script);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Replaced in finally so buffered scripts never run twice, even if one throws.
			this.scripts=new ArrayList<String>();
		}
	}
	
	@Override
	public void onLoaded()
	{
		// Must be cleared before flushing; otherwise the scripts would be buffered again.
		this.isLoading=false;
		this.injectBufferedScripts();
	}
	
	@Override
	public void onLoadingStarted()
	{
		this.isLoading=true;
	}
}
