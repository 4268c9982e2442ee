// Stand-in for Google Play services (maps), not the real library: a polyline on a GoogleMap.
// GoogleMap.addPolyline makes it. Its width and z-index are not drawn, so they are not kept.
// Tests read getPoints() and getColor() to see what a polyline shows.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> map;
    private final List<LatLng> points;
    private final int color;
    private boolean clickable;
    private Object tag;

    /** Used by GoogleMap.addPolyline: map is the map's collection of polylines. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setZIndex(float zIndex) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
