/*
 * Small helpers for the proxy URL form and for copying bytes.
 */
package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class StreamUtils {

    private StreamUtils() {
    }

    static String toPeer5Url(String url) {
        int port = PeerConfig.getServerPort();
        if (port == -1) {
            throw new IllegalStateException("Proxy server is not listening yet");
        }
        return "http://127.0.0.1:" + port + "/" + url;
    }

    static String normalizeUrl(String path) {
        if (path.matches("/[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            return path.substring(1);
        }
        return path;
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Neither stream is closed here.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }
}
