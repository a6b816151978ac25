/*
 * Holds whether the orientation may change and which orientation to force. toString writes both
 * values in a loose JSON-like form with unquoted keys and '=' separators, which toJSONObject
 * parses with org.json.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.util.ENUM;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationProperties {

	public boolean allowOrientationChange=true;
	public ENUM.FORCE_ORIENTATION_PROPERTIES forceOrientation=ENUM.FORCE_ORIENTATION_PROPERTIES.NONE;

	public OrientationProperties(boolean _allowOrientationChange, ENUM.FORCE_ORIENTATION_PROPERTIES _forceOrientation) {
		this.allowOrientationChange = _allowOrientationChange;
		this.forceOrientation = _forceOrientation;
	}

	@Override
	public String toString() {
		// The enum name is lowercased with Locale.ENGLISH, so the result does not depend on the
		// device locale; for example NONE becomes none. A null forceOrientation throws
		// NullPointerException here.
		return "{allowOrientationChange=" + this.allowOrientationChange
				 + ",forceOrientation=" + this.forceOrientation.name().toLowerCase(Locale.ENGLISH) + "}";
	}

	public OrientationProperties() {
		this.allowOrientationChange = true;
		this.forceOrientation = ENUM.FORCE_ORIENTATION_PROPERTIES.NONE;
	}

	/**
	 * Returns null if parsing fails, including when toString itself throws.
	 */
	public JSONObject toJSONObject() {
		JSONObject result = null;
		try {
			result = new JSONObject(toString());
		} catch (JSONException e) {
			result = null;
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

}
