/*
 * Asks a remote license server whether this app may serve ads, and turns the JSON answer into a
 * License. The package-visible overload checks the INTERNET permission and URL-encodes the package
 * name, ad position and site. It then passes these, with the key, OS name and SDK version, to the
 * private overload. That overload runs the HTTP GET on a one-thread executor and blocks on the
 * Future, so the calling thread waits for the whole request. Every failure the code catches ends
 * as a License carrying an error text instead of an exception, and License.isAuthenticated then
 * reports it as not authenticated.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvovik.advantage.exceptions.NoPluginAdServerUrlException;
import com.galvovik.advantage.exceptions.NoPluginUniqueIdException;
import com.galvovik.advantage.exceptions.PluginLicenseInvalidException;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/*
*  A module class responsible for providing functions to remotely connect
*	to the License Server to request a valid license for the SDK.
*/
class ConnectionModule {

    /**
     * Base used for plain-HTTP requests; the path and the query string are appended in the private
     * requestLicense.
     */
    private static String LICENSE_SERVER_URL = "http://license.restapi.example/";
    /**
     * Base used instead when secureProtocol is true.
     */
    private static String LICENSE_SERVER_SECURE_URL= "https://license-restapi.example/";

    /*
    * Connects to license server to get the key-value pair for authentication,
    * using the given license key, and additional parameters from the given context,
    * e.g. the package name.
    */
    protected static License requestLicense(Context context, String key,
                                            Plugin plugin, boolean secureProtocol,
                                            String adPosition, String site) {
        License lic= null;

        //Check policy permission.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission no request is made; the License carries only this error, so
            // authentication fails.
            lic = new License();
            lic.setError("requestLicense(): NO android.permission.INTERNET set.");//Exit.
        } else {
            //Get unique app name.
            String appName = "";

            // Stays empty when no position is given, so the query then ends up with an empty cpos
            // value.
            String encodedAdPosition= "";
            if(!TextUtils.isEmpty(adPosition))
                try {
                    encodedAdPosition= URLEncoder.encode(adPosition,"UTF-8");
                } catch(UnsupportedEncodingException ex) {
                    // If encoding fails, the raw value is sent as it is.
                    encodedAdPosition= adPosition;
                    Log.w("Could not encod the current ad position ID: "+adPosition+". "+ex.getMessage());
                }

            String encodedSite= "";
            if(!TextUtils.isEmpty(site))
                try{
                    encodedSite= URLEncoder.encode(site,"UTF-8");
                } catch(UnsupportedEncodingException ex) {
                    encodedSite= site;
                    Log.w("Could not encode the current ad site ID: "+encodedAdPosition+". "+ex.getMessage());
                }

            // The package name serves as the app name; like the other values it is encoded because
            // everything is concatenated straight into the query string.
            appName = context.getPackageName();

            if (!TextUtils.isEmpty(appName))
                try {
                    appName = URLEncoder.encode(appName, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    // On failure appName still holds the unencoded name, which is then sent.
                    Log.w("Could not encod the application name: " + appName + ". " + ex.getMessage());
                }

            //Get operating system name.
            String osName = "android";

            //Get sdk version.
            String version = Helper.getVersion(null);

            //Make the request.
            lic = requestLicense(appName, key, osName, version, plugin, secureProtocol, encodedAdPosition, encodedSite);
        }

        return lic;
    }

    /*
    * Connects to license server to get the key-value pair for authentication,
    * using the given params.
    */
    private static License requestLicense(final String appName,final String key,
                                          final String osName, final String version,
                                          final Plugin plugin, final boolean secureProtocol,
                                          final String adPosition, final String site) {
        // Both limits are 5000 ms: one for opening the connection and one for each wait for data.
        final int timeoutConnection = 5000;
        final int timeoutSocket = 5000;

        // Starts as a default License with the not_initialized error, which is replaced by the
        // task's result or given an error if the future fails.
        License license= new License();

        // Define a callable task.
        class TaskAsCallable implements Callable<License> {

            /**
             * Runs on the executor thread, and every exception it catches becomes a License with
             * an error text, so the future normally completes with a value.
             */
            public License call() {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParameters = httpClient.getParams();

                    // Set the timeout in milliseconds until a connection is
                    // established.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT)in
                    // milliseconds which is the timeout for waiting for data.
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    //Apply the configured parameters to the client.
                    httpClient.setParams(httpParameters);

                    String licenseRequest;

                    //Substitute secure, or not-secure protocol.
                    //Compose URL for license request.
                    if (plugin != null) {
                        // A plugin without a unique id cannot be authorised; the exception is
                        // turned into the License error by its catch below.
                        if (plugin.getUniqueId() == null)
                            throw new NoPluginUniqueIdException("Could not validate license since pluginId is not set.");

                        // Plugin requests use the authorizePlugin path and add the plugin's
                        // protocol name. appName, cpos and csiteid arrive already encoded, while
                        // key and version are appended as given.
                        licenseRequest =    (secureProtocol?LICENSE_SERVER_SECURE_URL:LICENSE_SERVER_URL) +
                                            "get/authorizePlugin?app_name=" + appName +
                                            "&license_key=" + key +
                                            "&os_name=" + osName +
                                            "&sdk_version=" + version +
                                            "&cpos=" + adPosition +
                                            "&csiteid=" + site +
                                            "&plugin_id=" + plugin.getProtocolName();
                    } else
                        licenseRequest = (secureProtocol?LICENSE_SERVER_SECURE_URL:LICENSE_SERVER_URL) +
                                            "get/authorize?app_name=" + appName +
                                            "&license_key=" + key +
                                            "&os_name=" + osName +
                                            "&cpos=" + adPosition +
                                            "&csiteid="+site+
                                            "&sdk_version=" + version;

                    HttpGet httpget = new HttpGet(licenseRequest);

                    HttpResponse response = httpClient.execute(httpget);
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();

                    //Read into string the result.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Collects the whole body, adding back the newline that readLine strips from
                    // each line; bytes are decoded as ISO-8859-1.
                    while ((line = reader.readLine()) != null)
                        sb.append(line + "\n");

                    String result = sb.toString();

                    //Parse the response as JSON.
                    JSONObject responseJson = Helper.parseJSON(result);

                    is.close();

                    // A null result from Helper.parseJSON is raised as a JSONException, so it
                    // reaches the same catch as other JSON failures.
                    if (responseJson == null)
                        throw new JSONException("requestLicense(): response is null (JSONObject).");
                    else {
                        //Check if licenseValidity is set for PLUGIN.
                        if (plugin != null) {

                            // For plugins only the "valid" field is checked. It counts as true
                            // only if its text is "true" in any letter case, so "yes" or "1" count
                            // as invalid.
                            boolean licenseValidity = false;

                            //Check license-validity.
                            try {
                                licenseValidity = Boolean.parseBoolean(responseJson.getString("valid"));
                            } catch (Exception ex) {
                                throw new JSONException("Could not create JSONObject, or find a valid [\"valid\"=\"boolean\"] token." +
                                                        " SubException=" + ex.getMessage());
                            }

                            // A valid plugin license also needs the plugin's own ad server URL.
                            // The result is a License with that URL, separator "&", empty
                            // no-campaign, app id and key prefix, an empty error so
                            // isAuthenticated can pass, and targeting flag "N".
                            if (!licenseValidity)
                                throw new PluginLicenseInvalidException("License for Plugin is invalid.");

                            //Check adserver URL of the given plugin.
                            if (plugin.getAdServerUrl() != null && !plugin.getAdServerUrl().equals(""))
                                //Let the plugin use its own adserver URL with default parameters.
                                return new License(plugin.getAdServerUrl(), "&", "", "", "", "", "N");
                            else
                                throw new NoPluginAdServerUrlException("License valid, but Plugin has invalid adserver url.");
                        }

                        //Return ad-server URL and parameters.
                        return new License(responseJson.getString("adserver_url"),
                                            responseJson.getString("adserver_separator"),
                                            responseJson.getString("nocampaign"),
                                            responseJson.getString("advantage_appid"),
                                            responseJson.getString("keyprefix"),
                                            responseJson.getString("ERROR"),
                                            responseJson.getString("encodeTargeting"));
                    }
                } catch (IOException ex) {
                    // Network and read failures get a prefix naming the exception type; the other
                    // catches below keep only the message.
                    return new License("IOException=" + ex.getMessage());
                } catch (JSONException ex) {
                    // This also covers the non-plugin case where any of the seven fields, even
                    // ERROR, is missing, because getString throws for absent keys. A present but
                    // non-empty ERROR instead still fails authentication later.
                    return new License("JSONException=" + ex.getMessage());
                } catch (NoPluginUniqueIdException ex) {
                    return new License(ex.getMessage());
                } catch (NoPluginAdServerUrlException ex) {
                    return new License(ex.getMessage());
                } catch (PluginLicenseInvalidException ex) {
                    return new License(ex.getMessage());
                } catch (Exception ex) {
                    return new License(ex.getMessage());
                }
            }
        }

        //Instantiate a fixed size thread pool executor.
        ExecutorService executor= Executors.newFixedThreadPool(1);
        //Create the callable task, and provide response to a future object.
        Future<License> task= executor.submit(new TaskAsCallable());

        //Get response from future's response.
        try{
            // Blocks this thread until the task finishes; no timeout is added here beyond the HTTP
            // ones.
            license= task.get();
        } catch (Exception e) {
            // Reached only when get itself fails, for example on interruption; the License then
            // keeps its empty ad server fields.
            license.setError("requestLicense(): Could not connect to license server." +
                                " Exception=" + e.getMessage());
        }

        return license;
    }
}
