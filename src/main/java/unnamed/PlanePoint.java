package unnamed;

/**
 * A point on a projection's plane (easting x, northing y).
 */
public class PlanePoint {
    public double x;
    public double y;

    public PlanePoint set(double x, double y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
