package com.ralnobex.public_transport.lib.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class TimeAndDistanceUtils {
    public static final DateTime zeroInterval = new DateTime(0, DateTimeZone.UTC);

    static {
        new DateTime(Long.MAX_VALUE, DateTimeZone.UTC);
        new LocalDate(0, DateTimeZone.UTC);
    }
}
