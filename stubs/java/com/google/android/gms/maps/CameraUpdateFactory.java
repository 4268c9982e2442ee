// Stand-in for Google Play services (maps), not the real library: makes camera moves.
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> {
            return new CameraPosition(latLng, map.getCameraPosition().zoom);
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
    }

    /**
     * Centres the bounds and takes the greatest zoom at which they fit into the map view, less
     * the map's padding and this padding (in pixels) on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            Rect mapPadding = map.getPaddingRect();
            double width = Math.max(1, map.getWidth() - mapPadding.left - mapPadding.right - 2 * padding);
            double height = Math.max(1, map.getHeight() - mapPadding.top - mapPadding.bottom - 2 * padding);
            double west = Projection.worldX(bounds.southwest);
            double east = Projection.worldX(bounds.northeast);
            if (east < west) east += 1.0;
            double south = Projection.worldY(bounds.southwest);
            double north = Projection.worldY(bounds.northeast);
            double scale = Math.min(width / (east - west), height / (south - north));
            float zoom = (float) (Math.log(scale / map.worldSize(0f)) / Math.log(2.0));
            return new CameraPosition(Projection.toLatLng((west + east) / 2, (south + north) / 2), zoom);
        });
    }

    /** Moves the camera by the given screen pixels; positive values go right and down. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> {
            CameraPosition camera = map.getCameraPosition();
            double scale = map.worldSize(camera.zoom);
            LatLng target = Projection.toLatLng(Projection.worldX(camera.target) + xPixel / scale,
                    Projection.worldY(camera.target) + yPixel / scale);
            return new CameraPosition(target, camera.zoom);
        });
    }
}
