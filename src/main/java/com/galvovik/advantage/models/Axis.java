/*
 * Three float components, serialized under the keys x, y and z through JsonProperty; the
 * no-argument constructor delegates so that all three start at zero.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Axis {

    @JsonProperty(name = "x")
    public float x = 0;

    @JsonProperty(name = "y")
    public float y = 0;

    @JsonProperty(name = "z")
    public float z = 0;

    public Axis() {
        this(0, 0, 0);
    }

    public Axis(float _x, float _y, float _z) {
        this.x = _x;
        this.y = _y;
        this.z = _z;
    }
}
