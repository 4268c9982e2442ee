package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for every server the app talks to (city portal, transport API, feedback service,
 * Twitter, and those that other parts register): one JDK HttpServer on 127.0.0.1 that answers
 * from the data files in stubs/server/data, computed from that data and the request. Tests start
 * it in-process on a free port; main runs it alone.
 */
public class StubServer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** One received request, as tests read it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.headers = new LinkedHashMap<>(exchange.getRequestHeaders());
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue().get(0);
            }
            return null;
        }
    }

    /** A part of the server: answers the requests under its root. */
    interface Handler {
        void handle(Request request, Response response) throws IOException;
    }

    /** What a handler sends back. */
    static class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        void json(int status, Object json) {
            this.status = status;
            this.body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        }

        void error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            json(status, error);
        }
    }

    static final Gson GSON = new Gson();

    private static StubServer shared;

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final FeedbackService feedback = new FeedbackService();
    private volatile boolean stopped;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        City city = new City(readData("city.json"));
        // The served roots; each part registers here with one line.
        register("/portal", new CityPortal(city));
        register("/transport", new TransportApi(city));
        register("/feedback", feedback);
        register("/twitter", new TwitterApi(readData("twitter.json")));
        register("/crws", new CrwsHandler(readData("crws-timetable.json")));
        register("/google", new GoogleMapsHandler(readData("google-places.json")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /**
     * The server that tests share, with the app's settings pointing at it: started on a free port
     * at the first call, and again on that port after it was stopped (a "server down" test).
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null || shared.stopped) {
            shared = start(shared == null ? 0 : shared.server.getAddress().getPort());
            shared.setSystemProperties();
        }
        return shared;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The app's endpoint settings (JVM system properties) that point it at this server. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("city.portal.url", url() + "/portal");
        settings.put("transport.api.url", url() + "/transport");
        settings.put("feedback.url", url() + "/feedback/");
        settings.put("google.maps.api.url", url() + "/google/maps/api");
        settings.put("crws.url", url() + "/crws/");
        settings.put("twitter.api.url", url() + "/twitter");
        return settings;
    }

    public void setSystemProperties() {
        settings().forEach(System::setProperty);
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public FeedbackService feedback() {
        return feedback;
    }

    private void register(String root, Handler handler) {
        server.createContext(root, exchange -> serve(exchange, root, handler));
    }

    private void serve(HttpExchange exchange, String root, Handler handler) throws IOException {
        Response response = new Response();
        try {
            Request request = new Request(exchange, read(exchange.getRequestBody()));
            requests.add(request);
            handler.handle(request, response);
        } catch (RuntimeException e) {
            response.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The body as a JSON object, or null when it is empty or not an object. */
    static JsonObject bodyObject(Request request) {
        try {
            JsonElement body = JsonParser.parseString(request.body);
            return body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A string member of a request body, or null. */
    static String field(JsonObject body, String name) {
        return body != null && body.has(name) ? body.get(name).getAsString() : null;
    }

    static JsonObject readData(String name) {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("missing data file " + name);
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Stub server at " + server.url() + "; the app's settings:");
        server.settings().forEach((key, value) -> System.out.println("  -D" + key + "=" + value));
        Thread.currentThread().join();
    }
}
