/*
 * Describes one pharmacy with contact details, opening hours and point-of-interest amenity flags.
 * It implements ClusterItem so the map clustering library can place it at its latitude and
 * longitude.
 */
package com.ralnobex.model;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

public class Pharmacy implements ClusterItem {

    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private String phone;
    private String email;
    private String website;
    private OpeningHours openingHours;
    private Poi poi;


    public String getWebsite() {
        return website;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public String getEmail() {
        return email;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public LatLng getPosition() {
        // Builds a new LatLng on each call from the raw fields, which are the same values that
        // getLatitude and getLongitude return.
        return new LatLng(this.latitude, this.longitude);
    }

    @Override
    public String getSnippet() {
        // Returns null, so no snippet text is supplied for the marker; getTitle does the same.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
