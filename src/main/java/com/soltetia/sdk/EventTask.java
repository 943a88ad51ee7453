/*
 * Carries one named event and its string value into the engine page as a JavaScript call, posted
 * by callers through WebViewBridge.execute because WebView calls belong on the main thread;
 * JSONObject.quote turns both strings into JS literals, so quotes in a URL cannot break the call.
 */
package com.soltetia.sdk;

import org.json.JSONObject;

final class EventTask implements Runnable {

    private final WebViewBridge webViewBridge;
    private final String eventName;
    private final String eventValue;

    EventTask(WebViewBridge webViewBridge, String eventName, String eventValue) {
        this.webViewBridge = webViewBridge;
        this.eventName = eventName;
        this.eventValue = eventValue;
    }

    public void run() {
        webViewBridge.webView.evaluateJavascript("peer5.onEvent(" + JSONObject.quote(eventName) + ", "
                + JSONObject.quote(eventValue) + ")", null);
    }
}
