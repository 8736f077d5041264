package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * The georeferencing of a GeoPDF page or GeoTIFF image: the affine transform from pixels to the
 * coordinates of its CRS, the calibration points, the four corners in WGS84 and, for PDF pages,
 * the clipped map area.
 */
public class GeoInfo {
    /** x' = t[0][0] x + t[0][1] y + t[0][2]; y' = t[1][0] x + t[1][1] y + t[1][2]. */
    public double[][] transform;
    public double[][] inverse;
    public CoordinateReferenceSystem crs;
    public Waypoint2 topLeft = new Waypoint2();
    public Waypoint2 topRight = new Waypoint2();
    public Waypoint2 bottomLeft = new Waypoint2();
    public Waypoint2 bottomRight = new Waypoint2();
    public boolean georeferenced;
    /** min lat, max lat, min lon, max lon. */
    public double[] bounds;
    public double[][] pixelPoints;
    public double[][] geoPoints;
    public double[] lptsValues;
    public double[] gptsValues;
    public double area;
    public boolean clipped;
    public double[] clipBounds;

    /** Sets inverse to the inverse of transform. */
    public void computeInverse() {
        double a = transform[0][0], b = transform[0][1], c = transform[0][2];
        double d = transform[1][0], e = transform[1][1], f = transform[1][2];
        double det = a * e - b * d;
        inverse = new double[][]{
                {e / det, -b / det, (b * f - c * e) / det},
                {-d / det, a / det, (c * d - a * f) / det}};
    }
}
