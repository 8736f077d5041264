package unnamed;

/**
 * Great-circle distances and destinations on a sphere of the Earth's mean radius.
 */
public final class GeoMath {

    /** Mean Earth radius in meters. */
    public static final double EARTH_RADIUS = 6371008.8d;

    private GeoMath() {
    }

    /** Distance in meters between two points (degrees), by the haversine formula. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The point {lat, lon} reached from (lat, lon) going distance meters on the bearing (degrees). */
    public static double[] destinationPoint(double lat, double lon, double bearing, double distance) {
        double d = distance / EARTH_RADIUS;
        double b = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat);
        double l1 = Math.toRadians(lon);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
        double l2 = l1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        double lon2 = (Math.toDegrees(l2) + 540d) % 360d - 180d;
        return new double[]{Math.toDegrees(p2), lon2};
    }

    /** Initial bearing in degrees (0 north, clockwise, 0..360) from the first point to the second. */
    public static double bearingTo(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d;
    }

    /**
     * Quick distance in meters for nearby points: degrees on a plane where a longitude degree is
     * lonScale times a latitude degree (the cosine of the latitude around the points).
     */
    public static double distanceOnEllipsoid(double lat1, double lon1, double lat2, double lon2, double lonScale) {
        double dy = lat2 - lat1;
        double dx = (lon2 - lon1) * lonScale;
        return Math.sqrt(dx * dx + dy * dy) * Math.toRadians(EARTH_RADIUS);
    }

    /**
     * Distance in meters from the point (lonP, latP) to the segment from (lon1, lat1) to
     * (lon2, lat2): to its nearest point, which may be an end.
     */
    public static double distanceToSegment(double lon1, double lat1, double lon2, double lat2, double lonP, double latP) {
        double scale = Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double ax = lon1 * scale, ay = lat1, bx = lon2 * scale, by = lat2, px = lonP * scale, py = latP;
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        double lat = ay + t * dy;
        double lon = (ax + t * dx) / scale;
        return distance(latP, lonP, lat, lon);
    }
}
