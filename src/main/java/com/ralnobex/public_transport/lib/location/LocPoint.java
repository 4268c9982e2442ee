/*
 * Holds an immutable latitude and longitude pair. It is saved as two doubles and rebuilt by
 * CREATOR in the same order, with NaN marking a missing point.
 */
package com.ralnobex.public_transport.lib.location;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;

/**
 * A geographic point. Missing coordinates are NaN; a point is valid when both are numbers and
 * not both zero.
 */
public class LocPoint extends ApiBase.ApiParcelable {
    public static final LocPoint INVALID = new LocPoint(Double.NaN, Double.NaN);

    public static final ApiBase.ApiCreator<LocPoint> CREATOR = new ApiBase.ApiCreator<LocPoint>() {
        @Override
        public LocPoint create(ApiDataIO.ApiDataInput input) {
            // Java evaluates arguments left to right, so the first double read is the latitude,
            // matching the order in save.
            return new LocPoint(input.readDouble(), input.readDouble());
        }

        @Override
        public LocPoint[] newArray(int size) {
            return new LocPoint[size];
        }
    };

    private final double latitude;
    private final double longitude;

    public LocPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isValid() {
        // Zero on both axes also counts as missing: (0, 0) is invalid while (0, 5) is valid.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) && (latitude != 0 || longitude != 0);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocPoint))
            return false;
        LocPoint other = (LocPoint) o;
        // Double.compare makes NaN equal to NaN, so any two all-NaN points are equal, and it tells
        // 0.0 from -0.0.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long lat = Double.doubleToLongBits(latitude);
        long lon = Double.doubleToLongBits(longitude);
        // Hashes the same bit patterns that Double.compare compares, so equal points always hash
        // alike.
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lon ^ (lon >>> 32));
    }

    @Override
    public void save(ApiDataIO.ApiDataOutput output, int flags) {
        output.writeDouble(latitude);
        output.writeDouble(longitude);
    }
}
