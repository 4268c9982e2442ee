// Stand-in for Google Play services (maps), not the real library: a polygon on a GoogleMap.
// GoogleMap.addPolygon makes it. Polygons are not drawn, so the map keeps none and remove()
// has nothing to take away.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;

    /** Used by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<>(options.points);
    }

    /** The outline is closed: the first point is repeated at the end when it isn't there. */
    public List<LatLng> getPoints() {
        List<LatLng> outline = new ArrayList<>(points);
        if (!outline.isEmpty() && !outline.get(0).equals(outline.get(outline.size() - 1))) {
            outline.add(outline.get(0));
        }
        return outline;
    }

    public void remove() {
    }
}
