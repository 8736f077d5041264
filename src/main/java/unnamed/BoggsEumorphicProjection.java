/*
 * Projects longitude p1 and latitude p2 in radians to planar x and y, writing into the caller's
 * ProjectionPoint and returning it. Away from the poles, Newton's method solves for an auxiliary
 * angle, and half of that angle feeds both coordinates.
 */
package unnamed;

// Boggs Eumorphic
public class BoggsEumorphicProjection extends Projection {

    @Override
    public ProjectionPoint assignPoint(double p1, double p2, ProjectionPoint xy) {
        double y, eps, p, theta, V;
        int i, j = 20;
        eps = 1e-7;
        // Within 1e-7 of ±π/2 the cosine in the x formula nears zero, so each pole gets x = 0 and
        // theta = latitude.
        if (Math.abs(Math.abs(p2) - Math.PI / 2) < eps) {
            xy.x = 0.0;
            theta = p2;
        } else {
            p = Math.PI * Math.sin(p2);
            y = p2;
            // Newton iteration for the auxiliary angle
            for (i = j; i > 0; --i) {
                y -= V = (y + Math.sin(y) - p) / (1 + Math.cos(y));
                if (Math.abs(V) < eps)
                    break;
            }
            theta = y * (0.5);
            p = Math.cos(p2);
            xy.x = 2.00276 * p1 / (1 / p + 1.11072 / Math.cos(theta));
        }
        // The constant 1.4142135623730951 is √2.
        xy.y = 0.49931 * (p2 + 1.4142135623730951 * Math.sin(theta));
        return xy;
    }

    @Override
    public String toString() {
        return "Boggs Eumorphic";
    }

}
