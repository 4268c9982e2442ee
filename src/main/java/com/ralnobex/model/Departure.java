/*
 * Builds one scheduled departure from a JSON node, keeping the scheduled time, route short name,
 * direction and an int deviation.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

public class Departure {
    private DateTime scheduleTime;
    private String routeName;
    private String direction;
    private int deviation;

    public Departure(JsonObject node) {
        // An empty scheduleTime string gives a null time instead of a parse, so getScheduleTime
        // can return null.
        String scheduleTimeStr = JsonUtils.getString(node, "scheduleTime");
        scheduleTime = !scheduleTimeStr.equals("") ? Utils.parseDate(scheduleTimeStr) : null;
        JsonUtils.getString(node, "vehicleType");
        // The route name comes from the routeShortName key; no key called routeName is read.
        routeName = JsonUtils.getString(node, "routeShortName");
        direction = JsonUtils.getString(node, "direction");
        // The deviation is stored exactly as read, with no range check.
        deviation = JsonUtils.getInt(node, "deviation");
    }

    public int getDeviation() {
        return deviation;
    }

    public String getDirection() {
        return direction;
    }

    public String getRouteName() {
        return routeName;
    }

    public DateTime getScheduleTime() {
        return scheduleTime;
    }
}
