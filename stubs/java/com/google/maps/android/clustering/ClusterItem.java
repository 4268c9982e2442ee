// Stand-in for android-maps-utils (clustering), not the real library: an item that
// ClusterManager places on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
