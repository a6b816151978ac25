/*
 * Holds the settings for a resized view: size, offset, where the custom close control sits,
 * whether the view may go offscreen, and a webViewSize. isEqual compares all of these settings
 * except webViewSize.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.util.ENUM;

public class ResizeProperties {
	public int width = 0;
	public int height = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
	public boolean allowOffscreen = true;

	public Size webViewSize = new Size();

	/**
	 * The webViewSize reference is stored as given, and the enum position is not checked for null.
	 */
	public ResizeProperties(int _width, int _height, int _offsetX, int _offsetY, ENUM.RESIZE_CUSTOM_CLOSE_POSITION _customClosePosition, boolean _allowOffscreen, Size _webViewSize) {

		this.width = _width;
		this.height = _height;
		this.offsetX = _offsetX;
		this.offsetY = _offsetY;
		this.customClosePosition = _customClosePosition;
		this.allowOffscreen = _allowOffscreen;
		this.webViewSize = _webViewSize;
	}

	/**
	 * Sets the same values as the field initializers: zero size and offset, TOP_RIGHT close
	 * position, and offscreen allowed.
	 */
	public ResizeProperties() {
		this.width = 0;
		this.height = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
		this.allowOffscreen = true;
		this.webViewSize = new Size();
	}

	public boolean isEqual(ResizeProperties _resizeProperties) {
		boolean result = false;
		// A null argument yields false. customClosePosition compares by identity, which is exact
		// for enum constants.
		if (null != _resizeProperties) {
			try {
				if (_resizeProperties.allowOffscreen == this.allowOffscreen
						&& _resizeProperties.height == this.height
						&& _resizeProperties.width == this.width
						&& _resizeProperties.offsetX == this.offsetX
						&& _resizeProperties.offsetY == this.offsetY
						&& _resizeProperties.customClosePosition == this.customClosePosition) {
					result = true;
				}
			} catch (Exception e) {
				// returns false
			}
		}
		return result;
	}
}
