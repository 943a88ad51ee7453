/*
 * Wraps a Response and, on a non-HTTP IOException from getHeaders or getBody, logs it and replaces
 * the wrapped response with a NativeResponse for the same URL before retrying once.
 * ResponseException is rethrown unchanged so that HTTP status errors reach ConnectionHandler.
 * After a switch, every later call goes to the NativeResponse, and a failure there propagates
 * without another retry.
 */
package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

final class FallbackResponse implements Response {
    private final CookieStore cookieStore;
    private Response primary;

    FallbackResponse(Response primary, CookieStore cookieStore) {
        this.primary = primary;
        this.cookieStore = cookieStore;
    }

    public Map<String, String> getHeaders() throws IOException {
        try {
            return primary.getHeaders();
        } catch (IOException error) {
            // special-case for http errors
            if (error instanceof ResponseCache.ResponseException) {
                throw error;
            }

            Logger.logException(error);
            primary = new NativeResponse(primary.getUrl(), cookieStore);
        }

        return primary.getHeaders();
    }

    public InputStream getBody() throws IOException {
        try {
            return primary.getBody();
        } catch (IOException error) {
            // special-case for http errors
            if (error instanceof ResponseCache.ResponseException) {
                throw error;
            }

            Logger.logException(error);
            primary = new NativeResponse(primary.getUrl(), cookieStore);

        }

        return primary.getBody();
    }

    public String getUrl() {
        return primary.getUrl();
    }

    public String describe() {
        return "FallbackResponse(" + primary.describe() + ")";
    }
}
