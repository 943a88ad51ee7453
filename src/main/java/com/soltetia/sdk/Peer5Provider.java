/*
 * ContentProvider used as an automatic startup hook. On API 21 and later, the first onCreate loads
 * the config and builds a WebView with file and content access off and JavaScript on. It exposes
 * the bridge as nativeProxy, then creates ProxyController and starts ProxyServer on its own
 * thread. insert serves as an event channel that forwards eventName and value to the WebView as an
 * EventTask. query, getType, delete and update do nothing.
 */
package com.soltetia.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Peer5Provider extends ContentProvider {

    ResponseCache responseCache;
    WebViewBridge webViewBridge;
    ProxyController proxyController = null;
    ProxyServer proxyServer = null;

    /**
     * Guards against a second onCreate repeating the WebView and server setup.
     */
    private boolean initialized = false;

    public boolean onCreate() {
        if (!PeerConfig.supported) {
            // Returning false leaves webViewBridge null, so insert later ignores events.
            return false;
        }

        try {
            Context context = getContext();
            if (context == null || initialized) {
                return false;
            }
            initialized = true;

            Logger.init(context);

            PeerConfig.initConfig(context);

            responseCache = new ResponseCache();
            // This local shadows the field, which is assigned only after setup succeeds, so events
            // arriving earlier are dropped by insert.
            WebViewBridge webViewBridge = new WebViewBridge(responseCache);

            Logger.info("Peer5WebView initializePeer5Web enter with uid:" + Process.myUid());

            webViewBridge.webView = WebViewBridge.createWebView(context);

            // Reads the flag that initConfig loaded from preferences, so initConfig must run
            // first.
            final boolean debugEnabled = PeerConfig.isDebugEnabled();

            WebView.setWebContentsDebuggingEnabled(debugEnabled);

            WebSettings settings = webViewBridge.webView.getSettings();
            settings.setCacheMode ( WebSettings.LOAD_NO_CACHE );
            settings.setAppCacheEnabled ( false );
            settings.setAllowFileAccessFromFileURLs ( false );
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowUniversalAccessFromFileURLs ( false );

            webViewBridge.webView.clearHistory();
            webViewBridge.webView.clearCache(true);


            // Keeps the WebView's own agent string before it is replaced by the configured one
            // below.
            if (TextUtils.isEmpty(webViewBridge.userAgent)) {
                webViewBridge.userAgent = settings.getUserAgentString();
            }

            settings.setUserAgentString(PeerConfig.getUserAgent());
            settings.setJavaScriptEnabled(true);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webViewBridge.webView, true);
            // The page's scripts reach the Java side through the name nativeProxy.
            webViewBridge.webView.addJavascriptInterface(webViewBridge.jsInterface, "nativeProxy");
            webViewBridge.webView.setWebChromeClient(new ChromeClient(webViewBridge));
            webViewBridge.webView.setWebViewClient(new ViewClient(webViewBridge));

            webViewBridge.setup(context);

            Logger.info("Peer5WebView initializePeer5Web leave");
            this.webViewBridge = webViewBridge;

            // The server starts last, after the bridge is ready. Its port is published by the
            // server thread, so it is not yet known when onCreate returns.
            proxyController = new ProxyController(webViewBridge, responseCache);
            proxyServer = new ProxyServer(proxyController);
            proxyServer.start();

            Logger.info("Initialization of Peer5 completed successfully");
            return true;
        } catch (Exception exception) {
            // Fields assigned before the failure stay set, and initialized stays true, so onCreate
            // is not attempted again.
            Logger.logException(exception);
        }

        return false;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues contentValues) {
        if (contentValues == null) {
            return null;
        }
        try {

            // A value that is not a String throws ClassCastException, which is logged below.
            String eventName = (String) contentValues.get("eventName");
            String eventValue = (String) contentValues.get("value");


            Logger.debug("Player Event (" + eventName + ", " + eventValue + ")");
            if (webViewBridge == null) {
                return null;
            }
            webViewBridge.execute(new EventTask(webViewBridge, eventName, eventValue));

        } catch (Exception ex) {
            Logger.error("Failure logging event");
            Logger.logException(ex);
        }
        // Always returns null, since nothing is stored.
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (!PeerConfig.supported) {
                return;
            }

            super.onConfigurationChanged(newConfig);

            // Reinitializes the logger with the current context after the configuration change.
            Logger.init(getContext());

            Logger.info("Peer5Provider onConfigurationChanged newConfig=" + newConfig);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();

        if (!PeerConfig.supported) {
            return;
        }

        Logger.info("Peer5Provider onLowMemory");
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (!PeerConfig.supported) {
            return;
        }

        /*
         * TRIM_MEMORY_UI_HIDDEN (20) - the application's UI is hidden; though this is generally not a reason to
         * release any cache
         */
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            // Levels 20 and above, such as UI hidden or background, keep the cache.
            return;
        }

        /*
         * TRIM_MEMORY_RUNNING_LOW (10) - the device is running low on memory
         */
        if (level <= TRIM_MEMORY_RUNNING_LOW) {
            // Only levels 11–19 get past this point. Of the standard constants, that is
            // RUNNING_CRITICAL (15); RUNNING_MODERATE (5) and RUNNING_LOW (10) return here.
            return;
        }

        try {
            Logger.info("Peer5Provider onTrimMemory(" + level + ")");

            // If onCreate failed part-way, these fields can be null, and the resulting exception
            // is logged by the catch.
            responseCache.clear();

            webViewBridge.close();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void shutdown() {
        super.shutdown();

        if (!PeerConfig.supported) {
            return;
        }

        Logger.info("Peer5Provider shutdown");
    }

}
