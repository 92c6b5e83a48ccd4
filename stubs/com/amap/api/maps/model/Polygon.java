// Stand-in for AMap's com.amap.api.maps.model.Polygon: an area kept by AMap.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;

    /** Made by AMap.addPolygon; owner is the map's list of polygons. */
    public Polygon(List<Polygon> owner, PolygonOptions options) {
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
