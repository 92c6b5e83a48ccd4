// Stand-in for AMap's route server behind com.amap.api.services.route.RouteSearch: a walk or
// ride route is the straight path between the two points, with its real distance and a duration
// at a fixed speed (walk 1.2 m/s, ride 4 m/s). Results arrive on the main looper with AMap's
// codes (1000: success, 1901: a missing point).
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.List;

public class RouteSearch {
    static final double WALK_SPEED = 1.2, RIDE_SPEED = 4.0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    /**
     * The context is ignored in this stub, unlike AMap's search, which uses it for its network
     * requests.
     */
    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
        final FromAndTo ft = query.getFromAndTo();
        // The route is computed at once on the calling thread as the straight line between the two
        // points, unlike AMap, which asks its server for a street route; only delivery to the
        // listener is posted.
        final WalkRouteResult result = ft.isValid() ? new WalkRouteResult(ft, new WalkPath(ft.straightLine(), WALK_SPEED)) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onWalkRouteSearched(result, code(result));
                }
            }
        });
    }

    public void calculateRideRouteAsyn(final RideRouteQuery query) {
        final FromAndTo ft = query.getFromAndTo();
        final RideRouteResult result = ft.isValid() ? new RideRouteResult(ft, new RidePath(ft.straightLine(), RIDE_SPEED)) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRideRouteSearched(result, code(result));
                }
            }
        });
    }

    private static int code(Object result) {
        return result != null ? AMapException.CODE_AMAP_SUCCESS : AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }

        boolean isValid() {
            return from != null && to != null;
        }

        List<LatLonPoint> straightLine() {
            return Arrays.asList(from, to);
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public static class RideRouteQuery {
        private final FromAndTo fromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }
}
