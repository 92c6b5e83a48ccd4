// Stand-in for AMap's com.amap.api.services.route.RidePath: a ride route; the stand-in route
// has one step along the given points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class RidePath extends Path {
    private final List<RideStep> steps;

    RidePath(List<LatLonPoint> points, double speed) {
        super(points, speed);
        steps = Collections.singletonList(new RideStep(points, speed));
    }

    public List<RideStep> getSteps() {
        return steps;
    }
}
