// Stand-in for Google Play services (maps), not the real library: how a marker is to be added.
// Its image and anchor are not drawn, so they are not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    float zIndex;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
