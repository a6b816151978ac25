/*
 * Holds one proximity distance reading and its watch ID, serialized under distance and watchID and
 * read through getters.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Proximity {
    @JsonProperty(name = "distance")
    public float distance = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    public Proximity(float _distance, int _watchID) {
        this.distance = _distance;
        this.watchID = _watchID;
    }

    public float getDistance() {
        return distance;
    }

    public int getWatchID() {
        return watchID;
    }
}
