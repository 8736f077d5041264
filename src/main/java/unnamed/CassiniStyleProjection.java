/*
 * Converts longitude and latitude to planar x,y and back. The forward path scales longitude by
 * scaleRatio and cos(lat), then divides latitude by ratio. When ellipsoidal is set, x is
 * multiplied by the squared cosine of that reduced latitude and y becomes radius·tan; otherwise x
 * is divided by the cosine and y becomes radius·sin. assignRawPoint undoes these steps in reverse
 * order under the same flag.
 */
package unnamed;

import org.locationtech.proj4j.util.ProjectionMath;

public class CassiniStyleProjection extends Projection {
    public double scaleRatio;
    public double radius;
    public double inverseRatio;
    public boolean ellipsoidal;

    public CassiniStyleProjection(double scale, double ratio, boolean ellipsoidal) {
        // Set to zero before initialize() runs, so setup sees no eccentricity.
        this.eccentricitySquared = 0.0;
        scaleRatio = ratio / scale;
        radius = scale;
        inverseRatio = 1 / ratio;
        this.ellipsoidal = ellipsoidal;
        initialize();
    }

    @Override
    public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint dv) {
        dv.x = scaleRatio * lon * Math.cos(lat);
        dv.y = radius;
        lat *= inverseRatio;
        double cosLat = Math.cos(lat);
        if (ellipsoidal) {
            dv.x *= cosLat * cosLat;
            dv.y *= Math.tan(lat);
        } else {
            dv.x /= cosLat;
            dv.y *= Math.sin(lat);
        }
        return dv;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dv) {
        dv.y = y / radius;
        if (ellipsoidal) {
            dv.y = Math.atan(dv.y);
        } else {
            dv.y = ProjectionMath.asin(dv.y);
        }
        // Cosine of the reduced latitude is taken before scaling back by ratio, since the forward
        // x factor used the reduced value.
        double cosLat = Math.cos(dv.y);
        dv.y /= inverseRatio;
        dv.x = x / (scaleRatio * Math.cos(dv.y));
        if (ellipsoidal) {
            dv.x /= cosLat * cosLat;
        } else {
            dv.x *= cosLat;
        }
        return dv;
    }
}
