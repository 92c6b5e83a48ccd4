/*
 * Wraps one preference file in static getters and setters keyed by string, so any screen can read
 * a value with just a Context and a key. Each setter edits one key and saves it with apply, which
 * updates memory at once and writes to disk in the background.
 */
package com.solneren.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings of the app, all in the private preference file Constant.SHARED_PATH. A missing
 * string reads as "" and a missing int as 0.
 */
public class SharedUtil {

    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(Constant.SHARED_PATH, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getShared(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        getShared(context).edit().putString(key, value).apply();
    }

    /**
     * Unlike the string and int getters, booleans take the caller's fallback for a missing key.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getShared(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getShared(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getShared(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        getShared(context).edit().putInt(key, value).apply();
    }
}
