package com.galvovik.advantage;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.plugin.PluginJSBridge;

/*
*  The MRAID plug-in. A creative that includes mraid.js is its creative. The mraid object comes from
*   the built-in MRAID script that AdWebView puts into the ad, which calls the bridge as "AdWebView";
*   the calls reach MraidPluginFunctions.
*/
class MraidPlugin extends Plugin {

    private final MraidPluginFunctions pluginFunctions;
    private final MraidPluginJSBridge jsBridge;

    MraidPlugin(){
        pluginFunctions = new MraidPluginFunctions(this);
        jsBridge = new MraidPluginJSBridge(this);
    }

    @Override
    public String getUniqueId(){
        // The MRAID resource name serves as the plug-in's id.
        return Helper.RESOURCE_MRAID_JS;
    }

    @Override
    public String getJsiName(){
        // Must match the name the built-in script calls, or the creative cannot reach the bridge.
        return "AdWebView";
    }

    @Override
    public PluginJSBridge getJSBridge(){
        return jsBridge;
    }

    @Override
    public String getProtocolName(){
        // URLs with this prefix are the MRAID commands of a creative.
        return "mraid://";
    }

    /*
    *  MRAID ads come from the ad server of the licence.
    */
    @Override
    public String getAdServerUrl(){
        return null;
    }

    /*
    *  None of its own: AdWebView injects the built-in MRAID script.
    */
    @Override
    public String getLoadingScript(){
        return null;
    }

    @Override
    public PluginFunctions getPluginFunctions(){
        return pluginFunctions;
    }
}
