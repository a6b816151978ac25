/*
 * Holds the runtime field annotation that names a model field's JSON key.
 */
package com.galvovik.advantage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations of the SDK's models.
 */
public class Annotations {

	/**
	 * The key under which Helper.toJSON writes a public field. Kept at run time, as toJSON reads
	 * it by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JsonProperty {
		String name();
	}
}
