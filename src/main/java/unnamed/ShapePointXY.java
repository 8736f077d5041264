package unnamed;

/** One x/y vertex of a shapefile shape. */
public class ShapePointXY {
    public final double x;
    public final double y;

    public ShapePointXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
