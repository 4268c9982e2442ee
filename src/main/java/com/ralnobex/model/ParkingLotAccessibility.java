package com.ralnobex.model;

/**
 * Accessibility flags held by ParkingLot. Both read false unless assigned.
 */
public class ParkingLotAccessibility {

    private boolean wheelchairAccessible;
    private boolean hasElevator;

    public boolean isWheelchairAccessible() {
        return wheelchairAccessible;
    }

    public boolean hasElevator() {
        return hasElevator;
    }

}
