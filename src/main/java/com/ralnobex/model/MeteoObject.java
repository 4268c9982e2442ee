/*
 * Holds one weather reading at a coordinate: temperature, precipitation text, humidity, wind speed
 * and direction, and a snowing flag. All of these are exposed only through getters.
 */
package com.ralnobex.model;

public class MeteoObject {

    private float temperature;
    private double latitude;
    private double longitude;
    private String precipitation;
    private int humidity;
    private float windSpeed;
    private int windDirection;
    private boolean snowing;

    public float getTemperature() {
        return temperature;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public int getHumidity() {
        return humidity;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public boolean isSnowing() {
        return snowing;
    }

    /**
     * Returns true only for non-null, non-empty text other than "No" and "Unknown". For example,
     * "Rain" gives true, while "" or "No" gives false. The comparison is case-sensitive, so "no"
     * counts as precipitation.
     */
    public boolean hasPrecipitation() {
        return getPrecipitation() != null &&
               getPrecipitation().length() > 0 &&
               !getPrecipitation().equals("No") &&
               !getPrecipitation().equals("Unknown");
    }
}
