package com.soltetia.sdk;

final class ProxyController {

    private final WebViewBridge webView;
    private final ResponseCache responseCache;
    private final CookieStore cookieStore;

    ProxyController(WebViewBridge webView, ResponseCache responseCache) {
        this.webView = webView;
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
        if (PlaylistRewriter.isPlaylist(url) || !webView.ready) {
            return wrapResponse(new LoggedResponse(createResponse(url)));
        }
        webView.execute(new EventTask(webView, "request", url));
        return wrapResponse(new LoggedResponse(responseCache.get(url)));
    }
}
