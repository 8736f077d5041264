/*
 * Forward and inverse Wagner II projection on angles in radians with fixed constants;
 * assignRawPoint undoes the steps of assignPoint in reverse order.
 */
package unnamed;

import org.locationtech.proj4j.util.ProjectionMath;

public class Wagner2Projection extends Projection {

    @Override
    public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint dst) {
        double phi = lat;
        double phi1 = 0.8855 * phi;
        // phi becomes asin(0.88022 · sin(0.8855 · lat)), which scales x and gives y.
        phi = ProjectionMath.asin(0.88022 * Math.sin(phi1));
        dst.x = 0.92483 * lon * Math.cos(phi);
        dst.y = 1.38725 * phi;
        return dst;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dst) {
        dst.y = y / 1.38725d;
        dst.x = x / (0.92483d * Math.cos(dst.y));
        // x is derived from the intermediate angle before dst.y is turned back into the geographic
        // latitude, so this order must stay.
        dst.y = ProjectionMath.asin(Math.sin(dst.y) / 0.88022d) / 0.8855d;
        return dst;
    }

    public String toString() {
        return "Wagner II";
    }
}
