/*
 * Forwards each JavaScript console message from the engine page to the debug log with its source
 * and line, and reports it as handled.
 */
package com.soltetia.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class ChromeClient extends WebChromeClient {

    ChromeClient(WebViewBridge webViewBridge) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.debug("console: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + ")");
        return true;
    }
}
