/*
 * Holds a named starting point with its coordinates, read from a JSON object through JsonUtils
 * using the keys "name", "lat" and "lng". It is Serializable, which lets it travel inside a
 * LevelOfServiceTimeObject.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.io.Serializable;

public class LevelOfServiceFromObject implements Serializable {

    private String name;
    private double latitude;
    private double longitude;

    public LevelOfServiceFromObject() {}

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public LevelOfServiceFromObject(JsonObject jsonObj) {
        this.name = JsonUtils.getString(jsonObj, "name");
        this.latitude = JsonUtils.getDouble(jsonObj, "lat");
        this.longitude = JsonUtils.getDouble(jsonObj, "lng");
    }
}
