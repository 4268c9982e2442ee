package com.ralnobex.model;

/**
 * Space counts for a parking lot: total, disabled, free places and capacity. Each count is zero
 * unless set.
 */
public class ParkingLotOccupancy {

    private int total;
    private int disabled;
    private int freePlaces;
    private int capacity;

    public int getDisabled() {
        return disabled;
    }

    public int getTotal() {
        return total;
    }

    public int getFreePlaces() {
        return freePlaces;
    }

    public int getCapacity() {
        return capacity;
    }
}
