/*
 * Checked exception that only passes its message to Exception, so callers must catch or declare
 * it.
 */
package com.galvovik.advantage.exceptions;

public class NoPluginUniqueIdException extends Exception {
	private static final long serialVersionUID = 1L;

    public NoPluginUniqueIdException(String msg) {
        super(msg);
    }
}
