package unnamed;

/**
 * Spherical Mercator in Chinese coordinates (Baidu BD-09 tiles of 256 pixels), one shared instance per zoom 0..21.
 */
public class SphericalBd09Projection extends WebMercatorSource {
    public static final Projection2[] LEVELS = new SphericalBd09Projection[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new SphericalBd09Projection(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public SphericalBd09Projection(int zoom, GeoPoint2 origin) {
        super(zoom, origin, 256);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }
}
