// Stand-in for AMap's com.amap.api.services.route.WalkStep: one leg of a walk path.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkStep extends Path {
    private final List<LatLonPoint> polyline;

    WalkStep(List<LatLonPoint> polyline, double speed) {
        super(polyline, speed);
        this.polyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
