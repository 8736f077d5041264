package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;
import com.obdera.oruxmaps.geoloc.TranslatorSwissMercator;

/**
 * Swiss grid (CH1903 / LV03), easting and northing in metres, by the approximate formulas of the
 * Swiss federal survey (about 1 m).
 */
public class SwissGrid implements Projection {

	public void latLonToProj(double lat, double lon, double[] xy) {
		TranslatorSwissMercator.WGS84toLV03(lat, lon, xy);
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double e = (x - 600000) / 1e6, n = (y - 200000) / 1e6;
		double l = 2.6779094 + 4.728982 * e + 0.791484 * e * n + 0.1306 * e * n * n - 0.0436 * e * e * e;
		double p = 16.9023892 + 3.238272 * n - 0.270978 * e * e - 0.002528 * n * n - 0.0447 * e * e * n
				- 0.0140 * n * n * n;
		latlon[0] = p * 100 / 36;
		latlon[1] = l * 100 / 36;
	}
}
