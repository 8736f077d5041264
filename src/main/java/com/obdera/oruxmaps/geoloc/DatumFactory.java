/*
 * Loads the datum table from the app asset datums.txt once, at construction, into an array that
 * callers then look up by index or by name. Each non-comment line must hold ten '|'-separated
 * fields. Rotations are converted from arc-seconds to radians and the scale from parts per million
 * to a factor, the form Datum.transform multiplies by directly.
 */
package com.obdera.oruxmaps.geoloc;

import unnamed.Ellipsoid3;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DatumFactory {
	/**
	 * Identity datum whose conversions copy coordinates unchanged.
	 */
	public static Datum defaultDatum = new Datum.DummyDatum();

	private Datum[] datums = null;

	public DatumFactory(Context ctx) {
		initDatums(ctx);
	}

	private void initDatums(Context ctx) {
		ArrayList<Datum> inputs = new ArrayList<Datum>();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(ctx
					.getAssets().open("datums.txt")));

			String line;
			int cont = 0;
			line = input.readLine();
			while (line != null) {
				// Lines starting with '#' are comments; lines with other than ten fields are
				// skipped silently.
				if (!line.startsWith("#")) {
					Datum dt = new Datum();
					String[] valores = line.trim().split("\\|");

					if (valores.length == 10) {
						try {
							dt.datum = valores[0];
							dt.region = valores[1];
							Ellipsoid3 ell = Ellipsoid3.fromName(valores[2]);
							// An unknown ellipsoid name keeps the WGS84 default from Datum.
							if (ell != null) {
								dt.ell = ell;
							}
							dt.dX = Double.parseDouble(valores[3].trim());
							dt.dY = Double.parseDouble(valores[4].trim());
							dt.dZ = Double.parseDouble(valores[5].trim());
							// For example, 1 arc-second gives 1 * PI / 3600 / 180 ≈ 4.85e-6
							// radians.
							dt.Rx = Double.parseDouble(valores[6].trim())
									* Math.PI / 3600 / 180;
							dt.Ry = Double.parseDouble(valores[7].trim())
									* Math.PI / 3600 / 180;
							dt.Rz = Double.parseDouble(valores[8].trim())
									* Math.PI / 3600 / 180;
							// A scale of 2.5 ppm becomes 2.5e-6.
							dt.e = Double.parseDouble(valores[9].trim()) * 1E-6;
							cont++;
							// Added only after all numbers parse; a bad number drops the whole
							// line.
							inputs.add(dt);
						} catch (NumberFormatException nfe) {
						}
					}
				}
				line = input.readLine();
			}
		} catch (Exception ee) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		// Built from whatever was read before any failure, so a missing asset yields an empty
		// array.
		datums = new Datum[inputs.size()];
		inputs.toArray(datums);
	}

	public Datum[] dameDatums() {
		return datums;
	}

	public int busca(String nombre) {
		for (int i = 0; i < datums.length; i++) {
			// Compares against the trimmed "datum:region" key, ignoring case.
			if (nombre.equalsIgnoreCase(datums[i].datum.trim() + ":"
					+ datums[i].region.trim())) {
				return i;
			}
		}
		// A miss returns 0, which cannot be told apart from a match on the first entry.
		return 0;
	}

	public Datum busca(String dat, String reg) {

		for (int i = 0; i < datums.length; i++) {
			// Exact, case-sensitive match on the untrimmed fields; a miss returns null.
			if (datums[i].datum.equals(dat) && datums[i].region.equals(reg)) {
				return datums[i];
			}
		}
		return null;

	}

}
