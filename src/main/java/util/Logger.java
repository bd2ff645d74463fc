/*
 * Static wrappers over android.util.Log that always use the one tag, Drariria, so every SDK
 * message can be found by filtering on that tag.
 */
package util;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class Logger {
    private static final String TAG = "Drariria";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void exception(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
