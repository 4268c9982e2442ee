// Stand-in for Google Play services (maps), not the real library: one element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    PatternItem() {
    }
}
