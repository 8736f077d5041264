/*
 * Caches map tile images as blobs in a SQLite file, keyed by (s, x, y, z) and carrying a "last"
 * number that resetDB uses to prune the oldest rows. The constructor picks the database directory,
 * searching parent directories for an existing file. open() opens that file, or creates it and
 * builds the tiles table. The read and delete methods return null or 0 rather than throwing when
 * db is not open or a query fails.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class MapasImagenCacheDBAdapter {
    private static final String KEY_IDS = "s";    
    private static final String KEY_IDX = "x";
    private static final String KEY_IDY = "y";
    private static final String KEY_IDZ = "z";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_LAST = "last";
    

    /**
     * The primary key (s, x, y, z) makes a second insert of the same tile fail, and insertTile's
     * insertOrThrow turns that failure into an exception.
     */
    private static final String TABLE_TILES_DDL = "CREATE TABLE IF NOT EXISTS tiles (s int, x int, y int, z int, last int, image blob, PRIMARY KEY (s,x,y,z))";
    private static final String INDEX_DDL = "CREATE INDEX IF NOT EXISTS IND on tiles (s,x,y,z)";
    
    public static final String DATABASE_NAME = "OruxMapsCacheImages.db";
    private static final String DATABASE_TABLE_MAPS = "tiles";

    /**
     * Fragments joined into a WHERE clause; with s=1, x=5, y=7, z=3 the getters build "s=1 AND x=5
     * AND y=7 AND z=3".
     */
    private static final String KEY_Z=" AND z=";
    private static final String KEY_X=" AND x=";
    private static final String KEY_Y=" AND y=";
    private static final String KEY_S="s=";
    private static final String[] consultaXYZS = {KEY_IMAGE};

    private SQLiteDatabase db;
    /**
     * Joined directly to DATABASE_NAME, so the path must end with a separator. When the file is
     * found in a parent, the constructor sets path with one; otherwise the caller's string is used
     * as given.
     */
    private String path; 
    public void close() { 
    	if (db!=null) {
    		db.close();
    		db=null; 
		}
    }
    
    public File getDBFile(){
    	return new File(path+DATABASE_NAME);
    }
    
    
    /**
     * Removes every tile of source s and returns the number of rows deleted, or 0 when db is null
     * or the delete fails, since the exception is swallowed.
     */
    public int deleteCache(int s){
    	int res=0;
    	try{
    		res = db.delete(DATABASE_TABLE_MAPS, KEY_S+s, null);
    	} catch(Exception e){}
    	return res;
	}
    
    /**
     * When the file is not at _path, each parent directory in turn is checked for the file, up to
     * the root. The first one found becomes path. If none is found, path stays as given and open()
     * creates the file there.
     */
    public MapasImagenCacheDBAdapter(String _path) {
    	this.path = _path;
    	
    	// compruebo si la BBDD existe, si no buscar un directorio padre que la tenga
		File f = new File(path, DATABASE_NAME);
		if (f != null && !f.exists()) {        			
			File padre = f.getParentFile();
			do {        				
				padre = f.getParentFile();
				if (padre != null) { // si no es nulo)
					f = new File(padre, DATABASE_NAME);
					if (f != null && f.exists()) {	
						this.path = padre.getAbsolutePath()+File.separator;        						
						break;	
					}
				}	
				f = padre;
			} while (padre != null);
		}
    }

    /**
     * Any SQLiteException on the read-write open leads to openOrCreateDatabase followed by
     * dropping and rebuilding the tiles table, so cached tiles in that file are discarded. If that
     * also fails, db is left null and a new SQLiteException is thrown.
     */
    public void open() throws SQLiteException {    	  
      try {
    	  if (db==null || !db.isOpen()){
    		  db = SQLiteDatabase.openDatabase(path+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    	  }        	 
      } catch (SQLiteException ex) {		      	  
		try {
			db = SQLiteDatabase.openOrCreateDatabase(path+DATABASE_NAME, null);   			
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_MAPS);        		
			db.execSQL(TABLE_TILES_DDL);
			db.execSQL(INDEX_DDL);
        	
        	
		} catch (SQLiteException e2) {
			db=null;
			throw new SQLiteException();
		}
      }      
    }
    
    /**
     * Returns the number of rows deleted; returns 0 without querying when db is null.
     */
    public int resetDB(long size, long dest){
    	int del = 0;
    	if (db != null) {
			try {
				Cursor result= db.query(DATABASE_TABLE_MAPS, 
		                new String[] { KEY_IDS, KEY_IDX, KEY_IDY, KEY_IDZ, KEY_LAST}, 
		                null, null, null, null, "last");
		        try {
		        int count = result.getCount();
		        // This is the number of oldest rows to drop. Example: count=1000, dest=600,
		        // size=1000 gives 1000-600 = 400. The value at position 400 (the 401st oldest) is
		        // read and every row with last <= it is deleted, which is 401 rows or more when
		        // values tie. If size is 0 or elim >= count, the exception is swallowed and 0 is
		        // returned.
		        int elim = (int) (count-count*dest/size);
		        result.moveToPosition(elim);
		        long lastEl = result.getLong(4);
		        del = db.delete(DATABASE_TABLE_MAPS, KEY_LAST+"<="+lastEl, null);
		        } finally {
		        result.close();
		        }
			} catch(Exception e){}; 
		}
    	return del; 
    }    
    
    /**
     * Returns true when the row is inserted; a duplicate key or any other insert error throws
     * instead of returning false.
     */
    public boolean insertTile(int s, int x, int y, int z, long last, byte image[]) throws SQLiteException { 		
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.put(KEY_IDS, s );
		newTaskValues.put(KEY_IDX, x );
		newTaskValues.put(KEY_IDY, y );
		newTaskValues.put(KEY_IDZ, z );
		newTaskValues.put(KEY_LAST, last );
		newTaskValues.put(KEY_IMAGE, image );

			return (db.insertOrThrow(DATABASE_TABLE_MAPS, null, newTaskValues) > -1);
		
    }
    
    /**
     * Returns null when db is null, no row matches or any exception occurs;
     * BitmapFactory.decodeByteArray also yields null for bytes it cannot decode.
     */
    public Bitmap getImagen(int s, int x, int y, int z){
    	Bitmap bmp = null;
    	if (db != null) {
    		String con = KEY_S+s+KEY_X+x+KEY_Y+y+KEY_Z+z;
    		try {
		        Cursor result =db.query(DATABASE_TABLE_MAPS, 
		                consultaXYZS, 
		                con, null,
		                null, null, null); 
		        int count = result.getCount();
		        if (count>0) {
		        	result.moveToNext();
		        	byte[] bm = result.getBlob(0);
		        	bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
		        }
		        result.close();
    		} catch(Exception e){}; 
    	}
    	return bmp;
    }
    /**
     * Same lookup as getImagen, but it returns the stored blob bytes without decoding them.
     */
    public byte[] getImagenByte(int s, int x, int y, int z){
    	byte[] bm=(byte[]) null;
    	if (db != null) {
    		String con = KEY_S+s+KEY_X+x+KEY_Y+y+KEY_Z+z;
    		try {
		        Cursor result =db.query(DATABASE_TABLE_MAPS, 
		                consultaXYZS, 
		                con, null,
		                null, null, null); 
		        int count = result.getCount();
		        if (count>0) {
		        	result.moveToNext();
		        	bm = result.getBlob(0);		        	
		        }
		        result.close();
    		} catch(Exception e){}; 
    	}
    	return bm;
    }
     
}
