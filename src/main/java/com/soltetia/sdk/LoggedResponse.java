/*
 * Delegating Response that logs, at debug level, when it was created and how many milliseconds
 * after creation the headers and body became available. The finally blocks mean the elapsed time
 * is logged even when the delegate throws.
 */
package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

final class LoggedResponse implements Response {
    /**
     * Set when the object is built, so elapsed times include any work done before getHeaders is
     * called.
     */
    private final long startTime = System.currentTimeMillis();
    private final Response delegate;

    LoggedResponse(Response delegate) {
        this.delegate = delegate;
        // Calls describe and getUrl on the delegate, so a null delegate fails here in the
        // constructor.
        Logger.debug(this.delegate.describe() + " for " + delegate.getUrl() + " started ");
    }

    public Map<String, String> getHeaders() throws IOException {
        try {
            return delegate.getHeaders();
        } finally {
            long elapsed = System.currentTimeMillis() - startTime;
            Logger.debug(this.delegate.describe() + " headers available after: " + elapsed);
        }
    }

    public InputStream getBody() throws IOException {
        try {
            return delegate.getBody();
        } finally {
            long elapsed = System.currentTimeMillis() - startTime;
            Logger.debug(this.delegate.describe() + " body available after: " + elapsed);
        }
    }

    public String getUrl() {
        return delegate.getUrl();
    }

    public String describe() {
        return "LoggedResponse(" + this.delegate.describe() + ")";
    }
}
