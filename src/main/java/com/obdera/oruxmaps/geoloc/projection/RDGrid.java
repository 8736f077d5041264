package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

/**
 * Dutch national grid (Rijksdriehoeksmeting) from and to WGS 84 degrees, by the polynomial
 * approximation of Schreutelkamp and Strang van Hees (about 1 m).
 */
public class RDGrid implements Projection {
	private static final double LAT0 = 52.15517440, LON0 = 5.38720621, X0 = 155000, Y0 = 463000;
	// {p, q, coefficient}: powers of the latitude and longitude offsets
	private static final double[][] R = { { 0, 1, 190094.945 }, { 1, 1, -11832.228 }, { 2, 1, -114.221 },
			{ 0, 3, -32.391 }, { 1, 0, -0.705 }, { 3, 1, -2.340 }, { 1, 3, -0.608 }, { 0, 2, -0.008 }, { 2, 3, 0.148 } };
	private static final double[][] S = { { 1, 0, 309056.544 }, { 0, 2, 3638.893 }, { 2, 0, 73.077 },
			{ 1, 2, -157.984 }, { 3, 0, 59.788 }, { 0, 1, 0.433 }, { 2, 2, -6.439 }, { 1, 1, -0.032 }, { 0, 4, 0.092 },
			{ 1, 4, -0.054 } };
	// {p, q, coefficient}: powers of the x and y offsets
	private static final double[][] K = { { 0, 1, 3235.65389 }, { 2, 0, -32.58297 }, { 0, 2, -0.24750 },
			{ 2, 1, -0.84978 }, { 0, 3, -0.06550 }, { 2, 2, -0.01709 }, { 1, 0, -0.00738 }, { 4, 0, 0.00530 },
			{ 2, 3, -0.00039 }, { 4, 1, 0.00033 }, { 1, 1, -0.00012 } };
	private static final double[][] L = { { 1, 0, 5260.52916 }, { 1, 1, 105.94684 }, { 1, 2, 2.45656 },
			{ 3, 0, -0.81885 }, { 1, 3, 0.05594 }, { 3, 1, -0.05607 }, { 0, 1, 0.01199 }, { 3, 2, -0.00256 },
			{ 1, 4, 0.00128 }, { 0, 2, 0.00022 }, { 2, 0, -0.00022 }, { 5, 0, 0.00026 } };

	private static double sum(double[][] c, double u, double v) {
		double s = 0;
		for (double[] t : c)
			s += t[2] * Math.pow(u, t[0]) * Math.pow(v, t[1]);
		return s;
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double dp = 0.36 * (lat - LAT0), dl = 0.36 * (lon - LON0);
		xy[0] = X0 + sum(R, dp, dl);
		xy[1] = Y0 + sum(S, dp, dl);
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double dx = (x - X0) * 1e-5, dy = (y - Y0) * 1e-5;
		latlon[0] = LAT0 + sum(K, dx, dy) / 3600;
		latlon[1] = LON0 + sum(L, dx, dy) / 3600;
	}
}
