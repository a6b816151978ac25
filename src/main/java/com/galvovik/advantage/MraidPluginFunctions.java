/*
 * Translates between MRAID and the SDK in both directions. Commands from the creative arrive in
 * handleCommand as a name with string parameters; they are checked and turned into toolbox calls.
 * SDK events (state, size, orientation, visibility, activity) become mraid.* JavaScript injected
 * into the ad. The toolbox is handed over in init and held by the parent plug-in; before that, the
 * handlers do nothing or return false. Two fields carry state: the last viewable value, so only
 * changes are pushed, and the orientation to restore after one was forced. The creative gets sizes
 * in dp, while the expand and resize properties hold pixels.
 */
package com.galvovik.advantage;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.NativeFeatures;
import com.galvovik.advantage.models.OrientationProperties;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/*
*  The MRAID functions: carry out the commands of the MRAID bridge through the toolbox and push the
*   MRAID state to the creative's mraid object (the built-in MRAID script of AdWebView).
*/
class MraidPluginFunctions extends PluginFunctions {

    /** The last viewable value pushed to the creative. */
    private Boolean viewable = null;

    /** The activity orientation requested before the ad forced one; -2 while none is forced. */
    private int savedRequestedOrientation = -2;

    MraidPluginFunctions(Plugin _parentPlugin){
        parentPlugin = _parentPlugin;
    }

    /**
     * Read from the parent on each use, so it is null until init stores one.
     */
    private SharedFunctionality toolBox(){
        return parentPlugin.getToolBox();
    }

    /*
    *  Hands over the toolbox, leaves LOADING for DEFAULT and tells the creative its environment,
    *   its state and that MRAID is ready.
    */
    @Override
    protected void init(SharedFunctionality toolBox){
        if(toolBox == null){
            Log.w("MraidPluginFunctions.init(): toolBox is null.");
            return;
        }
        // Stored first, because every helper below reads it through toolBox().
        parentPlugin.setToolBox(toolBox);

        // Only LOADING moves forward; a later init leaves any other state as it is.
        if(toolBox.getState().equals(ENUM.STATES.LOADING))
            toolBox.setState(ENUM.STATES.DEFAULT);

        StringBuilder js = new StringBuilder();
        // Enum names go to MRAID in lower case, so INTERSTITIAL becomes 'interstitial'.
        js.append("mraid.setPlacementType('").append(lower(toolBox.getPlacementType())).append("');");

        PermittedAndSupportedFeatures features = toolBox.getPermittedAndSupportedFeatures();
        // Without features, no setSupports call is made.
        if(features != null){
            NativeFeatures nf = features.getFeatures();
            js.append("mraid.setSupports('sms',").append(nf.supportsSMS).append(");")
                .append("mraid.setSupports('tel',").append(nf.supportsTel).append(");")
                .append("mraid.setSupports('calendar',").append(nf.supportsCalendar).append(");")
                .append("mraid.setSupports('storePicture',").append(nf.supportsStorePicture).append(");")
                .append("mraid.setSupports('inlineVideo',").append(nf.supportsInlineVideo).append(");");
        }

        // The value sent here is recorded, so later setViewable calls push only changes.
        viewable = toolBox.isViewable();
        js.append(screenSizes())
            .append(defaultPosition())
            .append(currentPosition(toolBox.getAdWebViewSize(ENUM.SIZE_MEASURES.DIP)))
            .append("mraid.setState('").append(lower(toolBox.getState())).append("');")
            .append("mraid.setViewable('").append(viewable).append("');")
            .append("mraid.fireEvent('ready');");
        toolBox.injectJavaScript(js.toString());
    }

    @Override
    public boolean handleCommand(String command, HashMap<String, String> params){
        Log.l("MraidPluginFunctions.handleCommand(): command=" + command);

        // Before init, no command is handled and false is returned.
        if(toolBox() == null){
            Log.w("MraidPluginFunctions.handleCommand(): toolBox is null.");
            return false;
        }
        // A null map becomes an empty one, so each branch gets null values instead of failing on
        // the map.
        if(params == null)
            params = new HashMap<String, String>();

        boolean handled = true;
        // Names are case-sensitive and mixed: most are lower case, while setOrientationProperties,
        // getCurrentPosition and getDefaultPosition keep camel case.
        if(command.equals("open"))
            toolBox().adopenbrowser(params.get("url"));
        else if(command.equals("close"))
            toolBox().adclose();
        else if(command.equals("expand"))
            expand(params.get("url"));
        else if(command.equals("resize"))
            resize();
        else if(command.equals("setexpandproperties"))
            setExpandProperties(params);
        else if(command.equals("setresizeproperties"))
            setResizeProperties(params);
        else if(command.equals("setOrientationProperties"))
            setOrientationProperties(params);
        else if(command.equals("createcalendarevent"))
            createCalendarEvent(params.get("params"));
        else if(command.equals("playvideo"))
            toolBox().playVideo(params.get("url"));
        else if(command.equals("storepicture"))
            toolBox().storePicture(params.get("url"));
        else if(command.equals("getCurrentPosition"))
            toolBox().injectJavaScript(currentPosition(toolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.DIP)));
        else if(command.equals("getDefaultPosition"))
            toolBox().injectJavaScript(defaultPosition());
        else {
            Log.w("MraidPluginFunctions.handleCommand(): unknown command \"" + command + "\"");
            // false tells the caller the command was not recognised.
            handled = false;
        }
        return handled;
    }

    /*
    *  Expands a default inline ad, two-part when a url is given.
    */
    private void expand(String url){
        // Interstitials never expand, and an inline ad expands only from DEFAULT or RESIZED; a
        // second expand while EXPANDED gets an error event.
        if(toolBox().getPlacementType() == ENUM.PLACEMENT_TYPES.INTERSTITIAL
                || (toolBox().getState() != ENUM.STATES.DEFAULT && toolBox().getState() != ENUM.STATES.RESIZED)){
            fireError("expand is not possible in this state or placement.", "expand");
        } else if(url == null){
            // Without a url the current creative expands; with one, CoreHandler loads it in a
            // second web view.
            toolBox().expand();
        } else {
            toolBox().expand(url);
        }
    }

    /*
    *  Resizes an inline ad to the resize properties (CoreHandler keeps it on the screen unless
    *   allowOffscreen).
    */
    private void resize(){
        ResizeProperties rp = toolBox().getResizeProperties();
        if(toolBox().getPlacementType() == ENUM.PLACEMENT_TYPES.INTERSTITIAL
                || (toolBox().getState() != ENUM.STATES.DEFAULT && toolBox().getState() != ENUM.STATES.RESIZED)){
            fireError("resize is not possible in this state or placement.", "resize");
        } else if(rp == null || rp.width <= 0 || rp.height <= 0){
            fireError("resize properties are not set.", "resize");
        } else {
            toolBox().resize();
        }
    }

    /*
    *  MRAID sizes are in dp; the expand properties hold pixels.
    */
    private void setExpandProperties(HashMap<String, String> params){
        // A missing width or height becomes 0, which CoreHandler's expand takes as the full
        // screen. isModal is true unless given as 'false', and useCustomClose is false unless
        // given as 'true'.
        ExpandProperties ep = new ExpandProperties(
                toPixel(params.get("width")),
                toPixel(params.get("height")),
                "true".equals(params.get("useCustomClose")),
                !"false".equals(params.get("isModal")),
                null,
                toolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.PX));
        toolBox().setExpandProperties(ep);
    }

    /*
    *  MRAID offsets are relative to the default position of the ad; the resize properties hold
    *   pixels in the window.
    */
    private void setResizeProperties(HashMap<String, String> params){
        ResizeProperties rp = new ResizeProperties();
        Point point = toolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX);
        rp.width = toPixel(params.get("width"));
        rp.height = toPixel(params.get("height"));
        // The offsets become window positions: a default top of 200 pixels plus an offsetY that
        // converts to 100 pixels gives offsetY 300.
        rp.offsetX = point.x + toPixel(params.get("offsetX"));
        rp.offsetY = point.y + toPixel(params.get("offsetY"));
        rp.allowOffscreen = "true".equals(params.get("allowOffscreen"));
        try {
            // 'top-left' becomes TOP_LEFT. A missing or unknown value throws, is caught, and
            // leaves the field as ResizeProperties set it.
            rp.customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.valueOf(
                    params.get("customClosePosition").replace('-', '_').toUpperCase(Locale.ENGLISH));
        } catch(Exception ex){
            Log.w("setResizeProperties(): customClosePosition stays top-right.");
        }
        // The web view size is captured only in DEFAULT, before any resize has changed it.
        if(toolBox().getState() == ENUM.STATES.DEFAULT)
            rp.webViewSize = toolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.PX);
        toolBox().setResizeProperties(rp);
    }

    private void setOrientationProperties(HashMap<String, String> params){
        OrientationProperties op = new OrientationProperties();
        // Any value other than 'false', including none, allows the orientation to change.
        op.allowOrientationChange = !"false".equals(params.get("allowOrientationChange"));
        try {
            op.forceOrientation = ENUM.FORCE_ORIENTATION_PROPERTIES.valueOf(
                    params.get("forceOrientation").toUpperCase(Locale.ENGLISH));
        } catch(Exception ex){
            Log.w("setOrientationProperties(): forceOrientation stays none.");
        }
        toolBox().setOrientationProperties(op);

        // The properties apply at once only when expanded or interstitial; otherwise they wait for
        // onStateChanged(EXPANDED).
        if(toolBox().getState() == ENUM.STATES.EXPANDED
                || toolBox().getPlacementType() == ENUM.PLACEMENT_TYPES.INTERSTITIAL)
            applyOrientationProperties();
    }

    /*
    *  Forces the activity into the orientation of the orientation properties, or locks the current
    *   one when no change is allowed; the orientation requested before is kept for restoring.
    */
    private void applyOrientationProperties(){
        OrientationProperties op = toolBox().getOrientationProperties();
        if(op == null)
            return;

        int orientation;
        // A forced orientation wins over allowOrientationChange. With nothing forced and no change
        // allowed, the current orientation is locked; with change allowed, an earlier forcing is
        // undone.
        if(op.forceOrientation == ENUM.FORCE_ORIENTATION_PROPERTIES.PORTRAIT)
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if(op.forceOrientation == ENUM.FORCE_ORIENTATION_PROPERTIES.LANDSCAPE)
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if(!op.allowOrientationChange)
            orientation = (toolBox().getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else {
            restoreOrientation();
            return;
        }

        // The orientation is saved only at the first forcing, so repeated calls keep the one from
        // before the ad rather than an earlier forced one.
        if(savedRequestedOrientation == -2)
            savedRequestedOrientation = toolBox().getCurrentRequestedOrientation();
        toolBox().SetRequestedOrientation(orientation);
    }

    private void restoreOrientation(){
        // -2 means nothing was forced, so nothing is restored; resetting it lets the next forcing
        // save afresh.
        if(savedRequestedOrientation != -2){
            toolBox().SetRequestedOrientation(savedRequestedOrientation);
            savedRequestedOrientation = -2;
        }
    }

    /*
    *  The MRAID calendar event (W3C calendar JSON) becomes a calendar entry of the device.
    */
    private void createCalendarEvent(String json){
        JSONObject event = toolBox().parseJSON(json);
        // A null result from parseJSON is answered with an error event and no calendar entry.
        if(event == null){
            fireError("invalid calendar event.", "createCalendarEvent");
            return;
        }

        // Occurrence stays empty when there is no recurrence or its frequency is none of the four;
        // 'weekly', for example, becomes 'everyweek'.
        String occurrence = "";
        JSONObject recurrence = event.optJSONObject("recurrence");
        if(recurrence != null){
            String frequency = recurrence.optString("frequency");
            if(frequency.equals("daily")) occurrence = "everyday";
            else if(frequency.equals("weekly")) occurrence = "everyweek";
            else if(frequency.equals("monthly")) occurrence = "everymonth";
            else if(frequency.equals("yearly")) occurrence = "everyyear";
        }

        // optString gives an empty string for a missing key, so absent fields never become null
        // here.
        CalendarEvent calendarEvent = new CalendarEvent(event.optString("description"),
                event.optString("summary"), event.optString("start"), occurrence,
                event.optString("end"), event.optString("reminder"), event.optString("location"), "");
        if(!toolBox().adaddcalendar(calendarEvent))
            fireError("could not create the calendar event.", "createCalendarEvent");
    }

    @Override
    protected void onStateChanged(ENUM.STATES state){
        if(toolBox() == null){
            Log.e("MraidPluginFunctions.onStateChanged(): toolBox is null.");
            return;
        }
        // EXPANDED forces the orientation, and DEFAULT or HIDDEN restore it; each of these,
        // LOADING and RESIZED then reach the creative.
        switch(state){
            case EXPANDED:
                applyOrientationProperties();
                break;
            case DEFAULT:
            case HIDDEN:
                restoreOrientation();
                break;
            case LOADING:
            case RESIZED:
                break;
            default:
                // ERROR and OFFLINE are no MRAID states
                return;
        }
        toolBox().injectJavaScript("mraid.setState('" + lower(state) + "');");
    }

    /*
    *  The size comes in dp.
    */
    @Override
    protected void onSizeChanged(Size size){
        // Ignored before init or for a null size.
        if(toolBox() != null && size != null)
            toolBox().injectJavaScript(currentPosition(size));
    }

    @Override
    protected void onOrientationChanged(Configuration config){
        // Rotation changes the screen and max sizes as well as the position, so all of them are
        // sent.
        if(toolBox() != null)
            toolBox().injectJavaScript(screenSizes()
                    + currentPosition(toolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.DIP)));
    }

    @Override
    protected void onActivityStateChanged(Advantage.ActivityState state){
        if(toolBox() != null)
            setViewable(state == Advantage.ActivityState.RESUME && toolBox().isViewable());
    }

    @Override
    protected void onVisibilityChanged(boolean visible){
        setViewable(visible);
    }

    @Override
    protected void onVisibilityPercentageChanged(VisibilityResult visibility){
        // A result without a visible value is ignored.
        if(visibility != null && visibility.visible != null)
            setViewable(visibility.visible);
    }

    /*
    *  The built-in script compares the viewable value with 'true', so it goes as a string; it is
    *   pushed only when it changes.
    */
    private void setViewable(boolean isViewable){
        // viewable != isViewable unboxes the Boolean, which this code reaches only when it is not
        // null.
        if(toolBox() != null && (viewable == null || viewable != isViewable)){
            viewable = isViewable;
            toolBox().injectJavaScript("mraid.setViewable('" + isViewable + "');");
        }
    }

    private void fireError(String message, String action){
        Log.w("MRAID " + action + ": " + message);
        toolBox().injectJavaScript("mraid.fireErrorEvent('" + message + "','" + action + "');");
    }

    private String screenSizes(){
        // Every size sent to the creative is in dp.
        Size screen = toolBox().getScreenSize(ENUM.SIZE_MEASURES.DIP);
        Size max = toolBox().getMaxScreenSize(ENUM.SIZE_MEASURES.DIP);
        return "mraid.setScreenSize({width:" + screen.width + ",height:" + screen.height + "});"
                + "mraid.setMaxSize({width:" + max.width + ",height:" + max.height + "});";
    }

    private String defaultPosition(){
        Point point = toolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.DIP);
        Size size = toolBox().getContainerSize(ENUM.SIZE_MEASURES.DIP);
        return "mraid.setDefaultPosition(" + position(point, size) + ");";
    }

    private String currentPosition(Size size){
        return "mraid.setCurrentPosition("
                + position(toolBox().getCurrentAdViewPoint(ENUM.SIZE_MEASURES.DIP), size) + ");";
    }

    /**
     * Point 0,50 with size 320x50 gives {x:0,y:50,width:320,height:50}.
     */
    private static String position(Point point, Size size){
        return "{x:" + point.x + ",y:" + point.y + ",width:" + size.width + ",height:" + size.height + "}";
    }

    private static String lower(Enum<?> value){
        // Locale.ENGLISH keeps the lower-casing independent of the device language; under Turkish
        // rules, for example, 'I' would not become 'i'.
        return value.name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Parses the dp text as a double, truncates it toward zero and converts it to pixels; '50.7'
     * counts as 50 dp. Empty, null or non-numeric text gives 0.
     */
    private int toPixel(String dp){
        int value = 0;
        if(!TextUtils.isEmpty(dp)){
            try {
                value = toolBox().convertToPixel((int) Double.parseDouble(dp));
            } catch(Exception ex){
                Log.w("MraidPluginFunctions: not a number: " + dp);
            }
        }
        return value;
    }
}
