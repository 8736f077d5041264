/*
 * Maps lambda and phi to planar x and y with fixed polynomial series, writing into the caller's
 * point and returning it so one object can be reused.
 */
package unnamed;

public class LaskowskiProjection extends Projection {
    @Override
    public ProjectionPoint assignPoint(final double lambda,
            final double phi,
            final ProjectionPoint out) {


        // Only squares enter the brackets, so x is odd in lambda and y odd in phi, and lambda =
        // phi = 0 maps to (0, 0).
        final double lam2 = lambda*lambda;
        final double phi2 = phi*phi;

        out.x = lambda * (0.975534
                + phi2 * (-0.119161
                        + lam2 * (-0.0143059)
                        + phi2 * ( -0.0547009)
        ));
        out.y = phi * (1.00384
                + lam2 * ( 0.0802894
                        + phi2 * (-0.02855)
                        + lam2 * (0.000199025)
                )
                + phi2 * (0.0998909
                        + phi2 * (-0.0491032)));
        return out;
    }
    @Override
    public String toString() {
        return "Laskowski";
    }
}
