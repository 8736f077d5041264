package com.obdera.oruxmaps.geoloc;

/**
 * Swiss grid (CH1903 / LV03) from WGS 84, by the approximate formulas of the Swiss federal survey
 * (about 1 m).
 */
public class TranslatorSwissMercator {

	/** Fills res with easting (y) and northing (x) in metres and returns it. */
	public static double[] WGS84toLV03(double lat, double lon, double[] res) {
		if (res == null) res = new double[2];
		double p = (lat * 3600 - 169028.66) / 10000;
		double l = (lon * 3600 - 26782.5) / 10000;
		res[0] = 600072.37 + 211455.93 * l - 10938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l;
		res[1] = 200147.07 + 308807.95 * p + 3745.25 * l * l + 76.63 * p * p - 194.56 * l * l * p + 119.79 * p * p * p;
		return res;
	}
}
