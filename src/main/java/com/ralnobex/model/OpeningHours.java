/*
 * Read-only holder of seven opening-hours strings, one for each weekday from Monday to Sunday. The
 * text is returned as stored, with no time parsing, and a day left unset stays null.
 */
package com.ralnobex.model;

/**
 * Opening hours text of each day of the week.
 */
public class OpeningHours {
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;

    public String getMonday() {
        return monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public String getFriday() {
        return friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }
}
