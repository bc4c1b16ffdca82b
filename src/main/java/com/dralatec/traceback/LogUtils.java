package com.dralatec.traceback;

import android.util.Log;

/**
 * Logging of the SDK through {@link Log}. Debug messages are written only while {@link #logDebug}
 * is set; errors are always written.
 */
public class LogUtils {

    /** Debug logging switch; also passed on to the key-value store. */
    public static boolean logDebug;

    public static void LogDebug(String tag, String msg) {
        if (logDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * Writes a debug message followed by its data (a JSON object or a string).
     */
    public static void LogDebug(String tag, String msg, Object data) {
        if (logDebug) {
            Log.d(tag, msg);
            Log.d(tag, String.valueOf(data));
        }
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Writes an error meant for the developer of the host app (connector loading and version
     * errors).
     */
    public static void ExtLogError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
