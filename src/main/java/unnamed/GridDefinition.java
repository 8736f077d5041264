package unnamed;

/**
 * A map grid: projects latitude/longitude in degrees to plane coordinates (x easting, y northing)
 * and back.
 */
public abstract class GridDefinition {

    /** out[0] = x, out[1] = y for the point (lat, lon). */
    public abstract double[] project(double lat, double lon, double[] out);

    /** out[0] = latitude, out[1] = longitude for the plane point (x, y). */
    public abstract double[] unproject(double x, double y, double[] out);

    public PlanePoint projectPoint(GeoPoint2 p, PlanePoint out) {
        double[] xy = project(p.getLatitude(), p.getLongitude(), new double[2]);
        return out.set(xy[0], xy[1]);
    }

    /** True when the grid works on WGS84 coordinates as they come, with no datum shift. */
    public boolean isIdentity() {
        return false;
    }

    /** True when the grid itself shifts coordinates to and from WGS84 (a full CRS). */
    public boolean hasDatumShift() {
        return false;
    }
}
