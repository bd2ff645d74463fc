/*
 * Wraps Android SharedPreferences with three private named stores, for environment data, app
 * cookies and general settings, all holding string values. Each call opens its store by name.
 * Writes are committed with apply, which reaches disk asynchronously but is visible in memory at
 * once.
 */
package kr.co.sytarel.sma_g.ext;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefHelper {
    public static final String PREF_ENV = "sma.env";
    public static final String PREF_COOKIE = "sma.cookie.pref";
    public static final String PREF_SETTINGS = "sma.default.settings";

    public static String getPref(Context context, String strPrefName, String strKey, String defaultValue){
        SharedPreferences pref = context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE);
        return pref.getString(strKey,defaultValue);
    }

    public static void setPref(Context context, String strPrefName, String strKey, String strValue){
        SharedPreferences pref = context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(strKey, strValue);
        editor.apply();
    }

    public static void removePref(Context context, String strPrefName, String strKey){
        SharedPreferences pref = context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Writing null for a key already removes it, and the explicit remove in the same edit has
        // the same result.
        editor.putString(strKey, null);
        editor.remove(strKey);
        editor.apply();
    }

}
