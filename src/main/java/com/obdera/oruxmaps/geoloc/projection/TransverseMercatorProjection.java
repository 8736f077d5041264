/*
 * Converts between degrees and ellipsoidal transverse Mercator easting and northing in metres. The
 * constructor sets the ellipsoid constants first and then the meridian distance m0 of the origin
 * latitude, because meridianArc reads a and e2. latLonToProj measures northing as the meridian
 * distance minus m0, and projToLatLon adds m0 back before finding the footpoint latitude, so the
 * two directions share this origin. Subclasses may change lon0 and falseNorthing after
 * construction, and both directions read them on every call.
 */
package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

import unnamed.Ellipsoid3;

/**
 * Ellipsoidal transverse Mercator (Snyder's series). The central meridian and the latitude of
 * origin are given in radians; positions in and out of latLonToProj/projToLatLon are in degrees.
 */
public class TransverseMercatorProjection implements Projection {
	/**
	 * lon0 and lat0 are in radians; e2 and ep2 are the first and second eccentricity squared; m0
	 * is the meridian distance from the equator to lat0, in the units of a.
	 */
	protected double a, e2, ep2, k0, lon0, lat0, falseEasting, falseNorthing, m0;

	public TransverseMercatorProjection(Ellipsoid3 ell, double lon0, double lat0, double k0, double falseEasting,
			double falseNorthing) {
		this(ell.getSemiMajorAxis(), ell.getFlattening(), lon0, lat0, k0, falseEasting, falseNorthing);
	}

	protected TransverseMercatorProjection(double a, double f, double lon0, double lat0, double k0,
			double falseEasting, double falseNorthing) {
		setEllipsoid(a, f);
		this.lon0 = lon0;
		this.lat0 = lat0;
		this.k0 = k0;
		this.falseEasting = falseEasting;
		this.falseNorthing = falseNorthing;
		m0 = meridianArc(lat0);
	}

	protected void setEllipsoid(double a, double f) {
		this.a = a;
		// For WGS 84, f = 1/298.257223563 gives e2 ≈ 0.0066944 and ep2 = e2/(1 − e2) ≈ 0.0067395.
		e2 = f * (2 - f);
		ep2 = e2 / (1 - e2);
	}

	/**
	 * Series in e2 for the distance along the meridian from the equator to phi (radians); it is 0
	 * at phi = 0 and negative south of the equator.
	 */
	protected double meridianArc(double phi) {
		double e4 = e2 * e2, e6 = e4 * e2;
		return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi) - (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double phi = Math.toRadians(lat);
		// The offset is wrapped into −π..π below, so with lon0 = −177° a longitude of 179° gives
		// 356°, then −4°.
		double dl = Math.toRadians(lon) - lon0;
		while (dl > Math.PI) dl -= 2 * Math.PI;
		while (dl < -Math.PI) dl += 2 * Math.PI;
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = a / Math.sqrt(1 - e2 * sin * sin);
		// t = tan²φ, c = ep2·cos²φ, and aa is the longitude offset scaled by cos φ; the easting
		// and northing series are powers of aa.
		double t = tan * tan, c = ep2 * cos * cos, aa = dl * cos;
		double aa2 = aa * aa, aa3 = aa2 * aa, aa4 = aa3 * aa, aa5 = aa4 * aa, aa6 = aa5 * aa;
		xy[0] = falseEasting + k0 * n * (aa + (1 - t + c) * aa3 / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * aa5 / 120);
		// At lat = lat0 with dl = 0 every term is zero, so the northing is exactly falseNorthing.
		xy[1] = falseNorthing + k0 * (meridianArc(phi) - m0 + n * tan * (aa2 / 2 + (5 - t + 9 * c + 4 * c * c) * aa4 / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * aa6 / 720));
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double e4 = e2 * e2, e6 = e4 * e2;
		double m = m0 + (y - falseNorthing) / k0;
		// mu is the rectifying latitude, and phi1 below is the footpoint latitude whose meridian
		// distance is m.
		double mu = m / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu) + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double c1 = ep2 * cos * cos, t1 = tan * tan;
		double n1 = a / Math.sqrt(1 - e2 * sin * sin);
		double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		// d is the easting offset in units of k0·n1; the latitude and longitude corrections are
		// series in its powers.
		double d = (x - falseEasting) / (n1 * k0);
		double d2 = d * d, d3 = d2 * d, d4 = d3 * d, d5 = d4 * d, d6 = d5 * d;
		double phi = phi1 - (n1 * tan / r1) * (d2 / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d4 / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * d6 / 720);
		double lam = lon0 + (d - (1 + 2 * t1 + c1) * d3 / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * d5 / 120) / cos;
		latlon[0] = Math.toDegrees(phi);
		latlon[1] = Math.toDegrees(lam);
	}
}
