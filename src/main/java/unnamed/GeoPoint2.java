package unnamed;

/**
 * A geographic point in degrees: x is the latitude and y the longitude.
 */
public class GeoPoint2 {
    public final double latitude;
    public final double longitude;

    public GeoPoint2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getX() {
        return latitude;
    }

    public double getY() {
        return longitude;
    }

    /** Brings a longitude into -180..180. */
    public static double normalizeLongitude(double lon) {
        while (lon > 180.0) lon -= 360.0;
        while (lon < -180.0) lon += 360.0;
        return lon;
    }

    /** The value taken relative to origin and brought into -180..180. */
    public static double normalize(double value, double origin) {
        return normalizeLongitude(value - origin);
    }
}
