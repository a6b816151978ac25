/*
 * Receives MRAID calls from ad JavaScript and turns each into a named command with string
 * parameters for the parent plugin's pluginFunctions. URLs travel under the key url and calendar
 * JSON under params. Property strings are split into a map by the plugin's toolbox before
 * dispatch. isViewable, log and mraidLoaded only write to the log and send no command.
 */
package com.galvovik.advantage;

import android.webkit.JavascriptInterface;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginJSBridge;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

/*
*  A model class used as a bridge between the MRAID Plugin and its web content.
*/
class MraidPluginJSBridge extends PluginJSBridge {

    /**
     * parentPlugin is inherited from PluginJSBridge; dispatchCommand drops commands when it is
     * null.
     */
    MraidPluginJSBridge(Plugin _parentPlugin){
        parentPlugin = _parentPlugin;
    }

    /**
     * The handler receives the exact command strings used below, which do not always match the
     * method names; for example createCalendarEntry sends createcalendarevent.
     */
    private void dispatchCommand(String commandName, HashMap<String,String> params){

        //Use the plugin's pluginFunctions to execute commands.
        if(parentPlugin != null)
            parentPlugin.getPluginFunctions().handleCommand(commandName, params);
    }

    @JavascriptInterface
    public void open(String url){

        HashMap<String,String> params= new HashMap<String,String>();
        params.put("url", url);
        dispatchCommand("open", params);
    }

    @JavascriptInterface
    public void close(){
        // Commands without arguments pass null rather than an empty map.
        dispatchCommand("close", null);
    }

    @JavascriptInterface
    public void expand(String url){

        // A JavaScript undefined argument arrives as this text, so expand is then dispatched with
        // no URL.
        if(url.equals("undefined"))
            dispatchCommand("expand", null);
        else{
            HashMap<String,String> params= new HashMap<String,String>();
            params.put("url", url);
            dispatchCommand("expand", params);
        }
    }

    @JavascriptInterface
    public void resize(){
        dispatchCommand("resize", null);
    }

    @JavascriptInterface
    public void createCalendarEntry(String json){

        HashMap<String,String> params= new HashMap<String,String>();
        params.put("params", json);
        dispatchCommand("createcalendarevent", params);
    }

    @JavascriptInterface
    public void getCurrentPosition(){
        dispatchCommand("getCurrentPosition", null);
    }

    @JavascriptInterface
    public void getDefaultPosition(){
        dispatchCommand("getDefaultPosition", null);
    }

    @JavascriptInterface
    public void isViewable(){
        Log.l("mraid.isViewable()");
    }

    @JavascriptInterface
    public void playVideo(String url){

        HashMap<String,String> params= new HashMap<String,String>();
        params.put("url", url);
        dispatchCommand("playvideo", params);
    }

    @JavascriptInterface
    public void setExpandProperties(String expandProperties){

        // The raw property string is turned into key-value pairs by the toolbox before dispatch.
        HashMap<String,String> params = parentPlugin.getToolBox().getHashMapFromPropertiesString(expandProperties);
        dispatchCommand("setexpandproperties", params);
    }

    @JavascriptInterface
    public void setResizeProperties(String resizeProperties){
        HashMap<String,String> params= parentPlugin.getToolBox().getHashMapFromPropertiesString(resizeProperties);
        dispatchCommand("setresizeproperties", params);
    }

    @JavascriptInterface
    public void storePicture(String uri){

        HashMap<String,String> params= new HashMap<String,String>();
        params.put("url", uri);
        dispatchCommand("storepicture", params);
    }

    @JavascriptInterface
    public void log(String log){
        Log.l("log: "+log);
    }

    @JavascriptInterface
    public void mraidLoaded(){
        Log.l("mraidLoaded()");
    }

    @JavascriptInterface
    public void setOrientationProperties(String orientationProperties){
        HashMap<String,String> params= parentPlugin.getToolBox().getHashMapFromPropertiesString(orientationProperties);
        dispatchCommand("setOrientationProperties", params);
        // The log line is written after dispatch, so it appears only if handleCommand returns
        // normally.
        Log.l("setOrientationProperties()");
    }
}
