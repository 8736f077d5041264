package com.obdera.oruxmaps.geoloc;

/**
 * A map projection: degrees to projected coordinates (easting, northing) and back.
 */
public interface Projection {
	void latLonToProj(double lat, double lon, double[] xy);

	void projToLatLon(double x, double y, double[] latlon);
}
