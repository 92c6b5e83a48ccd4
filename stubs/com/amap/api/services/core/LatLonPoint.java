// Stand-in for AMap's com.amap.api.services.core.LatLonPoint: a point in degrees for the search
// services.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Great-circle distance in metres (stand-in helper for the search stand-ins). */
    public double distanceTo(LatLonPoint o) {
        double la1 = Math.toRadians(latitude), la2 = Math.toRadians(o.latitude);
        double dLat = la2 - la1, dLng = Math.toRadians(o.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
