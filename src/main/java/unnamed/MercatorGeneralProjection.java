package unnamed;

/**
 * A calibrated map image in spherical Mercator.
 */
public class MercatorGeneralProjection extends BaseProjection {
    public MercatorGeneralProjection(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft) {
        projection = new MercatorProjection(0.0, 0.0);
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
