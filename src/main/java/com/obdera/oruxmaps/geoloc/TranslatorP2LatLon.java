package com.obdera.oruxmaps.geoloc;

/**
 * Pixels of a plate carrée tile grid at one zoom level: 256 · 2^zoom pixels span 360 degrees of
 * longitude and 180 degrees of latitude.
 */
public class TranslatorP2LatLon implements Translator {
	private final double size;

	public TranslatorP2LatLon(int zoom) {
		size = 256.0 * Math.pow(2, zoom);
	}

	public void LatLonToXY(double lat, double lon, int[] xy) {
		xy[0] = (int) ((lon + 180) / 360 * size);
		xy[1] = (int) ((90 - lat) / 180 * size);
	}

	public void XYToLatLon(int x, int y, double[] latlon) {
		latlon[1] = x / size * 360 - 180;
		latlon[0] = 90 - y / size * 180;
	}

	public void LatLonToGrid(double lat, double lon, double[] xy) {
		xy[0] = lon;
		xy[1] = lat;
	}
}
