/*
 * Parses one traffic event from JSON. On top of the fields read by ClosureRoadworkTrafficInfo, it
 * reads a type, two endpoint names, and from the "extras" object a geometry and a list of detours.
 * The geometry becomes a list of points, which Roadwork.fromTrafficEvent uses only when there is
 * exactly one.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TrafficEvent extends ClosureRoadworkTrafficInfo {

    private String type;
    private String endpoint1;
    private String endpoint2;
    private List<Point> points;
    private List<Detour> detours;

    public TrafficEvent(JsonObject jsonObj) {
        super(jsonObj);
        this.type = JsonUtils.getString(jsonObj, "type");

        JsonObject extrasJsonObj = jsonObj.getAsJsonObject("extras");
        this.endpoint1 = JsonUtils.getString(extrasJsonObj, "end1");
        this.endpoint2 = JsonUtils.getString(extrasJsonObj, "end2");

        // When extras has no "position", points stays null rather than empty. For any other
        // geometry type, points is an empty list.
        JsonObject positionJsonObj = extrasJsonObj.getAsJsonObject("position");
        if (positionJsonObj != null) {
            points = new ArrayList<Point>();
            String type = JsonUtils.getString(positionJsonObj, "type");

            JsonArray coordinatesJsonArray = positionJsonObj.getAsJsonArray("coordinates");
            if (coordinatesJsonArray != null) {
                // A "Point" needs exactly two numbers. A "Polyline" or "LineString" is a list of
                // pairs, and entries of other sizes are skipped, so [[18.7,49.2],[18.8]] gives one
                // point. Type names are matched ignoring case.
                if (type.equalsIgnoreCase("Point") && coordinatesJsonArray.size() == 2) {
                    points.add(new Point(
                            coordinatesJsonArray.get(1).getAsDouble(),
                            coordinatesJsonArray.get(0).getAsDouble()));

                } else if (type.equalsIgnoreCase("Polyline") || type.equalsIgnoreCase("LineString")) {

                    for (int i = 0; i < coordinatesJsonArray.size(); i++) {
                        JsonArray coords = coordinatesJsonArray.get(i).getAsJsonArray();

                        if (coords != null && coords.size() == 2) {
                            points.add(new Point(
                                    coords.get(1).getAsDouble(),
                                    coords.get(0).getAsDouble()));
                        }
                    }
                }
            }
        }

        // Detours are read from the "routes" array inside extras, each element as a JSON object,
        // in array order.
        this.detours = new ArrayList<>();
        JsonArray detoursJsonArray = JsonUtils.getJsonArray(extrasJsonObj, "routes");

        for (int i = 0; i < detoursJsonArray.size(); i++) {
            Detour detour = new Detour(detoursJsonArray.get(i).getAsJsonObject());
            detours.add(detour);
        }
    }

    public String getEndpoint1() {
        return endpoint1;
    }

    public String getEndpoint2() {
        return endpoint2;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Detour> getDetours() {
        return detours;
    }

    public String getType() {
        return type;
    }
}
