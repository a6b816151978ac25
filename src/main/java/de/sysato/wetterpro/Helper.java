/*
 * Static utilities with no shared state. The tab URLs are built from the domain resource. getHtml
 * downloads a page, optionally with WWebView's headers, and throws on failure. The two device
 * queries never throw; they fold a failure into a string that starts with "_error".
 */
package de.sysato.wetterpro;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's helpers: the site's host, the tabs' default pages, page downloads and the device
 * values the wetterJS commands return.
 */
public class Helper
{
	/** The host name of the weather site. */
	public static String getDomain(Context context)
	{
		return context.getString(R.string.domain);
	}

	public static boolean isTablet(Context context)
	{
		// The size bits of screenLayout run in order from small to xlarge, so >= LARGE counts both
		// large and xlarge screens as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The default page of a tab, the path WWebViewClient maps to it. The Impressum tab sits at
	 * position 7 and has the "tab" extra 8: both give its page.
	 */
	public static String getTabDefaultUrl(int tab, Context context)
	{
		String path;
		switch (tab)
		{
			case 1: path = "/favoriten"; break;
			case 2: path = "/suche"; break;
			case 3: path = "/deutschland"; break;
			case 4: path = "/international"; break;
			case 5: path = "/wetterradar"; break;
			case 6: path = "/sport-freizeit"; break;
			case 7:
			case 8: path = "/impressum"; break;
			default: path = "/"; break;
		}
		return "http://" + getDomain(context) + path;
	}

	/**
	 * Downloads a page as text. isPage is true for the page that replaces the web view's own load:
	 * it then carries the same X-Wetter-* headers. The connection takes the JVM's proxy setting.
	 *
	 * @throws HttpException on an HTTP error status
	 * @throws IOException when nothing comes
	 */
	public static String getHtml(String url, Context context, boolean isPage) throws HttpException, IOException
	{
		// By default HttpURLConnection follows redirects within the same protocol, so the status
		// checked below belongs to the final answer.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if (isPage)
			{
				for (Map.Entry<String, String> header : WWebView.getHeaders(context).entrySet())
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			// getResponseCode sends the request, so every header has to be set before this line.
			int status = connection.getResponseCode();
			if (status >= 400)
			{
				throw new HttpException("HTTP " + status + " for " + url);
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until the stream ends: with a non-empty buffer, read blocks until it has at
			// least one byte and returns -1 only at the end.
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}
			in.close();

			// A successful status with an empty body, such as 204, still fails here.
			if (out.size() == 0)
			{
				throw new IOException("Nothing received from " + url);
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		}
		finally
		{
			// disconnect runs on every path, including the exceptions thrown above.
			connection.disconnect();
		}
	}

	/** A JSON object of the pairs, as text; a value that is itself a JSON object goes in nested. */
	public static String getJSon(List<BasicNameValuePair> pairs)
	{
		JSONObject json = new JSONObject();
		try
		{
			for (BasicNameValuePair pair : pairs)
			{
				String value = pair.getValue();
				// Example: the value {"a":1} is nested as an object, while "12" stays a string. A
				// value that starts with "{" but does not parse throws into the catch, which ends
				// the loop: pairs put before it stay in the result, and later ones are left out.
				json.put(pair.getName(), value != null && value.startsWith("{") ? new JSONObject(value) : value);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json.toString();
	}

	/** The device's rotation in degrees, or "_error" and the message. */
	public static String getOrientation(Context context)
	{
		try
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3 quarter turns
			return String.valueOf(wm.getDefaultDisplay().getRotation() * 90);
		}
		catch (Exception e)
		{
			return "_error" + e.getMessage();
		}
	}

	/** The active network's type, e.g. "WIFI" or "MOBILE", or "_error" and the message. */
	public static String getConnectionType(Context context)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// With no active network the answer is "_errorNo active network", in the same "_error"
			// form as a thrown failure.
			return info != null ? info.getTypeName() : "_errorNo active network";
		}
		catch (Exception e)
		{
			return "_error" + e.getMessage();
		}
	}
}
