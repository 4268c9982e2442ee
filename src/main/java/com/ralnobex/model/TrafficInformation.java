/*
 * Traffic information entry that adds one latitude/longitude point to the fields it shares with
 * closures and roadworks through its parent. It is built either from a JSON object, reading the
 * "lat" and "lng" keys, or converted from a TrafficEvent by fromTrafficEvent.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.List;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class TrafficInformation extends ClosureRoadworkTrafficInfo {

    private double latitude;
    private double longitude;

    public TrafficInformation(JsonObject jsonObject) {
        super(jsonObject);
        latitude = JsonUtils.getDouble(jsonObject, "lat");
        longitude = JsonUtils.getDouble(jsonObject,"lng");
    }

    public static TrafficInformation fromTrafficEvent(TrafficEvent trafficEvent) {
        // Double.MIN_VALUE is the smallest positive double, not a negative number; it stays as the
        // coordinate when the event has no usable point.
        double latitude = Double.MIN_VALUE;
        double longitude = Double.MIN_VALUE;
        List<Point> points = trafficEvent.getPoints();
        // Only an event with exactly one point gives coordinates; an event with no points or with
        // two or more keeps the default.
        if (points!=null && points.size() == 1) {
            latitude = points.get(0).getLatitude();
            longitude = points.get(0).getLongitude();
        }
        return new TrafficInformation(trafficEvent.getId(), trafficEvent.getFrom(), trafficEvent.getTo(), trafficEvent.getTitle(), trafficEvent.getDescription(), latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public TrafficInformation(String jsonGuid, DateTime validityStart, DateTime validityStop, String title, String description, double latitude, double longitude) {
        super(jsonGuid, validityStart, validityStop, title, description);
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
