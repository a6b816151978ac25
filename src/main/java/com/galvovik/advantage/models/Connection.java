/*
 * Wraps a connection type string for serialization under the key connection.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.Annotations.JsonProperty;

public class Connection {

	@JsonProperty(name= "connection")
	public String connection = "";

	public Connection(String connectionType) {
		// A null type keeps the empty-string default, so the field is never null.
		if (connectionType != null) {
			this.connection = connectionType;
		}
	}

}
