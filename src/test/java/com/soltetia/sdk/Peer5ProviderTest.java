/*
 * Runs Peer5Provider under Robolectric against a local HttpServer origin and drives it through the
 * proxy port it opens. serveOrigin records each request with its User-Agent and Cookie headers;
 * tests play the engine page by calling the installed ViewClient callbacks and
 * JsInterface.onResponse directly, then drain the main looper to see which JavaScript ran. Static
 * settings such as the bypass count and custom user agent outlive a test, so setUp resets them.
 */
package com.soltetia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebSettings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Peer5ProviderTest {

    /**
     * Segment and key URIs are relative, so rewriting must resolve them against the playlist URL.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
            + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:4.0,\nseg2.ts\n#EXT-X-ENDLIST\n";

    /**
     * Filled from server threads under its own lock; each entry reads "path ua=... cookie=...".
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * Stands in for the player, so the test thread stays free to answer engine events while a
     * fetch blocks.
     */
    private final ExecutorService player = Executors.newSingleThreadExecutor();
    private HttpServer origin;
    private String originUrl;
    private Peer5Provider provider;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", this::serveOrigin);
        origin.start();
        originUrl = "http://127.0.0.1:" + origin.getAddress().getPort();
        Peer5Sdk.bypassPeer5ForSegments(0);
        PeerConfig.setCustomUserAgent(null);
    }

    @After
    public void tearDown() {
        origin.stop(0);
        player.shutdownNow();
    }

    private void serveOrigin(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        synchronized (requests) {
            requests.add(path + " ua=" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
        }
        byte[] body;
        // A 302 with length -1 sends no body; the redirect target is the normal HLS playlist.
        if (path.equals("/live/redirect.m3u8")) {
            exchange.getResponseHeaders().add("Location", "/hls/index.m3u8");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else if (path.endsWith(".m3u8")) {
            body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".mpd")) {
            body = ("<MPD><Period><AdaptationSet><BaseURL>" + originUrl + "/dash/</BaseURL>"
                    + "<SegmentTemplate media=\"seg$Number$.m4s\"/></AdaptationSet></Period></MPD>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.contains("missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else {
            // Segment bodies name their path, so a test can tell origin bytes from engine bytes;
            // the cookie lets userAgentAndCookiesReachOrigin check that it is sent back.
            body = segment(path);
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] segment(String path) {
        return ("origin bytes of " + path).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Puts the API key into application meta-data, then clears the private static apiKey and sets
     * the port to -1 before starting the provider, so the poll below waits for this provider's
     * server: up to 100 × 20 ms = 2 s, ending silently if it never listens.
     */
    private void startProvider(String apiKey) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.soltetia.ApiKey", apiKey);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        Field key = PeerConfig.class.getDeclaredField("apiKey");
        key.setAccessible(true);
        key.set(null, null);
        PeerConfig.setServerPort(-1);
        provider = Robolectric.setupContentProvider(Peer5Provider.class, context.getPackageName() + ".peer5provider");
        for (int i = 0; i < 100 && PeerConfig.getServerPort() == -1; i++) {
            Thread.sleep(20);
        }
    }

    private ShadowWebView engine() {
        return shadowOf(provider.webViewBridge.webView);
    }

    /**
     * Simulates the engine page finishing through the real ViewClient, which sets ready unless a
     * load error came first.
     */
    private void engineReady() {
        engine().getWebViewClient().onPageFinished(provider.webViewBridge.webView, "https://api.soltetia.com/");
    }

    /**
     * Returns {status, body}; for status 400 and up the body is null and the error stream is not
     * read.
     */
    private static Object[] fetch(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            return new Object[]{status, null};
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            StreamUtils.copy(input, body);
        }
        return new Object[]{status, body.toByteArray()};
    }

    private static byte[] body(String url) throws IOException {
        Object[] response = fetch(url, null);
        assertEquals(200, response[0]);
        return (byte[]) response[1];
    }

    /**
     * Going through getPeer5StreamUrl makes the proxy fetch and rewrite the playlist.
     */
    private String playlist(String path) throws IOException {
        return new String(body(Peer5Sdk.getPeer5StreamUrl(originUrl + path)), StandardCharsets.UTF_8);
    }

    /**
     * A segment delivered by the engine blocks until onResponse is called, so the fetch runs on
     * the player thread.
     */
    private Future<Object[]> fetchLater(String url) {
        return player.submit(() -> fetch(url, null));
    }

    /**
     * Each round idles the main looper so a posted EventTask runs, then compares the last
     * evaluated JavaScript with the expected quoted call; it gives up after 200 × 10 ms = 2 s.
     */
    private void awaitRequestEvent(String url) throws InterruptedException {
        String expected = "peer5.onEvent(\"request\", " + JSONObject.quote(url) + ")";
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.equals(engine().getLastEvaluatedJavascript())) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no request event for " + url);
    }

    /**
     * With a key, the page's script carries it and the WebView has file and content access off;
     * without a key no proxy server exists and stream URLs come back unchanged.
     */
    @Test
    public void startLoadsEngineWithApiKeyAndListens() throws Exception {
        startProvider("key-123");
        assertTrue(engine().getLastLoadDataWithBaseURL().data.contains("peer5.js?id=key-123"));
        WebSettings settings = provider.webViewBridge.webView.getSettings();
        assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs()
                || settings.getAllowUniversalAccessFromFileURLs() || settings.getAllowContentAccess());
        assertTrue(PeerConfig.getServerPort() > 0);

        startProvider(null);
        assertNull(provider.proxyServer);
        String url = originUrl + "/hls/index.m3u8";
        assertEquals(url, Peer5Sdk.getPeer5StreamUrl(url));
    }

    /**
     * Only URLs whose path, without query and in any case, ends in .m3u8 or .mpd are proxied; the
     * .m3u8 inside the query of video.mp4 does not count.
     */
    @Test
    public void streamUrlProxiesPlaylistsOnly() throws Exception {
        startProvider("key");
        String proxy = "http://127.0.0.1:" + PeerConfig.getServerPort() + "/";
        assertEquals(proxy + "http://cdn/a/index.m3u8", Peer5Sdk.getPeer5StreamUrl("http://cdn/a/index.m3u8"));
        assertEquals(proxy + "http://cdn/a/Manifest.MPD?token=1", Peer5Sdk.getPeer5Url("http://cdn/a/Manifest.MPD?token=1"));
        assertEquals("http://cdn/a/video.mp4?list=.m3u8", Peer5Sdk.getPeer5StreamUrl("http://cdn/a/video.mp4?list=.m3u8"));
    }

    /**
     * The engine is never marked ready, so each segment is fetched directly and must equal the
     * origin bytes; the key URI and all three segment lines carry the proxy prefix.
     */
    @Test
    public void hlsPlaysThroughProxy() throws Exception {
        startProvider("key");
        String playlist = playlist("/hls/index.m3u8");
        String proxy = "http://127.0.0.1:" + PeerConfig.getServerPort() + "/" + originUrl + "/hls/";
        assertTrue(playlist, playlist.contains("URI=\"" + proxy + "key.bin\""));
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist, playlist.contains("\n" + proxy + "seg" + i + ".ts\n"));
            assertArrayEquals(segment("/hls/seg" + i + ".ts"), body(proxy + "seg" + i + ".ts"));
        }
    }

    /**
     * /live/redirect.m3u8 redirects to /hls/index.m3u8, so seg0.ts must resolve under /hls/, not
     * /live/.
     */
    @Test
    public void playlistUrisResolveAgainstRedirectedUrl() throws Exception {
        startProvider("key");
        String playlist = playlist("/live/redirect.m3u8");
        assertTrue(playlist, playlist.contains("/" + originUrl + "/hls/seg0.ts\n"));
    }

    /**
     * Covers the three engine outcomes: a 200 answer's bytes reach the player, a 404 answer passes
     * its status through, and with no answer the player still gets origin bytes after the cache's
     * 3 s wait, well inside the 10 s get timeout.
     */
    @Test
    public void engineDeliversSegments() throws Exception {
        startProvider("key");
        engineReady();
        PeerConfig.setBypassCount(0);
        String proxy = "http://127.0.0.1:" + PeerConfig.getServerPort() + "/";

        String delivered = originUrl + "/hls/seg0.ts";
        Future<Object[]> response = fetchLater(proxy + delivered);
        awaitRequestEvent(delivered);
        // Answers arrive Base64-encoded, as the page would send them.
        provider.webViewBridge.jsInterface.onResponse(delivered, 200, Base64.encodeToString(StreamUtils.toBytes("peer bytes"), Base64.DEFAULT));
        assertArrayEquals(StreamUtils.toBytes("peer bytes"), (byte[]) response.get(10, TimeUnit.SECONDS)[1]);

        String notFound = originUrl + "/hls/seg1.ts";
        response = fetchLater(proxy + notFound);
        awaitRequestEvent(notFound);
        provider.webViewBridge.jsInterface.onResponse(notFound, 404, "");
        assertEquals(404, response.get(10, TimeUnit.SECONDS)[0]);

        String unanswered = originUrl + "/hls/seg2.ts";
        response = fetchLater(proxy + unanswered);
        awaitRequestEvent(unanswered);
        assertArrayEquals(segment("/hls/seg2.ts"), (byte[]) response.get(10, TimeUnit.SECONDS)[1]);
    }

    /**
     * A load error before onPageFinished keeps ready false, so the segment comes straight from the
     * origin and no JavaScript is evaluated.
     */
    @Test
    public void engineLoadErrorSendsSegmentsToOrigin() throws Exception {
        startProvider("key");
        engine().getWebViewClient().onReceivedError(provider.webViewBridge.webView, -2, "offline", "https://api.soltetia.com/");
        engineReady();
        PeerConfig.setBypassCount(0);
        assertArrayEquals(segment("/hls/seg0.ts"), body("http://127.0.0.1:" + PeerConfig.getServerPort() + "/" + originUrl + "/hls/seg0.ts"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(engine().getLastEvaluatedJavascript());
    }

    /**
     * With bypass 2 the first two segment lines stay as origin URLs and the third is proxied.
     * After resetting bypass to 0, readying the engine and asking for the stream URL again, the
     * test expects seg0 from the origin with no engine event, and expects seg1 to raise one.
     */
    @Test
    public void bypassLeavesFirstSegmentsAtOrigin() throws Exception {
        startProvider("key");
        Peer5Sdk.bypassPeer5ForSegments(2);
        String playlist = playlist("/hls/index.m3u8");
        String proxy = "http://127.0.0.1:" + PeerConfig.getServerPort() + "/";
        assertTrue(playlist, playlist.contains("\n" + originUrl + "/hls/seg0.ts\n" + "#EXTINF:4.0,\n" + originUrl + "/hls/seg1.ts\n"));
        assertTrue(playlist, playlist.contains("\n" + proxy + originUrl + "/hls/seg2.ts\n"));

        Peer5Sdk.bypassPeer5ForSegments(0);
        engineReady();
        Peer5Sdk.getPeer5StreamUrl(originUrl + "/hls/index.m3u8");
        assertArrayEquals(segment("/hls/seg0.ts"), body(proxy + originUrl + "/hls/seg0.ts"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(engine().getLastEvaluatedJavascript());
        fetchLater(proxy + originUrl + "/hls/seg1.ts");
        awaitRequestEvent(originUrl + "/hls/seg1.ts");
    }

    /**
     * The first fetch reaches the origin with the player's User-Agent; after setUserAgent("X") the
     * origin sees X instead, plus the session cookie set by the first response, and a null user
     * agent is rejected with NullPointerException.
     */
    @Test
    public void userAgentAndCookiesReachOrigin() throws Exception {
        startProvider("key");
        String url = Peer5Sdk.getPeer5StreamUrl(originUrl + "/hls/index.m3u8").replace("index.m3u8", "seg0.ts");
        fetch(url, "Player/1.0");
        Peer5Sdk.setUserAgent("X");
        fetch(url, "Player/1.0");
        assertTrue(requests.get(0).startsWith("/hls/seg0.ts ua=Player/1.0 "));
        assertEquals("/hls/seg0.ts ua=X cookie=session=abc", requests.get(1));
        try {
            Peer5Sdk.setUserAgent(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    /**
     * A 404 from the origin for a proxied URL reaches the player as 404.
     */
    @Test
    public void originErrorReachesPlayer() throws Exception {
        startProvider("key");
        Object[] response = fetch("http://127.0.0.1:" + PeerConfig.getServerPort() + "/" + originUrl + "/hls/missing.ts", null);
        assertEquals(404, response[0]);
    }

    /**
     * Fetching this fixed path returns "Acknowledged" and switches on debug logging with rewriter
     * log level 5, the level at which each rewritten URI is traced.
     */
    @Test
    public void ackPathEnablesDebug() throws Exception {
        startProvider("key");
        assertArrayEquals(StreamUtils.toBytes("Acknowledged"), body("http://127.0.0.1:" + PeerConfig.getServerPort() + "/fdjklasfjdslfkj"));
        assertTrue(PeerConfig.isDebugEnabled());
        assertEquals(5, PlaylistRewriter.logLevel);
    }

    /**
     * An insert without values returns null and evaluates nothing; with eventName and value it
     * ends up as a quoted onEvent call once the main looper runs.
     */
    @Test
    public void playerEventsReachEngine() throws Exception {
        startProvider("key");
        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".peer5provider/event");
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(engine().getLastEvaluatedJavascript());

        ContentValues values = new ContentValues();
        values.put("eventName", "play");
        values.put("value", "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("peer5.onEvent(\"play\", \"1\")", engine().getLastEvaluatedJavascript());
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN leaves the engine and the cached answer alone, and reading headers
     * does not consume the answer; TRIM_MEMORY_RUNNING_CRITICAL destroys the WebView, clears ready
     * and drops the answer, so getHeaders times out after 3 s with IOException.
     */
    @Test
    public void criticalTrimClearsAnswersAndDestroysEngine() throws Exception {
        startProvider("key");
        engineReady();
        provider.responseCache.put("http://cdn/seg.ts", 200, new byte[3]);

        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine().wasDestroyCalled());
        assertEquals("3", provider.responseCache.get("http://cdn/seg.ts").getHeaders().get("content-length"));

        provider.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine().wasDestroyCalled());
        assertFalse(provider.webViewBridge.ready);
        try {
            provider.responseCache.get("http://cdn/seg.ts").getHeaders();
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Only the absolute BaseURL is rewritten; the relative segment template stays as is, so
     * segment URLs built on the proxied base go through the proxy and return origin bytes.
     */
    @Test
    public void dashBaseUrlIsProxied() throws Exception {
        startProvider("key");
        String mpd = playlist("/dash/manifest.mpd");
        String baseUrl = "http://127.0.0.1:" + PeerConfig.getServerPort() + "/" + originUrl + "/dash/";
        assertTrue(mpd, mpd.contains("<BaseURL>" + baseUrl + "</BaseURL>"));
        assertTrue(mpd, mpd.contains("media=\"seg$Number$.m4s\""));
        assertArrayEquals(segment("/dash/seg1.m4s"), body(baseUrl + "seg1.m4s"));
    }
}
