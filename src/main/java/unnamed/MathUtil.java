/*
 * Converts between WGS84 and GCJ-02 coordinates. Points outside a fixed longitude and latitude
 * rectangle pass through unchanged. Inside it, transformInverse adds an offset built from
 * transformLat and transformLon, then scales it from metres to degrees. transformForward reverses
 * this by subtracting the offset that the given point itself would get. Both take (lon, lat) but
 * fill dest as {lat, lon}.
 */
package unnamed;

/**
 * Conversions between WGS84 and the GCJ-02 coordinates of Chinese map services (outside China
 * both are the same).
 */
public class MathUtil {
    public static final double A = 6378245.0;
    public static final double EE = 0.00669342162296594323;

    /**
     * A plain rectangle test, so corners of the rectangle outside China still count as inside.
     */
    public static boolean outOfChina(double lon, double lat) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** dest = {lat, lon} in WGS84 of the GCJ-02 point (lon, lat). */
    public static double[] transformForward(double lon, double lat, double[] dest) {
        // The offset is taken at the given point, so dest = 2 * point - shifted point. For
        // example, if the shift is +0.002 in latitude, the result is 0.002 lower.
        double[] gcj = transformInverse(lon, lat, new double[2]);
        dest[0] = lat * 2 - gcj[0];
        dest[1] = lon * 2 - gcj[1];
        return dest;
    }

    /** dest = {lat, lon} in GCJ-02 of the WGS84 point (lon, lat). */
    public static double[] transformInverse(double lon, double lat, double[] dest) {
        // Outside the rectangle, dest is filled and returned without any shift.
        if (outOfChina(lon, lat)) {
            dest[0] = lat;
            dest[1] = lon;
            return dest;
        }
        // Both series are evaluated relative to 105°E, 35°N.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        // magic = 1 - EE * sin²(lat). The lines below use it to get the meridian radius
        // A(1-EE)/magic^1.5 and the parallel radius A/sqrt(magic) * cos(lat). An offset d in
        // metres becomes d * 180 / (R * π) degrees.
        double radLat = Math.toRadians(lat);
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        dest[0] = lat + dLat;
        dest[1] = lon + dLon;
        return dest;
    }

    /**
     * Latitude offset in metres before scaling: a polynomial in x and y plus sine terms. x and y
     * are degrees from the reference point.
     */
    public static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Longitude offset in metres before scaling, built the same way with different coefficients.
     */
    public static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
