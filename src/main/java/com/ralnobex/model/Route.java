/*
 * Holds one computed route between two map points: name, description, origin, destination,
 * viewport bounds, integer duration and distance, a summary and an encoded polyline string. It has
 * no setters and is Parcelable, so it can be passed between Android components. writeToParcel and
 * the Parcel constructor must use the same field order, and equals and hashCode cover all nine
 * fields.
 */
package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Route implements Parcelable {

    private String name;
    private String description;
    private LatLng origin;
    private LatLng destination;
    private LatLngBounds bounds;
    private int duration;
    private int distance;
    private String summary;
    private String polyline;

    public Route(String name, String description, LatLng origin, LatLng destination, LatLngBounds bounds, int duration, int distance, String summary, String polyline) {
        this.name = name;
        this.description = description;
        this.origin = origin;
        this.destination = destination;
        this.bounds = bounds;
        this.duration = duration;
        this.distance = distance;
        this.summary = summary;
        this.polyline = polyline;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getDuration() {
        return duration;
    }

    public int getDistance() {
        return distance;
    }

    public String getDescription() {
        return description;
    }

    public LatLng getDestination() {
        return destination;
    }

    /**
     * Compares the two ints first, then each reference field with equals. Two nulls count as
     * equal, and a null against a non-null counts as different. Because getClass is compared, a
     * subclass instance never equals a plain Route.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Route route = (Route) o;

        if (duration != route.duration) return false;
        if (distance != route.distance) return false;
        if (name != null ? !name.equals(route.name) : route.name != null) return false;
        if (description != null ? !description.equals(route.description) : route.description != null)
            return false;
        if (origin != null ? !origin.equals(route.origin) : route.origin != null) return false;
        if (destination != null ? !destination.equals(route.destination) : route.destination != null)
            return false;
        if (bounds != null ? !bounds.equals(route.bounds) : route.bounds != null) return false;
        if (summary != null ? !summary.equals(route.summary) : route.summary != null) return false;
        return polyline != null ? polyline.equals(route.polyline) : route.polyline == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in a fixed order with multiplier 31, so equal routes
        // hash equally; a null field adds 0. Example: with every reference field null, duration 2
        // and distance 3, the steps give 2, then 31*2+3=65, then 65*31=2015, then 2015*31=62465.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (origin != null ? origin.hashCode() : 0);
        result = 31 * result + (destination != null ? destination.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + duration;
        result = 31 * result + distance;
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (polyline != null ? polyline.hashCode() : 0);
        return result;
    }

    public String getSummary() {
        return summary;
    }

    public String getName() {
        return name;
    }

    public LatLng getOrigin() {
        return origin;
    }

    public String getPolyline() {
        return polyline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        // writeValue records each value's type and also handles null, so readValue can rebuild the
        // LatLng and LatLngBounds values or return null.
        dest.writeValue(this.origin);
        dest.writeValue(this.destination);
        dest.writeValue(this.bounds);
        dest.writeInt(this.duration);
        dest.writeInt(this.distance);
        dest.writeString(this.summary);
        dest.writeString(this.polyline);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Swapping two reads of the
     * same type, such as duration and distance, would silently mix the values.
     */
    protected Route(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.origin = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.destination = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.bounds = (LatLngBounds) in.readValue(LatLngBounds.class.getClassLoader());
        this.duration = in.readInt();
        this.distance = in.readInt();
        this.summary = in.readString();
        this.polyline = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild Route objects, and arrays of them,
     * from a Parcel.
     */
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
