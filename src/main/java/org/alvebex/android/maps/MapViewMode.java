package org.alvebex.android.maps;

/**
 * How a map view of the old mapsforge fork gets its tiles: rendered on the device from a map file,
 * or downloaded from the OpenStreetMap Mapnik or OpenCycleMap tile servers.
 */
public enum MapViewMode {
	CANVAS_RENDERER, MAPNIK_TILE_DOWNLOAD, OPENCYCLEMAP_TILE_DOWNLOAD
}
