package com.obdera.oruxmaps.geoloc;

/**
 * Pixels of the spherical (web) Mercator tile grid at one zoom level: 256-pixel tiles, 2^zoom of
 * them on each side. The grid coordinates are metres of that projection.
 */
public class TranslatorP2Mercator implements Translator {
	protected static final double R = 6378137.0;
	private static final TranslatorP2Mercator[] CACHE = new TranslatorP2Mercator[32];
	protected final double size;

	protected TranslatorP2Mercator(int zoom) {
		size = 256.0 * Math.pow(2, zoom);
	}

	public static synchronized TranslatorP2Mercator getTranslatorP2Mercator(int zoom) {
		if (CACHE[zoom] == null) CACHE[zoom] = new TranslatorP2Mercator(zoom);
		return CACHE[zoom];
	}

	/** Mercator y on the unit sphere. */
	protected double y(double lat) {
		double phi = Math.toRadians(Math.max(-85.05112877980659, Math.min(85.05112877980659, lat)));
		return Math.log(Math.tan(Math.PI / 4 + phi / 2));
	}

	protected double lat(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
	}

	public void LatLonToXY(double lat, double lon, int[] xy) {
		xy[0] = (int) ((lon + 180) / 360 * size);
		xy[1] = (int) ((1 - y(lat) / Math.PI) / 2 * size);
	}

	public void XYToLatLon(int x, int y, double[] latlon) {
		latlon[1] = x / size * 360 - 180;
		latlon[0] = lat((1 - 2 * y / size) * Math.PI);
	}

	public void LatLonToGrid(double lat, double lon, double[] xy) {
		xy[0] = R * Math.toRadians(lon);
		xy[1] = R * y(lat);
	}
}
