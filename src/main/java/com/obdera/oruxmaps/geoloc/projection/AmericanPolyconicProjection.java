package com.obdera.oruxmaps.geoloc.projection;

import unnamed.Ellipsoid3;

/**
 * American polyconic on the ellipsoid (Snyder). Origin in radians, false easting and northing in
 * metres.
 */
public class AmericanPolyconicProjection extends NumericInverseProjection {
	private final TransverseMercatorProjection arc;
	private final double a, e2, lon0, fe, fn, m0;

	public AmericanPolyconicProjection(Ellipsoid3 ell, double lon0, double lat0, double falseEasting,
			double falseNorthing) {
		a = ell.getSemiMajorAxis();
		e2 = ell.getEccentricitySquared();
		this.lon0 = lon0;
		fe = falseEasting;
		fn = falseNorthing;
		lon0Deg = Math.toDegrees(lon0);
		lat0Deg = Math.toDegrees(lat0);
		arc = new TransverseMercatorProjection(ell, lon0, 0, 1, 0, 0);
		m0 = arc.meridianArc(lat0);
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double phi = Math.toRadians(lat), dl = Math.toRadians(lon) - lon0;
		if (Math.abs(phi) < 1e-12) {
			xy[0] = fe + a * dl;
			xy[1] = fn - m0;
			return;
		}
		double sin = Math.sin(phi);
		double n = a / Math.sqrt(1 - e2 * sin * sin);
		double e = dl * sin, cot = 1 / Math.tan(phi);
		xy[0] = fe + n * cot * Math.sin(e);
		xy[1] = fn + arc.meridianArc(phi) - m0 + n * cot * (1 - Math.cos(e));
	}
}
