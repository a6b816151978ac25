/*
 * Collects device facts (maker, model, density, physical screen size, pixel screen size,
 * connection type and SDK version) as string pairs in the map itself, then reports the map to a
 * listener. Every put runs on the calling thread before the post, so the listener always sees all
 * seven keys; only the callback is deferred.
 */
package com.galvovik.advantage;

import android.os.Handler;
import android.os.Looper;

import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.util.ENUM;

import java.util.HashMap;

/**
 * The parameters of the ad request, gathered from the device. Core.getUrl joins them to the ad
 * server URL, with the licence's key prefix, separator and encoding, before the publisher's own.
 */
@SuppressWarnings("serial")
class AdServerParams extends HashMap<String, String> {

    /**
     * Called on the UI thread once the parameters are gathered.
     */
    interface OnAdServerParametersReady {
        void OnReady(AdServerParams sender);
    }

    private final Core core;

    AdServerParams(Core _core) {
        core = _core;
    }

    /**
     * Gathers the parameters through the core's helper and hands them to the listener.
     * @param listener
     */
    protected void getParameters(final OnAdServerParametersReady listener) {
        Helper helper = core.getHelper();
        Size screenSize = helper.getScreenSize(ENUM.SIZE_MEASURES.PX);

        put("manufacturer", helper.getDeviceManufacturer());
        put("model", helper.getDeviceModel());
        put("dpi", helper.getDensityDpi());
        put("physicalscreensize", String.valueOf(helper.getPhysicalScreenSize(core.getActivity())));
        // A 1080 by 1920 pixel screen gives the value "1080x1920".
        put("screensize", screenSize.width + "x" + screenSize.height);
        put("connection", helper.getConnectionType());
        put("version", Helper.getVersion(null));

        // Posting to the main looper runs OnReady on the UI thread, and when getParameters itself
        // runs there, only after it has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnReady(AdServerParams.this);
            }
        });
    }
}
