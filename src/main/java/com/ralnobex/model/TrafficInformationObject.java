/*
 * Wrapper for a list of traffic information entries plus a separate count. It is filled from a
 * JSON object's "count" field and its "trafficInformation" array, or directly through the
 * constructors.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TrafficInformationObject {
    private int count;
    private List<TrafficInformation> items = null;

    /**
     * Null-safe emptiness check: it returns false for a null wrapper, for a null list as left by
     * the no-argument constructor, and for an empty list.
     */
    public static boolean hasItems(TrafficInformationObject trafficInformationObject) {
        return trafficInformationObject != null && trafficInformationObject.getItems() != null && trafficInformationObject.getItems().size() > 0;
    }

    public int getCount() {
        return count;
    }

    public List<TrafficInformation> getItems() {
        return items;
    }

    public TrafficInformationObject(int count, List<TrafficInformation> items) {
        this.count = count;
        this.items = items;
    }

    public TrafficInformationObject() {
    }

    public TrafficInformationObject(JsonObject jsonObject) {
        // The count is read as given and is not checked against the number of array elements.
        count = JsonUtils.getInt(jsonObject, "count");

        List<TrafficInformation> items = new ArrayList <>();
        JsonArray jsonArray = JsonUtils.getJsonArray(jsonObject, "trafficInformation");
        for (int i = 0; i < jsonArray.size(); i++) {
            items.add(new TrafficInformation(jsonArray.get(i).getAsJsonObject()));
        }
        this.items = items;
    }
}
