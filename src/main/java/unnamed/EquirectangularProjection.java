package unnamed;

/**
 * A calibrated map image in plain latitude/longitude, scaled by the cosine of the given
 * latitude.
 */
public class EquirectangularProjection extends BaseProjection {
    public EquirectangularProjection(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft, double latitude) {
        projection = new CylindricalProjection(latitude);
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
