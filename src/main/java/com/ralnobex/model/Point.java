package com.ralnobex.model;

/**
 * One map position, built from a GeoJSON [lng, lat] pair as new Point(lat, lng).
 */
public class Point {
    private double latitude;
    private double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
