package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

/**
 * Base of the projections written by their forward formulas only: projToLatLon solves the forward
 * projection by Newton's method, starting at the projection's origin.
 */
public abstract class NumericInverseProjection implements Projection {
	protected double lat0Deg, lon0Deg;

	public void projToLatLon(double x, double y, double[] latlon) {
		double lat = lat0Deg, lon = lon0Deg;
		double[] p = new double[2], px = new double[2], py = new double[2];
		for (int i = 0; i < 30; i++) {
			latLonToProj(lat, lon, p);
			double ex = x - p[0], ey = y - p[1];
			if (Math.abs(ex) < 1e-4 && Math.abs(ey) < 1e-4) break;
			double h = 1e-6;
			latLonToProj(lat + h, lon, py);
			latLonToProj(lat, lon + h, px);
			double a = (py[0] - p[0]) / h, b = (px[0] - p[0]) / h;
			double c = (py[1] - p[1]) / h, d = (px[1] - p[1]) / h;
			double det = a * d - b * c;
			if (det == 0) break;
			lat += (d * ex - b * ey) / det;
			lon += (a * ey - c * ex) / det;
		}
		latlon[0] = lat;
		latlon[1] = lon;
	}
}
