/*
 * Intercepts navigation and load events of the ad WebView and routes them into the owning Core.
 * shouldOverrideUrlLoading tries these in order: the supported sharing protocols, Core's custom
 * protocols, an external browser when no plugin is active, and finally a protocol, command and
 * parameter parse that is handed to core.callBackHandler. onPageFinished completes the ad display
 * unless Core is hidden, in error or offline. onReceivedError blanks the page and reports to
 * Core.onError.
 */
package com.galvovik.advantage;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class AdWebViewClient extends WebViewClient {
    /**
     * Owner whose state, views and handlers every callback reads and changes; set once in the
     * constructor.
     */
    final Core core;

    AdWebViewClient(Core core) {
        this.core = core;
    }

    /**
     * Returning true stops the WebView from loading the url itself. Every handled branch returns
     * true; false comes back only when the url lacks a protocol or a command, which lets the
     * WebView load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.l("Override the URL: " + url);

        // Each entry maps a url prefix to a value passed to Helper.isAppInstalled, and an empty
        // value means no app is checked. The first entry, in iteration order, whose key prefixes
        // the url decides the outcome.
        Set<Map.Entry<String, String>> entrySet = Helper.getSupportedSharingProtocols().entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if (url.startsWith(entry.getKey())) {
                // When the required app is missing, the url is swallowed: true is returned and
                // nothing is launched.
                if (!TextUtils.isEmpty(entry.getValue()) && !Helper.isAppInstalled(view.getContext(), entry.getValue())) {
                    return true;
                }

                // checks the tel: protocol separately, whether (manifest has the corresponding permission and) phone was opted in by the user
                if (url.startsWith("tel:")) {
                    // A null helper or a null feature set counts as not permitted, so tel: links
                    // stay blocked until both exist.
                    if (core.getHelper() == null || core.getHelper().getPermittedAndSupportedFeatures() == null
                            || !core.getHelper().getPermittedAndSupportedFeatures().isFeaturePermitted(PermittedAndSupportedFeatures.Features.TEL)) {
                        Log.w("shouldOverrideUrlLoading(): protocol tel: Action is not permitted (either by user setting or native permission).");
                        return true;
                    }
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Android needs this flag to start an activity from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    core.getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.e("Task could not be performed for '" + url + "'. " + e.getMessage());
                }
                // Returns true even after a failed launch, so the WebView never loads a sharing
                // url itself.
                return true;
            }
        }

        if (core.handleCustomProtocol(url)) {
            return true;
        }

        // Without an active plugin the url goes to an external browser instead of the command
        // parser below.
        if (core.getActivePlugin() == null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves the system to pick the target from
                // the action, data and browsable category alone.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                core.getContext().startActivity(intent);
            } catch (Exception e) {
                Log.e("Couldn't launch the native browser for this Unknown plugin. " + e.getMessage());
            }
            return true;
        }

        String protocol = Helper.getProtocol(url);
        if (TextUtils.isEmpty(protocol)) {
            Log.e("shouldOverrideUrlLoading(): The URL does not contain a proper" + " protocol or \"://\". url=" + url);
            return false;
        }

        String command = Helper.getCommand(url);
        if (TextUtils.isEmpty(command)) {
            Log.e("shouldOverrideUrlLoading(): url does not contain a properly" + " formated command. url=" + url);
            return false;
        }

        HashMap<String, String> params = Helper.getParameters(url);
        return core.callBackHandler(command, params);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // In HIDDEN, ERROR and OFFLINE, page completion only reaches the base class; no
        // visibility, plugin or load callback runs.
        switch (core.getState()) {
            case HIDDEN:
            case ERROR:
            case OFFLINE:
                super.onPageFinished(view, url);
                break;

            default:
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }

                if (core.getActivePlugin() != null) {
                    core.getActivePlugin().init(core.getToolBox());

                } else { // if plugin has not been set yet
                    // Moves LOADING to DEFAULT first, then hands the root html element's innerHTML
                    // to window.CoreJSBridge.findActivePlugin.
                    if (core.getState() != null && core.getState().equals(ENUM.STATES.LOADING))
                        core.setState(ENUM.STATES.DEFAULT);
                    core.injectJavaScript("window.CoreJSBridge.findActivePlugin(document"
                            + ".getElementsByTagName('html')[0].innerHTML);");
                }

                if (core.getLoadingAnimationImageView() != null) {
                    // Failures while hiding or removing the loading view are ignored so the
                    // remaining steps still run.
                    try {
                        core.getLoadingAnimationImageView().setVisibility( View.GONE);
                        core.removeView(core.getLoadingAnimationImageView());
                    } catch (Exception e) {
                    }
                }

                if( core.findViewWithTag( "DEFAULT_BG" ) != null )
                    core.removeView( core.findViewWithTag( "DEFAULT_BG" ) );

                // For preloads the close area appears 3000 ms after the page finishes;
                // isPreloadEnabled and the close area are checked when the timer fires, not now.
                if (core.isPreload ) {
                    core.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            if( core.getCloseArea() != null && core.isPreloadEnabled ) {
                                core.getCloseArea().showCloseArea();
                            }
                        }
                    }, 3000);
                }

                // adLoaded fires only when the hit-test result is absent or UNKNOWN_TYPE, meaning
                // no recognized element such as a link was last touched, and only for an
                // AdWebView, whose loading status is passed on.
                if ((view.getHitTestResult() == null || view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE)
                        && view instanceof AdWebView ) {
                    core.adLoaded(((AdWebView) view).getLoadingStatus());
                }
                break;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Loading empty data replaces whatever the WebView was showing before the error is logged
        // and reported.
        view.loadData("", "text/html", "UTF-8");
        String msg = "WebView received an error: code=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl;
        Log.l(msg);
        if (core != null)
            core.onError(msg);
    }
}
