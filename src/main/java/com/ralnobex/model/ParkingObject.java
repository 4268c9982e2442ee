/*
 * Wraps the list of parking lots; getParkingLots returns null until the field is assigned.
 */
package com.ralnobex.model;

import java.util.List;

public class ParkingObject {

    private List<ParkingLot> parkingLots = null;

    public List<ParkingLot> getParkingLots() {
        return parkingLots;
    }

}
