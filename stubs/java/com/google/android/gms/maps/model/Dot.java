// Stand-in for Google Play services (maps), not the real library: a dot in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
