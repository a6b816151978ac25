/*
 * Integer offsets x and y, serialized under the same keys; new Position() delegates so that it
 * starts at the origin 0, 0.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Position {

    /** The left offset. */
    @JsonProperty(name = "x")
    public int x = 0;

    /** The top offset. */
    @JsonProperty(name = "y")
    public int y = 0;

    public Position() {
        this(0, 0);
    }

    public Position(int _x, int _y) {
        this.x = _x;
        this.y = _y;
    }
}
