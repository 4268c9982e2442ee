/*
 * Represents one service level together with its list of travel times, built either from a JSON
 * object or from an Android Parcel. The JSON constructor walks the "travelTimes" array and builds
 * one LevelOfServiceTimeObject per entry. writeToParcel and the Parcel constructor must keep the
 * same field order so that CREATOR can rebuild an instance passed between components.
 */
package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class LevelOfServiceObject implements Parcelable {

    private int level;
    private List<LevelOfServiceTimeObject> travelTimes = null;


    public int getLevel() {
        return level;
    }


    public List<LevelOfServiceTimeObject> getTravelTimes() {
        return travelTimes;
    }

    public LevelOfServiceObject() {}

    // both arguments are stored
    public LevelOfServiceObject(int level, List<LevelOfServiceTimeObject> travelTimes) {
        this.level = level;
        this.travelTimes = travelTimes;
    }

    /**
     * Each element of "travelTimes" must be a JSON object, because getAsJsonObject is called on
     * it. An empty array gives an empty list, not null, and entries keep their array order.
     */
    public LevelOfServiceObject(JsonObject jsonObj) {
        this.level = JsonUtils.getInt(jsonObj, "level");

        List<LevelOfServiceTimeObject> travelTimes = new ArrayList<>();
        JsonArray travelTimesJsonArray = JsonUtils.getJsonArray(jsonObj, "travelTimes");
        for (int i = 0; i < travelTimesJsonArray.size(); i++) {
            LevelOfServiceTimeObject travelTime = new LevelOfServiceTimeObject(travelTimesJsonArray.get(i).getAsJsonObject());
            travelTimes.add(travelTime);
        }
        this.travelTimes = travelTimes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Level is written first and the list second, which is the exact order the Parcel
        // constructor reads them back.
        dest.writeInt(this.level);
        dest.writeList(this.travelTimes);
    }

    protected LevelOfServiceObject(Parcel in) {
        this.level = in.readInt();
        this.travelTimes = new ArrayList<LevelOfServiceTimeObject>();
        // readList fills the fresh list. The class loader of LevelOfServiceTimeObject lets the
        // Parcel resolve the element class, which is written as Serializable because it is not
        // Parcelable.
        in.readList(this.travelTimes, LevelOfServiceTimeObject.class.getClassLoader());
    }

    public static final Parcelable.Creator<LevelOfServiceObject> CREATOR = new Parcelable.Creator<LevelOfServiceObject>() {
        @Override
        public LevelOfServiceObject createFromParcel(Parcel source) {
            return new LevelOfServiceObject(source);
        }

        @Override
        public LevelOfServiceObject[] newArray(int size) {
            return new LevelOfServiceObject[size];
        }
    };
}
