/*
 * Holds one pressure reading with its watch ID; the same reading goes out under both the value and
 * the pressure key.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Pressure {
    @JsonProperty(name = "value")
    public float value = 0;

    @JsonProperty(name = "pressure")
    public float pressure = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    public Pressure(float _pressure, int _watchID) {
        this.pressure = _pressure;
        // value mirrors pressure and has no getter of its own.
        this.value = _pressure;
        this.watchID = _watchID;
    }

    public float getPressure() {
        return pressure;
    }

    public int getWatchID() {
        return watchID;
    }
}
