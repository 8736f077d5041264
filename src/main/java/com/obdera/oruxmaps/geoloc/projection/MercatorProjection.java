package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

/**
 * Ellipsoidal (WGS 84) Mercator with central meridian lon0 and latitude of true scale latTs, both
 * in degrees.
 */
public class MercatorProjection implements Projection {
	private static final double A = 6378137.0, E = Math.sqrt(0.00669437999014);
	private final double lon0, k0;

	public MercatorProjection(double lon0, double latTs) {
		this.lon0 = lon0;
		double s = Math.sin(Math.toRadians(latTs));
		k0 = Math.cos(Math.toRadians(latTs)) / Math.sqrt(1 - E * E * s * s);
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double phi = Math.toRadians(Math.max(-89.9, Math.min(89.9, lat)));
		double es = E * Math.sin(phi);
		xy[0] = A * k0 * Math.toRadians(lon - lon0);
		xy[1] = A * k0 * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double t = Math.exp(-y / (A * k0));
		double phi = Math.PI / 2 - 2 * Math.atan(t);
		for (int i = 0; i < 15; i++) {
			double es = E * Math.sin(phi);
			phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
		}
		latlon[0] = Math.toDegrees(phi);
		latlon[1] = lon0 + Math.toDegrees(x / (A * k0));
	}
}
