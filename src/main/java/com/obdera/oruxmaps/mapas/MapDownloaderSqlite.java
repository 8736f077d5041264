/*
 * Reads offline map tiles from a SQLite database in the map directory through
 * MapasImagenDBAdapter, tracking whether the database is open.
 */
package com.obdera.oruxmaps.mapas;

import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import com.obdera.oruxmaps.utilidades.MapasImagenDBAdapter;

public class MapDownloaderSqlite implements MapDownloaderInterface{
	private boolean isOpen;
	private MapasImagenDBAdapter source;
	
	public MapDownloaderSqlite(MapaRaiz mr) {
		source = new MapasImagenDBAdapter(mr.dirMap);
	}
	
	@Override
	public Bitmap getImage(int x, int y, int z) {
		// Queries the adapter without checking isOpen, so openSource must have succeeded first.
		return source.getImagen(x, y, z);
	}

	@Override
	public boolean openSource(String sourceName) {
		// Opening is idempotent, so a second call returns true without reopening. A
		// SQLiteException leaves the source closed and returns false, and sourceName is ignored.
		if (!isOpen){
			try {
				source.open();
				isOpen = true;
			} catch (SQLiteException e){
				isOpen = false;
			}
		}
		return isOpen;
	}

	@Override
	public void closeSource() {
		if (isOpen){
			source.close();
			isOpen = false;
		}
	}

	@Override
	public Bitmap getImageAsync(TileCaller tileCaller) {
		final Tile tile = tileCaller.getTile();
		// Loads on the calling thread and reports to the caller even for a null tile.
		if (tile!=null)
		tile.image = getImage(tile.x,tile.y,tile.z);
		tileCaller.callMe(tile);
		return tile != null ? tile.image : null;
	}

	@Override
	public void eliminaPendientes() {}
}
