package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The invented city of the stub server (stubs/server/data/city.json): cameras, traffic events,
 * travel times, and a public-transport timetable whose departures and vehicle positions are
 * worked out for the current time.
 */
class City {

    static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    final JsonObject data;
    final Map<String, JsonObject> stops = new LinkedHashMap<>();
    final Map<String, Route> routes = new LinkedHashMap<>();

    City(JsonObject data) {
        this.data = data;
        for (JsonElement stop : data.getAsJsonArray("stops")) {
            stops.put(stop.getAsJsonObject().get("stopId").getAsString(), stop.getAsJsonObject());
        }
        for (JsonElement route : data.getAsJsonArray("routes")) {
            Route r = new Route(route.getAsJsonObject());
            routes.put(r.id, r);
        }
    }

    JsonArray array(String name) {
        return data.getAsJsonArray(name);
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    /** Minutes since midnight, with the seconds as a fraction. */
    static double minuteOfDay(ZonedDateTime time) {
        return time.getHour() * 60 + time.getMinute() + time.getSecond() / 60.0;
    }

    /** A GeoJSON point: [lng, lat]. */
    static JsonObject point(double lat, double lng) {
        JsonObject position = new JsonObject();
        position.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(lng);
        coordinates.add(lat);
        position.add("coordinates", coordinates);
        return position;
    }

    /** One line of the timetable: its stops with their minutes from the first stop. */
    class Route {
        final JsonObject json;
        final String id;
        final List<JsonObject> stopList = new ArrayList<>();
        final List<Integer> offsets = new ArrayList<>();

        Route(JsonObject json) {
            this.json = json;
            this.id = json.get("routeId").getAsString();
            for (JsonElement stop : json.getAsJsonArray("stops")) {
                stopList.add(stops.get(stop.getAsJsonArray().get(0).getAsString()));
                offsets.add(stop.getAsJsonArray().get(1).getAsInt());
            }
        }

        String name() {
            return json.get("shortName").getAsString();
        }

        int duration() {
            return offsets.get(offsets.size() - 1);
        }

        /** Departures from the first stop, in minutes since midnight. */
        List<Integer> tripStarts() {
            List<Integer> starts = new ArrayList<>();
            int first = LocalTime.parse(json.get("first").getAsString()).toSecondOfDay() / 60;
            int last = LocalTime.parse(json.get("last").getAsString()).toSecondOfDay() / 60;
            for (int start = first; start <= last; start += json.get("headway").getAsInt()) {
                starts.add(start);
            }
            return starts;
        }

        JsonObject summary() {
            JsonObject route = new JsonObject();
            route.addProperty("longName", json.get("longName").getAsString());
            route.addProperty("shortName", name());
            return route;
        }

        String terminus() {
            return stopList.get(stopList.size() - 1).get("name").getAsString();
        }

        double lat(int stop) {
            return stopList.get(stop).get("lat").getAsDouble();
        }

        double lng(int stop) {
            return stopList.get(stop).get("lng").getAsDouble();
        }
    }

    /**
     * Where a vehicle is now: it shuttles along its route, out and back, `offset` minutes ahead of
     * a vehicle that left the first stop at midnight.
     */
    JsonObject vehicle(JsonObject vehicle, ZonedDateTime now) {
        Route route = routes.get(vehicle.get("routeId").getAsString());
        int duration = route.duration();
        double phase = (minuteOfDay(now) + vehicle.get("offset").getAsInt()) % (2 * duration);
        boolean forward = phase < duration;
        double along = forward ? phase : 2 * duration - phase;
        int segment = 0;
        while (segment < route.offsets.size() - 2 && route.offsets.get(segment + 1) <= along) segment++;
        int from = segment, to = segment + 1;
        double part = (along - route.offsets.get(from)) / (route.offsets.get(to) - route.offsets.get(from));
        double lat = route.lat(from) + (route.lat(to) - route.lat(from)) * part;
        double lng = route.lng(from) + (route.lng(to) - route.lng(from)) * part;
        double dLat = (route.lat(to) - route.lat(from)) * (forward ? 1 : -1);
        double dLng = (route.lng(to) - route.lng(from)) * Math.cos(Math.toRadians(lat)) * (forward ? 1 : -1);
        int bearing = (int) Math.round((Math.toDegrees(Math.atan2(dLng, dLat)) + 360) % 360);

        JsonObject json = new JsonObject();
        json.addProperty("vehicleId", vehicle.get("vehicleId").getAsString());
        json.addProperty("vehicleType", route.json.get("vehicleType").getAsString());
        json.add("position", point(lat, lng));
        json.addProperty("deviation", vehicle.get("deviation").getAsInt());
        json.addProperty("bearing", bearing);
        json.add("route", route.summary());
        return json;
    }

    /** The next departures at a stop (today or tomorrow), at most three a route, soonest first. */
    JsonArray departures(String stopId, ZonedDateTime now) {
        List<JsonObject> departures = new ArrayList<>();
        double minute = minuteOfDay(now);
        for (Route route : routes.values()) {
            for (int i = 0; i < route.stopList.size() - 1; i++) {
                if (!route.stopList.get(i).get("stopId").getAsString().equals(stopId)) continue;
                int found = 0;
                for (int day = 0; day < 2; day++) for (int start : route.tripStarts()) {
                    int time = day * 1440 + start + route.offsets.get(i);
                    if (time < minute || found == 3) continue;
                    found++;
                    JsonObject departure = new JsonObject();
                    departure.addProperty("scheduleTime", ISO.format(now.toLocalDate().atStartOfDay(now.getZone()).plusMinutes(time)));
                    departure.addProperty("routeShortName", route.name());
                    departure.addProperty("direction", route.terminus());
                    departure.addProperty("deviation", deviation(route));
                    departures.add(departure);
                }
            }
        }
        departures.sort((a, b) -> a.get("scheduleTime").getAsString().compareTo(b.get("scheduleTime").getAsString()));
        JsonArray array = new JsonArray();
        departures.forEach(array::add);
        return array;
    }

    /** A route runs as late as its first vehicle. */
    int deviation(Route route) {
        for (JsonElement vehicle : array("vehicles")) {
            if (vehicle.getAsJsonObject().get("routeId").getAsString().equals(route.id)) {
                return vehicle.getAsJsonObject().get("deviation").getAsInt();
            }
        }
        return 0;
    }

    JsonObject stop(JsonObject stop, ZonedDateTime now) {
        String stopId = stop.get("stopId").getAsString();
        JsonObject json = new JsonObject();
        json.addProperty("stopId", stopId);
        json.addProperty("name", stop.get("name").getAsString());
        json.add("position", point(stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()));
        json.add("departures", departures(stopId, now));
        JsonArray served = new JsonArray();
        for (Route route : routes.values()) {
            if (route.stopList.contains(stop)) served.add(route.summary());
        }
        json.add("routes", served);
        return json;
    }
}
