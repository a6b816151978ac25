/*
 * Supplies the browser-level callbacks for the app's web views. Geolocation is granted only to
 * pages on the domain from Helper.getDomain, and console output goes to the log. Database quota is
 * raised on demand, alerts use the default handler, and popups get a fresh WebView.
 */
package de.sysato.wetterpro;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class WWebChromeClient extends WebChromeClient
{
	Context context;

	WWebChromeClient(Context c){
		this.context = c;
	}

	//requests for permission to content to get geolocation: granted to the own site only
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) 
    {
    	Log.i("Wetter-DE", "permission: " + origin);
      // Grants only when the origin's host equals the app domain, ignoring case; an origin without
      // a host yields null, so equalsIgnoreCase returns false and the request is refused. The
      // final false means the answer is not remembered, so every request comes back here.
      callback.invoke(origin, Helper.getDomain(context).equalsIgnoreCase(Uri.parse(origin).getHost()), false);
    }
      
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) 
    {
    	Log.d("Wetter-DE",  message + " -- From line " + lineNumber + " of "+ sourceID);
    	super.onConsoleMessage(message, lineNumber, sourceID);
    }
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) 
    {
    	Log.d("Wetter-DE",  cm.message() + " -- From line " + cm.lineNumber() + " of "+ cm.sourceId());
    	// Returning true marks the message handled, so it is only logged here.
    	return true;
    }
    
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
    		long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
    {
    	// Grants twice the page's estimate, e.g. an estimate of 5 MB gives a 10 MB quota.
    	quotaUpdater.updateQuota(estimatedSize*2);
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
    {
    	boolean return_value = false;
    	// The default handler can fail when the context is not an Activity; the exception is then
    	// logged and false returned.
    	try
    	{
    		return_value = super.onJsAlert(view, url, message, result);
		}
    	catch(Exception e)
    	{
    		Log.e("Wetter-DE","onJsAlert(): context might not be from type \"Activity\". Exception="+e.getMessage());
    	}
    	return return_value;
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) 
    {
    	 // create WebView to handle the creation and URL load
        WebView newWebView = new WebView(view.getContext());
        // use the WebViewTransport to transfer the WebView to the parent
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // The new view must be in the transport before the message is sent back; returning true
        // tells WebView a window was created.
        resultMsg.sendToTarget();
		return true;
    }
 
}
