package com.obdera.oruxmaps.mapas;

/**
 * A point of a map: its pixel position on the layer (x, y) and its geographic position in degrees.
 */
public class PuntoMapa {
	public int x, y;
	public double lat, lon, alt;

	public PuntoMapa() {
	}

	public PuntoMapa(int x, int y, double lon, double lat, double alt) {
		this.x = x;
		this.y = y;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
	}
}
