package com.solneren.app.util;

import android.content.Context;

/**
 * Unit conversion for sizes given in dp.
 */
public class PixelFormat {

    public static int formatDipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
