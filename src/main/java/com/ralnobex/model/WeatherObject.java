/*
 * Holds four meteo entries in fixed slots, first to fourth, exposed only through getters. No
 * constructor or setter here assigns them, so any slot that is not set reads as null.
 */
package com.ralnobex.model;

public class WeatherObject {

    private MeteoObject firstMeteo;
    private MeteoObject secondMeteo;
    private MeteoObject thirdMeteo;
    private MeteoObject fourthMeteo;

    public MeteoObject getThirdMeteo() {
        return thirdMeteo;
    }

    public MeteoObject getFirstMeteo() {
        return firstMeteo;
    }

    public MeteoObject getSecondMeteo() {
        return secondMeteo;
    }

    public MeteoObject getFourthMeteo() {
        return fourthMeteo;
    }
}
