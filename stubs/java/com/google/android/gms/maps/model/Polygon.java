// Stand-in for Google Play services (maps), not the real library: a polygon on a GoogleMap.
// GoogleMap.addPolygon makes it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final Collection<Polygon> map;
    private final List<LatLng> points;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private final boolean clickable;

    /** Used by GoogleMap.addPolygon: map is the map's collection of polygons. */
    public Polygon(PolygonOptions options, Collection<Polygon> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.clickable = options.clickable;
    }

    /** The outline is closed: the first point is repeated at the end when it isn't there. */
    public List<LatLng> getPoints() {
        List<LatLng> outline = new ArrayList<>(points);
        if (!outline.isEmpty() && !outline.get(0).equals(outline.get(outline.size() - 1))) {
            outline.add(outline.get(0));
        }
        return outline;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
