/*
 * Holds one opening-hours entry for a parking lot: the days it covers, a day index and a time. The
 * static helpers render these values for display.
 */
package com.ralnobex.model;

import android.content.Context;

import com.ralnobex.zilina.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ParkingOpeningHours {

    /**
     * The pattern HH:mm gives 24-hour output, so 2:05 PM is formatted as "14:05".
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private List<String> days;
    private int dayIndex;
    private Date time;

    public List<String> getDays() {
        return days;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Only the seven capitalized English day names match; any other text returns "". A null day
     * throws NullPointerException from the String switch.
     */
    public static String localizeDay(Context context, String day) {
        switch (day) {
            case "Monday":
                return context.getString(R.string.monday);
            case "Tuesday":
                return context.getString(R.string.tuesday);
            case "Wednesday":
                return context.getString(R.string.wednesday);
            case "Thursday":
                return context.getString(R.string.thursday);
            case "Friday":
                return context.getString(R.string.friday);
            case "Saturday":
                return context.getString(R.string.saturday);
            case "Sunday":
                return context.getString(R.string.sunday);
        }
        return "";
    }

}
