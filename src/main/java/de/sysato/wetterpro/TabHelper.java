/*
 * A single static URL shared by all tabs; setting it replaces any URL that has not been consumed
 * yet.
 */
package de.sysato.wetterpro;

/**
 * The URL a link (or the back key) hands to the tab it switches to. The tab loads it instead of
 * its default page; WWebViewClient clears it when a page has finished.
 */
public class TabHelper
{
	private static String url = "";

	/** The handed-over URL, "" when none. */
	public static String getURL()
	{
		return url;
	}

	public static void setURL(String newUrl)
	{
		url = newUrl;
	}
}
