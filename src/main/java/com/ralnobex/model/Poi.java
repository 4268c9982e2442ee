/*
 * Amenity flags for a place: disabled access, toilet, Wi-Fi, parking, and bus, metro, tram and
 * train stops. Each flag is false unless set. ParkingLot and Pharmacy each hold one in their poi
 * field.
 */
package com.ralnobex.model;

public class Poi {

    private boolean disabledAccess;
    private boolean wc;
    private boolean wifi;
    private boolean parking;
    private boolean bus;
    private boolean metro;
    private boolean tram;
    private boolean train;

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

    public boolean hasBus() {
        return bus;
    }

    public boolean hasMetro() {
        return metro;
    }

    public boolean hasTram() {
        return tram;
    }

    public boolean hasTrain() {
        return train;
    }
}
