// Stand-in for Google Play services (maps), not the real library: a gap in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    /** Patterns are not drawn, so the length is not kept. */
    public Gap(float length) {
    }
}
