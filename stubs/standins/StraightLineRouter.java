package standins;

import android.os.Bundle;

import java.util.Locale;

import btools.routingapp.IBRouterService;

/**
 * Stand-in for the routing service of the BRouter app (the All-Terrain app carries the same
 * service): getTrackFromParams answers a GPX track along straight lines between the requested
 * points ("lats", "lons"), a point about every 100 m, with a turn waypoint ("left", "right" or
 * "straight") at each via point. Like BRouter without the data of a region, a point outside its
 * area is answered with an error text. The last request's parameters stay readable.
 */
public final class StraightLineRouter extends IBRouterService.Stub {
    private final double minLat, maxLat, minLon, maxLon;
    public volatile Bundle lastParams;

    public StraightLineRouter(double minLat, double maxLat, double minLon, double maxLon) {
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
    }

    @Override
    public String getTrackFromParams(Bundle params) {
        lastParams = params;
        double[] lats = params.getDoubleArray("lats");
        double[] lons = params.getDoubleArray("lons");
        if (lats == null || lons == null || lats.length < 2 || lats.length != lons.length) return "from-position not specified";
        for (int i = 0; i < lats.length; i++) {
            if (lats[i] < minLat || lats[i] > maxLat || lons[i] < minLon || lons[i] > maxLon) {
                return "position not mapped in existing datafile";
            }
        }
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"router\">\n");
        for (int i = 1; i < lats.length - 1; i++) {
            double cross = (lons[i] - lons[i - 1]) * (lats[i + 1] - lats[i]) - (lats[i] - lats[i - 1]) * (lons[i + 1] - lons[i]);
            String turn = Math.abs(cross) < 1e-12 ? "straight" : cross > 0 ? "left" : "right";
            gpx.append(String.format(Locale.US, "<wpt lat=\"%.6f\" lon=\"%.6f\"><name>%s</name></wpt>\n", lats[i], lons[i], turn));
        }
        gpx.append("<trk><name>route</name><trkseg>\n");
        for (int i = 0; i < lats.length - 1; i++) {
            double dLat = (lats[i + 1] - lats[i]) * 111_195;
            double dLon = (lons[i + 1] - lons[i]) * 111_195 * Math.cos(Math.toRadians(lats[i]));
            int steps = Math.max(1, (int) (Math.sqrt(dLat * dLat + dLon * dLon) / 100));
            for (int s = 0; s < steps; s++) point(gpx, lats[i] + (lats[i + 1] - lats[i]) * s / steps, lons[i] + (lons[i + 1] - lons[i]) * s / steps);
        }
        point(gpx, lats[lats.length - 1], lons[lons.length - 1]);
        return gpx.append("</trkseg></trk>\n</gpx>\n").toString();
    }

    private static void point(StringBuilder gpx, double lat, double lon) {
        gpx.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>0</ele></trkpt>\n", lat, lon));
    }
}
