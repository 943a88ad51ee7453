/*
 * Writes SDK log lines under one tag: info, error, warnings and exceptions always go out, while
 * debug and trace lines appear only when init found the app debuggable or the debug setting is on.
 */
package com.soltetia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

final class Logger {

    private static final String TAG = "Peer5";
    private static boolean debuggable = false;

    private Logger() {
    }

    static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void reset() {
        debuggable = false;
    }

    private static boolean isDebugging() {
        return debuggable || PeerConfig.isDebugEnabled();
    }

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void debug(String message) {
        if (isDebugging()) {
            Log.d(TAG, message);
        }
    }

    static void trace(String message) {
        if (isDebugging()) {
            Log.v(TAG, message);
        }
    }

    static void logException(Throwable error) {
        // String.valueOf turns a null exception message into the text "null" rather than failing.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    static void logWarning() {
        // Index 1 of a fresh stack trace is the method that called logWarning, so the warning
        // names its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.w(TAG, "Warning in " + caller.getClassName() + "." + caller.getMethodName());
    }

    static void logConfig(String apiKey) {
        Log.i(TAG, "Config apiKey=" + apiKey);
    }
}
