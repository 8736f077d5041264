package unnamed;

/**
 * Tiles in plain latitude/longitude (plate carrée) of 256 pixels, the world 2^zoom tiles a side,
 * one shared instance per zoom 0..21.
 */
public class LatLonProjection extends MercatorProjection2 {
    public static final Projection2[] LEVELS = new LatLonProjection[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new LatLonProjection(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public LatLonProjection(int zoom, GeoPoint2 origin) {
        super(zoom, origin, 256);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }

    @Override
    public int latToY(double lat) {
        lat = Math.max(-90.0, Math.min(90.0, lat + this.origin[0]));
        return Math.min((int) (this.worldSize * (90.0 - lat) / 180.0), this.worldSize - 1);
    }

    @Override
    public double yToLat(int y) {
        return 90.0 - y * 180.0 / this.worldSize - this.origin[0];
    }
}
