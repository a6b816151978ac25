/*
 * Integer width and height, serialized under those keys; new Size() gives 0 by 0, and
 * AdDisplayTest passes it to ResizeProperties.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Size {

	@JsonProperty(name = "width")
	public int width = 0;

	@JsonProperty(name = "height")
	public int height = 0;

	public Size() {
		this(0, 0);
	}

	public Size(int _width, int _height) {
		this.width = _width;
		this.height = _height;
	}
}
