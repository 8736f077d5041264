package unnamed;

/**
 * WGS84 latitude/longitude to the Swiss grid (CH1903 / LV03), through the datum shift.
 */
public class SwissGridConverter {
    public static CrsTransformer grid;

    /** out = {easting, northing} in metres. */
    public static synchronized double[] convert(double lat, double lon, double[] out) {
        if (grid == null) {
            grid = new CrsTransformer("+proj=somerc +lat_0=46.95240555555556 +lon_0=7.439583333333333 +k_0=1 +x_0=600000 +y_0=200000 "
                    + "+ellps=bessel +towgs84=674.374,15.056,405.346,0,0,0,0 +units=m +no_defs");
        }
        if (out == null || out.length < 2) out = new double[2];
        grid.inverseSwapped(lat, lon, out);
        return grid.project(out[0], out[1], out);
    }

    /** The WGS84 latitude and longitude of a Swiss grid easting and northing (the inverse of convert). */
    public static synchronized double[] toWgs84(double easting, double northing, double[] out) {
        out = convert(0, 0, out);
        grid.unproject(easting, northing, out);
        return grid.forwardSwapped(out[0], out[1], out);
    }
}
