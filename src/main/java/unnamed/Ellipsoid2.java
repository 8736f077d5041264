/*
 * Derives an ellipsoid's semi-minor axis and eccentricity from its semi-major axis and flattening
 * once, in the constructor, and exposes them through getters.
 */
package unnamed;

public class Ellipsoid2 {
    public final double semiMajorAxis;
    public final double flattening;
    public final double semiMinorAxis;
    public final double eccentricitySquared;
    public double eccentricity;

    public Ellipsoid2(double semiMajorAxis, double flattening, boolean flag) {
        this.semiMajorAxis = semiMajorAxis;
        this.flattening = flattening;
        // b = a(1 − f), so a = 1 with f = 0.5 gives a semi-minor axis of 0.5.
        this.semiMinorAxis = semiMajorAxis * (1.0D - flattening);
        // e² = 1 − b²/a²; for a = 1 and b = 0.5 this is 0.75, and the eccentricity is sqrt(0.75) ≈
        // 0.866.
        this.eccentricitySquared = 1.0D - this.semiMinorAxis * this.semiMinorAxis / (semiMajorAxis * semiMajorAxis);
        this.eccentricity = Math.sqrt(this.eccentricitySquared);
    }

    public double getFlattening() {
        return this.flattening;
    }

    public double getEccentricity() {
        return this.eccentricity;
    }

    public double getEccentricitySquared() {
        return this.eccentricitySquared;
    }

    public double getSemiMajorAxis() {
        return this.semiMajorAxis;
    }

    /**
     * Returns the semi-minor axis computed in the constructor.
     */
    public double getSemiLatusRectum() {
        return this.semiMinorAxis;
    }

    /**
     * Static, so it returns the same fixed constant whatever an instance's axes are.
     */
    public static double getMeanRadius() {
        return 6371229.0D;
    }
}
