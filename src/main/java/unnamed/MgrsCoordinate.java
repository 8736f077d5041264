/*
 * Converts between geodetic positions and MGRS text via UTM on WGS84. fromGeodetic takes radians
 * and writes the string read by toMgrsString. parseMgrs fills latitude and longitude in degrees.
 * toUtm, fromUtm and meridian carry the transverse Mercator series both directions share. Results
 * are 0 on success, 1 for a bad input range or a string that is too short, and 2 for a bad zone,
 * letter or digit group.
 */
package unnamed;

import java.util.Locale;

/**
 * A position in MGRS (the military grid on WGS84 UTM): zone, latitude band, 100 km square and the
 * easting and northing inside it. Methods return 0 on success, else an error code.
 */
public class MgrsCoordinate {

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    /**
     * Column letters repeat every three zones; a zone's set is COLUMNS[(zone-1) % 3].
     */
    private static final String[] COLUMNS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    /**
     * Row letters cycle every 20 × 100 km.
     */
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double K0 = 0.9996;

    private String mgrs = "";
    private double latitude;
    private double longitude;

    /** Latitude in degrees of the last parsed grid reference. */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String toMgrsString() {
        return mgrs;
    }

    /** From latitude and longitude in radians; precision is the digits of each grid value (1 to 5). */
    public long fromGeodetic(double lat, double lon, int precision) {
        double latDeg = Math.toDegrees(lat), lonDeg = Math.toDegrees(lon);
        // Outside 80°S to 84°N or outside precision 1 to 5 the call returns 1, and the old string
        // is kept.
        if (latDeg < -80 || latDeg > 84 || precision < 1 || precision > 5) {
            return 1;
        }
        int zone = (int) Math.floor((lonDeg + 180) / 6) + 1;
        // Longitude exactly 180° would give zone 61.
        if (zone > 60) zone = 60;
        double[] en = toUtm(latDeg, lonDeg, zone);
        // At 84°N the band index would be 20, so it is kept at 19 (X).
        int band = Math.min((int) Math.floor((latDeg + 80) / 8), BANDS.length() - 1);
        // Eastings from 100,000 to 899,999 m map to column letters 0 to 7.
        int col = (int) Math.floor(en[0] / 100000) - 1;
        // Even zones start their row letters 5 letters later.
        int row = ((int) Math.floor(en[1] / 100000) + (zone % 2 == 0 ? 5 : 0)) % 20;
        int div = (int) Math.pow(10, 5 - precision);
        // Digits are truncated, not rounded. For example, at precision 3, div is 100 and 48251 m
        // becomes 482.
        int e = (int) (en[0] % 100000) / div, n = (int) (en[1] % 100000) / div;
        String fmt = "%0" + precision + "d";
        // For example, "31U DQ 482 119" at precision 3.
        mgrs = String.format(Locale.US, "%d%c%c%c " + fmt + " " + fmt, zone, BANDS.charAt(band),
                COLUMNS[(zone - 1) % 3].charAt(col), ROWS.charAt(row), e, n);
        return 0;
    }

    /** Reads a grid reference such as "31U DQ 48251 11932" (spaces optional). */
    public long parseMgrs(String text) {
        String s = text.replaceAll("\\s", "").toUpperCase(Locale.US);
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        // Needs at least one zone digit and three letters after it.
        if (i == 0 || s.length() < i + 3) return 1;
        int zone = Integer.parseInt(s.substring(0, i));
        int band = BANDS.indexOf(s.charAt(i));
        // This check comes before indexing, because zone 0 would give a negative array index.
        int col = zone < 1 ? -1 : COLUMNS[(zone - 1) % 3].indexOf(s.charAt(i + 1));
        int row = ROWS.indexOf(s.charAt(i + 2));
        String digits = s.substring(i + 3);
        if (zone < 1 || zone > 60 || band < 0 || col < 0 || row < 0 || digits.length() % 2 != 0
                || digits.length() > 10 || !digits.matches("\\d*")) {
            return 2;
        }
        int half = digits.length() / 2;
        // Each half is scaled to metres. For "482119", half is 3 and scale is 100, so easting 482
        // becomes 48,200 m within the square.
        double scale = Math.pow(10, 5 - half);
        double e = (col + 1) * 100000 + (half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * scale);
        // Removes the even-zone row shift; adding 20 keeps the letter index non-negative.
        double n = ((row - (zone % 2 == 0 ? 5 : 0) + 20) % 20) * 100000
                + (half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * scale);
        double bandLat = band * 8 - 80;
        // Row letters repeat every 2,000,000 m. The northing is raised in those steps until it
        // reaches the band's southern edge, measured on the central meridian with 100 km of slack.
        double minNorthing = toUtm(bandLat, zone * 6 - 183, zone)[1] - 100000;
        while (n < minNorthing) n += 2000000;
        // Bands south of the equator use the southern false northing.
        double[] ll = fromUtm(e, n, zone, bandLat < 0);
        latitude = ll[0];
        longitude = ll[1];
        return 0;
    }

    /** Easting and northing (with the southern false northing below the equator). */
    static double[] toUtm(double latDeg, double lonDeg, int zone) {
        // Forward transverse Mercator series. dl is the longitude offset from the zone's central
        // meridian, zone * 6 - 183.
        double e2 = F * (2 - F), ep2 = e2 / (1 - e2);
        double lat = Math.toRadians(latDeg), dl = Math.toRadians(lonDeg - (zone * 6 - 183));
        double nu = A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double t = Math.tan(lat) * Math.tan(lat), c = ep2 * Math.cos(lat) * Math.cos(lat);
        double a = Math.cos(lat) * dl;
        double m = meridian(lat, e2);
        double east = K0 * nu * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
        double north = K0 * (m + nu * Math.tan(lat) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        // Points south of the equator get the 10,000,000 m false northing.
        if (latDeg < 0) north += 10000000;
        return new double[]{east, north};
    }

    /**
     * Inverse series: mu and phi give the footpoint latitude, then the terms in d correct latitude
     * and longitude.
     */
    static double[] fromUtm(double east, double north, int zone, boolean south) {
        double e2 = F * (2 - F), ep2 = e2 / (1 - e2);
        double x = east - 500000, y = south ? north - 10000000 : north;
        double mu = y / K0 / (A * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double phi = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu);
        double nu = A / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double t = Math.tan(phi) * Math.tan(phi), c = ep2 * Math.cos(phi) * Math.cos(phi);
        double r = A * (1 - e2) / Math.pow(1 - e2 * Math.sin(phi) * Math.sin(phi), 1.5);
        double d = x / (nu * K0);
        double lat = phi - nu * Math.tan(phi) / r * (d * d / 2 - (5 + 3 * t + 10 * c - 4 * c * c - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * c + 45 * t * t - 252 * ep2 - 3 * c * c) * Math.pow(d, 6) / 720);
        double lon = (d - (1 + 2 * t + c) * Math.pow(d, 3) / 6
                + (5 - 2 * c + 28 * t - 3 * c * c + 8 * ep2 + 24 * t * t) * Math.pow(d, 5) / 120) / Math.cos(phi);
        return new double[]{Math.toDegrees(lat), zone * 6 - 183 + Math.toDegrees(lon)};
    }

    /**
     * Meridian arc length from the equator to lat, in metres.
     */
    private static double meridian(double lat, double e2) {
        return A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * lat
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * lat)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * lat)
                - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * lat));
    }
}
