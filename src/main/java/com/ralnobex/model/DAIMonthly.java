/*
 * Holds twelve int values, one per calendar month, each read through its own getter.
 */
package com.ralnobex.model;

public class DAIMonthly {
    /**
     * No lookup by month index exists, so code that walks the year has to call the twelve getters
     * in calendar order.
     */
    private int january;
    private int february;
    private int march;
    private int april;
    private int may;
    private int june;
    private int july;
    private int august;
    private int september;
    private int october;
    private int november;
    private int december;

    /**
     * Getters are listed alphabetically, not in calendar order.
     */
    public int getApril() {
        return april;
    }

    public int getAugust() {
        return august;
    }

    public int getDecember() {
        return december;
    }

    public int getFebruary() {
        return february;
    }

    public int getJanuary() {
        return january;
    }

    public int getJuly() {
        return july;
    }

    public int getJune() {
        return june;
    }

    public int getMarch() {
        return march;
    }

    public int getMay() {
        return may;
    }

    public int getNovember() {
        return november;
    }

    public int getOctober() {
        return october;
    }

    public int getSeptember() {
        return september;
    }
}
