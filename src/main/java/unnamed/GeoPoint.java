package unnamed;

/**
 * A simple data container for storing a point on the globe, consisting of a latitude, the longitude, and the
 * elevation.
 */
public class GeoPoint {

    public double latitude;
    public double longitude;
    /**
     * Elevation is a float, unlike the double coordinates.
     */
    public float elevation;
}
