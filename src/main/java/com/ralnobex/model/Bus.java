/*
 * Holds one vehicle's position, display name, direction, route id, and its capacity and occupancy
 * counts, all exposed read-only.
 */
package com.ralnobex.model;

public class Bus {
    private double latitude;
    private double longitude;
    private String name;
    private String direction;
    private int routeId;
    private int capacity;
    /**
     * Occupancy and capacity are independent ints with no range check here, so a ratio built from
     * them needs to guard a zero capacity.
     */
    private int occupancy;

    public int getOccupancy() {
        return occupancy;
    }

    public int getCapacity() {
        return capacity;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getDirection() {
        return direction;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getRouteId() {
        return routeId;
    }
}
