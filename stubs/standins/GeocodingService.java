/*
 * Answers geocode searches from the places a test adds and logs each query that is not blank.
 */
package standins;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the geocoding service maps.googleapis.com/maps/api/geocode/json: the places a test
 * adds are searched by the "address" parameter (every word must occur in the place's address,
 * ignoring case); the answer lists the matches with their formatted address and location, and
 * the status ZERO_RESULTS when none matches.
 */
public final class GeocodingService implements ServiceHost.Service {
    private static final class Place {
        final String address;
        final double lat;
        final double lng;

        Place(String address, double lat, double lng) {
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final List<Place> places = new CopyOnWriteArrayList<>();
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public GeocodingService start() throws Exception {
        ServiceHost.register(this, "maps.googleapis.com");
        return this;
    }

    public GeocodingService add(String formattedAddress, double lat, double lng) {
        places.add(new Place(formattedAddress, lat, lng));
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!r.path.equals("/maps/api/geocode/json")) {
            return Reply.status(404, "not found");
        }
        String query = r.param("address");
        // Unlike the real API, which answers REQUEST_DENIED without a key, no key is checked here,
        // so any request gets results.
        if (query == null || query.trim().isEmpty()) {
            return Reply.json("{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
        }
        queries.add(query);
        StringBuilder sb = new StringBuilder("{\"results\":[");
        int n = 0;
        for (Place p : places) {
            if (!matches(p.address, query)) continue;
            if (n++ > 0) sb.append(',');
            sb.append("{\"formatted_address\":\"").append(p.address.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append(String.format(Locale.US, "\",\"geometry\":{\"location\":{\"lat\":%.7f,\"lng\":%.7f}}}", p.lat, p.lng));
        }
        sb.append("],\"status\":\"").append(n > 0 ? "OK" : "ZERO_RESULTS").append("\"}");
        return Reply.json(sb.toString());
    }

    private static boolean matches(String address, String query) {
        String a = address.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!word.isEmpty() && !a.contains(word)) return false;
        }
        return true;
    }
}
