/*
 * Process-wide static settings shared by the provider, the proxy server and the connection
 * handlers. They hold the API key from manifest meta-data, the debug flag, the proxy port, the
 * default and custom user agents, and a counter of segment requests that skip the normal serve
 * path. supported is fixed when the class loads, from the device's API level being 21 or higher.
 */
package com.soltetia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

public final class PeerConfig {

    private static String apiKey;
    final static boolean supported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    /**
     * Stays -1 until ProxyServer binds its socket.
     */
    private static int serverPort = -1;
    /**
     * Number of upcoming non-playlist requests that consumeBypass will still allow through.
     */
    private static int bypassCount = 0;

    /**
     * Starts from the http.agent system property, falling back to a fixed string.
     * ConnectionHandler overwrites it with each client's User-Agent.
     */
    private static String defaultUserAgent = System.getProperty("http.agent",
            "Peer5 Android SDK (2.8.0)");
    private static boolean debugEnabled = false;
    private static String customUserAgent;


    static String getApiKey() {
        return apiKey;
    }

    static boolean isDebugEnabled() {
        return debugEnabled;
    }

    static void enableDebug() {
        debugEnabled = true;
        // Posted to the main looper because callers run on pool threads, while WebView settings
        // are applied on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
        PlaylistRewriter.logLevel = 5;
    }

    /**
     * A custom agent wins unless it is null or empty.
     */
    static String getUserAgent() {
        if (TextUtils.isEmpty(customUserAgent)) {
            return defaultUserAgent;
        }
        return customUserAgent;
    }


    /**
     * Runs only until an API key has been set. It throws IllegalArgumentException when meta-data
     * is missing, when the key is empty, or when the package is not found. In those cases apiKey
     * stays null, so the next call tries again.
     */
    static void initConfig(final Context context) {
        Logger.info("ConfigData init called");
        if (apiKey != null) {
            return;
        }

        String newApiKey;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                Logger.logWarning();
                throw new IllegalArgumentException("ApplicationInfo null");
            }

            newApiKey = applicationInfo.metaData.getString("com.soltetia.ApiKey");

            if (TextUtils.isEmpty(newApiKey)) {
                Logger.logWarning();
                throw new IllegalArgumentException("apiKey is `null` or empty.");
            }

            Logger.logConfig(newApiKey);

            // debugging is disabled by default, unless `peer5Debug` is set
            // in the default shared preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Debug stays off unless the peer5Debug preference is true.
            debugEnabled = preferences.getBoolean("peer5Debug", false);
        } catch (PackageManager.NameNotFoundException error) {
            Logger.logWarning();
            throw new IllegalArgumentException("getApplicationInfo threw: " + error.getMessage());
        }

        // Assigned last, so a failed run never leaves a partial key.
        apiKey = newApiKey;
    }

    static int getServerPort() {
        return serverPort;
    }

    static void setServerPort(int port) {
        serverPort = port;
    }


    /**
     * Synchronized together with consumeBypass because handlers on pool threads read and decrement
     * the counter concurrently.
     */
    static synchronized void setBypassCount(int newCount) {
        bypassCount = newCount;
    }

    /**
     * With a count of 2, the first two calls return true and leave 1 and then 0. Every call after
     * that returns false.
     */
    static synchronized boolean consumeBypass() {
        if (bypassCount > 0) {
            bypassCount--;
            return true;
        }
        return false;
    }

    static void setCustomUserAgent(String userAgent) {
        customUserAgent = userAgent;
    }

    static void setDefaultUserAgent(String userAgent) {
        defaultUserAgent = userAgent;
    }


}
