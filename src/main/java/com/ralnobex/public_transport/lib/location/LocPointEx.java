/*
 * Pairs a point with an accuracy, and takes its validity from the point alone.
 */
package com.ralnobex.public_transport.lib.location;

/**
 * A position fix: the point and its accuracy in metres.
 */
public class LocPointEx {
    /**
     * The accuracy is NaN, but isValid still checks only the point.
     */
    public static final LocPointEx INVALID = new LocPointEx(LocPoint.INVALID, Float.NaN);

    private final LocPoint locPoint;
    private final float accuracy;

    public LocPointEx(LocPoint locPoint, float accuracy) {
        this.locPoint = locPoint;
        this.accuracy = accuracy;
    }

    public boolean isValid() {
        return locPoint.isValid();
    }

    public float getAccuracy() {
        return accuracy;
    }

    public LocPoint getLocPoint() {
        return locPoint;
    }
}
