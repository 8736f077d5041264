package unnamed;

public class CrasterParabolicProjection extends Projection{
    protected static final double FXC = 0.9772050238058398;
    protected static final double FYC = 3.0699801238394655;
    protected static final double C23 = 1./3.;

    /**
     * Forward projection.
     *
     * @param lonRad The longitude in radians.
     * @param latRad The latitude in radians.
     * @param dest   A destination points object.
     * @return The projected x/y coordinates.
     */
    @Override
    public ProjectionPoint assignPoint(double lonRad, double latRad, ProjectionPoint dest) {
        // Example: at latitude π/2, t = π/6 and y = FYC · 0.5 ≈ 1.535. The x factor 2·cos(π/3) − 1
        // is 0, so the pole is a single point.
        double t;

        t = latRad * C23;
        dest.x = FXC * lonRad * (2. * Math.cos(t + t) - 1.);
        dest.y = FYC * Math.sin(t);
        return (dest);
    }

    /**
     * Inverse projection.
     *
     * @param x    The projected x coordinate.
     * @param y    The projected y coordinate.
     * @param dest A destination points object.
     * @return The lon/lat coordinates in radians.
     */
    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dest) {
        // 0.32573500793527993 is 1/FYC and 1.0233267079464885 is 1/FXC, undoing the forward
        // scaling. |y| must not exceed FYC, or asin gives NaN.
        dest.y = 3.0 * Math.asin(y * 0.32573500793527993);
        // At the pole row the divisor is 0, giving an infinite or NaN longitude.
        dest.x = x * 1.0233267079464885 / (2. * Math.cos((dest.y + dest.y) * C23) - 1.);
        return (dest);
    }

    /**
     * Returns the name of this projection.
     *
     * @return String representation of projection.
     */
    @Override
    public String toString() {
        return("Craster Parabolic (Putnins P4)");
    }
}
