/*
 * Read-only holder of seven int averages, one for each weekday from Monday to Sunday. Nothing here
 * sets the fields, so a missing day reads 0.
 */
package com.ralnobex.model;

/**
 * Average occupancy of a parking lot on each day of the week.
 */
public class ParkingLotStatistics {
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;
    private int sunday;

    public int getMonday() {
        return monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public int getFriday() {
        return friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public int getSunday() {
        return sunday;
    }
}
