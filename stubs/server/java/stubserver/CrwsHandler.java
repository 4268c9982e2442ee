/*
 * Stands in for the CRWS timetable service of the journey planner (read at CrwsParam.getBaseUrl,
 * setting "crws.url"): answers api/TR_Izmir/timetableObjects, pointToGlobalListItem,
 * globalListItems, connections[/{handle}[/{connId}[/{trainIndex}]]] and delays from the small
 * timetable in data/crws-timetable.json. Connections are searched over that timetable (direct and
 * with one change, walking between stops up to 400 m apart); a search is kept under its handle for
 * paging and detail. Rejected searches set the bits of "result"; requests that can't be answered
 * get the exceptionCode/exceptionMessage envelope.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CrwsHandler implements StubServer.Handler {
    /** The date/time and time texts CrwsUtils reads and writes. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("d.M.yyyy H:mm");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");
    private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final int PAGE = 6, CHANGE_MINUTES = 2, WALK_METRES = 400, NEAR_METRES = 2000;
    private static final double WALK_METRES_PER_MINUTE = 80;

    static class Stop { int id; String name; double lat, lng; }
    static class Line { int id, kind, every, delay; String num, type, typeName, color, agency, first, last; int[] stops, minutes; }
    static class Timetable { List<Stop> stops; List<Line> lines; }

    /** One run of a line on one day, in one direction. */
    static class Trip {
        final Line line; final boolean back; final LocalDateTime start;
        Trip(Line line, boolean back, LocalDateTime start) { this.line = line; this.back = back; this.start = start; }
        int size() { return line.stops.length; }
        int stop(int i) { return line.stops[back ? size() - 1 - i : i]; }
        LocalDateTime at(int i) {
            int n = size() - 1;
            return start.plusMinutes(back ? line.minutes[n] - line.minutes[n - i] : line.minutes[i]);
        }
        int indexOf(int stopId) {
            for (int i = 0; i < size(); i++) if (stop(i) == stopId) return i;
            return -1;
        }
        /** The delayQuery label naming this run. */
        String label() { return line.id + "|" + (back ? 1 : 0) + "|" + start.format(LABEL); }
    }

    /** A part of a connection ridden on one trip, after walking {@code walk} metres. */
    static class Leg {
        final Trip trip; final int from, to, walk;
        Leg(Trip trip, int from, int to, int walk) { this.trip = trip; this.from = from; this.to = to; this.walk = walk; }
    }

    static class Connection {
        final List<Leg> legs;
        Connection(Leg... legs) { this.legs = Arrays.asList(legs); }
        LocalDateTime dep() { return legs.get(0).trip.at(legs.get(0).from); }
        LocalDateTime arr() { Leg l = legs.get(legs.size() - 1); return l.trip.at(l.to); }
    }

    private final Timetable data;
    private final Map<Integer, Stop> stopsById = new HashMap<>();
    /** The connections of each search; its handle is the index + 1. */
    private final List<List<Connection>> searches = new ArrayList<>();

    CrwsHandler(JsonObject timetable) {
        data = StubServer.GSON.fromJson(timetable, Timetable.class);
        for (Stop s : data.stops) stopsById.put(s.id, s);
    }

    @Override
    public void handle(StubServer.Request request, StubServer.Response response) {
        Map<String, String> q = request.query;
        String path = request.path;
        int at = path.indexOf("/api/TR_Izmir/");
        String[] seg = at < 0 ? new String[0] : path.substring(at + 14).split("/");
        JsonObject reply;
        try {
            reply = answer(seg, q);
        } catch (RuntimeException e) {
            reply = error("BadRequest", "Request not understood: " + e.getMessage());
        }
        response.json(reply.has("exceptionCode") ? 500 : 200, reply);
    }

    private JsonObject answer(String[] seg, Map<String, String> q) {
        switch (seg.length == 0 ? "" : seg[0]) {
            case "timetableObjects": {
                List<Object> found = new ArrayList<>();
                for (Stop s : byName(q.get("mask"), null, Integer.parseInt(q.getOrDefault("maxCount", "10")))) {
                    found.add(obj("item", item(s), "coorX", s.lat, "coorY", s.lng, "lines", linesOf(s.id),
                            "trTypeId", kindsOf(s.id), "stCount", 1));
                }
                return obj("data", found);
            }
            case "globalListItems": {
                String[] mask = q.get("mask").split("§loc:");
                double[] loc = mask.length > 1 ? coords(mask[1].replace(";", " ")) : null;
                List<Object> found = new ArrayList<>();
                for (Stop s : byName(mask[0].trim(), loc, Integer.parseInt(q.getOrDefault("maxCount", "20")))) found.add(item(s));
                return obj("data", found);
            }
            case "pointToGlobalListItem": {
                Stop s = nearest(Double.parseDouble(q.get("coorX")), Double.parseDouble(q.get("coorY")));
                return s == null ? new JsonObject() : obj("data", item(s));
            }
            case "connections":
                if (seg.length == 1) return search(q);
                return fromSearch(seg, q);
            case "delays":
                return delay(q.get("delayQuery"));
            default:
                return error("NotFound", "Unknown request " + String.join("/", seg));
        }
    }

    // --- stops

    private List<Stop> byName(String text, double[] loc, int max) {
        String t = text == null ? "" : text.toLowerCase();
        List<Stop> found = new ArrayList<>();
        for (Stop s : data.stops) {
            String n = s.name.toLowerCase();
            if (n.startsWith(t) || n.contains(" " + t)) found.add(s);
        }
        found.sort(loc == null ? Comparator.comparing((Stop s) -> s.name)
                : Comparator.comparingDouble((Stop s) -> metres(s.lat, s.lng, loc[0], loc[1])));
        return found.subList(0, Math.min(max, found.size()));
    }

    private Stop nearest(double lat, double lng) {
        Stop best = null;
        for (Stop s : data.stops) {
            if (metres(s.lat, s.lng, lat, lng) <= NEAR_METRES
                    && (best == null || metres(s.lat, s.lng, lat, lng) < metres(best.lat, best.lng, lat, lng))) best = s;
        }
        return best;
    }

    /** Resolves a place the app sends: "!name" (not exact), "name" or "loc: lat lng". Returns the stop id or -1 (no such name), -2 (name not unique), -3 (no stop near). */
    private int resolve(String place) {
        if (place.startsWith("loc:")) {
            double[] c = coords(place.substring(4));
            Stop s = nearest(c[0], c[1]);
            return s == null ? -3 : s.id;
        }
        String name = place.startsWith("!") ? place.substring(1) : place;
        int found = -1;
        for (Stop s : data.stops) {
            if (s.name.equalsIgnoreCase(name)) return s.id;
            if (s.name.toLowerCase().startsWith(name.toLowerCase())) found = found == -1 ? s.id : -2;
        }
        return found;
    }

    private JsonObject item(Stop s) {
        return obj("listId", 1, "item", s.id, "name", s.name, "coorX", s.lat, "coorY", s.lng);
    }

    private String linesOf(int stopId) {
        List<String> nums = new ArrayList<>();
        for (Line l : data.lines) for (int id : l.stops) if (id == stopId) nums.add(l.num);
        return String.join(", ", nums);
    }

    private Set<Integer> kindsOf(int stopId) {
        Set<Integer> kinds = new HashSet<>();
        for (Line l : data.lines) for (int id : l.stops) if (id == stopId) kinds.add(l.kind);
        return kinds;
    }

    // --- connection search

    private JsonObject search(Map<String, String> q) {
        int from = resolve(q.get("from")), to = resolve(q.get("to"));
        int result = (from == -1 ? 0x20 : from == -2 ? 0x40 : from == -3 ? 0x100 : 0)
                | (to == -1 ? 0x400 : to == -2 ? 0x800 : to == -3 ? 0x2000 : 0);
        if (result == 0 && from == to) result = 0x10;
        LocalDateTime time = q.containsKey("dateTime") ? LocalDateTime.parse(q.get("dateTime"), DATE_TIME)
                : LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        boolean departure = !"false".equals(q.get("isDep"));
        Set<Integer> kinds = new HashSet<>();
        if (q.containsKey("trTypeId")) for (String k : q.get("trTypeId").split(",")) kinds.add(Integer.parseInt(k));
        List<Connection> all = result != 0 ? new ArrayList<>() : connections(from, to, time.toLocalDate(),
                Integer.parseInt(q.getOrDefault("maxChange", "-1")), Integer.parseInt(q.getOrDefault("minTime", "-1")), kinds);
        int start = 0;
        while (start < all.size() && (departure ? all.get(start).dep().isBefore(time) : !all.get(start).arr().isAfter(time))) start++;
        if (!departure) start = Math.max(0, start - PAGE);
        if (result == 0 && start == all.size()) result = 1;
        int handle = 0;
        if (result == 0) {
            synchronized (searches) {
                searches.add(all);
                handle = searches.size();
            }
        }
        JsonObject reply = obj("combId", "TR_Izmir", "result", result, "handle", handle,
                "connInfo", page(handle, all, start, start + PAGE));
        if (result == 0) {
            reply.add("fromObjects", StubServer.GSON.toJsonTree(List.of(objects(from))));
            reply.add("toObjects", StubServer.GSON.toJsonTree(List.of(objects(to))));
        }
        return reply;
    }

    private JsonObject objects(int stopId) {
        Stop s = stopsById.get(stopId);
        return obj("masks", List.of(item(s)), "timetableObject", obj("item", item(s), "coorX", s.lat, "coorY", s.lng));
    }

    /** Every connection over the day before, the day and the day after, direct or with one change, that no other beats (leaving no earlier and arriving no later), by departure. */
    private List<Connection> connections(int from, int to, LocalDate day, int maxChange, int minTime, Set<Integer> kinds) {
        List<Trip> trips = new ArrayList<>();
        for (Line line : data.lines) {
            if (!kinds.isEmpty() && !kinds.contains(line.kind)) continue;
            for (int d = -1; d <= 1; d++) {
                // In this stub every line runs at one fixed interval, from its first to its last
                // time, the same on each day, while the real service answers from actual
                // timetables.
                for (LocalTime t = LocalTime.parse(line.first); !t.isAfter(LocalTime.parse(line.last)); t = t.plusMinutes(line.every)) {
                    trips.add(new Trip(line, false, day.plusDays(d).atTime(t)));
                    trips.add(new Trip(line, true, day.plusDays(d).atTime(t)));
                    if (t.plusMinutes(line.every).isBefore(t)) break;
                }
            }
        }
        List<Connection> found = new ArrayList<>();
        for (Trip a : trips) {
            int i = a.indexOf(from), j = a.indexOf(to);
            if (i < 0) continue;
            if (j > i) {
                found.add(new Connection(new Leg(a, i, j, 0)));
                continue;
            }
            if (maxChange == 0) continue;
            for (int k = i + 1; k < a.size(); k++) {
                Stop x = stopsById.get(a.stop(k));
                for (Stop y : data.stops) {
                    int walk = (int) Math.round(metres(x.lat, x.lng, y.lat, y.lng));
                    if (walk > WALK_METRES) continue;
                    LocalDateTime ready = a.at(k).plusMinutes((minTime < 0 ? CHANGE_MINUTES : minTime)
                            + (long) Math.ceil(walk / WALK_METRES_PER_MINUTE));
                    Leg best = null;
                    for (Trip b : trips) {
                        int p = b.indexOf(y.id), r = b.indexOf(to);
                        if (b.line != a.line && p >= 0 && r > p && !b.at(p).isBefore(ready)
                                && (best == null || b.at(r).isBefore(best.trip.at(best.to)))) best = new Leg(b, p, r, walk);
                    }
                    if (best != null) found.add(new Connection(new Leg(a, i, k, 0), best));
                }
            }
        }
        found.sort(Comparator.comparing(Connection::dep).reversed().thenComparing(Connection::arr)
                .thenComparing(c -> c.legs.size()));
        List<Connection> kept = new ArrayList<>();
        for (Connection c : found) {
            if (kept.isEmpty() || c.arr().isBefore(kept.get(0).arr())) kept.add(0, c);
        }
        return kept;
    }

    private JsonObject page(int handle, List<Connection> all, int start, int end) {
        start = Math.max(0, start);
        end = Math.min(all.size(), Math.max(start, end));
        List<Object> list = new ArrayList<>();
        for (int i = start; i < end; i++) list.add(connection(all.get(i), i + 1));
        return obj("allowPrev", start > 0, "allowNext", end < all.size(), "connections", list);
    }

    private JsonObject fromSearch(String[] seg, Map<String, String> q) {
        int handle = Integer.parseInt(seg[1]);
        List<Connection> all;
        synchronized (searches) {
            all = handle >= 1 && handle <= searches.size() ? searches.get(handle - 1) : null;
        }
        if (all == null) return error("HandleNotFound", "The search <b>" + handle + "</b> is no longer known; please search again.");
        int id = Integer.parseInt(seg.length > 2 ? seg[2] : q.get("connId"));
        if (id < 1 || id > all.size()) return error("ConnectionNotFound", "The connection " + id + " was not found.");
        if (seg.length == 2) {
            int count = Integer.parseInt(q.getOrDefault("maxCount", "" + PAGE));
            String prev = q.get("prevConn");
            if ("true".equals(prev)) return page(handle, all, id - 1 - count, id - 1);
            return page(handle, all, "false".equals(prev) ? id : id - 1, ("false".equals(prev) ? id : id - 1) + count);
        }
        Connection c = all.get(id - 1);
        if (seg.length == 3) return connection(c, id);
        int train = Integer.parseInt(seg[3]);
        if (train < 0 || train >= c.legs.size()) return error("TrainNotFound", "The connection has no train " + train + ".");
        return obj("data", List.of(connTrain(c.legs.get(train))));
    }

    // --- JSON of connections and trains

    private JsonObject connection(Connection c, int id) {
        List<Object> trains = new ArrayList<>();
        List<String> agencies = new ArrayList<>();
        double distance = 0;
        for (Leg l : c.legs) {
            trains.add(connTrain(l));
            distance += distance(l.trip, l.from, l.to);
            if (!agencies.contains(l.trip.line.agency)) agencies.add(l.trip.line.agency);
        }
        return obj("id", id, "distance", km(distance), "timeLength", length(c.dep(), c.arr()), "trains", trains,
                "remarks", obj("remarks", List.of(obj("type", 2, "text", String.join("|", agencies)))));
    }

    private JsonObject connTrain(Leg l) {
        Trip t = l.trip;
        List<Object> route = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            Stop s = stopsById.get(t.stop(i)), next = stopsById.get(t.stop(Math.min(i + 1, t.size() - 1)));
            JsonObject stop = obj("station", obj("station", s.id, "name", s.name, "coorX", s.lat, "coorY", s.lng,
                    "trTypeId", List.of(t.line.kind)), "dist", km(distance(t, 0, i)),
                    "coorX", i + 1 < t.size() ? List.of(s.lat, next.lat) : List.of(s.lat),
                    "coorY", i + 1 < t.size() ? List.of(s.lng, next.lng) : List.of(s.lng));
            int cycle = (int) ChronoUnit.DAYS.between(t.start.toLocalDate(), t.at(i).toLocalDate());
            if (i > 0) { stop.addProperty("arrTime", t.at(i).format(TIME)); stop.addProperty("arrCycle", cycle); }
            if (i + 1 < t.size()) { stop.addProperty("depTime", t.at(i).format(TIME)); stop.addProperty("depCycle", cycle); }
            route.add(stop);
        }
        JsonObject info = obj("ttIndex", t.line.id, "train", trainNumber(t), "id", trainNumber(t), "num1", t.line.num,
                "type", t.line.type, "typeName", t.line.typeName, "color", Integer.parseInt(t.line.color, 16),
                "info", stopsById.get(t.stop(t.size() - 1)).name);
        return obj("from", l.from, "to", l.to, "dateTime1", t.at(l.from).format(DATE_TIME), "dateTime2", t.at(l.to).format(DATE_TIME),
                "linkDist", l.walk, "distance", km(distance(t, l.from, l.to)), "timeLength", length(t.at(l.from), t.at(l.to)),
                "delay", -1, "delayQuery", t.label(), "trainData", obj("info", info, "route", route));
    }

    private static int trainNumber(Trip t) {
        return t.line.id * 10000 + (t.back ? 5000 : 0) + t.start.getHour() * 60 + t.start.getMinute();
    }

    /** Where the run named by the label is now and how late it runs (its line's delay). */
    private JsonObject delay(String label) {
        String[] p = label == null ? new String[0] : label.split("\\|");
        Line line = null;
        for (Line l : data.lines) if (p.length == 3 && String.valueOf(l.id).equals(p[0])) line = l;
        if (line == null) return error("TrainNotFound", "No train <b>" + label + "</b>.");
        Trip t = new Trip(line, "1".equals(p[1]), LocalDateTime.parse(p[2], LABEL));
        LocalDateTime now = LocalDateTime.now();
        String position = "";
        for (int i = 0; i < t.size(); i++) if (!t.at(i).plusMinutes(line.delay).isAfter(now)) position = stopsById.get(t.stop(i)).name;
        Stop last = stopsById.get(t.stop(t.size() - 1));
        // In this stub every run of a line reports the same fixed delay, the one stored for its
        // line in the timetable file, whatever the run or the time of the query. The real service
        // reports the delay of each train as it runs.
        return obj("state", 1, "requested", label, "actualDateTime", now.format(DATE_TIME), "info", List.of(obj(
                "number", line.num, "category", line.type, "name", line.typeName + " " + line.num,
                "direction", last.name, "position", position, "delay", String.valueOf(line.delay))));
    }

    private double distance(Trip t, int from, int to) {
        double m = 0;
        for (int i = from; i < to; i++) {
            Stop a = stopsById.get(t.stop(i)), b = stopsById.get(t.stop(i + 1));
            m += metres(a.lat, a.lng, b.lat, b.lng);
        }
        return m;
    }

    private static String km(double metres) {
        return String.format(java.util.Locale.ENGLISH, "%.1f km", metres / 1000);
    }

    private static String length(LocalDateTime from, LocalDateTime to) {
        long min = Duration.between(from, to).toMinutes();
        return min >= 60 ? (min / 60) + " h " + (min % 60) + " min" : min + " min";
    }

    // --- helpers shared with GoogleMapsHandler

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "lat lng" or "lat,lng" as two numbers. */
    static double[] coords(String text) {
        String[] p = text.trim().split("[\\s,]+");
        return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    static JsonObject error(String code, String message) {
        return obj("exceptionCode", code, "exceptionMessage", message);
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], StubServer.GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }
}
