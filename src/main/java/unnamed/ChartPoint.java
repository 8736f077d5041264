package unnamed;

/** A point picked on a chart: its distance (x) and value (y). */
public class ChartPoint {
    public final double x;
    public final double y;

    public ChartPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
