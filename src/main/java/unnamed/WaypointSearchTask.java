/*
 * Runs a nearby-place query against a GeoNames findNearby JSON endpoint off the main thread and
 * turns the answer into waypoints. doInBackground builds the query from the constructor's point,
 * radius, row limit, optional feature class and key. It reads the whole body and maps each entry
 * of the geonames array. onPostExecute hands the list to the listener on the main thread. Any
 * exception yields an empty list instead of an error.
 */
package unnamed;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Online search for named places near a point (GeoNames findNearby, the key being the account
 * name). Results come back as waypoints on the main thread; on any failure the list is empty.
 */
public class WaypointSearchTask extends AsyncTask<Void, Void, ArrayList<Waypoint3>> {

    public interface Listener {
        void onResult(ArrayList<Waypoint3> waypoints);
    }

    /** Base address of the search service; tests point it elsewhere. */
    public static String baseUrl = "http://api.geonames.org/findNearbyJSON";

    private final String key;
    private final String featureClass;
    private final int maxRows;
    private final double lat;
    private final double lon;
    private final int radiusKm;
    private final Listener listener;

    /** featureClass may be null for all classes. */
    public WaypointSearchTask(String key, String featureClass, int maxRows, double lat, double lon, int radiusKm,
                              Listener listener) {
        this.key = key;
        this.featureClass = featureClass;
        this.maxRows = maxRows;
        this.lat = lat;
        this.lon = lon;
        this.radiusKm = radiusKm;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Waypoint3> doInBackground(Void... params) {
        ArrayList<Waypoint3> result = new ArrayList<>();
        try {
            // Coordinates use Locale.US with six decimals, so the decimal separator is always a
            // dot. The key and feature class are URL-encoded, and the feature class parameter is
            // left out when null.
            String address = baseUrl + "?lat=" + String.format(Locale.US, "%.6f", lat)
                    + "&lng=" + String.format(Locale.US, "%.6f", lon)
                    + "&radius=" + radiusKm + "&maxRows=" + maxRows
                    + (featureClass != null ? "&featureClass=" + URLEncoder.encode(featureClass, "UTF-8") : "")
                    + "&username=" + URLEncoder.encode(key, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and reading each give up after 15 seconds; the resulting exception ends
            // in the catch with an empty list.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // A body without a geonames array leaves places null, so the loop adds nothing and
                // the result is empty.
                JSONArray places = new JSONObject(out.toString("UTF-8")).optJSONArray("geonames");
                for (int i = 0; places != null && i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    // Each place becomes a waypoint at its lng/lat, with the row index i passed
                    // along. optString gives an empty string for a missing name or fcodeName.
                    result.add(new Waypoint3(null, 0, 0, place.getDouble("lng"), place.getDouble("lat"), 0f, null, i,
                            place.optString("name"), place.optString("fcodeName")));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Clearing drops places added before the failure, so the listener never receives a
            // partial list.
            result.clear();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Waypoint3> waypoints) {
        listener.onResult(waypoints);
    }
}
