// Stand-in for Google Play services (location), not the real library: the location requests a
// settings check is made for.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    boolean needsGps() {
        for (LocationRequest request : requests) {
            if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) return true;
        }
        return false;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** Whether the real settings dialog offers "never"; the stand-in shows no dialog. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
