package com.soltetia.sdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaylistRewriter {

    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    static int bypassSegments = 0;
    static int logLevel = 0;

    private PlaylistRewriter() {
    }

    static boolean isPlaylist(String url) {
        String path = url.split("[?#]", 2)[0].toLowerCase(Locale.US);
        return path.endsWith(".m3u8") || path.endsWith(".mpd");
    }

    static byte[] rewrite(String playlistUrl, byte[] playlist) throws MalformedURLException {
        String text = new String(playlist, StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U")) {
            return playlist;
        }

        StringBuilder result = new StringBuilder();
        int mediaSegments = 0;
        for (String line : text.split("\r?\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                Matcher matcher = URI_ATTRIBUTE.matcher(line);
                StringBuffer tag = new StringBuffer();
                while (matcher.find()) {
                    String uri = proxied(playlistUrl, matcher.group(1));
                    matcher.appendReplacement(tag, Matcher.quoteReplacement("URI=\"" + uri + "\""));
                }
                matcher.appendTail(tag);
                line = tag.toString();
            } else if (!trimmed.isEmpty()) {
                String resolved = new URL(new URL(playlistUrl), trimmed).toString();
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

    private static String proxied(String playlistUrl, String uri) throws MalformedURLException {
        String rewritten = StreamUtils.toPeer5Url(new URL(new URL(playlistUrl), uri).toString());
        if (logLevel >= 5) {
            Logger.trace(uri + " -> " + rewritten);
        }
        return rewritten;
    }
}
