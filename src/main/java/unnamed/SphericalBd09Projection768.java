package unnamed;

/**
 * Spherical Mercator in Chinese coordinates (Baidu BD-09 tiles of 768 pixels), one shared instance per zoom 0..21.
 */
public class SphericalBd09Projection768 extends WebMercatorSource {
    public static final Projection2[] LEVELS = new SphericalBd09Projection768[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new SphericalBd09Projection768(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public SphericalBd09Projection768(int zoom, GeoPoint2 origin) {
        super(zoom, origin, 768);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }
}
