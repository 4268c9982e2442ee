package com.ralnobex.model;

/**
 * Occupancy counts held by ParkingLot. Both read 0 unless assigned.
 */
public class ParkingLotOccupancy {

    private int total;
    private int disabled;

    public int getDisabled() {
        return disabled;
    }

    public int getTotal() {
        return total;
    }

}
