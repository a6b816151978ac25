/*
 * Describes how visible a view is: a visible flag, a scroll-view flag, a visible percentage, a
 * relative position and a width and height held in maxDimensions, each under its JsonProperty key.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class VisibilityResult {

    @JsonProperty(name = "visible")
    public Boolean visible = false;

    @JsonProperty(name = "insideScrollview")
    public Boolean insideScrollview = false;

    @JsonProperty(name = "percentage")
    public float percentage = 0.0f;

    @JsonProperty(name = "relativePosition")
    public Position relativePosition = new Position();

    @JsonProperty(name = "maxDimensions")
    public MaxDimensions maxDimensions;

    public VisibilityResult(Boolean isVisible,
            Boolean isInsideScrollview, float percentage, int top, int left,
            int width, int height) {
        super();
        this.visible = isVisible;
        this.insideScrollview = isInsideScrollview;
        // A NaN percentage is skipped and leaves the 0.0 default, so NaN never gets serialized.
        if (!Float.isNaN(percentage)) {
            this.percentage = percentage;
        }
        this.maxDimensions = new MaxDimensions(width, height);
        // Position takes left before top, the reverse of this constructor's parameter order.
        this.relativePosition = new Position(left, top);
    }

    /**
     * Inner non-static class, so each instance keeps a reference to its enclosing
     * VisibilityResult.
     */
    public class MaxDimensions {

        @JsonProperty(name = "maxWidth")
        public int maxWidth = 0;

        @JsonProperty(name = "maxHeight")
        public int maxHeight = 0;

        /**
         * Stores width as maxWidth and height as maxHeight.
         */
        public MaxDimensions(int width, int height) {
            this.maxHeight = height;
            this.maxWidth = width;
        }
    }
}
