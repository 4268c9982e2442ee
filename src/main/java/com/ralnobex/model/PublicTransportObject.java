/*
 * Bundles the vehicle list and the stop list for public transport, both set only through the
 * constructor.
 */
package com.ralnobex.model;

import java.util.List;

public class PublicTransportObject {

    private List<Vehicle> vehicles;
    private List<Stop> stops;


   public PublicTransportObject(List<Vehicle> vehicles, List<Stop> stops) {
        this.vehicles = vehicles;
        this.stops = stops;
    }


    /**
     * Returns true only when both lists are non-null; an empty list still counts as present.
     */
    public boolean isComplete() {
        return vehicles != null && stops != null;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

}
