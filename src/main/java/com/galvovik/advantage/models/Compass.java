/*
 * Holds one compass reading (heading, direction text, true heading and an accuracy flag) tagged
 * with a watch ID, with a JsonProperty key and a getter for each field.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Compass {
    @JsonProperty(name = "heading")
    public float heading = 0;

    @JsonProperty(name = "direction")
    public String direction = "";

    @JsonProperty(name = "trueHeading")
    public int trueHeading = 0;

    @JsonProperty(name = "headingAccuracy")
    public boolean headingAccuracy = false;

    @JsonProperty(name = "watchID")
    public int watchID = 0;

    /**
     * Copies every argument as given, so a null direction replaces the empty-string default with
     * null.
     */
    public Compass(float _heading, String _direction, int _trueHeading, boolean _headingAccuracy, int _watchID) {
        this.heading = _heading;
        this.direction = _direction;
        this.trueHeading = _trueHeading;
        this.headingAccuracy = _headingAccuracy;
        this.watchID = _watchID;
    }

    public float getHeading() {
        return heading;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * trueHeading is an int while heading is a float, so a caller must convert a fractional true
     * heading before passing it in.
     */
    public int getTrueHeading() {
        return trueHeading;
    }

    public boolean getHeadingAccuracy() {
        return headingAccuracy;
    }

    public int getWatchID() {
        return watchID;
    }
}
