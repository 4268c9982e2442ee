/*
 * Route names of a vehicle, read once from the "longName" and "shortName" fields of a JSON object
 * and exposed read-only through getters.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

public class VehicleRoute {
    private String longName;
    private String shortName;

    public VehicleRoute(JsonObject jsonObject) {
        longName = JsonUtils.getString(jsonObject, "longName");
        JsonUtils.getString(jsonObject, "routeId");
        shortName = JsonUtils.getString(jsonObject, "shortName");
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }
}
