package com.obdera.oruxmaps.geoloc;

/**
 * As TranslatorP2Mercator, with the ellipsoidal (WGS 84) Mercator latitude.
 */
public class TranslatorP2MercatorEllipsoidal extends TranslatorP2Mercator {
	private static final double E = Math.sqrt(0.00669437999014);
	private static final TranslatorP2MercatorEllipsoidal[] CACHE = new TranslatorP2MercatorEllipsoidal[32];

	private TranslatorP2MercatorEllipsoidal(int zoom) {
		super(zoom);
	}

	public static synchronized TranslatorP2MercatorEllipsoidal getTranslatorP2Mercator(int zoom) {
		if (CACHE[zoom] == null) CACHE[zoom] = new TranslatorP2MercatorEllipsoidal(zoom);
		return CACHE[zoom];
	}

	@Override
	protected double y(double lat) {
		double phi = Math.toRadians(Math.max(-85.08405903, Math.min(85.08405903, lat)));
		double es = E * Math.sin(phi);
		return Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
	}

	@Override
	protected double lat(double y) {
		double t = Math.exp(-y);
		double phi = Math.PI / 2 - 2 * Math.atan(t);
		for (int i = 0; i < 15; i++) {
			double es = E * Math.sin(phi);
			phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
		}
		return Math.toDegrees(phi);
	}
}
