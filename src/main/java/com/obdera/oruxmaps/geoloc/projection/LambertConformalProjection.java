package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

import unnamed.Ellipsoid3;

/**
 * Lambert conformal conic with two standard parallels, on the ellipsoid (Snyder). Latitude and
 * longitude of origin and the parallels in degrees, false easting and northing in metres.
 */
public class LambertConformalProjection implements Projection {
	private final double a, e, n, f, rho0, lon0, fe, fn;

	public LambertConformalProjection(Ellipsoid3 ell, double lat0, double lon0, double parallel1, double parallel2,
			double falseEasting, double falseNorthing) {
		a = ell.getSemiMajorAxis();
		e = ell.getEccentricity();
		this.lon0 = Math.toRadians(lon0);
		fe = falseEasting;
		fn = falseNorthing;
		double p1 = Math.toRadians(parallel1), p2 = Math.toRadians(parallel2);
		double m1 = m(p1), m2 = m(p2), t1 = t(p1), t2 = t(p2);
		n = Math.abs(p1 - p2) < 1e-12 ? Math.sin(p1) : (Math.log(m1) - Math.log(m2)) / (Math.log(t1) - Math.log(t2));
		f = m1 / (n * Math.pow(t1, n));
		rho0 = a * f * Math.pow(t(Math.toRadians(lat0)), n);
	}

	private double m(double phi) {
		double s = Math.sin(phi);
		return Math.cos(phi) / Math.sqrt(1 - e * e * s * s);
	}

	private double t(double phi) {
		double s = Math.sin(phi);
		return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - e * s) / (1 + e * s), e / 2);
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double rho = a * f * Math.pow(t(Math.toRadians(lat)), n);
		double theta = n * (Math.toRadians(lon) - lon0);
		xy[0] = fe + rho * Math.sin(theta);
		xy[1] = fn + rho0 - rho * Math.cos(theta);
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double dx = x - fe, dy = rho0 - (y - fn);
		double rho = Math.signum(n) * Math.sqrt(dx * dx + dy * dy);
		double theta = n > 0 ? Math.atan2(dx, dy) : Math.atan2(-dx, -dy);
		double t = Math.pow(rho / (a * f), 1 / n);
		double phi = Math.PI / 2 - 2 * Math.atan(t);
		for (int i = 0; i < 15; i++) {
			double s = Math.sin(phi);
			phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - e * s) / (1 + e * s), e / 2));
		}
		latlon[0] = Math.toDegrees(phi);
		latlon[1] = Math.toDegrees(theta / n + lon0);
	}
}
