// Stand-in for android-maps-utils (clustering), not the real library. cluster() groups the
// items at once, on the calling thread: taking the items in the order they were added, each item
// not yet grouped starts a cluster at its own position and takes in every other ungrouped item
// whose screen point, in the map's current projection, lies within 100 dp on both axes. The
// renderer then replaces its markers. As the map's marker-click listener it hands clicks on its
// markers to the cluster and cluster-item click listeners; as the camera-idle listener it
// clusters again. There is no animation.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final int SPAN_DP = 100;

    private final GoogleMap map;
    private final float density;
    private final Set<T> items = new LinkedHashSet<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void removeItem(T item) {
        items.remove(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** The stand-in never animates. */
    public void setAnimation(boolean animate) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(new LinkedHashSet<>());
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void cluster() {
        Projection projection = map.getProjection();
        double halfSpan = SPAN_DP * density / 2.0;
        List<T> ungrouped = new ArrayList<>(items);
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        while (!ungrouped.isEmpty()) {
            T seed = ungrouped.remove(0);
            Point seedPoint = projection.toScreenLocation(seed.getPosition());
            List<T> members = new ArrayList<>();
            members.add(seed);
            for (int i = 0; i < ungrouped.size(); i++) {
                Point point = projection.toScreenLocation(ungrouped.get(i).getPosition());
                if (Math.abs(point.x - seedPoint.x) <= halfSpan && Math.abs(point.y - seedPoint.y) <= halfSpan) {
                    members.add(ungrouped.remove(i--));
                }
            }
            clusters.add(new ItemCluster<>(seed.getPosition(), members));
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    /** True when a click listener consumed the click on one of this manager's markers. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    private static final class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items;

        ItemCluster(LatLng position, List<T> items) {
            this.position = position;
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
