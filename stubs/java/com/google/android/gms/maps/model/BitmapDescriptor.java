// Stand-in for Google Play services (maps), not the real library: a marker image. The stand-in
// draws no markers, so it keeps no image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
