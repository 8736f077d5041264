/*
 * Converts between geographic coordinates and a Transverse Mercator grid defined by a semi-major
 * axis and a flattening. The constructor derives the eccentricities and the origin's meridian
 * distance once. project applies the forward series to a latitude and longitude in degrees, and
 * unproject inverts it through the footpoint latitude. Both fill the caller's array, or a new
 * two-element one when it is null.
 */
package unnamed;

/**
 * Ellipsoidal Transverse Mercator grid (Snyder's series). Angles of the origin are in radians;
 * project and unproject take and give degrees.
 */
public class TransverseMercatorProjection extends GridDefinition {
    public double a;
    public double e2;
    public double ep2;
    public double lon0;
    public double lat0;
    public double k0;
    public double falseEasting;
    public double falseNorthing;
    public double m0;

    public TransverseMercatorProjection(Ellipsoid2 ellipsoid, double lon0, double lat0, double k0,
                                        double falseEasting, double falseNorthing) {
        this(ellipsoid.getSemiMajorAxis(), ellipsoid.getFlattening(), lon0, lat0, k0, falseEasting, falseNorthing);
    }

    public TransverseMercatorProjection(double a, double f, double lon0, double lat0, double k0,
                                        double falseEasting, double falseNorthing) {
        this.a = a;
        // First eccentricity squared, f(2 - f); ep2 below is the second eccentricity squared, e2 /
        // (1 - e2).
        this.e2 = f * (2.0 - f);
        this.ep2 = e2 / (1.0 - e2);
        this.lon0 = lon0;
        this.lat0 = lat0;
        this.k0 = k0;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        // m0 is fixed here from lat0, a and e2, and is not recomputed if those public fields
        // change later. Both project and unproject measure northing from it.
        this.m0 = meridianArc(lat0);
    }

    /** Length of the meridian from the equator to latitude phi (radians). */
    public final double meridianArc(double phi) {
        double e4 = e2 * e2, e6 = e4 * e2;
        return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    @Override
    public double[] project(double lat, double lon, double[] out) {
        if (out == null) {
            out = new double[2];
        }
        double phi = Math.toRadians(lat);
        // lon0 is in radians, so it is turned into degrees before the difference is normalized;
        // the offset then goes back to radians.
        double dl = Math.toRadians(GeoPoint2.normalizeLongitude(lon - Math.toDegrees(lon0)));
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = a / Math.sqrt(1 - e2 * sin * sin);
        double t = tan * tan;
        double c = ep2 * cos * cos;
        double aa = dl * cos;
        double m = meridianArc(phi);
        // A point at lat0 on the central meridian has aa = 0 and m = m0, so it projects to exactly
        // (falseEasting, falseNorthing).
        out[0] = falseEasting + k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120);
        out[1] = falseNorthing + k0 * (m - m0 + n * tan * (aa * aa / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
        return out;
    }

    @Override
    public double[] unproject(double x, double y, double[] out) {
        if (out == null) {
            out = new double[2];
        }
        // Adding m0 turns the northing back into meridian distance from the equator; y =
        // falseNorthing gives m = m0, the origin latitude.
        double m = m0 + (y - falseNorthing) / k0;
        double e4 = e2 * e2, e6 = e4 * e2;
        double mu = m / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        // phi1 is the footpoint latitude, the one whose meridian distance is m, found by a series
        // in mu and e1.
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double c1 = ep2 * cos * cos;
        double t1 = tan * tan;
        double n1 = a / Math.sqrt(1 - e2 * sin * sin);
        double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        // d is the easting offset divided by the footpoint's scaled prime-vertical radius; lat and
        // lon correct phi1 and lon0 by powers of d.
        double d = (x - falseEasting) / (n1 * k0);
        double lat = phi1 - (n1 * tan / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lon = lon0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
        out[0] = Math.toDegrees(lat);
        out[1] = GeoPoint2.normalizeLongitude(Math.toDegrees(lon));
        return out;
    }
}
