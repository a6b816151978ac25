/*
 * Sends the creative's JavaScript console messages to the SDK log, with source and line.
 */
package com.galvovik.advantage;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.galvovik.advantage.util.Log;

/**
 * The chrome client of the ad web view: the creative's console output goes to the SDK's log.
 */
class AdWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.l("console: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + ")");
        // Returning true marks the message as handled by this client.
        return true;
    }
}
