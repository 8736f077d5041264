/*
 * Prebuilds 22 shared zoom-level projections, levels 0 to 21, each with origin 0,0 and 512 passed
 * to WebMercatorSource.
 */
package unnamed;

public class TileZoom extends WebMercatorSource {
	public static final Projection2[] LEVELS = new TileZoom[22];
	static {
		for (int i = 0; i < LEVELS.length; i++) {
			LEVELS[i] = new TileZoom(i, new GeoPoint2(0.0, 0.0));
		}
	}

	public TileZoom(int zoomLevel, GeoPoint2 unprojectedOrigin) {
		super(zoomLevel, unprojectedOrigin, 512);
	}

	/**
	 * Returns the prebuilt instance, so a level outside 0 to 21 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Projection2 forZoom(int zoomLevel) {
		return LEVELS[zoomLevel];
	}
}
