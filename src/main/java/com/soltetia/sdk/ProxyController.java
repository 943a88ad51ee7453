/*
 * Chooses where a proxied URL's bytes come from: playlists, and every request while the engine
 * page is not ready, get a direct response; otherwise the engine is told of the request and its
 * answer is awaited in ResponseCache. Either source is logged and wrapped with the one cookie
 * store all responses share.
 */
package com.soltetia.sdk;

final class ProxyController {

    private final WebViewBridge webViewBridge;
    private final ResponseCache responseCache;
    private final CookieStore cookieStore;

    ProxyController(WebViewBridge webViewBridge, ResponseCache responseCache) {
        this.webViewBridge = webViewBridge;
        this.responseCache = responseCache;
        this.cookieStore = new CookieStore();
    }

    Response createResponse(String url) {
        return new NativeResponse(url, cookieStore);
    }

    Response wrapResponse(Response response) {
        return new FallbackResponse(response, cookieStore);
    }

    Response serve(String url) {
        if (PlaylistRewriter.isPlaylist(url) || !webViewBridge.ready) {
            return wrapResponse(new LoggedResponse(createResponse(url)));
        }
        // The event goes out before the cache response exists; that response only waits when read,
        // and an early answer stays in the map, so the order holds no race.
        webViewBridge.execute(new EventTask(webViewBridge, "request", url));
        return wrapResponse(new LoggedResponse(responseCache.get(url)));
    }
}
