/*
 * Defines named reference ellipsoids and geodesic calculations on them. The calculations are
 * Vincenty's direct problem (destination from a start point, an azimuth and a distance), the
 * inverse problem (distance between two points) and a spherical initial bearing. Class
 * initialization creates WGS84 and then the listed ellipsoids, and each constructor adds itself to
 * the shared registry, so fromName can find any of them. Angles in and out are in degrees, and
 * distances use the unit of semiMajorAxis.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Ellipsoid3 extends Ellipsoid2 {

    /**
     * Created first, and used by fromName as the fallback for any unknown name.
     */
    public static final Ellipsoid3 WGS84 = new Ellipsoid3("WGS 84", 6378137, 0.0033528106647474805);

    // @formatter:off
    static {
        // The results are discarded; each instance stays reachable only through the registry entry
        // its constructor adds.
        new Ellipsoid3("Airy 1830", 6377563.396, 0.0033408506414970775);
        new Ellipsoid3("Australian National", 6378160, 0.0033528918995903035);
        new Ellipsoid3("Bessel 1841", 6377397.155, 0.003342773178822566);
        new Ellipsoid3("Bessel 1841 (Namibia)", 6377484, 0.003342773182174806);
        new Ellipsoid3("Clarke 1866", 6378206.4, 0.0033900753040885176);
        new Ellipsoid3("Clarke 1880", 6378249.145, 0.003407561378699334);
        new Ellipsoid3("Everest 1830 (India)", 6377276.345, 0.003324449296662885);
        new Ellipsoid3("Fischer 1960 (Mercury) ", 6378166, 0.003352329869259135);
        new Ellipsoid3("Fischer 1968", 6378150, 0.003352329869259135);
        new Ellipsoid3("GRS 1967", 6378160, 0.0033529237132999506);
        new Ellipsoid3("GRS 80", 6378137, 0.003352810681182319);
        new Ellipsoid3("Helmert 1906", 6378200, 0.003352329869259135);
        new Ellipsoid3("Hough 1960", 6378270, 0.003367003367003367);
        new Ellipsoid3("International 1924", 6378388, 0.003367003367003367);
        new Ellipsoid3("Krassovsky 1940", 6378245, 0.003352329869259135);
        new Ellipsoid3("Modified Airy", 6377340.189, 0.0033408506314519227);
        new Ellipsoid3("Everest 1964 (Malaysia, Singapore)", 6377304, 0.003324449296662885);
        new Ellipsoid3("Modified Fischer 1960", 6378155, 0.003352329869259135);
        new Ellipsoid3("South American 1969", 6378160, 0.003352891869237217);
        new Ellipsoid3("WGS 60", 6378165, 0.003352329869259135);
        new Ellipsoid3("WGS 66", 6378145, 0.003352891890596796);
        new Ellipsoid3("WGS 72", 6378135, 0.003352779469905087);
        new Ellipsoid3("Everest 1856 (India)", 6377301.243, 0.003324449354383378);
        new Ellipsoid3("Everest (Pakistan)", 6377309.613, 0.0033242924189823926);
        new Ellipsoid3("Indonesian 1974", 6378160, 0.003352925608639525);
        new Ellipsoid3("Everest 1830 (1967 Definition)", 6377298.556, 0.003324449296662885);
    }
    // @formatter:on

    public static Map<String, Ellipsoid3> registry;
    public final String m_name;

    public Ellipsoid3(String name, double radiusEquator, double flattening) {
        super(radiusEquator, flattening, true);
        m_name = name;
        // Lazy creation is needed because the WGS84 constructor runs before anything else could
        // create the map. A name that is already present is replaced by the newer instance.
        if (registry == null) {
            registry = new LinkedHashMap<>();
        }
        registry.put(name, this);
    }

    public static Ellipsoid3 fromName(String name) {
        // A null name is looked up as an empty name. Any name that is not registered returns
        // WGS84, so this never returns null.
        if (null == name) {
            name = "";
        }

        if (registry == null) {
            registry = new LinkedHashMap<>();
        }
        Ellipsoid3 e = registry.get(name);
        if (e == null) {
            e = WGS84;
        }
        return e;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }

    /**
     * Spherical forward azimuth from point 1 to point 2, in degrees normalised to [0, 360). From
     * (0, 0) to (0, 90), y = 1 and x = 0, giving theta = 90. Heading due west instead gives -90,
     * which the +360 and the modulo turn into 270.
     */
    public static double initialBearing(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);
        lon2 = Math.toRadians(lon2);
        double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        double theta = Math.atan2(y, x);
        return (Math.toDegrees(theta) + 360) % 360;
    }

    /**
     * Vincenty direct solution. Takes a start point in degrees, an azimuth in degrees clockwise
     * from north and a distance in the unit of semiMajorAxis, and returns {latitude, longitude} in
     * degrees. The longitude is lambda1 plus L with no wrapping, so it can fall outside -180..180.
     */
    public double[] vincentyDirect(double lat1, double lon1, double angle, double distance) {
        double lambda1 = lon1 * (Math.PI / 180), s = distance, alpha1 = angle * (Math.PI / 180);
        double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);

        // Reduced latitude U1, from tan U1 = (1 - f) tan lat1. Its cosine and sine follow from the
        // tangent without another trig call.
        double tanU1 = (1 - flattening) * Math.tan(lat1 * (Math.PI / 180));
        double cosU1 = 1 / Math.sqrt((1 + tanU1 * tanU1)), sinU1 = tanU1 * cosU1;
        double sigma1 = Math.atan2(tanU1, cosAlpha1); // sigma1: angular distance on the sphere from the equator to P1
        double sinAlpha = cosU1 * sinAlpha1;            // alpha: azimuth of the geodesic at the equator
        double cosSqAlpha = 1 - sinAlpha * sinAlpha;
        // semiMinorAxis takes the place the formula gives the semi-minor axis, here and in the
        // sigma terms below.
        double uSq = cosSqAlpha * (semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMinorAxis * semiMinorAxis);
        // A and B are series in uSq that relate ellipsoidal distance to angular distance on the
        // auxiliary sphere.
        double A = 1 + (uSq / 16384) * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = (uSq / 1024) * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));

        // sigmaP starts at 2*pi so that, for any ordinary sigma, the loop test passes and the body
        // runs at least once.
        double sigma = s / (semiMinorAxis * A), sigmaP = 2 * Math.PI, cos2SigmaM = 0, sinSigma = 0, cosSigma = 0;

        // Refines sigma until two successive values differ by at most 1e-12. cos2SigmaM, sinSigma
        // and cosSigma keep their values from the last pass and are used below.
        while (Math.abs(sigma - sigmaP) > 1e-12) {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                    (B / 6) * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            sigmaP = sigma;
            sigma = s / (semiMinorAxis * A) + deltaSigma;
        }

        double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        double lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                (1 - flattening) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
        // lambda is the longitude difference on the auxiliary sphere; C and L turn it into the
        // ellipsoidal longitude difference.
        double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        double C = (flattening / 16) * cosSqAlpha * (4 + flattening * (4 - 3 * cosSqAlpha));
        double L = lambda - (1 - C) * flattening * sinAlpha *
                (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        double lon2 = lambda1 + L;

        return new double[]{lat2 / (Math.PI / 180), lon2 / (Math.PI / 180)};
    }

    /**
     * Vincenty inverse solution on this ellipsoid: the geodesic distance between two points given
     * in degrees, in the unit of semiMajorAxis. NaN when the iteration does not converge (nearly
     * antipodal points).
     */
    public double distVincenty(double lat1, double lon1, double lat2, double lon2) {
        double a = semiMajorAxis, b = semiMinorAxis, f = flattening;
        double l = Math.toRadians(lon2 - lon1);
        double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l, lambdaP, sinSigma, cosSigma, sigma, cosSqAlpha, cos2SigmaM;
        // Caps the longitude iteration at 100 passes.
        int iter = 100;
        do {
            double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // Zero sinSigma means the two points coincide, so the distance is 0 without further
            // work.
            if (sinSigma == 0) return 0;
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 for a geodesic along the equator; cos2SigmaM is then set to 0 rather
            // than dividing by zero.
            cos2SigmaM = cosSqAlpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
            double c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            lambdaP = lambda;
            // Recomputes lambda from the longitude difference l; the loop ends once lambda changes
            // by at most 1e-12.
            lambda = l + (1 - c) * f * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iter > 0);
        // iter reaches 0 only when the 100th pass still has not converged. Convergence on that
        // pass leaves iter at 1, because the short-circuit skips the decrement.
        if (iter == 0) return Double.NaN;
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double aa = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bb = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bb * sinSigma * (cos2SigmaM + bb / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                - bb / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        // The distance is b * A * (sigma - deltaSigma), using the same A and B series as
        // vincentyDirect.
        return b * aa * (sigma - deltaSigma);
    }

}
