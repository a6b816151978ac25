/*
 * Holds the license server's answer: ad server URL, separator, no-campaign value, app id, key
 * prefix, targeting flag and an error text. A License built without the seven-value constructor
 * starts with the not_initialized error. It only passes authentication once that constructor or
 * setError supplies an empty error. isAuthenticated also needs a non-empty ad server URL and
 * records an error when the URL is missing.
 */
package com.galvovik.advantage;

import android.text.TextUtils;

import com.galvovik.advantage.util.Log;

/*
* An object representation of the License server response.
*/
class License {

    //Field where the response error to be stored.
    private final String DEFAULT_ERROR= "not_initialized";
    /**
     * Empty or null means no error; any other text, including the default, makes isAuthenticated
     * fail.
     */
    private String error= DEFAULT_ERROR;
    private String encodeTargeting= "N";

    //Ad server properties.
    private String	adServerURL= "",
            adserverSeparator= "",
            advantageAppId= "",
            noCampaign= "",
            keyPrefix= "";

    License(){
        error= DEFAULT_ERROR;
        encodeTargeting= "N";
    }

    License(String _adServerURL, String _adserverSeparator,
            String _noCampaign, String _advantageAppId,
            String _keyPrefix, String _error, String _encodeTargeting) {
        adServerURL= _adServerURL;
        adserverSeparator= _adserverSeparator;
        advantageAppId= _advantageAppId;
        noCampaign= _noCampaign;
        keyPrefix= _keyPrefix;
        error= _error;
        encodeTargeting= _encodeTargeting;
    }

    /**
     * Calls the no-argument constructor first, so the ad server fields stay empty strings.
     */
    License(String _error) {
        this();
        error= _error;
    }

    protected boolean isAuthenticated() {
        //Authenticated, if no error was set.
        boolean authenticated= TextUtils.isEmpty(error);
        // An empty URL overwrites the error field, so a later getError explains why authentication
        // failed.
        if(authenticated)
            if(!TextUtils.isEmpty(adServerURL))
                Log.i("Authentication succeeded!");
            else {
                error= "AdServerURL is empty";
                authenticated= false;

                Log.l("Authentication failed!");
            }
        else
            Log.l("Authentication failed!");

        return authenticated;
    }

    protected void setAdServerURL(String _adServerURL){
        adServerURL= _adServerURL;
    }

    protected String getAdServerURL(){
        return adServerURL;
    }

    protected void setAdserverSeparator(String _adserverSeparator){
        adserverSeparator= _adserverSeparator;
    }

    protected String getAdserverSeparator(){
        return adserverSeparator;
    }

    protected void setAdvantageAppId(String _advantageAppId){
        advantageAppId= _advantageAppId;
    }

    protected String getAdvantageAppId(){
        return advantageAppId;
    }

    protected void setNoCampaign(String _noCampaign){
        noCampaign= _noCampaign;
    }

    protected String getNoCampaign(){
        return noCampaign;
    }

    protected void setKeyPrefix(String _keyPrefix){
        keyPrefix= _keyPrefix;
    }

    protected String getKeyPrefix(){
        return keyPrefix;
    }

    protected void setError(String _error){
        error= _error;
    }

    protected String getError(){
        return error;
    }

    protected void setEncodeTargeting(String _encodeTargeting){
        encodeTargeting= _encodeTargeting;
    }

    protected String getEncodeTargeting(){
        return encodeTargeting;
    }
}
