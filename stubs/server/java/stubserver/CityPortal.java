package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/**
 * Stand-in for the city portal (BackendApi's query endpoint): POST /portal/query?name=MobileApps.…
 * answers traffic events, cameras, travel times, stops and vehicles of the invented city, and
 * GET /portal/snapshot/<id> draws a JPEG for a camera.
 */
class CityPortal implements StubServer.Handler {

    private final City city;

    CityPortal(City city) {
        this.city = city;
    }

    @Override
    public void handle(StubServer.Request request, StubServer.Response response) throws IOException {
        String path = request.path.substring("/portal".length());
        if (path.startsWith("/snapshot/")) {
            snapshot(path.substring("/snapshot/".length()), response);
        } else if (path.equals("/query")) {
            JsonElement answer = query(String.valueOf(request.query.get("name")), StubServer.bodyObject(request), City.now());
            if (answer == null) response.error(404, "unknown query " + request.query.get("name"));
            else response.json(200, answer);
        } else {
            response.error(404, "not found");
        }
    }

    private JsonElement query(String name, JsonObject body, ZonedDateTime now) {
        switch (name) {
            case "MobileApps.TrafficEvents.Tile":
                return trafficTile(now);
            case "MobileApps.TrafficEvents.List":
                return trafficEvents(now);
            case "MobileApps.Cameras.List":
                return cameras();
            case "MobileApps.TravelTime.Tile":
                return travelTimeTile();
            case "MobileApps.TravelTime.List":
                return travelTimes();
            case "MobileApps.PublicTransport.Stops.List":
                return stops(StubServer.field(body, "stopId"), now);
            case "MobileApps.PublicTransport.Vehicles.List":
                return vehicles(StubServer.field(body, "vehicleId"), now);
            default:
                return null;
        }
    }

    private static ZonedDateTime at(ZonedDateTime now, JsonObject event, String hours) {
        return now.plusSeconds(Math.round(event.get(hours).getAsDouble() * 3600));
    }

    /** Events not yet over, with their dates worked out from now. */
    private JsonArray trafficEvents(ZonedDateTime now) {
        JsonArray events = new JsonArray();
        for (JsonElement element : city.array("events")) {
            JsonObject event = element.getAsJsonObject();
            if (at(now, event, "endHours").isBefore(now)) continue;
            JsonObject json = new JsonObject();
            json.addProperty("type", event.get("type").getAsString());
            json.addProperty("id", event.get("id").getAsString());
            json.addProperty("from", City.ISO.format(at(now, event, "startHours")));
            json.addProperty("to", City.ISO.format(at(now, event, "endHours")));
            json.addProperty("title", event.get("title").getAsString());
            json.addProperty("description", event.get("description").getAsString());
            JsonObject extras = new JsonObject();
            extras.addProperty("end1", event.has("end1") ? event.get("end1").getAsString() : "");
            extras.addProperty("end2", event.has("end2") ? event.get("end2").getAsString() : "");
            extras.add("position", event.get("position"));
            extras.add("routes", event.has("routes") ? event.get("routes") : new JsonArray());
            json.add("extras", extras);
            events.add(json);
        }
        return events;
    }

    /** The number of events going on now, and the accidents among them. */
    private JsonObject trafficTile(ZonedDateTime now) {
        int count = 0;
        JsonArray accidents = new JsonArray();
        for (JsonElement element : trafficEvents(now)) {
            JsonObject event = element.getAsJsonObject();
            if (ZonedDateTime.parse(event.get("from").getAsString()).isAfter(now)) continue;
            count++;
            JsonArray coordinates = event.getAsJsonObject("extras").getAsJsonObject("position").getAsJsonArray("coordinates");
            if (event.get("type").getAsString().equals("Accident")) {
                JsonObject item = event.deepCopy();
                item.remove("extras");
                item.remove("type");
                item.addProperty("lat", coordinates.get(1).getAsDouble());
                item.addProperty("lng", coordinates.get(0).getAsDouble());
                accidents.add(item);
            }
        }
        JsonObject tile = new JsonObject();
        tile.addProperty("count", count);
        tile.add("trafficInformation", accidents);
        return tile;
    }

    private JsonArray cameras() {
        JsonArray cameras = new JsonArray();
        for (JsonElement element : city.array("cameras")) {
            JsonObject camera = element.getAsJsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("name", camera.get("name").getAsString());
            json.addProperty("lat", camera.get("lat").getAsDouble());
            json.addProperty("lng", camera.get("lng").getAsDouble());
            json.addProperty("snapshotId", camera.get("id").getAsString());
            cameras.add(json);
        }
        return cameras;
    }

    /** Level 1..5 from how much longer than free flow a trip takes now. */
    static int level(double time, double freeFlow) {
        double ratio = time / freeFlow;
        return ratio < 1.15 ? 1 : ratio < 1.35 ? 2 : ratio < 1.6 ? 3 : ratio < 2 ? 4 : 5;
    }

    /** A route's level has the three steps that the travel-time sheet draws: free, slowed, jammed. */
    static int routeLevel(double time, double freeFlow) {
        return Math.min(level(time, freeFlow), 3);
    }

    private JsonArray travelTimes() {
        JsonArray travelTimes = new JsonArray();
        for (JsonElement element : city.array("travelTimes")) {
            JsonObject origin = element.getAsJsonObject();
            JsonArray to = new JsonArray();
            for (JsonElement destination : origin.getAsJsonArray("to")) {
                JsonObject d = destination.getAsJsonObject();
                long freeFlow = d.get("freeFlow").getAsLong();
                long time = freeFlow + d.get("delay").getAsLong();
                JsonObject json = new JsonObject();
                json.addProperty("name", d.get("name").getAsString());
                json.addProperty("time", time);
                json.addProperty("level", routeLevel(time, freeFlow));
                to.add(json);
            }
            JsonObject json = new JsonObject();
            json.add("from", origin.get("from"));
            json.add("to", to);
            travelTimes.add(json);
        }
        return travelTimes;
    }

    /** The city's level (1..5) is the rounded mean of all routes' levels on that scale. */
    private JsonObject travelTimeTile() {
        int sum = 0, count = 0;
        for (JsonElement origin : city.array("travelTimes")) {
            for (JsonElement destination : origin.getAsJsonObject().getAsJsonArray("to")) {
                JsonObject d = destination.getAsJsonObject();
                long freeFlow = d.get("freeFlow").getAsLong();
                sum += level(freeFlow + d.get("delay").getAsLong(), freeFlow);
                count++;
            }
        }
        JsonObject tile = new JsonObject();
        tile.addProperty("level", Math.round((float) sum / count));
        tile.add("travelTimes", travelTimes());
        return tile;
    }

    /** All stops, or the one whose id the body names. */
    private JsonArray stops(String stopId, ZonedDateTime now) {
        JsonArray stops = new JsonArray();
        for (JsonObject stop : city.stops.values()) {
            if (stopId == null || stopId.equals(stop.get("stopId").getAsString())) stops.add(city.stop(stop, now));
        }
        return stops;
    }

    /** All vehicles, or the one whose id the body names. */
    private JsonArray vehicles(String vehicleId, ZonedDateTime now) {
        JsonArray vehicles = new JsonArray();
        for (JsonElement vehicle : city.array("vehicles")) {
            if (vehicleId == null || vehicleId.equals(vehicle.getAsJsonObject().get("vehicleId").getAsString())) {
                vehicles.add(city.vehicle(vehicle.getAsJsonObject(), now));
            }
        }
        return vehicles;
    }

    /** A plain picture for the camera: its name and the current time. */
    private void snapshot(String id, StubServer.Response response) throws IOException {
        for (JsonElement element : city.array("cameras")) {
            JsonObject camera = element.getAsJsonObject();
            if (!camera.get("id").getAsString().equals(id)) continue;
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x40, 0x50, 0x60));
            g.fillRect(0, 0, 640, 480);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
            g.drawString(camera.get("name").getAsString(), 32, 220);
            g.drawString(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(City.now()), 32, 280);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            response.contentType = "image/jpeg";
            response.body = out.toByteArray();
            return;
        }
        response.error(404, "no camera " + id);
    }
}
