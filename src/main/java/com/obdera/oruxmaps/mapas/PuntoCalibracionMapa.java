/*
 * Holds one map calibration point: a pixel position with projected and geographic coordinates,
 * each NaN until set, so unset ones can be detected with Double.isNaN.
 */
package com.obdera.oruxmaps.mapas;

public class PuntoCalibracionMapa {
	public String letra;
	public int x, y;
	public double xEast = Double.NaN, yNorth = Double.NaN, xLon = Double.NaN, yLat = Double.NaN;
	public String grid;
	public boolean northing;
	public static PuntoCalibracionMapa[] initArrayPuntoCalibracionMapa(
			int cont) {
		PuntoCalibracionMapa[] res = new PuntoCalibracionMapa[cont];
		for (int i = 0; i < cont; i++) {
			res[i] = new PuntoCalibracionMapa();
		}
		return res;
	}
}
