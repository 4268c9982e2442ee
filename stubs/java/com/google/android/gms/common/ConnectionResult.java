// Stand-in for Google Play services (base), not the real library: the outcome of connecting.
// The stand-in's connection never fails, so no outcome is ever made; SUCCESS is the code that
// GoogleApiAvailability gives.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
