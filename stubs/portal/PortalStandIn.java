/*
 * Stand-in for the portal, which can't be had here: a small HTTPS server with only the API calls
 * that BackgroundTrackingService, PhoneCourseLocationService and WidgetDataStore make. Its state is
 * a JSON data file, read on every request and written back when a POST changes it:
 *
 * {"users": {"SESSION_TOKEN": {
 *     "user": {"id": "u1", ...},
 *     "trips": [{"id", "status", "tracking", "date", "distanceKm", ...}],
 *     "driver": {"stats": {...}, "dutyHistory": [...], "dutyActivity": {...}, "duties": [...]}}}}
 *
 * A user without "driver" has no driver account linked.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {
    private static final String COOKIE_NAME = "__Host-galbefen_session";
    private static final double EARTH_RADIUS_KM = 6371.0088;

    private final Path dataFile;
    private final HttpsServer server;

    public PortalStandIn(Path dataFile, Path keystore, String password, InetSocketAddress address)
            throws Exception {
        this.dataFile = dataFile;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore.toFile())) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
    }

    /**
     * Usage: PortalStandIn DATA_FILE KEYSTORE [PASSWORD]; listens on 127.0.0.1:443 until stopped.
     */
    public static void main(String[] args) throws Exception {
        PortalStandIn portal = new PortalStandIn(Paths.get(args[0]), Paths.get(args[1]),
                args.length > 2 ? args[2] : "changeit", new InetSocketAddress("127.0.0.1", 443));
        portal.start();
        System.out.println("Portal stand-in on https://127.0.0.1:443/ with " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject body;
        try {
            synchronized (this) {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
                JSONObject account = data.getJSONObject("users").optJSONObject(session(exchange));
                Answer answer = account == null ? new Answer(401, new JSONObject()) : route(exchange, account);
                if (answer.changed) Files.write(dataFile, data.toString(2).getBytes(StandardCharsets.UTF_8));
                status = answer.status;
                body = answer.body;
            }
        } catch (Exception error) {
            status = 500;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : (header == null ? "" : header).split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(COOKIE_NAME + "=")) return trimmed.substring(COOKIE_NAME.length() + 1);
        }
        return "";
    }

    private Answer route(HttpExchange exchange, JSONObject account) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        boolean get = "GET".equals(exchange.getRequestMethod());
        if (get && "/api/community".equals(path)) {
            if ("phone-course".equals(query.get("mode"))) {
                JSONObject trip = trip(account, query.get("logId"));
                return trip == null ? new Answer(200, new JSONObject()) : activity(account, trip, false);
            }
            if ("me".equals(query.get("mode"))) return new Answer(200, community(account, query));
        }
        if (get && "/api/driver".equals(path)) return new Answer(200, driver(account));
        if ("POST".equals(exchange.getRequestMethod()) && "/api/community".equals(path)) {
            Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            if (!"phone_position".equals(fields.get("action"))) return new Answer(400, new JSONObject());
            JSONObject trip = trip(account, fields.get("logId"));
            if (trip == null) return new Answer(404, new JSONObject());
            if (!userId(account).equals(fields.get("expectedUserId"))) return new Answer(409, new JSONObject());
            recordPoint(trip, new JSONObject(fields.get("point")));
            return activity(account, trip, true);
        }
        return new Answer(404, new JSONObject());
    }

    private static JSONObject community(JSONObject account, Map<String, String> query) throws Exception {
        boolean activeOnly = "active-course".equals(query.get("scope"));
        JSONArray trips = new JSONArray();
        JSONArray stored = account.optJSONArray("trips");
        for (int index = 0; stored != null && index < stored.length(); index++) {
            JSONObject trip = stored.getJSONObject(index);
            if (activeOnly && !isActiveCourse(trip.optString("status"))) continue;
            JSONObject copy = new JSONObject(trip.toString());
            copy.remove("lastPoint");
            trips.put(copy);
        }
        JSONObject result = new JSONObject().put("user", account.getJSONObject("user")).put("trips", trips);
        JSONObject driver = account.optJSONObject("driver");
        if (driver != null) {
            result.put("driverStats", driver.optJSONObject("stats"));
            if ("1".equals(query.get("history"))) result.put("driverDutyHistory", driver.optJSONArray("dutyHistory"));
        }
        return result;
    }

    private static JSONObject driver(JSONObject account) throws Exception {
        JSONObject driver = account.optJSONObject("driver");
        if (driver == null) return new JSONObject().put("authenticated", false);
        JSONArray duties = driver.optJSONArray("duties");
        return new JSONObject()
                .put("authenticated", true)
                .put("dutyActivity", driver.optJSONObject("dutyActivity"))
                .put("dashboard", new JSONObject().put("duties", duties == null ? new JSONArray() : duties));
    }

    private static boolean isActiveCourse(String status) {
        return "in_progress".equals(status) || "destination_reached".equals(status)
                || "vehicle_lost".equals(status);
    }

    private static JSONObject trip(JSONObject account, String id) throws Exception {
        JSONArray trips = account.optJSONArray("trips");
        for (int index = 0; trips != null && index < trips.length(); index++) {
            JSONObject trip = trips.getJSONObject(index);
            if (trip.optString("id").equals(id)) return trip;
        }
        return null;
    }

    private static String userId(JSONObject account) throws Exception {
        return account.getJSONObject("user").optString("id");
    }

    private static Answer activity(JSONObject account, JSONObject trip, boolean changed) throws Exception {
        JSONObject activity = new JSONObject()
                .put("id", trip.optString("id"))
                .put("userId", userId(account))
                .put("status", trip.optString("status"))
                .put("tracking", trip.optBoolean("tracking"));
        Answer answer = new Answer(200, new JSONObject().put("activity", activity));
        answer.changed = changed;
        return answer;
    }

    /**
     * Adds the great-circle distance from the trip's previous point to its distanceKm.
     */
    private static void recordPoint(JSONObject trip, JSONObject point) throws Exception {
        JSONObject previous = trip.optJSONObject("lastPoint");
        if (previous != null) {
            double lat1 = Math.toRadians(previous.getDouble("lat"));
            double lat2 = Math.toRadians(point.getDouble("lat"));
            double dLat = lat2 - lat1;
            double dLon = Math.toRadians(point.getDouble("lon") - previous.getDouble("lon"));
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
            trip.put("distanceKm", trip.optDouble("distanceKm", 0) + km);
        }
        trip.put("lastPoint", point);
        trip.put("lastGpsAt", point.getLong("timestamp"));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static final class Answer {
        final int status;
        final JSONObject body;
        boolean changed;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
