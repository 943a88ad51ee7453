/*
 * Fetches a URL with HttpURLConnection lazily. The first getHeaders or getBody call runs connect,
 * which sends the stored cookies and the configured User-Agent and records either the open
 * connection or an IOException. A recorded error is rethrown on every later call, so this object
 * never retries a failed fetch. A status outside 200–399 is stored as a ResponseException carrying
 * that code, which lets ConnectionHandler forward it as the reply status.
 */
package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NativeResponse implements Response {
    private final CookieStore cookieStore;
    /**
     * Remains null until a connect ends with a 2xx or 3xx status.
     */
    private HttpURLConnection connection;

    private IOException error = null;
    /**
     * Replaced after a successful connect by the connection's final URL, which differs from the
     * requested one when redirects were followed.
     */
    private String url;

    NativeResponse(String url, CookieStore cookieStore) {
        this.url = url;
        this.cookieStore = cookieStore;
    }

    public final void connect() {
        try {
            URL nativeUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) nativeUrl.openConnection();
            // Only the connect timeout is set here, at 20 seconds.
            connection.setConnectTimeout(20000);
            connection.setRequestProperty("Cookie", this.cookieStore.cookieManager.getCookie(url == null ? "https://example.com" : url));

            connection.setRequestProperty("User-Agent", PeerConfig.getUserAgent());

            connection.setRequestMethod("GET");

            // getResponseCode sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();

            // For example, a 404 gives ResponseException(404) and a 199 gives
            // ResponseException(199), while 200 and 302 are both accepted.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                error = new ResponseCache.ResponseException(new IOException("Failed loading url" + url), responseCode);
            } else {
                url = connection.getURL().toString();
                this.connection = connection;
            }
        } catch (IOException ex) {
            error = ex;
            Logger.logException(ex);
        }
    }

    private InputStream openStream() throws IOException {
        if (connection == null) {
            connect();
        }

        // Covers a connect that just failed, in which case connection is still null and must not
        // be used.
        if (error != null) {
            throw error;
        }

        return connection.getInputStream(); // this may throw FileNotFound
    }

    public Map<String, String> getHeaders() throws IOException {
        // Checked before connect so that a failed fetch is not attempted again.
        if (error != null) {
            throw error;
        }

        if (connection == null) {
            connect();
        }

        if (error != null) {
            throw error;
        }

        Map<String, List<String>> origHeaders = connection.getHeaderFields();



        try {
            // Cookies are saved under the final URL so that later requests to it send them back.
            cookieStore.storeCookies(new URI(url), origHeaders);
        } catch (URISyntaxException e) {
            Logger.error("Unable to read cookies for url" + url);
        }

        Map<String, String> headers = new HashMap<String, String>();

        // Names are lowercased and only the first value is kept; for example, two Set-Cookie lines
        // become one set-cookie entry.
        for (String key : origHeaders.keySet()) {
            if (key != null) {
                try {
                    // An entry whose value list is empty throws on get(0), and that entry is then
                    // left out.
                    headers.put(key.toLowerCase(), origHeaders.get(key).get(0));
                } catch (Exception e) {
                    // ignore malformed header entries
                }
            }
        }

        return headers;
    }

    public InputStream getBody() throws IOException {
        if (error != null) {
            throw error;
        }

        return openStream();
    }

    public String getUrl() {
        return url;
    }

    public String describe() {
        return "NativeRequest(" + url + ")";
    }
}
