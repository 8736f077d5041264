/*
 * assignPoint finds an auxiliary angle from the latitude by Newton iteration, then scales that
 * angle into x and y with C_x and C_y. assignRawPoint gets the angle back as the arcsine of y over
 * C_y, divides out x, and then inverts the angle equation to get the latitude.
 */
package unnamed;

import org.locationtech.proj4j.util.ProjectionMath;

/**
 * Putnins P2 projection.
 */

public class PutninsP2 extends Projection {

    private static final double C_x = 1.8949;
    private static final double C_y = 1.71848;
    private static final double C_p = 0.6141848493043784;
    private static final double EPS = 1.0e-10;
    private static final int NITER = 10;

    @Override
    public String toString() {
        return "Putnins P2";
    }

    public PutninsP2() {

    }

    @Override
    public ProjectionPoint assignPoint(double lp_lon, double lp_lat, ProjectionPoint projCoordinate) {
        double c, p, s, v;
        int i;

        // The angle t must satisfy t + sin t (cos t - 1) = C_p sin(lat). v holds latitude squared
        // and is used to seed t with a polynomial guess.
        p = C_p * Math.sin(lp_lat);
        v = lp_lat * lp_lat;
        s = 0.615709;
        s += v * (0.00909953 + 0.0046292 * v);
        projCoordinate.y = lp_lat * s;
        for (i = NITER; i > 0; --i) {
            c = Math.cos(projCoordinate.y);
            s = Math.sin(projCoordinate.y);
            // The denominator is the derivative of the left-hand side, and v is reused to hold the
            // step, so the loop ends once the step falls below EPS.
            projCoordinate.y -= v = (projCoordinate.y + s * (c - 1.) - p) /
                    (1.0 + c * (c - 1.) - s * s);
            if (Math.abs(v) < EPS)
                break;
        }
        // i reaches 0 only if all ten steps ran without converging. The fallback of plus or minus
        // pi/3 is the exact pole solution, since pi/3 + sin(pi/3)(0.5 - 1) equals C_p.
        if (i == 0) {
            projCoordinate.y = lp_lat < 0. ? -1.0471975511965976 : 1.0471975511965976;
        }
        // For example, lat 0 and lon 1 rad give x = 1.8949 * 1 * 0.5 = 0.94745. At an auxiliary
        // angle of 60 degrees, cos is 0.5, so x is 0.
        projCoordinate.x = C_x * lp_lon * (Math.cos(projCoordinate.y) - 0.5);
        projCoordinate.y = C_y * Math.sin(projCoordinate.y);
        return projCoordinate;
    }

    @Override
    public ProjectionPoint assignRawPoint(double xyx, double xyy, ProjectionPoint projCoordinate) {

        projCoordinate.y = ProjectionMath.asin(xyy / C_y);
        projCoordinate.x = xyx / (C_x * (Math.cos(projCoordinate.y) - 0.5));
        projCoordinate.y = ProjectionMath.asin((projCoordinate.y +
                Math.sin(projCoordinate.y) * (Math.cos(projCoordinate.y) - 1.)) / C_p);
        return projCoordinate;
    }
}
