package com.ralnobex.model;

import org.joda.time.c_2;

/**
 * One labelled value with its timestamp; there are no setters.
 */
public class DAICurrent {
    private String label;
    private int value;
    private c_2 timestamp;

    public int getValue() {
        return value;
    }

    public c_2 getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }
}
