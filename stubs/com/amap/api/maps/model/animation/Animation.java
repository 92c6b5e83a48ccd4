// Stand-in for AMap's com.amap.api.maps.model.animation.Animation: a marker animation, stepped on
// the main looper about every 16 ms for its duration.
package com.amap.api.maps.model.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public abstract class Animation {
    private long duration = 500;
    private Interpolator interpolator = new LinearInterpolator();

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** Where the marker is at fraction t (after the interpolator) of the way from its start. */
    protected abstract LatLng positionAt(LatLng from, float t);

    /** Called by Marker.startAnimation: moves the marker frame by frame; stops if it is removed. */
    public void start(final Marker marker) {
        final LatLng from = marker.getPosition();
        final long start = SystemClock.uptimeMillis();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (marker.isRemoved()) {
                    return;
                }
                float f = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) Math.max(1, duration));
                marker.setPosition(positionAt(from, interpolator.getInterpolation(f)));
                if (f < 1f) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
