// Stand-in for android-maps-utils (clustering), not the real library. Each new set of clusters
// replaces all the markers it put on the map: a cluster of at least 4 items gets one marker at
// the cluster's position, any other cluster one marker per item. The hooks run for every marker
// made: onBeforeCluster(Item)Rendered with the options before the marker is added,
// onClusterItemRendered with the marker after. The stand-in draws no cluster icon of its own.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : itemMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        itemMarkers.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= MIN_CLUSTER_SIZE) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemMarkers.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** The item shown by the marker, or null. */
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    /** The cluster shown by the marker, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }
}
