/*
 * Float helpers for geometry and zoom: max4 and distance combine in maxCornerDistance,
 * reachesThreshold compares zoom levels with a tolerance, and lerp blends two values.
 */
package unnamed;

/**
 * Static library version of {@link Math} that's intended for only float
 * computations.
 */
public final class FloatMath
{

    /**
     * Returns the greatest value.
     */
    public static float max4(final float a,
            final float b,
            final float c,
            final float d)
    {
        // Strict comparisons let ties fall through to a later argument; for example max4(2, 2, 1,
        // 1) returns b, which equals a anyway.
        if ((a > b) && (a > c) && (a > d))
        {
            return a;
        }
        if ((b > c) && (b > d))
        {
            return b;
        }
        if (c > d)
        {
            return c;
        }
        return d;
    }

    public static float distance(final float ax,
            final float ay,
            final float bx,
            final float by)
    {
        // Math.hypot works in double and avoids overflow of the squared differences before the
        // result is narrowed to float.
        return (float) Math.hypot(bx - ax, by - ay);
    }

    public static float maxCornerDistance(final float x,
            final float y,
            final float xFrom,
            final float yFrom,
            final float xTo,
            final float yTo)
    {
        // Measures from (x, y) to all four corners of the rectangle spanned by the from and to
        // coordinates, and keeps the farthest.
        return max4(distance(x, y, xFrom, yFrom),
            distance(x, y, xTo, yFrom),
            distance(x, y, xTo, yTo),
            distance(x, y, xFrom, yTo));
    }

    public static boolean reachesThreshold(final float zoom, final float nextZoom, final float epsilon)
    {
        // Epsilon absorbs rounding, so zoom 2.999 with epsilon 0.01 counts as reaching 3.
        return zoom + epsilon >= nextZoom;
    }

    /**
     * Performs interpolation between <code>a</code> and <code>b</code>.
     */
    public static float lerp(final float a, final float b, final float f)
    {
        // f = 0 gives a and f = 1 gives b, while values outside 0..1 extrapolate; for example
        // lerp(10, 20, 0.25) = 7.5 + 5 = 12.5.
        return (a * (1.0f - f)) + (b * f);
    }

}
