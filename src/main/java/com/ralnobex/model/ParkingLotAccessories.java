package com.ralnobex.model;

/**
 * Flags for facilities at a parking lot: restroom, charger, CCTV and covered parking. Each flag is
 * false unless set.
 */
public class ParkingLotAccessories {

    private boolean restroomAvailable;
    private boolean chargerAvailable;
    private boolean cctv;
    private boolean covered;

    public boolean isRestroomAvailable() {
        return restroomAvailable;
    }

    public boolean isChargerAvailable() {
        return chargerAvailable;
    }

    public boolean hasCctv() {
        return cctv;
    }

    public boolean isCovered() {
        return covered;
    }
}
