// Stand-in for Google Play services (maps), not the real library: where the camera looks. The
// stand-in's camera never tilts or turns.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
