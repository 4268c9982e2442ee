package com.ralnobex.public_transport.lib.utils;

import org.joda.time.b_2;
import org.joda.time.c_2;
import org.joda.time.g_2;

public class TimeAndDistanceUtils {
    public static final c_2 zeroInterval = new c_2(0, g_2.e);

    static {
        new c_2(Long.MAX_VALUE, g_2.e);
        new b_2(0, g_2.e);
    }
}
