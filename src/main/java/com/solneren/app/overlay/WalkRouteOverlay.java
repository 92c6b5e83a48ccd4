/*
 * Draws a walking route: each WalkStep's points become one polyline in the base class's default
 * blue, followed by the start and end markers.
 */
package com.solneren.app.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

/**
 * 步行路线图层：起终点标记和沿各步行路段的折线。
 */
public class WalkRouteOverlay extends RouteOverlay {
    private final WalkPath walkPath;

    public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint end) {
        super(context, amap, start, end);
        walkPath = path;
    }

    @Override
    public void addToMap() {
        // Steps are drawn in the path's order, and their points also feed zoomToSpan.
        for (WalkStep step : walkPath.getSteps()) {
            addLine(step.getPolyline());
        }
        addStartAndEndMarker();
    }
}
