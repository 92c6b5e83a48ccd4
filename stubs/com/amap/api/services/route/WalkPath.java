// Stand-in for AMap's com.amap.api.services.route.WalkPath: a walk route; the stand-in route
// has one step along the given points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class WalkPath extends Path {
    private final List<WalkStep> steps;

    WalkPath(List<LatLonPoint> points, double speed) {
        super(points, speed);
        steps = Collections.singletonList(new WalkStep(points, speed));
    }

    public List<WalkStep> getSteps() {
        return steps;
    }
}
