package unnamed;

/**
 * Putnins P5 pseudocylindrical projection (spherical). N and O are the coefficients of the
 * longitude factor, 2 and 1 here; the P5P variant sets 1.5 and 0.5.
 */
public class PutninsP5Projection extends Projection {
    private static final double C = 1.01346;
    private static final double D = 1.2158542;

    public double N = 2.0;
    public double O = 1.0;

    @Override
    public ProjectionPoint assignPoint(double lam, double phi, ProjectionPoint dest) {
        dest.x = C * lam * (N - O * Math.sqrt(1.0 + D * phi * phi));
        dest.y = C * phi;
        return dest;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dest) {
        dest.y = y / C;
        dest.x = x / (C * (N - O * Math.sqrt(1.0 + D * dest.y * dest.y)));
        return dest;
    }

    @Override
    public String toString() {
        return "Putnins P5";
    }
}
