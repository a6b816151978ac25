/*
 * Success payload with a fixed status of success, a callback name and any result object.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class SuccessResult {

	@JsonProperty(name = "status")
	public final String status = "success";

	@JsonProperty(name = "nativeCallbackName")
	public String nativeCallbackName = "";

	@JsonProperty(name = "result")
	public Object result;

	public SuccessResult(String callBack, Object result) {
		// A null callback keeps the empty-string default; result is stored even when it is null.
		if (callBack != null) {
			this.nativeCallbackName = callBack;
		}
		this.result = result;
	}

}
