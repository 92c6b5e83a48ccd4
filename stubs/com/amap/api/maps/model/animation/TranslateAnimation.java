// Stand-in for AMap's com.amap.api.maps.model.animation.TranslateAnimation: moves a marker toward
// a target point.
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;

public class TranslateAnimation extends Animation {
    private final LatLng target;

    public TranslateAnimation(LatLng target) {
        this.target = target;
    }

    @Override
    protected LatLng positionAt(LatLng from, float t) {
        return new LatLng(from.latitude + (target.latitude - from.latitude) * t,
                from.longitude + (target.longitude - from.longitude) * t);
    }
}
