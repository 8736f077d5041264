/*
 * Lambert azimuthal equal-area projection in one of four aspects: north polar, south polar,
 * equatorial or oblique. initialize picks the aspect from latitudeOfOrigin and fills the constants
 * the point methods read, so it must run before any projecting; until then mode stays north polar
 * and the constants are zero. assignPoint and assignRawPoint dispatch on the spherical flag: when
 * it is set they use forwardEllipsoidal and inverseEllipsoidal, which apply plain trigonometry on
 * a unit sphere, and otherwise forwardSpherical and inverseSpherical, which work through authalic
 * latitude with qsfn and authlat. Geographic values are radians, with longitude in x and latitude
 * in y.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

import org.locationtech.proj4j.util.ProjectionMath;

public class LambertAzimuthalEqualArea extends Projection {
    private static final int MODE_OBLIQUE = 3;
    private static final int MODE_EQUATORIAL = 2;
    private static final int MODE_SOUTH_POL = 1;
    private static final int MODE_NORTH_POL = 0;
    /**
     * Defaults to north polar until initialize overwrites it; every forward and inverse method
     * branches on it.
     */
    public int mode = MODE_NORTH_POL;
    //
    // Latitude of the projection centre
    //
    public double centerLat;
    //
    // Ellipsoidal values; sinCenter and cosCenter are used by the spherical oblique mode
    //
    public double qp;
    /**
     * qp is qsfn at sine 1, the q value at the pole, and rq is sqrt(qp/2); qFactorA and qFactorB
     * are the sine and cosine of the centre's authalic latitude, filled only in the oblique
     * ellipsoidal case.
     */
    public double rq, qFactorA, qFactorB, sinCenter, cosCenter;
    public double[] betaCoefficients;
    /**
     * scaleD is 1 for the polar aspects, 1/rq for equatorial and a centre-dependent factor for
     * oblique; areaFactor and rFactor multiply the forward y and x in the equatorial and oblique
     * authalic cases.
     */
    public double rFactor, areaFactor, scaleD, oneMinusE2Half;

    public LambertAzimuthalEqualArea() {
        this(false);
    }

    public LambertAzimuthalEqualArea(boolean flag) {
    }

    /**
     * Authalic-latitude inverse, reached from assignRawPoint when spherical is false; writes
     * longitude to x and geodetic latitude to y, and returns the centre for a point at the origin.
     */
    public void inverseSpherical(double x, double y, final ProjectionPoint point) {
        double sinBeta = 0.0;

        switch (mode) {
            case MODE_NORTH_POL:
            case MODE_SOUTH_POL: {
                if (mode == MODE_NORTH_POL) {
                    // Undoes the sign flip that the north polar forward applies to y, so atan2
                    // below sees the same orientation in both polar aspects.
                    y = -y;
                }
                final double rhoSquared = x * x + y * y;
                if (0.0 == rhoSquared) {
                    point.x = 0.0;
                    point.y = centerLat;
                    return;
                }
                // The polar forward gives rho² = qp - q, so 1 - rho²/qp = q/qp is the authalic
                // sine: rho² = 0 is the pole, and rho² = qp gives sinBeta 0, the equator.
                sinBeta = 1.0 - rhoSquared / qp;
                if (mode == MODE_SOUTH_POL) {
                    sinBeta = -sinBeta;
                }
                break;
            }
            case MODE_EQUATORIAL:
            case MODE_OBLIQUE: {
                // Removes the scaleD stretch before measuring the distance from the centre.
                final double scaledX = x / scaleD;
                final double scaledY = y * scaleD;
                final double rho = Math.hypot(scaledX, scaledY);
                if (rho < 1.0E-10) {
                    point.x = 0.0;
                    point.y = centerLat;
                    return;
                }
                // c is the angular distance from the centre; when rho exceeds 2·rq, the asin
                // argument passes 1 and the result is NaN.
                final double c = Math.asin(0.5 * rho / rq) * 2.0;
                final double cosC = Math.cos(c);
                final double sinC = Math.sin(c);
                x = scaledX * sinC;
                if (mode == MODE_OBLIQUE) {
                    y = rho * qFactorB * cosC - scaledY * qFactorA * sinC;
                    sinBeta = cosC * qFactorA + scaledY * sinC * qFactorB / rho;
                } else {
                    sinBeta = scaledY * sinC / rho;
                    y = rho * cosC;
                }
                break;
            }
            default:
                break;
        }
        final double longitude = Math.atan2(x, y);
        // authlat turns the authalic latitude back into geodetic latitude using the coefficients
        // from authset; in the default case sinBeta stays 0.
        final double latitude = ProjectionMath.authlat(Math.asin(sinBeta), betaCoefficients);
        point.x = longitude;
        point.y = latitude;
    }

    /**
     * Plain-sphere inverse, reached from assignRawPoint when spherical is true; rho beyond 2 lies
     * outside the projected disc and throws.
     */
    public void inverseEllipsoidal(double x, double y, final ProjectionPoint point) {
        final double aSin;
        double rHo;
        final double aCos;
        final double latitude;
        final double C;
        final double longitude;
        rHo = Math.hypot(x, y);
        final double cF = 0.5 * rHo;
        if (cF > 1.0) {
            throw new ProjectionException("I_ERROR");
        }
        // C is the angular distance from the centre: rho = √2 gives cF ≈ 0.7071 and C = π/2, so
        // the north polar case returns latitude 0.
        C = Math.asin(cF) * 2.0;
        if (mode == MODE_EQUATORIAL || mode == MODE_OBLIQUE) {
            aSin = Math.sin(C);
            aCos = Math.cos(C);
        } else {
            // The polar aspects need only C, so the sine and cosine are zeroed rather than
            // computed.
            aSin = aCos = 0.0;
        }
        switch (mode) {
            case MODE_NORTH_POL:
                y = -y;
                latitude = Math.PI / 2 - C;
                break;
            case MODE_SOUTH_POL:
                latitude = C - Math.PI / 2;
                break;
            case MODE_EQUATORIAL:
                // At the origin rho is 0, so the division is skipped and a fixed latitude is used
                // instead.
                if (Math.abs(rHo) <= 1.0E-10) {
                    latitude = 0.0;
                } else {
                    latitude = Math.asin(y * aSin / rHo);
                }
                x *= aSin;
                y = rHo * aCos;
                break;
            case MODE_OBLIQUE:
                if (Math.abs(rHo) <= 1.0E-10) {
                    latitude = centerLat;
                } else {
                    latitude = Math.asin(aCos * sinCenter + (y * aSin * cosCenter) / rHo);
                }
                // Reduces x and y to the components atan2 needs for the longitude relative to the
                // central meridian.
                x *= aSin * cosCenter;
                y = rHo * (aCos - Math.sin(latitude) * sinCenter);
                break;
            default:
                // illegal state, will not happen in real life
                latitude = C;
        }
        if (y == 0.0 && (mode == MODE_EQUATORIAL || mode == MODE_OBLIQUE)) {
            longitude = 0.0;
        } else {
            longitude = Math.atan2(x, y);
        }
        point.x = longitude;
        point.y = latitude;
    }

    /**
     * Authalic forward, reached from assignPoint when spherical is false, which is the only case
     * where initialize fills qp, qFactorA and the factors read here. sphiq is q(φ), and sinBeta =
     * q/qp equals 1 at the pole because qp is q at sine 1.
     */
    public void forwardSpherical(final double longitude, final double latitude, final ProjectionPoint point) {
        final double x;
        final double y;
        final double coslam = Math.cos(longitude);
        final double sinlam = Math.sin(longitude);
        final double sinphi = Math.sin(latitude);
        double sphiq = ProjectionMath.qsfn(sinphi, eccentricity, oneMinusEccentricitySquared);
        double sinBeta = 0.0, cosBeta = 0.0, denom = 0.0;
        if (mode == MODE_EQUATORIAL || mode == MODE_OBLIQUE) {
            sinBeta = sphiq / qp;
            cosBeta = Math.sqrt(1.0 - sinBeta * sinBeta);
        }
        switch (mode) {
            case MODE_EQUATORIAL:
                // denom vanishes at the point opposite the centre (cosBeta 1 with coslam -1 for
                // equatorial, latitude -π/2 for north polar, latitude π/2 for south polar), and
                // such points throw below.
                denom = 1.0 + cosBeta * coslam;
                break;
            case MODE_OBLIQUE:
                denom = 1.0 + qFactorA * sinBeta + qFactorB * cosBeta * coslam;
                break;
            case MODE_NORTH_POL:
                denom = latitude + Math.PI / 2;
                // The squared polar radius is qp - q for the north pole and qp + q for the south,
                // so the pole itself maps to the origin.
                sphiq = qp - sphiq;
                break;
            case MODE_SOUTH_POL:
                denom = latitude - Math.PI / 2;
                sphiq = qp + sphiq;
                break;
            default:
                // illegal mode -- will not happen;
        }
        if (Math.abs(denom) < 1.0E-10) {
            throw new ProjectionException("F");
        }
        double zzb;
        switch (mode) {
            case MODE_EQUATORIAL:
            case MODE_OBLIQUE:
                if (mode == MODE_EQUATORIAL) {
                    y = areaFactor * ((zzb = Math.sqrt(2.0 / (1.0 + cosBeta * coslam))) * sinBeta);
                } else {
                    y = areaFactor * (zzb = Math.sqrt(2.0 / denom)) * (qFactorB * sinBeta -
                        qFactorA * cosBeta * coslam);
                }
                x = rFactor * zzb * cosBeta * sinlam;
                break;
            case MODE_NORTH_POL:
            case MODE_SOUTH_POL:
                // A negative sphiq would make sqrt return NaN, so that case is mapped to the
                // origin instead.
                if (sphiq >= 0.0) {
                    zzb = Math.sqrt(sphiq);
                    x = sinlam * zzb;
                    y = coslam * (mode == MODE_SOUTH_POL ? zzb : -zzb);
                } else {
                    y = x = 0.0;
                }
                break;
            default:
                // illegal mode -- will not happen;
                return;
        }
        point.x = x;
        point.y = y;
    }

    /**
     * Plain-sphere forward, reached from assignPoint when spherical is true; sinCenter and
     * cosCenter, which the oblique branch reads, are filled by initialize only in that case.
     */
    public void forwardEllipsoidal(final double longitude, final double latitude, final ProjectionPoint point) {
        double coslam = Math.cos(longitude);
        final double sinlam = Math.sin(longitude);
        final double sinphi = Math.sin(latitude);
        final double cosphi = Math.cos(latitude);
        double x;
        double y;
        switch (mode) {
            case MODE_NORTH_POL:
                coslam = -coslam;
                // fall through
            case MODE_SOUTH_POL:
                // Rejects the point opposite the pole: centre π/2 with latitude -π/2 sums to 0, as
                // does centre -π/2 with latitude π/2.
                if (Math.abs(latitude + centerLat) < 1.0E-10) {
                    throw new ProjectionException("F");
                }
                y = Math.PI / 4 - 0.5 * latitude;
                // Polar radius: at latitude 0, y is π/4 and x is 2·sin(π/4) = √2 for the north
                // pole, the same √2 that inverseEllipsoidal maps back to latitude 0.
                x = 2.0 * (mode == MODE_SOUTH_POL ? Math.cos(y) : Math.sin(y));
                y = x * coslam;
                x *= sinlam;
                break;
            case MODE_EQUATORIAL:
            case MODE_OBLIQUE:
                // point.y first holds the denominator, which is checked before dividing, and then
                // the scale sqrt(2/denom); the branch returns early because it writes point
                // directly.
                point.y = (mode == MODE_EQUATORIAL)
                    ? (1.0 + cosphi * coslam)
                    : (1.0 + sinCenter * sinphi + cosCenter * cosphi * coslam);
                if (point.y <= 1.0E-10) {
                    throw new ProjectionException("F");
                }
                // Equatorial example: latitude 0 with longitude π/2 gives denominator 1 and scale
                // √2, so x = √2 and y = 0; longitude 0 gives x = y = 0.
                point.x = (point.y = Math.sqrt(2.0 / point.y)) * cosphi * sinlam;
                point.y *= (mode == MODE_EQUATORIAL) ? sinphi :
                    (cosCenter * sinphi - sinCenter * cosphi * coslam);
                return;
            default:
                // illegal mode, will not happen;
                return;
        }
        point.x = x;
        point.y = y;
    }

    @Override
    public void initialize() {
        // Base initialization runs first, before latitudeOfOrigin and the eccentricity fields are
        // read.
        super.initialize();
        centerLat = latitudeOfOrigin;
        final double absLat = Math.abs(centerLat);
        // A centre within 1e-10 of ±π/2 counts as polar and one within 1e-10 of 0 as equatorial;
        // any other centre, such as 0.7 rad, is oblique.
        if (Math.abs(absLat - Math.PI / 2) < 1.0E-10) {
            mode = (centerLat < 0.0) ? MODE_SOUTH_POL : MODE_NORTH_POL;
        } else if (Math.abs(absLat) < 1.0E-10) {
            mode = MODE_EQUATORIAL;
        } else {
            mode = MODE_OBLIQUE;
        }
        if (!spherical) {
            eccentricity = Math.sqrt(eccentricitySquared);
            qp = ProjectionMath.qsfn(1.0, eccentricity, oneMinusEccentricitySquared);
            oneMinusE2Half = 0.5 / (1.0 - eccentricitySquared);
            // authset prepares the series coefficients that authlat uses in inverseSpherical to
            // recover geodetic latitude.
            betaCoefficients = ProjectionMath.authset(eccentricitySquared);
            switch (mode) {
                case MODE_NORTH_POL:
                case MODE_SOUTH_POL:
                    scaleD = 1.0;
                    break;
                case MODE_EQUATORIAL:
                    rq = Math.sqrt(0.5 * qp);
                    scaleD = 1.0 / rq;
                    rFactor = 1.0;
                    areaFactor = 0.5 * qp;
                    break;
                case MODE_OBLIQUE:
                    rq = Math.sqrt(0.5 * qp);
                    final double sinphi = Math.sin(centerLat);
                    final double sphi = sinphi;
                    // Sine of the centre's authalic latitude; qFactorB below is the matching
                    // cosine.
                    final double sBeta = ProjectionMath.qsfn(sphi, eccentricity, oneMinusEccentricitySquared) / qp;
                    qFactorA = sBeta;
                    qFactorB = Math.sqrt(1.0 - qFactorA * qFactorA);
                    final double cosphi = Math.cos(centerLat);
                    final double sinphi1 = Math.sqrt(1.0 - eccentricitySquared * sinphi * sinphi);
                    // Oblique scaleD is cosφ0 / (sqrt(1 - e²·sin²φ0)·rq·cosβ0); areaFactor =
                    // rq/scaleD and rFactor = rq·scaleD, so their product is rq².
                    final double scq = cosphi / (sinphi1 * rq * qFactorB);
                    scaleD = scq;
                    areaFactor = rq / scaleD;
                    rFactor = rq * scaleD;
                    break;
                default:
                    // illegal mode, will not happen;
            }
        } else {
            // The plain-sphere formulas need only the centre's sine and cosine, and only for the
            // oblique aspect.
            if (mode == MODE_OBLIQUE) {
                sinCenter = Math.sin(centerLat);
                cosCenter = Math.cos(centerLat);
            }
        }
    }

    /**
     * Spherical goes to forwardEllipsoidal and otherwise to forwardSpherical, matching which
     * constants initialize filled. The first argument, named latitude here, fills the callee's
     * longitude parameter, and the second fills its latitude.
     */
    @Override
    public ProjectionPoint assignPoint(final double latitude, final double longitude, final ProjectionPoint point) {
        if (spherical) {
            forwardEllipsoidal(latitude, longitude, point);
        } else {
            forwardSpherical(latitude, longitude, point);
        }
        return point;
    }

    /**
     * Spherical uses inverseEllipsoidal and otherwise inverseSpherical; both write into the given
     * point, which is returned.
     */
    @Override
    public ProjectionPoint assignRawPoint(double x, double y, final ProjectionPoint point) {
        if (spherical) {
            inverseEllipsoidal(x, y, point);
        } else {
            inverseSpherical(x, y, point);
        }
        return point;
    }

    @Override
    public String toString() {
        return "Lambert Azimuthal Equal Area";
    }

}
