package unnamed;

/**
 * A map panel that takes the points the user taps on the map: latitude, longitude, altitude and
 * the point's pixel position on the map view.
 */
public interface PointListener {
    void addPoint(double lat, double lon, float altitude, int[] pixel);
}
