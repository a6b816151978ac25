/*
 * Runs the app once as it starts for a user, to look at rather than to check: the site is started,
 * TabLayoutActivity is built with TabHosting's tab hosting, and the main looper is driven in 100
 * ms rounds. Once the shown web view has downloaded content, its end is reported to the client
 * once, which lets the page's follow-up script run. After the loop, the tabs, the page text, the
 * last script run and any open alert go to standard output, and the window is drawn into
 * target/start-screen.png. The site is stopped in finally, so a failed run does not leave it
 * running.
 */
package de.sysato.wetterpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import de.sysato.wetterpro.site.WeatherSite;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): Android's part as host, no more. Starts the weather-site stand-in,
 * creates the app's TabLayoutActivity, lets it load, prints the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends TabHosting {

	@Test
	public void start() throws Exception {
		WeatherSite site = WeatherSite.start();
		try {
			// Android grants the manifest's install-time permissions
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
			TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
			boolean finished = false;
			// 3 s, and up to 20 s until the refused licence's backfill has run in the page
			for (int i = 0; i < 30 || (i < 200 && shadowOf(HomeActivity.webview).getLastEvaluatedJavascript() == null); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				// The finished flag reports the end only once; webview is null-checked because no
				// tab may have a web view yet in an early round.
				if (!finished && HomeActivity.webview != null
						&& shadowOf(HomeActivity.webview).getLastLoadDataWithBaseURL() != null) {
					// Android reports the shown page's end to its web view's client
					shadowOf(HomeActivity.webview).getWebViewClient().onPageFinished(HomeActivity.webview,
							shadowOf(HomeActivity.webview).getLastLoadDataWithBaseURL().baseUrl);
					finished = true;
				}
				Thread.sleep(100);
			}
			TabHost tabs = activity.getTabHost();
			TabWidget widget = tabs.getTabWidget();
			StringBuilder labels = new StringBuilder();
			for (int i = 0; i < widget.getTabCount(); i++) {
				// The current tab's label is put in brackets and the others in spaces, e.g. " A
				// [B] C " with tab 1 current.
				labels.append(i == tabs.getCurrentTab() ? "[" : " ")
						.append(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.title)).getText())
						.append(i == tabs.getCurrentTab() ? "]" : " ");
			}
			System.out.println("Tabs: " + labels);
			if (HomeActivity.webview != null) {
				ShadowWebView web = shadowOf(HomeActivity.webview);
				ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
				System.out.println("Web view: " + (data != null ? data.baseUrl : web.getLastLoadedUrl()));
				if (data != null) {
					// (?s) lets a script block span lines and the lazy .*? stops at the first
					// </script>; script blocks go first, so their code is removed and not left
					// behind as text, then every tag, then runs of whitespace become one space.
					System.out.println(data.data.replaceAll("(?s)<script.*?</script>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
				}
				System.out.println("Ran in the page: " + web.getLastEvaluatedJavascript());
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
			View decor = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size after setup; the class's NATIVE graphics mode
			// makes draw() produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			site.stop();
		}
	}
}
