/*
 * Request body carrying one vehicle id, which Gson serialises under the "vehicleId" key.
 */
package com.ralnobex.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class VehicleDetailRequest {

    @SerializedName("vehicleId")
    private String vehicleId;

    public VehicleDetailRequest(String vehicleId) {
        this.vehicleId = vehicleId;
    }
}
