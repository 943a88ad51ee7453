/*
 * Owns the engine WebView and passes work to it: setup loads a page whose script tag carries the
 * API key, execute posts tasks to the main looper where WebView calls must run, and JsInterface
 * receives the page's answers into the shared ResponseCache. ready is volatile because proxy
 * threads read it while the main thread sets it.
 */
package com.soltetia.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

final class WebViewBridge {

    private static final String SERVICE_URL = "https://api.soltetia.com/";

    private final ResponseCache responseCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    WebView webView;
    String userAgent;
    final JsInterface jsInterface = new JsInterface();
    volatile boolean ready = false;

    WebViewBridge(ResponseCache responseCache) {
        this.responseCache = responseCache;
    }

    static WebView createWebView(Context context) {
        return new WebView(context);
    }

    void setup(Context context) {
        String html = "<html><head><script src=\"" + SERVICE_URL + "peer5.js?id=" + PeerConfig.getApiKey()
                + "\"></script></head><body></body></html>";
        webView.loadDataWithBaseURL(SERVICE_URL, html, "text/html", "UTF-8", null);
    }

    void execute(Runnable task) {
        mainHandler.post(task);
    }

    void close() {
        // ready goes false first, so new requests stop reaching the engine before it is destroyed
        // on the main thread.
        ready = false;
        execute(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
            }
        });
    }

    final class JsInterface {
        @JavascriptInterface
        public void onResponse(String url, int status, String body) {
            // The page sends bodies Base64-encoded; an empty string decodes to an empty array.
            responseCache.put(url, status, Base64.decode(body, Base64.DEFAULT));
        }
    }
}
