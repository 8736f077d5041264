/*
 * Estimates sunrise and sunset in epoch milliseconds for a given instant and position, using a
 * sunrise-equation approach with a -6 degree altitude threshold. Results go into mutable fields on
 * a lazily created shared instance. Callers read them after computeSunTimes. Each call overwrites
 * all three fields.
 */
package unnamed;

public class SolarCalculator {

    public static SolarCalculator instance = null;
    public long sunrise, sunset;
    // 0 while the sun is up, 1 otherwise
    public int dayFlag;

    public static SolarCalculator getInstance() {
        // Creates the instance on first call and returns that same object afterwards.
        return instance == null ? instance = new SolarCalculator() : instance;
    }

    public void computeSunTimes(long time, double lattitude, double longitude) {
        // sun altitude of -6 degrees, in radians
        final double altitude = -0.10471975803375244;
        //days since 2000/01/01 12:00 UTC
        final float d = ((float) (time - 946728000000L)) / 86400000f;
        //mean anomaly
        final float g = 6.240060f + 0.01720197f * d;
        //ecliptic longitude
        final double l = g + 0.03341960161924362 * Math.sin(g)
                + 0.00034906598739326 * Math.sin(2 * g) + 5.236000106378924e-06 * Math.sin(3 * g)
                + 1.796593063d + Math.PI;
        final double lw = -longitude / 360d;
        // Rounds to a whole day count relative to the reference epoch, adjusted for longitude.
        final double cycle = Math.round((d - 0.0009f) - lw) + 0.0009f;
        //solar transit
        final double jTransit = cycle + lw + 0.0053d * Math.sin(g) - 0.0069d * Math.sin(2 * l);
        //declination of the sun
        final double declination = Math.asin(Math.sin(l) * Math.sin(0.4092797040939331));
        final double H0Rad = 0.01745329238474369 * lattitude;
        final double w0 = (Math.sin(altitude) - Math.sin(H0Rad) * Math.sin(declination)) / (Math.cos(H0Rad) * Math.cos(declination));
        // When w0 is at or beyond ±1 the hour-angle equation has no solution. Both times become
        // -1, and dayFlag is 1 for w0 >= 1 and 0 for w0 <= -1.
        if (w0 >= 1) {
            dayFlag = 1;
            sunrise = -1;
            sunset = -1;
        } else if (w0 <= -1) {
            dayFlag = 0;
            sunrise = -1;
            sunset = -1;
        } else {
            final double w0Tmp = ((float) (Math.acos(w0) / (Math.PI * 2)));
            // Day fractions are turned back into milliseconds (8.64e7 per day) and shifted by the
            // same reference epoch used to compute d.
            sunset = Math.round((jTransit + w0Tmp) * 8.64e7) + 946728000000L;
            sunrise = Math.round((jTransit - w0Tmp) * 8.64e7) + 946728000000L;
            // dayFlag is 0 only when the given time lies strictly between sunrise and sunset.
            dayFlag = sunrise < time && sunset > time ? 0 : 1;
        }
    }

}
