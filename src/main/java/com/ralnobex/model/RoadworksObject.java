/*
 * Wraps a list of roadworks and offers a null-tolerant emptiness check.
 */
package com.ralnobex.model;

import java.util.List;

public class RoadworksObject {

    private List<Roadwork> roadworks = null;

    public RoadworksObject() {}

    // the count argument is not stored
    public RoadworksObject(int count, List<Roadwork> roadworks) {
        this.roadworks = roadworks;
    }

    public List<Roadwork> getRoadworks() {
        return roadworks;
    }

    /**
     * Static so that it can accept a null wrapper. Returns true only for a non-null object whose
     * list is non-null and holds at least one roadwork.
     */
    public static boolean hasRoadworks(RoadworksObject r) {
        return r != null && r.getRoadworks() != null && r.getRoadworks().size() > 0;
    }
}
