/*
 * Static pass-throughs to android.util.Log at info, debug, warning and error levels, so the lock
 * code logs through one class that cannot be instantiated.
 */
package cn.ixlelor.lockble;

import android.util.Log;

/** Log calls of the lock link, written to android.util.Log. */
public final class MLog {

    private MLog() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
