/*
 * Projects a point given as lambda and phi to planar x and y for the Nicolosi Globular projection,
 * writing into the caller's out object and returning it. Values within 1e-10 of 0 or π/2
 * (1.5707963267948966) take closed forms, because each of them would make the general formula
 * divide by zero.
 */
package unnamed;

public class NicolosiGlobularProjection extends Projection {

    @Override
    public ProjectionPoint assignPoint(double lambda, double phi, ProjectionPoint out) {

        if (Math.abs(lambda) < 1e-10) {
            out.x = 0;
            out.y = phi;
        } else if (Math.abs(phi) < 1e-10) {
            out.x = lambda;
            out.y = 0;
        } else if (Math.abs(Math.abs(lambda) - 1.5707963267948966) < 1e-10) {
            out.x = lambda * Math.cos(phi);
            out.y = 1.5707963267948966 * Math.sin(phi);
        } else if (Math.abs(Math.abs(phi) - 1.5707963267948966) < 1e-10) {
            out.x = 0;
            out.y = phi;
        } else {
            // Here lambda and phi are both nonzero and away from ±π/2, so the divisors excluded by
            // the branches above cannot occur.
            double tb = 1.5707963267948966 / lambda - lambda / 1.5707963267948966;
            double c = phi / 1.5707963267948966;
            double t = Math.sin(phi);
            double d = (1 - c * c) / (t - c);
            double m = tb / d;
            double m2 = m * m;
            double r = m2 + 1;

            double xe = (tb * t / d - tb * .5) / r;
            double r2 = 1 / m2 + 1;
            double ye = (t / m2 + .5 * d) / r2;
            double x = Math.cos(phi);

            double z = Math.sqrt(xe * xe + x * x / r);
            // The root's sign follows lambda for x and is opposite to phi for y. Both coordinates
            // are scaled by π/2.
            out.x = (xe + (lambda < 0 ? -z : z)) * 1.5707963267948966;
            z = Math.sqrt(ye * ye - (t * t / m2 + d * t - 1) / r2);
            out.y = (ye + (phi < 0 ? z : -z)) * 1.5707963267948966;
        }

        return out;
    }

    @Override
    public String toString() {
        return "Nicolosi Globular";
    }

}
