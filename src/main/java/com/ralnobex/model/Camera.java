/*
 * Builds a map cluster item for one camera from a JSON node, keeping its name, coordinates and
 * snapshot address. getPosition creates a fresh LatLng from the stored coordinates on each call,
 * and the title and snippet required by ClusterItem are always null.
 */
package com.ralnobex.model;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

public class Camera implements ClusterItem {
    private String name;
    private double lat;
    private double lng;
    private String snapshotUrl;

    public Camera(JsonObject node) {
        name = JsonUtils.getString(node, "name");
        lat = JsonUtils.getDouble(node, "lat");
        lng = JsonUtils.getDouble(node, "lng");
        JsonUtils.getString(node, "mjpegStreamUrl");
        if (node.has("id"))
            JsonUtils.getString(node, "id");
        else
            JsonUtils.getString(node, "ufid");

        // snapshotId takes priority over snapshotUrl when the node has it; either way the chosen
        // value ends up in the snapshotUrl field.
        if (node.has("snapshotId"))
            snapshotUrl = JsonUtils.getString(node, "snapshotId");
        else
            snapshotUrl = JsonUtils.getString(node, "snapshotUrl");
    }

    /**
     * Built anew per call, so each caller gets its own LatLng holding the constructor's values.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }
}
