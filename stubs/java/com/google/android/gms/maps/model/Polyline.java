// Stand-in for Google Play services (maps), not the real library: a polyline on a GoogleMap.
// GoogleMap.addPolyline makes it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> map;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean clickable;
    private float zIndex;
    private Object tag;

    /** Used by GoogleMap.addPolyline: map is the map's collection of polylines. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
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

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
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
