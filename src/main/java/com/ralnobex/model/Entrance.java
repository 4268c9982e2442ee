/*
 * Holds a named location as latitude and longitude, readable through getters only.
 */
package com.ralnobex.model;

public class Entrance {
    private String name;
    private double latitude;
    private double longitude;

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
