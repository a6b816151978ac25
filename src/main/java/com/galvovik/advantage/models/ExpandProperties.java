/*
 * Holds the settings for an expanded view: size, custom-close and modal flags, an optional url and
 * a webViewSize. toString writes width, height, both flags and url in a loose JSON-like form that
 * toJSONObject parses back with org.json. isEqual compares those same five fields, so webViewSize
 * takes part in neither.
 */
package com.galvovik.advantage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandProperties {

	public boolean useCustomClose = false;
	public boolean isModal = false;
	public String url = null;
	public Size webViewSize = new Size();

	public int width = 0;
	public int height = 0;

	public ExpandProperties(int _width, int _height, boolean _useCustomClose,boolean _isModal, String _url, Size _webViewSize) {
		this.width = _width;
		this.height = _height;
		this.useCustomClose = _useCustomClose;
		this.isModal = _isModal;
		this.url = _url;
		this.webViewSize = _webViewSize;
	}

	@Override
	public String toString() {
		// This is not strict JSON: keys are unquoted and '=' separates them from values. The
		// org.json parser used by toJSONObject accepts '='. The url goes quoted; a null url comes
		// out as the text null.
		return "{width=" + this.width
				+ ",height=" + this.height
				+ ",useCustomClose="+String.valueOf(this.useCustomClose)
				+ ",isModal="+String.valueOf(this.isModal)
				+ ",url="+(this.url == null ? null : JSONObject.quote(this.url))
			+ "}" ;
	}

	/**
	 * Unlike the field initializers, the no-argument form sets isModal to true.
	 */
	public ExpandProperties() {
		this.width = 0;
		this.height = 0;
		this.useCustomClose = false;
		this.isModal = true;
		this.url = null;
		this.webViewSize = new Size();
	}

	public boolean isEqual(ExpandProperties _expandProperties) {
		boolean result = false;
		// A null argument yields false. The url values compare with equals, and two null urls
		// count as equal.
		if (null != _expandProperties) {
			try {
				if (_expandProperties.useCustomClose == this.useCustomClose
						&& _expandProperties.height == this.height
						&& _expandProperties.width == this.width
						&& _expandProperties.isModal == this.isModal
						&& (_expandProperties.url == null ? this.url == null : _expandProperties.url.equals(this.url))) {
					result = true;
				}
			} catch (Exception e) {
				// returns false
			}
		}
		return result;
	}

	/**
	 * Parses the text from toString; any failure returns null instead of throwing, so callers must
	 * check for null.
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
