/*
 * Picks the route whose name equals the mask and whose ttIndex matches the path, then lists up to
 * maxCount trips (default 1) from the current minute of day: today's trips that have not yet
 * ended, then tomorrow's from the first start. Each trip lists its stops with clock times wrapped
 * to 24 hours, a cycle counting the days passed, cumulative straight-line kilometres to one
 * decimal, and a two-point path to the next stop; an unknown line still answers 200.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the transport API (BackendApi.getTransportAdapter): GET /transport/trains/{ttIndex}
 * ?mask=<line>&ttDetails=…&userId=…&maxCount=<n> answers {data: [train data]} in the CRWS shape
 * (CrwsTrains.CrwsTrainDataInfo), one entry for each of the line's next n trips in the invented
 * city's timetable; an unknown line gets {exceptionCode, exceptionMessage}.
 */
class TransportApi implements StubServer.Handler {

    private final City city;

    TransportApi(City city) {
        this.city = city;
    }

    @Override
    public void handle(StubServer.Request request, StubServer.Response response) throws IOException {
        String path = request.path.substring("/transport".length());
        if (!path.startsWith("/trains/")) {
            response.error(404, "not found");
            return;
        }
        int ttIndex = Integer.parseInt(path.substring("/trains/".length()));
        String mask = request.query.get("mask");
        int maxCount = Integer.parseInt(request.query.getOrDefault("maxCount", "1"));
        for (City.Route route : city.routes.values()) {
            if (route.name().equals(mask) && route.json.get("ttIndex").getAsInt() == ttIndex) {
                JsonObject answer = new JsonObject();
                answer.add("data", trains(route, maxCount, City.minuteOfDay(City.now())));
                response.json(200, answer);
                return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("exceptionCode", 1002);
        answer.addProperty("exceptionMessage", "No line " + mask + " in timetable " + ttIndex);
        response.json(200, answer);
    }

    /** The trips of the route not yet at their last stop, today's first, then tomorrow's. */
    private JsonArray trains(City.Route route, int maxCount, double minute) {
        JsonArray trains = new JsonArray();
        for (int day = 0; day < 2; day++) {
            for (int start : route.tripStarts()) {
                if (trains.size() == maxCount) return trains;
                if (day == 0 && start + route.duration() < minute) continue;
                trains.add(train(route, start, day));
            }
        }
        return trains;
    }

    private JsonObject train(City.Route route, int start, int day) {
        JsonObject info = new JsonObject();
        info.addProperty("ttIndex", route.json.get("ttIndex").getAsInt());
        info.addProperty("train", start);
        info.addProperty("num1", route.name());
        info.addProperty("type", route.json.get("vehicleType").getAsString());
        info.addProperty("typeName", route.json.get("vehicleType").getAsString());
        info.addProperty("color", route.json.get("color").getAsInt());
        info.addProperty("id", start);
        info.addProperty("info", route.json.get("longName").getAsString());

        JsonArray stops = new JsonArray();
        double distance = 0;
        int last = route.stopList.size() - 1;
        for (int i = 0; i <= last; i++) {
            JsonObject stop = route.stopList.get(i);
            if (i > 0) distance += CrwsHandler.metres(route.lat(i - 1), route.lng(i - 1), route.lat(i), route.lng(i)) / 1000;
            JsonObject station = new JsonObject();
            station.addProperty("station", Integer.parseInt(stop.get("stopId").getAsString().substring(1)));
            station.addProperty("name", stop.get("name").getAsString());
            station.addProperty("key", i);
            station.addProperty("coorX", route.lat(i));
            station.addProperty("coorY", route.lng(i));

            int time = start + route.offsets.get(i);
            String clock = String.format(Locale.ENGLISH, "%d:%02d", time / 60 % 24, time % 60);
            JsonObject routeStop = new JsonObject();
            routeStop.add("station", station);
            if (i > 0) routeStop.addProperty("arrTime", clock);
            if (i < last) routeStop.addProperty("depTime", clock);
            routeStop.addProperty("arrCycle", day + time / 1440);
            routeStop.addProperty("depCycle", day + time / 1440);
            routeStop.addProperty("dist", String.format(Locale.ENGLISH, "%.1f", distance));
            // the path to the next stop
            JsonArray coorX = new JsonArray(), coorY = new JsonArray();
            if (i < last) {
                coorX.add(route.lat(i));
                coorX.add(route.lat(i + 1));
                coorY.add(route.lng(i));
                coorY.add(route.lng(i + 1));
            }
            routeStop.add("coorX", coorX);
            routeStop.add("coorY", coorY);
            stops.add(routeStop);
        }

        JsonObject train = new JsonObject();
        train.add("info", info);
        train.add("route", stops);
        return train;
    }
}
