/*
 * Holds a rectangle as four doubles; width and height are differences, so they come out negative
 * when right is below left or bottom below top.
 */
package unnamed;

/**
 * A pixel rectangle (a map image's size).
 */
public class Bounds {
    public double left, top, right, bottom;

    public Bounds() {
    }

    /**
     * Starts at the origin, so right and bottom equal width and height.
     */
    public Bounds(double width, double height) {
        set(0, 0, width, height);
    }

    public void set(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return bottom - top;
    }
}
