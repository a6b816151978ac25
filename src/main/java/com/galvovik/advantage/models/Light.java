/*
 * Holds one light-sensor reading and its watch ID, serialized under the keys light and watchID and
 * read back through getters.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Light {
    @JsonProperty(name = "light")
    public float light = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    public Light(float _light, int _watchID) {
        this.light = _light;
        this.watchID = _watchID;
    }

    public float getLight() {
        return light;
    }

    public int getWatchID() {
        return watchID;
    }
}
