/*
 * Represents one dashboard tile as a type code plus four display strings, and passes it between
 * Android components as a Parcelable. Two static helpers turn raw numbers into localized subtitle
 * text: level of service maps five exact codes to labels, while traffic information sorts a count
 * into four rising bands. writeToParcel and the Parcel constructor must keep the same field order,
 * type, title, value, unit, subtitle, because parcels are read back by position.
 */
package com.ralnobex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.ralnobex.zilina.R;

@Keep
public class DashboardTile implements Parcelable {
    // public constants

    public static final int TYPE_DAI = 0;
    /**
     * Tile type codes run from 0 to 17 without gaps and travel through parcels as plain ints, so
     * both sides must agree on the numbering.
     */
    public static final int TYPE_LEVEL_OF_SERVICE = 1;
    public static final int TYPE_PHARMACY = 2;
    public static final int TYPE_WEATHER = 3;
    public static final int TYPE_PEDESTRIAN_ZONES = 4;
    public static final int TYPE_PUBLIC_TRANSPORT = 5;
    public static final int TYPE_CLOSURES = 6;
    public static final int TYPE_TRAFFIC_INFORMATION = 7;
    public static final int TYPE_PARKING = 8;
    public static final int TYPE_CAMERAS = 9;
    public static final int TYPE_BUS_LINES = 10;
    public static final int TYPE_CITY_INFORMATION = 11;
    public static final int TYPE_ENVIRONMENT = 12;
    public static final int TYPE_SMART_BINS = 13;
    public static final int TYPE_AIR_QUALITY_HISTORY_MAP = 14;
    public static final int TYPE_PUBLIC_TRANSPORT_TICKET = 15;
    public static final int TYPE_PARKING_PAYMENT = 16;
    public static final int TYPE_FEEDBACK = 17;

    // private constants

    private static final int FREE_FLOW = 1;
    /**
     * Level-of-service codes from 1 to 5, matched exactly by getLevelOfServiceSubTitle.
     */
    private static final int STABLE_FLOW = 2;
    private static final int APPROACHING_UNSTABLE_FLOW = 3;
    private static final int UNSTABLE_FLOW = 4;
    private static final int BREAKDOWN_FLOW = 5;

    /**
     * Inclusive upper bounds of the traffic-information bands: 0 to 2, 3 to 6 and 7 to 10, with
     * everything above 10 in the last band.
     */
    private static final int PEACE_IN_THE_CITY = 2;
    private static final int BIT_BUSY_IN_THE_STREETS = 6;
    private static final int HOT_SPOT_AROUND = 10;
    private static final int LIKE_A_TANKODROME = 11;

    private int type;
    private String title;
    private String value;
    private String valueUnit;
    private String subTitle;

    /**
     * Stores all five values as given; none are checked or defaulted.
     */
    public DashboardTile(int type, String title, String value, String valueUnit, String subTitle) {
        this.type = type;
        this.title = title;
        this.value = value;
        this.valueUnit = valueUnit;
        this.subTitle = subTitle;
    }

    /**
     * Returns null for negative input and for any code outside 1 to 5, such as 0 or 6, so callers
     * get no subtitle rather than an exception.
     */
    public static String getLevelOfServiceSubTitle(Context context, int levelOfService) {
        if (levelOfService < 0) {
            return null;
        }
        switch (levelOfService) {
            case FREE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_free_flow);
            case STABLE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_stable_flow);
            case APPROACHING_UNSTABLE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_approaching_unstable_flow);
            case UNSTABLE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_unstable_flow);
            case BREAKDOWN_FLOW:
                return context.getString(R.string.dashboard_level_of_service_breakdown_flow);
        }
        return null;
    }

    /**
     * Bands are tested from lowest upward and the first matching bound wins; for example 5 fails
     * the test against 2 but passes against 6, giving the busy-streets text, while 12 passes none
     * and gets the last text. Negative input returns null.
     */
    public static String getTrafficInformationSubTitle(Context context, int trafficInformation) {
        if (trafficInformation < 0) {
            return null;
        }
        if (trafficInformation <= PEACE_IN_THE_CITY) {
            return context.getString(R.string.dashboard_traffic_information_peace_in_the_city);
        }
        if (trafficInformation <= BIT_BUSY_IN_THE_STREETS) {
            return context.getString(R.string.dashboard_traffic_information_bit_busy_in_the_streets);
        }
        if (trafficInformation <= HOT_SPOT_AROUND) {
            return context.getString(R.string.dashboard_traffic_information_hot_spot_around);
        }
        return context.getString(R.string.dashboard_traffic_information_like_a_tankodrome);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getValueUnit() {
        return valueUnit;
    }
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Accepts any int; it is not checked against the TYPE constants.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /**
     * The tile holds no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; a new field has to be added at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.type);
        parcel.writeString(this.title);
        parcel.writeString(this.value);
        parcel.writeString(this.valueUnit);
        parcel.writeString(this.subTitle);
    }

    /**
     * Used by Android to rebuild tiles from a parcel, delegating to the protected constructor.
     */
    public static final Parcelable.Creator<DashboardTile> CREATOR = new Parcelable.Creator<DashboardTile>() {
        @Override
        public DashboardTile createFromParcel(Parcel parcel) {
            return new DashboardTile(parcel);
        }

        @Override
        public DashboardTile[] newArray(int i) {
            // Returns an array of nulls of the requested size, as the Creator contract expects.
            return new DashboardTile[i];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch would shift strings
     * into the wrong fields.
     */
    protected DashboardTile(Parcel parcel) {
        this.type = parcel.readInt();
        this.title = parcel.readString();
        this.value = parcel.readString();
        this.valueUnit = parcel.readString();
        this.subTitle = parcel.readString();
    }
}
