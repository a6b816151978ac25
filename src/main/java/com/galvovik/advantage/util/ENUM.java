/*
 * Only a static holder that groups the SDK's enums; the class has no state.
 */
package com.galvovik.advantage.util;

/**
 * The enumerations shared by the SDK.
 */
public class ENUM {

	/** The state of the ad; the MRAID plug-in reports it to the creative in lower case. */
	public enum STATES {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, ERROR, OFFLINE
	}

	public enum AD_TYPES {
		NONE, TWO_PART
	}

	public enum PLACEMENT_TYPES {
		INLINE, INTERSTITIAL
	}

	/**
	 * getScreenSize takes one of these values to choose whether a size comes back in physical
	 * pixels or in density-independent units.
	 */
	public enum SIZE_MEASURES {
		PX, DIP
	}

	/**
	 * AdDisplayTest shows the mapping: a served page gives LOAD_WITHOUT_ERROR, an HTTP 500 gives
	 * LOAD_WITH_ERROR, and a body of "none" gives LOAD_WITHOUT_CAMPAIGN.
	 */
	public enum LoadingStatus {
		LOAD_WITHOUT_ERROR, LOAD_WITH_ERROR, LOAD_WITHOUT_CAMPAIGN
	}

	/** Helper.getConnectionType reports these by name (WiFi as the literal "WiFi"). */
	public enum ConnectionType {
		UNKNOWN, ETHERNET, CELL, CELL_2G, CELL_3G, CELL_4G
	}

	/** The close positions of a resized ad (Helper.setCustomCloseButtonAtPosition). */
	public enum RESIZE_CUSTOM_CLOSE_POSITION {
		TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	/** OrientationProperties writes the name in lower case, the MRAID forceOrientation value. */
	public enum FORCE_ORIENTATION_PROPERTIES {
		PORTRAIT, LANDSCAPE, NONE
	}
}
