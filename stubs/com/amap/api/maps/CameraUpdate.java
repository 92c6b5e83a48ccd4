// Stand-in for AMap's com.amap.api.maps.CameraUpdate: a camera move, either to a position or to
// fit bounds inside the view less a padding.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int left, right, top, bottom;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int left, int right, int top, int bottom) {
        this.position = position;
        this.bounds = bounds;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /** The camera after this update, for a view of the given size (a phone screen if not laid out). */
    CameraPosition apply(int width, int height) {
        if (position != null) {
            return position;
        }
        if (width <= 0 || height <= 0) {
            width = 1080;
            height = 1920;
        }
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        LatLng c = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double w = Math.max(1, width - left - right), h = Math.max(1, height - top - bottom);
        double lngSpan = ne.longitude - sw.longitude, latSpan = ne.latitude - sw.latitude;
        double zoom = AMap.MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, Math.log(w * 360 / (256 * lngSpan)) / Math.log(2));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, Math.log(h * 360 * Math.cos(Math.toRadians(c.latitude)) / (256 * latSpan)) / Math.log(2));
        }
        float z = (float) Math.max(AMap.MIN_ZOOM, zoom);
        // The bounds' centre shows at the centre of the padded area; the target is the view's centre.
        double dx = (right - left) / 2.0, dy = (bottom - top) / 2.0;
        LatLng target = new LatLng(c.latitude - dy * Projection.latPerPixel(z, c.latitude),
                c.longitude + dx * Projection.lngPerPixel(z));
        return new CameraPosition(target, z, 0, 0);
    }
}
