package unnamed;

/**
 * Spherical Mercator in Chinese coordinates (GCJ-02 tiles of 768 pixels), one shared instance per zoom 0..21.
 */
public class SphericalProjection512 extends WebMercatorSource {
    public static final Projection2[] LEVELS = new SphericalProjection512[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new SphericalProjection512(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public SphericalProjection512(int zoom, GeoPoint2 origin) {
        super(zoom, origin, 768);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }
}
