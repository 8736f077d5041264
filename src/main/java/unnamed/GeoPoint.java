package unnamed;

/**
 * A simple data container for storing a point on the globe, consisting of a latitude, the longitude, and the
 * elevation.
 */
public class GeoPoint {

    /** Pixel position of the point on a map image, for calibration corners. */
    public int x;
    public int y;

    public double latitude;
    public double longitude;
    /**
     * Elevation is a float, unlike the double coordinates.
     */
    public float elevation;

    public GeoPoint() {
    }

    public GeoPoint(int x, int y, double longitude, double latitude, float elevation) {
        this.x = x;
        this.y = y;
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
    }
}
