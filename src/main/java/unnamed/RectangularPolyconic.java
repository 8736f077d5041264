package unnamed;

public class RectangularPolyconic extends Projection {
    /** Variable to indicate to use the tangent form. */
    public boolean useTangent;
    /** Constant useful for some computations. */
    public double alphaFactor;
    /** Constant useful for some computations. */
    public double kFactor;
    /** Constant describing the desired latitude of the origin of the projection. */
    public double latOrigin;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public String toString() {
        return "Rectangular Polyconic";
    }

    @Override
    public ProjectionPoint assignPoint(double lambda, final double phi, final ProjectionPoint out) {
        double x, y;

        if (useTangent) {
            y = kFactor * Math.tan(alphaFactor * lambda);
        } else {
            y = 0.5 * lambda;
        }
        // Near phi = 0 the cotangent grows without bound, so x becomes 2y and y just -latOrigin.
        if (Math.abs(phi) < 1e-09) {
            x = y + y;
            y = -latOrigin;
        } else {
            double cot = 1.0 / Math.tan(phi);
            y = Math.atan(y * Math.sin(phi)) * 2.0;
            x = Math.sin(y) * cot;
            y = phi - latOrigin + (1.0 - Math.cos(y)) * cot;
        }

        out.x = x;
        out.y = y;
        return out;
    }

}
