package unnamed;

import java.util.Locale;

/**
 * WGS84 latitude/longitude to the Korean UTM-K grid, as "easting northing" in whole metres.
 */
public class UtmkConverter {
    public static final TransverseMercatorProjection UTMK = new TransverseMercatorProjection(
            Ellipsoid3.fromName("GRS 80"), Math.toRadians(127.5), Math.toRadians(38.0),
            0.9996, 1000000.0, 2000000.0);

    /** The UTM-K grid, for the grid overlay. */
    public static GridDefinition getProjection() {
        return UTMK;
    }

    public static String convert(double lat, double lon) {
        double[] en = UTMK.project(lat, lon, new double[2]);
        return String.format(Locale.US, "%d %d", (int) en[0], (int) en[1]);
    }

    /** Reads "easting northing" back into out = {latitude, longitude}. */
    public static double[] parse(String text, double[] out) {
        String[] parts = text.trim().split("\\s+");
        return UTMK.unproject(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), out);
    }
}
