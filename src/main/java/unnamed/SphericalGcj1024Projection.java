package unnamed;

/**
 * Spherical Mercator in Chinese coordinates (GCJ-02 tiles of 1024 pixels), one shared instance per zoom 0..21.
 */
public class SphericalGcj1024Projection extends WebMercatorSource {
    public static final Projection2[] LEVELS = new SphericalGcj1024Projection[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new SphericalGcj1024Projection(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public SphericalGcj1024Projection(int zoom, GeoPoint2 origin) {
        super(zoom, origin, 1024);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }
}
