package com.google.firebase.k;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for a piece of the heartbeat library that no registry serves under this name: the
 * heartbeat storage, keeping in SharedPreferences the day each SDK's heartbeat, and the global
 * one, was last sent.
 */
public class g_2 {

    private static final String GLOBAL = "global";
    private static g_2 instance;

    private final SharedPreferences preferences;

    private g_2(Context context) {
        preferences = context.getSharedPreferences("heartbeat_storage", Context.MODE_PRIVATE);
    }

    public static synchronized g_2 a(Context context) {
        if (instance == null) {
            instance = new g_2(context);
        }
        return instance;
    }

    /**
     * True when the SDK's heartbeat was not yet sent on the day of millis; that day is then kept
     * as its last-sent day.
     */
    synchronized boolean d(String sdkName, long millis) {
        return sendOncePerDay(sdkName, millis);
    }

    /**
     * The same for the global heartbeat.
     */
    synchronized boolean c(long millis) {
        return sendOncePerDay(GLOBAL, millis);
    }

    private boolean sendOncePerDay(String key, long millis) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
        if (day.equals(preferences.getString(key, null))) {
            return false;
        }
        preferences.edit().putString(key, day).apply();
        return true;
    }
}
