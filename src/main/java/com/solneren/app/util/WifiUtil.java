/*
 * Checks the system connectivity service for a connected active network.
 */
package com.solneren.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class WifiUtil {

    /**
     * True when any network (Wi-Fi or mobile) is connected.
     */
    public static boolean isConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service is treated as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }
}
