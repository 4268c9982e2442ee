// Stand-in for Google Play services (base), not the real library: an API that a GoogleApiClient
// is built for (LocationServices.API). The stand-in client connects the same whatever it is given.
package com.google.android.gms.common.api;

public final class Api {
}
