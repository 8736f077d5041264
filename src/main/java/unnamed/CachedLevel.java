/*
 * Builds one Web Mercator projection for each zoom level 0 to 21, with a size argument of 512 and
 * an origin base point, and shares them through a static array.
 */
package unnamed;

public class CachedLevel extends WebMercatorSource {
    // One shared instance per zoom level 0..21
    public static final Projection2[] cache = new CachedLevel[22];

    static {
        for (int i = 0; i < 22; i++) {
            cache[i] = new CachedLevel(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public CachedLevel(final int i, GeoPoint2 baseCoordinate) {
        super(i, baseCoordinate, 512);
    }

    /**
     * There is no bounds check, so a zoom outside 0..21 throws ArrayIndexOutOfBoundsException.
     */
    public static Projection2 forZoom(final int zoom) {
        return cache[zoom];
    }

}
