package unnamed;

/**
 * A calibrated map image in plain latitude/longitude, as Garmin maps are drawn.
 */
public class GarminLatLonProjection extends BaseProjection {
    public GarminLatLonProjection(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomRight, GeoPoint2 bottomLeft) {
        projection = new CylindricalProjection();
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
