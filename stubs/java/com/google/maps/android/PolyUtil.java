// Stand-in for android-maps-utils, not the real library: the encoded polyline format (each
// value times 1e5, as a difference from the previous point, zig-zag signed, in 5-bit chunks
// from the lowest, each chunk plus 63 as a character, 0x20 marking that another chunk follows).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolyUtil {

    private PolyUtil() {
    }

    public static List<LatLng> decode(String encodedPath) {
        List<LatLng> path = new ArrayList<>();
        int index = 0;
        long latitude = 0;
        long longitude = 0;
        while (index < encodedPath.length()) {
            long[] delta = new long[2];
            for (int i = 0; i < 2; i++) {
                long value = 0;
                int shift = 0;
                int chunk;
                do {
                    chunk = encodedPath.charAt(index++) - 63;
                    value |= (long) (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                delta[i] = (value & 1) != 0 ? ~(value >> 1) : value >> 1;
            }
            latitude += delta[0];
            longitude += delta[1];
            path.add(new LatLng(latitude * 1e-5, longitude * 1e-5));
        }
        return path;
    }
}
