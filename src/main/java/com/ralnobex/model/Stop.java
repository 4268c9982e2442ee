/*
 * Models a public transport stop parsed from a JSON object: id, name, an optional point position,
 * and lists of departures and served routes built from nested JSON arrays. getBackgroundColorRes
 * chooses an Android color resource depending on whether the stop has departures.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;

public class Stop {
    private String stopId;
    private String name;
    private Point position;
    private List<Departure> departures;
    private List<VehicleRoute> routes;

    public Stop(JsonObject jsonObj) {
        this.stopId = JsonUtils.getString(jsonObj, "stopId");
        this.name = JsonUtils.getString(jsonObj, "name");
        JsonUtils.getString(jsonObj, "locationType");

        // Gson returns null for an absent "position" key, which leaves position null.
        JsonObject positionJsonObj = jsonObj.getAsJsonObject("position");
        if (positionJsonObj != null) {
            JsonArray coordinatesJsonArray = positionJsonObj.getAsJsonArray("coordinates");
            // Only a two-element array is accepted. Element 1 is passed as the first Point
            // argument and element 0 as the second, which reverses GeoJSON's
            // longitude-then-latitude order.
            if (coordinatesJsonArray != null && coordinatesJsonArray.size() == 2) {
                this.position = new Point(
                        coordinatesJsonArray.get(1).getAsDouble(),
                        coordinatesJsonArray.get(0).getAsDouble());
            }
        }

        JsonUtils.getString(jsonObj, "zone");

        // Departures and routes are fresh lists that are empty when their arrays have no elements.
        // Each array element must be a JSON object.
        this.departures = new ArrayList<Departure>();
        JsonArray departuresJsonArray = JsonUtils.getJsonArray(jsonObj, "departures");

        for (JsonElement departuresElem : departuresJsonArray) {
            JsonObject departureJsonObj = departuresElem.getAsJsonObject();
            Departure departure = new Departure(departureJsonObj);
            this.departures.add(departure);
        }

        this.routes = new ArrayList<>();
        JsonArray routesJsonArray = JsonUtils.getJsonArray(jsonObj, "routes");

        for (JsonElement routesElem : routesJsonArray) {
            JsonObject routeJsonObj = routesElem.getAsJsonObject();
            VehicleRoute route = new VehicleRoute(routeJsonObj);
            this.routes.add(route);
        }
    }

    public List<Departure> getDepartures() {
        return departures;
    }

    /**
     * Returns a resource id from R.color, not a color value, so callers must resolve it through a
     * Context.
     */
    public int getBackgroundColorRes() {

        // if stop has no departures, it will be white background
        if (this.departures == null || this.departures.isEmpty()) {
            return R.color.colorAppWhite;
        }

        return R.color.colorAppBlack;
    }

    public String getStopId() {
        return stopId;
    }

    public String getName() {
        return name;
    }

    public Point getPosition() {
        return position;
    }

    public List<VehicleRoute> getRoutes() {
        return routes;
    }
}
