// Stand-in for AMap's com.amap.api.maps.model.Polyline: a line kept by AMap.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;

    /** Made by AMap.addPolyline; owner is the map's list of polylines. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
