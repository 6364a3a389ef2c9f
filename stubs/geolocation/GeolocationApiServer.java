/*
 * Stand-in for the Google Geolocation API server, which can't be reached here. It serves
 * POST /geolocate?key=... with the API's JSON and places the request's Wi-Fi access points from
 * a data file of known ones, one "MAC address,lat,lng" a line.
 */
package geolocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeolocationApiServer {

    private static final double EARTH_RADIUS_METRES = 6371000;
    /**
     * Signal strength in dBm that a missing or weaker one counts as. It weighs 1, and each dBm
     * above it weighs 1 more.
     */
    private static final int WEAKEST_SIGNAL = -100;

    private final Map<String, double[]> knownAccessPoints = new HashMap<String, double[]>();
    private final HttpServer server;

    public GeolocationApiServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (fields.length == 3) {
                knownAccessPoints.put(fields[0].trim(), new double[] {
                        Double.parseDouble(fields[1].trim()), Double.parseDouble(fields[2].trim()) });
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geolocate", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Arguments: the port and the data file.
     */
    public static void main(String[] args) throws IOException {
        GeolocationApiServer server = new GeolocationApiServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Geolocation API stand-in listening on http://localhost:" + server.getPort() + "/geolocate");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, error(405, "Only POST is served"));
        } else if (query == null || !query.matches("(.*&)?key=[^&]+(&.*)?")) {
            respond(exchange, 400, error(400, "The request needs an API key"));
        } else {
            JsonObject request = new JsonParser().parse(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only wifiAccessPoints is read here. The real API also uses cellTowers and, with
            // considerIp on by default, can fall back to the caller's IP address rather than
            // answering 404.
            JsonObject response = locate(request.getAsJsonArray("wifiAccessPoints"));
            if (response == null) {
                respond(exchange, 404, error(404, "No access point is known"));
            } else {
                respond(exchange, 200, response);
            }
        }
    }

    /**
     * The centre of the known access points weighted by signal strength, with the weighted root
     * mean square of their distances from it as the accuracy; null when none is known.
     */
    private JsonObject locate(JsonArray accessPoints) {
        List<double[]> known = new ArrayList<double[]>();
        double weights = 0, lat = 0, lng = 0;
        for (JsonElement element : accessPoints == null ? new JsonArray() : accessPoints) {
            JsonObject accessPoint = element.getAsJsonObject();
            double[] position = knownAccessPoints.get(accessPoint.get("macAddress").getAsString());
            if (position != null) {
                JsonElement strength = accessPoint.get("signalStrength");
                double weight = 1 + Math.max(strength == null || strength.isJsonNull() ? WEAKEST_SIGNAL
                        : strength.getAsInt(), WEAKEST_SIGNAL) - WEAKEST_SIGNAL;
                known.add(new double[] { position[0], position[1], weight });
                weights += weight;
                lat += position[0] * weight;
                lng += position[1] * weight;
            }
        }
        if (known.isEmpty()) {
            return null;
        }
        lat /= weights;
        lng /= weights;
        double squares = 0;
        for (double[] point : known) {
            double north = Math.toRadians(point[0] - lat) * EARTH_RADIUS_METRES;
            double east = Math.toRadians(point[1] - lng) * Math.cos(Math.toRadians(lat)) * EARTH_RADIUS_METRES;
            squares += point[2] * (north * north + east * east);
        }
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        JsonObject response = new JsonObject();
        response.add("location", location);
        response.addProperty("accuracy", Math.sqrt(squares / weights));
        return response;
    }

    /**
     * The real API's error body also carries an errors array holding a domain, reason and message,
     * which this stub leaves out.
     */
    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
