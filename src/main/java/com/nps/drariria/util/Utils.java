/*
 * Static helpers around one private preferences file. The save methods use apply, so the disk
 * write finishes later, but a load in the same process already sees the new value.
 */
package com.nps.drariria.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK version and the SDK's own SharedPreferences. Unset keys load as 0 and "".
 */
public class Utils {
    private static final String SDK_VERSION = "1.0.0";
    private static final String PREFS = "drariria";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static long loadLong(Context context, String key) {
        // 0 comes back both for an unset key and for a stored 0, so a caller cannot tell the two
        // apart.
        return prefs(context).getLong(key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String loadString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
