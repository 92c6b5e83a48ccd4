/*
 * Base for route overlays on an AMap map. A subclass's addToMap passes each step's points to
 * addLine and calls addStartAndEndMarker. The class keeps every polyline and marker it adds, and
 * every drawn point, so removeFromMap can take them off and zoomToSpan can fit the camera to the
 * route. Start and end are converted to LatLng once, in the constructor, and either may be null.
 */
package com.solneren.app.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线图层基类：起点、终点标记和沿路线的折线。子类在 addToMap 中把各步的点交给 addLine。
 */
public abstract class RouteOverlay {
    /** 左右两侧留白（像素） */
    private static final int SIDE_PADDING = 50;

    protected final Context mContext;
    protected final AMap mAMap;
    protected final LatLng startPoint;
    protected final LatLng endPoint;
    private Marker startMarker;
    private Marker endMarker;
    private final List<Polyline> lines = new ArrayList<>();
    /**
     * Points of drawn lines only; zoomToSpan fits the camera to these plus the two end points.
     */
    private final List<LatLng> linePoints = new ArrayList<>();

    public RouteOverlay(Context context, AMap amap, LatLonPoint start, LatLonPoint end) {
        mContext = context;
        mAMap = amap;
        startPoint = toLatLng(start);
        endPoint = toLatLng(end);
    }

    /** 把路线画到地图上 */
    public abstract void addToMap();

    protected static LatLng toLatLng(LatLonPoint p) {
        // A null input stays null, and the marker and span code then skip that point.
        return p == null ? null : new LatLng(p.getLatitude(), p.getLongitude());
    }

    protected void addStartAndEndMarker() {
        if (startPoint != null) {
            startMarker = mAMap.addMarker(new MarkerOptions().position(startPoint).title("起点")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        }
        if (endPoint != null) {
            endMarker = mAMap.addMarker(new MarkerOptions().position(endPoint).title("终点")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        }
    }

    /** 一段折线，点为 null 的跳过 */
    protected void addLine(List<LatLonPoint> points) {
        List<LatLng> line = new ArrayList<>();
        // points itself must not be null; only the null entries inside it are skipped.
        for (LatLonPoint p : points) {
            if (p != null) {
                line.add(toLatLng(p));
            }
        }
        // A polyline needs two points, so a step with one or none adds neither a line nor span
        // points.
        if (line.size() > 1) {
            lines.add(mAMap.addPolyline(new PolylineOptions().addAll(line).width(18).color(getLineColor())));
            linePoints.addAll(line);
        }
    }

    protected int getLineColor() {
        return Color.parseColor("#537edc");
    }

    /** 去掉本图层画上的标记和折线，可再次 addToMap */
    public void removeFromMap() {
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        for (Polyline line : lines) {
            line.remove();
        }
        lines.clear();
        // Clearing both lists makes a later addToMap start from nothing instead of adding to old
        // lines.
        linePoints.clear();
    }

    /**
     * 移动镜头，使起终点和整条路线显示在地图上，顶部和底部分别留出 top、bottom 像素（被标题栏、面板遮住的部分）。
     */
    public void zoomToSpan(int top, int bottom) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        boolean any = false;
        for (LatLng p : linePoints) {
            b.include(p);
            any = true;
        }
        // The end points count even when no line was drawn, so a route without drawn points still
        // frames its ends.
        for (LatLng p : new LatLng[]{startPoint, endPoint}) {
            if (p != null) {
                b.include(p);
                any = true;
            }
        }
        // With no point at all the camera is left as it is. Otherwise each side gets 50 px plus
        // the caller's margins: zoomToSpan(120, 300) leaves 50 on both sides, 170 at the top and
        // 350 at the bottom.
        if (any) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(b.build(),
                    SIDE_PADDING, SIDE_PADDING, top + SIDE_PADDING, bottom + SIDE_PADDING));
        }
    }
}
