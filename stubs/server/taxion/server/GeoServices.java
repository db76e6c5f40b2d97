// Stand-in for Google's Geocoding/Directions/Places web services and the MapLink geocoder, written for this project, answering from one small address file of one city.
// Not the real services: every answer is computed from stubs/server/data/addresses.tsv and the request.
// Paths: /maps/api/geocode/json, /maps/api/directions/json, /maps/api/place/autocomplete/json,
// /maps/api/place/details/json (GET) and /maplink/GetAddressWithNamePost (POST).
package taxion.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoServices {

    static final String ADDRESS_FILE = "addresses.tsv";
    static final double ROAD_FACTOR = 1.3;
    static final double URBAN_SPEED_KMH = 25.0;

    static final Pattern LAT_LNG = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?)\\s*$");
    static final Pattern JSON_NUMBER = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"?\\s*(-?\\d+(?:[.,]\\d+)?(?:[eE]-?\\d+)?)\\s*\"?");

    static final Map<String, String> ABBREVIATIONS = new HashMap<String, String>();
    static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList("de", "da", "do", "das", "dos", "e", "a", "o", "n", "no", "na"));
    static final Set<String> STREET_TYPES = new HashSet<String>(Arrays.asList("rua", "avenida", "alameda", "praca", "largo", "travessa"));

    static {
        ABBREVIATIONS.put("r", "rua");
        ABBREVIATIONS.put("av", "avenida");
        ABBREVIATIONS.put("al", "alameda");
        ABBREVIATIONS.put("pc", "praca");
        ABBREVIATIONS.put("pca", "praca");
        ABBREVIATIONS.put("lgo", "largo");
        ABBREVIATIONS.put("tv", "travessa");
        ABBREVIATIONS.put("dr", "doutor");
        ABBREVIATIONS.put("brig", "brigadeiro");
        ABBREVIATIONS.put("brg", "brigadeiro");
        ABBREVIATIONS.put("prof", "professor");
    }

    private static List<ClsPoint> points = new ArrayList<ClsPoint>();

    //******************************************************************************
    public static void install(HttpServer server, Path dataDir) {
        try {
            points = readPoints(dataDir.resolve(ADDRESS_FILE));
        } catch (IOException err) {
            throw new RuntimeException("cannot read " + dataDir.resolve(ADDRESS_FILE), err);
        }

        // These handlers never read a key parameter, which Google's real web services require on
        // each request.
        server.createContext("/maps/api/geocode/json", ex -> answer(ex, 200, geocodeJson(query(ex))));
        server.createContext("/maps/api/directions/json", ex -> answer(ex, 200, directionsJson(query(ex))));
        server.createContext("/maps/api/place/autocomplete/json", ex -> answer(ex, 200, autocompleteJson(query(ex))));
        server.createContext("/maps/api/place/details/json", ex -> answer(ex, 200, detailsJson(query(ex))));
        server.createContext("/maplink/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String method = path.substring(path.lastIndexOf('/') + 1);
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!method.equals("GetAddressWithNamePost")) {
                    answer(ex, 404, Json.write(Json.obj("error", "unknown method " + method)));
                    return;
                }
                double[] latLng = latLngInBody(body);
                if (latLng == null || points.isEmpty()) {
                    answer(ex, 400, "{\"error\":\"no coordinates in the request\"}");
                    return;
                }
                answer(ex, 200, mapLinkJson(nearest(latLng[0], latLng[1])));
            }
        });
    }

    //******************************************************************************
    public static double[] geocode(String text) {
        ClsPoint point = bestMatch(text);
        return point == null ? null : new double[]{point.lat, point.lng};
    }

    //******************************************************************************
    // Google Geocoding: latlng= (reverse, nearest point) or address= (best text match)
    private static String geocodeJson(Map<String, String> params) {
        // At most one result comes back: for latlng the nearest point, however far away it is, and
        // for address the best word match; Google can return several results.
        ClsPoint point = null;
        String status = "ZERO_RESULTS";
        if (params.containsKey("latlng")) {
            double[] latLng = parseLatLng(params.get("latlng"));
            if (latLng == null) {
                status = "INVALID_REQUEST";
            } else {
                point = nearest(latLng[0], latLng[1]);
            }
        } else if (params.containsKey("address")) {
            point = bestMatch(params.get("address"));
        } else {
            status = "INVALID_REQUEST";
        }
        if (point == null) {
            return "{\"results\":[],\"status\":\"" + status + "\"}";
        }
        return "{\"results\":[" + geocodeResult(point) + "],\"status\":\"OK\"}";
    }

    private static String geocodeResult(ClsPoint p) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"address_components\":[");
        if (!p.number.isEmpty()) {
            sb.append(component(p.number, p.number, "\"street_number\"")).append(',');
        }
        sb.append(component(p.street, shortStreet(p.street), "\"route\"")).append(',');
        sb.append(component(p.neighborhood, p.neighborhood, "\"political\",\"sublocality\",\"sublocality_level_1\"")).append(',');
        sb.append(component(p.city, p.city, "\"locality\",\"political\"")).append(',');
        sb.append(component(p.city, p.city, "\"administrative_area_level_2\",\"political\"")).append(',');
        sb.append(component(p.stateName, p.state, "\"administrative_area_level_1\",\"political\"")).append(',');
        sb.append(component(p.country, p.countryCode, "\"country\",\"political\"")).append(',');
        sb.append(component(p.postalCode, p.postalCode, "\"postal_code\""));
        sb.append("],\"formatted_address\":").append(q(formatted(p)));
        sb.append(",\"geometry\":{\"location\":").append(location(p.lat, p.lng));
        // location_type is always ROOFTOP here, whatever the match; Google sets it by how precise
        // the result is.
        sb.append(",\"location_type\":\"ROOFTOP\"}");
        sb.append(",\"place_id\":").append(q(p.placeId));
        sb.append(",\"types\":[\"street_address\"]}");
        return sb.toString();
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\":" + q(longName) + ",\"short_name\":" + q(shortName) + ",\"types\":[" + types + "]}";
    }

    //******************************************************************************
    // Google Directions: a straight line, haversine x road factor, at an urban speed
    private static String directionsJson(Map<String, String> params) {
        String origin = params.get("origin");
        String destination = params.get("destination");
        if (origin == null || destination == null) {
            return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        ClsWaypoint start = resolve(origin);
        ClsWaypoint end = resolve(destination);
        if (start == null || end == null) {
            return "{\"routes\":[],\"status\":\"NOT_FOUND\"}";
        }

        // The distance is the straight line times ROAD_FACTOR, not a road route: points 2 km apart
        // give 2600 m and, at 25 km/h (about 6.94 m/s), 374 s, shown as "6 min".
        long meters = Math.round(metres(start.lat, start.lng, end.lat, end.lng) * ROAD_FACTOR);
        long seconds = Math.round(meters / (URBAN_SPEED_KMH * 1000.0 / 3600.0));

        StringBuilder sb = new StringBuilder();
        sb.append("{\"routes\":[{\"legs\":[{");
        sb.append("\"distance\":{\"text\":").append(q(distanceText(meters))).append(",\"value\":").append(meters).append('}');
        sb.append(",\"duration\":{\"text\":").append(q(durationText(seconds))).append(",\"value\":").append(seconds).append('}');
        // duration_in_traffic always equals duration, since no traffic is modelled.
        sb.append(",\"duration_in_traffic\":{\"text\":").append(q(durationText(seconds))).append(",\"value\":").append(seconds).append('}');
        sb.append(",\"start_address\":").append(q(start.address));
        sb.append(",\"start_location\":").append(location(start.lat, start.lng));
        sb.append(",\"end_address\":").append(q(end.address));
        sb.append(",\"end_location\":").append(location(end.lat, end.lng));
        // The polyline holds only the two end points, one straight segment, where Google's follows
        // the streets.
        sb.append("}],\"overview_polyline\":{\"points\":").append(q(encodePolyline(new double[][]{{start.lat, start.lng}, {end.lat, end.lng}}))).append('}');
        // summary is the short street name of the destination, not Google's summary of the route.
        sb.append(",\"summary\":").append(q(end.street));
        sb.append("}],\"status\":\"OK\"}");
        return sb.toString();
    }

    // "lat,lng" keeps the coordinates and takes the address of the nearest point; text is geocoded
    private static ClsWaypoint resolve(String text) {
        double[] latLng = parseLatLng(text);
        ClsPoint point = latLng != null ? nearest(latLng[0], latLng[1]) : bestMatch(text);
        if (point == null) {
            return null;
        }
        ClsWaypoint w = new ClsWaypoint();
        w.lat = latLng != null ? latLng[0] : point.lat;
        w.lng = latLng != null ? latLng[1] : point.lng;
        w.address = formatted(point);
        w.street = shortStreet(point.street);
        return w;
    }

    private static String distanceText(long meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + " min";
        }
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    // Google's encoded polyline algorithm
    private static String encodePolyline(double[][] path) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    //******************************************************************************
    // Places stand-in: autocomplete (up to 5 text matches, nearest first on equal score) and details
    private static String autocompleteJson(Map<String, String> params) {
        String input = params.get("input");
        double[] near = params.containsKey("location") ? parseLatLng(params.get("location")) : null;
        // A missing input gives ZERO_RESULTS here, while Google answers INVALID_REQUEST.
        List<ClsPoint> found = input == null ? new ArrayList<ClsPoint>() : matches(input, true, near);
        if (found.isEmpty()) {
            return "{\"predictions\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        StringBuilder sb = new StringBuilder("{\"predictions\":[");
        for (int i = 0; i < found.size() && i < 5; i++) {
            ClsPoint p = found.get(i);
            if (i > 0) {
                sb.append(',');
            }
            String description = p.place.isEmpty() ? formatted(p) : p.place + " - " + formatted(p);
            // Predictions carry only description and place_id, without Google's terms, types or
            // structured_formatting.
            sb.append("{\"description\":").append(q(description)).append(",\"place_id\":").append(q(p.placeId)).append('}');
        }
        sb.append("],\"status\":\"OK\"}");
        return sb.toString();
    }

    private static String detailsJson(Map<String, String> params) {
        // Only the placeid parameter is read; a request that sends place_id, which Google also
        // takes, finds nothing here.
        String placeId = params.get("placeid");
        ClsPoint point = null;
        for (ClsPoint p : points) {
            if (p.placeId.equals(placeId)) {
                point = p;
            }
        }
        if (point == null) {
            return "{\"status\":\"NOT_FOUND\"}";
        }
        String name = !point.place.isEmpty() ? point.place : shortStreet(point.street) + (point.number.isEmpty() ? "" : ", " + point.number);
        // The details result has only formatted_address, geometry, name and place_id; Google's
        // also has address_components and more fields.
        return "{\"result\":{\"formatted_address\":" + q(formatted(point))
                + ",\"geometry\":{\"location\":" + location(point.lat, point.lng) + "}"
                + ",\"name\":" + q(name)
                + ",\"place_id\":" + q(point.placeId) + "},\"status\":\"OK\"}";
    }

    //******************************************************************************
    // MapLink GetAddressWithNamePost answer, as ClsAddress and ActMain read it: point.x = lat, point.y = lng
    private static String mapLinkJson(ClsPoint p) {
        return "{\"address\":{\"street\":" + q(shortStreet(p.street))
                + ",\"houseNumber\":" + q(p.number)
                + ",\"district\":" + q(p.neighborhood)
                + ",\"city\":{\"name\":" + q(p.city) + ",\"state\":" + q(p.state) + ",\"country\":" + q(p.country) + "}"
                + ",\"zip\":" + q(p.postalCode) + "}"
                + ",\"point\":{\"x\":" + q(String.valueOf(p.lat)) + ",\"y\":" + q(String.valueOf(p.lng)) + "}}";
    }

    // The request's field names are not fixed: a key naming lat/lng (x = lat, y = lng as in the answer),
    // otherwise the first two numbers of the body
    private static double[] latLngInBody(String body) {
        Double lat = null;
        Double lng = null;
        List<Double> numbers = new ArrayList<Double>();
        Matcher m = JSON_NUMBER.matcher(body);
        while (m.find()) {
            String key = m.group(1).toLowerCase(Locale.ROOT);
            double value = Double.parseDouble(m.group(2).replace(',', '.'));
            numbers.add(value);
            if (lat == null && (key.contains("lat") || key.equals("x"))) {
                lat = value;
            } else if (lng == null && (key.contains("lng") || key.contains("lon") || key.equals("y"))) {
                lng = value;
            }
        }
        if (lat != null && lng != null) {
            return new double[]{lat, lng};
        }
        if (numbers.size() >= 2) {
            return new double[]{numbers.get(0), numbers.get(1)};
        }
        return null;
    }

    //******************************************************************************
    // Nearest point and text matching
    private static ClsPoint nearest(double lat, double lng) {
        ClsPoint best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ClsPoint p : points) {
            double d = metres(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    private static ClsPoint bestMatch(String text) {
        if (text == null) {
            return null;
        }
        List<ClsPoint> found = matches(text, false, null);
        return found.isEmpty() ? null : found.get(0);
    }

    // Scores each point against the words of the text: a word of the street, number, neighbourhood, place name
    // or postal code counts 1 (0.6 as a prefix), a street type or a word of the city/state/country 0.1-0.2.
    // A point needs at least one such specific word; with allWords (autocomplete) every word must match.
    // Equal scores: the nearer house number to a number in the text, then the nearer point to `near`.
    private static List<ClsPoint> matches(String text, boolean allWords, final double[] near) {
        List<String> words = words(text);
        final Map<ClsPoint, Double> scores = new HashMap<ClsPoint, Double>();
        Long number = null;
        for (String w : words) {
            if (number == null && w.matches("\\d{1,5}")) {
                number = Long.valueOf(w);
            }
        }

        for (ClsPoint p : points) {
            double score = 0;
            boolean specific = false;
            boolean missed = false;
            for (String w : words) {
                boolean isNumber = w.matches("\\d+");
                if (p.generalWords.contains(w)) {
                    score += 0.1;
                } else if (STREET_TYPES.contains(w)) {
                    if (p.specificWords.contains(w)) {
                        score += 0.2;
                    } else {
                        missed = true;
                    }
                } else if (p.specificWords.contains(w)) {
                    score += 1;
                    specific = specific || !isNumber || !w.equals(p.number);
                } else if (!isNumber && w.length() >= 2 && hasPrefix(p.specificWords, w)) {
                    score += 0.6;
                    specific = true;
                } else if (!isNumber) {
                    missed = true;
                }
            }
            if (specific && !(allWords && missed)) {
                scores.put(p, score);
            }
        }

        List<ClsPoint> result = new ArrayList<ClsPoint>(scores.keySet());
        final Long wanted = number;
        Collections.sort(result, new Comparator<ClsPoint>() {
            @Override
            public int compare(ClsPoint a, ClsPoint b) {
                int c = Double.compare(scores.get(b), scores.get(a));
                if (c == 0 && wanted != null) {
                    c = Long.compare(numberDistance(a, wanted), numberDistance(b, wanted));
                }
                if (c == 0 && near != null) {
                    c = Double.compare(metres(near[0], near[1], a.lat, a.lng), metres(near[0], near[1], b.lat, b.lng));
                }
                if (c == 0) {
                    c = Integer.compare(a.index, b.index);
                }
                return c;
            }
        });
        return result;
    }

    private static long numberDistance(ClsPoint p, long wanted) {
        return p.number.matches("\\d+") ? Math.abs(Long.parseLong(p.number) - wanted) : Long.MAX_VALUE;
    }

    private static boolean hasPrefix(Set<String> words, String prefix) {
        for (String w : words) {
            if (w.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // lower case, no accents, abbreviations spelled out, no stop words
    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        List<String> words = new ArrayList<String>();
        if (plain.isEmpty()) {
            return words;
        }
        for (String w : plain.split(" ")) {
            if (ABBREVIATIONS.containsKey(w)) {
                w = ABBREVIATIONS.get(w);
            }
            if (!STOP_WORDS.contains(w)) {
                words.add(w);
            }
        }
        return words;
    }

    //******************************************************************************
    // Helpers
    private static List<ClsPoint> readPoints(Path file) throws IOException {
        List<ClsPoint> list = new ArrayList<ClsPoint>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            ClsPoint p = new ClsPoint();
            p.index = list.size() + 1;
            // Place ids are "txp" plus the 1-based position among data lines, so they change when
            // lines are added or removed above; Google's place ids are opaque and stable.
            p.placeId = "txp" + p.index;
            p.place = f[0].trim();
            p.street = f[1].trim();
            p.number = f[2].trim();
            p.neighborhood = f[3].trim();
            p.city = f[4].trim();
            p.state = f[5].trim();
            p.stateName = f[6].trim();
            p.postalCode = f[7].trim();
            p.country = f[8].trim();
            p.countryCode = f[9].trim();
            p.lat = Double.parseDouble(f[10].trim());
            p.lng = Double.parseDouble(f[11].trim());
            p.generalWords.addAll(words(p.city + " " + p.state + " " + p.stateName + " " + p.country));
            p.specificWords.addAll(words(p.place + " " + p.street + " " + p.number + " " + p.neighborhood + " " + p.postalCode));
            list.add(p);
        }
        return list;
    }

    // Google's short_name of a street: the street type abbreviated
    private static String shortStreet(String street) {
        String[][] types = {{"Avenida ", "Av. "}, {"Rua ", "R. "}, {"Alameda ", "Al. "}, {"Praça ", "Pç. "}, {"Travessa ", "Tv. "}};
        for (String[] t : types) {
            if (street.startsWith(t[0])) {
                return t[1] + street.substring(t[0].length());
            }
        }
        return street;
    }

    // "Av. Paulista, 1578 - Bela Vista, São Paulo - SP, 01310-200, Brasil"
    private static String formatted(ClsPoint p) {
        return shortStreet(p.street) + (p.number.isEmpty() ? "" : ", " + p.number) + " - " + p.neighborhood + ", "
                + p.city + " - " + p.state + ", " + p.postalCode + ", " + p.country;
    }

    private static String location(double lat, double lng) {
        return "{\"lat\":" + lat + ",\"lng\":" + lng + "}";
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        return Dispatch.km(lat1, lng1, lat2, lng2) * 1000;
    }

    private static double[] parseLatLng(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = LAT_LNG.matcher(text);
        return m.matches() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        TaxionServer.send(ex, code, "application/json; charset=UTF-8", json);
    }

    private static String q(String s) {
        return Json.write(s);
    }

    private static class ClsPoint {
        int index;
        String placeId;
        String place;
        String street;
        String number;
        String neighborhood;
        String city;
        String state;
        String stateName;
        String postalCode;
        String country;
        String countryCode;
        double lat;
        double lng;
        Set<String> generalWords = new HashSet<String>();
        Set<String> specificWords = new HashSet<String>();
    }

    private static class ClsWaypoint {
        double lat;
        double lng;
        String address;
        String street;
    }
}
