/*
 * Pairs one origin, a LevelOfServiceFromObject, with the destinations reached from it, parsed from
 * a JSON object that has a "from" object and a "to" array. Being Serializable lets
 * LevelOfServiceObject write a list of these into a Parcel.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LevelOfServiceTimeObject implements Serializable {

    private LevelOfServiceFromObject from = null;
    private List<LevelOfServiceToObject> to = null;

    public LevelOfServiceTimeObject() {}

    public LevelOfServiceFromObject getFrom() {
        return from;
    }


    public List<LevelOfServiceToObject> getTo() {
        return to;
    }


    public LevelOfServiceTimeObject(JsonObject jsonObj) {
        JsonUtils.getString(jsonObj, "from");
        this.from = new LevelOfServiceFromObject(JsonUtils.getJsonObject(jsonObj, "from"));

        // Each "to" element becomes a LevelOfServiceToObject in array order. An empty array gives
        // an empty list.
        List<LevelOfServiceToObject> to = new ArrayList<>();
        JsonArray toJsonArray = JsonUtils.getJsonArray(jsonObj, "to");
        for (int i = 0; i < toJsonArray.size(); i++) {
            LevelOfServiceToObject levelOfService = new LevelOfServiceToObject(toJsonArray.get(i).getAsJsonObject());
            to.add(levelOfService);
        }
        this.to = to;
    }
}
