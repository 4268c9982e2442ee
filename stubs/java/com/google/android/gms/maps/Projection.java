// Stand-in for Google Play services (maps), not the real library: a Web-Mercator projection of
// the camera at the time GoogleMap.getProjection was called onto the map view's pixels. The
// world is 256 dp wide at zoom 0 and doubles with each zoom level; the camera target lies in the
// middle of the view less the map's padding. Tilt and bearing are not drawn.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final LatLng target;
    private final double scale;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, double scale, int width, int height, Rect padding) {
        this.target = camera.target;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.centerX = padding.left + (width - padding.left - padding.right) / 2.0;
        this.centerY = padding.top + (height - padding.top - padding.bottom) / 2.0;
    }

    /** Mercator x in [0, 1), west to east. */
    static double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    /** Mercator y, 0.5 on the equator, growing southwards. */
    static double worldY(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - worldX(target);
        // the shorter way round the world
        dx -= Math.round(dx);
        double dy = worldY(location) - worldY(target);
        return new Point((int) Math.round(centerX + dx * scale), (int) Math.round(centerY + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng(worldX(target) + (point.x - centerX) / scale, worldY(target) + (point.y - centerY) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(nearLeft, farRight));
    }
}
