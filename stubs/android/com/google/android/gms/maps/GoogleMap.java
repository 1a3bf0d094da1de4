/* Stand-in for Google Maps (Google Play services cannot run here): keeps what the app puts on a map, draws nothing of its own. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the markers, circles, lines and camera. The view is taken as VIEW_WIDTH x VIEW_HEIGHT
 * pixels of 256-pixel Web Mercator tiles. onCameraIdle follows the hand-over of the map and each
 * move that changes the camera.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    static final int VIEW_WIDTH = 1080;
    static final int VIEW_HEIGHT = 1920;

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener idleListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Nothing is drawn, so the type changes nothing. */
    public void setMapType(int type) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition before = camera;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double spanLon = Math.max(b.northeast.longitude - b.southwest.longitude, 1e-6);
            double spanLat = Math.max(b.northeast.latitude - b.southwest.latitude, 1e-6);
            double zoomW = log2(360.0 * Math.max(update.width - 2 * update.padding, 1) / (256 * spanLon));
            double zoomH = log2(180.0 * Math.max(update.height - 2 * update.padding, 1) / (256 * spanLat));
            camera = new CameraPosition(b.getCenter(), (float) Math.max(2, Math.min(21, Math.min(zoomW, zoomH))));
        } else {
            camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        }
        if (!camera.target.equals(before.target) || camera.zoom != before.zoom) reportIdle();
    }

    /** Hands the map to the callback, then reports the camera idle as a loaded map does. */
    void handOver(OnMapReadyCallback callback) {
        callback.onMapReady(this);
        reportIdle();
    }

    private void reportIdle() {
        if (idleListener != null) {
            final OnCameraIdleListener listener = idleListener;
            handler.post(listener::onCameraIdle);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double halfLon = 360.0 * VIEW_WIDTH / (256 * Math.pow(2, camera.zoom)) / 2;
        double halfLat = 180.0 * VIEW_HEIGHT / (256 * Math.pow(2, camera.zoom)) / 2;
        LatLng c = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(c.latitude - halfLat, c.longitude - halfLon),
                new LatLng(c.latitude + halfLat, c.longitude + halfLon))));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
