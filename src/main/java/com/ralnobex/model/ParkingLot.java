/*
 * Describes one parking lot for a clustered map: its name and contact details, open and covered
 * flags, and nested objects for occupancy, entrances, payment methods, opening hours,
 * accessibility, accessories, statistics and point-of-interest amenities. As a ClusterItem, it
 * gives the map clustering library a position built from its latitude and longitude.
 * localizePaymentMethod turns the payment codes held in paymentMethods into localized Android
 * strings.
 */
package com.ralnobex.model;

import android.content.Context;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;
import com.ralnobex.zilina.R;

import java.util.List;

public class ParkingLot implements ClusterItem {

    private String name;
    private String secondaryName;
    private String address;
    private double latitude;
    private double longitude;
    private String phone;
    private String email;
    private String website;
    private boolean open;
    private boolean covered;

    private ParkingLotOccupancy occupancy;
    private List<Entrance> entrances;
    private List<String> paymentMethods;
    private Poi poi;
    private List<ParkingOpeningHours> openingHours;
    private ParkingLotAccessibility accessibility;
    private ParkingLotAccessories accessories;
    private ParkingLotStatistics statistics;

    /**
     * Maps the codes "Cash", "Sms" and "Card" to string resources, and any other code to an empty
     * string, so callers should skip blank results. Matching is case-sensitive. paymentMethod must
     * not be null, because a switch on a null String throws NullPointerException.
     */
    public static String localizePaymentMethod (Context context, String paymentMethod) {
        switch (paymentMethod) {
            case "Cash":
                return context.getString(R.string.parking_payment_cash);
            case "Sms":
                return context.getString(R.string.parking_payment_sms);
            case "Card":
                return context.getString(R.string.parking_payment_credit_card);
            default:
                return "";
        }
    }

    public ParkingLotAccessibility getAccessibility() {
        return accessibility;
    }

    public ParkingLotAccessories getAccessories() {
        return accessories;
    }

    public String getPhone() {
        return phone;
    }

    public List<Entrance> getEntrances() {
        return entrances;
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

    public ParkingLotOccupancy getOccupancy() {
        return occupancy;
    }

    public List<ParkingOpeningHours> getOpeningHours() {
        return openingHours;
    }

    public List<String> getPaymentMethods() {
        return paymentMethods;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getWebsite() {
        return website;
    }

    public ParkingLotStatistics getStatistics() {
        return statistics;
    }

    public String getEmail() {
        return email;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    /**
     * This flag is a field of its own and is read independently of
     * ParkingLotAccessories.isCovered.
     */
    public boolean isCovered() {
        return covered;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public LatLng getPosition() {
        // Creates a new LatLng on each call from the stored latitude and longitude.
        return new LatLng(getLatitude(), getLongitude());
    }

    @Override
    public String getSnippet() {
        // No snippet is supplied to the clustering library, and getTitle below likewise returns
        // null.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
