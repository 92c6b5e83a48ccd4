// Stand-in for AMap's com.amap.api.maps.Projection: a linear mapping around the camera target,
// with Web-Mercator scale (a 256-pixel world at zoom 0; a degree of latitude is 1/cos(lat) times
// as many pixels as a degree of longitude). The camera target is at the centre of the view.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double lngPerPixel(float zoom) {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    static double latPerPixel(float zoom, double latitude) {
        return lngPerPixel(zoom) * Math.cos(Math.toRadians(latitude));
    }

    public Point toScreenLocation(LatLng p) {
        LatLng c = camera.target;
        double x = width / 2.0 + (p.longitude - c.longitude) / lngPerPixel(camera.zoom);
        double y = height / 2.0 - (p.latitude - c.latitude) / latPerPixel(camera.zoom, c.latitude);
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point p) {
        LatLng c = camera.target;
        return new LatLng(c.latitude - (p.y - height / 2.0) * latPerPixel(camera.zoom, c.latitude),
                c.longitude + (p.x - width / 2.0) * lngPerPixel(camera.zoom));
    }
}
