// Stand-in for Google Play services (maps), not the real library. Nothing is drawn: the map
// keeps the markers and polylines added to it, its camera (applied at once; moves that change
// it, and the map's first showing, are followed by one camera-idle on the main looper), padding,
// min zoom and the listeners that taps reach. The projection is the plain Web-Mercator one of
// Projection over the map view's size. The my-location layer takes its fixes from
// LocationManager. Polygons, traffic and the my-location button are not drawn, so they are
// taken and not kept; a style is only checked.
//
// Beyond the real API, for tests that act as the user:
//   getMarkers(), getPolylines()  what is on the map now, in the order added
//   clickMarker(marker)      a tap on a visible marker: OnMarkerClickListener, and when that
//                            returns false (or there is none) the camera moves to the marker
//   clickPolyline(polyline)  a tap on a clickable polyline on the map
//   clickMap(point)          a tap on the map elsewhere: OnMapClickListener
// A click on a marker of a ClusterManager set as the marker-click listener reaches its cluster
// (item) listeners.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** The app passes none: animations end at once. */
    public interface CancelableCallback {
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Rect padding = new Rect();
    private CameraPosition camera;
    private float minZoomPreference = MIN_ZOOM;
    private boolean myLocationEnabled;
    private boolean cameraIdlePending;

    private OnMarkerClickListener markerClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener locationListener = location -> {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    };

    GoogleMap(View mapView, CameraPosition camera) {
        this.mapView = mapView;
        this.camera = camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.from(this);
        float zoom = Math.max(getMinZoomLevel(), Math.min(MAX_ZOOM, next.zoom));
        if (!next.target.equals(camera.target) || zoom != camera.zoom) {
            camera = new CameraPosition(next.target, zoom);
            scheduleCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, worldSize(camera.zoom), getWidth(), getHeight(), padding);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    /** True when the style is valid style JSON (or null, which resets the style). */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) {
                new JSONArray(style.getJson());
            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
    }

    private float getMinZoomLevel() {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Turns the my-location layer on or off; on, it listens to every enabled LocationManager
     * provider but the passive one. Without a location permission turning it on throws SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mapView.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            for (String provider : manager.getProviders(true)) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                }
            }
        } else if (!enabled && myLocationEnabled) {
            manager.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    // For tests (see the top comment).

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) return false;
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    public void clickPolyline(Polyline polyline) {
        if (polylines.contains(polyline) && polyline.isClickable() && polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    public void clickMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    // For SupportMapFragment, CameraUpdateFactory and Projection.

    void scheduleCameraIdle() {
        if (!cameraIdlePending) {
            cameraIdlePending = true;
            handler.post(() -> {
                cameraIdlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    void release() {
        setMyLocationEnabled(false);
    }

    /** Pixels across the whole world at the zoom. */
    double worldSize(float zoom) {
        return 256.0 * mapView.getResources().getDisplayMetrics().density * Math.pow(2.0, zoom);
    }

    /** The map view's size; before its first layout, the screen's. */
    int getWidth() {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        return mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
    }

    int getHeight() {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        return mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
    }

    Rect getPaddingRect() {
        return padding;
    }
}
