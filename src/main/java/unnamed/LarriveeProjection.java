/*
 * Maps longitude lam and latitude phi, in radians, to planar x and y with the Larrivee formulas,
 * writing into the point the caller supplies.
 */
package unnamed;

/**
 * Implements Larrivee projection.
 */
public class LarriveeProjection extends Projection {
    @Override
    public ProjectionPoint assignPoint(
            final double lam,
            double phi,
            final ProjectionPoint point) {
        // At phi 0 the factor is 1, so x equals lam. At the poles cos(phi) is 0, so x shrinks to
        // lam/2.
        point.x =
                lam *
                        0.5 *
                        (1.0 + Math.sqrt(Math.cos(phi)));

        final double denom = Math.cos(lam * (1.0 / 6.0));
        // y divides phi by cos(phi/2) times cos(lam/6). For example, lam 0 and phi 0 give y 0.
        point.y = phi / (Math.cos(phi * 0.5) * denom);
        return point;
    }

    @Override
    public String toString() {
        return "Larrivee";
    }

}
