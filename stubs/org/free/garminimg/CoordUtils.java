package org.free.garminimg;

/**
 * Stand-in for the Garmin IMG library's coordinate helpers (org.free.garminimg, not served).
 */
public class CoordUtils {

    /** Garmin map units (24-bit fractions of a full circle) to degrees. */
    public static double toWGS84(int units) {
        return units * 360.0 / (1 << 24);
    }
}
