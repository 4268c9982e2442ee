/*
 * Holds a latitude and longitude pair exposed through getters only; no constructor or setter here
 * assigns them.
 */
package com.ralnobex.model;

public class Area {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
