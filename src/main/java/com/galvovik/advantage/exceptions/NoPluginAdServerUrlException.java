/*
 * Checked exception that only hands its message to Exception, so callers must catch or declare it.
 */
package com.galvovik.advantage.exceptions;

public class NoPluginAdServerUrlException extends Exception {
    private static final long serialVersionUID = 1L;
    public NoPluginAdServerUrlException(String msg) {
        super(msg);
    }
}
