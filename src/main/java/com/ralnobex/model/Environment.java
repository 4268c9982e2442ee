/*
 * Describes one environment entry: an id, a name, coordinates and an attached data object, all
 * read-only.
 */
package com.ralnobex.model;

public class Environment {
    private String id;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * May be null, as no constructor or setter here assigns it.
     */
    private EnvironmentData data;

    public EnvironmentData getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
