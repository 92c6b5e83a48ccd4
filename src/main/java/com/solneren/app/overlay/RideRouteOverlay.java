/*
 * Draws a riding route: each RideStep's points become one polyline, in this class's green, and
 * then the start and end markers are added.
 */
package com.solneren.app.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;

/**
 * 骑行路线图层：起终点标记和沿各骑行路段的折线。
 */
public class RideRouteOverlay extends RouteOverlay {
    private final RidePath ridePath;

    public RideRouteOverlay(Context context, AMap amap, RidePath path, LatLonPoint start, LatLonPoint end) {
        super(context, amap, start, end);
        ridePath = path;
    }

    @Override
    public void addToMap() {
        // A step with fewer than two non-null points draws nothing, because addLine skips it.
        for (RideStep step : ridePath.getSteps()) {
            addLine(step.getPolyline());
        }
        addStartAndEndMarker();
    }

    @Override
    protected int getLineColor() {
        return Color.parseColor("#33b446");
    }

    /** 行程详情用：镜头包含整条骑行路线，顶部留 top、底部留 bottom 像素 */
    public void zoomToSpanRide(int top, int bottom) {
        zoomToSpan(top, bottom);
    }
}
