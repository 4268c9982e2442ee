/*
 * A roadwork with an optional single map position, created directly or converted from a
 * TrafficEvent. The id, time range, title and description are passed to the parent
 * ClosureRoadworkTrafficInfo.
 */
package com.ralnobex.model;

import java.util.List;

import org.joda.time.DateTime;

public class Roadwork extends ClosureRoadworkTrafficInfo {

    private double latitude;
    private double longitude;

    public Roadwork(String id, DateTime from, DateTime to, String title, String description, double latitude, double longitude) {
        super(id, from, to, title, description);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public static Roadwork fromTrafficEvent(TrafficEvent trafficEvent) {

        // Double.MIN_VALUE, the smallest positive double rather than a negative number, stays as
        // both coordinates when points is null, empty or has several entries. A line event with 10
        // points therefore gets no position.
        double lat = Double.MIN_VALUE;
        double lng = Double.MIN_VALUE;

        /*
         * The position is used only when the event has exactly one point.
         */
        List<Point> points = trafficEvent.getPoints();
        if (points != null && points.size() == 1) {
            lat = points.get(0).getLatitude();
            lng = points.get(0).getLongitude();
        }

        Roadwork roadwork = new Roadwork(
                trafficEvent.getId(),
                trafficEvent.getFrom(),
                trafficEvent.getTo(),
                trafficEvent.getTitle(),
                trafficEvent.getDescription(),
                lat,
                lng
        );

        return roadwork;
    }
}
