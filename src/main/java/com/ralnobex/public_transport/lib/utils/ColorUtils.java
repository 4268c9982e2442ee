/*
 * Formats a color as #RRGGBB without alpha, e.g. 0xFF00FF80 gives "#00FF80".
 */
package com.ralnobex.public_transport.lib.utils;

public class ColorUtils {
    public static String toHexString(int color) {
        return "#" + String.format("%06X", (0xFFFFFF & color));
    }
}
