package unnamed;

/**
 * A calibrated map image in American Polyconic with the given central meridian and latitude of
 * origin (degrees); the grid has no false origin.
 */
public class TransformedOverlay extends BaseProjection {
    public TransformedOverlay(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft, Ellipsoid3 ellipsoid,
                              double centralMeridian, double originLatitude, double parallel) {
        projection = new PolyconicProjection(ellipsoid, Math.toRadians(centralMeridian), Math.toRadians(originLatitude), 0, 0);
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
