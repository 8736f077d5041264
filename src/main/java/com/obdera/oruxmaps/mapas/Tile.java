/*
 * Carries one map tile: its grid x, y and zoom z, the owning Mapa, optional source coordinates,
 * and the image as a Bitmap or raw bytes.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;

public class Tile {
	public int x;
	public int y;
	public int z;
	public Bitmap image;
	public byte[] imageBytes;
	public Mapa mapa;
	public int xSource;
	public int ySource;
	
	public Tile(Mapa mapa, int x, int y, int z) {
		this.mapa=mapa;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Tile(Mapa mapa, int x, int y, int z, int xSource, int ySource) {
		this.mapa=mapa;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xSource=xSource;
		this.ySource=ySource;
	}
}
