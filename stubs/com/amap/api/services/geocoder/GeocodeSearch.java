// Stand-in for AMap's geocoding server behind com.amap.api.services.geocoder.GeocodeSearch: it
// answers from the place list in places.txt, on the main looper, with AMap's result codes (1000:
// success, 1901: invalid parameter). A point is named after the nearest listed place, with the
// direction and rounded distance from it; a name finds the listed places that contain it.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Only the query's point is read here; AMap's service also uses the query's radius and
     * coordinate type.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final LatLonPoint p = query == null ? null : query.getPoint();
        Place nearest = null;
        if (p != null) {
            for (Place place : Place.all()) {
                if (nearest == null || place.point.distanceTo(p) < nearest.point.distanceTo(p)) {
                    nearest = place;
                }
            }
        }
        final RegeocodeResult result = nearest == null ? null
                : new RegeocodeResult(query, new RegeocodeAddress(describe(nearest, p)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, result == null
                            ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        final boolean valid = query != null && !TextUtils.isEmpty(query.getLocationName());
        final List<GeocodeAddress> found = new ArrayList<>();
        if (valid) {
            String city = query.getCity();
            for (Place place : Place.all()) {
                if ((TextUtils.isEmpty(city) || place.city.startsWith(city) || city.startsWith(place.city))
                        && (place.city + place.name).contains(query.getLocationName())) {
                    found.add(new GeocodeAddress(place.city + place.name, place.point));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(valid ? new GeocodeResult(query, found) : null,
                            valid ? AMapException.CODE_AMAP_SUCCESS : AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
                }
            }
        });
    }

    /** "深圳市福田区市民中心" when within 30 m, else followed by direction and distance, e.g. "东北约120米". */
    private static String describe(Place place, LatLonPoint p) {
        String name = place.city + place.name;
        double d = place.point.distanceTo(p);
        if (d < 30) {
            return name;
        }
        double north = p.getLatitude() - place.point.getLatitude();
        double east = (p.getLongitude() - place.point.getLongitude()) * Math.cos(Math.toRadians(p.getLatitude()));
        double angle = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        String dir = DIRECTIONS[(int) Math.round(angle / 45) % 8];
        String dist = d < 1000 ? Math.round(d / 10) * 10 + "米" : String.format(Locale.US, "%.1f公里", d / 1000);
        return name + dir + "约" + dist;
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
