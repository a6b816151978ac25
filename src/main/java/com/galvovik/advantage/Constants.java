/*
 * Holds package-wide constants: the JavaScript injected into downloaded ads, the close indicator
 * size, viewability timing, density labels, Y/N flags, container tags, dialog and broadcast keys,
 * and URI scheme prefixes. The script defines Android_ADvantage_GetCreativeHeight. It starts from
 * the scroll offset plus the document height and raises that to the bottom edge of every visible
 * absolutely positioned leaf element. It also counts visible non-absolute leaves inside absolute
 * containers, then passes the result to window.CoreJSBridge.setAdHeight and silently ignores any
 * script error. Every value is final except VIEWABLE_CHECK_INTERVAL, which
 * CoreJSBridge.setVisibilityInterval rewrites at run time and which is therefore shared mutable
 * state for the whole process.
 */
package com.galvovik.advantage;

class Constants {

    static final int MINIMUM_URL_PROTOCOL_LENGTH= 3;

    //UNDELETABLE: Contains the JavaScript code that is injected when
    //	the ad is downloaded, and contains some code that is
    //	mandatory for the webview to work with the API.
    static final String CORE_JS=" <script>\nfunction Android_ADvantage_GetCreativeHeight() {\n" +
            "                try {\n" +
            "                    var creativeHeight=document.documentElement.scrollTop +document.documentElement.offsetHeight;\n"+
            "                    var DOMelements= Array.prototype.slice.call(document.body.getElementsByTagName('*'));\n"+
            "                    var DOMabsoluteElements=[];\n"+
            "                    DOMelements.forEach(function(entry) {\n"+
            "                        style = window.getComputedStyle(entry);\n"+
            "                        position= style.getPropertyValue('position');\n"+
            "                        viewable=style.getPropertyValue('visibility');\n"+
            "                        dsplay=style.getPropertyValue('display');\n\n"+
            "                        if(position=='absolute' && viewable=='visible' && dsplay!=\"none\")\n"+
            "                          {\n"+
            "                             if(entry.childElementCount==0)\n"+
            "                               creativeHeight=Math.max(creativeHeight,(entry.getBoundingClientRect().top+entry.offsetHeight));\n"+
            "                             else\n"+
            "                               DOMabsoluteElements.push(entry);\n"+
            "                          }\n"+
            "                    });\n\n"+
            "                    DOMabsoluteElements.forEach(function(entry) {\n\n"+
            "                        Array.prototype.slice.call(entry.getElementsByTagName('*')).forEach(function(element){\n" +
            "                            style = window.getComputedStyle(element);\n"+
            "                            position= style.getPropertyValue('position');\n"+
            "                            viewable=style.getPropertyValue('visibility');\n"+
            "                            dsplay=style.getPropertyValue('display');\n\n"+
            "                            if(position!='absolute' && viewable=='visible' && dsplay!=\"none\" && element.childElementCount==0)\n"+
            "                               creativeHeight=Math.max(creativeHeight,(element.getBoundingClientRect().top+element.offsetHeight));\n"+
            "                        });\n\n"+
            "                    });\n\n"+
            "                    window.CoreJSBridge.setAdHeight(creativeHeight);\n"+
            "                } catch (event) {\n" +
            "                               /*do something*/\n"+
            "                }\n" +
            "}\n\n</script>\n";

    /**
     * Side of the square close indicator in dp; CloseArea converts it to pixels, so 50 dp becomes
     * 75 px at density 1.5.
     */
    protected static final int CLOSE_AREA_SIZE= 50;

    //OPTIONAL Custom broadcast parameters.
    static final String BROADCAST_MESSAGE_INTENT_KEY= "advantage_broadcast_message";
    /*This is the name of the broadcast action for communication.*/
    static final String BROADCAST_ACTION_NAME= "advantage_broadcast_action";

    //Time parameters used for viewability.
    static final int MIN_VIEWABLE_CHECK_INTERVAL= 1200;	//In ms. The minimum interval used for checking viewability.
    /**
     * Starts at the 1200 ms minimum and is reassigned by CoreJSBridge.setVisibilityInterval, which
     * clamps every new value into the range 1200 to 3000 ms.
     */
    static int VIEWABLE_CHECK_INTERVAL= MIN_VIEWABLE_CHECK_INTERVAL;
    static final int MAX_VIEWABLE_CHECK_INTERVAL= 3000;	//In ms. The maximum interval used for checking viewability.

    //The light threshold for detecting a scrolling-down event.
    //Easier to work with a lower value: 150.
    static final int VERTICAL_SCROLLING_THRESHOLD = 150;

    //Dimens.
    static final String LDPI= "LDPI";		//120 density.
    /**
     * Each label is paired with the density number noted beside it; TV sits at 213, between MDPI
     * and HDPI.
     */
    static final String MDPI= "MDPI";		//160 density.
    static final String HDPI= "HDPI";		//240 density.
    static final String XHDPI= "XHDPI";	//320 density.
    static final String DENSITY_400= "400"; //400 density.
    static final String XXHDPI= "XXHDPI";	//480 density.
    static final String XXXHDPI= "XXXHDPI";//640 density.
    static final String TV= "TV";						//213 density.
    static final String UNKNOWN= "unknown";

    //Flag values.
    static final String YES= "Y";
    /**
     * The same "N" text that License uses as its default encodeTargeting and gives plugin
     * licenses.
     */
    static final String NO= "N";

    //Strings.
    static final String EXPAND_CONTAINER_TAG= "ad-expand-container";
    static final String RESIZE_CONTAINER_TAG= "ad-resize-container";
    static final String PRELOAD_CONTAINER_TAG= "ad-preload-container";

    //Dialog info.
    static final String DIALOG_TITLE= "dialog_title";
    static final String DIALOG_TEXT= "dialog_text";
    /**
     * Key names for dialog data; the value stored under DIALOG_TYPE is one of the two type strings
     * below.
     */
    static final String DIALOG_CALLBACK= "dialog_callback";
    static final String DIALOG_TYPE= "dialog_type";
    static final String DIALOG_TYPE_NEUTRAL= "neutral";
    static final String DIALOG_TYPE_POSNEG= "posneg";

    //Keys and their delimiter. The keys become wrapped in a string using
    //	a delimiter. The keys are used from the Ad Server to build a string
    //	with the respective values gathered from the assets.
    static final String AD_SERVER_KEY_PREFIX_DELIMITER= "%KEY%";

    //The used protocols.
    static final String SHARING_PROTOCOL_TEL= "tel:";
    /**
     * Every prefix ends with the colon of a URI scheme.
     */
    static final String SHARING_PROTOCOL_MAIL= "mailto:";
    static final String SHARING_PROTOCOL_WHATSAPP= "whatsapp:";
    static final String SHARING_PROTOCOL_MARKET= "market:";
    static final String SHARING_PROTOCOL_TWITTER= "twitter:";
    static final String SHARING_PROTOCOL_FACEBOOK= "fb:";
    static final String SHARING_PROTOCOL_GOOGLE_PLUS= "gplus:";
    static final String SHARING_PROTOCOL_FOUR_SQUARE= "foursquare:";

    //Data to broadcast.
    //		- Mraid Lifecycle states.
    static final String OPEN_URL= "open_url";
    static final String PLAY_VIDEO_URL= "video_url";

    //		- expand properties
    static final String EXPAND_URL= "expand_url";
    /**
     * Broadcast keys for expand data; the width and height keys below belong to the same group.
     */
    static final String EXPAND_USECUSTOMCLOSE= "expand_usecustomclose";
    static final String EXPAND_IS_MODAL= "expand_isModal";

    static final String EXPAND_WIDTH= "expand_width";
    static final String EXPAND_HEIGHT= "expand_height";

    //		- resize properties.
    static final String RESIZE_HEIGHT= "resize_height";
    static final String RESIZE_WIDTH= "resize_width";
    //-  auxiliarry resize properties.
    static final String RESIZE_OFFSETX= "resize_offsetx";
    /**
     * Offsets and the two resize options below complete the resize data alongside width and
     * height.
     */
    static final String RESIZE_OFFSETY= "resize_offsety";

    static final String RESIZE_ALLOWOFFSCREEN= "resize_allowoffscreen";
    static final String RESIZE_CUSTOMCLOSEPOSITION= "resize_customcloseposition";
}
