package com.ralnobex.public_transport.crws;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The value formats of the CRWS protocol.
 */
public class CrwsUtils {
    /**
     * Date and time as sent and received, for example "5.3.2024 7:05".
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("d.M.yyyy H:mm");

    /**
     * Languages by their protocol id (the index).
     */
    private static final List<String> LANGUAGES = Arrays.asList("cs", "en", "de", "sk", "tr");

    /**
     * @param language An ISO 639 language code; an unknown one gets English.
     */
    public static int getLangId(String language) {
        int id = LANGUAGES.indexOf(language);
        return id >= 0 ? id : LANGUAGES.indexOf("en");
    }

    /**
     * A time without zone is read as local time. An empty text gives null.
     */
    public static DateTime parseDateTime(String text) {
        return TextUtils.isEmpty(text) ? null : DATE_TIME_FORMAT.parseDateTime(text);
    }

    /**
     * Prints the fields as they stand, in the value's own zone.
     */
    public static String formatDateTime(DateTime dateTime) {
        return DATE_TIME_FORMAT.print(dateTime);
    }

    /**
     * A time of day in a timetable, "H:mm". Hours past 23 stand for the following days.
     */
    public static Period parseTime(String text) {
        String[] parts = text.split(":");
        return new Period(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
    }

    /**
     * The server sends RGB; an Android colour also carries the alpha, here opaque.
     */
    public static int convertColor(int rgb) {
        return 0xFF000000 | rgb;
    }

    /**
     * The type and the numbers that are given, for example "Bus 12".
     */
    public static String formatTrainName(String type, String num1, String num2) {
        StringBuilder name = new StringBuilder(type);
        for (String num : new String[]{num1, num2}) {
            if (!TextUtils.isEmpty(num))
                name.append(name.length() > 0 ? " " : "").append(num);
        }
        return name.toString();
    }
}
