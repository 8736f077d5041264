/*
 * Prebuilds one shared projection for each zoom level from 0 to 21, all anchored at 0,0, and
 * forZoom indexes that table directly.
 */
package unnamed;

public class TileZoomLevel extends MercatorProjection2 {

    public static final Projection2[] LEVELS = new TileZoomLevel[22];

    static {
        for (int i = 0; i < 22; i++) {
            LEVELS[i] = new TileZoomLevel(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public TileZoomLevel(int level, GeoPoint2 start) {
        super(level, start, 768);
    }

    public static Projection2 forZoom(int zoom) {
        return LEVELS[zoom];
    }

}
