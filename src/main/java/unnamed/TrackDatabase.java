package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class TrackDatabase {

	/**
	 * Read from resources once, when the class is loaded.
	 */
	public static final String defaultFolderName = Aplicacion.instance.getString(R.string.defaultt);
	public final String indexPoiNameSql = "CREATE INDEX IDX_pois_poiname ON pois ( poiname ASC );";
	public final String indexPoiTrackSql = "CREATE INDEX IDX_pois_poiname ON pois ( poitrack ASC );";
	public final String indexPoiTimeSql = "CREATE INDEX IDX_pois_poiname ON pois ( poitime ASC );";
	public static volatile TrackDatabase instance;

	public String databasePath;
	public int openCount;
	public SQLiteDatabase database;

	public TrackDatabase() {

		databasePath = Aplicacion.instance.externalStoragePath
				+ AppPaths.DATA_DIR + "oruxmapstracks.db";
		// getVersion returns -1 when the version row can't be read, so a missing table also
		// triggers the upgrade.
		try {
			// upgrade the schema if the stored version is older
			if (SQLITE_VERSION > getVersion()) {
				upgradeDatabase();
				// store the new version after the upgrade
				setVersion(SQLITE_VERSION);
			} // if
		} catch (Exception e) {
			// Schema errors here are shown unless the settings suppress them; the instance is
			// created either way.
			if (!Aplicacion.instance.settings.suppressErrors) {
				Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
						Toast.LENGTH_LONG);
			} // if
		} // catch
	} // constructor

	/**
	 * Creates the shared instance on first use; its constructor runs the schema upgrade.
	 */
	public static TrackDatabase getInstance() {
		if (instance == null) {
			synchronized (TrackDatabase.class) {
				if (instance == null) {
					instance = new TrackDatabase();
				} // if
			} // synchronized
		} // if

		return instance;
	} // getInstance

	public synchronized boolean removeWaypointLinks(List<? extends Waypoint3> waypoints) {
		// An empty list returns true without opening the database.
		if (waypoints.size() == 0)
			return true;

		try {
			open();
			try {
				database.beginTransaction();

				for (Waypoint3 wpt : waypoints)
					database.delete("tracks_wpts", "wpt=" + wpt.dbId, null);

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				// cerramos base sin comprobar errores
				closeDatabase();
			} // finally
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);

			return false;
		} // catch

		return true;
	} // removeWaypointLinks()

	/*
	 * Returns false when the folders were written and true when writing
	 * failed.
	 */
	public synchronized boolean saveFolders(String[] folders) {
		try {
			open();
			try {
				database.beginTransaction();

				database.delete("folders", null, null);

				for (String folder : folders) {
					ContentValues cv = new ContentValues();
					cv.put("folname", folder);
					cv.put("folactive", 1);
					database.insert("folders", null, cv);
				} // for

				database.setTransactionSuccessful();
			} catch (Exception e) {
				Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
						Toast.LENGTH_LONG);
				return true;
			} finally {
				database.endTransaction();
				// cerramos base sin comprobar errores
				closeDatabase();
			} // finally
			return false;
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch

		return true;
	} // saveFolders(String[])

	public final void setVersion(int version) throws SQLiteException {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("_id", version);
			// The where clause "1" matches every row, so the table keeps a single version row.
			database.delete("version", "1", null);
			database.insert("version", null, cv);
		} catch (Exception e) {
		} finally {
			closeDatabase();
		}
	} // setVersion()

	/*
	 * Drops and recreates all tables at the current schema version.
	 */
	public final void recreateDatabase() {
		try {
			// Opens the handle directly rather than through open(). On a SQLiteException the catch
			// below closes it and resets the count to zero before rethrowing, leaving the object
			// as if it had never been opened.
			database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
			database.execSQL("DROP TABLE IF EXISTS " + "tracks");
			database.execSQL("DROP TABLE IF EXISTS " + "segments");
			database.execSQL("DROP TABLE IF EXISTS " + "trackpoints");
			database.execSQL("DROP TABLE IF EXISTS " + "pois");
			database.execSQL("DROP TABLE IF EXISTS " + "ext");
			database.execSQL("DROP TABLE IF EXISTS " + "heart");
			database.execSQL("DROP TABLE IF EXISTS " + "tracks_wpts");
			database.execSQL("DROP TABLE IF EXISTS " + "version");
			database.execSQL("DROP TABLE IF EXISTS " + "folders");

			// create all tables
			String sql = "create table tracks (_id integer primary key autoincrement, "
					+ "trackname text, trackdescr text, trackfechaini integer, trackestado integer, tracktipo integer, trackdir text, trackfolder text, "
					+ "tracklat real default 999, tracklon real default 999, trackciudad text, trackpais text, trackidserver integer default -1, trackdificultad integer, "
					+ "trackuser text, trackuserid integer default -1, trackibpmod text, trackibp integer default -1, trackibpref text, trackcoef real default 0.049, trackstrav integer default -1 );";
			database.execSQL(sql);
			sql = "create table segments ("
					+ "_id integer primary key autoincrement, "
					+ "segname text, segdescr text, segfechaini integer, segfechafin integer, segtimeup integer, segtimedown integer, "
					+ "segmaxalt real, segminalt real, segavgspeed real, segupalt real, segdownalt real, segdist real, segtimemov integer, segtrack integer, segmaxspeed real, "
					+ "segcolor integer, segstroke real, segfill integer, segfillColor integer );";
			database.execSQL(sql);
			sql = "create table trackpoints (" + "_id integer primary key autoincrement, "
					+ "trkptlat real, trkptlon real, trkptalt real, trkpttime integer, trkpttrack integer, trkptseg integer, trkptsen blob );";
			database.execSQL(sql);
			sql = "create table pois ("
					+ "_id integer primary key autoincrement, "
					+ "poiname text, poidescr text, poilat real, poilon real, poialt real, poitime integer, poitipo integer, poiuri text, poitrack integer, poicache text, "
					+ "poifounddate integer, poinotes text, poiurl text, poiurlname text, poifolder text, poiciudad text, poipais text, poiidserver integer default -1, "
					+ "poiuser text, poiuserid integer default -1, poima_z integer default 25, poimi_z integer default 0 );";
			database.execSQL(sql);
			sql = "create table ext ("
					+ "_id integer primary key autoincrement, "
					+ "extpoi integer, exttipo integer, extsubtipo integer, extdata text ,exttrack integer );";
			database.execSQL(sql);
			sql = "create table heart ("
					+ "_id integer primary key autoincrement, "
					+ "hrtrack integer, hrbpm integer, hrposi integer, hrresp integer, hrtemp integer, hrdate integer, hrspeed integer );";
			database.execSQL(sql);

			sql = "create table tracks_wpts (" + "trk integer, "
					+ "wpt integer, " + "PRIMARY KEY (trk,wpt));";
			database.execSQL(sql);

			sql = "create table version ("
					+ "_id integer primary key);";
			database.execSQL(sql);
			sql = "CREATE TABLE folders (\n"
					+ "_id INTEGER CONSTRAINT PK_folders_id PRIMARY KEY ASC AUTOINCREMENT,\n"
					+ "folname VARCHAR (50),\n"
					+ "foltype VARCHAR (3),\n"
					+ "folactive BOOLEAN DEFAULT (1) );";
			database.execSQL(sql);

			// creacion de indices
			execSql(indexPoiNameSql);
			execSql(indexPoiTimeSql);
			execSql(indexPoiTrackSql);
		} catch (SQLiteException e) {
			try {
				// close database to set everything to empty state
				if (database != null && database.isOpen())
					database.close();
			} catch (Exception ee) {
			}
			database = null;
			openCount = 0;
			throw e;
		} // catch

		// store the schema version
		try {
			ContentValues cv = new ContentValues();
			cv.put("_id", SQLITE_VERSION);
			database.delete("version", null, null);
			database.insert("version", null, cv);
		} catch (Exception e) {
		}

		// Stands in for the open() call that led here, so the caller's closeDatabase() balances
		// it.
		openCount++;
	} // recreateDatabase()

	/*
	 * Adds any missing tables, columns and indices. Errors are ignored.
	 */
	public final void upgradeDatabase() throws SQLiteException {

		// open database if necessary - note that openCount is incremented
		open();
		try {
			DatabaseMigrator m = new DatabaseMigrator(database, databasePath);

			String sql = "create table version (" + "_id integer primary key);";
			m.createTableIfMissing("version", sql);

			sql = "create table tracks_wpts (" + "trk integer, "
					+ "wpt integer, " + "PRIMARY KEY (trk,wpt));";
			m.createTableIfMissing("tracks_wpts", sql);

			sql = "create table heart ("
					+ "_id integer primary key autoincrement, "
					+ "hrtrack integer, hrbpm integer, hrposi integer, hrresp integer, hrtemp integer, hrdate integer, hrspeed integer );";
			m.createTableIfMissing("heart", sql);

			m.addColumn("tracks", "trackdir", "text");
			m.addColumn("tracks", "trackfolder", "text");
			m.addColumnWithDefault("tracks", "tracklat", "real", "999");
			m.addColumnWithDefault("tracks", "tracklon", "real", "999");
			m.addColumn("tracks", "trackciudad", "text");
			m.addColumn("tracks", "trackpais", "text");
			m.addColumnWithDefault("tracks", "trackidserver", "integer", "-1");
			m.addColumn("tracks", "trackdificultad", "integer");
			m.addColumn("tracks", "trackuser", "text");
			m.addColumnWithDefault("tracks", "trackuserid", "integer", "-1");
			m.addColumn("tracks", "trackibpmod", "text");
			m.addColumnWithDefault("tracks", "trackibp", "integer", "-1");
			m.addColumn("tracks", "trackibpref", "text");
			m.addColumnWithDefault("tracks", "trackcoef", "real", "0.049");
			m.addColumnWithDefault("tracks", "trackstrav", "integer", "-1");
			m.addColumn("segments", "segmaxspeed", "real");
			m.addColumn("segments", "segcolor", "integer");
			m.addColumn("segments", "segstroke", "real");
			m.addColumn("segments", "segfill", "integer");
			m.addColumn("segments", "segfillColor", "integer");

			m.addColumn("heart", "hrspeed", "integer");
			m.addColumn("pois", "poifolder", "text");
			m.addColumn("pois", "poiciudad", "text");
			m.addColumn("pois", "poipais", "text");
			m.addColumnWithDefault("pois", "poiidserver", "integer", "-1");
			m.addColumn("pois", "poiuser", "text");
			m.addColumnWithDefault("pois", "poiuserid", "integer", "-1");
			m.addColumnWithDefault("pois", "poima_z", "integer", "25");
			m.addColumnWithDefault("pois", "poimi_z", "integer", "0");
			m.addColumn("trackpoints", "trkptsen", "blob");

			m.executeSql(indexPoiNameSql);
			m.executeSql(indexPoiTimeSql);
			m.executeSql(indexPoiTrackSql);

			createFoldersTable(m);
		} catch (Exception e) {
		}// catch()
		finally 
		{
			closeDatabase();
		}

	} // upgradeDatabase()

	public final void createFoldersTable(DatabaseMigrator m) {
		String sql = "CREATE TABLE folders (\n"
				+ "_id INTEGER CONSTRAINT PK_folders_id PRIMARY KEY ASC AUTOINCREMENT,\n"
				+ "folname VARCHAR (50),\n" + "foltype VARCHAR (3),\n"
				+ "folactive BOOLEAN DEFAULT (1) );";
		// Folders are filled from the preferences only when createTableIfMissing returns true.
		if (m.createTableIfMissing("folders", sql))
			saveFolders(WptFolders.loadFromPrefs(false));
	} // createFoldersTable()

	/**
	 * Reference-counted open. The handle is opened only when the count is zero; every other call
	 * just increments the count. Each open() must be matched by exactly one closeDatabase(),
	 * usually in a finally block, because the handle is closed only when the count returns to
	 * zero. If opening fails, recreateDatabase() drops and rebuilds every table and does the
	 * increment itself.
	 */
	public final synchronized void open() throws SQLiteException {
		if (openCount == 0) {
			closeDatabase();
			try {
				database = SQLiteDatabase.openDatabase(databasePath, null,
						SQLiteDatabase.OPEN_READWRITE);
				++openCount;
			} // try
			catch (SQLiteException e) {
				// could not be opened, so create it
				recreateDatabase();
			} // catch
		} else
			++openCount;
	} // open()

	/**
	 * Decrements the count, never below zero, and closes the handle only when the count reaches
	 * zero. Called with a count of zero it just closes any handle still open, which open() relies
	 * on before reopening.
	 */
	public final synchronized void closeDatabase() throws SQLiteException {
		if (openCount > 0)
			--openCount;
		if (openCount == 0)
			if (database != null && database.isOpen())
				database.close();

	} // closeDatabase()

	/*
	 * This handles all errors and always returns valid structures.
	 */
	public synchronized ArrayList<Track> loadAllTracks(boolean loadPoints, boolean compress,
			boolean loadWaypoints) {
		return loadAllTracks(new ArrayList<Track>(), loadPoints, compress, loadWaypoints);
	}

	public synchronized ArrayList<Track> loadAllTracks(ArrayList<Track> result,
			boolean loadPoints, boolean compress,
			boolean loadWaypoints) {
		try {
			open();
			try {
				Cursor c = database.query(TABLE_TRACK, PROJ_TRACK, null, null,
						null, null, null);
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToNext();
					result.add(readTrack(c, loadPoints, compress,
							loadWaypoints, false));
				} // for
				c.close();
			} finally {
				closeDatabase();
			}
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		}
		return result;
	} // loadAllTracks()

	/*
	 * This handles all errors; returns null if the track can't be loaded.
	 */
	public synchronized Track loadTrack(long dbId, boolean compress,
			boolean loadPoints, boolean loadWaypoints, boolean placedLinks) {
		Track retrieved = null;
		try {
			open();
			try {
				Cursor c = database.query(true, TABLE_TRACK, PROJ_TRACK, "_id="
						+ dbId, null, null, null, null, null);
				if (c.getCount() > 0) {
					c.moveToNext();
					retrieved = readTrack(c, loadPoints, compress,
							loadWaypoints, placedLinks);
				} // if
				c.close();
			} finally {
				closeDatabase();
			}
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		}
		return retrieved;
	} // loadTrack()

	/*
	 * This handles all errors and always returns a valid structure. Loads the
	 * waypoints owned by the track plus the ones linked to it.
	 */
	public synchronized ArrayList<Waypoint3> loadWaypointsForTrack(Track inside,
			boolean placedLinks) {
		ArrayList<Waypoint3> result;
		try {
			open();
			try {
				Cursor c = database.query(true, TABLE_POI, PROJ_POI, "poitrack="
						+ inside.dbId, null, null, null, null, null);
				result = readPois(inside, c, false, placedLinks);
				loadWaypoints(inside, result, placedLinks);
			} finally {
				closeDatabase();
			} // finally
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			result = new ArrayList<Waypoint3>(0);
		} // catch
		return result;
	} // loadWaypointsForTrack()

	/*
	 * This handles all errors and always returns a valid structure.
	 */
	public synchronized ArrayList<Waypoint3> findPoisInBounds(
			double bottomLat, double topLat, double leftLon, double rightLon,
			int maxCount) {
		ArrayList<Waypoint3> result;
		try {
			result = queryPoisInArea(bottomLat, topLat, leftLon, rightLon,
					maxCount);
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			result = new ArrayList<Waypoint3>(0);
		}

		return result;
	} // findPoisInBounds()

	/*
	 * This handles all errors and always returns a valid structure.
	 */
	public synchronized ArrayList<? extends Waypoint3> loadPois(int type,
			boolean skipAttachments) {
		ArrayList<? extends Waypoint3> result;

		try {
			if (type == -1) {
				result = queryAllPois(skipAttachments);
			} else {
				result = this.queryPoisByType(type, skipAttachments);
			} // else
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			result = new ArrayList<Waypoint3>(0);
		} // catch

		return result;
	} // loadPois()

	/*
	 * This handles all errors; returns null if the poi can't be loaded.
	 */
	public synchronized Waypoint3 getPoiById(long wptId, boolean placedLinks) {
		Waypoint3 result = null;

		// Negative ids such as -1 return null without a query.
		if (wptId > -1) {
			try {
				result = loadPoi(null, wptId, placedLinks);
			} // try
			catch (Exception e) {
				Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
						Toast.LENGTH_LONG);
			} // catch
		} // if

		return result;
	} // getPoiById()

	public synchronized long savePoi(Waypoint3 inside) {
		try {
			open();
			try {
				insertPoi(inside, database);
			} // try
			finally {
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch

		return inside.dbId;
	} // savePoi()

	/*
	 * This handles all errors and returns the track's database id.
	 */
	public synchronized long saveTrack(Track inside) {
		try {
			open();
			try {
				database.beginTransaction();
				ContentValues values = trackValues(inside);
				// must be first to get our unique ID
				inside.dbId = database.insert("tracks", null, values);

				if (inside.dbId != -1) {
					// //// escribimos los tramos
					for (Track.Segment segment : inside.getSegments()) {
						// añado para evitar segmentos vacíos
						if (segment.size() == 0)
							continue;

						segment.dbId = database.insert("segments", null,
								segmentValues(inside, segment));
						try {
							ArrayList<TrackPoint2> points = segment.pointList();
							for (TrackPoint2 point : points) {
								values.clear();
								values.put("trkptlat", point.latitude);
								values.put("trkptlon", point.longitude);
								values.put("trkptalt", point.elevation);
								long pointTime = point.time;
								if (pointTime != 0)
									values.put("trkpttime", pointTime);
								values.put("trkptseg", segment.dbId);
								if (point instanceof PacketMeta) {
									float[] sensorValues = ((PacketMeta) point)
											.getSensorValues();
									if (sensorValues != null)
										values.put("trkptsen",
												ArrayUtil.toBytes(sensorValues));
								} // if

								database.insert("trackpoints", null, values);
							} // for
						} finally {
							segment.unlockRead();
						}

						// tramo guardado por entero
						segment.pointLimit = segment.size();
					} // for

					// ahora añadimos waypoints
					for (Waypoint3 waypoint : inside.getWaypoints()) {
						// Waypoints are always inserted as new rows owned by this track.
						waypoint.trackId = inside.dbId; // force link right

						insertPoi(waypoint, database);
					} // for
				} // if

				database.setTransactionSuccessful();
			} // try
			finally {
				database.endTransaction();
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch

		return inside.dbId;
	} // saveTrack()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean deletePoi(long poiId) {
		try {
			open();
			try {
				// The three deletes run without a transaction.
				database.delete("pois", "_id=" + poiId, null);
				database.delete("ext", "extpoi=" + poiId, null);
				database.delete("tracks_wpts", "wpt=" + poiId, null);
			} finally {
				closeDatabase();
			} // finally
			return true;
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch
	} // deletePoi()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean updatePoi(Waypoint3 w) {
		try {
			open();
			try {
				updatePoiInternal(w, database);
			} // try
			finally {
				closeDatabase();
			} // finally

		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // updatePoi()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean updatePois(List<? extends Waypoint3> w) {
		try {
			updatePoisInternal(w);
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // updatePois()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean resetPoiType(int poiType) {
		try {
			open();
			try {
				// Moves every poi of the given type back to type 0.
				database.execSQL(String.format(Locale.US,
						"UPDATE %s SET %s=%s WHERE %s=%d", TABLE_POI, "poitipo",
						0, "poitipo", poiType));
			} finally {
				closeDatabase();
			} // finally
			return true;
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch
	} // resetPoiType()

	public final void deletePoisInternal(List<? extends Waypoint3> w)
			throws SQLException {
		open();
		try {
			database.beginTransaction();

			for (Waypoint3 wpt : w) {
				database.delete("pois", "_id=" + wpt.dbId, null);
				database.delete("ext", "extpoi=" + wpt.dbId, null);
				database.delete("tracks_wpts", "wpt=" + wpt.dbId, null);
			} // for

			database.setTransactionSuccessful();
		} // try
		finally {
			database.endTransaction();
			closeDatabase();
		} // finally
	} // deletePoisInternal()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean deletePois(List<? extends Waypoint3> w) {
		try {
			if (w != null)
				deletePoisInternal(w);
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // deletePois()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean deleteTrack(Track t, boolean withPois) {
		boolean result = false;

		try {
			open();
			try {
				result = deleteTrackInternal(t, withPois);
			} finally {
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch

		return result;
	} // deleteTrack()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean deleteTracks(ArrayList<Track> items,
			boolean withPois) {
		try {
			open();
			try {
				database.beginTransaction();

				for (Track doomed : items) {
					deleteTrackInternal(doomed, withPois);
				}

				database.setTransactionSuccessful();
			} // try
			finally {
				database.endTransaction();
				// cerramos base sin comprobar errores
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // deleteTracks()

	/*
	 * Removes the stored segments from the given index on and saves the track
	 * again.
	 */
	public synchronized boolean deleteSegmentsFrom(Track track, int firstIndex) {
		try {
			open();
			try {
				int size = track.getSegments().size();
				// Stored segments from firstIndex on lose their rows and points and are reset as
				// unsaved, so saveTrackInternal below inserts them again with all their points. An
				// index past the end deletes nothing but still saves.
				for (int i = firstIndex; i < size; i++) {
					Track.Segment segment = track.getSegments().get(i);
					if (segment.dbId != -1) {
						database.delete("trackpoints", "trkptseg="
								+ segment.dbId, null);
						database.delete("segments", "_id=" + segment.dbId,
								null);
						segment.pointLimit = 0;
						segment.dbId = -1;
					} // if
				} // for
			} finally {
				closeDatabase();
			} // finally
			saveTrackInternal(track, false);
			return true;
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch
	} // deleteSegmentsFrom()

	public synchronized boolean addWaypoints(Track data, long[] toAdd,
			boolean placedLinks) {
		if (data == null || toAdd == null)
			return true;
		if (toAdd.length == 0)
			return true;

		// The track's list is replaced only after every poi has loaded, so after an error the
		// track keeps its old waypoints. Pois that aren't found are skipped.
		ArrayList<Waypoint3> newList = (ArrayList<Waypoint3>) data
				.getWaypoints().clone();
		try {
			for (long element : toAdd) {
				Waypoint3 selected = loadPoi(data, element, placedLinks);
				if (selected != null) {
					selected.track = data;
					newList.add(selected);
				} // if
			} // for

			data.setWaypoints(newList);
			return true;
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch
	} // addWaypoints()

	/*
	 * This handles all errors and always returns a valid value. Stores the
	 * track if it is new and writes the unsaved segments, points and
	 * waypoints.
	 */
	public synchronized boolean saveTrackInternal(Track track,
			boolean forceAll) {
		try {
			open();
			try {
				database.beginTransaction();

				// the track isn't saved yet
				if (track.dbId == -1) {
					ContentValues values = trackValues(track);
					// must be first to get our unique ID
					track.dbId = database.insert("tracks", null, values);
				} // if

				if (track.dbId != -1) {
					// 999 is the tracklat column default and means the start location has not been
					// stored yet.
					if (track.startLongitude == 999) {
						GeoPoint location = track.getLocation();
						if (location != null) {
							track.startLongitude = location.longitude;
							track.startLatitude = location.latitude;
							ContentValues values = new ContentValues();
							// As in trackValues, the tracklat column gets the longitude and
							// tracklon gets the latitude. readTrack reads them back into
							// startLongitude and startLatitude in the same order, so all three places
							// must change together.
							values.put("tracklat", location.longitude);
							values.put("tracklon", location.latitude);
							database.update("tracks", values, "_id="
									+ track.dbId, null);
						} // if
					} // if

					////// escribimos los tramos
					Iterator<Track.Segment> iter = track.getSegments().iterator();
					while (iter.hasNext()) {
						Track.Segment segment = iter.next();

						// A segment is written when forced, when it has no row yet, or when it has
						// points beyond those already stored.
						if (forceAll || (segment.dbId == -1)
								|| (segment.pointLimit < segment.size())) {
							saveSegment(track, segment, database);
						} // if
					} // while

					// ahora los waypoints
					for (Waypoint3 point : track.getWaypoints()) 
					{
						// savePoi and updatePoi take their own nested reference and catch their
						// own errors. A failing waypoint is reported but does not roll back this
						// transaction.
						if (point.trackId != track.dbId)
						{
							point.trackId = track.dbId;
							if (point.dbId <= 0) 
							{
								savePoi(point);
								
							} // if
							else 
							{
								updatePoi(point);
								
							} // else
						} // if
						else 
						{
							if (point.dbId <= 0) 
							{
								savePoi(point);
							} // if
						} // else
					} // for
				} // if
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();

				// cerramos base sin comprobar errores
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // saveTrackInternal()

	/*
	 * This handles all errors and always returns a valid value. It saves the
	 * track record and its segment records.
	 */
	public synchronized boolean updateTrack(Track f) {
		try {
			open();
			try {
				ContentValues values = trackValues(f);
				// Segments with dbId -1 have no row, so their update matches nothing.
				database.update("tracks", values, "_id=" + f.dbId, null);

				Iterator<Track.Segment> iter = f.getSegments().iterator();
				while (iter.hasNext()) {
					Track.Segment segment = iter.next();
					ContentValues segmentValues = segmentValues(f, segment);
					database.update("segments", segmentValues, "_id="
							+ segment.dbId, null);
				} // while
			} finally {
				// cerramos base sin comprobar errores
				closeDatabase();
			} // finally
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // updateTrack()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean linkWaypointsToTracks(
			List<? extends Waypoint3> linked, List<Long> trackIds) {
		// If either list is empty there is nothing to link, and the database is not opened.
		if (linked.size() == 0 || trackIds.size() == 0)
			return true;

		try {
			open();

			try {
				database.beginTransaction();

				ContentValues values = new ContentValues();
				for (Waypoint3 wpt : linked)
					for (Long id : trackIds)
						// just to make sure!
						if (id != wpt.trackId) {
							values.clear();
							values.put("trk", id);
							values.put("wpt", wpt.dbId);
							try {
								// The (trk,wpt) primary key together with CONFLICT_IGNORE makes
								// linking an existing pair a no-op.
								database.insertWithOnConflict("tracks_wpts",
										null, values,
										SQLiteDatabase.CONFLICT_IGNORE);
							} catch (Exception ex) {
								// just move on
							} // catch
						} // if

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				closeDatabase();
			} // finally
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // linkWaypointsToTracks()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean renameFolder(String oldFolder, String newFolder) {
		try {
			open();
			try {
				ContentValues cv = new ContentValues();

				// first update tracks
				cv.put("trackfolder", newFolder);
				database.update(TABLE_TRACK, cv, PROJ_TRACK[7] + "=?",
						new String[] { oldFolder });

				// now waypoints
				cv.clear();
				cv.put("poifolder", newFolder);
				database.update(TABLE_POI, cv, "poifolder" + "=?",
						new String[] { oldFolder });
			} // try
			finally {
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // renameFolder()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized boolean savePoisBatch(List<? extends Waypoint3> w) {
		try {
			// Individual poi failures are reported inside savePoi and do not make this return
			// false.
			savePois(w);
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
			return false;
		} // catch

		return true;
	} // savePoisBatch()

	/*
	 * This handles all errors and always returns a valid value.
	 */
	public synchronized String[] getFolderNames() {
		TreeSet<String> folders = new TreeSet<String>();
		folders.addAll(WptFolders.getFolderSet(false));

		try {
			open();
			try {
				String[] folderCols = new String[] { "trackfolder" };
				Cursor c = database.rawQuery("SELECT DISTINCT "
						+ folderCols[0] + " FROM " + TABLE_TRACK, null);
				int count = c.getCount();
				String folder;

				for (int i = 0; i < count; i++) {
					c.moveToNext();
					// DISTINCT leaves at most one null, which is skipped. The TreeSet sorts the
					// names and removes duplicates between both tables and the preferences.
					if ((folder = c.getString(0)) != null)
						folders.add(folder);
				} // for
				c.close();

				folderCols = new String[] { "poifolder" };
				c = database.rawQuery(
						"SELECT DISTINCT " + folderCols[0] + " FROM "
								+ TABLE_POI, null);
				count = c.getCount();

				for (int i = 0; i < count; i++) {
					c.moveToNext();
					if ((folder = c.getString(0)) != null)
						folders.add(folder);
				} // for
				c.close();
			} catch (Exception e) {
				Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
						Toast.LENGTH_LONG);
			} finally {
				closeDatabase();
			}// finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch

		return folders.toArray(new String[folders.size()]);
	} // getFolderNames()

	/**
	 * Writes one segment using the caller's open handle. When dbId is -1 it inserts the
	 * segment row and stores the new row id in dbId; otherwise it updates that row. It then
	 * inserts only the points from pointLimit up to size(), advancing pointLimit for each one, so
	 * a repeated call never writes a point twice. For example, pointLimit 40 with 55 points
	 * inserts points 40 to 54 and leaves pointLimit at 55. Empty segments get no row.
	 */
	public final void saveSegment(Track parent, Track.Segment segment,
			SQLiteDatabase database) throws SQLiteException {
		// añado para evitar segmentos vacíos
		if (segment.size() == 0)
			return;
		
		ContentValues segmentValues = segmentValues(parent, segment);
		if (segment.dbId == -1)
			segment.dbId = database.insert("segments", null, segmentValues); 
		else
			database.update("segments", segmentValues, "_id="
					+ segment.dbId, null);
		try 
		{
			final ArrayList<TrackPoint2> pointList = segment.pointList();
			int realsize = segment.size();
			// A limit above the point count is clamped, so the loop starts at the end and writes
			// nothing.
			if (segment.pointLimit > realsize) {
				Log.e("oruxmaps-->", "error puntos de m\u00e1s!");
				segment.pointLimit = realsize;
			} // if
			// only the points not saved yet
			for (int i = segment.pointLimit; i < realsize; i++) {
				TrackPoint2 point = pointList.get(i);
				// The same ContentValues is cleared and reused for each point, so no segment
				// column leaks into the trackpoints insert.
				segmentValues.clear();
				segmentValues.put("trkptlat", point.latitude);
				segmentValues.put("trkptlon", point.longitude);
				segmentValues.put("trkptalt", point.elevation);
				long pointTime = point.time;
				// A time of 0 is left out, so the row keeps a null trkpttime.
				if (pointTime != 0)
					segmentValues.put("trkpttime", pointTime);
				segmentValues.put("trkptseg", segment.dbId);
				if (point instanceof PacketMeta) {
					float[] senValues = ((PacketMeta) point).getSensorValues();
					if (senValues != null)
						segmentValues.put("trkptsen",
								ArrayUtil.toBytes(senValues));
				} // if

				database.insert("trackpoints", null, segmentValues);
				++segment.pointLimit;
			} // for
		} finally {
			// Every pointList() call in this class is followed by unlockRead() on the same
			// segment.
			segment.unlockRead();
		}

	} // saveSegment()

	/*
	 * This handles all errors. With atomic set the other tracks are moved into
	 * the first one; otherwise a new track is built from copies of all of
	 * them.
	 */
	public synchronized Track mergeTracks(ArrayList<Long> data, boolean atomic)
	{
		Track result = null;
		// Fewer than two ids leaves nothing to merge.
		if(data.size() <= 1)
		{
			return null;
		}
		try 
		{
			open();
			try 
			{
				database.beginTransaction();
					if (atomic) 
					{
						// Removes the first id from the caller's list; both branches change the
						// list passed in.
						Long firstId = data.remove(0);
						for(Long trackId : data)
						{
							// Trackpoints follow their segments through trkptseg, so moving the
							// segments moves the points too.
							database.execSQL("UPDATE segments SET segtrack="+ firstId +" WHERE segtrack="+ trackId);
							database.execSQL("UPDATE pois SET poitrack="+ firstId +" WHERE poitrack="+ trackId);
							database.execSQL("UPDATE heart SET hrtrack="+ firstId +" WHERE hrtrack="+ trackId);
							database.delete(TABLE_TRACK, "_id=" + trackId, null);
						} // for
						result = loadTrack(firstId, false, false,false, false);
					}
					else
					{
						// The flags are compress, loadPoints, loadWaypoints, placedLinks, so this
						// loads points and waypoints.
						Track firstTrack = loadTrack(data.remove(0), false, true, true,false);
						if (firstTrack == null)
							return null;
							
						firstTrack.dbId = -1; //fuerza a guardar como nuevo track
						for (Track.Segment firstSeg : firstTrack.getSegments ()) 
						{
							firstSeg.dbId = -1; //indica nuevo track
							firstSeg.pointLimit = 0; //fuerza guardar los puntos
						}// for

						ArrayList<Waypoint3> waypoints =firstTrack.getWaypoints();
						// The waypoints are taken off before saving so that saveTrackInternal does
						// not reassign the original tracks' pois to the copy. They are linked to
						// it through tracks_wpts further down instead of being copied.
						firstTrack.setWaypoints(new ArrayList<Waypoint3>());
						saveTrackInternal(firstTrack,false);
						
						for(Long trackId : data)
						{
							Track nextTrack = loadTrack(trackId , false, true, true,false);
							if (nextTrack == null)
								continue;
							for (Track.Segment nextSeg : nextTrack.getSegments ()) 
							{
								nextSeg.dbId = -1; //indica nuevo track
								nextSeg.pointLimit = 0; //fuerza guardar los puntos								
								// Each segment is saved with firstTrack as its parent, so its row
								// gets the new track's id in segtrack.
								saveSegment(firstTrack, nextSeg,database);
							}
							
							//añadimos los waypoints
							waypoints.addAll(nextTrack.getWaypoints());
						} // for
						
						
						// The list is reused as the single-element id list for linking.
						data.clear();
						data.add(firstTrack.dbId);
						linkWaypointsToTracks(waypoints,data);
						
						result = loadTrack(firstTrack.dbId, true, false,false, false);
					}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();

				// cerramos base sin comprobar errores
				closeDatabase();
			} // finally
			return result;
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch
		return result;
	} // mergeTracks()

	/*
	 * This handles all errors and always returns a valid structure.
	 */
	public synchronized String[] getFolders() {
		String[] result = null;

		try {
			open();
			try {
				// get folders from the folders table
				Cursor c = database.query("folders", null, null, null, null,
						null, null);
				int count = c.getCount();
				ArrayList<String> activeFolders = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					c.moveToNext();
					// Columns are read by their position in the folders table: 1 is folname and 3
					// is folactive.
					if (c.getInt(3) == 1)
						// adds all active
						activeFolders.add(c.getString(1));
				} // for
				
				// The default folder is put first unless it already is, so the list is never
				// empty.
				if(activeFolders.size() == 0 || (!Aplicacion.instance.getString(R.string.defaultt).equals(activeFolders.get(0)))){
					// add default folder
					activeFolders.add(0,Aplicacion.instance.getString(R.string.defaultt));
				}

				// asign to result
				result = activeFolders.toArray(new String[activeFolders.size()]);
				c.close();
			} // try
			catch (Exception e) {
				Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
						Toast.LENGTH_LONG);
			} // catch
			finally {
				closeDatabase();
			} // finally
		} // try
		catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.err_sqlite,
					Toast.LENGTH_LONG);
		} // catch

		// just in case
		if (result == null || result.length == 0)
			result = new String[] {Aplicacion.instance.getString(R.string.defaultt)};

		return result;
	} // getFolders()

	public final void savePois(List<? extends Waypoint3> w)
			throws SQLException {
		open();
		try {
			database.beginTransaction();
			// savePoi catches its own errors, so one failing poi neither stops the loop nor rolls
			// back the batch.
			for (Waypoint3 waypoint : w)
				savePoi(waypoint);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			closeDatabase();
		} // finally
	} // savePois()

	/**
	 * Works on the handle the caller already opened; it never calls open() on the track itself. It
	 * starts its own transaction, which nests inside one the caller may hold, as in deleteTracks.
	 * Returns whether a tracks row was removed and resets the in-memory ids to -1 either way.
	 */
	public final boolean deleteTrackInternal(Track t, boolean deleteWaypoints)
			throws SQLException {
		boolean result = true;

		try {
			database.beginTransaction();
			// delete child waypoints if argument is true
			if (deleteWaypoints) {
				// This track's links are removed first. That way loadWaypointsForTrack below
				// returns only the pois owned through poitrack, and the count check then sees only
				// links to other tracks.
				database.delete("tracks_wpts", "trk=" + t.dbId, null);
				for (Waypoint3 w : loadWaypointsForTrack(t, false)) {
					Cursor c = database.query(true, "tracks_wpts",
							new String[] { "trk", "wpt" }, "wpt=" + w.dbId,
							null, null, null, null, null);
					// A poi still linked to another track is kept; only unlinked ones lose their
					// row and their attachments.
					if (c.getCount() == 0) {
						database.delete("pois", "_id=" + w.dbId, null);
						database.delete("ext", "extpoi=" + w.dbId, null);
					} // if
					c.close();
					// The ids are cleared on the freshly loaded copies, not on the waypoints held
					// by t.
					w.dbId = -1;
					w.trackId = -1;
				} // for
			} // if
				// in other case, change track id
			else {
				// Without withPois the poi rows stay in the table with their poitrack value; only
				// the in-memory waypoints of t are detached.
				for (Waypoint3 w : t.getWaypoints())
					w.trackId = -1;
			} // else

			// Trackpoints refer to segments only through trkptseg. They are therefore removed per
			// segment id before the segments rows that supply those ids are deleted.
			Cursor c = database.query(true, "segments",
					new String[] { "_id" }, "segtrack=" + t.dbId, null, null,
					null, null, null);
			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				c.moveToNext();
				database.delete("trackpoints", "trkptseg=" + c.getLong(0),
						null);
			} // for
			Iterator<Track.Segment> iter = t.getSegments()
					.iterator();
			while (iter.hasNext()) {
				Track.Segment segment = iter.next();
				segment.dbId = -1; // reset to unsaved
				segment.pointLimit = 0;
			} // while
			c.close();
			database.delete("segments", "segtrack=" + t.dbId, null);
			database.delete("heart", "hrtrack=" + t.dbId, null);

			int numDeleted = database.delete("tracks", "_id=" + t.dbId, null);

			result = numDeleted > 0;
			t.dbId = -1;
			database.setTransactionSuccessful();
		} // try
		finally {
			database.endTransaction();

		} // finally
		return result;
	} // deleteTrackInternal()

	/*
	 * This inserts pois and their extensions into the database.
	 */
	public final void insertPoi(Waypoint3 inside, SQLiteDatabase db)
			throws SQLException {
		ContentValues values = poiValues(inside);
		// generates the unique POI id
		inside.dbId = db.insert("pois", null, values);

		// sets the name (if not already set)
		if (inside.getName().length() == 0) {
			// The name needs the id, which exists only after the insert, hence the second write;
			// id 42 gives "0000042".
			inside.setName(String.format(Locale.US, "%07d", inside.dbId));
			values.put("poiname", inside.getName());
			db.update("pois", values, "_id=" + inside.dbId, null);
		} // if

		if (inside.getPoints().size() > 0)
			for (Attachment attachment : inside.getPoints()) {
				db.insert("ext", null, extValues(inside, attachment));
			} // for
	} // insertPoi()

	public final ArrayList<Waypoint3> readPois(Track track, Cursor c,
			boolean skipAttachments, boolean placedLinks)
			throws SQLiteException {
		int count = c.getCount();
		ArrayList<Waypoint3> result = new ArrayList<Waypoint3>(count);

		for (int i = 0; i < count; i++) {
			c.moveToNext();
			result.add(readPoi(track, c, skipAttachments, placedLinks));
		} // for

		c.close();
		return result;
	} // readPois()

	public final Waypoint3 readPoi(Track track, Cursor c, boolean skipAttachments,
			boolean placedLinks) throws SQLiteException {
		Waypoint3 waypoint;

		// type 2 is a cache
		if (c.getInt(7) == 2) {
			waypoint = new Waypoint3(null,0, 0,c.getDouble(4), c.getDouble(3), (float) c.getDouble(5),new Date(c.getLong(6)), c.getInt(7), c.getString(1),
					c.getString(2), c.getString(10), c.getString(14),
					c.getString(13), c.getString(12), null);
			Long foundTime = c.getLong(11);
			// A found date of 0 means none.
			if (foundTime != 0) {
				waypoint.setFoundDate(new Date(foundTime));
			} // if
		} else {
			// read as a placed waypoint if it has an uri or if requested
			String uri = c.getString(8);
			if (uri != null && uri.length() > 0 ? true : placedLinks) {
				waypoint = new PlacedWaypoint(track,0, 0, c.getDouble(4), c.getDouble(3),
						(float) c.getDouble(5), new Date(c.getLong(6)),
						c.getInt(7), c.getString(1), c.getString(2));
				((PlacedWaypoint) waypoint).uri = uri;
			} else { 
				waypoint = new Waypoint3(track,0,0, c.getDouble(4), c.getDouble(3),
						(float) c.getDouble(5), new Date(c.getLong(6)),
						c.getInt(7), c.getString(1), c.getString(2));
			}
		}

		// assign tag
		waypoint.tag = Waypoint3.getCache().findById(waypoint.index).name;
		waypoint.dbId = c.getLong(0);
		waypoint.trackId = c.getLong(9); // owning track
		waypoint.childIds = loadTrackIdsForPoi(waypoint.dbId);

		waypoint.color = c.getString(15);
		waypoint.sortKey = c.getInt(18);
		waypoint.note = c.getString(16);
		waypoint.path = c.getString(17);
		waypoint.label = c.getString(19);
		waypoint.radius = c.getInt(21);
		waypoint.priority = c.getInt(22);

		if (waypoint instanceof PlacedWaypoint) {
			// poiuserid 1 is the marker poiValues writes for CENTRO_ABAJO alignment.
			if (c.getLong(20) == 1)
				((PlacedWaypoint) waypoint).alignment = PlacedWaypoint.Alignment.CENTRO_ABAJO;
		}

		// tweak to make sure folder is recognized
		if (waypoint.color == null
				|| !WptFolders.getFolderSet(false).contains(waypoint.color))
			waypoint.color = defaultFolderName;

		// ahora las extensiones
		if (!skipAttachments) {
			Cursor cursor = database.query(true, "ext", new String[] { "_id",
					"extpoi", "exttipo", "extsubtipo", "extdata", "exttrack" },
					"extpoi=" + waypoint.dbId, null, null, null, null, null);
			int extensions = cursor.getCount();
			for (int j = 0; j < extensions; j++) {
				cursor.moveToNext();
				// exttipo holds the enum ordinal written by extValues, so reordering
				// Attachment.ImageType changes the meaning of stored rows.
				waypoint.addPoint(new Attachment(
						Attachment.ImageType.values()[cursor.getInt(2)], cursor
								.getString(4), cursor.getInt(3)));
			} // for
			cursor.close();
		} // if

		return waypoint;
	} // readPoi()

	/*
	 * Adds the waypoints linked to the track through tracks_wpts.
	 */
	public final void loadWaypoints(Track parent,
			ArrayList<Waypoint3> children, boolean placedLinks)
			throws SQLiteException {
		Cursor parents = database.query(true, "tracks_wpts", new String[] { "trk","wpt" }, "trk=" + parent.dbId,
				null, null, null, null, null);
		int parents_count = parents.getCount();
		for (int i = 0; i < parents_count; i++) {
			parents.moveToNext();
			children.add(loadPoi(parent, parents.getLong(1), placedLinks));
		}
		parents.close();
		
	} // loadWaypoints()

	/*
	 * Returns the ids of the tracks a poi is linked to.
	 */
	public final long[] loadTrackIdsForPoi(long poiId) throws SQLiteException {
		Cursor c = database.query(true, "tracks_wpts", new String[] { "trk",
				"wpt" }, "wpt=" + poiId, null, null, null, null, null);
		int count = c.getCount();
		long[] trackIds = new long[count];
		for (int i = 0; i < count; i++) {
			c.moveToNext();
			trackIds[i] = c.getLong(0);
		} // for
		c.close();
		return trackIds;
	} // loadTrackIdsForPoi()

	public final ArrayList<Waypoint3> readCaches(Cursor c, boolean skipAttachments)
			throws SQLiteException {
		int count = c.getCount();
		ArrayList<Waypoint3> result = new ArrayList<Waypoint3>(count);
		Waypoint3 w;

		for (int i = 0; i < count; i++) {
			c.moveToNext();
			w = readPoi(null, c, skipAttachments, false);
			// A type 2 row always yields a Waypoint, so this keeps every row of a cache query.
			if (w instanceof Waypoint3)
				result.add(w);
		} // for

		c.close();
		return result;
	} // readCaches()

	public final Track readTrack(Cursor info, boolean loadPoints,
			boolean compress, boolean loadWaypoints, boolean placedLinks)
			throws SQLiteException {
		String name = info.getString(1); // trackname
		if (name == null)
			name = "";
		Track track = new Track(name, new Date(info.getLong(3)));
		track.dbId = info.getLong(0); // id
		track.description = info.getString(2); // trackdescr
		track.sourcePath = info.getString(6); // trackdir
		track.label = info.getString(7); // trackfolder
		// tweak to ensure folder recognized
		if (track.label == null
				|| !WptFolders.getFolderSet(false).contains(track.label))
			track.label = defaultFolderName;

		track.iconType = info.getInt(5); // tracktipo
		track.startLongitude = info.getDouble(8); // tracklat
		track.startLatitude = info.getDouble(9); // tracklon
		track.city = info.getString(10); // trackciudad
		track.groupId = info.getString(11); // trackpais
		track.serverId = info.getInt(12); // trackidserver
		track.difficulty = info.getInt(13); // trackdificultad
				
		track.userName = info.getString(14); // trackuser
		track.lastSaveTime = info.getLong(15); // trackuserid
		
		String modSpec = info.getString(16); // trackibpmod
		if (modSpec != null) {
			// aqui, trackibp y trackibpref cambian el orden
			track.setMapSource(new ActivityModes(modSpec, info.getString(18), info.getInt(17)));
		}
		float coef=info.getFloat(19); // trackcoef
		// A stored coefficient of zero or less leaves the Track's own scale in place.
		if(coef>0){
			track.scale=coef;
		}
		track.stravaActivityId=info.getLong(20); // trackstrav

		////// loading the segments
		Cursor c = database.query(true, "segments", new String[] { "_id",
				"segname", "segdescr", "segfechaini", "segfechafin",
				"segtimeup", "segtimedown", "segmaxalt", "segminalt",
				"segavgspeed", "segupalt", "segdownalt", "segdist",
				"segtimemov", "segtrack", "segmaxspeed", "segcolor",
				"segstroke", "segfill", "segfillColor" }, "segtrack="
				+ track.dbId, null, null, null, null, null);
		int count = c.getCount();
		ArrayList<Track.Segment> newSegments = new ArrayList<Track.Segment>();
		boolean hasSensorValues = false;
		for (int i = 0; i < count; i++) {
			Track.Segment dsegment = track.new Segment();
			newSegments.add(dsegment);
			c.moveToNext();
			String segName = c.getString(1);

			dsegment.dbId = c.getLong(0); // _id
			dsegment.name = segName; // name
			dsegment.description = c.getString(2); // descr
			dsegment.avgSpeed = c.getDouble(9); // avgspeed
			dsegment.totalDistance = c.getDouble(12); // dist
			// Segment fields map to columns whose names don't match them (ascent to segtimemov,
			// descent to segtimeup and so on). segmentValues writes the same pairs, so both must
			// stay in step.
			dsegment.elevationLoss = c.getDouble(11); // downalt
			dsegment.maxAltitude = c.getDouble(7); // maxalt
			dsegment.minAltitude = c.getDouble(8); // minalt
			dsegment.descentTime = c.getLong(6); // timedown
			dsegment.ascent = c.getLong(13); // timemov
			dsegment.startTime = c.getLong(3);
			// segfechafin holds the end time, so a start of 1000 and an end of 1500 give a
			// duration of 500, matching segmentValues.
			dsegment.duration = c.getLong(4) - dsegment.startTime;
			dsegment.descent = c.getLong(5); // timeup
			dsegment.elevationGain = c.getDouble(10); // upalt
			dsegment.maxSpeedValue = c.getDouble(15);
			dsegment.strokeColor = c.getInt(16);
			dsegment.strokeWidth = c.getFloat(17);
			// segmentValues writes segfill, as 1, only for locked segments. Any positive value
			// reads back as both locked and visible.
			dsegment.locked = c.getInt(18) > 0;
			dsegment.visible = dsegment.locked;
			dsegment.elevated = true;
			dsegment.fillColor = c.getInt(19);

			if (loadPoints) {
				ArrayList<TrackPoint2> newPoints = new ArrayList<TrackPoint2>();

				Cursor pc = database.query(true, "trackpoints", new String[] {
						"_id", "trkptlat", "trkptlon", "trkptalt",
						"trkpttime", "trkptsen" }, "trkptseg" + "="
						+ c.getLong(0), null, null, null, null, null);
				int pcount = pc.getCount();

				for (int j = 0; j < pcount; j++) {
					pc.moveToNext();
					byte[] sensorBlob = pc.getBlob(5);

					TrackPoint2 tp;
					// TrackPoint2 and PacketMeta take longitude before latitude, hence column 2
					// before column 1.
					if (sensorBlob == null) {
						tp = new TrackPoint2(pc.getDouble(2),
								pc.getDouble(1), (float) pc.getDouble(3),
								pc.getLong(4));
					} // if
					else {
						PacketMeta tpv;
						tp = tpv = new PacketMeta(pc.getDouble(2),
								pc.getDouble(1), (float) pc.getDouble(3),
								pc.getLong(4));

						float[] values2 = ArrayUtil.toFloats(sensorBlob);
						tpv.setSensorValues(values2);

						hasSensorValues = true;
					} // else

					newPoints.add(tp);
				} // for

				// Loaded points count as already stored, so a later save writes only points added
				// after this.
				dsegment.replacePoints(newPoints);
				dsegment.markClosed();
				dsegment.pointLimit = pcount;
				pc.close();

				if (compress) {
					// Compresses repeatedly until the segment fits the configured point limit.
					while (true) {
						int size = dsegment.size();
						int limit = Aplicacion.instance.settings.maxPaintPoints;
						if (size <= limit)
							break;
						track.compressSegment(dsegment, limit);
					} // while
				} // if
			} // if
		} // for

		track.setSegments(newSegments);
		c.close();

		if (loadWaypoints)
			track.setWaypoints(loadWaypointsForTrack(track, placedLinks));

		// The heart table is read only when points were loaded, since its values are spread onto
		// the points.
		if (loadPoints)
			loadHeartRate(track, hasSensorValues, compress);
		return track;
	} // readTrack()

	public final Waypoint3 loadPoi(Track track, long poiId, boolean placedLinks)
			throws SQLException {
		Waypoint3 waypoint = null;

		open();
		try {
			Cursor c = database.query(true, TABLE_POI, PROJ_POI, "_id=" + poiId, null,
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToNext();
				waypoint = readPoi(track, c, false, placedLinks);
			} // if
			c.close();
		} // try
		finally {
			closeDatabase();
		} // finally

		return waypoint;
	} // loadPoi()

	public final ArrayList<Waypoint3> queryAllPois(boolean skipAttachments)
			throws SQLException {
		ArrayList<Waypoint3> result;

		open();
		try {
			Cursor c = database.query(true, TABLE_POI, PROJ_POI, null, null, null,
					null, null, null);
			result = readPois(null, c, skipAttachments, false);
		} // try
		finally {
			closeDatabase();
		} // finally

		return result;
	} // queryAllPois()

	public final ArrayList<? extends Waypoint3> queryPoisByType(int type,
			boolean skipAttachments) throws SQLException {
		ArrayList<? extends Waypoint3> result;

		open();
		try {
			Cursor c = database.query(true, TABLE_POI, PROJ_POI, "poitipo=" + type,
					null, null, null, null, null);
			// type 2 is a cache
			if (type == 2)
				result = readCaches(c, skipAttachments);
			else
				result = readPois(null, c, skipAttachments, false);
		} // try
		finally {
			closeDatabase();
		} // finally

		return result;
	} // queryPoisByType()

	public final ArrayList<Waypoint3> queryPoisInArea(double bottomLat,
			double topLat, double leftLon, double rightLon, int maxCount)
			throws SQLException {

		open();
		try {
			// The bounds are inclusive on all four sides, and attachments are not read.
			Cursor c = database.query(true, TABLE_POI, PROJ_POI, QUERY_BOUNDS,
					new String[] { Double.toString(bottomLat),
							Double.toString(topLat), Double.toString(leftLon),
							Double.toString(rightLon) }, null, null, null, null);
			return readPois(null, c, true, false);
		} // try
		finally {
			closeDatabase();
		} // finally
	} // queryPoisInArea()

	public final void updatePoiInternal(Waypoint3 w, SQLiteDatabase db)
			throws SQLException {
		ContentValues values = poiValues(w);

		db.update("pois", values, "_id=" + w.dbId, null);

		// remove any previous extensions and reinsert the new set
		db.delete("ext", "extpoi=" + w.dbId, null);
		if (w.getPoints().size() > 0)
			for (Attachment attachment : w.getPoints()) {
				db.insert("ext", null, extValues(w, attachment));
			} // for
	} // updatePoiInternal()

	public final void updatePoisInternal(List<? extends Waypoint3> w)
			throws SQLException {
		open();
		try {
			database.beginTransaction();

			for (Waypoint3 wpt : w) {
				updatePoiInternal(wpt, database);
			} // for

			database.setTransactionSuccessful();
		} // try
		finally {
			database.endTransaction();

			// cerramos base sin comprobar errores
			closeDatabase();
		} // finally
	} // updatePoisInternal()

	public final ContentValues poiValues(Waypoint3 waypoint) {
		ContentValues values = new ContentValues();
		values.put("poiname", waypoint.getName());
		values.put("poidescr", waypoint.getDescription());
		values.put("poilat", waypoint.latitude);
		values.put("poilon", waypoint.longitude);
		values.put("poialt", waypoint.elevation);
		// guardamos ciudad
		values.put("poiciudad", waypoint.note);

		// guardamos ruta
		values.put("poipais", waypoint.path);

		// guardamos sortkey en la idserver
		values.put("poiidserver", waypoint.sortKey);

		values.put("poiuser", waypoint.label);

		// ma_z y mi_z guardan el radio y la prioridad del punto
		values.put("poima_z", waypoint.radius);
		values.put("poimi_z", waypoint.priority);

		// Without a date, poitime is not written.
		if (waypoint.date != null)
			values.put("poitime", waypoint.date.getTime());

		values.put("poitipo", waypoint.index);
		values.put("poitrack", waypoint.trackId);

		// the cache-specific values (type 2 is a cache)
		if (waypoint.index == 2
				&& waypoint instanceof Waypoint3) {
			Waypoint3 cache = waypoint;
			values.put("poicache", cache.getCode());
			if (cache.getFoundDate() != null)
				values.put("poifounddate", cache.getFoundDate().getTime());
			values.put("poinotes", cache.getNotes());
			values.put("poiurl", cache.getUrl());
			values.put("poiurlname", cache.getUrlName());
		} // if
		// get the uri for placed waypoints
		else if (waypoint instanceof PlacedWaypoint) {
			PlacedWaypoint mark = (PlacedWaypoint) waypoint;
			values.put("poiuri", mark.uri);
			// poiuserid is written only for this alignment; otherwise an insert keeps the column
			// default of -1.
			if (mark.alignment == PlacedWaypoint.Alignment.CENTRO_ABAJO)
				values.put("poiuserid", 1);
		} // else if

		if (waypoint.color != null)
			values.put("poifolder", waypoint.color);
		return values;
	} // poiValues()

	public final ContentValues extValues(Waypoint3 w, Attachment ext) {
		ContentValues values = new ContentValues();
		values.clear();
		values.put("extpoi", w.dbId);
		values.put("extdata", ext.getData());
		values.put("exttipo", ext.type.ordinal());
		values.put("extsubtipo", ext.getSubtype());
		values.put("exttrack", w.trackId);
		return values;
	} // extValues()

	public final ContentValues segmentValues(Track track, Track.Segment segment) {
		ContentValues values = new ContentValues();
		if (segment.name != null)
			values.put("segname", segment.name);
		if (segment.description != null)
			values.put("segdescr", segment.description);
		values.put("segfechaini", segment.startTime);
		// The end time is stored, not the duration.
		values.put("segfechafin", segment.startTime + segment.duration);
		values.put("segtimeup", segment.descent);
		values.put("segtimedown", segment.descentTime);
		values.put("segmaxalt", segment.maxAltitude);
		values.put("segminalt", segment.minAltitude);
		values.put("segavgspeed", segment.avgSpeed);
		values.put("segupalt", segment.elevationGain);
		values.put("segdownalt", segment.elevationLoss);
		values.put("segdist", segment.totalDistance);
		values.put("segtimemov", segment.ascent);
		values.put("segtrack", track.dbId);

		values.put("segmaxspeed", segment.maxSpeedValue);
		values.put("segcolor", segment.strokeColor);
		values.put("segstroke", segment.strokeWidth);
		if (segment.locked) {
			values.put("segfill", 1);
			values.put("segfillColor", segment.fillColor);

		}

		return values;
	} // segmentValues()

	public final ContentValues trackValues(Track newTrack) {
		ContentValues values = new ContentValues();
		values.put("trackname", newTrack.name);
		values.put("trackdescr", newTrack.description);
		values.put("trackfechaini", newTrack.getDate().getTime());
		values.put("tracktipo", newTrack.iconType);
		values.put("trackestado", 0);
		values.put("trackfolder", newTrack.label);

		values.put("trackciudad", newTrack.city);
		values.put("trackpais", newTrack.groupId);
		values.put("trackidserver", newTrack.serverId);
		values.put("trackuser", newTrack.userName);
		values.put("trackstrav", newTrack.stravaActivityId);

		values.put("trackuserid", newTrack.lastSaveTime);

		values.put("trackdificultad", newTrack.difficulty);
		values.put("trackdir", newTrack.sourcePath);
		ActivityModes mapSource = newTrack.getMapSource();
		if (mapSource != null) {
			values.put("trackibpmod", mapSource.spec);
			values.put("trackibpref", mapSource.label);
		}

		GeoPoint firstPoint = newTrack.getLocation();
		if (firstPoint != null) {
			values.put("tracklat", firstPoint.longitude);
			values.put("tracklon", firstPoint.latitude);
		} // if

		values.put("trackcoef", newTrack.scale);
		return values;
	} // trackValues()

	/**
	 * Returns -1 when the version table is missing or empty.
	 */
	public final int getVersion() throws SQLiteException {
		open();

		try {
			Cursor cursor = database.query("version", null, null, null, null,
					null, null);
			cursor.moveToNext();
			int version = cursor.getInt(0);
			cursor.close();
			return version;
		} // try
		catch (Exception e) {
			return -1;
		} // catch
		finally {
			closeDatabase();
		} // finally
	} // getVersion()

	public final void loadHeartRate(Track inside, boolean hasSensorValues,
			boolean compressed) throws SQLException {
		Packet packet;

		// When the points already carry sensor blobs, the heart table is not read.
		if (hasSensorValues) {
			packet = new Packet();
			packet.applyTo(inside);
		} else {
			open();
			try {
				Cursor c = database.query("heart", new String[] { "hrbpm",
						"hrresp", "hrposi", "hrdate", "hrspeed" }, "hrtrack="
						+ inside.dbId, null, null, null, null);
				int num = c.getCount();

				if (num > 0) {
					FloatAccumulator heart = new FloatAccumulator();
					FloatAccumulator breath = new FloatAccumulator();
					FloatAccumulator temp = new FloatAccumulator();
					FloatAccumulator speed = new FloatAccumulator();
					LongList heartTimes = new LongList();
					LongList breathTimes = new LongList();
					LongList tempTimes = new LongList();
					LongList speedTimes = new LongList();
					packet = new Packet();

					for (int i = 0; i < num; ++i) {
						c.moveToNext();
						float f;
						long time = c.getLong(3); // hrdate

						// we have a heart rate
						if ((f = c.getInt(0)) > 0) {
							heart.add(f); // hrbpm
							heartTimes.add(time);
						} // if

						// temperature, stored with a 273.16 offset
						else if ((f = c.getFloat(2)) > 0) {// hrposi
							// Temperature is stored offset by 273.16, so a stored 293.16 becomes
							// 20.0.
							temp.add(f - 273.16F);
							tempTimes.add(time);
						} // else if

						// we have breath rate
						else if ((f = c.getFloat(1)) > 0) {
							breath.add(f); // hrresp
							breathTimes.add(time);
						} // else if

						// we have speed
						else if ((f = c.getFloat(4)) > 0) {
							speed.add(f); // hrspeed
							speedTimes.add(time);
						} // else if
					} // for

					for (Track.Segment segment : inside.getSegments()) {
						// apply the interpolated values to each point and
						// turn the plain track points into PacketMeta
						// instances
						final ArrayList<TrackPoint2> oldPoints = segment
								.pointList();
						final ArrayList<TrackPoint2> newPoints = new ArrayList<TrackPoint2>();
						for (TrackPoint2 oldPoint : oldPoints) {
							float hr = packet.heartRate.interpolate(heart,
									heartTimes, oldPoint.time, -1.0F, 4000L);
							float br = packet.respiration.interpolate(breath,
									breathTimes, oldPoint.time, -1.0F, 4000L);
							float te = packet.temperature.interpolate(temp,
									tempTimes, oldPoint.time, -273.16F, 8000L);
							float sp = packet.speed.interpolate(speed, speedTimes,
									oldPoint.time, -1.0F, 4000L);

							TrackPoint2 point;
							if (hr > 0 || br > 0 || te > -273.16F || sp > 0) {
								PacketMeta pm;
								point = pm = new PacketMeta(oldPoint.longitude,
										oldPoint.latitude, oldPoint.elevation,
										oldPoint.time);

								// This order (heart rate, breath, temperature, speed) is the order
								// kept in the trackpoints blob.
								pm.setSensorValues(new float[] { hr, br, te, sp });
							} // if

							else
								// just in case we had missing values
								point = oldPoint;

							newPoints.add(point);
						} // for
						segment.unlockRead();

						// discard old points, keep the PacketMeta instances
						segment.replacePoints(newPoints);
					} // for
				} else {
					packet = null;
				} // else

				c.close();
			} finally {
				closeDatabase();
			} // finally

			// the heart rate values are now in the points, so rewrite the
			// points without the heart table rows
			if (packet != null) {
				packet.applyTo(inside);
				// Rewriting the points stores the values as trkptsen blobs and drops the heart
				// rows, so later loads take the hasSensorValues branch. The track row, its ids and
				// its waypoints stay as stored. Compressed points are not all the stored ones, so
				// they are not written; the heart rows stay for the next load.
				if (!compressed) {
					open();
					try {
						database.beginTransaction();
						for (Track.Segment segment : inside.getSegments()) {
							database.delete("trackpoints", "trkptseg=?",
									new String[] { String.valueOf(segment.dbId) });
							segment.pointLimit = 0;
							saveSegment(inside, segment, database);
						} // for
						database.delete("heart", "hrtrack=?",
								new String[] { String.valueOf(inside.dbId) });
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
						closeDatabase();
					} // finally
				} // if
			}
		} // else
	} // loadHeartRate()

	public final void execSql(String sql) {
		try {
			database.execSQL(sql);
		} catch (SQLException ex) {
			// failures are ignored
		} // catch

	} // execSql()
	
	/**
	 * The database version.
	 */
	private static final int SQLITE_VERSION = 17;

	// Database table column names
	private static final String ID_KEY = "_id";

	// convenience constants for project queries
	private static final String TABLE_TRACK = "tracks";
	static final String TABLE_POI = "pois";

	/**
	 * readPoi reads these columns by position, so the order here must match the indices used
	 * there, for example 15 for poifolder and 22 for poimi_z.
	 */
	static final String[] PROJ_POI = new String[] { ID_KEY, "poiname",
		"poidescr", "poilat", "poilon", "poialt", "poitime", "poitipo", "poiuri",
		"poitrack", "poicache", "poifounddate", "poinotes", "poiurl",
		"poiurlname", "poifolder", "poiciudad", "poipais", "poiidserver",
		"poiuser", "poiuserid", "poima_z", "poimi_z" };

	/**
	 * readTrack reads these columns by position and renameFolder uses index 7 for trackfolder, so
	 * they must not be reordered.
	 */
	private static final String[] PROJ_TRACK = new String[] { ID_KEY, "trackname",
		"trackdescr", "trackfechaini", "trackestado", "tracktipo", "trackdir",
			"trackfolder", "tracklat", "tracklon", "trackciudad", "trackpais",
			"trackidserver", "trackdificultad", "trackuser", "trackuserid",
			"trackibpmod", "trackibp", "trackibpref", "trackcoef", "trackstrav" };

	// predefined queries
	
	private static final String QUERY_BOUNDS = "poilat>=? AND poilat<=? AND poilon>=? AND poilon<=?";

}// TrackDatabase
