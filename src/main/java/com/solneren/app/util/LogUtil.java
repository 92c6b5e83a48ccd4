package com.solneren.app.util;

import android.util.Log;

/**
 * Debug logging to logcat.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
