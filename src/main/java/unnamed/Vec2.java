/*
 * A plain mutable pair of x and y values, changed in place through set.
 */
package unnamed;

/**
 * A mutable 2D vector.
 */
public class Vec2 {
    public double x;
    public double y;

    public Vec2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
