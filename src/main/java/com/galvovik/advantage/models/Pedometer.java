/*
 * Holds one pedometer step value, stored as a float, and its watch ID, serialized under the keys
 * step and watchID.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Pedometer {
    @JsonProperty(name = "step")
    public float step = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    public Pedometer(float _step, int _watchID) {
        this.step = _step;
        this.watchID = _watchID;
    }

    public float getStep() {
        return step;
    }

    public int getWatchID() {
        return watchID;
    }
}
