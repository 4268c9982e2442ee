/*
 * Read-only snapshot of one labelled int value with its timestamp.
 */
package com.ralnobex.model;

import org.joda.time.DateTime;

public class DAICurrent {
    private String label;
    private int value;
    private DateTime timestamp;

    public int getValue() {
        return value;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }
}
