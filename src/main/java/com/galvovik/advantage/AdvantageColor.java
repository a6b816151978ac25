/*
 * Static color slots for the ad's views, starting transparent or white (gray for POPUP_EXPAND).
 * init switches them between a debug palette and a release palette.
 */
package com.galvovik.advantage;

import android.graphics.Color;

class AdvantageColor extends Color {

	static int CORE = Color.TRANSPARENT, ADWEBVIEW = Color.TRANSPARENT;
	static int CLOSEAREA = Color.TRANSPARENT, CLOSEINDICATOR = Color.TRANSPARENT;

	static int INTERSTITIAL = Color.WHITE;
	static int DEFAULT_BACKGROUND = Color.WHITE;

	static int DIALOG_BUTTON_CONTAINER = Color.WHITE, POPUP_EXPAND = Color.GRAY, POPUP_RESIZE = Color.TRANSPARENT;

	/**
	 * Only the first six slots change here; the dialog and popup colors keep their initial values.
	 * Release mode sets ADWEBVIEW to white, not to its initial transparent.
	 */
	static void init(boolean isDebugEnabled) {
		if (isDebugEnabled) {
			CORE = Color.argb(255, 255, 0, 0);
			ADWEBVIEW = Color.argb(255, 0, 255, 0);
			CLOSEAREA = Color.argb(255, 0, 0, 255);
			CLOSEINDICATOR = Color.argb(50, 0, 255, 255);

			INTERSTITIAL = Color.argb(50, 255, 255, 0);
			DEFAULT_BACKGROUND = Color.argb(50, 255, 0, 255);

		} else {
			CORE = Color.TRANSPARENT;
			ADWEBVIEW = Color.WHITE;
			CLOSEAREA = Color.TRANSPARENT;
			CLOSEINDICATOR = Color.TRANSPARENT;

			INTERSTITIAL = Color.WHITE;
			DEFAULT_BACKGROUND = Color.WHITE;
		}

	}
}
