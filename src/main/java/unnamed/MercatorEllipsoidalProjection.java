package unnamed;

/**
 * A calibrated map image in Mercator on the datum's ellipsoid.
 */
public class MercatorEllipsoidalProjection extends BaseProjection {
    public MercatorEllipsoidalProjection(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft, Ellipsoid3 ellipsoid) {
        projection = new Proj4Grid("+proj=merc +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +units=m" + Proj4Grid.ellipsoid(ellipsoid));
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
