/*
 * Starts the provider with an API key in meta-data, serves a three-segment playlist from a local
 * server, and plays it the way a player would. It waits for a proxy URL, reads the rewritten
 * playlist and every segment line through the proxy, and prints their sizes. It then reports a
 * play event through the content provider.
 */
package com.soltetia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.soltetia.sdk.Peer5Provider;
import com.soltetia.sdk.Peer5Sdk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A video app's use of the SDK: the app's manifest gives its API key and Android starts Peer5Provider,
 * then the player asks for the stream's proxy URL and plays the stream from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.soltetia.ApiKey", "example-api-key");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        Robolectric.setupContentProvider(Peer5Provider.class, context.getPackageName() + ".peer5provider");

        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Playlists get three relative segment lines; any other path gets 18,800 zero bytes.
            byte[] body = name.endsWith(".m3u8")
                    ? ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nsegment0.ts\n#EXTINF:4.0,\nsegment1.ts\n"
                    + "#EXTINF:4.0,\nsegment2.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8)
                    : new byte[188 * 100];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        try {
            String streamUrl = "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/index.m3u8";
            String playerUrl = Peer5Sdk.getPeer5StreamUrl(streamUrl);
            // Until the proxy listens, getPeer5StreamUrl returns the stream URL unchanged, so the
            // loop polls up to 100 × 20 ms = 2 s.
            for (int i = 0; i < 100 && playerUrl.equals(streamUrl); i++) {
                Thread.sleep(20);
                playerUrl = Peer5Sdk.getPeer5StreamUrl(streamUrl);
            }

            // The rewritten playlist holds full proxy URLs, so each non-comment line can be
            // fetched as it stands.
            String playlist = new String(get(playerUrl), StandardCharsets.UTF_8);
            System.out.println("Playlist from " + playerUrl + ":\n" + playlist);
            for (String line : playlist.split("\n")) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    System.out.println(line + ": " + get(line).length + " bytes");
                }
            }

            ContentValues event = new ContentValues();
            event.put("eventName", "play");
            event.put("value", streamUrl);
            context.getContentResolver().insert(Uri.parse("content://" + context.getPackageName() + ".peer5provider/event"), event);
            // The insert posts the event to the main looper, and idle drains it so the engine page
            // receives it.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopped in finally, so a failed fetch does not leave the origin port open.
            origin.stop(0);
        }
    }

    private static byte[] get(String url) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = new URL(url).openStream()) {
            // transferTo needs Java 9 or later.
            input.transferTo(body);
        }
        return body.toByteArray();
    }
}
