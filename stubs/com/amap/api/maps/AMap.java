// Stand-in for AMap's com.amap.api.maps.AMap (the native map renderer is not rebuilt): keeps the
// markers, circles, polygons, polylines and camera the app gives it, feeds the my-location layer
// from the app's LocationSource, and calls the app's listeners where a real map would. Camera
// animations finish on the main looper after their duration.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;
    static final float MIN_ZOOM = 3, MAX_ZOOM = 20;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    // Before any move the map shows the whole capital area.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private OnMapLoadedListener loadedListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private Runnable pendingMove;
    private CancelableCallback pendingCallback;

    private final LocationSource.OnLocationChangedListener myLocationLayer = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(myLocationLayer);
        }
    }

    /** Turning the layer on activates the LocationSource; turning it off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(myLocationLayer);
            } else {
                locationSource.deactivate();
            }
        }
    }

    /** The stand-in draws no location layer, so the display type has no effect. */
    public void setMyLocationType(int type) {
    }

    /** The last position the LocationSource handed to the my-location layer, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, markers, options);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(circles, options);
        circles.add(c);
        return c;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(polygons, options);
        polygons.add(p);
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(polylines, options);
        polylines.add(p);
        return p;
    }

    /** Removes every marker, circle, polygon and polyline. */
    public void clear() {
        markers.clear();
        circles.clear();
        polygons.clear();
        polylines.clear();
    }

    /** The markers on the map (the stand-in does no culling to the screen). */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    // Stand-in only, for runs and tests: the shapes the map holds.
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        cancelMove(true);
        moveTo(update.apply(view.getWidth(), view.getHeight()));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    /** Moves the camera after durationMs; a newer move cancels this one (callback.onCancel). */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        cancelMove(true);
        final CameraPosition to = update.apply(view.getWidth(), view.getHeight());
        pendingCallback = callback;
        pendingMove = new Runnable() {
            @Override
            public void run() {
                CancelableCallback cb = pendingCallback;
                pendingMove = null;
                pendingCallback = null;
                moveTo(to);
                if (cb != null) {
                    cb.onFinish();
                }
            }
        };
        handler.postDelayed(pendingMove, Math.max(0, durationMs));
    }

    private void cancelMove(boolean tell) {
        if (pendingMove != null) {
            handler.removeCallbacks(pendingMove);
            CancelableCallback cb = pendingCallback;
            pendingMove = null;
            pendingCallback = null;
            if (tell && cb != null) {
                cb.onCancel();
            }
        }
    }

    private void moveTo(CameraPosition to) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom));
        camera = new CameraPosition(to.target, zoom, to.tilt, to.bearing);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    // Stand-in only, for runs and tests: a tap on a marker, as the renderer would report it.
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markers.contains(marker) && marker.isClickable()) {
            return markerClickListener.onMarkerClick(marker);
        }
        return false;
    }

    // Stand-in only, for runs and tests: a tap on the map at a point.
    public void click(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    void loaded() {
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }

    void destroy() {
        cancelMove(false);
        if (myLocationEnabled && locationSource != null) {
            myLocationEnabled = false;
            locationSource.deactivate();
        }
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
