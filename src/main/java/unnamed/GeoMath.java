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
}
