/*
 * Seventeen public boolean flags, each false until something sets it. JsonProperty gives every
 * flag a key equal to its field name, so the serialized object reads just as the fields do.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

/**
 * The features a creative may use: enabled by the publisher and supported and permitted on the
 * device (PermittedAndSupportedFeatures.getFeatures).
 */
public class NativeFeatures {

	/**
	 * With false as the default, a feature that nobody switched on stays off, with no extra step
	 * needed for features that are absent.
	 */
	@JsonProperty(name = "supportsAccelerometer")
	public boolean supportsAccelerometer = false;

	@JsonProperty(name = "supportsCalendar")
	public boolean supportsCalendar = false;

	@JsonProperty(name = "supportsCompass")
	public boolean supportsCompass = false;

	@JsonProperty(name = "supportsContact")
	public boolean supportsContact = false;

	@JsonProperty(name = "supportsGyroscope")
	public boolean supportsGyroscope = false;

	/**
	 * Like every flag here, supportsInlineVideo is only data; nothing in this class looks at the
	 * device.
	 */
	@JsonProperty(name = "supportsInlineVideo")
	public boolean supportsInlineVideo = false;

	@JsonProperty(name = "supportsLight")
	public boolean supportsLight = false;

	@JsonProperty(name = "supportsLocation")
	public boolean supportsLocation = false;

	@JsonProperty(name = "supportsPedometer")
	public boolean supportsPedometer = false;

	@JsonProperty(name = "supportsPressure")
	public boolean supportsPressure = false;

	@JsonProperty(name = "supportsTemperature")
	public boolean supportsTemperature = false;

	@JsonProperty(name = "supportsHumidity")
	public boolean supportsHumidity = false;

	@JsonProperty(name = "supportsProximity")
	public boolean supportsProximity = false;

	@JsonProperty(name = "supportsRotation")
	public boolean supportsRotation = false;

	/**
	 * The key keeps the field's capital letters, supportsSMS, and JSON keys are case-sensitive, so
	 * readers must match it exactly.
	 */
	@JsonProperty(name = "supportsSMS")
	public boolean supportsSMS = false;

	@JsonProperty(name = "supportsStorePicture")
	public boolean supportsStorePicture = false;

	@JsonProperty(name = "supportsTel")
	public boolean supportsTel = false;
}
