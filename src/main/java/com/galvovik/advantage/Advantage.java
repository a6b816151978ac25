package com.galvovik.advantage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.List;

/**
 * The {@link Advantage} class extends {@link Core}. It can
 * be used as a view from your java code.
 */
public class Advantage extends Core {

    /**
     * Passed in by the host from its Activity lifecycle callbacks.
     */
    public enum ActivityState {
        PAUSE, RESUME
    }

    /**
     * The Constructor used when the view is inflated from a layout.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public Advantage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Advantage(Activity activity, String licenseKey, String siteId, String position) {
        super(activity, licenseKey, siteId, position);
    }

    /**
     * Loads the given data into the ad WebView, using a 'data' scheme URL.
     * <p>
     * Note that 'javascript:' URL can be used to run JavaScript on the current
     * page.
     *
     * @param data     the data to load
     * @param mimeType the MIME type
     * @param encoding encoding type
     */
    public void loadData(String data, String mimeType, String encoding) {
        // Does nothing until the ad WebView exists. Exceptions are only logged.
        try {
            if (getAdWebView() != null)
                getAdWebView().loadData(data, mimeType, encoding);
        } catch (Exception e) {
            Log.w("loadData(): Exception=" + e.getMessage());
        }
    }

    /**
     * Has no effect while the state is null or HIDDEN; in that case the plugin is not notified
     * either.
     */
    public void setActivityState(ActivityState activityState) {
        Log.l("Activity State Changed To: " + activityState);

        if (getState() == null || getState().equals(ENUM.STATES.HIDDEN))
            return;

        if (getActivePlugin() != null) {
            getActivePlugin().onActivityStateChanged(activityState);
        }

        try {
            // If there is no ad WebView, the value stays VISIBLE even on PAUSE.
            int visibility = View.VISIBLE;
            AdWebView adWebView = getAdWebView();
            switch (activityState) {
                case RESUME:
                    if (adWebView != null) {
                        visibility = View.VISIBLE;
                        // On resume the visibility check runs at once. On pause its pending posts
                        // are removed, so no check runs while paused.
                        adWebView.onResume();
                        VisibilityCheckRunnable.run();
                    }
                    // The broadcast receiver is registered only while resumed; each PAUSE
                    // unregisters it.
                    registerBroadcastReceiver();
                    break;

                case PAUSE:
                    if (adWebView != null) {
                        visibility = View.INVISIBLE;
                        adWebView.onPause();
                        VisibilityHandler.removeCallbacks(VisibilityCheckRunnable);
                    }
                    unregisterBroadcastReceiver();
                    break;
            }

            // When the activity is finishing, dispose takes the place of the visibility update.
            if (getActivity() != null && getActivity().isFinishing()) {
                dispose();
            } else {
                // handle visibility related events only if the activity isn't finishing (since activity would be in onPause() state)
                handleVisibilityChanged(visibility);
            }
        } catch (Exception e) {
            Log.e("setActivityState(): " + e.getMessage());
        }
    }

    /**
     * Registers a list of custom protocol. If the user clicks a link which uses
     * a custom protocol then, an event is raised with the final URL string. The
     * {@link Advantage} class doesn't performs any action for custom
     * protocols. You have to listen for the {@link OnCustomUrlListener}
     * interface, get the final url and perform the required action based on the
     * final url. At least one protocol needs to be registered for listening.
     *
     * @param protocols  a list of custom protocols.
     * @param urlChanged event listener interface for the calling activity.
     * @return true if the custom protocol(s) was registered successfully, else
     * false.
     */
    public boolean registerCustomProtocol(List<String> protocols, OnCustomUrlListener urlChanged) {
        boolean isSuccessful = false;
        try {
            // A null or empty list leaves the existing protocols and listener untouched and
            // returns false. The listener itself may be null.
            if (protocols != null && !protocols.isEmpty()) {
                setCustomProtocols(protocols);
                setOnCustomUrlListener(urlChanged);
                isSuccessful = true;

            } else {
                Log.i("Could not register the custom protocol. The protocol list cannot be empty!");
            }
        } catch (Exception e) {
            Log.e("Could not register the given custom protocol(s). " + e.getMessage());
        }
        return isSuccessful;
    }

    /**
     * Disposes the {@link Advantage}. Maintain a good practice of disposing
     * the {@link Advantage} before losing the reference.
     */
    public void dispose() {
        try {
            // Closes the ad, then calls dispose again on success. That second call does no work
            // once the state is null or HIDDEN. A failed close is ignored.
            if (getState() != null && !getState().equals(ENUM.STATES.HIDDEN)) {
                close(new Core.OnResultListener() {
                    @Override
                    public void onSuccess() {
                        dispose();
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        } catch (Exception e) {
            Log.e("dispose(): " + e.getMessage());
        }
    }

    /**
     * The host's handler is notified before Core's own handling. Exceptions from the handler are
     * caught, so super.onError always runs.
     */
    @Override
    protected void onError(String errorMessage) {
        try {
            if (getEventHandler() != null)
                getEventHandler().adError(this, errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onError(errorMessage);

    }

    /**
     * Same order as onError: the host first, and handler exceptions never stop super.adClosed.
     */
    @Override
    protected void adClosed() {
        try {
            if (getEventHandler() != null)
                getEventHandler().adClosed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.adClosed();
    }

    /**
     * Same order: the host learns of the load first, then Core handles it.
     */
    @Override
    protected void adLoaded(ENUM.LoadingStatus loadingStatus) {
        try {
            if (getEventHandler() != null) {
                getEventHandler().adLoaded(this, loadingStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.adLoaded(loadingStatus);
    }

    @Override
    protected void adExpanded() {
        try {
            if (getEventHandler() != null)
                getEventHandler().adExpanded(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.adExpanded();
    }

    @Override
    protected void adResized() {
        try {
            if (getEventHandler() != null)
                getEventHandler().adResized(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.adResized();
    }

    @Override
    protected void notify(Object object) {
        try {
            if (getEventHandler() != null)
                getEventHandler().adNotify(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.notify(object);
    }

    /**
     * Sets the debug mode to true or false.
     *
     * @param debug true or false
     */
    public void setDebugEnabled(boolean debug) {
        super.setDebugEnable(debug);
    }

    /**
     * Sets the aspectRatio to keep expanded ad region in proportion to ad region.
     *
     * @param aspectRatio true or false
     */
    public void setAspectRatio(boolean aspectRatio) {
        // Writes the flag held by Core. Takes effect when the ad is next expanded.
        this.aspectRatio = aspectRatio;
    }

    /**
     * Sets the background color of the ad WebView.
     */
    public void setAdWebViewBackgroundColor(int color) {
        try {
            if (getAdWebView() != null)
                getAdWebView().setBackgroundColor(color);
        } catch (Exception e) {
            Log.w("setAdWebViewBackgroundColor(): Exception=" + e.getMessage());
        }
    }

    /**
     * Only stores the flag; reading it is left to Core.
     */
    public void setSSLEnabled(boolean isEnabled){
        this.isSSLEnabled = isEnabled;
    }

    public boolean getSSLEnabled(){
        return this.isSSLEnabled;
    }

    /**
     * An interface to listen for custom url redirection.
     */
    public interface OnCustomUrlListener {
        void onCustomUrlChanged(String url);
    }

    /**
     * Sets a listener to the ad view. The calling activity need to implement
     * this listener.
     *
     * @param eventHandler the listener
     */
    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    protected EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * After this call getEventHandler returns null, so every callback becomes a no-op.
     */
    public void removeEventHandler() {
        setEventHandler(null);
    }

    private EventHandler eventHandler;

}
