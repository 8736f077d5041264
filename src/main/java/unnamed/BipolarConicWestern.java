/*
 * Projects longitude and latitude in radians onto one of two conic sheets, and inverts planar
 * points back to angles. assignPoint picks the sheet from an angle derived from the input.
 * assignRawPoint picks it from the sign of x and recovers the angular distance by fixed-point
 * iteration. With oblique set, forward output is rotated after projecting, and inverse input gets
 * the transposed rotation before inverting. Inputs outside the sheets' reach, or an iteration that
 * fails to converge, raise ProjectionException.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

import org.locationtech.proj4j.util.ProjectionMath;

public class BipolarConicWestern extends Projection {
    /**
     * Must hold the same value for forward and inverse calls, since each applies one half of the
     * same rotation pair.
     */
    public boolean oblique;

    /**
     * Limits are given in degrees and stored in radians: latitude from -80 to 80, longitude from
     * -90 to 90, central meridian at -90.
     */
    public BipolarConicWestern() {
        minLatitude = Math.toRadians(-80);
        maxLatitude = Math.toRadians(80);
        centralMeridian = Math.toRadians(-90);
        minLongitude = Math.toRadians(-90);
        maxLongitude = Math.toRadians(90);
    }

    @Override
    public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint dest) {
        double theta, tanphi, sinZpcosAz, zp, cosZ, azimuth;
        boolean northPole;

        double cosphi = Math.cos(lat), sinphi = Math.sin(lat);
        // Longitude is measured from a fixed offset and with its sign reversed; assignRawPoint
        // undoes exactly this on the second sheet.
        double adjustedLongitude = -0.3489497672625068 - lon;
        double cosadjustedLongitude = Math.cos(adjustedLongitude), sinadjustedLongitude = Math.sin(adjustedLongitude);
        // At a pole the cosine is near zero, so no tangent is taken. tanphi is set to
        // Double.MAX_VALUE as a flag, so the first-sheet branch keeps this theta.
        if (Math.abs(Math.abs(lat) - 1.5707963267948966) < 1e-10) {
            if (lat < 0.0) {
                theta = Math.PI;
            } else {
                theta = 0.0;
            }
            tanphi = Double.MAX_VALUE;
        } else {
            tanphi = sinphi / cosphi;
            theta = Math.atan2(sinadjustedLongitude, (tanphi - cosadjustedLongitude) * 0.7071067811865476);
        }
        // Sheet choice: theta above this constant takes the first sheet, centred at positive y,
        // and anything else takes the second, centred at negative y.
        northPole = theta > 1.8226184385618593;

        double zz = -1.0;
        if (northPole) {
            double lambda = lon + 1.9198621771937625;
            double cosLambda = Math.cos(lambda);
            double sinLambda = Math.sin(lambda);
            sinZpcosAz = sinphi * -0.3420201433256687 + cosphi * 0.9396926207859084 * cosLambda;
            // Rounding can push the acos argument slightly past ±1. Up to 1.000000001 is
            // tolerated, and anything larger throws.
            if (Math.abs(sinZpcosAz) > 1.0) {
                if (Math.abs(sinZpcosAz) > 1.000000001)
                    throw new ProjectionException("F");
                else {
                    if (sinZpcosAz < 0.0) zp = -1.0;
                    else zp = 1.0;
                }
            } else zp = Math.acos(sinZpcosAz);

            // Theta is recomputed relative to the first sheet's own centre, except in the pole
            // case flagged by tanphi.
            if (tanphi != Double.MAX_VALUE)
                theta = Math.atan2(sinLambda, tanphi * 0.9396926207859084 - cosLambda * -0.3420201433256687);
            dest.y = 1.2070912152156872;
            azimuth = 0.8165004367468637;
        } else {
            sinZpcosAz = (sinphi + cosphi * cosadjustedLongitude) * 0.7071067811865476;
            if (Math.abs(sinZpcosAz) > 1.0) {
                if (Math.abs(sinZpcosAz) > 1.000000001)
                    throw new ProjectionException("F");
                else {
                    if (sinZpcosAz < 0.0) zp = -1.0;
                    else zp = 1.0;
                }
            } else zp = Math.acos(sinZpcosAz);

            dest.y = -1.2070912152156872;
            azimuth = 1.8226184385618593;
        }
        // A negative zp cannot be used for the tangent power below, so projection stops here.
        if (zp < 0.0) throw new ProjectionException("F");
        double tanPow = Math.pow(Math.tan(zp * 0.5), 0.6305584488127469);
        double rho = 1.8972474256746104 * tanPow;
        // A negative halfRest would give a power of a negative base (NaN), so it is rejected.
        double halfRest = (1.8151424220741028 - zp) * 0.5;
        if (halfRest < 0.0)
            throw new ProjectionException("F");
        cosZ = (tanPow + Math.pow(halfRest, 0.6305584488127469)) / 1.27246578267089;

        if (Math.abs(cosZ) > 1.0) {
            if (Math.abs(cosZ) > 1.000000001)
                throw new ProjectionException("F");
            else {
                zz = cosZ < 0.0 ? Math.PI : 0.0;
            }
        } else zz = Math.acos(cosZ);

        double az = (azimuth - theta) * 0.6305584488127469;
        // Inside the |az| < zz band the radius is divided by a cosine; assignRawPoint reverses
        // this with its iteration, using the same test and sign choice.
        if (Math.abs(az) < zz)
            rho /= Math.cos(zz + (northPole ? az : -az));
        dest.x = Math.sin(az) * rho;
        // The first sheet lays its radius downward from its centre and the second upward, so the
        // two fans open toward each other.
        double y = dest.y + (northPole ? -rho : rho) * Math.cos(az);
        dest.y = y;
        if (oblique) {
            // rotate into the oblique frame
            double x = dest.x;
            dest.x = -x * 0.6969152303867837 - y * 0.7171535133114361;
            dest.y = -y * 0.6969152303867837 + x * 0.7171535133114361;
        }
        return dest;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dest)
    {
        boolean northPole;
        double sinphi, cosphi, azimuth;

        // Transpose of the forward rotation, which restores the unrotated frame before the sheet
        // test.
        if (oblique) {
            double rx = x;
            x = -rx * 0.6969152303867837 + y * 0.7171535133114361;
            y = -y * 0.6969152303867837 - rx * 0.7171535133114361;
        }

        // Negative x selects the first sheet. y is re-expressed as distance from that sheet's
        // centre, using the same centre constants as assignPoint.
        if (x < 0.0) {
            northPole = true;
            y = 1.2070912152156872 - y;
            sinphi = -0.3420201433256687;
            cosphi = 0.9396926207859084;
            azimuth = 0.8165004367468637;
        } else {
            northPole = false;
            y += 1.2070912152156872;
            sinphi = 0.7071067811865476;
            azimuth = 1.8226184385618593;
            cosphi = 0.7071067811865476;
        }

        double rh = ProjectionMath.hypot(x, y);
        double t = Math.atan2(x, y);
        double at = Math.abs(t);
        int i = 10;
        double phi = 0.0;
        double rhp = rh;
        // iterate until the radius converges, at most 10 steps
        while (i > 0) {
            // Inverts rho = k·tan(phi/2)^n: the exponent used here is the reciprocal of the
            // forward exponent n.
            phi = Math.atan(Math.pow(rhp / 1.8972474256746104, 1.585895806935677)) * 2.0;
            double zz = Math.acos((Math.pow(Math.tan(phi * 0.5), 0.6305584488127469)
                    + Math.pow(Math.tan((1.8151424220741028 - phi) * 0.5), 0.6305584488127469)) / 1.27246578267089);
            double next;
            if (at < zz) {
                next = Math.cos(zz + (northPole ? t : -t)) * rh;
            } else {
                // Outside the band no correction applies, so next equals rhp and the convergence
                // test breaks at once.
                next = rhp;
            }
            if (Math.abs(rhp - next) < 1e-10) break;
            i--;
            rhp = next;
        }
        // The loop breaks before decrementing, so i reaches 0 only after 10 steps without
        // convergence.
        if (i == 0) throw new ProjectionException("I");

        // Reverses az = (azimuth − theta)·n from assignPoint to get the angle around the sheet's
        // centre.
        double t0 = azimuth - t / 0.6305584488127469;
        dest.y = Math.asin(Math.cos(phi) * sinphi + cosphi * Math.sin(phi) * Math.cos(t0));
        double lambda = Math.atan2(Math.sin(t0), cosphi / Math.tan(phi) - sinphi * Math.cos(t0));
        dest.x = lambda;
        // Removes the per-sheet longitude offset applied in assignPoint; the second sheet also
        // flips the sign back.
        if (northPole) dest.x = lambda - 1.9198621771937625;
        else dest.x = -0.3489497672625068 - lambda;
        return dest;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public String toString() {
        return "Bipolar Conic of Western Hemisphere";
    }
}
