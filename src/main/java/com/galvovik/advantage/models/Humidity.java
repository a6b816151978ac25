/*
 * Holds one humidity reading and the watch ID it belongs to, serialized under the keys humidity
 * and watchID and read through getters.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Humidity {
    @JsonProperty(name = "humidity")
    public float humidity = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    public Humidity(float _humidity, int _watchID) {
        this.humidity = _humidity;
        this.watchID = _watchID;
    }

    public float getHumidity() {
        return humidity;
    }

    public int getWatchID() {
        return watchID;
    }
}
