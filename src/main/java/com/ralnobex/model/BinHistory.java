package com.ralnobex.model;

import org.joda.time.DateTime;

/**
 * One history point: an int value with its DateTime date.
 */
public class BinHistory {
    private DateTime date;
    private int value;

    public int getValue() {
        return value;
    }

    public DateTime getDate() {
        return date;
    }
}
