/*
 * Central cylindrical map projection: longitude passes through unchanged and latitude maps to
 * tan(phi), while the second method takes atan of its input. The ±80° latitude limits keep the
 * tangent finite.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

public class CentralCylindricalProjection extends ModelBase {

    public CentralCylindricalProjection() {
        minLatitude = Math.toRadians(-80);
        maxLatitude = Math.toRadians(80);
    }

    @Override
    public String toString() {
        return "Central Cylindrical";
    }

    @Override
    public ProjectionPoint assignPoint(double lam, double phi, ProjectionPoint xy) {
        // Rejects latitudes within 1e-10 of ±π/2, where the tangent diverges.
        if (Math.abs(Math.abs(phi) - 1.5707963267948966) <= 1e-10)
            throw new ProjectionException("F");
        xy.x = lam;
        xy.y = Math.tan(phi);
        return xy;
    }

    @Override
    public ProjectionPoint assignRawPoint(double lam, double phi, ProjectionPoint xy) {
        // atan undoes the tan in assignPoint: for example, y = 1 gives π/4, which is 45°.
        xy.y = Math.atan(phi);
        xy.x = lam;
        return xy;
    }

}
