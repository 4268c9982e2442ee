// Stand-in for Google Play services (maps), not the real library: a marker on a GoogleMap.
// GoogleMap.addMarker makes it. Beyond the real API it has getIcon() for tests.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> map;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float zIndex;
    private float alpha = 1.0f;
    private Object tag;

    /** Used by GoogleMap.addMarker: map is the map's collection of markers. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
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

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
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

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** False once the marker is removed from its map. */
    public boolean isVisible() {
        return map.contains(this);
    }

    public void remove() {
        map.remove(this);
    }
}
