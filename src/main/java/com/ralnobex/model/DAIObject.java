/*
 * Groups current, daily, monthly and yearly values; any part may be null, as no constructor or
 * setter here assigns them.
 */
package com.ralnobex.model;

public class DAIObject {
    private DAICurrent current;
    private DAIDaily daily;
    private DAIMonthly monthly;
    private DAIYearly yearly;

    public DAICurrent getCurrent() {
        return current;
    }

    public DAIDaily getDaily() {
        return daily;
    }

    public DAIMonthly getMonthly() {
        return monthly;
    }

    public DAIYearly getYearly() {
        return yearly;
    }
}
