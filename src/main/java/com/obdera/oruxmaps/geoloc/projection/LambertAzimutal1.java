package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

import unnamed.Ellipsoid3;

/**
 * Lambert azimuthal equal-area on the sphere of the ellipsoid's authalic radius. Centre longitude
 * and latitude in radians.
 */
public class LambertAzimutal1 implements Projection {
	private final double r, lon0, sin0, cos0;

	public LambertAzimutal1(Ellipsoid3 ell, double lon0, double lat0) {
		double e = ell.getEccentricity();
		double q = e == 0 ? 2 : (1 - e * e) * (1 / (1 - e * e) - Math.log((1 - e) / (1 + e)) / (2 * e));
		r = ell.getSemiMajorAxis() * Math.sqrt(q / 2);
		this.lon0 = lon0;
		sin0 = Math.sin(lat0);
		cos0 = Math.cos(lat0);
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double phi = Math.toRadians(lat), dl = Math.toRadians(lon) - lon0;
		double k = Math.sqrt(2 / (1 + sin0 * Math.sin(phi) + cos0 * Math.cos(phi) * Math.cos(dl)));
		xy[0] = r * k * Math.cos(phi) * Math.sin(dl);
		xy[1] = r * k * (cos0 * Math.sin(phi) - sin0 * Math.cos(phi) * Math.cos(dl));
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double rho = Math.sqrt(x * x + y * y);
		if (rho < 1e-9) {
			latlon[0] = Math.toDegrees(Math.asin(sin0));
			latlon[1] = Math.toDegrees(lon0);
			return;
		}
		double c = 2 * Math.asin(Math.min(1, rho / (2 * r)));
		latlon[0] = Math.toDegrees(Math.asin(Math.cos(c) * sin0 + y * Math.sin(c) * cos0 / rho));
		latlon[1] = Math.toDegrees(lon0 + Math.atan2(x * Math.sin(c), rho * cos0 * Math.cos(c) - y * sin0 * Math.sin(c)));
	}
}
