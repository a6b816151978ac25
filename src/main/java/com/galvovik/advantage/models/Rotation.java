/*
 * Holds a single rotation int; the only constructor takes a value, so every instance names its
 * rotation.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Rotation {

	/** One of the Surface.ROTATION_ constants, 0 to 3. */
	@JsonProperty(name = "rotation")
	public int rotation = 0;

	public Rotation(int _rotation) {
		this.rotation = _rotation;
	}
}
