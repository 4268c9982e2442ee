/*
 * Wraps the list of pedestrian zones; getZones returns null until the field is assigned.
 */
package com.ralnobex.model;

import java.util.List;

public class PedestrianZoneObject {
    private List<PedestrianZoneZone> zones;

    public List<PedestrianZoneZone> getZones() {
        return zones;
    }
}
