/*
 * Computes routes between waypoints with GraphHopper, either through the online routing web API or
 * from an offline graph directory loaded into a local GraphHopper instance. Both paths run on the
 * application executor and report through RouteCallback. On success they pass a RouteResult
 * holding distance, time, route points and turn instructions with status 0; on failure they pass
 * status 1 and a message. The offline path takes its weighting list and elevation flag from a
 * RoutingProfile kept in the current preference profile. readProfileFromDir derives such a profile
 * from a graph's properties file, and saveRoutingProfile stores it under the keys
 * loadRoutingProfile reads.
 */
package unnamed;

import android.content.SharedPreferences;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.routing.util.FlagEncoderFactory;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.shapes.GHPoint;
import com.graphhopper.util.shapes.GHPoint3D;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphHopperRouter {
    /**
     * Vehicle and weighting are null when no profile was saved. routeLocally then fails while
     * splitting the weighting and reports the failure through its callback.
     */
    public static RoutingProfile loadRoutingProfile() {
        SharedPreferences sharedPreferences = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        RoutingProfile needs3DPreference = new RoutingProfile();
        needs3DPreference.elevation = sharedPreferences.getBoolean("__gh_3d", false);
        needs3DPreference.vehicle = sharedPreferences.getString("__gh_veh", null);
        needs3DPreference.weighting = sharedPreferences.getString("__gh_ty", null);
        return needs3DPreference;
    }

    /**
     * Joins with commas and drops the trailing comma only when something was appended. For
     * example, ["fastest","shortest"] gives "fastest,shortest", and an empty list gives "".
     */
    public static String joinWithCommas(ArrayList<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.toArray(new String[0])) {
            sb.append(id).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else {
            return sb.toString();
        }
    }

    /**
     * Blocks on file reading, so it throws when called on the main thread. Returns null when the
     * directory or its properties content is missing or empty, when the file cannot be read, or
     * when no weighting|vehicle pair is found.
     */
    public static RoutingProfile readProfileFromDir(String path) {
        if (Aplicacion.instance.isMainThread()) {
            throw new RuntimeException("nmt!!");
        }
        if (!new File(path).exists()) {
            return null;
        }
        try {
            byte[] propertiesFileContent = FileUtils.readFile(new File(path, "properties"));
            if (propertiesFileContent != null && propertiesFileContent.length != 0) {

                String properties;
                try {
                    // All whitespace is removed, so keys and list entries are matched without
                    // spaces, for example "graph.dimension = 3" becomes "graph.dimension=3".
                    properties = (new String(propertiesFileContent, "ASCII")).replaceAll("\\s", "");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }

                int weightingsIndex = properties.indexOf("graph.ch.weightings=[");
                if (weightingsIndex > 0) {
                    int weightingsEnd = properties.indexOf("]", weightingsIndex);
                    // Takes the text between the key's "[" and the next "]". For example,
                    // "graph.ch.weightings=[fastest|car,shortest|foot]" yields the entries
                    // "fastest|car" and "shortest|foot".
                    String [] weightingsArray = properties.substring(weightingsIndex + "graph.ch.weightings=[".length(), weightingsEnd).split(",");
                    ArrayList<String> weightingsSet = new ArrayList<>();
                    ArrayList<String> vehiclesSet = new ArrayList<>();
                    for (String s : weightingsArray) {
                        String [] weightingsVehiclePair = s.split("\\|");
                        // Entries without a "|" are skipped. The two lists stay index-aligned,
                        // giving weightings "fastest,shortest" and vehicles "car,foot" in the
                        // example above.
                        if (weightingsVehiclePair.length >= 2) {
                            weightingsSet.add(weightingsVehiclePair[0].trim());
                            vehiclesSet.add(weightingsVehiclePair[1].trim());
                        }
                    }

                    if (weightingsSet.size() > 0 && vehiclesSet.size() > 0) {
                        RoutingProfile rp = new RoutingProfile();
                        rp.weighting = joinWithCommas(weightingsSet);
                        rp.vehicle = joinWithCommas(vehiclesSet);
                        int graphDimensionSignatureIndex = properties.indexOf("graph.dimension=");
                        int graphDimension = 0;
                        if (graphDimensionSignatureIndex > 0) {
                            // Reads exactly one character after the key, so "graph.dimension=3"
                            // gives 3 and sets elevation. When the key is absent, the dimension
                            // stays 0 and elevation stays false.
                            graphDimension = Integer.parseInt(properties.substring("graph.dimension=".length() + graphDimensionSignatureIndex, graphDimensionSignatureIndex + "graph.dimension=".length() + 1));
                        }
                        rp.elevation = graphDimension > 2;
                        return rp;
                    }

                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Runs on the executor thread. It queries the web API, parses the JSON into a RouteResult and
     * always ends with one callback.
     */
    private void requestRoute(List<Waypoint3> points, String vehicle, String locale, RouteCallback rc) {
        String jsonResp = fetchRouteJson(points, vehicle, locale);
        // When the body reports status 400, the request is repeated once with the en_US locale,
        // and that second body replaces the first.
        if (jsonResp.contains("\"statuscode\":400")) {
            jsonResp = fetchRouteJson(points, vehicle, "en_US");
        }
        RouteResult result = null;
        try {
            // Any characters before the first "{" are cut off so the JSONObject parser starts at
            // the object.
            int jsonStartPos = jsonResp.indexOf("{");
            if (jsonStartPos > 0) {
                jsonResp = jsonResp.substring(jsonStartPos);
            }
            JSONObject root = new JSONObject(jsonResp);
            // A response without "paths" leaves the result null, which the status lines below turn
            // into status 1 with the generic error string.
            if (!root.has("paths")) {
                result = null;
            } else {
                JSONArray paths = root.getJSONArray("paths");

                // Only the first path is used. An empty array throws, and the catch below reports
                // that as a failure.
                JSONObject obj = paths.getJSONObject(0);

                double len = obj.has("distance") ? obj.getDouble("distance") : 0d;
                int time = obj.has("time") ? obj.getInt("time") : 0;
                result = new RouteResult(len, time);
                if (obj.has("points")) {
                    // cada coordenada: lon, lat y altura
                    JSONArray coordinates = obj.getJSONObject("points").getJSONArray("coordinates");
                    int totalPoints = coordinates.length();
                    JSONArray coor;
                    for (int i = 0; i < totalPoints; i++) {
                        coor = coordinates.getJSONArray(i);
                        try {
                            // RoutePoint takes latitude first, so indices 1 and 0 are swapped
                            // here. A coordinate without a third value throws and is skipped on
                            // its own, so the point list can be shorter than the array.
                            RouteResult.RoutePoint point = result.new RoutePoint(coor.getDouble(1), coor.getDouble(0), (float) coor.getDouble(2));
                            result.points.add(point);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (obj.has("instructions")) {
                    RouteResult.Instruction2 instruction;
                    JSONObject instr;
                    double dist;
                    int instrTime;
                    String text;
                    int signed;
                    int exit;
                    // Counted after the points are built, so instruction intervals are checked
                    // against the points actually stored.
                    int totalPoints = result.points.size();
                    JSONArray instructions = obj.getJSONArray("instructions");
                    for (int i = 0, j = instructions.length(); i < j; i++) {
                        instr = instructions.getJSONObject(i);
                        dist = instr.has("distance") ? instr.getDouble("distance") : 0d;
                        instrTime = instr.has("time") ? instr.getInt("time") : 0;
                        text = instr.has("text") ? instr.getString("text") : "";
                        signed = instr.has("sign") ? instr.getInt("sign") : 0;
                        exit = instr.has("exit_number") ? instr.getInt("exit_number") : 0;

                        if (instr.has("interval")) {
                            int pointsIndicator = instr.getJSONArray("interval").getInt(0);
                            // The interval's first index picks the route point where the
                            // instruction applies. Instructions whose index is past the stored
                            // points are dropped, and so are instructions with no interval.
                            if (pointsIndicator >= totalPoints) {
                                continue;
                            }
                            RouteResult.RoutePoint p = result.points.get(pointsIndicator);
                            // The web path has no heading or road reference, so 0 and null are
                            // stored.
                            instruction = result.new Instruction2(text, p.longitude, p.latitude, p.elevation, instrTime, dist, 0, null, signed, exit);
                            result.instructions.add(instruction);
                        }
                    }
                }
            }

            // A built result means status 0 with no message; no result means status 1 with the
            // generic error string.
            int mRoutingEngineStatusCode = result != null ? 0 : 1;
            String errorMessage = result != null ? null : Aplicacion.instance.getString(R.string.err_mapquest);
            rc.onRouteResult(result, mRoutingEngineStatusCode, errorMessage);

        } catch (Exception e) {
            // Any parse failure lands here, including the empty string that fetchRouteJson returns
            // on errors. A partly built result may still be passed, with status 1 and the
            // exception message or the generic string.
            String errorMessage = e.getMessage();
            rc.onRouteResult(result, 1, errorMessage == null ? Aplicacion.instance.getString(R.string.err_mapquest) : errorMessage);
        }
    }

    /**
     * Routes offline against the graph in settings.dirRoutePath using the saved RoutingProfile.
     * Every outcome ends in exactly one callback: a missing directory, setup or load failure, or a
     * routing error gives status 1, and a route gives status 0.
     */
    public static void routeLocally(GraphHopperRouter.RouteCallback cb, List<Waypoint3> waypoints, String vehicle, String ty) {
        if (Aplicacion.instance.settings.dirRoutePath == null || !new File(Aplicacion.instance.settings.dirRoutePath).exists()) {
            cb.onRouteResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest));
            return;
        } else {
            File graphHopperLocation = new File(Aplicacion.instance.settings.dirRoutePath);
            GraphHopper hopper = null;
            RouteResult rootOrError = null;
            RoutingProfile route = null;
            try {
                hopper = new GraphHopper().forMobile();
                route = loadRoutingProfile();
                hopper.setEnableInstructions(true);
                // The graph is opened read-only, and contraction hierarchies are prepared for the
                // profile's comma-separated weightings.
                hopper.setAllowWrites(false);
                hopper.setCHEnabled(true);
                hopper.getCHFactoryDecorator().setWeightingsAsStrings(route.weighting.split(","));
                hopper.setEncodingManager(EncodingManager.create(FlagEncoderFactory.DEFAULT, graphHopperLocation.getAbsolutePath()));
                hopper.setElevation(route.elevation);
                // A failed load is turned into an exception so it takes the same report-and-close
                // path as the other setup errors.
                if (!hopper.load(graphHopperLocation.getAbsolutePath())) {
                    throw new IllegalStateException("graph not loaded");
                }
            } catch (Exception e) {
                cb.onRouteResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest));
                if (hopper != null) {
                    try {
                        hopper.close();
                    } catch (Exception e1) {
                    }
                }
                return;
            }

            ArrayList<GHPoint> ghPoints = new ArrayList<>();
            for (Waypoint3 waypoint : waypoints) {
                // GHPoint takes latitude before longitude.
                ghPoints.add(new GHPoint(waypoint.latitude, waypoint.longitude));
            }
            // Vehicle and weighting come from the arguments, not from the saved profile, which
            // only configures loading.
            GHRequest request = new GHRequest(ghPoints).setAlgorithm("dijkstrabi");
            request.setLocale(Locale.getDefault());
            request.getHints().put("instructions", "true");
            request.setVehicle(vehicle);
            request.setWeighting(ty);
            GHResponse response = hopper.route(request);
            if (response != null && !response.hasErrors()) {
                PathWrapper pw = response.getBest();
                rootOrError = new RouteResult(pw.getDistance(), (int) pw.getTime());
                for (Instruction instruction : pw.getInstructions()) {
                    RoundaboutInstruction r = null;
                    int exit = 0;
                    // Only roundabout instructions carry an exit number; for all others it stays
                    // 0.
                    if (instruction instanceof RoundaboutInstruction) {
                        r = (RoundaboutInstruction) instruction;
                        exit = r.getExitNumber();
                    }
                    PointList points = instruction.getPoints();
                    // Instructions without points have no position to report and are skipped.
                    if (points == null || points.size() <= 0) {
                        continue;
                    }
                    // The instruction's name becomes the text, and its first point becomes the
                    // position.
                    RouteResult.Instruction2 intruc = rootOrError.new Instruction2(instruction.getName(), points.getLongitude(0), points.getLatitude(0), (float) points.getElevation(0), (int) instruction.getTime(), instruction.getDistance(), 0, null, instruction.getSign(), exit);
                    rootOrError.instructions.add(intruc);
                }

                MapDataManager mapDataManager = MapDataManager.getInstance();
                RouteResult.RoutePoint routePoint;
                for (GHPoint3D point : pw.getPoints()) {
                    // When the profile is 3D, elevation comes from the graph; otherwise it is
                    // looked up through MapDataManager for each point.
                    routePoint = rootOrError.new RoutePoint(point.lat, point.lon, route.elevation ? (float) point.ele : mapDataManager.elevationAt(point.lat, point.lon));
                    rootOrError.points.add(routePoint);
                }
                cb.onRouteResult(rootOrError, 0, null);

            } else {
                cb.onRouteResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest));
            }
            // The engine is closed after the callback in both the success and the error-response
            // branches.
            hopper.close();
        }
    }

    /**
     * Writes the same three keys loadRoutingProfile reads. apply stores them asynchronously.
     */
    public static void saveRoutingProfile(RoutingProfile profile) {
        SharedPreferences.Editor preferences = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
        preferences.putBoolean("__gh_3d", profile.elevation);
        preferences.putString("__gh_veh", profile.vehicle);
        preferences.putString("__gh_ty", profile.weighting).apply();
    }

    /**
     * Hands the web request to the executor, so the callback runs on an executor thread, not the
     * caller's.
     */
    public void routeAsync(final List<Waypoint3> waypoints, final String vehicle, final String locale, final RouteCallback rc) {

        Runnable runnable = () -> requestRoute(waypoints, vehicle, locale, rc);
        Aplicacion.instance.getExecutor().submit(runnable);

    }

    /**
     * Offline counterpart of routeAsync. Here the ty argument is passed on as the GraphHopper
     * weighting.
     */
    public void routeInBackground(List<Waypoint3> waypoints, String vehicle, String ty, RouteCallback rc) {
        Runnable runnable = () -> routeLocally(rc, waypoints, vehicle, ty);
        Aplicacion.instance.getExecutor().execute(runnable);
    }

    /**
     * Builds one &point=lat,lon parameter per waypoint, in order, and returns the response body
     * with line breaks removed. Returns an empty string for a status other than 200 or 400, or any error.
     */
    public final String fetchRouteJson(List<Waypoint3> points, String vehicle, String locale) {
        StringBuilder builder = new StringBuilder();
        StringBuilder postdata = new StringBuilder();
        Waypoint3 ii;
        for (int i = 0, j = points.size(); i < j; i++) {
            ii = points.get(i);
            postdata.append("&point=").append(ii.latitude).append(",").append(ii.longitude);
        }
        // elevation=true gives each coordinate a third value, and points_encoded=false returns
        // coordinates as plain arrays. requestRoute parses both.
        String url = "https://graphhopper.com/api/1/route?debug=false&elevation=true&key=YOUR_GRAPHHOPPER_API_KEY&type=json&points_encoded=false" + postdata.toString() + "&vehicle=" + vehicle + "&locale=" + locale;
        // The client is closed by try-with-resources whether the request succeeds or throws.
        try (CloseableHttpClient client = HttpClientFactory.create(url, null, 12000)) {
            HttpGet getRequest = new HttpGet(url);
            getRequest.addHeader("Referer", "http://www.mapapp.example");
            CloseableHttpResponse httpResponse = client.execute(getRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The body of a 400 is read too, so requestRoute can find the status text and retry
            // with another locale.
            if (statusCode == 200 || statusCode == 400) {
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
        } catch (Exception e) {

        }
        return builder.toString();
    }

    /**
     * Status is 0 with a result and a null message on success, and 1 with a message on failure.
     */
    public interface RouteCallback {
        void onRouteResult(RouteResult point, int status, String errorMessage);
    }

    /**
     * Holds one route with distance and time in GraphHopper's units, its points in order and its
     * turn instructions. Both lists are filled after construction.
     */
    public static class RouteResult {
        public final List<RoutePoint> points = new ArrayList<>();
        public final List<GraphHopperRouter.RouteResult.Instruction2> instructions = new ArrayList<>();
        public final double distance;
        public final int time;

        public RouteResult(double distance, int time) {
            this.distance = distance;
            this.time = time;
        }

        /**
         * Inner class, created through an existing RouteResult as result.new Instruction2. Both
         * builders in this class set heading to 0 and roadRef to null.
         */
        public class Instruction2 {
            public final String name;
            public final double distance;
            public final int heading;
            public final double longitude;
            public final double latitude;
            public final float elevation;
            public final String roadRef;
            public final int sign;
            public final int exitNumber;
            public final int time;

            public Instruction2(String name, double longitude, double latitude, float elevation, int time, double distance, int heading, String roadRef, int sign, int exitNumber) {
                this.name = name;
                this.distance = distance;
                this.heading = heading;
                this.longitude = longitude;
                this.latitude = latitude;
                this.elevation = elevation;
                this.roadRef = roadRef;
                this.sign = sign;
                this.exitNumber = exitNumber;
                this.time = time;
            }
        }

        /**
         * Inner class, also created through its owning RouteResult. Elevation is a float, narrowed
         * from the source double.
         */
        public class RoutePoint {
            public final double latitude;
            public final double longitude;
            public final float elevation;

            public RoutePoint(double latitude, double longitude, float elevation) {
                this.latitude = latitude;
                this.longitude = longitude;
                this.elevation = elevation;
            }
        }

    }

    /**
     * Vehicle and weighting may each hold several names joined with commas, as readProfileFromDir
     * builds them. elevation marks a 3D graph.
     */
    public static class RoutingProfile {
        public String vehicle;
        public String weighting;
        public boolean elevation;
    }
}
