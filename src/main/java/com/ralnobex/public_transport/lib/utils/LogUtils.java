/*
 * Thin wrappers over android.util.Log at the info, debug, warning and error levels, passing tag
 * and message unchanged; only error takes a throwable.
 */
package com.ralnobex.public_transport.lib.utils;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
