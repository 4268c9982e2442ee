package com.ralnobex.public_transport.lib.utils;

public class StringUtils {

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
