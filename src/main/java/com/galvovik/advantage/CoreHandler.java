/*
 * Runs on the main looper and turns the core's numbered requests into view changes: interstitial
 * show and dismiss, expand, resize, close to default, browser, video and alert. Expand and resize
 * lift the ad web view and the close area out of the core into a RelativeLayout inside a Dialog.
 * Their index and layout params are kept in fields, so closeToDefault can put them back where they
 * were. The dialog held before is stashed, so an interstitial's dialog survives an expand and is
 * restored on close. An exception from any step is logged and swallowed, and the callback in
 * msg.obj then does not run.
 */
package com.galvovik.advantage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM.AD_TYPES;
import com.galvovik.advantage.util.ENUM.RESIZE_CUSTOM_CLOSE_POSITION;
import com.galvovik.advantage.util.ENUM.STATES;
import com.galvovik.advantage.util.Log;

/**
 * The UI-thread handler of the messages the core sends (1000-1008). It moves the ad between the
 * core and the Dialog of an interstitial, expanded or resized ad, keeps that Dialog in the core,
 * moves the state and runs the Runnable sent as msg.obj once the step is done.
 */
class CoreHandler extends Handler {

    private final Core core;

    /** Where the ad web view and the close area sat in the core before an expand or resize. */
    private ViewGroup.LayoutParams adWebViewParams;
    private int adWebViewIndex;
    private ViewGroup.LayoutParams closeAreaParams;
    private int closeAreaIndex;
    /**
     * True only if the close area was visible with alpha above 0 when taken, so closeToDefault
     * restores that look rather than always showing it.
     */
    private boolean closeAreaShown;
    /** The dialog the core held before an expand or resize (that of an interstitial, if any). */
    private Dialog previousDialog;

    CoreHandler(Core _core) {
        // Binding to the main looper makes every message run on the UI thread, whichever thread
        // sent it.
        super(Looper.getMainLooper());
        core = _core;
    }

    @Override
    public void handleMessage(Message msg) {
        // getData creates an empty Bundle when none was set, so b is never null here.
        Bundle b = msg.getData();
        try {
            switch (msg.what) {
                // Both close codes share one path, because closeToDefault undoes either an expand
                // or a resize.
                case 1000: // close resized
                case 1001: // close expanded
                    closeToDefault();
                    break;
                case 1002:
                    openBrowser(b.getString(Constants.OPEN_URL));
                    break;
                case 1003:
                    showInterstitial();
                    break;
                case 1004:
                    dismissInterstitial();
                    break;
                case 1005:
                    expand(b);
                    break;
                case 1006:
                    resize(b);
                    break;
                case 1007:
                    playVideo(b.getString(Constants.PLAY_VIDEO_URL));
                    break;
                case 1008:
                    showDialog(b);
                    break;
                default:
                    Log.w("CoreHandler: unknown message " + msg.what);
                    // Returning here skips the msg.obj callback for an unknown code.
                    return;
            }

            // The callback runs after the step on the UI thread; if the step threw, the catch
            // skips it.
            if (msg.obj instanceof Runnable) {
                ((Runnable) msg.obj).run();
            }
        } catch (Exception ex) {
            Log.e("CoreHandler: message " + msg.what + " failed. Exception=" + ex.getMessage());
        }
    }

    /**
     * 1003: puts the core into a full-screen dialog. The dialog shows while the core is visible;
     * handleVisibilityChanged shows and hides it from then on.
     */
    private void showInterstitial() {
        // A view has one parent, so the core is detached from the publisher's layout before it
        // goes into the container.
        removeFromParent(core);
        RelativeLayout container = newContainer(Constants.PRELOAD_CONTAINER_TAG);
        container.addView(core, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        Dialog dialog = newDialog(android.R.style.Theme_Black_NoTitleBar_Fullscreen, container);
        // the back key closes the ad
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                core.close(null);
            }
        });
        core.setDialog(dialog);
        // Set here and cleared in dismissInterstitial, so it brackets the interstitial's lifetime.
        core.isPreloadEnabled = true;

        if (core.getVisibility() == View.VISIBLE) {
            dialog.show();
        }
    }

    /**
     * 1004: dismisses the interstitial and destroys the core (which raises adClosed).
     */
    private void dismissInterstitial() {
        Dialog dialog = core.getDialog();
        // Without a dialog nothing happens, so a repeated 1004 does nothing.
        if (dialog != null) {
            core.isPreloadEnabled = false;
            // HIDDEN is set and announced once; a core already hidden gets no second state event.
            if (!core.getState().equals(STATES.HIDDEN)) {
                core.setState(STATES.HIDDEN);
                core.informPluginStateChanged(STATES.HIDDEN);
            }
            core.setDialog(null);
            // destroyed while still attached, so the web view's destruction posted by destroy runs
            core.destroy();
            dialog.dismiss();
        }
    }

    /**
     * 1005: shows the ad web view, or for a two-part expand a second AdWebView loading
     * "expand_url", in a dialog of the expand size (0 = the whole screen).
     */
    private void expand(Bundle b) {
        // A second expand is refused with a warning, so views already in the dialog are not moved
        // again.
        if (core.getState().equals(STATES.EXPANDED)) {
            Log.w("expand(): already expanded.");
            return;
        }

        // Missing keys read as 0 and false from the Bundle, which means a full-screen, non-modal
        // expand.
        int width = b.getInt(Constants.EXPAND_WIDTH);
        int height = b.getInt(Constants.EXPAND_HEIGHT);
        boolean isModal = b.getBoolean(Constants.EXPAND_IS_MODAL);
        String url = b.getString(Constants.EXPAND_URL);
        core.setUseCustomClose(b.getBoolean(Constants.EXPAND_USECUSTOMCLOSE));

        AdWebView webView;
        // A url makes this a two-part expand. A fresh AdWebView gets its own clients and every
        // registered plug-in bridge, so the second creative can call the same functions, while the
        // original web view stays in the core.
        if (url != null) {
            webView = new AdWebView(core.getContext(), core);
            webView.setWebViewClient(new AdWebViewClient(core));
            webView.setWebChromeClient(new AdWebChromeClient());
            for (Plugin p : core.getRegisteredPlugins()) {
                if (p.getJSBridge() != null) {
                    webView.addJavascriptInterface(p.getJSBridge(), p.getJsiName());
                }
            }
            core.setTwoPartAdWebView(webView);
            core.setAdType(AD_TYPES.TWO_PART);
        } else {
            // Otherwise the ad web view itself moves into the dialog, and takeAdWebView records
            // its slot for the return.
            webView = takeAdWebView();
        }

        RelativeLayout container = newContainer(Constants.EXPAND_CONTAINER_TAG);
        container.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams crlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The close area sits in the top right corner of the expanded container.
        crlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        crlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        container.addView(takeCloseArea(), crlp);

        Dialog dialog = newDialog(isModal ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar, container);
        // Width 320 and height 0, for example, give a window 320 pixels wide with the full height.
        int w = (width > 0) ? width : WindowManager.LayoutParams.MATCH_PARENT;
        int h = (height > 0) ? height : WindowManager.LayoutParams.MATCH_PARENT;
        if (isModal) {
            // A modal expand only sets the window size; placeWindow's flags, which let touches
            // reach the app around the window, are not applied.
            dialog.getWindow().setLayout(w, h);
        } else {
            // a non-modal expand opens where the ad is; updateExpandedViewPosition moves it later
            int[] location = new int[2];
            // getLocationInWindow gives the core's top left corner in its window, in pixels.
            core.getLocationInWindow(location);
            placeWindow(dialog.getWindow(), location[0], location[1], w, h, false);
        }
        // showInCore must run before the state changes, because it reads the state to decide which
        // dialog to keep.
        showInCore(dialog);

        core.setState(STATES.EXPANDED);
        core.informPluginStateChanged(STATES.EXPANDED);
        core.getCloseArea().showCloseArea();
        core.adExpanded();

        // The second creative loads only after its dialog is shown and the state is EXPANDED.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * 1006: shows the ad web view in a dialog of the resize size at the resize offsets (pixels),
     * kept on the screen unless off-screen is allowed, with the close area at the custom close
     * position.
     */
    private void resize(Bundle b) {
        ResizeProperties rp = new ResizeProperties();
        rp.width = b.getInt(Constants.RESIZE_WIDTH);
        rp.height = b.getInt(Constants.RESIZE_HEIGHT);
        rp.offsetX = b.getInt(Constants.RESIZE_OFFSETX);
        rp.offsetY = b.getInt(Constants.RESIZE_OFFSETY);
        rp.allowOffscreen = b.getBoolean(Constants.RESIZE_ALLOWOFFSCREEN);
        // The close position travels in the Bundle as a Serializable enum and is final so the
        // layout listener below can use it.
        final RESIZE_CUSTOM_CLOSE_POSITION ccp =
                (RESIZE_CUSTOM_CLOSE_POSITION) b.getSerializable(Constants.RESIZE_CUSTOMCLOSEPOSITION);

        // When off-screen is not allowed, the toolbox returns adjusted properties, and these set
        // both the size and the position.
        if (!rp.allowOffscreen) {
            rp = core.getToolBox().handleResizeOffScreen(rp);
        }

        final AdWebView webView = core.getAdWebView();
        Dialog dialog = core.getDialog();
        // The first resize, or one without a dialog, builds a new container and dialog; a resize
        // while already RESIZED with a dialog only adjusts the existing one.
        if (!core.getState().equals(STATES.RESIZED) || dialog == null) {
            // The return value is unused because webView was read above; the call detaches the
            // view and records its slot.
            takeAdWebView();
            RelativeLayout container = newContainer(Constants.RESIZE_CONTAINER_TAG);
            // The web view gets exactly the resize size, for example 300 by 250 pixels, and the
            // window below gets the same size at offsetX/offsetY.
            container.addView(webView, new RelativeLayout.LayoutParams(rp.width, rp.height));
            // Added without rules, the close area starts at the container's top left until the
            // listener below passes it to setCustomCloseButtonAtPosition.
            container.addView(takeCloseArea(), new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialog = newDialog(android.R.style.Theme_Translucent_NoTitleBar, container);
            placeWindow(dialog.getWindow(), rp.offsetX, rp.offsetY, rp.width, rp.height, rp.allowOffscreen);
            showInCore(dialog);
        } else {
            // resized again: only size and position change
            webView.getLayoutParams().width = rp.width;
            webView.getLayoutParams().height = rp.height;
            webView.requestLayout();
            placeWindow(dialog.getWindow(), rp.offsetX, rp.offsetY, rp.width, rp.height, rp.allowOffscreen);
        }

        // the close area is placed once it has been laid out, as its size is needed
        final CloseArea closeArea = core.getCloseArea();
        closeArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Width 0 means the close area is not measured yet, so the listener waits for a
                // later pass. It then removes itself, so the placement runs only once.
                if (v.getWidth() > 0) {
                    v.removeOnLayoutChangeListener(this);
                    core.getHelper().setCustomCloseButtonAtPosition(webView, closeArea, ccp);
                }
            }
        });
        // Showing the close area and requesting a layout trigger the pass that fires the listener.
        closeArea.showCloseArea();
        closeArea.requestLayout();

        // The state is set after showInCore, which had to see the old state. From DEFAULT with an
        // interstitial dialog, for example, that dialog was stashed as previousDialog.
        core.setState(STATES.RESIZED);
        core.informPluginStateChanged(STATES.RESIZED);
        core.adResized();
    }

    /**
     * 1000/1001: brings the ad web view and the close area back into the core, drops the
     * two-part web view and the dialog, and moves the state back to DEFAULT.
     */
    private void closeToDefault() {
        AdWebView twoPart = core.getTwoPartAdWebView();
        // A two-part web view has no slot in the core, so it is destroyed and the ad type is
        // reset.
        if (twoPart != null) {
            removeFromParent(twoPart);
            twoPart.destroy();
            core.setTwoPartAdWebView(null);
            core.setAdType(AD_TYPES.NONE);
        }

        // back in the reverse order of taking them out, so each lands at its old place
        CloseArea closeArea = core.getCloseArea();
        // Only a close area taken by takeCloseArea comes back; without recorded params it stays
        // where it is.
        if (closeArea.getParent() != core && closeAreaParams != null) {
            removeFromParent(closeArea);
            // Math.min keeps the index valid if the core now has fewer children; a stored index 3
            // with 2 children inserts at 2, the end.
            core.addView(closeArea, Math.min(closeAreaIndex, core.getChildCount()), closeAreaParams);
            if (closeAreaShown) {
                closeArea.showCloseArea();
            } else {
                closeArea.hideCloseArea();
            }
        }
        AdWebView adWebView = core.getAdWebView();
        // As with the close area, the web view returns only if its slot was recorded.
        if (adWebView.getParent() != core && adWebViewParams != null) {
            removeFromParent(adWebView);
            core.addView(adWebView, Math.min(adWebViewIndex, core.getChildCount()), adWebViewParams);
        }

        Dialog dialog = core.getDialog();
        // The stashed dialog, such as an interstitial's, is not dismissed; it becomes the core's
        // dialog again.
        if (dialog != null && dialog != previousDialog) {
            dialog.dismiss();
        }
        core.setDialog(previousDialog);
        previousDialog = null;

        // Only EXPANDED or RESIZED go back to DEFAULT; any other state, such as HIDDEN, is kept,
        // and no state event fires.
        if (core.getState().equals(STATES.EXPANDED) || core.getState().equals(STATES.RESIZED)) {
            core.setState(STATES.DEFAULT);
            core.informPluginStateChanged(STATES.DEFAULT);
        }
    }

    /**
     * 1002: opens the URL in the browser.
     */
    private void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity work from a context that is not an activity. A URL no app
        // can handle throws, and handleMessage logs it and skips the callback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        core.getContext().startActivity(intent);
    }

    /**
     * 1007: plays the video in the device's player.
     */
    private void playVideo(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e("playVideo(): no video url.");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            core.getContext().startActivity(intent);
        }
    }

    /**
     * 1008: an alert with one neutral button or a positive and a negative one, answered to the
     * DialogCallbackHandler.
     */
    private void showDialog(Bundle b) {
        // The callback is stored in the core and read back at click time, so whatever callback the
        // core holds then gets the answer.
        core.setDialogCallback((DialogCallbackHandler) b.getSerializable(Constants.DIALOG_CALLBACK));

        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                DialogCallbackHandler callback = core.getDialogCallback();
                if (callback != null) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        callback.onPositive();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        callback.onNegative();
                    } else {
                        callback.onNeutral();
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(core.getContext())
                .setTitle(b.getString(Constants.DIALOG_TITLE))
                .setMessage(b.getString(Constants.DIALOG_TEXT));
        // Any other type, including none, gives a single OK button.
        if (Constants.DIALOG_TYPE_POSNEG.equals(b.getString(Constants.DIALOG_TYPE))) {
            builder.setPositiveButton(android.R.string.ok, answer)
                    .setNegativeButton(android.R.string.cancel, answer);
        } else {
            builder.setNeutralButton(android.R.string.ok, answer);
        }
        // Unlike the expand and resize dialogs, this alert is not kept in the core.
        builder.show();
    }

    /**
     * Takes the ad web view out of the core, remembering its place.
     */
    private AdWebView takeAdWebView() {
        AdWebView adWebView = core.getAdWebView();
        // The slot is recorded only while the view is still in the core, so a later take from a
        // dialog keeps the original slot.
        if (adWebView.getParent() == core) {
            adWebViewIndex = core.indexOfChild(adWebView);
            adWebViewParams = adWebView.getLayoutParams();
        }
        removeFromParent(adWebView);
        return adWebView;
    }

    /**
     * Takes the close area out of the core, remembering its place.
     */
    private CloseArea takeCloseArea() {
        CloseArea closeArea = core.getCloseArea();
        if (closeArea.getParent() == core) {
            closeAreaIndex = core.indexOfChild(closeArea);
            closeAreaParams = closeArea.getLayoutParams();
            // Counts as shown only when visible and not fully transparent.
            closeAreaShown = closeArea.getVisibility() == View.VISIBLE && closeArea.getAlpha() > 0;
        }
        removeFromParent(closeArea);
        return closeArea;
    }

    private RelativeLayout newContainer(String tag) {
        RelativeLayout container = new RelativeLayout(core.getContext());
        // The tag tells the interstitial, expand and resize containers apart.
        container.setTag(tag);
        return container;
    }

    private Dialog newDialog(int theme, View content) {
        Dialog dialog = new Dialog(core.getContext(), theme);
        dialog.setContentView(content);
        return dialog;
    }

    /**
     * Shows an expanded or resized ad's dialog and keeps it in the core; the back key or a
     * cancel (showAd, the core hidden) brings the ad back to its default place.
     */
    private void showInCore(Dialog dialog) {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                closeToDefault();
            }
        });
        if (core.getState().equals(STATES.RESIZED) && core.getDialog() != null) {
            // an expand takes the ad out of the resize dialog: it goes, the dialog before it stays
            core.getDialog().dismiss();
        } else {
            // Otherwise the current dialog, an interstitial's or null, is stashed for
            // closeToDefault to restore.
            previousDialog = core.getDialog();
        }
        core.setDialog(dialog);
        dialog.show();
    }

    /**
     * Places a window that leaves the rest of the screen usable at x/y (pixels, from the top
     * left), allowed off the screen or not.
     */
    private static void placeWindow(Window window, int x, int y, int width, int height, boolean offscreen) {
        // No dimming plus NOT_TOUCH_MODAL let touches outside the window reach the app below it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        if (offscreen) {
            // LAYOUT_NO_LIMITS lets the window reach past the screen edges.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // TOP|LEFT gravity makes x and y offsets from the top left; x 20 and y 100 put the
        // window's corner 20 pixels right and 100 down.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = x;
        lp.y = y;
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    private static void removeFromParent(View view) {
        // A view without a parent is left alone, so callers need not check first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
