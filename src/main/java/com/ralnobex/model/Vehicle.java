/*
 * Live vehicle parsed from a JSON object: id, type, a position point, bearing, deviation and a
 * nested route. Map code can refresh an existing instance with updateFrom, which replaces only
 * position and bearing. markerForType maps the type string to a marker drawable.
 */
package com.ralnobex.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class Vehicle {
    private String vehicleId;
    private String vehicleType; // category, vehicle type (train, bus, tram..)
    private Point position;
    private int bearing;
    private int deviation;
    private VehicleRoute route;

    public Vehicle(JsonObject jsonObject) {
        vehicleId = JsonUtils.getString(jsonObject, "vehicleId");
        vehicleType = JsonUtils.getString(jsonObject, "vehicleType");
        JsonObject jsonPosition = jsonObject.getAsJsonObject("position");
        // Position stays null unless the JSON has a position object whose coordinates array holds
        // exactly two numbers; for [19.0, 49.2] the Point receives 49.2 first, then 19.0.
        if (jsonPosition != null) {
            JsonArray jsonCoordinates = jsonPosition.getAsJsonArray("coordinates");
            if (jsonCoordinates != null && jsonCoordinates.size() == 2) {
                // coordinates come as [longitude, latitude]
                position = new Point(jsonCoordinates.get(1).getAsDouble(), jsonCoordinates.get(0).getAsDouble());
            }
        }
        JsonUtils.getInt(jsonObject, "occupancy");
        deviation = JsonUtils.getInt(jsonObject, "deviation");
        JsonUtils.getString(jsonObject, "tripId");
        bearing = JsonUtils.getInt(jsonObject, "bearing");
        JsonUtils.getString(jsonObject, "direction");
        // An Integer.MIN_VALUE bearing becomes -1, so callers test for -1 rather than the raw
        // sentinel; updateFrom applies the same rule.
        if (bearing == Integer.MIN_VALUE)
            bearing = -1;
        String timestampString = JsonUtils.getString(jsonObject, "timestamp");
        if (!timestampString.equals("")) {
            Utils.parseDate(timestampString);
        }
        route = new VehicleRoute(jsonObject.getAsJsonObject("route"));
    }

    /**
     * Returns a drawable resource id from the app's R class for a known type, or -1 for an empty
     * or unrecognised type. CableCar and Gondola share one marker, and matching is case-sensitive.
     */
    public static int markerForType(String vehicleType) {
        if(TextUtils.isEmpty(vehicleType)) return -1;
        switch (vehicleType) {
            case "Rail":
                return R.drawable.marker_rail;
            case "Bus":
                return R.drawable.marker_bus;
            case "Subway":
                return R.drawable.marker_subway;
            case "Tram":
                return R.drawable.marker_tram;
            case "CableCar":
            case "Gondola":
                return R.drawable.marker_trolley;
            case "Ferry":
                return R.drawable.marker_ferry;
            case "Funicular":
                return R.drawable.marker_restriction;
        }
        return -1;
    }

    /**
     * Id, type, deviation and route keep their current values; only position and bearing are
     * copied from the newer vehicle.
     */
    public void updateFrom(Vehicle vehicle) {
        this.position = vehicle.getPosition();
        this.bearing = vehicle.getBearing();
        if (this.bearing == Integer.MIN_VALUE)
            this.bearing = -1;
    }

    public int getBearing() {
        return bearing;
    }

    public int getDeviation() {
        return deviation;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public Point getPosition() {
        return position;
    }

    public VehicleRoute getRoute() {
        return route;
    }

    public String getVehicleType() {
        return vehicleType;
    }
}
