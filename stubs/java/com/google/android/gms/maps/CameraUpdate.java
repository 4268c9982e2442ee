// Stand-in for Google Play services (maps), not the real library: a camera move, worked out
// against the map's state when GoogleMap applies it. CameraUpdateFactory makes it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
