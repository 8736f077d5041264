/*
 * Builds its Lambert grid from the given parameters and then calibrates the image from the three
 * corner points.
 */
package unnamed;

/**
 * A calibrated map image in Lambert Conformal Conic (degrees and metres).
 */
public class LambertConformalConicProjection extends BaseProjection {
    public LambertConformalConicProjection(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft, Ellipsoid3 ellipsoid,
                                           double parallel1, double parallel2, double originLon, double originLat,
                                           double falseEasting, double falseNorthing) {
        // The grid takes latitude before longitude, so originLat and originLon swap places here.
        projection = new LambertConformalProjection(ellipsoid, originLat, originLon, parallel1, parallel2, falseEasting, falseNorthing);
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
