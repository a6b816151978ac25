/*
 * Exposes native methods to ad JavaScript under the name CoreJSBridge, the name the injected
 * height script calls. Each method forwards to the shared Core. Together they pick and initialise
 * the active plugin from the page HTML, store the reported content height, clamp the global
 * viewability interval and relay broadcast messages. The height and broadcast methods catch their
 * own exceptions and only log them.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.Log;

/*
*  A model class used as a bridge between the native SDK and its web content.
*/
class CoreJSBridge {

    //Public and constant name for JSInterface.
    protected static final String jsiName = "CoreJSBridge";

    private Core core;

    CoreJSBridge(Core _core){
        core= _core;
    }

    /*
    * This function is called using the CoreJSBridge added on the webview.
    *
    * The function scans the given HTML content of the webview for a plugin-id,
    *   activates the first matching registered plugin, and initializes
    *   the active plugin.
    */
    @JavascriptInterface
    public void findActivePlugin(final String HTML_Source){

        if(core == null)
            Log.i("CoreJSBridge: Could not find the Core object.");
        else {
            // Empty HTML leaves the active plugin unchanged, but a plugin that is already active
            // is still initialised below.
            if (!TextUtils.isEmpty(HTML_Source)) {
                //Search if a plugin has a unique id that appears in the received html.
                for (Plugin p : core.getRegisteredPlugins())
                    if (HTML_Source.contains(p.getUniqueId())) {

                        //Set the first found plugin as active. This can be modified on the core.
                        if (core.getActivePlugin() == null)
                            core.setActivePlugin(p);

                        // The loop stops at the first matching id even when another plugin was
                        // already active; that earlier plugin stays active.
                        break;
                    }
            }

            // init runs on every call, so the active plugin is initialised again each time the
            // page reports its HTML.
            if (core.getActivePlugin() == null)
                Log.i("CoreJSBridge: Could not find a valid active plugin." +
                        " Unknown plugin is activated.");
            else
                core.getActivePlugin().init(core.getToolBox());
        }
    }

    @JavascriptInterface
    public void setAdHeight(final String scontainerHeight){
        if(!TextUtils.isEmpty(scontainerHeight))
            if(core == null)
                Log.e("setAdHeight(): the Core instance is not initiated.");
            else {
                //Parse the height reported by the web content.
                try {
                    // Non-integer text, such as 812.5 from a fractional bounding box, makes
                    // parseInt throw, and the height stays unchanged.
                    core.setHeight(Integer.parseInt(scontainerHeight));
                } catch (Exception ex) {
                    Log.e("setAdHeight(): " + ex.getMessage());
                }
            }
    }

    /*
    * Sets the viewability check interval, limited to the allowed range.
    */
    @JavascriptInterface
    public void setVisibilityInterval(int newVisibilityInterval){
        // For example 500 becomes 1200, 5000 becomes 3000, and 2000 is kept.
        if(newVisibilityInterval < Constants.MIN_VIEWABLE_CHECK_INTERVAL)
            newVisibilityInterval= Constants.MIN_VIEWABLE_CHECK_INTERVAL;
        else if(newVisibilityInterval > Constants.MAX_VIEWABLE_CHECK_INTERVAL)
            newVisibilityInterval= Constants.MAX_VIEWABLE_CHECK_INTERVAL;

        Constants.VIEWABLE_CHECK_INTERVAL= newVisibilityInterval;
    }

    @JavascriptInterface
    public void broadcast(String msg){
        try{
            if(core != null)
                core.broadcast(msg);
        } catch(Exception ex) {
            Log.e("Could not broadcast a given message. "+ex.getMessage());
        }
    }
}
