// Stand-in for Google Play services (maps), not the real library: a marker on a GoogleMap.
// GoogleMap.addMarker makes it. Its image and alpha are not drawn, so they are not kept.
// Tests read getZIndex() to see which marker lies on top.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> map;
    private LatLng position;
    private final String title;
    private float zIndex;
    private Object tag;

    /** Used by GoogleMap.addMarker: map is the map's collection of markers. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setAlpha(float alpha) {
    }

    /** False once the marker is removed from its map. */
    public boolean isVisible() {
        return map.contains(this);
    }

    public void remove() {
        map.remove(this);
    }
}
