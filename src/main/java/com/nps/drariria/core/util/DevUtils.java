/*
 * Caches three values from the dev preferences in static fields. initDevMode must run first,
 * because until then every getter returns null. a_2.url consults getServer each time it builds a
 * URL, and checkDevServerInitSetting tells whether both media and secret are usable.
 */
package com.nps.drariria.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The dev-server setting on the device: SharedPreferences "drariria_dev" with "server", an address
 * such as http://host:port that then takes every SDK request, and "media" and "secret", the media
 * that init then authenticates instead of the caller's when both are set. Read at each init.
 */
public class DevUtils {
    private static String server;
    private static String media;
    private static String secretKey;

    public static void initDevMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("drariria_dev", Context.MODE_PRIVATE);
        server = prefs.getString("server", null);
        media = prefs.getString("media", null);
        secretKey = prefs.getString("secret", null);
    }

    public static boolean checkDevServerInitSetting() {
        // Null and empty both count as unset, so a blank media or secret turns the check false.
        return !TextUtils.isEmpty(media) && !TextUtils.isEmpty(secretKey);
    }

    public static String getServer() {
        return server;
    }

    public static String getMedia() {
        return media;
    }

    public static String getSecretKey() {
        return secretKey;
    }
}
