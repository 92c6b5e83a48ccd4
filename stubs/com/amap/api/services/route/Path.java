// Stand-in for AMap's com.amap.api.services.route.Path: a route's length (m) and time (s).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class Path {
    private final float distance;
    private final long duration;

    /** The length along the points, and the time to cover it at speed (m/s). */
    Path(List<LatLonPoint> points, double speed) {
        double d = 0;
        for (int i = 1; i < points.size(); i++) {
            d += points.get(i - 1).distanceTo(points.get(i));
        }
        distance = (float) d;
        duration = Math.round(d / speed);
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
