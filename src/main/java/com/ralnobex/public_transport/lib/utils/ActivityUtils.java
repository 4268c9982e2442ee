/*
 * Passes one Parcelable back through an activity result: setResultParcelable stores it in a new
 * Intent under a class-derived key, and getParcelable reads it back from that key.
 */
package com.ralnobex.public_transport.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public class ActivityUtils {
    private final static String parcelableExtraKey = ActivityUtils.class.getName() + ".ACTIVITY_RESULT_PARCELABLE";

    public static <T extends Parcelable> T getParcelable(Intent data) {
        // A null Intent yields null instead of throwing.
        return data != null ? data.getParcelableExtra(parcelableExtraKey) : null;
    }

    public static void setResultParcelable(Activity activity, int resultCode, Parcelable parcelable) {
        Intent data = new Intent();
        data.putExtra(parcelableExtraKey, parcelable);
        activity.setResult(resultCode, data);
    }
}
