// Stand-in for AMap's com.amap.api.services.route.RideStep: one leg of a ride path.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RideStep extends Path {
    private final List<LatLonPoint> polyline;

    RideStep(List<LatLonPoint> polyline, double speed) {
        super(polyline, speed);
        this.polyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
