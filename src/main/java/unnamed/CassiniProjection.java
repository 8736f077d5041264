/*
 * Implements the Cassini projection in spherical and ellipsoidal forms: assignPoint maps longitude
 * and latitude in radians to x/y, and assignRawPoint maps x/y back. initialize must run before
 * either, because the ellipsoidal path needs the meridian-distance coefficients and m0, the
 * meridian distance at the origin latitude. The public double fields hold intermediate values that
 * each call overwrites, so calls that share one instance across threads would overwrite each
 * other's values.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

import org.locationtech.proj4j.util.ProjectionMath;

public class CassiniProjection extends Projection {

    public double m0, invSqrtDenom, tanSq, dCosPhi, cTerm, nuFactor, xCoord, xSq, dSq, tanPhi;

    public double[] enCoefficients;

    public CassiniProjection() {
        latitudeOfOrigin = Math.toRadians(0);
        centralMeridian = Math.toRadians(0);
        minLongitude = Math.toRadians(-90);
        maxLongitude = Math.toRadians(90);
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        if (!spherical) {
            // A null coefficient array is reported here as a ProjectionException, instead of
            // failing later inside mlfn.
            if ((enCoefficients = ProjectionMath.enfn(eccentricitySquared)) == null) {
                throw new ProjectionException();
            }
            m0 = ProjectionMath.mlfn(latitudeOfOrigin, Math.sin(latitudeOfOrigin), Math.cos(latitudeOfOrigin), enCoefficients);
        }
    }

    @Override
    public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint xy) {
        if (spherical) {
            xy.x = Math.asin(Math.cos(lat) * Math.sin(lon));
            xy.y = Math.atan2(Math.tan(lat), Math.cos(lon)) - latitudeOfOrigin;
        } else {
            // sin(lat) and cos(lat) are stored in invSqrtDenom and cTerm as they are passed, so
            // the lines below can reuse them.
            xy.y = ProjectionMath.mlfn(lat, invSqrtDenom = Math.sin(lat), cTerm = Math.cos(lat), enCoefficients);
            // invSqrtDenom now turns from sin(lat) into 1/sqrt(1 - e² sin² lat).
            invSqrtDenom = 1 / Math.sqrt(1 - eccentricitySquared * invSqrtDenom * invSqrtDenom);
            tanPhi = Math.tan(lat);
            tanSq = tanPhi * tanPhi;
            dCosPhi = lon * cTerm;
            // cTerm turns from cos(lat) into e² cos² lat / (1 - e²), which feeds the higher-order
            // terms of both series.
            cTerm *= eccentricitySquared * cTerm / (1 - eccentricitySquared);
            dSq = dCosPhi * dCosPhi;
            // The series in dCosPhi = lon·cos(lat) stops at the fifth power; dSq holds the square
            // of dCosPhi.
            xy.x = invSqrtDenom * dCosPhi * (1 - dSq * tanSq * (1 / 6. - (8 - tanSq + 8 * cTerm)
                    * dSq * (1 / 120.0)));
            xy.y -= m0 - invSqrtDenom * tanPhi * dSq * (.5 + (5 - tanSq + 6 * cTerm) * dSq * (1 / 24.0));
        }
        return (xy);
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint xy) {
        if (spherical) {
            // xCoord briefly holds y plus the origin latitude, which the next line reuses.
            xy.y = Math.asin(Math.sin(xCoord = y + latitudeOfOrigin) * Math.cos(x));
            xy.x = Math.atan2(Math.tan(x), Math.cos(xCoord));
        } else {
            // footpoint latitude
            double phi1 = ProjectionMath.inv_mlfn(m0 + y, eccentricitySquared, enCoefficients);
            // phi1 is kept because xy.y is corrected below, while the longitude term still needs
            // the cosine of the uncorrected footpoint latitude.
            xy.y = phi1;
            tanPhi = Math.tan(xy.y);
            tanSq = tanPhi * tanPhi;
            invSqrtDenom = Math.sin(xy.y);
            nuFactor = 1. / (1. - eccentricitySquared * invSqrtDenom * invSqrtDenom);
            invSqrtDenom = Math.sqrt(nuFactor);
            // nuFactor ends as (1 - e²)/(1 - e² sin² phi1)^(3/2), after invSqrtDenom has taken its
            // square root.
            nuFactor *= (1. - eccentricitySquared) * invSqrtDenom;
            xCoord = x / invSqrtDenom;
            xSq = xCoord * xCoord;
            xy.y -= invSqrtDenom * tanPhi / nuFactor * xSq *
                    (.5 - (1 + 3 * tanSq) * xSq * (1 / 24.));
            xy.x = xCoord * (1 + tanSq * xSq * (-1 / 3. + (1 + 3 * tanSq) * xSq * (1 / 15.))) /
                    Math.cos(phi1);
        }
        return (xy);
    }

    @Override
    public String toString() {
        return "Cassini";
    }

}
