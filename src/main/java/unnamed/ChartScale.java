/*
 * A mutable holder of the x and y bounds of a chart, read and changed through plain getters and
 * setters; no setter compares a minimum with its maximum, so callers keep that order themselves.
 */
package unnamed;

/** The ranges a chart shows on its two axes. */
public class ChartScale {

    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public ChartScale(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public double getMinX() { return minX; }

    public double getMaxX() { return maxX; }

    public double getMinY() { return minY; }

    public double getMaxY() { return maxY; }

    public void setMinX(double v) { minX = v; }

    public void setMaxX(double v) { maxX = v; }

    public void setMinY(double v) { minY = v; }

    public void setMaxY(double v) { maxY = v; }
}
