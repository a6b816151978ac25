/*
 * Checked exception that only forwards its message to Exception, so callers must catch or declare
 * it.
 */
package com.galvovik.advantage.exceptions;

public class PluginLicenseInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginLicenseInvalidException(String string) {
        super(string);
    }

}
