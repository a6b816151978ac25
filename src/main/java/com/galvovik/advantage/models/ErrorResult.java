/*
 * Error payload serialized with a fixed status of error, its creation time, a callback name, a
 * numeric code and a message.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class ErrorResult {

	@JsonProperty(name = "status")
	public final String status = "error";

	/**
	 * Set once as the object is built, in milliseconds since the epoch.
	 */
	@JsonProperty(name = "timestamp")
	public final Long timestamp  = System.currentTimeMillis();

	@JsonProperty(name = "nativeCallbackName")
	public String nativeCallbackName = "";

	@JsonProperty(name = "errormsg")
	public String errormsg = "";

	@JsonProperty(name = "errorcode")
	public int errorcode;

	public ErrorResult(String callBack, int code, String message) {
		// A null callback name or message keeps the empty-string default, so neither field is
		// null; the code is stored as given.
		if (callBack != null) {
			this.nativeCallbackName = callBack;
		}
		this.errorcode = code;
		if (message != null) {
			this.errormsg = message;
		}
	}

}
