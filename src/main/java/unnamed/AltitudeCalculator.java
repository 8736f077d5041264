package unnamed;

import java.util.ArrayList;

/**
 * Elevations of a track's points and waypoints from the elevation model (DEM files), smoothing
 * and filtering of recorded elevations, and the elevation series the slope colouring reads.
 */
public final class AltitudeCalculator {

    /** Below this the elevation model has no data. */
    public static final float NO_DATA = -9999f;
    /** Window of the filter the settings' altitude filter applies. */
    public static final int FILTER_WINDOW = 5;

    private AltitudeCalculator() {
    }

    private static float demAt(double lat, double lon) {
        return MapDataManager.getInstance().elevationAt(lat, lon);
    }

    /** True when the elevation model has data at the track's first point (or first waypoint). */
    public static boolean hasDem(Track track) {
        GeoPoint p = track.firstTrackPoint();
        if (p == null) p = track.firstWaypoint();
        return p != null && demAt(p.latitude, p.longitude) > NO_DATA;
    }

    /**
     * Sets the elevation of the track points (points) and of the waypoints (waypoints) from the
     * elevation model, where it has data. True when at least one elevation was set.
     */
    public static boolean applyDem(Track track, boolean points, boolean waypoints) {
        boolean changed = false;
        if (points) {
            for (Track.Segment segment : track.getSegments()) {
                ArrayList<TrackPoint2> list = segment.pointList();
                try {
                    for (TrackPoint2 p : list) {
                        float h = demAt(p.latitude, p.longitude);
                        if (h > NO_DATA) {
                            p.elevation = h;
                            changed = true;
                        }
                    }
                } finally {
                    segment.unlockRead();
                }
            }
        }
        if (waypoints) {
            for (Waypoint3 w : track.getWaypoints()) {
                float h = demAt(w.latitude, w.longitude);
                if (h > NO_DATA) {
                    w.elevation = h;
                    changed = true;
                }
            }
        }
        if (changed) track.statsValid = false;
        return changed;
    }

    /** The import correction the settings ask for: elevations from the model where it has data. */
    public static void correctAltitudes(Track track) {
        if (hasDem(track) && applyDem(track, true, true)) track.recomputeStats(true, true);
    }

    /** Each point's elevation becomes the mean of the window points around it (window odd or even, at least 2). */
    public static void smooth(Track track, int window) {
        int half = Math.max(1, window / 2);
        for (Track.Segment segment : track.getSegments()) {
            ArrayList<TrackPoint2> list = segment.pointList();
            try {
                int n = list.size();
                float[] src = new float[n];
                for (int i = 0; i < n; i++) src[i] = list.get(i).elevation;
                for (int i = 0; i < n; i++) {
                    int from = Math.max(0, i - half), to = Math.min(n - 1, i + half);
                    float sum = 0;
                    for (int j = from; j <= to; j++) sum += src[j];
                    list.get(i).elevation = sum / (to - from + 1);
                }
            } finally {
                segment.unlockRead();
            }
        }
        track.recomputeStats(true, true);
    }

    /** The altitude filter of the settings: a smoothing over FILTER_WINDOW points. */
    public static void applyFilter(Track track) {
        smooth(track, FILTER_WINDOW);
    }

    /** The elevations of each segment's points, in order: [segment][point]. */
    public static float[][] elevationsOf(Track track) {
        ArrayList<Track.Segment> segments = track.getSegments();
        float[][] result = new float[segments.size()][];
        for (int s = 0; s < segments.size(); s++) {
            Track.Segment segment = segments.get(s);
            ArrayList<TrackPoint2> list = segment.pointList();
            try {
                result[s] = new float[list.size()];
                for (int i = 0; i < list.size(); i++) result[s][i] = list.get(i).elevation;
            } finally {
                segment.unlockRead();
            }
        }
        return result;
    }

    /** Elevation lookup services: the usual one and the older one the altitude dialog offers. */
    public static final String SERVICE_URL = "https://api.open-elevation.com/api/v1/lookup?locations=";
    public static final String OLD_SERVICE_URL = "https://api.opentopodata.org/v1/srtm90m?locations=";
    private static final int BATCH = 100;

    /**
     * Sets the elevation of the track points (points) and waypoints (waypoints) from an online
     * elevation service (oldService picks the older one), asked in batches of BATCH locations.
     * True when every batch was answered.
     */
    public static boolean computeAltitudes(Track track, boolean oldService, boolean points, boolean waypoints) {
        ArrayList<GeoPoint> all = new ArrayList<>();
        if (points) {
            for (Track.Segment segment : track.getSegments()) {
                ArrayList<TrackPoint2> list = segment.pointList();
                try {
                    all.addAll(list);
                } finally {
                    segment.unlockRead();
                }
            }
        }
        if (waypoints) all.addAll(track.getWaypoints());
        if (all.isEmpty()) return false;
        try {
            for (int from = 0; from < all.size(); from += BATCH) {
                java.util.List<GeoPoint> batch = all.subList(from, Math.min(all.size(), from + BATCH));
                StringBuilder sb = new StringBuilder(oldService ? OLD_SERVICE_URL : SERVICE_URL);
                for (int i = 0; i < batch.size(); i++) {
                    if (i > 0) sb.append("%7C");
                    sb.append(batch.get(i).latitude).append(',').append(batch.get(i).longitude);
                }
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(sb.toString()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                String body;
                try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    body = in.hasNext() ? in.next() : "";
                } finally {
                    c.disconnect();
                }
                org.json.JSONArray results = new org.json.JSONObject(body).getJSONArray("results");
                if (results.length() != batch.size()) return false;
                for (int i = 0; i < batch.size(); i++) {
                    GeoPoint p = batch.get(i);
                    float h = (float) results.getJSONObject(i).optDouble("elevation", NO_DATA);
                    if (h > NO_DATA) {
                        p.elevation = h;
                        track.statsValid = false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        track.statsValid = false;
        return true;
    }
}
