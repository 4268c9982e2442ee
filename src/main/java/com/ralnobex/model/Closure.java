/*
 * Extends the shared id, time span, title and description with a category, a location, a path of
 * points and detour routes, and can be built from a TrafficEvent.
 */
package com.ralnobex.model;

import java.util.List;

import org.joda.time.DateTime;

public class Closure extends ClosureRoadworkTrafficInfo {
    private String category;
    private String location;
    private List<Point> points;
    private List<Detour> detours;

    public Closure(String id, DateTime from, DateTime to, String title, String description, String category,
            String location, List<Point> points, List<Detour> detours) {
        super(id, from, to, title, description);
        this.category = category;
        this.location = location;
        this.points = points;
        this.detours = detours;
    }

    /**
     * The event's first endpoint becomes the category and its second endpoint the location; the
     * points and detours lists are passed on by reference, not copied.
     */
    public static Closure fromTrafficEvent(TrafficEvent e) {
        return new Closure(e.getId(), e.getFrom(), e.getTo(), e.getTitle(), e.getDescription(), e.getEndpoint1(),
                e.getEndpoint2(), e.getPoints(), e.getDetours());
    }

    public String getCategory() {
        return category;
    }

    public String getLocation() {
        return location;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Detour> getDetours() {
        return detours;
    }
}
