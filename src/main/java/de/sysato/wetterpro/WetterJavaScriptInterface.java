/*
 * Bridges JavaScript running in a WebView to the native app: page scripts call the annotated
 * methods, which store key/value pairs through DLL, keep TabLayoutActivity.history in step with
 * page navigation, configure ads on HomeActivity and TabLayoutActivity, log tracking events and
 * open live-cam video. Every method reads the one static context set by the constructor. UI work
 * is posted with runOnUiThread because WebView JavaScript interface calls arrive off the main
 * thread. Methods that need an Activity return early when the context is null or is not an
 * Activity. showLiveCam starts AsyncDownload, which fetches a page, extracts a video URL from it
 * and hands that URL to a viewer.
 */
package de.sysato.wetterpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class WetterJavaScriptInterface {
	/**
	 * Static, so the most recently constructed instance decides the context for every instance and
	 * for AsyncDownload.
	 */
	static Context context = null;

	WetterJavaScriptInterface(Context context1) {
		context = context1;
	}

	@JavascriptInterface
	/**
	 * Show or hide the loading dialog
	 */
	public void ShowLoadingDialog(final boolean isVisible) {
		Log.i("JSInterface", "ShowLoadingDialog: " + String.valueOf(isVisible));

		// The isFinishing check keeps the progress bar update from being posted to an Activity
		// that is being torn down.
		if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			Log.i("Wetter-DE", "ShowLoadingDialog(): Activity is finishing ...");
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (isVisible) {
					TabLayoutActivity.setProgressBarVisibility(View.VISIBLE);
				} else {
					TabLayoutActivity.setProgressBarVisibility(View.GONE);
				}
			}
		});
	}

	// *******************************************
	// ***** localstorage related javascript *****
	// *******************************************
	@JavascriptInterface
	public void receiveLocalStorageValueFromJs(String key, String value) {
		// A new DLL is created on every call, and the "localstorage" category is shared with
		// deleteLocalStorageValueFromJs, so removing by the same key undoes a save.
		new DLL(context).SaveData(key, value, "localstorage");
	}

	@JavascriptInterface
	public void deleteLocalStorageValueFromJs(String key) {
		new DLL(context).RemoveData(key, "localstorage");
	}

	@JavascriptInterface
	public void reload() {
		if (context == null || !(context instanceof Activity)) {
			Log.i("Wetter-DE", "reload(): Activity is not available");
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Always reloads the bare domain root, whatever page is currently shown.
				HomeActivity.Reload("http://" + Helper.getDomain(context));
			}
		});
	}

	// *******************************************
	// ***** history related javascript ***********
	// *******************************************
	@JavascriptInterface
	public void saveJSCallbackMethod(String url) {
		Log.i("JSInterface", "saveJSCallbackMethod: " + url);
		if (context == null) {
			return;
		}

		String urlRoot = "http://" + Helper.getDomain(context) + "/";
		String fullUrl = urlRoot + url;
		// "|" never equals a URL with its slashes stripped, so when history has fewer than two
		// entries the new URL is always added.
		String lastUrl = "|";

		int historyindex = TabLayoutActivity.history.size();
		if (historyindex > 1) {
			lastUrl = TabLayoutActivity.history.get(historyindex - 2)
					.getName().replace("/", "");
		}

		if (!fullUrl.replace("/", "").equalsIgnoreCase(lastUrl)) {
			TabLayoutActivity.addToHistory(fullUrl);
			Log.i("Wetter-DE", fullUrl);
		}
	}

	@JavascriptInterface
	public void backButtonTap(String url) {
		Log.i("Wetter-DE", "backButtonTap: " + url);
		if (context == null) {
			return;
		}

		String urlRoot = "http://" + Helper.getDomain(context) + "/";
		String fullUrl = urlRoot + url;

		int historyindex = TabLayoutActivity.history.size();
		// Mirrors saveJSCallbackMethod: when the target page matches the second-to-last entry, the
		// last entry is dropped. For example, history [A, B] with url A leaves [A]; any other url
		// leaves history unchanged.
		if (historyindex > 1 && fullUrl.replace("/", "").equalsIgnoreCase(
				TabLayoutActivity.history.get(historyindex - 2).getName().replace("/", ""))) {
			TabLayoutActivity.history.remove(historyindex - 1);
			Log.i("Wetter-DE", fullUrl);
		}
	}

	// *******************************************
	// ***** other helper classes              *****
	// *******************************************
	@JavascriptInterface
	public void showLiveCam(String Url) {
		try {
			if (context != null && Url != null) {
				// Any exception raised while starting the task is swallowed, so the page gets no
				// feedback.
				new AsyncDownload().execute(Url);
			}
		} catch (Exception e) {
		}
	}

	// ******************************
	// ***** AD-related stuff   *****
	// ******************************

	@JavascriptInterface
	public void setInterstitialAdTarget(final String position, final String parameters) {
		try {
			if (context == null || !(context instanceof Activity)) {
				Log.i("Wetter-DE", "setInterstitialAdTarget(): Activity is not available");
				return;
			}

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (!TextUtils.isEmpty(position)) {
						// %26 -> &
						// %3D -> =
						// %2C -> ,
						// %7C -> |
						// %20 -> SPACE

						Map<String, String> params = new HashMap<String, String>();
						if (!TextUtils.isEmpty(parameters)) {
							// parameters is Base64 of a "k=v&k=v" string. Pairs that do not split
							// into exactly two parts, such as "flag" or "a=b=c", are skipped, and
							// a later duplicate key overwrites an earlier one.
							final String decodedParameters = new String(Base64.decode(parameters, Base64.DEFAULT));
							for (final String keyValuePair : decodedParameters.split("&")) {
								if (keyValuePair.split("=").length == 2) {
									params.put(keyValuePair.split("=")[0], keyValuePair.split("=")[1]);
								}
							}
						}
						// Reached only when position is non-empty; with an empty position nothing
						// is shown and parameters are never decoded.
						TabLayoutActivity.showInterstitial(position, "", params);
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public void setAttentionAdTarget(final String position, final String parameters) {
		// Intentionally does nothing
	}

	@JavascriptInterface
	public void setStickyAdTarget(final String position, final String parameters) {
		try {
			// HomeActivity.ad is checked here on the calling thread and then used later on the UI
			// thread.
			if (HomeActivity.ad == null || context == null || !(context instanceof Activity)) {
				Log.i("Wetter-DE", "setStickyAdTarget(): Activity is not available");
				return;
			}

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (!TextUtils.isEmpty(position)) {
						// Parameters are added to the existing ad object, and showAd runs even
						// when position and parameters are both empty.
						HomeActivity.ad.setPositionName(position);
					}

					if (!TextUtils.isEmpty(parameters)) {
						// %26 -> &
						// %3D -> =
						// %2C -> ,
						// %7C -> |
						// %20 -> SPACE

						final String decodedParameters = new String(Base64.decode(parameters, Base64.DEFAULT));
						for (final String keyValuePair : decodedParameters.split("&")) {
							if (keyValuePair.split("=").length == 2) {
								HomeActivity.ad.addAdserverParameter(keyValuePair.split("=")[0], keyValuePair.split("=")[1]);
							}
						}
					}
					HomeActivity.ad.showAd();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public void setInterstitialAdBackfillGoogleDFP(final String position, final String siteId, final String parameters) {
		try {
			// Runs on the calling thread and only stores values. The position and site id are set
			// before decoding, so a Base64 failure, which is silently ignored, leaves them set
			// with no new params. The params map is not cleared here, so entries from earlier
			// calls remain.
			TabLayoutActivity.backfillPreloadPositionId = position;
			TabLayoutActivity.backfillPreloadSiteId = siteId;
			if (!TextUtils.isEmpty(parameters)) {
				// %26 -> &
				// %3D -> =
				// %2C -> ,
				// %7C -> |
				// %20 -> SPACE

				final String decodedParameters = new String(Base64.decode(parameters, Base64.DEFAULT));
				for (final String keyValuePair : decodedParameters.split("&")) {
					if (keyValuePair.split("=").length == 2) {
						TabLayoutActivity.backfillPreloadParams.put(keyValuePair.split("=")[0], keyValuePair.split("=")[1]);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	@JavascriptInterface
	public void setStickyAdBackfillGoogleDFP(final String position, final String siteId, final String parameters) {
		try {
			// Same storing scheme as setInterstitialAdBackfillGoogleDFP, but it fills
			// HomeActivity's banner fields.
			HomeActivity.backfillBannerPositionId = position;
			HomeActivity.backfillBannerSiteId = siteId;
			if (!TextUtils.isEmpty(parameters)) {
				// %26 -> &
				// %3D -> =
				// %2C -> ,
				// %7C -> |
				// %20 -> SPACE

				final String decodedParameters = new String(Base64.decode(parameters, Base64.DEFAULT));
				for (final String keyValuePair : decodedParameters.split("&")) {
					if (keyValuePair.split("=").length == 2) {
						HomeActivity.backfillBannerParams.put(keyValuePair.split("=")[0], keyValuePair.split("=")[1]);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	@JavascriptInterface
	public void pageUnload() {
		try {
			HomeActivity.pageUnload();
		} catch (Exception ex) {
		}
	}

	@JavascriptInterface
	/**
	 * event tracking (IOL / Spring / ...)
	 */
	public void commitSpring(String command, String content) {
		// Only the "cp" command is handled; content becomes the event category, and any other
		// command is ignored.
		if (command.equals("cp")) {
			IOLSession.logEvent(IOLEventType.ViewAppeared, content, "");
			Log.i("Wetter-DE","IOL Log event with category=" + content);
		}
	}

	public class AsyncDownload extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... nUrl) {
			try {
				// Called from the background thread, which works because ShowLoadingDialog posts
				// its change to the UI thread.
				ShowLoadingDialog(true);
				try {
					// Returns the page HTML. An HTTP, protocol or I/O failure yields null, which
					// onPostExecute skips.
					return Helper.getHtml(nUrl[0], context, false);
				} catch (HttpException e) {
					e.printStackTrace();
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String html) {
			if (html != null && html != "") {
				// Matches a single-quoted file key, optional spaces, a colon and a double-quoted
				// value, and the loop keeps only the last match. For example, 'file' :
				// "cam/live.mp4" is reduced to cam/live.mp4 by the replaces below.
				Pattern pattern = Pattern.compile("'( )*file( )*'( )*:( )*\"(?:[^\\\"]+|\\.)*\"");
				Matcher matcher = pattern.matcher(html);
				String file = null;
				while (matcher.find()) {
					file = matcher.group();
				}

				if (file != null) {
					file = file.replaceAll("'( )*file( )*'( )*:", "").replace("\"", "").trim();
					try {
						Intent myIntent = new Intent();
						myIntent.setAction(Intent.ACTION_VIEW);
						myIntent.setDataAndType(Uri.parse(file), "video/*");
						context.startActivity(myIntent);
					} catch (Exception ex) {
						Log.e("Wetter-DE", "showLiveCam(): " + ex.getMessage());
					}
				}
			}

			// Hides the progress bar on every path, including when no HTML or no file match was
			// found.
			ShowLoadingDialog(false);
		}
	}
}
