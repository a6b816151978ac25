// A stand-in for the weather web site (www.wetter.example): a local HTTP server with plain pages, reached through the JVM's HTTP proxy setting.
package de.sysato.wetterpro.site;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Serves the site on 127.0.0.1 at a free port. start() also points the JVM's HTTP proxy
 * (http.proxyHost/http.proxyPort) at it, so requests for the site's host name come here in proxy
 * form; each request is answered by the path of its URL. stop() ends both.
 * Pages: the tab pages (/, /favoriten, /suche, /deutschland, /international, /wetterradar,
 * /sport-freizeit, /impressum) and their sub pages (e.g. /deutschland/berlin), the live cam
 * /webcam, and /fehler, which fails with status 500. Other paths answer 404.
 * A request with the X-Wetter-Premium header gets pages without ads.
 * It reads requests from a plain socket: the JDK's HttpServer finds no handler for an absolute URL
 * with an empty path, such as http://www.wetter.example?foo=fake, which the app asks for.
 */
public class WeatherSite
{
	public static final String HOST = "www.wetter.example";
	static final String SITE = "http://" + HOST;
	static final String VIDEO_URL = "http://video.wetter.example/webcam/zugspitze.mp4";

	/** Path and title of each tab page, in tab order. */
	static final String[][] TABS = {
		{"/", "Wetter Deutschland"},
		{"/favoriten", "Favoriten"},
		{"/suche", "Suche"},
		{"/deutschland", "Deutschland"},
		{"/international", "International"},
		{"/wetterradar", "Wetterradar"},
		{"/sport-freizeit", "Sport &amp; Freizeit"},
		{"/impressum", "Impressum"},
	};

	private final ServerSocket socket;

	private WeatherSite(ServerSocket socket)
	{
		this.socket = socket;
	}

	/** Starts the site and sets the JVM's HTTP proxy to it. */
	public static WeatherSite start() throws IOException
	{
		final WeatherSite site = new WeatherSite(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		Thread thread = new Thread(site::serve, "weather-site");
		thread.setDaemon(true);
		thread.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		return site;
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	/** Stops the site and clears the proxy setting. */
	public void stop()
	{
		try
		{
			socket.close();
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Answers one request a connection until the site stops. */
	private void serve()
	{
		while(!socket.isClosed())
		{
			try(Socket connection = socket.accept())
			{
				connection.setSoTimeout(10000);
				answer(connection);
			}
			catch(IOException | RuntimeException e)
			{
				// the site stopped, or a request broke off or was malformed: no answer
			}
		}
	}

	private void answer(Socket connection) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
		// e.g. "GET http://www.wetter.example/suche HTTP/1.1": a proxy-style request carries the
		// absolute URL, a direct one the path alone; only the path counts, and an empty one is "/"
		String[] requestLine = in.readLine().split(" ");
		String path;
		try
		{
			path = URI.create(requestLine[1]).getPath();
		}
		catch(IllegalArgumentException e)
		{
			path = requestLine[1]; // no valid URL: it matches no page
		}
		if(path == null || path.isEmpty())
		{
			path = "/";
		}
		boolean premium = false;
		for(String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
		{
			premium |= header.regionMatches(true, 0, "X-Wetter-Premium:", 0, "X-Wetter-Premium:".length());
		}

		String status = "200 OK";
		String body;
		if(path.equals("/fehler"))
		{
			status = "500 Internal Server Error";
			body = "<!DOCTYPE html><html><body><h1>500 Interner Serverfehler</h1></body></html>";
		}
		else if(path.equals("/webcam"))
		{
			body = page("/webcam", "Live-Cam Zugspitze", premium,
					"<div id=\"player\"></div>\n"
					+ "<script>var playerSetup = { 'file' : \"" + VIDEO_URL + "\", 'autostart' : true };</script>\n");
		}
		else
		{
			body = tabPage(path, premium);
			if(body == null)
			{
				status = "404 Not Found";
				body = "<!DOCTYPE html><html><body><h1>404 Seite nicht gefunden</h1></body></html>";
			}
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = connection.getOutputStream();
		// Every method, HEAD included, gets the full page with a body, a request body is never
		// read, and each connection closes after one answer; a server that keeps to HTTP/1.1 sends
		// no body for HEAD.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	/** The tab page of path or of its sub page, or null if there is none. */
	private static String tabPage(String path, boolean premium)
	{
		for(String[] tab : TABS)
		{
			String title = null;
			if(path.equals(tab[0]) || path.equals(tab[0] + "/"))
			{
				title = tab[1];
			}
			else if(!tab[0].equals("/") && path.startsWith(tab[0] + "/")
					&& path.substring(tab[0].length() + 1).matches("[a-z0-9-]+"))
			{
				title = tab[1] + ": " + path.substring(tab[0].length() + 1);
			}
			if(title != null)
			{
				return page(path, title, premium, content(tab[0], premium));
			}
		}
		return null;
	}

	/** What each tab page offers, as the app's bridge and commands expect it. */
	private static String content(String tab, boolean premium)
	{
		switch(tab)
		{
			case "/":
				return "<p>Heute: sonnig, 21 &deg;C.</p>\n"
						+ "<p><a href=\"androidurl:///suche\">Ort suchen</a> | <a href=\"" + SITE + "/fehler\">Unwetterwarnungen</a>"
						+ " | <a href=\"javascript:DSR.reload()\">Aktualisieren</a></p>\n"
						+ (premium ? "" : "<p><a href=\"wetterJS://requestPremium()\">Werbefrei mit Premium</a></p>\n"
						+ "<div id=\"backfill\"></div>\n"
						+ "<script>\n"
						+ "DSR.setInterstitialAdBackfillGoogleDFP('320x480|480x320', 'wetter-deutschland_and/homepage', '" + base64("kw=wetter&seite=home") + "');\n"
						+ "function showOperaPreload() { document.getElementById('backfill').innerHTML = 'Anzeige (Preload)'; }\n"
						+ "function showOperaInterstitial() { document.getElementById('backfill').innerHTML = 'Anzeige (Interstitial)'; }\n"
						+ "</script>\n");
			case "/favoriten":
				return "<p>Ihre Orte: <span id=\"orte\"></span></p>\n"
						+ "<p><a href=\"javascript:localStorage.setItem('favoriten','berlin');DSR.receiveLocalStorageValueFromJs('favoriten','berlin')\">Berlin merken</a>"
						+ " | <a href=\"javascript:localStorage.removeItem('favoriten');DSR.deleteLocalStorageValueFromJs('favoriten')\">Alle entfernen</a>"
						+ " | <a href=\"wetterJS://writeData(favoriten,1)\">Sichern</a></p>\n";
			case "/suche":
				return "<p><a href=\"wetterJS://getGeolocation(ortGefunden)\">Mein Standort</a>"
						+ " | <a href=\"wetterJS://getConnection(verbindung)\">Verbindung</a></p>\n"
						+ "<script>function ortGefunden(json) { document.title = json; } function verbindung(json) { document.title = json; }</script>\n"
						+ "<p><a href=\"" + SITE + "/deutschland/berlin\">Berlin</a></p>\n";
			case "/deutschland":
				return "<p><a href=\"" + SITE + "/deutschland/berlin\">Berlin</a> | <a href=\"" + SITE + "/deutschland/hamburg\">Hamburg</a></p>\n"
						+ "<p><a href=\"javascript:DSR.showLiveCam('" + SITE + "/webcam')\">Live-Cam Zugspitze</a></p>\n";
			case "/international":
				return "<p><a href=\"" + SITE + "/international/mallorca\">Mallorca</a></p>\n";
			case "/wetterradar":
				return "<p><a href=\"wetterJS://getOrientation(ausrichtung)\">Karte ausrichten</a></p>\n"
						+ "<script>function ausrichtung(json) { document.title = json; }</script>\n";
			case "/sport-freizeit":
				return "<p><a href=\"" + SITE + "/sport-freizeit/skiwetter\">Skiwetter</a></p>\n"
						+ (premium ? "" : "<p><a href=\"wetterJS://setAdTarget(banner,wetter-deutschland_and/sport,sport," + base64("kw=ski") + ")\">Anzeige</a></p>\n");
			default:
				return "<p>Wetter Deutschland, Musterstra&szlig;e 1, 12345 Musterstadt.</p>\n";
		}
	}

	/** A page with the site's navigation, one link out of the site and the bridge calls of every page. */
	private static String page(String path, String title, boolean premium, String content)
	{
		StringBuilder nav = new StringBuilder();
		for(String[] tab : TABS)
		{
			nav.append("<a href=\"").append(SITE).append(tab[0]).append("\">").append(tab[1]).append("</a> ");
		}
		String name = path.substring(1);
		return "<!DOCTYPE html>\n<html lang=\"de\">\n<head><meta charset=\"utf-8\"><title>" + title + "</title>\n"
				+ "<script>\n"
				+ "window.onload = function() { DSR.ShowLoadingDialog(false); DSR.saveJSCallbackMethod('" + name + "');"
				+ " DSR.commitSpring('cp', '" + (name.isEmpty() ? "home" : name) + "'); };\n"
				+ "window.onbeforeunload = function() { DSR.pageUnload(); };\n"
				+ (premium ? "" : "DSR.setStickyAdTarget('banner', '" + base64("kw=wetter&seite=" + name) + "');\n")
				+ "</script></head>\n"
				+ "<body>\n<h1>" + title + "</h1>\n" + content
				+ "<p>" + nav + "</p>\n"
				+ "<p><a href=\"http://www.example.org/\">Partnerseite</a></p>\n"
				+ "</body>\n</html>\n";
	}

	private static String base64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
