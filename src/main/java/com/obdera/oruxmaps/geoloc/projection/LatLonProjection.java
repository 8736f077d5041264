package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

/**
 * Equirectangular: degrees of longitude scaled by the cosine of the standard parallel (degrees),
 * degrees of latitude as they are.
 */
public class LatLonProjection implements Projection {
	private final double cos;

	public LatLonProjection(double standardParallel) {
		cos = Math.cos(Math.toRadians(standardParallel));
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		xy[0] = lon * cos;
		xy[1] = lat;
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		latlon[0] = y;
		latlon[1] = x / cos;
	}
}
