/*
 * Specialises the transverse Mercator to UTM, fixing the scale, the false easting and a zero
 * origin latitude. setNorthZone sets the central meridian and the false northing, and it may be
 * called again to move the same object to another zone or hemisphere. The object also builds grid
 * texts: a latitude band letter, an MGRS reference from a zone, easting and northing it is given,
 * and a British grid reference. For the British reference, a WGS 84 position goes through a
 * Helmert shift to OSGB36 and then through a separate transverse Mercator on the Airy ellipsoid.
 */
package com.obdera.oruxmaps.geoloc.projection;

import java.util.Locale;

/**
 * UTM: transverse Mercator by zone (scale 0.9996, false easting 500 km, false northing 10000 km in
 * the south), with the zone letters, MGRS and British grid texts.
 */
public class UtmProjection extends TransverseMercatorProjection {
	/**
	 * Bands are 8° each from 80S; 'X' appears twice so that latitude 84 gives (84 + 80) / 8 =
	 * 20.5, index 20, still 'X'.
	 */
	private static final String LETRAS_ZONA = "CDEFGHJKLMNPQRSTUVWXX";
	private int zone;
	private boolean north;
	private final double f;

	/** WGS 84, zone 1 north. */
	public UtmProjection() {
		this(6378137.0, 1 / 298.257223563, 1, true);
	}

	public UtmProjection(double a, double f, int zone, boolean north) {
		super(a, f, 0, 0, 0.9996, 500000, 0);
		this.f = f;
		setNorthZone(north, zone);
	}

	public int getZone() {
		return zone;
	}

	public boolean isNorth() {
		return north;
	}

	public void setNorthZone(boolean north, int zone) {
		this.north = north;
		this.zone = zone;
		// Central meridian of the zone: zone 31 gives 30·6 − 180 + 3 = 3°.
		lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
		// In the south 10,000,000 m is added so that northings stay positive.
		falseNorthing = north ? 0 : 10000000;
	}

	/** Latitude band letter (C..X); 'Z' outside 84N..80S. */
	public static char latitudeToUtmLetter(double lat) {
		if (lat > 84 || lat < -80) return 'Z';
		// Latitude 40.4 gives floor(120.4 / 8) = 15, the letter 'T'.
		return LETRAS_ZONA.charAt((int) Math.floor((lat + 80) / 8));
	}

	/**
	 * MGRS reference: zone and band, the 100 km square letters, then easting and northing inside
	 * the square (5 digits each, or fewer when precision is 1..4).
	 */
	public String convertUTMToMGRS(int zone, char letter, double lat, double easting, double northing, int precision) {
		// The column letters repeat every three zones: zone 31 gives set 1, so the columns are
		// A..H.
		int set = zone % 6 == 0 ? 6 : zone % 6;
		String cols = (set == 1 || set == 4) ? "ABCDEFGH" : (set == 2 || set == 5) ? "JKLMNPQR" : "STUVWXYZ";
		String rows = "ABCDEFGHJKLMNPQRSTUV";
		// Easting 430000 gives 4 − 1 = 3, so the column is 'D'; the index is clamped to 0..7.
		int col = (int) Math.floor(easting / 100000) - 1;
		int row = (int) Math.floor(northing / 100000) % 20;
		// Rows cycle every 20 squares; even sets start five letters later, so northing 4,480,000
		// gives row 4, 'E', in an odd set and row 9, 'K', in an even set.
		if (set % 2 == 0) row = (row + 5) % 20;
		if (row < 0) row += 20;
		char c = cols.charAt(Math.max(0, Math.min(7, col)));
		int digits = precision > 0 && precision < 5 ? precision : 5;
		// With precision 3, div = 100, so the in-square easting 12345 prints as "123".
		int div = (int) Math.pow(10, 5 - digits);
		String fmt = "%0" + digits + "d";
		return zone + String.valueOf(letter) + " " + c + rows.charAt(row) + " "
				+ String.format(Locale.US, fmt, (int) (easting % 100000) / div) + " "
				+ String.format(Locale.US, fmt, (int) (northing % 100000) / div);
	}

	/** British national grid reference ("TQ 30000 80000") of a WGS 84 position. */
	public String geospatialToOSGB(double lat, double lon) {
		double[] osgb = osgb36(lat, lon);
		// Airy 1830 ellipsoid with the National Grid origin at 49N 2W, scale 0.9996012717, false
		// easting 400 km and false northing −100 km.
		TransverseMercatorProjection tm = new TransverseMercatorProjection(6377563.396, 1 / 299.3249646,
				Math.toRadians(-2), Math.toRadians(49), 0.9996012717, 400000, -100000);
		double[] en = new double[2];
		tm.latLonToProj(osgb[0], osgb[1], en);
		int e100k = (int) Math.floor(en[0] / 100000), n100k = (int) Math.floor(en[1] / 100000);
		// Only squares 0..6 east and 0..12 north get letters; anything else returns an empty text.
		if (e100k < 0 || e100k > 6 || n100k < 0 || n100k > 12) return "";
		// The letters come from a 5×5 grid that skips 'I', so indices above 7 shift by one:
		// (530000, 180000) gives l1 = 18 → 'T' and l2 = 15 → 'Q', that is "TQ".
		int l1 = (19 - n100k) - (19 - n100k) % 5 + (e100k + 10) / 5;
		int l2 = (19 - n100k) * 5 % 25 + e100k % 5;
		if (l1 > 7) l1++;
		if (l2 > 7) l2++;
		return String.valueOf((char) ('A' + l1)) + (char) ('A' + l2) + " "
				+ String.format(Locale.US, "%05d", (int) (en[0] % 100000)) + " "
				+ String.format(Locale.US, "%05d", (int) (en[1] % 100000));
	}

	/** WGS 84 to OSGB36 (Helmert, Ordnance Survey parameters). */
	private static double[] osgb36(double lat, double lon) {
		double[] xyz = toCartesian(lat, lon, 6378137.0, 1 / 298.257223563);
		double tx = -446.448, ty = 125.157, tz = -542.060, s = 20.4894e-6;
		double rx = Math.toRadians(-0.1502 / 3600), ry = Math.toRadians(-0.2470 / 3600), rz = Math.toRadians(-0.8421 / 3600);
		// Seven-parameter Helmert with small-angle rotations in radians and scale 1 + s, applied
		// to the point taken at zero height.
		double x = tx + (1 + s) * xyz[0] - rz * xyz[1] + ry * xyz[2];
		double y = ty + rz * xyz[0] + (1 + s) * xyz[1] - rx * xyz[2];
		double z = tz - ry * xyz[0] + rx * xyz[1] + (1 + s) * xyz[2];
		double a = 6377563.396, b = 6356256.909, e2 = 1 - b * b / (a * a);
		double p = Math.sqrt(x * x + y * y);
		double phi = Math.atan2(z, p * (1 - e2));
		// The latitude is refined by fixed-point iteration on the Airy ellipsoid; ten passes are
		// run whatever the convergence, and the longitude follows directly from atan2.
		for (int i = 0; i < 10; i++) {
			double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			phi = Math.atan2(z + e2 * nu * Math.sin(phi), p);
		}
		return new double[] { Math.toDegrees(phi), Math.toDegrees(Math.atan2(y, x)) };
	}

	/**
	 * Geocentric X, Y, Z of a point at zero ellipsoidal height.
	 */
	private static double[] toCartesian(double lat, double lon, double a, double f) {
		double phi = Math.toRadians(lat), lam = Math.toRadians(lon), e2 = f * (2 - f);
		double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		return new double[] { nu * Math.cos(phi) * Math.cos(lam), nu * Math.cos(phi) * Math.sin(lam),
				nu * (1 - e2) * Math.sin(phi) };
	}
}
