/*
 * Downloads the tiles of one or more tile ranges into an SQLite database inside a new folder,
 * writes a calibration XML with one layer block per range, and reports each tile's outcome through
 * a callback. startDownload must run first: it sets the folder, name and callback, writes the XML,
 * opens the tile provider and the database, records each range under its zoom, and then registers
 * itself as the provider's listener. The provider then calls tileReady for each tile, which stores
 * the image using coordinates relative to the range origin. closeInBackground releases the
 * provider and the database, and deleteFiles removes what was written.
 */
package unnamed;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class MapTileExporter implements MapEvent {
	public static final String TAG =
		"oruxmaps--" + MapTileExporter.class.getSimpleName() + "-->";

	/**
	 * Gets one onResult call per tile, whether the tile was stored, already present, or failed.
	 */
	public static abstract class TileResultCallback {
		public enum Result { OK, FAIL }
		public abstract void onResult(Result result);
	}

	/**
	 * Bounds are inclusive tile indices at the zoom of map.layers[layerIndex]; the constructor
	 * takes minX, minY, maxX, maxY in that order.
	 */
	public static class TileRange {
		public final MapSource map;
		public final int layerIndex;
		public final int minX, maxX, minY, maxY;

		public TileRange(MapSource map, int layerIndex, int minX, int minY, int maxX, int maxY) {
			this.map = map;
			this.layerIndex = layerIndex;
			this.minX = minX;
			this.maxX = maxX;
			this.minY = minY;
			this.maxY = maxY;
		}
	}

	public TileProvider downloader;
	public TileResultCallback cb;
	public SQLiteDatabase db;
	public StringBuilder xml = new StringBuilder();
	public String mapName;
	public String folder;
	/**
	 * Keyed by zoom, so two ranges at the same zoom overwrite each other, and tileReady then uses
	 * the later range's origin for both.
	 */
	public SparseArray<TileRange> ranges = new SparseArray<>();
	/**
	 * Set by writeXML and checked by startDownload straight after the call.
	 */
	private boolean xmlWriteFailed;

	/**
	 * Returns 0 once the download has started, 1 if the folder or calibration file cannot be created or the provider
	 * fails to init, 2 if the database cannot be opened, and 3 for an empty list. With
	 * verFicherosAExtraer true, the folder and XML are left alone and tiles already stored are
	 * reported OK instead of being downloaded.
	 */
	public int startDownload(ArrayList<TileRange> tileRanges, String folder, String mapName, TileResultCallback cb, boolean verFicherosAExtraer) {
		this.cb = cb;
		this.mapName = mapName;
		this.folder = folder;
		int result = 0;
		// Reset so that blocks from an earlier call are not written again.
		xml = new StringBuilder();
		if (tileRanges.size() > 0) {
			// The provider and all zoom and tile-size lookups use the first range's map; buildXML
			// uses each range's own map.
			MapSource map = tileRanges.get(0).map;
			File nuevoDir = new File(folder);
			if (!verFicherosAExtraer) {
				// mkdir returns false when the folder already exists or its parent is missing, so
				// an existing folder ends with 1.
				if (!nuevoDir.mkdir()) {
					return 1;
				} else {
					for (TileRange r : tileRanges) {
						xml.append(buildXML(r));
					}
					writeXML(mapName);
					if (xmlWriteFailed) {
						return 1;
					}
				}
			}
			downloader = TileLayerFactory.create(map);
			if (!downloader.open()) {
				return 1;
			}
			try {
				openDB();
			} catch (Exception e) {
				return 2;
			}
			ArrayList<BitmapDecoder> tileNeeded = new ArrayList<>();
			// Example: minX=10, maxX=11, minY=20, maxY=20 requests tiles (10,20) and (11,20),
			// which are stored as (0,0) and (1,0).
			for (TileRange range : tileRanges) {
				for (int x = range.minX; x <= range.maxX; x++) {
					for (int y = range.minY; y <= range.maxY; y++) {
						// tiles are stored relative to the range origin
						if (verFicherosAExtraer && hasTile(x-range.minX, y-range.minY, map.layers[range.layerIndex].zoom)) {
							cb.onResult(TileResultCallback.Result.OK);
						} else {
							tileNeeded.add(new BitmapDecoder(x, y, map.layers[range.layerIndex].zoom, map.layers[0].tileSize));
						}
					}
				}
				// Registered before loading starts so that tileReady can find the range origin for
				// each zoom.
				ranges.put(map.layers[range.layerIndex].zoom, range);
			}
			// Set before loadTiles so that results from the provider reach tileReady.
			downloader.setListener(this);
			downloader.loadTiles(tileNeeded);
		} else {
			result = 3;
		}
		return result;
	}

	/**
	 * Removes the XML, the database and its journal, then the folder; File.delete only removes an
	 * empty directory, so any other file keeps the folder.
	 */
	public void deleteFiles(){
		//Borrar ficheros
		try {
			File tmp = new File(folder, mapName + ".otrk2.xml");
			if (tmp.exists()) tmp.delete();
			tmp = new File(folder, "OruxMapsImages.db");
			if (tmp.exists()) tmp.delete();
			tmp = new File(folder, "OruxMapsImages.db-journal");
			if (tmp.exists()) tmp.delete();
			tmp = new File(folder);
			if (tmp.exists()) tmp.delete();
		} catch (Exception e) {
			Log.e(TAG, "borrando ficheros");
		}
	}


	/**
	 * Counts rows with the given relative coordinates and zoom; any query error gives false.
	 */
	public final synchronized boolean hasTile(int x, int y, int zoom) {
		boolean salida = false;
		if (db != null) {
			try {
				long registros = DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM tiles WHERE x=? AND y=? AND z=?",
						new String[] { String.valueOf(x), String.valueOf(y), String.valueOf(zoom) });
				salida = registros > 0;
			} catch (Exception e) {
				salida = false;
			}
		}
		return salida;
	}


	/**
	 * On failure db is left null, so hasTile returns false and startDownload returns 2.
	 */
	public final synchronized void openDB() throws SQLiteException {
		try {
			db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "OruxMapsImages.db").getAbsolutePath(), null);
			// The primary key makes a second insert of the same tile throw in tileReady, which
			// reports it as FAIL.
			db.execSQL("CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
			db.execSQL("CREATE INDEX IF NOT EXISTS IND on tiles (x,y,z)");
		} catch (SQLiteException e) {
			db = null;
			throw new SQLiteException();
		}
	}

	/**
	 * A null decoder or empty data reports FAIL, and so does any error while storing, such as a
	 * zoom with no range or a closed database. The image data and bitmap are cleared afterwards.
	 */
	@Override
	public synchronized void tileReady(BitmapDecoder coord) {
		if (coord != null) {
			if (coord.getData() != null && coord.getData().length > 0) {
				try {
					ContentValues valores = new ContentValues();
					TileRange range = ranges.get(coord.zoom);
					valores.put("x", coord.x - range.minX);
					valores.put("y", coord.y - range.minY);
					valores.put("z", coord.zoom);
					valores.put("image", coord.getData());
					db.insertOrThrow("tiles", null, valores);
					cb.onResult(TileResultCallback.Result.OK);
				} catch (Throwable e) {
					cb.onResult(TileResultCallback.Result.FAIL);
				}
			} else {
				cb.onResult(TileResultCallback.Result.FAIL);
			}
			coord.setData(null);
			coord.setBitmap(null);
		} else {
			cb.onResult(TileResultCallback.Result.FAIL);
		}
	}

	/**
	 * Gets the four corners by converting range-edge pixels to coordinates; the right and bottom
	 * edges use max+1 because the bounds are inclusive. Example: tSize=256, minX=10, maxX=11 gives
	 * pixels 2560 and 3072.
	 */
	public final String buildXML(TileRange r) {
		int tSize = r.map.layers[0].tileSize;
		double lat0, lon0;
		double lat1, lon1;
		double[] data = { 0.0, 0.0 };
		StringBuilder xml = new StringBuilder();

		// TL
		r.map.layers[r.layerIndex].getProjection().pixelsToCoords(r.minX * tSize, r.minY * tSize, data);
		lat0 = data[0];
		lon0 = data[1];

		// BR
		r.map.layers[r.layerIndex].getProjection().pixelsToCoords((r.maxX + 1) * tSize, (r.maxY + 1) * tSize, data);
		lat1 = data[0];
		lon1 = data[1];

		// TR
		double lat2;
		double lon2;
		r.map.layers[r.layerIndex].getProjection().pixelsToCoords((r.maxX + 1) * tSize, r.minY * tSize, data);
		lat2 = data[0];
		lon2 = data[1];

		// BL
		double lat3;
		double lon3;
		r.map.layers[r.layerIndex].getProjection().pixelsToCoords(r.minX * tSize, (r.maxY + 1) * tSize, data);
		lat3 = data[0];
		lon3 = data[1];

		xml.append("<OruxTracker  versionCode=\"2.1\">\n");
		xml.append("<MapCalibration layers=\"false\" layerLevel=\"").append(r.map.layers[r.layerIndex].zoom).append("\">\n");
		xml.append("<MapName><![CDATA[").append(this.mapName).append("]]></MapName>\n");
		String nombreCalibrado = mapName;
		// & is replaced first so that the entities added by the later replacements are not escaped
		// twice; the result goes into the file_name attribute.
		nombreCalibrado = nombreCalibrado.replace("&", "&amp;");
		nombreCalibrado = nombreCalibrado.replace("<", "&lt;");
		nombreCalibrado = nombreCalibrado.replace(">", "&gt;");
		nombreCalibrado = nombreCalibrado.replace("\"", "&quot;");
		nombreCalibrado = nombreCalibrado.replace("'", "&apos;");
		// Example: 2 tiles of 256 give dimx=512 and xMax=(512+255)/256=2, the tile count.
		int dimx = (r.maxX - r.minX + 1) * tSize;
		int dimy = (r.maxY - r.minY + 1) * tSize;
		int xMax = (dimx + tSize - 1) / tSize;
		int yMax = (dimy + tSize - 1) / tSize;
		String projection = r.map.getProjection();
		// Other projection names are written unchanged.
		if ( projection.startsWith("MERCATORESFERICA") || projection.startsWith("LATLON")) {
			projection = "Mercator";
		} else if ( projection.startsWith("MERCATORELIPSOIDAL")) {
			projection = "Mercator Ellipsoidal";
		}
		String datum = "WGS84";
		xml.append("<MapChunks xMax=\"").append(xMax).append("\" yMax=\"").append(yMax).append("\" datum=\"");
		xml.append(datum).append("\" projection=\"").append(projection).append("\" img_height=\"");
		xml.append(tSize).append("\" img_width=\"").append(tSize).append("\" file_name=\"");
		xml.append(nombreCalibrado).append("\" />\n");
		xml.append("<MapDimensions height=\"").append(dimy).append("\" width=\"");
		xml.append(dimx).append("\" />\n");
		// The bounds come from the TL and BR corners only.
		xml.append("<MapBounds minLat=\"").append(lat1).append("\" maxLat=\"");
		xml.append(lat0).append("\" minLon=\"").append(lon0).append("\" maxLon=\"");
		xml.append(lon1).append("\" />\n");
		xml.append("<CalibrationPoints>\n");
		// Locale.ENGLISH keeps a dot as the decimal separator on every device locale, with six
		// decimals.
		xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TL", lon0, lat0));
		xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BR", lon1, lat1));
		xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TR", lon2, lat2));
		xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BL", lon3, lat3));
		xml.append("</CalibrationPoints>\n").append("</MapCalibration>\n").append("</OruxTracker>\n");

		return xml.toString();
	}

	/**
	 * Wraps the per-range blocks gathered in xml. An IOException is recorded for startDownload,
	 * leaving the file missing or partial.
	 */
	public final void writeXML(String mapName) {
		xmlWriteFailed = false;
		File tmp = new File(folder, mapName + ".otrk2.xml");
		try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF8")) {
			w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.append("<OruxTracker xmlns=\"http://maptracker.example/app/res/calibration\"\n versionCode=\"3.0\">\n");
			w.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n");
			w.append("<MapName><![CDATA[").append(mapName).append("]]></MapName>\n");
			w.append(xml.toString());
			w.append("</MapCalibration>\n").append("</OruxTracker>\n");
			w.flush();
		} catch (IOException ignore) {
			xmlWriteFailed = true;
		}
	}

	/**
	 * Locks on this so that it cannot run while the synchronized tileReady, hasTile or openDB are
	 * running. An error from the provider, including one because it was never created, is logged
	 * and the database is still closed.
	 */
	private void closeResources(){
		synchronized (this) {
			try {
				downloader.close();
				downloader.setListener(null);
			} catch (Exception ignore) {
				Log.e(TAG, "cerrando downloader" );
			}
			if (db != null) {
				try {
					db.close();
				}catch (Exception e){
					Log.e(TAG, "cerrando DB");
				}
				// Cleared so that later hasTile calls return false.
				db = null;
			}
		}
	}

	/**
	 * Runs on the application's executor, so the caller does not wait for the close.
	 */
	public void closeInBackground() {
		Aplicacion.instance.getExecutor().execute(this::closeResources);
	}

	public String getFolder() {
		return folder;
	}
}
