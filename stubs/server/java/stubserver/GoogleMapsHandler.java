/*
 * Stands in for the Google Maps web services the journey planner calls (GoogleApi, setting
 * "google.maps.api.url"): place/queryautocomplete/json gives predictions from the places in
 * data/google-places.json whose text holds the input, nearest first; directions/json gives a route
 * between two places (or "lat,lng" points) whose distance is the straight-line distance and whose
 * duration comes from the speed of the mode, with bounds and the encoded two-point polyline.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class GoogleMapsHandler implements StubServer.Handler {
    static class Place { String name, address; double lat, lng; String description() { return name + ", " + address; } }
    static class Places { Map<String, Double> speeds; List<Place> places; }

    private final Places data;

    GoogleMapsHandler(JsonObject places) {
        data = StubServer.GSON.fromJson(places, Places.class);
    }

    @Override
    public void handle(StubServer.Request request, StubServer.Response response) {
        Map<String, String> q = request.query;
        String path = request.path;
        if (path.endsWith("/place/queryautocomplete/json")) {
            response.json(200, predictions(q.getOrDefault("input", ""), q.get("location")));
        } else if (path.endsWith("/directions/json")) {
            response.json(200, directions(q.get("origin"), q.get("destination"), q.getOrDefault("mode", "driving")));
        } else {
            response.error(404, "not found");
        }
    }

    private JsonObject predictions(String input, String location) {
        List<Place> found = new ArrayList<>();
        for (Place p : data.places) if (p.description().toLowerCase().contains(input.toLowerCase())) found.add(p);
        if (location != null) {
            double[] at = CrwsHandler.coords(location);
            found.sort(Comparator.comparingDouble(p -> CrwsHandler.metres(p.lat, p.lng, at[0], at[1])));
        }
        List<Object> predictions = new ArrayList<>();
        for (Place p : found) predictions.add(CrwsHandler.obj("description", p.description()));
        return CrwsHandler.obj("predictions", predictions);
    }

    /** A place by its description or name, or a "lat,lng" point named after the nearest place. */
    private Place place(String text) {
        if (text == null) return null;
        if (text.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")) {
            double[] c = CrwsHandler.coords(text);
            Place point = new Place();
            point.lat = c[0];
            point.lng = c[1];
            point.name = text.trim();
            point.address = data.places.stream().min(Comparator.comparingDouble(p -> CrwsHandler.metres(p.lat, p.lng, c[0], c[1])))
                    .get().address;
            return point;
        }
        for (Place p : data.places) if (p.description().equalsIgnoreCase(text) || p.name.equalsIgnoreCase(text)) return p;
        return null;
    }

    private JsonObject directions(String origin, String destination, String mode) {
        Place from = place(origin), to = place(destination);
        Double speed = data.speeds.get(mode);
        if (from == null || to == null || speed == null) return CrwsHandler.obj("routes", List.of());
        long metres = Math.round(CrwsHandler.metres(from.lat, from.lng, to.lat, to.lng));
        long seconds = Math.round(metres / (speed / 3.6));
        JsonObject leg = CrwsHandler.obj("start_address", from.description(), "end_address", to.description(),
                "start_location", latLng(from.lat, from.lng), "end_location", latLng(to.lat, to.lng),
                "distance", CrwsHandler.obj("value", metres), "duration", CrwsHandler.obj("value", seconds));
        JsonObject route = CrwsHandler.obj("legs", List.of(leg), "summary", from.name + " - " + to.name,
                "bounds", CrwsHandler.obj("northeast", latLng(Math.max(from.lat, to.lat), Math.max(from.lng, to.lng)),
                        "southwest", latLng(Math.min(from.lat, to.lat), Math.min(from.lng, to.lng))),
                "overview_polyline", CrwsHandler.obj("points", encode(e5(from.lat), e5(from.lng),
                        e5(to.lat) - e5(from.lat), e5(to.lng) - e5(from.lng))));
        return CrwsHandler.obj("routes", List.of(route));
    }

    private static JsonObject latLng(double lat, double lng) {
        return CrwsHandler.obj("lat", lat, "lng", lng);
    }

    private static long e5(double degrees) {
        return Math.round(degrees * 1e5);
    }

    /** The first point and the offsets to the next ones, in 1e-5 degrees, in Google's encoded polyline format. */
    private static String encode(long... values) {
        StringBuilder out = new StringBuilder();
        for (long e : values) {
            e = e < 0 ? ~(e << 1) : e << 1;
            while (e >= 0x20) {
                out.append((char) ((0x20 | (e & 0x1f)) + 63));
                e >>= 5;
            }
            out.append((char) (e + 63));
        }
        return out.toString();
    }
}
