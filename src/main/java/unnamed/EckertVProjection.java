/*
 * A map projection whose forward step scales x by (1 + cos y) and a constant and scales y by a
 * constant. The inverse step divides by the reciprocals of those constants. Both steps write into
 * the caller's point and return it, so no new point is created.
 */
package unnamed;

public class EckertVProjection
        extends Projection
{
    @Override
    public ProjectionPoint assignPoint(double x, double y, ProjectionPoint ret)
    {
        x = (Math.cos(y) + 1.) * 0.4410127717245515 * x;
        y = y * 0.882025543449103;
        ret.x = x;
        ret.y = y;
        return ret;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint ret)
    {
        y = y * 1.133754013619113;
        // y is unscaled first because the divisor needs the original y. The two constants are the
        // reciprocals of the forward ones, so a forward step followed by an inverse step returns
        // the starting point.
        x = x * 2.267508027238226 / (1. + Math.cos(y));
        ret.x = x;
        ret.y = y;
        return ret;
    }

    @Override
    public String toString()
    {
        return "Eckert V";
    }
}
