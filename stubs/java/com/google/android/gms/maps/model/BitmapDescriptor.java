// Stand-in for Google Play services (maps), not the real library: a marker image. Beyond the
// real API it has getBitmap(), so tests can see which image a marker got.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
