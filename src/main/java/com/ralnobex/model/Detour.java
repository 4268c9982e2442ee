/*
 * Turns the path array of a JSON detour node into a list of Points.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;

public class Detour {
    private ArrayList<Point> points;

    public Detour(JsonObject node) {
        JsonUtils.getString(node, "title");
        ArrayList<Point> coordinates = new ArrayList<>();
        JsonArray coordinateList = JsonUtils.getJsonArray(node, "path");
        JsonArray coordinatePair;

        // each path entry is a pair; its second value is passed to Point first
        for (int i = 0; i < coordinateList.size(); i++) {
            // getAsJsonArray throws if an entry is not an array, which stops the whole detour
            // instead of skipping that entry.
            coordinatePair = coordinateList.get(i).getAsJsonArray();
            // Entries that are not exactly two long are dropped silently; a path of three entries
            // with one malformed gives two points.
            if ((coordinatePair != null) && (coordinatePair.size() == 2)) {
                // For the entry [17.5, 48.1], Point receives 48.1 and then 17.5.
                coordinates.add(new Point(coordinatePair.get(1).getAsDouble(),
                        coordinatePair.get(0).getAsDouble()));
            }
        }
        points = coordinates;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }
}
