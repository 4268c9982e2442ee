/*
 * Read-only holder of seven float values, one for each weekday from Monday to Sunday. Nothing here
 * sets the fields, so a day left unset reads 0.0.
 */
package com.ralnobex.model;

/**
 * DAI values of the days of the week.
 */
public class DAIDaily {
    private float monday;
    private float tuesday;
    private float wednesday;
    private float thursday;
    private float friday;
    private float saturday;
    private float sunday;

    public float getMonday() {
        return monday;
    }

    public float getTuesday() {
        return tuesday;
    }

    public float getWednesday() {
        return wednesday;
    }

    public float getThursday() {
        return thursday;
    }

    public float getFriday() {
        return friday;
    }

    public float getSaturday() {
        return saturday;
    }

    public float getSunday() {
        return sunday;
    }
}
