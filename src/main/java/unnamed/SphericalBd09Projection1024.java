package unnamed;

/**
 * Spherical Mercator in Chinese coordinates (Baidu BD-09 tiles of 1024 pixels), one shared instance per zoom 0..21.
 */
public class SphericalBd09Projection1024 extends WebMercatorSource {
    public static final Projection2[] LEVELS = new SphericalBd09Projection1024[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new SphericalBd09Projection1024(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public SphericalBd09Projection1024(int zoom, GeoPoint2 origin) {
        super(zoom, origin, 1024);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }
}
