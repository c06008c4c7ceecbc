/* Stand-in for the web services the app calls (Google Places legacy API, Mapbox Optimization v1 and
 * Mapbox Directions v5): one small HTTP server on 127.0.0.1 that answers from its input.
 * - Places: autocomplete, nearby search and details over the made-up places in places.json
 *   (a class-path resource), with distances from the request's location.
 * - Directions: each leg runs along two straight pieces (east-west then north-south, or the reverse),
 *   with depart, turn and arrive steps, instructions, banner and voice (SSML) instructions, polyline
 *   geometry, congestion, and durations from the profile's speed; the other orientation is the
 *   alternative.
 * - Optimization: visits the points nearest-first from the first one and back to it (round trip),
 *   with legs built the same way.
 * start() binds a free port and points the app's base URLs at it through the system properties
 * "places.base.url" and "mapbox.base.url". */
package com.selsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class WebServices {

    private static final double EARTH_RADIUS = 6371008.8;
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /** Free-flow speed of each Mapbox profile, in m/s. */
    private static final Map<String, Double> SPEEDS = new HashMap<>();

    static {
        SPEEDS.put("driving", 50 / 3.6);
        SPEEDS.put("driving-traffic", 50 / 3.6);
        SPEEDS.put("cycling", 15 / 3.6);
        SPEEDS.put("walking", 5 / 3.6);
    }

    private static String baseUrl;
    private static JsonArray places;

    /** Starts the server once and returns its base URL, e.g. "http://127.0.0.1:40123/". */
    public static synchronized String start() throws IOException, InterruptedException {
        if (baseUrl != null)
            return baseUrl;
        places = new JsonParser().parse(new InputStreamReader(WebServices.class.getResourceAsStream("/places.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("places");
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebServices::handle);
        // Started from a daemon thread, so the server's own thread is a daemon and never keeps the
        // JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        // The JDK server answers 400 to a request line that java.net.URI refuses, such as the "|"
        // OkHttp leaves as it is in "types=a|b" (real servers take it). So the public port is a
        // front socket that passes each connection through, sending "|" as "%7C".
        final ServerSocket front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket client = front.accept();
                Socket back = new Socket("127.0.0.1", server.getAddress().getPort());
                daemon(() -> pipe(client, back, true));
                daemon(() -> pipe(back, client, false));
            }
        });
        baseUrl = "http://127.0.0.1:" + front.getLocalPort() + "/";
        System.setProperty("places.base.url", baseUrl + "maps/api/place/");
        System.setProperty("mapbox.base.url", baseUrl);
        return baseUrl;
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies one direction of a connection until it ends, then closes both sockets. */
    private static void pipe(Socket from, Socket to, boolean request) throws IOException {
        try (InputStream in = from.getInputStream(); OutputStream out = new BufferedOutputStream(to.getOutputStream())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; out.flush()) {
                for (int i = 0; i < n; i++) {
                    // Every '|' byte of the request stream is rewritten, in headers and body as
                    // well as in the query.
                    if (request && buffer[i] == '|')
                        out.write(new byte[]{'%', '7', 'C'});
                    else
                        out.write(buffer[i]);
                }
            }
        }
    }

    /**
     * No API key or access token is read, so requests without one are answered here, while both
     * real services refuse them.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int code = 200;
        JsonObject body;
        try {
            if (path.equals("/maps/api/place/details/json")) {
                body = details(query);
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                body = autocomplete(query);
            } else if (path.equals("/maps/api/place/nearbysearch/json")) {
                body = nearby(query);
            } else if (path.startsWith("/directions/v5/mapbox/")) {
                body = directions(path.substring("/directions/v5/mapbox/".length()).split("/"), query);
            } else if (path.startsWith("/optimized-trips/v1/mapbox/")) {
                body = optimizedTrips(path.substring("/optimized-trips/v1/mapbox/".length()).split("/"), query);
            } else {
                code = 404;
                body = new JsonObject();
                body.addProperty("message", "Not Found");
            }
        } catch (RuntimeException e) {
            // Any runtime error, such as a missing required parameter, gives a 422 with a
            // Mapbox-style InvalidInput body even on Places paths, where Google answers HTTP 200
            // with a status such as INVALID_REQUEST.
            code = 422;
            body = new JsonObject();
            body.addProperty("code", "InvalidInput");
            body.addProperty("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- Google Places

    private static double lat(JsonObject place) {
        return place.getAsJsonObject("geometry").getAsJsonObject("location").get("lat").getAsDouble();
    }

    private static double lng(JsonObject place) {
        return place.getAsJsonObject("geometry").getAsJsonObject("location").get("lng").getAsDouble();
    }

    /** "lat,lng" as {lat, lng}, or null when absent. */
    private static double[] latLng(String value) {
        if (value == null)
            return null;
        String[] parts = value.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** The places sorted by distance from `at` (when given), each paired with that distance. */
    private static List<Object[]> byDistance(double[] at) {
        List<Object[]> list = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            list.add(new Object[]{p, at == null ? 0.0 : meters(at[0], at[1], lat(p), lng(p))});
        }
        Collections.sort(list, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[1], (Double) b[1]);
            }
        });
        return list;
    }

    /** opening_hours from the place's "hours" (Monday first, "HH:MM-HH:MM", "" when closed). */
    private static JsonObject openingHours(JsonObject place, boolean weekdayText) {
        JsonArray hours = place.getAsJsonArray("hours");
        // open_now follows this machine's clock and time zone, not the place's own time zone as
        // Google does; a span whose end is before its start, such as 22:00-02:00, counts as open
        // across midnight.
        LocalDateTime now = LocalDateTime.now();
        int minute = now.getHour() * 60 + now.getMinute();
        String today = hours.get(now.getDayOfWeek().getValue() - 1).getAsString();
        boolean open = false;
        if (!today.isEmpty()) {
            int from = minutes(today.substring(0, 5));
            int to = minutes(today.substring(6));
            open = to > from ? minute >= from && minute < to : minute >= from || minute < to;
        }
        // Only open_now and, for details, weekday_text are returned; Google's periods array is
        // absent.
        JsonObject out = new JsonObject();
        out.addProperty("open_now", open);
        if (weekdayText) {
            JsonArray text = new JsonArray();
            for (int d = 0; d < 7; d++) {
                String h = hours.get(d).getAsString();
                text.add(DAYS[d] + ": " + (h.isEmpty() ? "Closed" : h.equals("00:00-24:00") ? "Open 24 hours"
                        : clock(minutes(h.substring(0, 5))) + " \u2013 " + clock(minutes(h.substring(6)))));
            }
            out.add("weekday_text", text);
        }
        return out;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static String clock(int minutes) {
        int h = minutes / 60 % 24;
        return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, minutes % 60, h < 12 ? "AM" : "PM");
    }

    private static JsonObject details(Map<String, String> query) {
        String id = query.get("placeid");
        JsonObject out = new JsonObject();
        out.add("html_attributions", new JsonArray());
        // Parameters such as fields and language are ignored: a found place returns every stored
        // field except hours.
        out.addProperty("status", id == null ? "INVALID_REQUEST" : "NOT_FOUND");
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("place_id").getAsString().equals(id)) {
                JsonObject result = new JsonObject();
                for (Map.Entry<String, JsonElement> field : p.entrySet()) {
                    if (!field.getKey().equals("hours"))
                        result.add(field.getKey(), field.getValue());
                }
                result.add("opening_hours", openingHours(p, true));
                out.add("result", result);
                out.addProperty("status", "OK");
            }
        }
        return out;
    }

    /** Every word of the input starts a word of the place's name or address; nearest first. */
    private static JsonObject autocomplete(Map<String, String> query) {
        String[] words = query.get("input").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        double[] at = latLng(query.get("location"));
        boolean strict = query.containsKey("strictbounds");
        double radius = query.get("radius") == null ? 0 : Double.parseDouble(query.get("radius"));
        JsonArray predictions = new JsonArray();
        for (Object[] hit : byDistance(at)) {
            JsonObject p = (JsonObject) hit[0];
            String name = p.get("name").getAsString();
            String address = p.get("formatted_address").getAsString();
            List<String> placeWords = Arrays.asList((name + " " + address).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
            boolean match = true;
            for (String word : words) {
                boolean found = word.isEmpty();
                for (String placeWord : placeWords)
                    found |= placeWord.startsWith(word);
                match &= found;
            }
            if (!match || (strict && at != null && (Double) hit[1] > radius) || predictions.size() == 5)
                continue;
            // Predictions carry no matched_substrings or terms, which Google includes.
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", name + ", " + address);
            prediction.addProperty("place_id", p.get("place_id").getAsString());
            JsonObject formatting = new JsonObject();
            formatting.addProperty("main_text", name);
            formatting.addProperty("secondary_text", address);
            prediction.add("structured_formatting", formatting);
            prediction.add("types", p.get("types"));
            predictions.add(prediction);
        }
        JsonObject out = new JsonObject();
        out.add("predictions", predictions);
        out.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return out;
    }

    /** Places within the radius having one of the requested types ("a|b"), nearest first. */
    private static JsonObject nearby(Map<String, String> query) {
        double[] at = latLng(query.get("location"));
        // radius is required here and rankby is ignored, so results are always nearest first,
        // while Google ranks by prominence unless rankby=distance is asked.
        double radius = Double.parseDouble(query.get("radius"));
        String types = query.get("types");
        JsonArray results = new JsonArray();
        for (Object[] hit : byDistance(at)) {
            JsonObject p = (JsonObject) hit[0];
            boolean typed = types == null || types.isEmpty();
            for (String type : typed ? new String[0] : types.split("\\|"))
                typed |= p.getAsJsonArray("types").contains(new JsonPrimitive(type));
            // At most 20 results are kept and no next_page_token is given, so there is no second
            // page as Google offers.
            if (!typed || (Double) hit[1] > radius || results.size() == 20)
                continue;
            JsonObject result = new JsonObject();
            for (String field : new String[]{"place_id", "name", "vicinity", "geometry", "types", "rating"})
                result.add(field, p.get(field));
            result.add("opening_hours", openingHours(p, false));
            results.add(result);
        }
        JsonObject out = new JsonObject();
        out.add("html_attributions", new JsonArray());
        out.add("results", results);
        out.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return out;
    }

    // ---------------------------------------------------------------- Mapbox

    /** The route options read from a Directions or Optimization request. */
    private static class Options {
        String profile;
        double speed;
        int precision;
        boolean steps;
        boolean voice;
        boolean banner;
        boolean imperial;
        boolean congestion;

        /**
         * Only these parameters are read; language, overview, radiuses, approaches and
         * continue_straight are ignored, so instructions are always English.
         */
        Options(String profile, Map<String, String> query) {
            if (!SPEEDS.containsKey(profile))
                throw new IllegalArgumentException("Unknown profile " + profile);
            this.profile = profile;
            speed = SPEEDS.get(profile);
            // Any geometries value other than polyline6, geojson included, gives a precision-5
            // encoded polyline rather than a GeoJSON object.
            precision = "polyline6".equals(query.get("geometries")) ? 6 : 5;
            steps = "true".equals(query.get("steps"));
            voice = "true".equals(query.get("voice_instructions"));
            banner = "true".equals(query.get("banner_instructions"));
            imperial = "imperial".equals(query.get("voice_units"));
            congestion = query.get("annotations") != null && Arrays.asList(query.get("annotations").split(",")).contains("congestion");
        }
    }

    /** "lng,lat;lng,lat..." as a list of {lng, lat}. */
    private static List<double[]> coordinates(String value) {
        List<double[]> points = new ArrayList<>();
        for (String pair : value.split(";")) {
            String[] parts = pair.split(",");
            points.add(new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])});
        }
        // No upper limit on the number of coordinates is checked, though Mapbox caps it per
        // request and per profile.
        if (points.size() < 2)
            throw new IllegalArgumentException("At least two coordinates are needed");
        return points;
    }

    private static JsonObject directions(String[] path, Map<String, String> query) {
        Options options = new Options(path[0], query);
        List<double[]> points = coordinates(path[1]);
        double[] a = points.get(0);
        double[] b = points.get(1);
        // The origin's bearing (if asked) picks the orientation whose first piece is closest to it.
        boolean flip = false;
        String bearings = query.get("bearings");
        // Only the origin's bearing is read, and only when it starts with a number; bearings of
        // later waypoints have no effect.
        if (bearings != null && bearings.matches("[0-9.]+,.*")) {
            double wanted = Double.parseDouble(bearings.split("[,;]")[0]);
            flip = angle(wanted, bearing(a, new double[]{b[0], a[1]})) > angle(wanted, bearing(a, new double[]{a[0], b[1]}));
        }
        JsonArray routes = new JsonArray();
        routes.add(route(points, flip, options));
        if ("true".equals(query.get("alternatives")) && points.size() == 2 && a[0] != b[0] && a[1] != b[1])
            routes.add(route(points, !flip, options));
        JsonArray waypoints = new JsonArray();
        for (double[] p : points)
            waypoints.add(waypoint(p));
        JsonObject out = new JsonObject();
        out.addProperty("code", "Ok");
        out.add("routes", routes);
        out.add("waypoints", waypoints);
        // The Directions client copies the request id into each route's options.
        out.addProperty("uuid", UUID.randomUUID().toString());
        return out;
    }

    private static JsonObject optimizedTrips(String[] path, Map<String, String> query) {
        Options options = new Options(path[0], query);
        List<double[]> points = coordinates(path[1]);
        // Nearest neighbour from the first point, and back to it (the API's default round trip).
        List<Integer> order = new ArrayList<>();
        order.add(0);
        List<Integer> left = new ArrayList<>();
        for (int i = 1; i < points.size(); i++)
            left.add(i);
        // The greedy choice gives no guarantee of the shortest tour; roundtrip, source and
        // destination are ignored, so the trip always starts and ends at the first coordinate.
        while (!left.isEmpty()) {
            double[] from = points.get(order.get(order.size() - 1));
            int nearest = left.get(0);
            for (int i : left) {
                if (meters(from[1], from[0], points.get(i)[1], points.get(i)[0]) < meters(from[1], from[0], points.get(nearest)[1], points.get(nearest)[0]))
                    nearest = i;
            }
            order.add(nearest);
            left.remove(Integer.valueOf(nearest));
        }
        List<double[]> trip = new ArrayList<>();
        for (int i : order)
            trip.add(points.get(i));
        trip.add(points.get(0));
        JsonArray trips = new JsonArray();
        trips.add(route(trip, false, options));
        JsonArray waypoints = new JsonArray();
        for (int i = 0; i < points.size(); i++) {
            JsonObject waypoint = waypoint(points.get(i));
            waypoint.addProperty("waypoint_index", order.indexOf(i));
            waypoint.addProperty("trips_index", 0);
            waypoints.add(waypoint);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", "Ok");
        out.add("waypoints", waypoints);
        out.add("trips", trips);
        return out;
    }

    private static JsonObject waypoint(double[] p) {
        JsonObject waypoint = new JsonObject();
        waypoint.addProperty("name", "");
        waypoint.add("location", lngLat(p));
        return waypoint;
    }

    /** A route through the points: one leg per pair, the legs' pieces joined in one geometry. */
    private static JsonObject route(List<double[]> points, boolean flip, Options options) {
        JsonArray legs = new JsonArray();
        List<double[]> geometry = new ArrayList<>();
        double distance = 0;
        double duration = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            JsonObject leg = leg(points.get(i), points.get(i + 1), flip, i, i + 2 == points.size(), options, geometry);
            distance += leg.get("distance").getAsDouble();
            duration += leg.get("duration").getAsDouble();
            legs.add(leg);
        }
        JsonObject route = new JsonObject();
        route.addProperty("geometry", encode(geometry, options.precision));
        route.add("legs", legs);
        route.addProperty("distance", round(distance));
        route.addProperty("duration", round(duration));
        route.addProperty("weight_name", "routability");
        route.addProperty("weight", round(duration));
        return route;
    }

    /**
     * One leg from a to b along an east-west then a north-south piece (the reverse when flip), each
     * cut into pieces of at most 100 m. Congestion (traffic profile only) rises on the last 300 m
     * before each maneuver and slows the speed there. Adds its points to the route geometry.
     */
    private static JsonObject leg(double[] a, double[] b, boolean flip, int legIndex, boolean lastLeg, Options options, List<double[]> geometry) {
        List<double[]> corners = new ArrayList<>();
        corners.add(a);
        double[] corner = flip ? new double[]{a[0], b[1]} : new double[]{b[0], a[1]};
        if (!Arrays.equals(corner, a) && !Arrays.equals(corner, b))
            corners.add(corner);
        if (!Arrays.equals(a, b) || corners.size() == 1)
            corners.add(b);
        boolean traffic = options.profile.equals("driving-traffic");
        String mode = options.profile.replace("-traffic", "");
        JsonArray steps = new JsonArray();
        JsonArray congestion = new JsonArray();
        List<JsonObject> stepList = new ArrayList<>();
        double legDistance = 0;
        double legDuration = 0;
        if (geometry.isEmpty())
            geometry.add(a);
        for (int k = 0; k + 1 < corners.size(); k++) {
            double[] from = corners.get(k);
            double[] to = corners.get(k + 1);
            double length = meters(from[1], from[0], to[1], to[0]);
            int pieces = Math.max(1, (int) Math.ceil(length / 100));
            List<double[]> stepPoints = new ArrayList<>();
            stepPoints.add(from);
            double stepDuration = 0;
            for (int j = 1; j <= pieces; j++) {
                double[] p = {from[0] + (to[0] - from[0]) * j / pieces, from[1] + (to[1] - from[1]) * j / pieces};
                double pieceLength = length / pieces;
                double toManeuver = length * (pieces - j) / pieces;
                String level = !traffic ? "unknown" : toManeuver < 1 && !(k + 2 == corners.size() && lastLeg) ? "heavy" : toManeuver < 300 ? "moderate" : "low";
                double pieceDuration = pieceLength / (options.speed * (level.equals("heavy") ? 0.35 : level.equals("moderate") ? 0.6 : 1));
                congestion.add(level);
                stepDuration += pieceDuration;
                stepPoints.add(p);
                geometry.add(p);
            }
            double bearing = bearing(from, to);
            boolean eastWest = from[1] == to[1];
            // Street names are made up from the coordinate a piece runs along: an east-west piece
            // at latitude 48.137 gives 137 % 100 = 37, so "37th Street"; north-south pieces use
            // longitude and "Avenue", and a remainder of 0 becomes "100th".
            int number = (int) Math.round(Math.abs(eastWest ? from[1] : from[0]) * 1000) % 100;
            String name = ordinal(number == 0 ? 100 : number) + (eastWest ? " Street" : " Avenue");
            JsonObject maneuver = new JsonObject();
            maneuver.add("location", lngLat(from));
            if (k == 0) {
                maneuver.addProperty("bearing_before", 0);
                maneuver.addProperty("bearing_after", Math.round(bearing));
                maneuver.addProperty("type", "depart");
                maneuver.addProperty("instruction", "Head " + compass(bearing) + " on " + name);
            } else {
                double before = bearing(corners.get(k - 1), from);
                String modifier = modifier(before, bearing);
                maneuver.addProperty("bearing_before", Math.round(before));
                maneuver.addProperty("bearing_after", Math.round(bearing));
                maneuver.addProperty("type", "turn");
                maneuver.addProperty("modifier", modifier);
                maneuver.addProperty("instruction", (modifier.equals("uturn") ? "Make a U-turn onto " : modifier.equals("straight")
                        ? "Continue straight onto " : "Turn " + modifier + " onto ") + name);
            }
            stepList.add(step(stepPoints, round(length), round(stepDuration), name, mode, maneuver, options));
            legDistance += round(length);
            legDuration += round(stepDuration);
        }
        // The arrive step: no length, at b.
        double[] last = corners.get(corners.size() - 2);
        JsonObject arrive = new JsonObject();
        arrive.add("location", lngLat(b));
        arrive.addProperty("bearing_before", Math.round(bearing(last, b)));
        arrive.addProperty("bearing_after", 0);
        arrive.addProperty("type", "arrive");
        String destination = lastLeg ? "your destination" : "your " + ordinal(legIndex + 1) + " destination";
        arrive.addProperty("instruction", "You have arrived at " + destination);
        stepList.add(step(Arrays.asList(b, b), 0, 0, stepList.get(stepList.size() - 1).get("name").getAsString(), mode, arrive, options));

        // Voice and banner instructions of a step announce the maneuver that ends it.
        for (int s = 0; s + 1 < stepList.size(); s++) {
            JsonObject step = stepList.get(s);
            JsonObject next = stepList.get(s + 1);
            JsonObject nextManeuver = next.getAsJsonObject("maneuver");
            boolean arriving = s + 2 == stepList.size();
            String then = arriving ? "You will arrive at " + destination : nextManeuver.get("instruction").getAsString();
            double d = step.get("distance").getAsDouble();
            String current = s == 0 ? step.getAsJsonObject("maneuver").get("instruction").getAsString() : "Continue";
            JsonArray voice = new JsonArray();
            voice.add(voice(d, d > 200 ? current + " for " + distanceText(d, options.imperial)
                    : s == 0 ? current + ", then " + lowerFirst(then) : then));
            double warn = options.imperial ? 0.3 * 1609.344 : 400;
            if (d > warn + 200)
                voice.add(voice(warn, "In " + distanceText(warn, options.imperial) + ", " + lowerFirst(then)));
            if (d > 200)
                voice.add(voice(50, then));
            // Banners carry only a primary text with one plain component; Mapbox's secondary and
            // sub banners, component types and abbreviations are absent.
            JsonObject primary = new JsonObject();
            String text = arriving ? "You will arrive at " + destination : next.get("name").getAsString();
            primary.addProperty("text", text);
            JsonArray components = new JsonArray();
            JsonObject component = new JsonObject();
            component.addProperty("text", text);
            components.add(component);
            primary.add("components", components);
            primary.addProperty("type", nextManeuver.get("type").getAsString());
            if (nextManeuver.has("modifier"))
                primary.addProperty("modifier", nextManeuver.get("modifier").getAsString());
            JsonObject banner = new JsonObject();
            banner.addProperty("distanceAlongGeometry", d);
            banner.add("primary", primary);
            JsonArray banners = new JsonArray();
            banners.add(banner);
            if (options.voice)
                step.add("voiceInstructions", voice);
            if (options.banner)
                step.add("bannerInstructions", banners);
        }
        if (options.steps) {
            for (JsonObject step : stepList)
                steps.add(step);
        }
        JsonObject leg = new JsonObject();
        leg.addProperty("summary", stepList.get(0).get("name").getAsString()
                + (stepList.size() > 2 ? ", " + stepList.get(stepList.size() - 2).get("name").getAsString() : ""));
        leg.add("steps", steps);
        leg.addProperty("distance", round(legDistance));
        leg.addProperty("duration", round(legDuration));
        // Only congestion is produced; other annotations such as distance, duration and speed are
        // not added even when requested.
        if (options.congestion) {
            JsonObject annotation = new JsonObject();
            annotation.add("congestion", congestion);
            leg.add("annotation", annotation);
        }
        return leg;
    }

    private static JsonObject step(List<double[]> points, double distance, double duration, String name, String mode, JsonObject maneuver, Options options) {
        JsonObject step = new JsonObject();
        step.addProperty("distance", distance);
        step.addProperty("duration", duration);
        step.addProperty("weight", duration);
        step.addProperty("geometry", encode(points, options.precision));
        step.addProperty("name", name);
        step.addProperty("mode", mode);
        // Driving side is always right, whereas Mapbox reports it from the road's country.
        step.addProperty("driving_side", "right");
        step.add("maneuver", maneuver);
        return step;
    }

    /** A voice instruction and its SSML. */
    private static JsonObject voice(double distanceAlongGeometry, String text) {
        JsonObject voice = new JsonObject();
        voice.addProperty("distanceAlongGeometry", round(distanceAlongGeometry));
        voice.addProperty("announcement", text);
        voice.addProperty("ssmlAnnouncement", "<speak><amazon:effect name=\"drc\"><prosody rate=\"1.08\">"
                + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</prosody></amazon:effect></speak>");
        return voice;
    }

    private static String distanceText(double meters, boolean imperial) {
        if (imperial) {
            double miles = meters / 1609.344;
            return miles < 0.1 ? Math.round(meters * 3.28084 / 50) * 50 + " feet" : trim(miles) + " miles";
        }
        return meters < 1000 ? Math.max(50, Math.round(meters / 50) * 50) + " meters" : trim(meters / 1000) + " kilometers";
    }

    /** One decimal, without a trailing ".0". */
    private static String trim(double value) {
        String text = String.format(Locale.US, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    private static String lowerFirst(String text) {
        return Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    private static String ordinal(int n) {
        String suffix = n % 100 >= 11 && n % 100 <= 13 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th";
        return n + suffix;
    }

    private static String compass(double bearing) {
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8];
    }

    /** The smallest angle between two bearings, in degrees. */
    private static double angle(double a, double b) {
        double d = Math.abs(((a - b) % 360 + 360) % 360);
        return Math.min(d, 360 - d);
    }

    /** The turn from one bearing to the next, as a Mapbox maneuver modifier. */
    private static String modifier(double before, double after) {
        double turn = ((after - before) % 360 + 540) % 360 - 180;
        double size = Math.abs(turn);
        String side = turn > 0 ? "right" : "left";
        return size < 20 ? "straight" : size < 60 ? "slight " + side : size < 120 ? side : size < 160 ? "sharp " + side : "uturn";
    }

    private static JsonArray lngLat(double[] p) {
        JsonArray array = new JsonArray();
        array.add(p[0]);
        array.add(p[1]);
        return array;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** Great-circle distance in meters. */
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    /** Initial bearing from a to b ({lng, lat}), 0-360 degrees. */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double dLng = Math.toRadians(b[0] - a[0]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Encoded polyline of {lng, lat} points at the given precision (5 or 6). */
    private static String encode(List<double[]> points, int precision) {
        double factor = Math.pow(10, precision);
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[1] * factor);
            long lng = Math.round(p[0] * factor);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
