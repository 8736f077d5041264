/*
 * Looks up a value from a gridded asset at half-degree steps and caches the last result. The asset
 * is read again only when the position moves half a degree or more in latitude or longitude from
 * the last successful lookup.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.actividades.AppStatus;

import java.io.IOException;
import java.io.InputStream;

public class Geoid {

	private long offset = 416L;
	private double currVal = Double.MAX_VALUE;
	private double currLat = Double.MAX_VALUE;
	private double currLon = Double.MAX_VALUE;

	public double getGeoidDiff(double lat, double lon) {
		if (currVal == Double.MAX_VALUE ||  Math.abs(lat - currLat) >= 0.5 || Math.abs(lon - currLon) >= 0.5) {
			double dif=0;
			// Rows are 1440 bytes of 720 two-byte samples, counted down from latitude 90, and
			// longitude wraps into columns 0..719; for example, lat 0 and lon -0.5 give 416 +
			// 259200 + 1438.
			long off = offset + 259200L - Math.round(lat * 2L) * 1440L + ((Math.round(lon * 2L) % 720L + 720L) % 720L) * 2L;
			try {
				InputStream file = AppStatus.getInstance().getAssets().open("egm84-30.pgm");
				file.skip(off);
				int val = readIntI(file);
				file.close();
				// On IOException, the method returns 0 and leaves the cache untouched.
				currVal = 108.0 - val * 0.003;
				currLon=lon;
				currLat=lat;
				dif= currVal;
			} catch (IOException e) {
			}
			return dif;
		}
		return currVal;
	}

	private int readIntI(InputStream s) throws IOException {
		int ch1 = s.read();
		int ch2 = s.read();
		// Combines two bytes big-endian into an unsigned 16-bit value.
		return (ch1 << 8) + ch2;
	}
}
