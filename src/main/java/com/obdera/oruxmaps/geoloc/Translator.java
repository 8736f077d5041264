package com.obdera.oruxmaps.geoloc;

/**
 * Converts between geographic positions (degrees) and the pixels of one map layer.
 */
public interface Translator {
	void LatLonToXY(double lat, double lon, int[] xy);

	void XYToLatLon(int x, int y, double[] latlon);

	/** Projected (grid) coordinates of the map's own projection: easting, northing. */
	void LatLonToGrid(double lat, double lon, double[] xy);
}
