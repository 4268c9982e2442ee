/*
 * Request body carrying one stop id; SerializedName fixes its JSON key as "stopId".
 */
package com.ralnobex.model;

import com.google.gson.annotations.SerializedName;

public class StopDetailRequest {

    @SerializedName("stopId")
    private String stopId;

    public StopDetailRequest(String stopId) {
        this.stopId = stopId;
    }
}
