/*
 * Holds one three-axis acceleration reading tagged with a watch ID, serialized under the keys its
 * JsonProperty annotations name.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Acceleration {

    @JsonProperty(name = "sphere")
    public Axis sphere = new Axis();

    @JsonProperty(name = "axis")
    public Axis axis = new Axis();

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    /**
     * Builds two separate Axis objects, sphere and axis, from the same x, y and z values.
     */
    public Acceleration(float x, float y, float z, int watchID) {
        this.sphere = new Axis(x, y, z);
        this.axis = new Axis(x, y, z);
        this.watchID = watchID;
    }

    public int getWatchID() {
        return watchID;
    }
}
