/*
 * Pairs a tile with a callback that subclasses implement to receive a Tile.
 */
package com.obdera.oruxmaps.mapas;

public abstract class TileCaller {
	private Tile tile;

	public TileCaller(Tile tile) {
		this.tile = tile;
	}

	public Tile getTile() {
		return tile;
	}

	public abstract void callMe(Tile tile);

}
