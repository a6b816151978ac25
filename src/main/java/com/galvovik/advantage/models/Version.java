/*
 * Holds a version string and a build date for serialization.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Version {

	@JsonProperty(name= "version")
	public String version = "";

	@JsonProperty(name= "builddate")
	public String builddate = "";

	public Version(String version, String buildDate) {
		// Null arguments keep the empty-string defaults, so neither field is ever null.
		if (version != null) {
			this.version = version;
		}
		if (buildDate != null) {
			this.builddate = buildDate;
		}
	}

}
