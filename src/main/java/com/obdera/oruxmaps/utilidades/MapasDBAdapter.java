/*
 * Stores map records and their layers in a SQLite database with three tables: maps, layers and
 * inactivos, which holds directory names to exclude. insertMap writes one maps row and then one
 * layers row per layer inside a transaction, and getMapa reads a map back, rebuilds its layers and
 * derives each layer's bounding box. getAllMapas builds on getMapa, calling it once per maps row.
 * open() must run before any other instance method, because db is set only there. The
 * inactive-directory set is held in a static field shared by every instance and is loaded from
 * inactivos the first time it is asked for.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import java.util.ArrayList;
import java.util.HashSet;

public class MapasDBAdapter {
	
    /**
     * Column names used in ContentValues and query projections; each string must match the
     * spelling in the create statements below, or inserts and queries name a column that does not
     * exist.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_MAPNAME = "mapname";
    public static final String KEY_MAPVERSION = "mapverion";
    public static final String KEY_MAPLAYERS = "maplayers";
    public static final String KEY_MAPLAYERSFIRST = "maplayersfirst";
    public static final String KEY_MAPDIR = "mapdir";
    public static final String KEY_MAPDATUMORI = "mapdatumori";
    public static final String KEY_MAPPROJ = "mapproj";
    public static final String KEY_MAPPROJPARAM = "maprojparam";
    public static final String KEY_MAPEXTIMG = "extimg";
    
    public static final String KEY_LAYERMAP = "layermap";
    
    public static final String KEY_LAYERTLLAT = "layertllat";
    public static final String KEY_LAYERTLLON = "layertllon";
    public static final String KEY_LAYERBRLAT = "layerbrlat";
    public static final String KEY_LAYERBRLON = "layerbrlon";
    public static final String KEY_LAYERTRLAT = "layertrlat";
    public static final String KEY_LAYERTRLON = "layertrlon";
    public static final String KEY_LAYERBLLAT = "layerbllat";
    public static final String KEY_LAYERBLLON = "layerbllon";
    
    public static final String KEY_LAYERWIDTH = "layerwidth";
    public static final String KEY_LAYERHEIGHT = "layerheight";
    public static final String KEY_LAYERIMGWIDTH = "layerimgwidth";
    public static final String KEY_LAYERIMGHEIGHT = "layerimgheight";
    public static final String KEY_LAYERXMAX = "layerxmax";
    public static final String KEY_LAYERYMAX = "layerymax";
    
    public static final String KEY_LAYERFILENAME = "layerfilename";
    public static final String KEY_LAYERFILEDIR = "layerfiledir";
    
    public static final String KEY_LAYERLEVEL = "layerlevel";
    public static final String KEY_LAYERNAME = "layername";

    /**
     * Cursor positions in getMapa's maps projection, where position 0 is _id; they follow the
     * order of that projection array, so reordering the array breaks every read in getMapa.
     */
    public static final int COL_MAPNAME = 1;
    public static final int COL_MAPVERSION = 2;
    public static final int COL_MAPLAYERS = 3;
    public static final int COL_MAPLAYERSFIRST = 4;
    public static final int COL_MAPDIR = 5;
    public static final int COL_MAPDATUMORI = 6;
    public static final int COL_MAPPROJ = 7;
    public static final int COL_MAPPROJPARAM = 8;
    public static final int COL_MAPEXTIMG = 9;
    
    
    /**
     * Cursor positions in getMapa's layers projection, where position 0 is _id; they must stay
     * aligned with that array's order.
     */
    public static final int COL_LAYERMAP = 1;
    
    public static final int COL_LAYERTLLAT = 2;
    public static final int COL_LAYERTLLON = 3;
    public static final int COL_LAYERBRLAT = 4;
    public static final int COL_LAYERBRLON = 5;
    public static final int COL_LAYERTRLAT = 6;
    public static final int COL_LAYERTRLON = 7;
    public static final int COL_LAYERBLLAT = 8;
    public static final int COL_LAYERBLLON = 9;
    
    public static final int COL_LAYERWIDTH = 10;
    public static final int COL_LAYERHEIGHT = 11;
    public static final int COL_LAYERIMGWIDTH = 12;
    public static final int COL_LAYERIMGHEIGHT = 13;
    public static final int COL_LAYERXMAX = 14;
    public static final int COL_LAYERYMAX = 15;
    
    public static final int COL_LAYERFILENAME = 16;
    public static final int COL_LAYERFILEDIR = 17;
    
    public static final int COL_LAYERLEVEL = 18;
    public static final int COL_LAYERNAME = 19;

    private static final String DATABASE_TABLE_MAPS = "maps";
    private static final String DATABASE_TABLE_LAYERS = "layers";
    private static final String DATABASE_TABLE_INAC = "inactivos";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates all three tables and loses stored maps and the inactive list.
     */
    private static final int DATABASE_VERSION = 4; 
    private static final String DATABASE_NAME = "oruxmapsmaps.db";
    private static final String DATABASE_CREATEMAPS =
		"create table maps (_id integer primary key autoincrement, "    		
				+ "mapname text, "
                + "mapverion text, maplayers integer, maplayersfirst integer,"
                + " mapdir text, mapdatumori text, mapproj text, maprojparam text,"
                + " extimg text "+
                ");";
    /**
     * layermap holds the _id of the owning maps row; there is no foreign key, so removeMap deletes
     * a map's layers itself.
     */
    private static final String DATABASE_CREATELAYERS =
		"create table layers (_id integer primary key autoincrement, "    		
				+ "layermap integer, "
				+ "layertllat real, layertllon real, layerbrlat real, layerbrlon real, layertrlat real, layertrlon real, layerbllat real, layerbllon real, "
	            + "layerwidth integer, layerheight integer, layerimgwidth integer, layerimgheight integer, layerxmax integer, layerymax integer, "
	            + "layerfilename text, layerfiledir text, "
	            + "layerlevel integer, layername text "
                + ");";
    private static final String DATABASE_CREATEINAC =
		"create table inactivos (_id integer primary key autoincrement, "    		
				+ "mapname text "+ ");";
    
    
    private OruxMapsDBOpenHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Static cache shared by all adapters; it is filled once from the inactivos table, and after
     * that only anyadeDirInactivo and eliminaDirInactivo keep it matched to the table.
     */
    private static HashSet<String> dirInactivos;
    
    /**
     * Only builds the helper; no database connection exists until open() is called.
     */
    public MapasDBAdapter(Context _context) {		
        dbHelper = new OruxMapsDBOpenHelper(_context, 
        		DATABASE_NAME, null,  
                        DATABASE_VERSION);
    }
    
    
    /** An adapter on the application's maps database. */
    public static MapasDBAdapter getMapasDBAdapter() {
        return new MapasDBAdapter(AppStatus.getInstance());
    }

    /**
     * Throws NullPointerException if open() was never called, since db is assigned only there.
     */
    public void close() { 
        db.close();
    } 

    /**
     * Falls back to a read-only connection when the writable one fails; inserts and deletes then
     * fail later. The read-only attempt can itself throw SQLiteException to the caller.
     */
    public void open() throws SQLiteException {
      try {
        db = dbHelper.getWritableDatabase();
      } catch (SQLiteException ex) {
        db = dbHelper.getReadableDatabase();
      }
      
    }
    
    /**
     * Loads the cache on first use only; column 1 of the cursor is mapname, and duplicate rows in
     * the table collapse into one set entry.
     */
    public HashSet<String> getDirInactivos(){
    	if (dirInactivos==null) {
	    	dirInactivos = new HashSet<String>(); 
	    	Cursor c = db.query(DATABASE_TABLE_INAC, 
		    		new String[] {KEY_ID, KEY_MAPNAME}, null, 
		    		null, null, null, null);
			int cont = c.getCount();
			for (int i=0;i<cont;i++){
				c.moveToNext();
				dirInactivos.add(c.getString(1));
			}
			c.close();	
    	}
    	return dirInactivos;
    }
    
    /**
     * Adds the name to the cache and inserts a row with no uniqueness check, so adding the same
     * name twice stores two rows. It then deletes every map whose mapdir starts with the name.
     * This is a plain prefix test: "/maps/a" also removes maps under "/maps/ab".
     */
    public void anyadeDirInactivo(String nuevos){
    	//añade el directorio a la lista
    	getDirInactivos().add(nuevos);    	
    	//insertarlo en BBDD
    	ContentValues newTaskValues = new ContentValues();
		newTaskValues.clear();
		newTaskValues.put(KEY_MAPNAME, nuevos );
			
		db.insert(DATABASE_TABLE_INAC, null, newTaskValues);
		// eliminar mapas de ese diredctorio
		Cursor c  = db.query(DATABASE_TABLE_MAPS, new String[] {KEY_ID, KEY_MAPDIR}, null, null, null, null, null);
		int cont = 0;
		if (c!=null) cont = c.getCount();
		 
		for (int i=0;i<cont;i++){
			c.moveToNext();
			String dir = c.getString(1);
			// Maps with a null mapdir are never removed by this loop.
			if (dir!=null)
				if (dir.startsWith(nuevos)) this.removeMap(c.getLong(0));
		} 
		if (c!=null) c.close();
        	 
    }
    
    /**
     * Uses the static field directly, so getDirInactivos or anyadeDirInactivo must have run first
     * or this throws NullPointerException. The delete removes every row with that name, including
     * duplicates.
     */
    public void eliminaDirInactivo(String nuevos){
    	//Elimina el directorio de la lista
    	dirInactivos.remove(nuevos);
    	//eliminarlo de BBDD
    	db.delete(DATABASE_TABLE_INAC, KEY_MAPNAME+"=?", new String[] {String.valueOf(nuevos)});
    }
    
    
    /**
     * Returns the new maps _id. If any insert throws, endTransaction runs without
     * setTransactionSuccessful and the whole map, layers included, is rolled back. Each layer's
     * puntos must hold at least four points in the order top-left, bottom-right, top-right,
     * bottom-left. The layer file name, file directory and name columns are not written here, so
     * they stay null.
     */
    public long insertMap(MapaRaiz _mapa) {
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.put(KEY_MAPNAME, _mapa.mapName );
		newTaskValues.put(KEY_MAPVERSION, _mapa.calVersion );
		// Stored as 1 or 0; getMapa reads any nonzero value back as true.
		if (_mapa.tieneCapas)
			newTaskValues.put(KEY_MAPLAYERS, 1 );
		else
			newTaskValues.put(KEY_MAPLAYERS, 0 );
		newTaskValues.put(KEY_MAPLAYERSFIRST, _mapa.capaInicio );
		newTaskValues.put(KEY_MAPDIR, _mapa.dirMap );
		newTaskValues.put(KEY_MAPDATUMORI, _mapa.datum );
		newTaskValues.put(KEY_MAPPROJ, _mapa.projection );
		newTaskValues.put(KEY_MAPPROJPARAM, _mapa.projectionData );
		newTaskValues.put(KEY_MAPEXTIMG, _mapa.extensionFicheroImagen );		
		db.beginTransaction();
		try {
			// The new row's _id is written into every layer row's layermap to link the layers to
			// this map.
			long map = db.insert(DATABASE_TABLE_MAPS, null, newTaskValues);
			for (int i=0;i<_mapa.capasMapa.length;i++) {
				// Reuses the same ContentValues object; clearing it keeps the map columns from
				// being sent into the layers insert.
				newTaskValues.clear();
				newTaskValues.put(KEY_LAYERMAP, map);				
				
				newTaskValues.put(KEY_LAYERTLLAT,  _mapa.capasMapa[i].puntos[0].lat );
				newTaskValues.put(KEY_LAYERTLLON,  _mapa.capasMapa[i].puntos[0].lon );
				newTaskValues.put(KEY_LAYERBRLAT,  _mapa.capasMapa[i].puntos[1].lat );
				newTaskValues.put(KEY_LAYERBRLON,  _mapa.capasMapa[i].puntos[1].lon );
				newTaskValues.put(KEY_LAYERTRLAT,  _mapa.capasMapa[i].puntos[2].lat );
				newTaskValues.put(KEY_LAYERTRLON,  _mapa.capasMapa[i].puntos[2].lon );
				newTaskValues.put(KEY_LAYERBLLAT,  _mapa.capasMapa[i].puntos[3].lat );
				newTaskValues.put(KEY_LAYERBLLON,  _mapa.capasMapa[i].puntos[3].lon );
				newTaskValues.put(KEY_LAYERWIDTH,  _mapa.capasMapa[i].anchoPuntosCalibracion );
				newTaskValues.put(KEY_LAYERHEIGHT,  _mapa.capasMapa[i].altoPuntosCalibracion );
				newTaskValues.put(KEY_LAYERIMGWIDTH,  _mapa.capasMapa[i].anchoImagen );
				newTaskValues.put(KEY_LAYERIMGHEIGHT,  _mapa.capasMapa[i].altoImagen );
				newTaskValues.put(KEY_LAYERXMAX,  _mapa.capasMapa[i].numeroImagenesX );
				newTaskValues.put(KEY_LAYERYMAX,  _mapa.capasMapa[i].numeroImagenesY );
				newTaskValues.put(KEY_LAYERLEVEL,  _mapa.capasMapa[i].nivelCapa );
				

				db.insert(DATABASE_TABLE_LAYERS, null, newTaskValues);
			}
			// Marks the transaction for commit; the return value is computed before the finally
			// block ends the transaction.
			db.setTransactionSuccessful();			
			return map;
		} finally {			
			db.endTransaction();
		}		
    }

    /**
     * Deletes the layers first and then the map row. Returns true only if a maps row was deleted;
     * layer deletions do not affect the result.
     */
    public boolean removeMap(long _rowIndex) {
    	db.delete(DATABASE_TABLE_LAYERS, KEY_LAYERMAP+"="+_rowIndex, null);
        return db.delete(DATABASE_TABLE_MAPS, KEY_ID + "=" + _rowIndex, null) 
        > 0;
    }
    
    /**
     * The result reflects only the layers delete: if there are maps but no layers, the maps are
     * still removed but false is returned.
     */
    public boolean removeAllMap() {
    	db.delete(DATABASE_TABLE_MAPS, null, null);
        return db.delete(DATABASE_TABLE_LAYERS, null, null) 
        > 0;
    }
    
    /**
     * Appends to dest and returns that same list, issuing one getMapa call, and so two queries,
     * per map. Maps that come back with zero layers are skipped.
     */
    public ArrayList<MapaRaiz> getAllMapas(ArrayList<MapaRaiz> dest) {
    	Cursor c = db.query(DATABASE_TABLE_MAPS, new String[] {KEY_ID}, null, null, null, null, null);
		int cont = c.getCount();
		for (int i=0;i<cont;i++) {
			c.moveToNext();
			MapaRaiz mr = getMapa(c.getLong(0));
			if (mr!=null && mr.capasMapa!=null && mr.capasMapa.length>0) {
				dest.add(mr);			
			}
		}
		c.close();
		return dest;
    }

    /**
     * Returns null when no maps row has this _id. Layers are taken in whatever order the cursor
     * yields them, since the query has no ORDER BY.
     */
    public MapaRaiz getMapa(long _id) {
        MapaRaiz mapa = new MapaRaiz();
        Cursor result =
            db.query(true, DATABASE_TABLE_MAPS, 
            		new String[] {
            		/*0*/KEY_ID, 
            		/*1*/KEY_MAPNAME, KEY_MAPVERSION, KEY_MAPLAYERS, KEY_MAPLAYERSFIRST, 
            		/*5*/KEY_MAPDIR, KEY_MAPDATUMORI, KEY_MAPPROJ, KEY_MAPPROJPARAM,
            		/*9*/KEY_MAPEXTIMG, 
                    }, 
                    KEY_ID + "=" + _id, null,
                    null, null, null, null);
        if ((result.getCount() > 0)){
        	result.moveToNext();  
        	mapa.calVersion = result.getString(COL_MAPVERSION);  	
        	mapa.id = _id;
        	mapa.datum = result.getString(COL_MAPDATUMORI);
        	mapa.dirMap = result.getString(COL_MAPDIR);
        	mapa.mapName = result.getString(COL_MAPNAME);
        	mapa.projection = result.getString(COL_MAPPROJ);
        	mapa.projectionData = result.getString(COL_MAPPROJPARAM);
        	mapa.tieneCapas = (result.getInt(COL_MAPLAYERS)==0)?false:true;        	
        	mapa.capaInicio = result.getInt(COL_MAPLAYERSFIRST);
        	mapa.extensionFicheroImagen = result.getString(COL_MAPEXTIMG);
        	
        	// result.getLong(0) is the map's _id, so this selects the layers whose layermap equals
        	// _id.
        	Cursor layerResult = db.query(true, DATABASE_TABLE_LAYERS, new String[] {
            		KEY_ID, 
            		/*1*/KEY_LAYERMAP, KEY_LAYERTLLAT, KEY_LAYERTLLON, KEY_LAYERBRLAT, 
            		/*5*/KEY_LAYERBRLON, KEY_LAYERTRLAT, KEY_LAYERTRLON, KEY_LAYERBLLAT, KEY_LAYERBLLON, 
            		/*10*/KEY_LAYERWIDTH, KEY_LAYERHEIGHT, KEY_LAYERIMGWIDTH, KEY_LAYERIMGHEIGHT, KEY_LAYERXMAX, 
            		/*15*/KEY_LAYERYMAX, KEY_LAYERFILENAME, KEY_LAYERFILEDIR, KEY_LAYERLEVEL, KEY_LAYERNAME}, 
                    KEY_LAYERMAP + "=" + result.getLong(0), null,
                    null, null, null, null);
        	int cont = layerResult.getCount();
        	mapa.capasMapa = new Mapa[cont];
        	for (int i=0;i<cont;i++){
        		layerResult.moveToNext();  
        		mapa.capasMapa[i] = new Mapa();
        		mapa.capasMapa[i].altoImagen = layerResult.getInt(COL_LAYERIMGHEIGHT);
        		mapa.capasMapa[i].altoPuntosCalibracion = layerResult.getInt(COL_LAYERHEIGHT);
        		mapa.capasMapa[i].anchoImagen = layerResult.getInt(COL_LAYERIMGWIDTH);
        		mapa.capasMapa[i].anchoPuntosCalibracion = layerResult.getInt(COL_LAYERWIDTH);
        		mapa.capasMapa[i].nivelCapa = layerResult.getInt(COL_LAYERLEVEL);
        		mapa.capasMapa[i].numeroImagenesX = layerResult.getInt(COL_LAYERXMAX); 
        		mapa.capasMapa[i].numeroImagenesY = layerResult.getInt(COL_LAYERYMAX);
        		// Writes into slots 0 to 3 of puntos, so the array that Mapa provides must already
        		// have at least four entries.
        		mapa.capasMapa[i].puntos[0] = new PuntoMapa();
        		mapa.capasMapa[i].puntos[1] = new PuntoMapa();
        		mapa.capasMapa[i].puntos[2] = new PuntoMapa();
        		mapa.capasMapa[i].puntos[3] = new PuntoMapa();
        		mapa.capasMapa[i].puntos[0].lat = layerResult.getDouble(COL_LAYERTLLAT);
        		mapa.capasMapa[i].puntos[0].lon = layerResult.getDouble(COL_LAYERTLLON);
        		mapa.capasMapa[i].puntos[1].lat = layerResult.getDouble(COL_LAYERBRLAT);
        		mapa.capasMapa[i].puntos[1].lon = layerResult.getDouble(COL_LAYERBRLON);        		
        		mapa.capasMapa[i].puntos[2].lat = layerResult.getDouble(COL_LAYERTRLAT);
        		mapa.capasMapa[i].puntos[2].lon = layerResult.getDouble(COL_LAYERTRLON);
        		mapa.capasMapa[i].puntos[3].lat = layerResult.getDouble(COL_LAYERBLLAT);
        		// The lines that follow fill limites with the bounding box. [0] is the smaller
        		// latitude of the bottom-right and bottom-left points, [1] the larger latitude of
        		// the top-left and top-right points, [2] the smaller longitude of the top-left and
        		// bottom-left points, and [3] the larger longitude of the bottom-right and
        		// top-right points. For example, a top-left latitude of 43.5 and a top-right
        		// latitude of 43.6 give limites[1] = 43.6.
        		mapa.capasMapa[i].puntos[3].lon = layerResult.getDouble(COL_LAYERBLLON);
    			//limites
    			mapa.capasMapa[i].limites[0] = (mapa.capasMapa[i].puntos[1].lat<mapa.capasMapa[i].puntos[3].lat)?
    					mapa.capasMapa[i].puntos[1].lat:mapa.capasMapa[i].puntos[3].lat;
    			mapa.capasMapa[i].limites[1] = (mapa.capasMapa[i].puntos[0].lat>mapa.capasMapa[i].puntos[2].lat)?
    					mapa.capasMapa[i].puntos[0].lat:mapa.capasMapa[i].puntos[2].lat;
    			mapa.capasMapa[i].limites[2] = (mapa.capasMapa[i].puntos[0].lon<mapa.capasMapa[i].puntos[3].lon)?
    					mapa.capasMapa[i].puntos[0].lon:mapa.capasMapa[i].puntos[3].lon;
    			mapa.capasMapa[i].limites[3] = (mapa.capasMapa[i].puntos[1].lon>mapa.capasMapa[i].puntos[2].lon)?
    					mapa.capasMapa[i].puntos[1].lon:mapa.capasMapa[i].puntos[2].lon;

        	}
        	layerResult.close();
        }
        else {
            mapa = null;
        }
        result.close();
        return mapa;
    }

    /**
     * The WMS sources stored in the maps database (table wms, as the map-source database of the
     * app keeps them); throws SQLiteException when the database has no such table.
     */
    public ArrayList<MapaUrlManager2.Wms> getAllWms(ArrayList<MapaUrlManager2.Wms> dest) {
        // Columns are read by position in this projection; cache and down are true only when the
        // stored value is exactly 1, so a stored 2 reads as false.
        Cursor c = db.query("wms", new String[] { "_id", "name", "descr", "url", "maxz", "minz", "format", "srs",
                "cache", "down", "layers", "version", "maxtiles" }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                MapaUrlManager2.Wms w = new MapaUrlManager2.Wms();
                w.uid = c.getInt(0);
                w.name = c.getString(1);
                w.descr = c.getString(2);
                w.url = c.getString(3);
                w.maxz = c.getInt(4);
                w.minz = c.getInt(5);
                w.format = c.getString(6);
                w.srs = c.getString(7);
                w.cache = c.getInt(8) == 1;
                w.down = c.getInt(9) == 1;
                w.layers = c.getString(10);
                w.version = c.getString(11);
                w.maxTilesDay = c.getInt(12);
                dest.add(w);
            }
        } finally {
            c.close();
        }
        return dest;
    }

    /**
     * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when DATABASE_VERSION
     * exceeds the stored version.
     */
    private static class OruxMapsDBOpenHelper extends SQLiteOpenHelper {
        public OruxMapsDBOpenHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
          super(context, name, factory, version);          
        }

        // SQL Statement to create a new database.                
        
        @Override
        public void onCreate(SQLiteDatabase _db) {
        	_db.execSQL(DATABASE_CREATEMAPS);
        	_db.execSQL(DATABASE_CREATELAYERS); 
        	_db.execSQL(DATABASE_CREATEINAC); 
        	
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, 
                              int _newVersion) {
          // The upgrade does no migration: the tables are dropped and then recreated empty by
          // onCreate.
          Log.w("TaskDBAdapter", "Upgrading from version " + 
                               _oldVersion + " to " +
                               _newVersion + ", which will destroy all old data");

          // Drop the old table.
          _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAPS);
          _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LAYERS);
          _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_INAC);          
          // Create a new one.
          onCreate(_db);
        }
    }
    
}
