/*
 * Holds one temperature reading as a whole number, together with its watch ID, serialized under
 * the keys temperature and watchID.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Temperature {
    @JsonProperty(name = "temperature")
    public int temperature = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    public Temperature(int _temperature, int _watchID) {
        this.temperature = _temperature;
        this.watchID = _watchID;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getWatchID() {
        return watchID;
    }
}
