/*
 * Holds a camera list with its count, built either from given values or by turning each element of
 * a JSON array into a Camera.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CamerasObject {
    private List<Camera> cameras = null;
    private int count;

    /**
     * count is stored as given and is not checked against the list size.
     */
    public CamerasObject(int count, List<Camera> cameras) {
        super();
        this.count = count;
        this.cameras = cameras;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public int getCount() {
        return count;
    }

    /**
     * Every element must be a JSON object, since getAsJsonObject throws otherwise; count comes
     * from the resulting list size, so an empty array gives 0.
     */
    public CamerasObject(JsonArray cameras) {
        this.cameras = new ArrayList<>();

        for (int i = 0; i < cameras.size(); i++) {
            JsonObject obj = cameras.get(i).getAsJsonObject();
            this.cameras.add(new Camera(obj));
        }
        count = this.cameras.size();
    }
}
