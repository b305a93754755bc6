/*
 * Reads the place table once in start, before the server can call nearby or details, and builds
 * each JSON reply by string formatting.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google's Places web service, not part of the app, over the places of
 * stubs/data/places.tsv. GET .../place/nearbysearch/json?location=lat,lng&radius=..&types=a|b
 * &keyword=.. answers the places within the radius (metres), of any of the types, whose name holds
 * the keyword: status OK, ZERO_RESULTS, or INVALID_REQUEST without a valid location.
 * GET .../place/details/json?placeid=.. answers one place, or NOT_FOUND.
 */
public final class PlacesStub {

    public static final String URL_PROPERTY = "islamiccalendar.places.url";

    private static List<String[]> places;

    private PlacesStub() {
    }

    /**
     * Starts the service once per JVM and points the app's places setting at it.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty(URL_PROPERTY) == null) {
            places = readPlaces();
            String base = StubHttpServer.start(new StubHttpServer.Handler() {
                @Override
                public StubHttpServer.Response handle(String path, Map<String, String> query) {
                    if (path.endsWith("/place/nearbysearch/json")) {
                        return StubHttpServer.Response.json(nearby(query.get("location"), query.get("radius"),
                                query.get("types"), query.get("keyword")));
                    }
                    if (path.endsWith("/place/details/json")) {
                        return StubHttpServer.Response.json(details(query.get("placeid")));
                    }
                    return null;
                }
            });
            System.setProperty(URL_PROPERTY, base + "/maps/api/place/");
        }
    }

    private static List<String[]> readPlaces() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlacesStub.class.getResourceAsStream("/stubs/places.tsv"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                list.add(line.split("\t", -1));
            }
        }
        reader.close();
        return list;
    }

    static String nearby(String location, String radius, String types, String keyword) {
        double lat, lng;
        try {
            String[] latLng = location.split(",");
            lat = Double.parseDouble(latLng[0]);
            lng = Double.parseDouble(latLng[1]);
        } catch (RuntimeException e) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        // A missing radius means 50 km here and no API key is checked, unlike the Places service,
        // which rejects a missing key, and a missing radius when rankby is not given.
        double radiusKm = radius == null ? 50 : Double.parseDouble(radius) / 1000;
        List<String> wanted = types == null ? null : Arrays.asList(types.split("\\|"));
        StringBuilder results = new StringBuilder();
        for (String[] p : places) {
            double pLat = Double.parseDouble(p[3]);
            double pLng = Double.parseDouble(p[4]);
            boolean typeMatches = wanted == null;
            for (String type : p[2].split("\\|")) {
                typeMatches |= wanted != null && wanted.contains(type);
            }
            boolean nameMatches = keyword == null || p[1].toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US));
            if (typeMatches && nameMatches && Geo.distanceKm(lat, lng, pLat, pLng) <= radiusKm) {
                results.append(results.length() == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"id\":\"%s\",\"place_id\":\"%s\",\"reference\":\"%s\",\"name\":\"%s\",\"icon\":\"generic\","
                                + "\"vicinity\":\"%s\",\"types\":[\"%s\"],\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}}",
                        p[0], p[0], p[0], p[1], p[5], p[2].replace("|", "\",\""), p[3], p[4]));
            }
        }
        return "{\"status\":\"" + (results.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + results + "]}";
    }

    static String details(String placeId) {
        for (String[] p : places) {
            if (p[0].equals(placeId)) {
                // Only the address and up to three optional fields are returned, far fewer than
                // the Places service puts in a details result.
                StringBuilder result = new StringBuilder("\"formatted_address\":\"" + p[5] + "\"");
                String[] keys = { "formatted_phone_number", "website", "url" };
                for (int i = 0; i < keys.length; i++) {
                    if (!p[6 + i].isEmpty()) {
                        result.append(",\"").append(keys[i]).append("\":\"").append(p[6 + i]).append("\"");
                    }
                }
                return "{\"status\":\"OK\",\"result\":{" + result + "}}";
            }
        }
        return "{\"status\":\"NOT_FOUND\"}";
    }
}
