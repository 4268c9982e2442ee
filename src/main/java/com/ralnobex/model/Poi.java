package com.ralnobex.model;

/**
 * Amenity flags shared by ParkingLot and Pharmacy. Each reads false unless assigned.
 */
public class Poi {

    private boolean disabledAccess;
    private boolean wc;
    private boolean wifi;
    private boolean parking;

    public boolean hasDisabledAccess() {
        return disabledAccess;
    }

    public boolean hasWc() {
        return wc;
    }

    public boolean hasWifi() {
        return wifi;
    }

    public boolean hasParking() {
        return parking;
    }
}
