package com.solneren.app.maputil;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class AMapUtil {

    /**
     * Whole minutes, rounded up, for a time in seconds: 0 gives "0", 1 to 60 give "1", 61 gives
     * "2". Only the number is returned; the callers add the unit ("分钟") themselves.
     */
    public static String getMyFriendlyTime(double second) {
        if (second <= 0) {
            return "0";
        }
        return String.valueOf((long) Math.ceil(second / 60));
    }

    /**
     * 把LatLonPoint对象转化为LatLng对象
     */
    public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }

    /**
     * 把LatLng对象转化为LatLonPoint对象
     */
    public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
        return new LatLonPoint(latlon.latitude, latlon.longitude);
    }
}
