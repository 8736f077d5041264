/*
 * Converts between radians and plane coordinates around a fixed central latitude of 40 degrees. y
 * is the latitude's offset from that center. x scales longitude by that offset divided by the log
 * of a ratio of tangents, and assignRawPoint reverses both steps.
 */
package unnamed;

public class PseudoCylindrical extends Projection {
    public double cosCenterLat, centerLat, tanCenter;

    public PseudoCylindrical() {
        super();
        centerLat = Math.toRadians(40);
        cosCenterLat = Math.cos(centerLat);
        tanCenter = Math.tan(centerLat * 0.5 + 0.7853981633974483);
    }

    @Override
    public ProjectionPoint assignPoint(double lam, double phi, ProjectionPoint out) {

        double dphi = phi - centerLat;
        double x, y;
        // At the central latitude the ratio becomes zero over zero, so x takes its limit instead:
        // longitude times the cosine of the center.
        if (Math.abs(dphi) < 1e-8)
            x = lam * cosCenterLat;
        else {
            double angle = phi * 0.5 + 0.7853981633974483;
            // The angle is pi/4 plus half the latitude, and it reaches 0 or pi/2 at the poles.
            // There the tangent is zero or infinite and the log is undefined, so x is set to 0.
            if (Math.abs(angle) < 1e-8 || Math.abs(Math.abs(angle) - 1.5707963267948966) < 1e-8)
                x = 0;
            else
                x = lam * dphi / Math.log(Math.tan(angle) / tanCenter);
        }
        y = dphi;
        out.x = x;
        out.y = y;

        return out;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint projCoordinate) {
        double phi, lam;
        phi = centerLat + y;
        if (Math.abs(y) < 1E-8)
            lam = x / cosCenterLat;
        else {
            double angle = 0.5 * phi + 0.7853981633974483;
            if (Math.abs(angle) < 1e-8 || Math.abs(Math.abs(angle) - 1.5707963267948966) < 1e-8)
                lam = 0;
            else
                lam = x * Math.log(Math.tan(angle) / tanCenter) / y;
        }
        projCoordinate.x = lam;
        projCoordinate.y = phi;

        return projCoordinate;
    }

    @Override
    public String toString() {
        return "Loximuthal";
    }
}
