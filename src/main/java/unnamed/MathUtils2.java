package unnamed;

/**
 * Small numeric helpers for UTM zones and hemispheres.
 */
public class MathUtils2 {

    /** The UTM zone (1..60) of a longitude in degrees. */
    public static int zoneForLongitude(double lon) {
        int zone = (int) Math.floor((lon + 180.0) / 6.0) + 1;
        return Math.max(1, Math.min(60, zone));
    }

    public static boolean isSouth(double lat) {
        return lat < 0.0;
    }
}
