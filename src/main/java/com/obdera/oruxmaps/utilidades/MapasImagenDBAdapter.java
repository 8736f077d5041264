/*
 * Reads map tile images from an SQLite file named OruxMapsImages.db in the directory given as
 * path, each tile keyed by x, y and z. Callers must call open before existe or getImagen; until
 * then, or after close, both return false or null without querying. existe reports whether a
 * matching row exists, and getImagen decodes the first matching row's image blob into a Bitmap.
 */
package com.obdera.oruxmaps.utilidades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MapasImagenDBAdapter {
	
	/**
	 * Appended straight onto path, so path must end with a separator.
	 */
	private static final String DATABASE_NAME="OruxMapsImages.db";
	/**
	 * These fragments build a where clause such as x=3 AND y=5 AND z=12 from int values.
	 */
	private static final String KEY_X="x=";
	private static final String KEY_Y=" AND y=";
	private static final String KEY_Z=" AND z=";
	private static final String DATABASE_TABLE_MAPS="tiles";
	private static final String[] consultaExiste={"x"};
	private static final String[] consultaXYZS={"image"};
	
	private SQLiteDatabase db;
	private String path;	
	
	public MapasImagenDBAdapter(String path){
		this.path=path;
	}
	
	public void close(){
		if (db!=null){
			try{
				db.close();
			} catch (SQLiteException e1){}
			db=null;
		}
	}
	
	/**
	 * Flag 1 is the read-only open mode; if opening throws, db keeps its previous value.
	 */
	public void open() throws SQLiteException{
		// open the file as sqlite3
		db=SQLiteDatabase.openDatabase(path+DATABASE_NAME, null, 1);
	}
	
	/**
	 * <p>Comprobar si existe la imagen
	 */
	public boolean existe(int x, int y, int z){
		boolean res = false;
		Cursor result=null;
		if (db!=null){
			StringBuilder sb = new StringBuilder(64);
			sb.append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);

			try{
				// Only column x is fetched because only the row count matters.
				result = db.query(DATABASE_TABLE_MAPS, consultaExiste, sb.toString(),null, null,null, null);
				int count=result.getCount();
				if ( count > 0){
					res = true;
				}
			} catch (Exception e) {
			} finally{
				if (result!=null) try{ result.close(); }catch (Exception e){ }
			}
		}
		return res;
	}
	
	public Bitmap getImagen(int x, int y, int z){
		Bitmap bmp = null;
		Cursor result = null;
		if (db != null) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z)
					.append(z);
			try {
				result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, sb
						.toString(), null, null, null, null);
				int count = result.getCount();
				if (count > 0) {
					// Only the first matching row is read; any exception, such as a null blob,
					// leaves bmp null.
					result.moveToNext();
					byte[] bm = result.getBlob(0);
					bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
				}
			} catch (Exception e) {
			} finally {
				if (result != null)
					try {
						result.close();
					} catch (Exception e) {
					}
			}
		}
		return bmp;
	}
}
