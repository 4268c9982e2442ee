/*
 * Pairs a closures result with a roadworks result so both can be handled together.
 */
package com.ralnobex.model;

public class ClosuresRoadworksObject {
    private ClosuresObject closures;
    private RoadworksObject roadworks;

    public ClosuresRoadworksObject(ClosuresObject closures, RoadworksObject roadworks) {
        this.closures = closures;
        this.roadworks = roadworks;
    }

    /**
     * True only once both parts are non-null; it says nothing about whether either holds any
     * entries.
     */
    public boolean isComplete() {
        return (closures != null) && (roadworks != null);
    }

    public ClosuresObject getClosures() {
        return closures;
    }

    public RoadworksObject getRoadworks() {
        return roadworks;
    }
}
