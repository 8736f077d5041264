package com.obdera.oruxmaps.geoloc.projection;

/**
 * UTM zone and hemisphere of a geographic position.
 */
public class GdcToUtmConverter {

	/** UTM zone (1..60) of a longitude in degrees. */
	public static int recalculaZona(double lon) {
		int zona = (int) Math.floor((lon + 180) / 6) + 1;
		if (zona > 60) zona = 60;
		if (zona < 1) zona = 1;
		return zona;
	}

	/** True for the southern hemisphere. */
	public static boolean recalculaHem(double lat) {
		return lat < 0;
	}
}
