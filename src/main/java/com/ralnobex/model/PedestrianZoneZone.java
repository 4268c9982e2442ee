package com.ralnobex.model;

import java.util.List;

/**
 * Describes one pedestrian zone by name, with its areas, entrances and opening hours. active is a
 * Boolean object, so getActive can return null as well as true or false.
 */
public class PedestrianZoneZone {
    private List<Area> areas = null;
    private List<Entrance> entrances = null;
    private String name;
    private OpeningHours openingHours;
    private Boolean active;

    public List<Area> getAreas() {
        return areas;
    }

    public List<Entrance> getEntrances() {
        return entrances;
    }

    public String getName() {
        return name;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public Boolean getActive() {
        return active;
    }
}
