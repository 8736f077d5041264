/*
 * Bonne projection in a spherical and an ellipsoidal form, chosen by the inherited spherical flag.
 * initialize must run first, because it fills the fields the forward and inverse methods read. The
 * spherical form reads cotOriginLatitude; the ellipsoidal form reads coefficients,
 * meridianDistance and rhoOrigin. Forward mapping takes a radius from the latitude's distance
 * along the meridian, and an angle equal to the parallel's arc length divided by that radius.
 * Inverse mapping takes the radius as the hypotenuse from the apex, then latitude, then longitude.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

import org.locationtech.proj4j.util.ProjectionMath;

public class Bonne extends Projection {

    public double originLatitude;

    public double cotOriginLatitude;

    public double rhoOrigin;

    public double meridianDistance;

    public double[] coefficients;

    @Override
    public void initialize() {
        super.initialize();
        originLatitude = 1.5707963267948966;
        if (Math.abs(originLatitude) < 1e-10) {
            throw new ProjectionException("-23");
        }
        if (!spherical) {
            coefficients = ProjectionMath.enfn(eccentricitySquared);
            // rhoOrigin briefly holds the sine of the origin latitude for mlfn. It is then
            // replaced by cos / (sqrt(1 − e²·sin²)·sin).
            rhoOrigin = Math.sin(originLatitude);
            double cosOrigin = Math.cos(originLatitude);
            meridianDistance = ProjectionMath.mlfn(originLatitude, rhoOrigin, cosOrigin, coefficients);
            double d = cosOrigin / (Math.sqrt(1. - eccentricitySquared * rhoOrigin * rhoOrigin) * rhoOrigin);
            rhoOrigin = d;
        } else if (Math.abs(originLatitude) + 1e-10 >= 1.5707963267948966) {
            cotOriginLatitude = 0.0;
        } else {
            cotOriginLatitude = 1.0 / Math.tan(originLatitude);
        }
    }

    @Override
    public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint p) {
        if (spherical) {
            double rho = cotOriginLatitude + originLatitude - lat;
            // A radius within 1e-10 of zero maps to the origin, so the division below is never by
            // zero.
            if (Math.abs(rho) > 1e-10) {
                // Scaling by cos(lat) gives the parallel's arc length, so E is that length over
                // rho.
                double adjustedLongitude = lon *= Math.cos(lat);
                double E = adjustedLongitude / rho;
                p.x = rho * Math.sin(E);
                p.y = cotOriginLatitude - rho * Math.cos(E);
            } else {
                p.y = 0.0;
                p.x = 0.0;
            }
        } else {
            // Ellipsoidal radius = rhoOrigin + M(origin) − M(lat), where M is the meridian
            // distance from mlfn.
            double  rho = rhoOrigin + meridianDistance;
            double sinphi = Math.sin(lat);
            double cosphi = Math.cos(lat);
            double E = ProjectionMath.mlfn(lat, sinphi, cosphi, coefficients);
            rho -= E;
            double adjustedLongitude = (lon *= cosphi);
            // The extra sqrt term turns cos(lat) into the ellipsoid's parallel radius.
            E = adjustedLongitude / (Math.sqrt(1.0 - eccentricitySquared * sinphi * sinphi) * rho);
            p.x = rho * Math.sin(E);
            p.y = rhoOrigin - rho * Math.cos(E);
        }

        return p;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint p) {
        if (spherical) {
            // p.y temporarily holds the y offset from the apex only to feed hypot; the next line
            // overwrites it with latitude.
            double rho = ProjectionMath.hypot(x, p.y = cotOriginLatitude - y);
            p.y = cotOriginLatitude + originLatitude - rho;
            // Latitude beyond the pole throws; within 1e-10 of it, longitude is undefined and set
            // to 0.
            if (Math.abs(p.y) > 1.5707963267948966) {
                throw new ProjectionException("I");
            } else if (Math.abs(Math.abs(p.y) - 1.5707963267948966) <= 1e-10) {
                p.x = 0.;
            } else {
                p.x = (rho * Math.atan2(x, cotOriginLatitude - y)) / Math.cos(p.y);
            }
        } else {
            double rho = ProjectionMath.hypot(x, p.y = rhoOrigin - y);
            // Latitude is recovered by inverting the meridian distance M(origin) + rhoOrigin −
            // rho.
            p.y = ProjectionMath.inv_mlfn(rhoOrigin + meridianDistance - rho, eccentricitySquared, coefficients);
            double absPhi = Math.abs(p.y);
            if (absPhi < 1.5707963267948966) {
                double sinphi;
                sinphi = Math.sin(p.y);
                p.x = (rho * Math.atan2(x, rhoOrigin - y) *
                        Math.sqrt(1. - eccentricitySquared * sinphi * sinphi)) / Math.cos(p.y);
            } else {
                // Same pole handling as the spherical branch: at the pole x is 0, and past it the
                // point is rejected.
                if (Math.abs(absPhi - 1.5707963267948966) <= 1e-10) {
                    p.x = 0.;
                } else {
                    throw new ProjectionException("I");
                }
            }
        }
        return p;
    }

    @Override
    public String toString() {
        return "Bonne";
    }
}
