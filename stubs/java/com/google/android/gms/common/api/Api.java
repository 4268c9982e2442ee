// Stand-in for Google Play services (base), not the real library: names an API that a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
