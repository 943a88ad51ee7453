/*
 * Rewrites HLS and DASH manifests so the player fetches their media through the local proxy: each
 * URI is resolved against the manifest's own URL and wrapped by StreamUtils.toPeer5Url. DASH text
 * is recognised first by an <MPD tag, and only absolute BaseURL values are changed; other text
 * that does not start with #EXTM3U is returned untouched. The static bypassSegments and logLevel
 * fields are shared by every call.
 */
package com.soltetia.sdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaylistRewriter {

    private static final Pattern URI_ATTRIBUTE = Pattern.compile("(URI=\")([^\"]*)(\")");
    private static final Pattern ABSOLUTE_BASE_URL =
            Pattern.compile("(<BaseURL[^>]*>\\s*)([a-zA-Z][a-zA-Z0-9+.-]*://[^<]*?)(\\s*</BaseURL>)");

    static int bypassSegments = 0;
    static int logLevel = 0;

    private PlaylistRewriter() {
    }

    static boolean isPlaylist(String url) {
        // Query and fragment are cut off and case is ignored before the suffix test, so
        // "a/Manifest.MPD?token=1" counts and "video.mp4?list=.m3u8" does not.
        String path = url.split("[?#]", 2)[0].toLowerCase(Locale.US);
        return path.endsWith(".m3u8") || path.endsWith(".mpd");
    }

    static byte[] rewrite(String playlistUrl, byte[] playlist) throws MalformedURLException {
        String text = new String(playlist, StandardCharsets.UTF_8);
        if (text.contains("<MPD")) {
            return StreamUtils.toBytes(proxyUris(ABSOLUTE_BASE_URL, text, playlistUrl));
        }
        if (!text.startsWith("#EXTM3U")) {
            return playlist;
        }

        StringBuilder result = new StringBuilder();
        int mediaSegments = 0;
        // The -1 limit keeps the empty piece after a final newline; each piece gets a newline and
        // the last one is dropped below, so "a\nb\n" comes back as "a\nb\n", with CRLF turned into
        // LF.
        for (String line : text.split("\r?\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                line = proxyUris(URI_ATTRIBUTE, line, playlistUrl);
            } else if (!trimmed.isEmpty()) {
                String resolved = new URL(new URL(playlistUrl), trimmed).toString();
                // Only non-playlist lines advance the counter; with bypassSegments 2 the first two
                // segments keep their direct resolved URL and the third is proxied.
                if (!isPlaylist(resolved) && mediaSegments++ < bypassSegments) {
                    line = resolved;
                } else {
                    line = proxied(playlistUrl, trimmed);
                }
            }
            result.append(line).append('\n');
        }
        return StreamUtils.toBytes(result.substring(0, result.length() - 1));
    }

    private static String proxyUris(Pattern pattern, String text, String playlistUrl) throws MalformedURLException {
        Matcher matcher = pattern.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String uri = proxied(playlistUrl, matcher.group(2));
            // quoteReplacement keeps any $ or backslash in a URL literal instead of reading it as
            // a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + uri + matcher.group(3)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String proxied(String playlistUrl, String uri) throws MalformedURLException {
        String rewritten = StreamUtils.toPeer5Url(new URL(new URL(playlistUrl), uri).toString());
        if (logLevel >= 5) {
            Logger.trace(uri + " -> " + rewritten);
        }
        return rewritten;
    }
}
