/*
 * Reads and writes search settings and app state in the default SharedPreferences, one key per
 * value. Objects are stored as JSON strings through one Gson instance and parsed back on read,
 * while primitives are stored directly. The manager instance, the preferences handle and Gson are
 * static and created on first use. The context of whichever instance first reaches getPreferences
 * decides which preferences are opened.
 */
package com.ralnobex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ralnobex.model.LevelOfServiceFromObject;
import com.ralnobex.public_transport.crws.CrwsPlaces;

import java.util.Arrays;
import java.util.HashSet;

public class SharedPreferencesManager {

    /**
     * Created by the first getInstance call; later calls ignore their context argument.
     */
    private static SharedPreferencesManager instance = null;
    private static SharedPreferences preferences = null;
    private static Gson gson = null;

    private Context context;

    public SharedPreferencesManager(Context context) {
        this.context = context;
    }

    private Gson getGson() {
        if (gson == null) gson = new Gson();
        return gson;
    }

    public static SharedPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    public CrwsPlaces.CrwsObjectName getTransportFrom() {
        String value = getPreferences().getString("transport_from", "");
        // With nothing stored, the value is the empty string, for which Gson returns null, so
        // callers get null rather than an exception.
        return getGson().fromJson(value, CrwsPlaces.CrwsObjectName.class);
    }


    public boolean isTransportDeparture() {
        return getPreferences().getBoolean("transport_is_departure", true);
    }

    public String getLastSelectedBusLine() {
        return getPreferences().getString("last_selected_bus_line", null);
    }

    public LevelOfServiceFromObject getLevelOfService() {
        String value = getPreferences().getString("level_of_service", "");
        if (!value.isEmpty())
            return getGson().fromJson(value, LevelOfServiceFromObject.class);
        else
            return null;
    }

    public int getTransportMinTimeForTransfer() {
        // Returns -1 when the key has never been written.
        return getPreferences().getInt("transport_min_time_for_transfer", -1);
    }

    public boolean isTransportOnlyDirectConn() {
        return getPreferences().getBoolean("transport_only_direct_conn", false);
    }

    public long getLastDashboardDataTime() {
        return getPreferences().getLong("last_dashboard_data_time", 0);
    }

    public int getSearchBy(){
        return getPreferences().getInt("search_by", 0);
    }

    public long getTransportSearchTimeInMillis() {
        return getPreferences().getLong("transport_search_time_in_millis", 0);
    }

    public CrwsPlaces.CrwsObjectName getTransportTo() {
        String value = getPreferences().getString("transport_to", "");
        // Returns null when nothing is stored, the same as getTransportFrom.
        return getGson().fromJson(value, CrwsPlaces.CrwsObjectName.class);
    }

    /**
     * Stored as a JSON array of integers. For example, the set {2, 5} is saved as "[2,5]" and read
     * back as a set holding Integer 2 and 5, and the "[]" default yields an empty set.
     */
    public HashSet getTransportVehicles() {
        String value = getPreferences().getString("transport_vehicles", "[]");
        Integer[] vehicles = getGson().fromJson(value, Integer[].class);
        return new HashSet<>(Arrays.asList(vehicles));
    }


    public void setTransportFrom(CrwsPlaces.CrwsObjectName transportFrom) {
        // Serializes the whole object with Gson; getTransportFrom and getTransportTo read it back
        // into the same class.
        String value = getGson().toJson(transportFrom);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("transport_from", value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read in this process already sees the new value.
        editor.apply();
    }

    public void setTransportIsDeparture(boolean transportIsDeparture) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("transport_is_departure", transportIsDeparture);
        editor.apply();
    }

    public void setLastDashboardDataTime(long lastDashboardDataTime) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("last_dashboard_data_time", lastDashboardDataTime);
        editor.apply();
    }

    public void setLastSelectedBusLine(String lineName) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("last_selected_bus_line",  lineName);
        // Unlike the other setters, this uses commit, which writes to disk synchronously on the
        // calling thread before returning.
        editor.commit();
    }

    public void setLevelOfService(LevelOfServiceFromObject levelOfService) {
        // Storing null produces the JSON text null, which getLevelOfService parses back to null
        // because the string is not empty.
        String value = getGson().toJson(levelOfService);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("level_of_service", value);
        editor.apply();
    }

    public void setTransportMinTimeForTransfer(int transportMinTimeForTransfer) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("transport_min_time_for_transfer", transportMinTimeForTransfer);
        editor.apply();
    }

    public void setTransportOnlyDirectConn(boolean transportOnlyDirectConn) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("transport_only_direct_conn", transportOnlyDirectConn);
        editor.apply();
    }

    public void setSearchBy(int searchBy) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("search_by", searchBy);
        editor.apply();
    }

    public void setTransportSearchTimeInMillis(long transportSearchTimeInMillis) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("transport_search_time_in_millis", transportSearchTimeInMillis);
        editor.apply();
    }

    public void setTransportTo(CrwsPlaces.CrwsObjectName transportTo) {
        String value = getGson().toJson(transportTo);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("transport_to", value);
        editor.apply();
    }

    public void setTransportVehicles(HashSet<Integer> transportVehicles) {
        // The set becomes a JSON array that getTransportVehicles parses as Integer[].
        String value = getGson().toJson(transportVehicles);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("transport_vehicles", value);
        editor.apply();
    }

}
