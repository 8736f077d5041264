/*
 * Keeps a SQLite table of geodetic datum definitions and hands them out as Datum objects. The
 * helper fills the table from the datums.txt asset whenever it creates the database or upgrades
 * its version, dropping any previous rows. Callers must call open before getDatums and close when
 * done. getDatums returns null when the database could not be opened or the query failed.
 */
package com.obdera.oruxmaps.utilidades;

import unnamed.Ellipsoid3;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Datum;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DatumDBAdapter {

	private static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "Datum.db";
	private static final String DATABASE_TABLE_DATUMS = "datums";

	public static final String KEY_ID = "_id";
	private static final String KEY_DATUMNAME = "datum_name";
	private static final String KEY_DATUMREGION = "datum_reg";
	private static final String KEY_DATUMELLISPOID = "datum_ell";
	private static final String KEY_DX = "datum_dx";
	private static final String KEY_DY = "datum_dy";
	private static final String KEY_DZ = "datum_dz";
	private static final String KEY_RX = "datum_rx";
	private static final String KEY_RY = "datum_ry";
	private static final String KEY_RZ = "datum_rz";
	private static final String KEY_E = "datum_e";

	private static final String TABLE_TILES_DDL = 
			"CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_DATUMS 
			+ " (" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_DATUMNAME + " text, "
			+ KEY_DATUMREGION + " text, "
			+ KEY_DATUMELLISPOID + " text, "
			+ KEY_DX + " real, "
			+ KEY_DY + " real, "
			+ KEY_DZ + " real, "
			+ KEY_RX + " real, "
			+ KEY_RY + " real, "
			+ KEY_RZ + " real, "
			+ KEY_E + " real );";

	private SQLiteDatabase db;
	private OruxMapsDBOpenHelper dbHelper;

	public DatumDBAdapter() {
		dbHelper = new OruxMapsDBOpenHelper(AppStatus.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Swallows open failures, leaving db null so that getDatums then returns null.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Takes the target database as a parameter so that onCreate can use it before db is set. The
	 * ellipsoid is stored by name and rebuilt with Ellipsoid3.fromName on read.
	 */
	public boolean insertDatum(SQLiteDatabase db, Datum dat) throws SQLiteException {
		ContentValues newTaskValues = new ContentValues();

		newTaskValues.put(KEY_DATUMNAME, dat.datum);
		newTaskValues.put(KEY_DATUMREGION, dat.region);
		newTaskValues.put(KEY_DATUMELLISPOID, dat.ell.getName());
		newTaskValues.put(KEY_DX, dat.dX);
		newTaskValues.put(KEY_DY, dat.dY);
		newTaskValues.put(KEY_DZ, dat.dZ);
		newTaskValues.put(KEY_RX, dat.Rx);
		newTaskValues.put(KEY_RY, dat.Ry);
		newTaskValues.put(KEY_RZ, dat.Rz);
		newTaskValues.put(KEY_E, dat.e);

		return db.insertOrThrow(DATABASE_TABLE_DATUMS, null, newTaskValues) > -1;
	}

	/**
	 * Removes every row of the datum table and returns the number removed, or 0 on any failure.
	 */
	public int deleteTiles(int s, int x, int y, int z, int r) {
		int res = 0;
		try {
			res = db.delete(DATABASE_TABLE_DATUMS, null, null);
		} catch (Exception e) {
		}
		return res;
	}

	public Datum[] getDatums() {
		Datum[] bm = null;
		SQLiteDatabase db = this.db;
		try {
			if (db != null) {
				// Columns are read by position, with 0 being _id, so indices 1 to 10 must follow
				// the DDL order; reordering the DDL would put values in the wrong fields.
				Cursor result = this.db.query(DATABASE_TABLE_DATUMS, null, null, null, null, null, null);

				int count = result.getCount();
				bm = new Datum[count];
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						result.moveToNext();
						Datum d=new Datum();
						
						bm[i] = d;
						d.datum = result.getString(1);
						d.region =  result.getString(2);
						d.ell =  Ellipsoid3.fromName(result.getString(3));
						d.dX =  result.getDouble(4);
						d.dY =  result.getDouble(5);
						d.dZ = result.getDouble(6);
						d.Rx =  result.getDouble(7);
						d.Ry =  result.getDouble(8);
						d.Rz =  result.getDouble(9);
						d.e =  result.getDouble(10);
					}
				}
				result.close();
			}
		} catch (Exception e) {
		}
		return bm;
	}
	
	/**
	 * Reads pipe-separated lines of exactly ten fields, skipping lines that start with # and lines
	 * with any other field count. A read or parse error silently ends reading and keeps the datums
	 * parsed so far.
	 */
	private static Datum[] initDatums(Context ctx) {
		ArrayList <Datum>inputs=new ArrayList<Datum>();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(ctx.getAssets().open("datums.txt")));
			String line = input.readLine().trim();
			while (line != null) {
				if (!(line.startsWith("#"))) {
					Datum dt = new Datum();
					String[] valores = line.trim().split("\\|");
					
					if (valores.length == 10){
						dt.datum = valores[0];
						dt.region = valores[1];
						dt.ell = Ellipsoid3.fromName(valores[2]);
						dt.dX = Double.parseDouble(valores[3].trim());
						dt.dY = Double.parseDouble(valores[4].trim());
						dt.dZ = Double.parseDouble(valores[5].trim());
						// Rotations are given in arc-seconds and stored as radians, so 1 second
						// becomes about 4.85e-6; values read back from the table are therefore
						// already in radians.
						dt.Rx = Double.parseDouble(valores[6].trim())*Math.PI/3600/180;
						dt.Ry = Double.parseDouble(valores[7].trim())*Math.PI/3600/180;
						dt.Rz = Double.parseDouble(valores[8].trim())*Math.PI/3600/180;
						// The scale field is in parts per million, so 2.5 becomes 2.5e-6.
						dt.e = Double.parseDouble(valores[9].trim())*Math.pow(10, -6);
						inputs.add(dt);
					}
				}
				line = input.readLine();
			}
		} catch (Exception e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
		Datum[] datumss=new Datum[inputs.size()];
		inputs.toArray(datumss);
		return datumss;
	}

	
	private class OruxMapsDBOpenHelper extends SQLiteOpenHelper {
		

		public OruxMapsDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// borra todo y crea
			Datum[] dats=initDatums(AppStatus.getInstance());
			// Dropping the table first means creation and upgrade both end with a freshly seeded
			// table.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DATUMS);
			_db.execSQL(TABLE_TILES_DDL);
			for (Datum d:dats){
				insertDatum(_db, d);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
			// borra todo y crea
			onCreate(_db);
		}
	}

}
