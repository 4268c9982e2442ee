/*
 * Read-only holder of nine double sensor values for one location: air temperature, humidity, CO2,
 * pressure, light intensity, noise level and three particulate sizes. Nothing here sets the
 * fields, so a reading the object was built without stays 0.0 and cannot be told apart from a real
 * zero.
 */
package com.ralnobex.model;

/**
 * Sensor readings of one Environment location.
 */
public class EnvironmentData {
    private double airTemperature;
    private double airHumidity;
    private double airCo2;
    private double airPressure;
    private double lightIntensity;
    private double noiseLevel;
    private double airPm1;
    private double airPm10;
    private double airPm25;

    public double getAirTemperature() {
        return airTemperature;
    }

    public double getAirHumidity() {
        return airHumidity;
    }

    public double getAirCo2() {
        return airCo2;
    }

    public double getAirPressure() {
        return airPressure;
    }

    public double getLightIntensity() {
        return lightIntensity;
    }

    public double getNoiseLevel() {
        return noiseLevel;
    }

    public double getAirPm1() {
        return airPm1;
    }

    public double getAirPm10() {
        return airPm10;
    }

    public double getAirPm25() {
        return airPm25;
    }
}
