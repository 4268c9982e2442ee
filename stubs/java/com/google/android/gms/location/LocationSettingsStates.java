// Stand-in for Google Play services (location), not the real library: which location providers
// the device can use. The app asks for it and reads nothing from it.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
