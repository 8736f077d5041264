package unnamed;

/**
 * The UTM grid of one zone and hemisphere on an ellipsoid.
 */
public class GeoPosition extends TransverseMercatorProjection {
    public int zone;
    public boolean north;

    /** WGS84, zone 1, northern hemisphere. */
    public GeoPosition() {
        this(Ellipsoid3.WGS84.getSemiMajorAxis(), Ellipsoid3.WGS84.getFlattening(), 1, true);
    }

    public GeoPosition(double a, double f, int zone, boolean north) {
        super(a, f, 0.0, 0.0, 0.9996, 500000.0, 0.0);
        setZone(north, zone);
    }

    public int getZone() {
        return zone;
    }

    public boolean isNorth() {
        return north;
    }

    public void setZone(boolean north, int zone) {
        this.zone = zone;
        this.north = north;
        this.lon0 = Math.toRadians(zone * 6 - 183);
        this.falseNorthing = north ? 0.0 : 10000000.0;
    }

    /** The latitude band letter (C..X, without I and O) of a latitude. */
    public static char hemisphereLetter(double lat) {
        final String bands = "CDEFGHJKLMNPQRSTUVWXX";
        if (lat < -80.0 || lat > 84.0) {
            return lat < 0 ? 'A' : 'Z';
        }
        return bands.charAt((int) Math.floor((lat + 80.0) / 8.0));
    }

    /** True for the bands of the northern hemisphere (N and after). */
    public static boolean isPositive(char band) {
        return Character.toUpperCase(band) >= 'N';
    }
}
