/*
 * Tracks whether the engine page loaded and sets WebViewBridge.ready to match. The failed flag
 * never clears, so after any load error a later onPageFinished leaves ready false and
 * ProxyController keeps handing requests to direct responses.
 */
package com.soltetia.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ViewClient extends WebViewClient {

    private final WebViewBridge webViewBridge;
    private boolean failed = false;

    ViewClient(WebViewBridge webViewBridge) {
        this.webViewBridge = webViewBridge;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (failed) {
            return;
        }
        Logger.info("Peer5 engine page loaded");
        webViewBridge.ready = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        failed = true;
        webViewBridge.ready = false;
        Logger.error("Peer5 engine page failed to load: " + errorCode + " " + description + " " + failingUrl);
    }
}
