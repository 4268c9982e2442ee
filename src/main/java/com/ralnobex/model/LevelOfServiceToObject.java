/*
 * Describes one destination, parsed from a JSON object. Of the keys it looks up, only "name",
 * "time" and "level" are kept in fields.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.io.Serializable;

public class LevelOfServiceToObject implements Serializable {

    private String name;
    private long time;
    private int level;

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public LevelOfServiceToObject() {}

    public LevelOfServiceToObject(JsonObject jsonObj) {
        this.name = JsonUtils.getString(jsonObj, "name");
        JsonUtils.getDouble(jsonObj, "lat");
        JsonUtils.getDouble(jsonObj, "lng");
        this.time = JsonUtils.getLong(jsonObj, "time");
        JsonUtils.getLong(jsonObj, "delay");
        // This level belongs to the single destination and is separate from the level of the
        // enclosing LevelOfServiceObject.
        this.level = JsonUtils.getInt(jsonObj, "level");
    }
}
