package com.solneren.app.util;

import android.content.Context;

/**
 * Status bar size, for screens drawn under a translucent status bar.
 */
public class SystemBarTintManager {

    /**
     * Height of the status bar in pixels, from the system dimension "status_bar_height"; 0 if the
     * system has none.
     */
    public static int getStatusHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
