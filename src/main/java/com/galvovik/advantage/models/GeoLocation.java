/*
 * Holds one location fix (latitude, longitude, altitude, accuracy, heading and speed) tagged with
 * a watch ID, exposing each value under its JsonProperty key and through a getter.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class GeoLocation {
    @JsonProperty(name = "latitude")
    public double latitude = 0;

    @JsonProperty(name = "longitude")
    public double longitude = 0;

    @JsonProperty(name = "altitude")
    public double altitude = 0;

    /**
     * Coordinates and altitude are doubles, while accuracy, heading and speed are floats, matching
     * the constructor's parameter types.
     */
    @JsonProperty(name = "accuracy")
    public float accuracy = 0;

    @JsonProperty(name = "heading")
    public float heading = 0;

    @JsonProperty(name = "speed")
    public float speed = 0;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    /**
     * Copies all seven arguments unchanged; no range check is made, so latitude or longitude
     * outside the usual bounds is stored as given.
     */
    public GeoLocation(double _latitude, double _longitude, double _altitude, float _accuracy, float _heading, float _speed, int _watchID) {
        this.latitude = _latitude;
        this.longitude = _longitude;
        this.altitude = _altitude;
        this.accuracy = _accuracy;
        this.heading = _heading;
        this.speed = _speed;
        this.watchID = _watchID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getHeading() {
        return heading;
    }

    public float getSpeed() {
        return speed;
    }

    public int getWatchID() {
        return watchID;
    }
}
