/*
 * Groups the buses of one line under its id and name; the bus list is the only field that can be
 * replaced later.
 */
package com.ralnobex.model;

import java.util.List;

public class BusLine {
    private String name;
    private int id;
    private List<Bus> buses;

    public List<Bus> getBuses() {
        return buses;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the given list reference itself rather than a copy.
     */
    public void setBuses(List<Bus> buses) {
        this.buses = buses;
    }
}
