/*
 * Downloads tile images for one or more layer ranges into an SQLite file inside a new map folder,
 * and writes the calibration XML that describes them. The expected order is the constructor,
 * beginDown, asynchronous per-tile callbacks, then close; deleteBD removes the results. beginDown
 * creates the folder and main calibration file unless continuing. It then opens the downloader and
 * database and queues every tile not already stored. The downloader returns each tile through a
 * TileCaller to callMe(Tile), which inserts the image and reports OK or FAIL once per tile to the
 * CallMe given by the caller. The fields db, path, mapName and mr are shared by these steps.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory;
import com.obdera.oruxmaps.mapas.MapDownloaderUrl;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.mapas.TileCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class MapasCreator {
	
	private static final String DATABASE_FILENAME = "OruxMapsImages.db";
	private static final String DATABASE_TABLE_MAPS = "tiles";
	/**
	 * Fragments of the WHERE clause that existe joins with numbers; the KEY_ID names are the
	 * column names.
	 */
	private static final String KEY_X = "x=";
	private static final String KEY_Y = " AND y=";
	private static final String KEY_Z = " AND z=";
	private static final String KEY_IDX = "x";
	private static final String KEY_IDY = "y";
	private static final String KEY_IDZ = "z";
	private static final String KEY_IMAGE = "image";
		
	/**
	 * Rows are keyed by (x,y,z), so inserting the same tile twice makes insertOrThrow fail, which
	 * callMe reports as FAIL.
	 */
	private static final String TABLE_TILES_DDL =
			"CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_MAPS + " (" +
			KEY_IDX + " int, " + 
			KEY_IDY + " int, " +
			KEY_IDZ +  " int, " +
			KEY_IMAGE + " blob, " +
			"PRIMARY KEY" + " (" + KEY_IDX + "," + KEY_IDY + "," + KEY_IDZ + "))";
		private static final String INDEX_DDL = "CREATE INDEX IF NOT EXISTS IND on "+DATABASE_TABLE_MAPS+" (x,y,z)";
		/**
		 * Only the x column is fetched, since existe needs just the row count.
		 */
		private static final String[] consultaExiste= { KEY_IDX };
		private SQLiteDatabase db;
		private String path;
		private String mapName;
		private CallMe callMe;		
		private MapaRaiz mr;
	    /**
	     * Holds the per-layer XML fragments that writeMainOtrk2File embeds; nothing in this class
	     * clears it.
	     */
	    private StringBuilder otrk2MapsContent;
		private AppStatus status;
		
		public MapasCreator () {
			otrk2MapsContent = new StringBuilder();
			status=AppStatus.getInstance();
		}
		
		
	/**
	 * Errors from closing the downloader are ignored, including when mr was never set, and db is
	 * left null either way.
	 */
	public void close () {
		try {
			mr.getDownloader().closeSource();
		} catch (Exception e) {}
		if (db != null) 
			try {
				db.close ();
			} catch (Exception e) {		
			}
			db = null; 
	}
	
	/**
	 * File.delete removes a directory only when it is empty, so the folder goes only if nothing
	 * else remains in it; all errors are ignored.
	 */
	public void deleteBD () {
		try {
			File calibrationFile=new File(path,mapName+ORUXMAPS_EXT);
			if (calibrationFile.exists()) calibrationFile.delete();
			File databaseFile=new File(path,DATABASE_FILENAME);
			if (databaseFile.exists()) databaseFile.delete();
			File folder=new File(path);
			if (folder.exists()) folder.delete();
		} catch (Exception e) {}
	}
	
	/**
	 * Returns false when status is null, the folder cannot be made on a fresh start, or the
	 * database cannot be opened; otherwise true, even for an empty list. The downloader and layer
	 * lookups use the first entry's MapaRaiz.
	 */
	public boolean beginDown(ArrayList<TileDown> capas, String pathMapa, String nombre, CallMe llamame, boolean continua) {		

		callMe=llamame;
		mapName=nombre;	
		// open() joins path and the database name with no separator, so pathMapa is expected to
		// end with one.
		path=pathMapa;
		if (status==null) return false;	
		if (capas.size()>0) {
			mr=capas.get(0).mr;
			File path=new File(pathMapa);
			
			if (!continua) {
				// mkdir makes only the last directory and fails if it already exists, which stops
				// a fresh start over an existing folder.
				if (! path.mkdir())
					return false;
				for (TileDown td:capas)
					otrk2MapsContent.append(prepareOtrk2File(td));
				writeMainOtrk2File(nombre);
		
			}
			// The downloader is created on first use, and the cast below expects the factory to
			// return a MapDownloaderUrl.
			if (mr.getDownloader()==null)
				mr.setDownloader(MapDownloaderFactory.getInstance(mr));
						

			MapDownloaderUrl md=(MapDownloaderUrl) mr.getDownloader();
			md.openSource(status.directorioMapas);
			try {
				open();
			} catch (Exception e) {				
				return false;
			}
			ArrayList<TileCaller> tiles = new ArrayList<TileCaller>();
			for (TileDown td:capas)
			for (int i=td.xMin;i<=td.xMax;i++) {
				for (int j=td.yMin;j<=td.yMax;j++){
					// When continuing, tiles already in the database are reported OK at once
					// without downloading, so the caller still gets one result per tile.
					if (continua && existe(i-td.xMin, j-td.yMin, mr.capasMapa[td.capa].nivelCapa))
						callMe.descargada(CallMe.RESULTADO.OK);
					else {
						TileCaller tileCaller=new TileCaller(new Tile(mr.capasMapa[td.capa],i,j,mr.capasMapa[td.capa].nivelCapa, td.xMin,td.yMin)) {						
							@Override
							public void callMe(Tile tile) {
								MapasCreator.this.callMe(tile);
							}
						};
						tiles.add(tileCaller);
					}
				}
			}
			md.getImageByteAsync(tiles);		
		
		}
		return true;
	}
	
	/**
	 * Builds a clause such as "x=3 AND y=5 AND z=12"; returns false when db is not open or the
	 * query fails.
	 */
	public boolean existe (int x, int y, int z) {
		boolean res=false;
		Cursor result = null;
		if (db!=null) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);
			try {
				result = db.query(DATABASE_TABLE_MAPS, consultaExiste,
						sb.toString(), null, null, null, null);
				int count = result.getCount();
				if (count > 0) res=true;
			}
			catch (Exception e) {return res;}
			finally {
				if (result != null) result.close();
			}
		}		
		return res;
	}

    public static abstract class CallMe {
        public enum RESULTADO {OK, FAIL};
        public abstract void descargada(RESULTADO estado);    
    }
    
    /**
     * Null or empty image bytes give FAIL. A failed insert, such as a duplicate key, also gives
     * FAIL; otherwise the row is stored with coordinates relative to the range start and OK is
     * sent.
     */
    private void callMe(Tile tile)  { 	
			if (tile.imageBytes != null && tile.imageBytes.length>0) 
			{
				try {					
                    ContentValues newTaskValues = new ContentValues();
                    newTaskValues.put(KEY_IDX, tile.x-tile.xSource);
                    newTaskValues.put(KEY_IDY, tile.y-tile.ySource);
                    newTaskValues.put(KEY_IDZ, tile.z);
                    newTaskValues.put(KEY_IMAGE, tile.imageBytes);                   
                    db.insertOrThrow(DATABASE_TABLE_MAPS, null, newTaskValues);
				}
				catch (Throwable e) {				
					callMe.descargada(CallMe.RESULTADO.FAIL);
					return;
				}									
				callMe.descargada(CallMe.RESULTADO.OK);				
			}
			else 
				callMe.descargada(CallMe.RESULTADO.FAIL);				
	}
    
	/**
	 * Creates the table and index if missing; on failure it closes the database and throws a new
	 * SQLiteException without the original message.
	 */
	public void open() throws SQLiteException {
		try {
			db = SQLiteDatabase.openOrCreateDatabase(path + DATABASE_FILENAME, null);
			db.execSQL(TABLE_TILES_DDL);
			db.execSQL(INDEX_DDL);				
		} catch (SQLiteException e) {
			if (db != null) db.close();
			db = null;
			throw new SQLiteException();
		} 
	}
	
	/**
	 * TILE_SIZE is the side in pixels of each downloaded tile and each image chunk.
	 */
	protected static final String ORUXMAPS_EXT=".otrk2.xml";protected static final int TILE_SIZE = 256;
	/**
	 * The main file declares version 3.0 and nests each layer's MapCalibration inside an outer one
	 * with layerLevel 0, the layout MapaReader.extraeV3 reads.
	 */
	protected String calVersionCode="3.0";
	
	/**
	 * I/O errors are swallowed, so a failed write leaves a partial or missing file and beginDown
	 * still continues.
	 */
	private void writeMainOtrk2File(String name) {
		File otrk2 = new File(path, name + ORUXMAPS_EXT);
		FileOutputStream otrk2FileStream=null;		
		try {
			otrk2FileStream = new FileOutputStream(otrk2);
			OutputStreamWriter writer = new OutputStreamWriter(otrk2FileStream, "UTF8");
			// Write main .otrk2.xml file
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.append("<OruxTracker xmlns=\"http://maps-maker.example/app/res/calibration\"\n");
			writer.append(" versionCode=\"" + calVersionCode + "\">\n");
			writer.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n");
			writer.append("<MapName><![CDATA[" + name + "]]></MapName>\n");
			// Write subfiles
			writer.append(otrk2MapsContent.toString());
			// Close tag
			writer.append("</MapCalibration>\n");
			writer.append("</OruxTracker>\n");
			writer.flush();
		} catch (IOException e) {
		} finally {
			try {
				if (otrk2FileStream != null) otrk2FileStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Builds one layer's calibration fragment. The tile range's outer edges are converted through
	 * the layer's traductor: pixel (xMin*256, yMin*256) gives maxLat and minLon, and
	 * ((xMax+1)*256, (yMax+1)*256) gives minLat and maxLon.
	 */
	protected String prepareOtrk2File(TileDown mp) {

		double latlon[] = new double[2];
		latlon[0]=0; latlon[1]=0;
		StringBuilder mapWriter = new StringBuilder();
		mp.mr.capasMapa[mp.capa].traductor.XYToLatLon(mp.xMin * TILE_SIZE,	mp.yMin * TILE_SIZE, latlon);
		double longitudeMin = latlon[1];
		double latitudeMax = latlon[0];
		mp.mr.capasMapa[mp.capa].traductor.XYToLatLon((mp.xMax + 1) * TILE_SIZE,	(mp.yMax + 1) * TILE_SIZE, latlon);
		double longitudeMax = latlon[1];
		double latitudeMin = latlon[0];
		
	    mapWriter.append("<OruxTracker  versionCode=\"2.1\">\n");
	    mapWriter.append("<MapCalibration layers=\"false\"" + " layerLevel=\""+mp.mr.capasMapa[mp.capa].nivelCapa+"\">\n");
	    mapWriter.append("<MapName><![CDATA[" + mapName + "]]></MapName>\n");

	    String mapFileName=mapName;
		// The ampersand is escaped first so the entities added after it are not escaped again.
		mapFileName = mapFileName.replaceAll("&", "&amp;"); 
		mapFileName = mapFileName.replaceAll("<", "&lt;");
		mapFileName = mapFileName.replaceAll(">", "&gt;");
		mapFileName = mapFileName.replaceAll("\"", "&quot;");
		mapFileName = mapFileName.replaceAll("'", "&apos;");

		// For xMin 10 and xMax 12 this is 3*256 = 768 pixels, and numXimg below rounds up to 3
		// chunks.
		int mapWidth = (mp.xMax - mp.xMin + 1) * TILE_SIZE;
		int mapHeight = (mp.yMax - mp.yMin + 1) * TILE_SIZE;

		// number of images to download
		int numXimg = (mapWidth + TILE_SIZE - 1)/TILE_SIZE;
		int numYimg = (mapHeight + TILE_SIZE - 1)/TILE_SIZE;
		
		mapWriter.append("<MapChunks xMax=\"" + numXimg + "\" yMax=\"" + numYimg + "\"");
		mapWriter.append(" datum=\"" + "WGS84" + "\"");
		mapWriter.append(" projection=\"" + "Mercator" + "\"" + " img_height=\"" + TILE_SIZE + "\"");
		mapWriter.append(" img_width=\"" + TILE_SIZE + "\"");
		mapWriter.append(" file_name=\""+mapFileName+"\" />\n");

		mapWriter.append("<MapDimensions height=\"" + mapHeight + "\" width=\"" + mapWidth + "\" />\n");
		mapWriter.append("<MapBounds minLat=\"" + latitudeMin + "\" maxLat=\"" + latitudeMax + "\" minLon=\"" + longitudeMin + "\" maxLon=\"" + longitudeMax + "\" />\n");

		mapWriter.append("<CalibrationPoints>\n");
		// Locale.ENGLISH keeps a dot as the decimal separator; points carry six decimals, while
		// MapBounds above prints full double precision.
		String cb="<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n";
		mapWriter.append(String.format(Locale.ENGLISH, cb, "TL", longitudeMin, latitudeMax));
		mapWriter.append(String.format(Locale.ENGLISH, cb, "BR", longitudeMax, latitudeMin));
		mapWriter.append(String.format(Locale.ENGLISH, cb, "TR", longitudeMax, latitudeMax));
		mapWriter.append(String.format(Locale.ENGLISH, cb, "BL", longitudeMin, latitudeMin));
		mapWriter.append("</CalibrationPoints>\n");

		mapWriter.append("</MapCalibration>\n");
		mapWriter.append("</OruxTracker>\n");
		return mapWriter.toString();
	}

	
	/**
	 * One layer index of mr and an inclusive rectangle of tile numbers to download for it.
	 */
	public static class TileDown {
		public TileDown (MapaRaiz mr, int capa, int xMin,int yMin,int xMax,int yMax) {
			this.mr=mr;this.capa=capa;this.xMax=xMax;this.xMin=xMin;this.yMax=yMax;this.yMin=yMin;
		}
		public MapaRaiz mr;
		public int capa;
		public int xMin;
		public int yMin;
		public int xMax;
		public int yMax;
	}
	
			
}
