package com.ralnobex.model;

import org.joda.time.c_2;

/**
 * One history point: an int value with its c_2 date.
 */
public class BinHistory {
    private c_2 date;
    private int value;

    public int getValue() {
        return value;
    }

    public c_2 getDate() {
        return date;
    }
}
