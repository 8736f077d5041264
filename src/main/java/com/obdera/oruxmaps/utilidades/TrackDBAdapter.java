/*
 * Stores recorded tracks, their segments and points, waypoints with their extension records, and
 * heart-rate samples in one SQLite file, and rebuilds the in-memory Track, PuntoInteresMapa,
 * Geocache and HeartBeatLog objects from it. Most data methods open the connection themselves when
 * isOpen is false and close it in a finally block; the variants taking closeBD=false leave it
 * open, so a caller can keep reading its cursors or keep its transaction going while they run. The
 * tables have no foreign keys and are tied together only by track, segment and waypoint id
 * columns. Inserts must therefore write parent rows first to learn their ids, and deletes must
 * clear child rows explicitly. Incremental saving relies on counters kept in the objects
 * themselves: ultimoPuntoGuardado per segment and lastBpmInDB per heart log mark how many items
 * are already stored.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TrackDBAdapter {

//	tracks table
    public static final String KEY_ID = "_id";
    public static final int VERSION = 2;
    public static final String KEY_TRACKNAME = "trackname";
    public static final String KEY_TRACKDESCR = "trackdescr";
    public static final String KEY_TRACKFECHAINI = "trackfechaini";
    public static final String KEY_TRACKESTADO = "trackestado";
    public static final String KEY_TRACKTIPO = "tracktipo";

//	segments table
    public static final String KEY_SEGNAME = "segname";
    public static final String KEY_SEGDESCR = "segdescr";
    public static final String KEY_SEGFECHAINI = "segfechaini";
    public static final String KEY_SEGFECHAFIN = "segfechafin";
    public static final String KEY_SEGTIMEUP = "segtimeup";
    public static final String KEY_SEGTIMEDOWN = "segtimedown";
    public static final String KEY_SEGMAXALT = "segmaxalt";
    public static final String KEY_SEGMINALT = "segminalt";
    public static final String KEY_SEGAVGSPEED = "segavgspeed";
    public static final String KEY_SEGUPALT = "segupalt";
    public static final String KEY_SEGDOWNALT = "segdownalt";
    public static final String KEY_SEGDIST = "segdist";
    public static final String KEY_SEGTIMEMOV = "segtimemov";
    public static final String KEY_SEGTRACK = "segtrack";

//	trackpoints table
    public static final String KEY_TRKPTLAT = "trkptlat";
    public static final String KEY_TRKPTLON = "trkptlon";
    public static final String KEY_TRKPTALT = "trkptalt";
    public static final String KEY_TRKPTTIME = "trkpttime";
    public static final String KEY_TRKPTTRACK = "trkpttrack";
    public static final String KEY_TRKPTSEG = "trkptseg";

//	poi table
    public static final String KEY_POINAME = "poiname";
    public static final String KEY_POIDESCR = "poidescr";
    public static final String KEY_POILAT = "poilat";
    public static final String KEY_POILON = "poilon";
    public static final String KEY_POIALT = "poialt";
    public static final String KEY_POITIME = "poitime";
    public static final String KEY_POITIPO = "poitipo";
    public static final String KEY_POIURI = "poiuri";
    public static final String KEY_POITRACK = "poitrack";
    public static final String KEY_POICACHE = "poicache";
    public static final String KEY_POIFOUNDDATE = "poifounddate";
    public static final String KEY_POINOTES = "poinotes";
    public static final String KEY_POIURL = "poiurl";
    public static final String KEY_POIURLNAME = "poiurlname";

    // ext table
    public static final String KEY_EXTPOI = "extpoi";
    public static final String KEY_EXTTIPO = "exttipo";
    public static final String KEY_EXTDATA = "extdata";
    public static final String KEY_EXTSUBTIPO = "extsubtipo";
    public static final String KEY_EXTTRACK = "exttrack";

    // heart table
    public static final String KEY_HEARTTRACK = "hrtrack";
    public static final String KEY_HEARTBPM = "hrbpm";
    public static final String KEY_HEARTPOS = "hrposi";
    public static final String KEY_HEARTRES = "hrresp";
    public static final String KEY_HEARTTEM = "hrtemp";
    public static final String KEY_HEARTTIME = "hrdate";

    /**
     * Column positions within the projection arrays that getAllTracks and getTrack pass to query,
     * where position 0 is KEY_ID; extractTrackFromCursor reads by these indexes, so they must stay
     * in step with those arrays.
     */
    public static final int COL_TRACKNAME = 1;
    public static final int COL_TRACKDESCR = 2;
    public static final int COL_TRACKFECHAINI = 3;
    public static final int COL_TRACKESTADO = 4;
    public static final int COL_TRACKTIPO = 5;

    /**
     * Positions within the segment projection built in extractTrackFromCursor; for example
     * COL_SEGDIST = 12 reads KEY_SEGDIST because it is the thirteenth name in that array, counting
     * KEY_ID at 0.
     */
    public static final int COL_SEGNAME = 1;
    public static final int COL_SEGDESCR = 2;
    public static final int COL_SEGFECHAINI = 3;
    public static final int COL_SEGFECHAFIN = 4;
    public static final int COL_SEGTIMEUP = 5;
    public static final int COL_SEGTIMEDOWN = 6;
    public static final int COL_SEGMAXALT = 7;
    public static final int COL_SEGMINALT = 8;
    public static final int COL_SEGAVGSPEED = 9;
    public static final int COL_SEGUPALT = 10;
    public static final int COL_SEGDOWNALT = 11;
    public static final int COL_SEGDIST = 12;
    public static final int COL_SEGTIMEMOV = 13;
    public static final int COL_SEGTRACK = 14;

    /**
     * Positions within the trackpoint projection in extractTrackFromCursor; only latitude,
     * longitude, altitude and time are read back there, not the track and segment positions.
     */
    public static final int COL_TRKPTLAT = 1;
    public static final int COL_TRKPTLON = 2;
    public static final int COL_TRKPTALT = 3;
    public static final int COL_TRKPTTIME = 4;
    public static final int COL_TRKPTTRACK = 5;
    public static final int COL_TRKPTSEG = 6;

    /**
     * Positions within the fifteen-name waypoint projection repeated in getWptsTrack, getAllWpts,
     * getAllWptsTipo and getWpt; extractWptFromCursor reads by these indexes, so all four arrays
     * must list the names in the same order.
     */
    public static final int COL_POINAME = 1;
    public static final int COL_POIDESCR = 2;
    public static final int COL_POILAT = 3;
    public static final int COL_POILON = 4;
    public static final int COL_POIALT = 5;
    public static final int COL_POITIME = 6;
    public static final int COL_POITIPO = 7;
    public static final int COL_POIURI = 8;
    public static final int COL_POITRACK = 9;
    public static final int COL_POICACHE = 10;
    public static final int COL_POIFOUNDDATE = 11;
    public static final int COL_POINOTES = 12;
    public static final int COL_POIURL = 13;
    public static final int COL_POIURLNAME = 14;

    /**
     * Positions within the extension projection used by extractWptFromCursor, which lists
     * KEY_EXTSUBTIPO before KEY_EXTDATA, matching these values.
     */
    public static final int COL_EXTPOI = 1;
    public static final int COL_EXTTIPO = 2;
    public static final int COL_EXTSUBTIPO = 3;
    public static final int COL_EXTDATA = 4;
    public static final int COL_EXTTRACK = 5;

    public static final int COL_HEARTTRACK = 2;
    public static final int COL_HEARTBPM = 3;
    public static final int COL_HEARTPOS = 4;
    public static final int COL_HEARTRES = 5;
    public static final int COL_HEARTTEM = 6;
    public static final int COL_HEARTTIME = 7;

    /**
     * File name only; the constructor appends it to the routes directory to form the full path.
     */
    private static final String DATABASE_NAME = "oruxmapstracks.db";
    private static final String DATABASE_TABLE_TRACKS = "tracks";
    private static final String DATABASE_TABLE_SEGMENTS = "segments";
    private static final String DATABASE_TABLE_TRACKPOINTS = "trackpoints";
    private static final String DATABASE_TABLE_POIS = "pois";
    private static final String DATABASE_TABLE_EXT = "ext";
    private static final String DATABASE_TABLE_HEART = "heart";

    /**
     * Track header rows. trackfechaini holds the start Date as epoch milliseconds, and trackestado
     * is written as 0 by every insert and update in this class.
     */
    private static final String DATABASE_CREATETRACKS =
            "create table " + DATABASE_TABLE_TRACKS + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_TRACKNAME + " text, "
                    + KEY_TRACKDESCR + " text, "
                    + KEY_TRACKFECHAINI + " integer, "
                    + KEY_TRACKESTADO + " integer, "
                    + KEY_TRACKTIPO + " integer );";

    /**
     * One row per segment, linked to its track through segtrack. segfechafin holds start plus
     * elapsed time, so the elapsed value is recovered by subtraction when the row is read.
     */
    private static final String DATABASE_CREATESEGMENTS =
            "create table " + DATABASE_TABLE_SEGMENTS + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_SEGNAME + " text, "
                    + KEY_SEGDESCR + " text, "
                    + KEY_SEGFECHAINI + " integer, "
                    + KEY_SEGFECHAFIN + " integer, "
                    + KEY_SEGTIMEUP + " integer, "
                    + KEY_SEGTIMEDOWN + " integer, "
                    + KEY_SEGMAXALT + " real, "
                    + KEY_SEGMINALT + " real, "
                    + KEY_SEGAVGSPEED + " real, "
                    + KEY_SEGUPALT + " real, "
                    + KEY_SEGDOWNALT + " real, "
                    + KEY_SEGDIST + " real, "
                    + KEY_SEGTIMEMOV + " integer, "
                    + KEY_SEGTRACK + " integer );";

    /**
     * Point coordinates are stored as degrees in real columns. Each row carries both the track id
     * and the segment id, and points are read back by filtering on both.
     */
    private static final String DATABASE_CREATETRKPT =
            "create table " + DATABASE_TABLE_TRACKPOINTS + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_TRKPTLAT + " real, "
                    + KEY_TRKPTLON + " real, "
                    + KEY_TRKPTALT + " real, "
                    + KEY_TRKPTTIME + " integer, "
                    + KEY_TRKPTTRACK + " integer, "
                    + KEY_TRKPTSEG + " integer );";

    /**
     * Waypoint rows; poitrack links a waypoint to a track. The geocache columns from poicache
     * onward are filled only by the insert and update paths that handle type 2 Geocache objects.
     */
    private static final String DATABASE_CREATEPOIS =
            "create table " + DATABASE_TABLE_POIS + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_POINAME + " text, "
                    + KEY_POIDESCR + " text, "
                    + KEY_POILAT + " real, "
                    + KEY_POILON + " real, "
                    + KEY_POIALT + " real, "
                    + KEY_POITIME + " integer, "
                    + KEY_POITIPO + " integer, "
                    + KEY_POIURI + " text, "
                    + KEY_POITRACK + " integer, "
                    + KEY_POICACHE + " text, "
                    + KEY_POIFOUNDDATE + " integer, "
                    + KEY_POINOTES + " text, "
                    + KEY_POIURL + " text, "
                    + KEY_POIURLNAME + " text );";

    /**
     * Extension rows for waypoints. extpoi names the waypoint, exttrack repeats its track id so
     * removeTrackInt can clear a whole track's extensions in one delete, and exttipo stores an
     * enum ordinal.
     */
    private static final String DATABASE_CREATEEXT =
            "create table " + DATABASE_TABLE_EXT + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_EXTPOI + " integer, "
                    + KEY_EXTTIPO + " integer, "
                    + KEY_EXTSUBTIPO + " integer, "
                    + KEY_EXTDATA + " text ,"
                    + KEY_EXTTRACK + " integer );";

    /**
     * One row per heart-rate sample. insertHeartLog writes only the track, bpm and time columns,
     * so hrposi, hrresp and hrtemp stay NULL in the rows it adds.
     */
    private static final String DATABASE_CREATEHEART =
            "create table " + DATABASE_TABLE_HEART + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_HEARTTRACK + " integer, "
                    + KEY_HEARTBPM + " integer, "
                    + KEY_HEARTPOS + " integer, "
                    + KEY_HEARTRES + " integer, "
                    + KEY_HEARTTEM + " integer, "
                    + KEY_HEARTTIME + " integer );";

    /**
     * Single connection used by every method; open sets it, and it is set to null only when
     * creating the database fails.
     */
    private SQLiteDatabase db;
    /**
     * Tells whether the connection is usable; methods test it so that nested calls reuse the
     * caller's connection and transaction instead of reopening.
     */
    private boolean isOpen;
    protected AppStatus status;
    protected String path;

    /**
     * Reads the routes directory from the shared AppStatus once. The path is built by plain string
     * concatenation, so that directory value must already end with a separator. Nothing is opened
     * here.
     */
    public TrackDBAdapter() {
        status = AppStatus.getInstance();
        path = status.directorioRutas + DATABASE_NAME;
    }

    /**
     * Closes the connection if there is one and clears isOpen. db still refers to the closed
     * object afterwards, which is why the other methods test isOpen rather than checking db for
     * null.
     */
    public void close() {
        if (db != null) db.close();
        isOpen = false;
    }

    /**
     * Opening read-write without create fails when the file does not exist, and in that case the
     * file is created and all six tables are built. The fallback runs for any SQLiteException from
     * the first attempt and drops each table before creating it, so rows held by a file that
     * reaches this path are removed. If the fallback also fails, db is set to null and a new
     * SQLiteException without a message is thrown, leaving isOpen unchanged.
     */
    public void open() throws SQLiteException {
        // try without create
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        // try to create
        catch (SQLiteException ex) {
            try {
                db = SQLiteDatabase.openOrCreateDatabase(path, null);
                // Drops come before creates so that create table cannot fail on a table left over
                // in a partly built file.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TRACKS + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SEGMENTS + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TRACKPOINTS + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POIS + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_EXT + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_HEART + ";");
                db.execSQL(DATABASE_CREATETRACKS);
                db.execSQL(DATABASE_CREATESEGMENTS);
                db.execSQL(DATABASE_CREATETRKPT);
                db.execSQL(DATABASE_CREATEPOIS);
                db.execSQL(DATABASE_CREATEEXT);
                db.execSQL(DATABASE_CREATEHEART);
            } catch (SQLiteException ex2) {
                db = null;
                throw new SQLiteException();
            }
        }
        // Reached only when one of the two opens succeeded.
        isOpen = true;

    }

    /**
     * Makes sure an existing file has the heart table. It looks for a sqlite_master entry named
     * heart and creates the table only when none is found, so calling it again does nothing. It
     * always calls open, closes in finally, and turns any SQLiteException into a plain Exception.
     */
    public void updateDB() throws Exception {
        Cursor c = null;
        try {
            open();
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{"heart"});
            if (c.getCount() == 0) {
                db.execSQL(DATABASE_CREATEHEART);
            }
        } catch (SQLiteException ex) {
            throw new Exception();
        } finally {
            close();
            if (c != null) c.close();
        }

    }

    /**
     * Appends only the samples not yet stored, from index lastBpmInDB to the end of bpm, pairing
     * each value with the bpmTime entry at the same index. For example, with lastBpmInDB 10 and 14
     * samples, entries 10 to 13 are inserted and the counter becomes 14, so the next call starts
     * at 14. Nothing is written while trackId is -1.
     */
    public void insertHeartLog(HeartLogger.HeartBeatLog hr) {
        if (!isOpen) open();
        if (hr.trackId != -1) {
            try {
                // insert the BPM values
                ContentValues newValue = new ContentValues();
                // All rows go in one transaction, and the counter is advanced only after the
                // commit lines have run.
                db.beginTransaction();
                for (int i = hr.lastBpmInDB; i < hr.bpm.size(); i++) {
                    newValue.put(KEY_HEARTTRACK, hr.trackId);
                    newValue.put(KEY_HEARTBPM, hr.bpm.get(i));
                    newValue.put(KEY_HEARTTIME, hr.bpmTime.get(i));
                    db.insert(DATABASE_TABLE_HEART, null, newValue);
                    // The same ContentValues is reused for every row, so it is cleared after each
                    // insert.
                    newValue.clear();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                hr.lastBpmInDB = hr.bpm.size();
            }
            finally {
                close();
            }

        }
    }

    /**
     * Rebuilds sessions from one track's stored samples. Rows are walked in the order the query
     * returns them, and a new HeartBeatLog starts whenever the time is more than 15000 ms past the
     * previous row. For samples at 20000, 21000 and 40000 ms, the first starts a log (20000 minus
     * 0), the second joins it, and the third starts another (gap 19000). Errors are printed and
     * the logs built so far are returned.
     */
    public ArrayList<HeartLogger.HeartBeatLog> getHeartLog(long id, boolean closeBD) {
        ArrayList<HeartLogger.HeartBeatLog> resultados = new ArrayList<HeartLogger.HeartBeatLog>();
        HeartLogger.HeartBeatLog resultado = null;
        long lastTime = 0;
        if (!isOpen) open();
        try {
            // obtenemos la query result
            Cursor result = db.query(DATABASE_TABLE_HEART,
                    new String[]{KEY_HEARTBPM, KEY_HEARTTIME}, KEY_HEARTTRACK + "=" + id, null, null, null, null);
            // obtenemos el numero de filas
            int cont = result.getCount();
            for (int j = 0; j < cont; j++) {
                result.moveToNext();
                int bpm = result.getInt(0);
                long time = result.getLong(1);
                // un hueco de mas de 15 s empieza un nuevo registro
                if (time - lastTime > 15000) {
                    // mediaBpm holds the running sum while a log is being filled. It becomes the
                    // average when the next log starts; for example, 60 and 80 give a sum of 140
                    // and then an average of 70.
                    if (resultado != null) resultado.mediaBpm /= (float) resultado.bpm.size();
                    resultado = new HeartLogger.HeartBeatLog();
                    resultado.trackId = id;
                    resultados.add(resultado);
                }
                // lastTime is updated on every row, so each gap is measured between consecutive
                // samples, not from the first sample of the log.
                lastTime = time;
                resultado.bpm.add(bpm);
                resultado.bpmTime.add(time);
                if (bpm > resultado.maxBpm) resultado.maxBpm = bpm;
                if (bpm < resultado.minBpm) resultado.minBpm = bpm;
                resultado.mediaBpm += bpm;
            }
            // Averages the last log, which no later row closes. The check on cont is needed
            // because with no rows resultado is still null.
            if (cont > 0) {
                resultado.mediaBpm /= (float) resultado.bpm.size();
            }
            result.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (closeBD)
                close();
        }
        return (resultados);
    }


    /**
     * Changes only the header columns of an existing track row: name, description and type, with
     * state written back to 0. Segments, points and waypoints are left as they are. A null nombre
     * or descripcion is written as NULL here, unlike the insert paths, which skip null fields.
     */
    public void updateTrackSolo(Track tl) throws SQLException {
        if (!isOpen) open();
        try {
            ContentValues newValue = new ContentValues();
            newValue.put(KEY_TRACKNAME, tl.nombre);
            newValue.put(KEY_TRACKDESCR, tl.descripcion);
            newValue.put(KEY_TRACKTIPO, tl.tipo);
            newValue.put(KEY_TRACKESTADO, 0);
            db.update(DATABASE_TABLE_TRACKS, newValue, KEY_ID + "=" + tl.id, null);
        } finally {
            close();
        }
    }

    /**
     * Saves a track while it is being recorded, adding only what changed since the last call. It
     * creates the track row if id is -1, writes or rewrites the current segment's row, appends
     * that segment's points from ultimoPuntoGuardado on, and relinks waypoints to the track.
     * Everything runs in one transaction, and synchronized stops two saves through the same
     * adapter from interleaving on the shared connection. Returns the current segment's new
     * saved-point count, or 0 when there is no current segment with points.
     */
    public synchronized int updateTrackCompleto(Track _trackLog) throws SQLException {
        int res = 0;
        if (!isOpen) open();
        ContentValues newTaskValues = new ContentValues();
        try {
            db.beginTransaction();
            // primero se inserta en tracks
            // poner tipo, nombre , descripcion, fecha inicio, fecha fin
            if (_trackLog.id == -1) {
                if (_trackLog.nombre != null) newTaskValues.put(KEY_TRACKNAME, _trackLog.nombre);
                if (_trackLog.descripcion != null)
                    newTaskValues.put(KEY_TRACKDESCR, _trackLog.descripcion);
                if (_trackLog.fechaInicio != null)
                    newTaskValues.put(KEY_TRACKFECHAINI, _trackLog.fechaInicio.getTime());
                newTaskValues.put(KEY_TRACKESTADO, 0);
                newTaskValues.put(KEY_TRACKTIPO, _trackLog.tipo);
                // If this insert fails, id stays -1 and the segment and point steps below are
                // skipped.
                _trackLog.id = db.insert(DATABASE_TABLE_TRACKS, null, newTaskValues);
            }
            if (_trackLog.id != -1 && _trackLog.trkActual != null) {
                Track.TrackSeg tl = _trackLog.trkActual;
                if (tl.trackPoints.size() > 0) {
                    newTaskValues.clear();
                    // primero insertamos segmentos
                    if (tl.name == null || tl.name.equals("")) tl.name = "noname";
                    newTaskValues.put(KEY_SEGNAME, tl.name);
                    if (tl.desc != null) newTaskValues.put(KEY_SEGDESCR, tl.desc);
                    newTaskValues.put(KEY_SEGFECHAINI, tl.timeStart);
                    newTaskValues.put(KEY_SEGFECHAFIN, tl.timeStart + tl.timeElapse);
                    newTaskValues.put(KEY_SEGTIMEUP, tl.timeUp);
                    newTaskValues.put(KEY_SEGTIMEDOWN, tl.timeDown);
                    newTaskValues.put(KEY_SEGMAXALT, tl.maxAlt);
                    newTaskValues.put(KEY_SEGMINALT, tl.minAlt);
                    newTaskValues.put(KEY_SEGAVGSPEED, tl.avgSpeed);
                    newTaskValues.put(KEY_SEGUPALT, tl.upAlt);
                    newTaskValues.put(KEY_SEGDOWNALT, tl.downAlt);
                    newTaskValues.put(KEY_SEGDIST, tl.distance);
                    newTaskValues.put(KEY_SEGTIMEMOV, tl.timeNoMov);
                    newTaskValues.put(KEY_SEGTRACK, _trackLog.id);

                    // A segment id of -1 means the segment has no row yet. The id returned by
                    // insert is kept in the object, so later calls update the same row with the
                    // refreshed statistics.
                    if (tl.id == -1) {
                        tl.id = db.insert(DATABASE_TABLE_SEGMENTS, null, newTaskValues);
                    } else {
                        db.update(DATABASE_TABLE_SEGMENTS, newTaskValues, KEY_ID + "=" + tl.id, null);
                    }
                    // insertamos los trackpoints
                    try {
                        // The read lock on the segments is held while their points are read and
                        // written.
                        _trackLog.cierreSegementos.readLock().lock();
                        int cont = tl.trackPoints.size();
                        // timeAnt starts from the time of the last point already saved, so the
                        // first new point is compared with that time rather than with 0.
                        long timeAnt = 0; // para corregir problemas con puntos repetidos o hacia atras en el tiempo
                        if (_trackLog.trkActual.ultimoPuntoGuardado > 0)
                            timeAnt = tl.trackPoints.get(_trackLog.trkActual.ultimoPuntoGuardado - 1).time;
                        // Points earlier than the previous kept point are removed from the
                        // in-memory list, and cont and i are both decremented so the element that
                        // slid into slot i is examined next. For example, with a saved count of 3
                        // and times 10, 20, 30, 40, 35, 50: timeAnt is 30, 40 is stored, 35 is
                        // removed, and 50 is stored, leaving the count at 5. Equal times are kept,
                        // since only a strictly smaller time is dropped.
                        for (int i = _trackLog.trkActual.ultimoPuntoGuardado; i < cont; i++) {
                            PuntoTrack ptm = tl.trackPoints.get(i);
                            if (ptm.time < timeAnt) {
                                // puntos hacia atras en el tiempo
                                tl.trackPoints.remove(ptm);
                                cont--;
                                i--;
                            } else {
                                timeAnt = ptm.time;
                                // despues a los trackpoints
                                newTaskValues.clear();
                                // Latitude and longitude are written as the in-memory field
                                // divided by 1E7, so a field of 405000000 is stored as 40.5.
                                // extractTrackFromCursor passes these stored values straight to
                                // the PuntoTrack constructor.
                                newTaskValues.put(KEY_TRKPTLAT, ptm.lat / 1E7);
                                newTaskValues.put(KEY_TRKPTLON, ptm.lon / 1E7);
                                newTaskValues.put(KEY_TRKPTALT, ptm.alt);
                                // A time of 0 leaves the column out, so it is stored as NULL.
                                if (ptm.time != 0)
                                    newTaskValues.put(KEY_TRKPTTIME, ptm.time);
                                newTaskValues.put(KEY_TRKPTTRACK, _trackLog.id);
                                newTaskValues.put(KEY_TRKPTSEG, tl.id);
                                db.insert(DATABASE_TABLE_TRACKPOINTS, null, newTaskValues);
                                // The counter advances only for points actually written, which
                                // keeps it equal to the index of the next point to store.
                                _trackLog.trkActual.ultimoPuntoGuardado++;
                            }
                        }
                        res = _trackLog.trkActual.ultimoPuntoGuardado;
                    } finally {
                        _trackLog.cierreSegementos.readLock().unlock();
                    }
                }
            }
            // Waypoints whose idTrack differs from the track id are relinked and rewritten through
            // updateWpt with closeBD=false, so the connection and the open transaction stay in
            // use. updateWpt updates by poi.id, so only waypoints that already have a row are
            // changed.
            try {
                _trackLog.cierreWpts.readLock().lock();
                for (PuntoInteresMapa poi : _trackLog.wayPoints) {
                    if (poi.idTrack != _trackLog.id) {
                        poi.idTrack = _trackLog.id;
                        this.updateWpt(poi, false);
                    }
                }
            } finally {
                _trackLog.cierreWpts.readLock().unlock();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            close();
        }
        return (res);
    }

    /**
     * Writes a whole track as new rows: the header, then each segment that has points along with
     * all its points, then every waypoint with its extensions, all in one transaction. Returns the
     * new track id, and ids already in the objects are overwritten by the ones the inserts return.
     * If the track insert returns -1, the transaction ends without being marked successful,
     * nothing is committed, and -1 is returned.
     */
    public long insertTrack(Track _trackLog) throws SQLException {
        if (!isOpen) open();
        ContentValues newTaskValues = new ContentValues();
        // primero se inserta en tracks
        // poner tipo, nombre , descripcion, fecha inicio, fecha fin
        if (_trackLog.nombre != null) newTaskValues.put(KEY_TRACKNAME, _trackLog.nombre);
        if (_trackLog.descripcion != null) newTaskValues.put(KEY_TRACKDESCR, _trackLog.descripcion);
        if (_trackLog.fechaInicio != null)
            newTaskValues.put(KEY_TRACKFECHAINI, _trackLog.fechaInicio.getTime());
        newTaskValues.put(KEY_TRACKESTADO, 0);
        newTaskValues.put(KEY_TRACKTIPO, _trackLog.tipo);
        try {
            db.beginTransaction();
            _trackLog.id = db.insert(DATABASE_TABLE_TRACKS, null, newTaskValues);
            if (_trackLog.id == -1) { db.endTransaction(); return _trackLog.id; }
            // despues de cada segmento
            try {
                _trackLog.cierreSegementos.readLock().lock();
                for (Track.TrackSeg tl : _trackLog.segmentos) {
                    // Segments without points get no row and keep their previous id.
                    if (tl.trackPoints.size() != 0) {
                        newTaskValues.clear();
                        // primero insertamos segmentos
                        if (tl.name == null || tl.name.equals("")) tl.name = "noname";
                        newTaskValues.put(KEY_SEGNAME, tl.name);
                        if (tl.desc != null) newTaskValues.put(KEY_SEGDESCR, tl.desc);
                        newTaskValues.put(KEY_SEGFECHAINI, tl.timeStart);
                        newTaskValues.put(KEY_SEGFECHAFIN, tl.timeStart + tl.timeElapse);
                        newTaskValues.put(KEY_SEGTIMEUP, tl.timeUp);
                        newTaskValues.put(KEY_SEGTIMEDOWN, tl.timeDown);
                        newTaskValues.put(KEY_SEGMAXALT, tl.maxAlt);
                        newTaskValues.put(KEY_SEGMINALT, tl.minAlt);
                        newTaskValues.put(KEY_SEGAVGSPEED, tl.avgSpeed);
                        newTaskValues.put(KEY_SEGUPALT, tl.upAlt);
                        newTaskValues.put(KEY_SEGDOWNALT, tl.downAlt);
                        newTaskValues.put(KEY_SEGDIST, tl.distance);
                        newTaskValues.put(KEY_SEGTIMEMOV, tl.timeNoMov);
                        newTaskValues.put(KEY_SEGTRACK, _trackLog.id);
                        tl.id = db.insert(DATABASE_TABLE_SEGMENTS, null, newTaskValues);
                        // despues a los trackpoints
                        Iterator<PuntoTrack> pointIterator = tl.trackPoints.iterator();
                        while (pointIterator.hasNext()) {
                            newTaskValues.clear();
                            PuntoTrack ptm = pointIterator.next();
                            newTaskValues.put(KEY_TRKPTLAT, ptm.lat / 1E7);
                            newTaskValues.put(KEY_TRKPTLON, ptm.lon / 1E7);
                            newTaskValues.put(KEY_TRKPTALT, ptm.alt);
                            if (ptm.time != 0)
                                newTaskValues.put(KEY_TRKPTTIME, ptm.time);
                            newTaskValues.put(KEY_TRKPTTRACK, _trackLog.id);
                            newTaskValues.put(KEY_TRKPTSEG, tl.id);
                            db.insert(DATABASE_TABLE_TRACKPOINTS, null, newTaskValues);
                        }
                        // Marks the whole segment as saved, so a following updateTrackCompleto
                        // appends only points added after this call.
                        tl.ultimoPuntoGuardado = tl.trackPoints.size();
                    }
                }
            } finally {
                _trackLog.cierreSegementos.readLock().unlock();
            }
            try {
                _trackLog.cierreWpts.readLock().lock();
                // wayPoints
                for (PuntoInteresMapa poi : _trackLog.wayPoints) {
                    newTaskValues.clear();
                    if (poi.nombre != null) newTaskValues.put(KEY_POINAME, poi.nombre);
                    if (poi.descripcion != null) newTaskValues.put(KEY_POIDESCR, poi.descripcion);
                    newTaskValues.put(KEY_POILAT, poi.lat);
                    newTaskValues.put(KEY_POILON, poi.lon);
                    newTaskValues.put(KEY_POIALT, poi.alt);
                    if (poi.time != null)
                        newTaskValues.put(KEY_POITIME, poi.time.getTime());
                    newTaskValues.put(KEY_POITIPO, poi.tipo);
                    if (poi.uriFoto != null) newTaskValues.put(KEY_POIURI, poi.uriFoto);
                    poi.idTrack = _trackLog.id;
                    newTaskValues.put(KEY_POITRACK, poi.idTrack);
                    poi.id = db.insert(DATABASE_TABLE_POIS, null, newTaskValues);
                    if (poi.extensiones.size() > 0) {
                        Iterator<WaypointExtension> _it = poi.extensiones.iterator();
                        while (_it.hasNext()) {
                            WaypointExtension wptExt = _it.next();
                            newTaskValues.clear();
                            newTaskValues.put(KEY_EXTPOI, poi.id);
                            newTaskValues.put(KEY_EXTDATA, wptExt.getData());
                            newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
                            newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
                            newTaskValues.put(KEY_EXTTRACK, poi.idTrack);
                            db.insert(DATABASE_TABLE_EXT, null, newTaskValues);
                        }
                    }
                }
            } finally {
                _trackLog.cierreWpts.readLock().unlock();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            close();
        }
        return (_trackLog.id);
    }

    /**
     * Opens the connection, deletes one track with removeTrackInt, and closes. Returns true only
     * when the track header row itself was deleted.
     */
    public boolean removeTrack(long _rowIndex, boolean wptTambien) throws SQLException {
        boolean res = false;
        if (!isOpen) open();
        try {
            res = removeTrackInt(_rowIndex, wptTambien);
        } finally {
            close();
        }
        return (res);
    }

    /**
     * Deletes child rows before the track row: first waypoints and their extensions when
     * wptTambien is true, then the track's points, segments and heart samples. With wptTambien
     * false, waypoints keep a poitrack value naming the removed id. It works on the caller's
     * connection and inside the caller's transaction when there is one.
     */
    private boolean removeTrackInt(long _rowIndex, boolean wptTambien) throws SQLException {
        int res = 0;
        // borrar wpt
        if (wptTambien) {
            db.delete(DATABASE_TABLE_POIS, KEY_POITRACK + "=" + _rowIndex, null);
            db.delete(DATABASE_TABLE_EXT, KEY_EXTTRACK + "=" + _rowIndex, null);
        }
        // trackpoints
        db.delete(DATABASE_TABLE_TRACKPOINTS, KEY_TRKPTTRACK + "=" + _rowIndex, null);
        // segments
        db.delete(DATABASE_TABLE_SEGMENTS, KEY_SEGTRACK + "=" + _rowIndex, null);
        // heartlog
        db.delete(DATABASE_TABLE_HEART, KEY_HEARTTRACK + "=" + _rowIndex, null);
        // trackparticular
        res = db.delete(DATABASE_TABLE_TRACKS, KEY_ID + "=" + _rowIndex, null);
        return (res > 0);
    }

    /**
     * Appends one Track per header row to the caller's list and returns that same list. Tracks are
     * built with includePuntos false, so they carry segment statistics and waypoints but no points
     * or heart logs.
     */
    public ArrayList<Track> getAllTracks(ArrayList<Track> resultado) throws SQLException {
        if (!isOpen) open();
        try {
            Cursor result = db.query(DATABASE_TABLE_TRACKS,
                    new String[]{KEY_ID, KEY_TRACKNAME, KEY_TRACKDESCR, KEY_TRACKFECHAINI, KEY_TRACKESTADO, KEY_TRACKTIPO}, null, null, null, null, null);
            int cont = result.getCount();
            for (int j = 0; j < cont; j++) {
                result.moveToNext();
                Track tl = extractTrackFromCursor(result, false, false);
                resultado.add(tl);
            }
            result.close();
        } finally {
            close();
        }
        return (resultado);
    }

    /**
     * Returns null when no row has this id. With reducida true, reducePor2TrackLog is applied to
     * each segment with the limit 4000 for as long as the segment holds more than 4000 points.
     */
    public Track getTrack(long _id, boolean reducida) throws SQLException {
        Track tl = null;
        if (!isOpen) open();
        try {
            Cursor result = db.query(true, DATABASE_TABLE_TRACKS, new String[]{KEY_ID, KEY_TRACKNAME, KEY_TRACKDESCR, KEY_TRACKFECHAINI, KEY_TRACKESTADO, KEY_TRACKTIPO},
                    KEY_ID + "=" + _id, null, null, null, null, null);
            if ((result.getCount()) > 0) {
                result.moveToNext();
                tl = extractTrackFromCursor(result, true, reducida);
            }
            result.close();
        } finally {
            close();
        }
        return (tl);
    }

    // asume cursor, track, db is open
    private Track extractTrackFromCursor(Cursor result, boolean includePuntos, boolean reducida) {
        // Builds one Track from the current row of a tracks cursor and runs further queries on the
        // same connection for segments, points, heart logs and waypoints. The connection must
        // therefore stay open: the nested getHeartLog and getWptsTrack calls use closeBD false,
        // and closing is left to the public caller.
        Track tl = new Track();
        tl.id = result.getLong(0);
        tl.nombre = result.getString(COL_TRACKNAME);
        tl.descripcion = result.getString(COL_TRACKDESCR);
        tl.fechaInicio = new Date(result.getLong(COL_TRACKFECHAINI));
        tl.tipo = result.getInt(COL_TRACKTIPO);

        // obtener segmentos
        Cursor segmentCursor = db.query(true, DATABASE_TABLE_SEGMENTS,
                new String[]{KEY_ID, KEY_SEGNAME, KEY_SEGDESCR, KEY_SEGFECHAINI, KEY_SEGFECHAFIN, KEY_SEGTIMEUP, KEY_SEGTIMEDOWN, KEY_SEGMAXALT, KEY_SEGMINALT, KEY_SEGAVGSPEED, KEY_SEGUPALT, KEY_SEGDOWNALT, KEY_SEGDIST, KEY_SEGTIMEMOV, KEY_SEGTRACK},
                KEY_SEGTRACK + "=" + tl.id, null, null, null, null, null);
        int cont = segmentCursor.getCount();
        tl.segmentos = new ArrayList<Track.TrackSeg>(cont);
        for (int i = 0; i < cont; i++) {
            segmentCursor.moveToNext();

            Track.TrackSeg ts = tl.new TrackSeg();
            // trkActual is reassigned on each pass, so it ends as the last segment the query
            // returned, which is the segment where updateTrackCompleto appends new points.
            tl.trkActual = ts;
            tl.segmentos.add(ts);

            ts.id = segmentCursor.getLong(0);
            ts.name = segmentCursor.getString(COL_SEGNAME);
            ts.desc = segmentCursor.getString(COL_SEGDESCR);
            ts.avgSpeed = segmentCursor.getDouble(COL_SEGAVGSPEED);
            ts.distance = segmentCursor.getFloat(COL_SEGDIST);
            ts.downAlt = segmentCursor.getDouble(COL_SEGDOWNALT);
            ts.maxAlt = segmentCursor.getDouble(COL_SEGMAXALT);
            ts.minAlt = segmentCursor.getDouble(COL_SEGMINALT);
            ts.timeDown = segmentCursor.getLong(COL_SEGTIMEDOWN);
            ts.timeNoMov = segmentCursor.getLong(COL_SEGTIMEMOV);
            ts.timeStart = segmentCursor.getLong(COL_SEGFECHAINI);
            // Elapsed time is recovered from the stored end time; for example, a start of 1000 and
            // an end of 4600 give 3600.
            ts.timeElapse = segmentCursor.getLong(COL_SEGFECHAFIN) - ts.timeStart;
            ts.timeUp = segmentCursor.getLong(COL_SEGTIMEUP);
            ts.upAlt = segmentCursor.getDouble(COL_SEGUPALT);

            if (includePuntos) {
                // sacar track points
                Cursor pointCursor = db.query(true, DATABASE_TABLE_TRACKPOINTS,
                        new String[]{KEY_ID, KEY_TRKPTLAT, KEY_TRKPTLON, KEY_TRKPTALT, KEY_TRKPTTIME, KEY_TRKPTTRACK, KEY_TRKPTSEG},
                        KEY_TRKPTTRACK + "=" + tl.id + " AND " + KEY_TRKPTSEG + "=" + segmentCursor.getLong(0),
                        null, null, null, null, null);

                int pointCount = pointCursor.getCount();
                for (int j = 0; j < pointCount; j++) {
                    pointCursor.moveToNext();
                    // The constructor receives longitude first, then latitude, altitude and time.
                    PuntoTrack ptm = new PuntoTrack(pointCursor.getDouble(COL_TRKPTLON), pointCursor.getDouble(COL_TRKPTLAT), pointCursor.getDouble(COL_TRKPTALT), pointCursor.getLong(COL_TRKPTTIME));
                    ts.trackPoints.add(ptm);
                }
                // Setting ultimoPuntoGuardado to the loaded row count means a later
                // updateTrackCompleto does not write these points again.
                ts.ultimoPuntoGuardado = pointCount;
                pointCursor.close();
                if (reducida) {
                    while (ts.trackPoints.size() > 4000) {
                        tl.reducePor2TrackLog(ts, 4000);
                    }
                }
            }
        }
        // Heart logs are loaded only when points are requested.
        if (includePuntos)
            tl.addHeartBeatLog(getHeartLog(tl.id, false));

        segmentCursor.close();
        // obtener wpts
        tl.wayPoints = getWptsTrack(tl.id, false);
        return (tl);
    }

    /**
     * Rewrites an existing waypoint row by poi.id and replaces its extensions: the old extension
     * rows are deleted and the current list is inserted again. Null fields are left out of the
     * values, so those columns keep their previous contents, since update touches only the keys
     * present. Geocache columns are written only when tipo is 2 and the object is a Geocache. No
     * transaction is opened here; callers such as updateTrackCompleto supply one.
     */
    public void updateWpt(PuntoInteresMapa poi, boolean closeBD) throws SQLException {
        if (!isOpen) open();
        try {
            ContentValues newValue = new ContentValues();
            if (poi.nombre != null) newValue.put(KEY_POINAME, poi.nombre);
            if (poi.descripcion != null) newValue.put(KEY_POIDESCR, poi.descripcion);
            newValue.put(KEY_POILAT, poi.lat);
            newValue.put(KEY_POILON, poi.lon);
            newValue.put(KEY_POIALT, poi.alt);
            if (poi.time != null)
                newValue.put(KEY_POITIME, poi.time.getTime());
            newValue.put(KEY_POITIPO, poi.tipo);
            if (poi.uriFoto != null) newValue.put(KEY_POIURI, poi.uriFoto);
            newValue.put(KEY_POITRACK, poi.idTrack);
            if (poi.tipo == 2 && poi instanceof Geocache) {
                newValue.put(KEY_POICACHE, ((Geocache) poi).idGeocache);
                if (((Geocache) poi).fechaLocalizacion != null)
                    newValue.put(KEY_POIFOUNDDATE, ((Geocache) poi).fechaLocalizacion.getTime());
                newValue.put(KEY_POINOTES, ((Geocache) poi).notas);
                newValue.put(KEY_POIURL, ((Geocache) poi).linkGeocache);
                newValue.put(KEY_POIURLNAME, ((Geocache) poi).linkNombreGeocache);
            }
            // borro extensiones previas
            db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi.id, null);
            db.update(DATABASE_TABLE_POIS, newValue, KEY_ID + "=" + poi.id, null);
            // insertar extensiones si las hay
            if (poi.extensiones.size() > 0) {
                Iterator<WaypointExtension> _it = poi.extensiones.iterator();
                while (_it.hasNext()) {
                    WaypointExtension wptExt = _it.next();
                    newValue.clear();
                    newValue.put(KEY_EXTPOI, poi.id);
                    newValue.put(KEY_EXTDATA, wptExt.getData());
                    newValue.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
                    newValue.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
                    newValue.put(KEY_EXTTRACK, poi.idTrack);
                    db.insert(DATABASE_TABLE_EXT, null, newValue);
                }
            }
        } finally {
            if (closeBD)
                close();
        }
    }

    /**
     * Deletes each listed waypoint and its extension rows by id in one transaction, so either all
     * of them are committed or none are.
     */
    public void removeWpts(ArrayList<? extends PuntoInteresMapa> pois) throws SQLException {
        if (!isOpen) open();
        try {
            db.beginTransaction();
            for (PuntoInteresMapa poi : pois) {
                db.delete(DATABASE_TABLE_POIS, KEY_ID + "=" + poi.id, null);
                db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi.id, null);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            close();
        }

    }

    /**
     * Runs removeTrackInt for each id in one transaction. An id with no matching row simply
     * deletes nothing.
     */
    public void removeTracks(ArrayList<Long> pois, boolean wptTambien) throws SQLException {
        if (!isOpen) open();
        try {
            db.beginTransaction();
            for (Long poi : pois) {
                removeTrackInt(poi, wptTambien);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            close();
        }
    }

    /**
     * Runs the same two deletes as removeWpts for a single id, without a transaction.
     */
    public void removeWpt(long poi) throws SQLException {
        if (!isOpen) open();
        try {
            db.delete(DATABASE_TABLE_POIS, KEY_ID + "=" + poi, null);
            db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi, null);

        } finally {
            close();
        }
    }

    /**
     * Inserts every waypoint through insertPoi with closeBD false inside one transaction, then
     * closes. The returned count is the number of insertPoi calls, which equals the list size when
     * no exception is thrown.
     */
    public int insertPois(ArrayList<? extends PuntoInteresMapa> pois) throws SQLException {
        int cont = 0;
        if (!isOpen) open();
        try {
            db.beginTransaction();
            for (PuntoInteresMapa poi : pois) {
                insertPoi(poi, false);
                cont++;
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            close();
        }
        return (cont);
    }

    /**
     * Inserts one waypoint, then one ext row per extension, each carrying the new waypoint id and
     * the waypoint's idTrack. The new id is stored in poi.id and returned; it is -1 when the row
     * cannot be inserted.
     */
    public long insertPoi(PuntoInteresMapa poi, boolean closeBD) throws SQLException {
        if (!isOpen) open();
        try {
            ContentValues newTaskValues = new ContentValues();
            if (poi.nombre != null) newTaskValues.put(KEY_POINAME, poi.nombre);
            if (poi.descripcion != null) newTaskValues.put(KEY_POIDESCR, poi.descripcion);
            newTaskValues.put(KEY_POILAT, poi.lat);
            newTaskValues.put(KEY_POILON, poi.lon);
            newTaskValues.put(KEY_POIALT, poi.alt);
            if (poi.time != null)
                newTaskValues.put(KEY_POITIME, poi.time.getTime());
            newTaskValues.put(KEY_POITIPO, poi.tipo);
            if (poi.uriFoto != null) newTaskValues.put(KEY_POIURI, poi.uriFoto);
            newTaskValues.put(KEY_POITRACK, poi.idTrack);
            if (poi.tipo == 2 && poi instanceof Geocache) {
                newTaskValues.put(KEY_POICACHE, ((Geocache) poi).idGeocache);
                if (((Geocache) poi).fechaLocalizacion != null)
                    newTaskValues.put(KEY_POIFOUNDDATE, ((Geocache) poi).fechaLocalizacion.getTime());
                newTaskValues.put(KEY_POINOTES, ((Geocache) poi).notas);
                newTaskValues.put(KEY_POIURL, ((Geocache) poi).linkGeocache);
                newTaskValues.put(KEY_POIURLNAME, ((Geocache) poi).linkNombreGeocache);
            }
            poi.id = db.insert(DATABASE_TABLE_POIS, null, newTaskValues);
            if (poi.extensiones.size() > 0) {
                Iterator<WaypointExtension> _it = poi.extensiones.iterator();
                while (_it.hasNext()) {
                    WaypointExtension wptExt = _it.next();
                    newTaskValues.clear();
                    newTaskValues.put(KEY_EXTPOI, poi.id);
                    newTaskValues.put(KEY_EXTDATA, wptExt.getData());
                    newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
                    newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
                    newTaskValues.put(KEY_EXTTRACK, poi.idTrack);
                    db.insert(DATABASE_TABLE_EXT, null, newTaskValues);
                }
            }
        } finally {
            if (closeBD)
                close();
        }
        return (poi.id);
    }

    /**
     * Returns the waypoints linked to a track. extractWptsFromCursor builds the full list and
     * closes the cursor before the finally block can close the connection, so the result does not
     * depend on the connection staying open.
     */
    public ArrayList<PuntoInteresMapa> getWptsTrack(long track_id, boolean closeBD) throws SQLException {
        if (!isOpen) open();
        try {
            Cursor cursor = db.query(true, DATABASE_TABLE_POIS, new String[]{KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, KEY_POILON, KEY_POIALT,
                            KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, KEY_POICACHE,
                            KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME},
                    KEY_POITRACK + "=" + track_id, null, null, null, null, null);
            return (extractWptsFromCursor(cursor));
        } finally {
            if (closeBD)
                close();
        }
    }

    /**
     * Same as getWptsTrack, without the track filter.
     */
    public ArrayList<PuntoInteresMapa> getAllWpts(boolean closeBD) throws SQLException {
        if (!isOpen) open();
        try {
            Cursor cursor = db.query(true, DATABASE_TABLE_POIS, new String[]{KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, KEY_POILON, KEY_POIALT,
                            KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, KEY_POICACHE,
                            KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME},
                    null, null, null, null, null, null);
            return (extractWptsFromCursor(cursor));
        } finally {
            if (closeBD)
                close();
        }

    }

    /**
     * Reads the waypoints of one type; for type 2 the list holds Geocache objects built by
     * extractGeosFromCursor. It always closes the connection, so it must not be called from code
     * that still needs the connection open.
     */
    public ArrayList<? extends PuntoInteresMapa> getAllWptsTipo(int tipo) {
        if (!isOpen) open();
        try {
            Cursor cursor = db.query(true, DATABASE_TABLE_POIS, new String[]{KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, KEY_POILON, KEY_POIALT,
                            KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, KEY_POICACHE,
                            KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME},
                    KEY_POITIPO + "=" + tipo, null, null, null, null, null);
            // los geocaches se extraen como Geocache
            if (tipo == 2)
                return (extractGeosFromCursor(cursor));
            else
                return (extractWptsFromCursor(cursor));
        } finally {
            close();
        }


    }

    /**
     * Returns null when no waypoint has this id.
     */
    public PuntoInteresMapa getWpt(long _id) throws SQLException {
        PuntoInteresMapa poi = null;
        if (!isOpen) open();
        try {
            Cursor result = db.query(true, DATABASE_TABLE_POIS, new String[]{KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, KEY_POILON, KEY_POIALT,
                            KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, KEY_POICACHE,
                            KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME},
                    KEY_ID + "=" + _id, null, null, null, null, null);
            int cont = result.getCount();
            if (cont > 0) {
                result.moveToNext();
                poi = extractWptFromCursor(result);
            }
            result.close();
        } finally {
            close();
        }
        return (poi);
    }

    /**
     * Reads every row of the cursor into a waypoint and then closes the cursor. The connection
     * must be open, because each row triggers an extension query.
     */
    private ArrayList<PuntoInteresMapa> extractWptsFromCursor(Cursor cursor) {
        int cont = cursor.getCount();
        ArrayList<PuntoInteresMapa> pois = new ArrayList<PuntoInteresMapa>(cont);
        for (int i = 0; i < cont; i++) {
            cursor.moveToNext();
            PuntoInteresMapa poi = extractWptFromCursor(cursor);
            pois.add(poi);
        }
        cursor.close();
        return (pois);
    }

    /**
     * Keeps only the rows that extractWptFromCursor turned into Geocache objects, which it does
     * for stored type 2; all other rows are dropped.
     */
    private ArrayList<Geocache> extractGeosFromCursor(Cursor cursor) {
        int cont = cursor.getCount();
        ArrayList<Geocache> pois = new ArrayList<Geocache>(cont);
        for (int i = 0; i < cont; i++) {
            cursor.moveToNext();
            PuntoInteresMapa poi = extractWptFromCursor(cursor);
            if (poi instanceof Geocache)
                pois.add((Geocache) poi);
        }
        cursor.close();
        return (pois);
    }

    /**
     * Type 2 rows become Geocache objects carrying the cache id, link, link name and notes; all
     * other rows become plain PuntoInteresMapa. Both constructors receive longitude before
     * latitude.
     */
    private PuntoInteresMapa extractWptFromCursor(Cursor cursor) {
        PuntoInteresMapa poi;
        if (cursor.getInt(COL_POITIPO) == 2) {
            poi = new Geocache(null, 0, 0, cursor.getDouble(COL_POILON), cursor.getDouble(COL_POILAT),
                    cursor.getDouble(COL_POIALT), new Date(cursor.getLong(COL_POITIME)), cursor.getInt(COL_POITIPO),
                    cursor.getString(COL_POINAME), cursor.getString(COL_POIDESCR), cursor.getString(COL_POICACHE),
                    cursor.getString(COL_POIURLNAME), cursor.getString(COL_POIURL), cursor.getString(COL_POINOTES), null);
            // A stored found date of 0 is treated as no date, and fechaLocalizacion is left as the
            // constructor set it.
            Long ll = cursor.getLong(COL_POIFOUNDDATE);
            if (ll != null && ll != 0) {
                ((Geocache) poi).fechaLocalizacion = new Date(ll);
            }
        } else
            poi = new PuntoInteresMapa(null, 0, 0, cursor.getDouble(COL_POILON), cursor.getDouble(COL_POILAT),
                    cursor.getDouble(COL_POIALT), new Date(cursor.getLong(COL_POITIME)), cursor.getInt(COL_POITIPO),
                    cursor.getString(COL_POINAME), cursor.getString(COL_POIDESCR));
        poi.id = cursor.getLong(0);
        poi.idTrack = cursor.getLong(COL_POITRACK);
        // Only a non-null stored URI replaces uriFoto; otherwise the value from the constructor is
        // kept.
        String uri = cursor.getString(COL_POIURI);
        if (uri != null) {
            poi.uriFoto = uri;
        }
        // sacar extensiones
        Cursor ext = db.query(true, DATABASE_TABLE_EXT, new String[]{KEY_ID, KEY_EXTPOI, KEY_EXTTIPO, KEY_EXTSUBTIPO, KEY_EXTDATA, KEY_EXTTRACK},
                KEY_EXTPOI + "=" + poi.id, null, null, null, null, null);
        // The extensions of this waypoint come from a second query on the same connection,
        // filtered by the waypoint id.
        int cont_ext = ext.getCount();
        for (int k = 0; k < cont_ext; k++) {
            ext.moveToNext();
            // The stored exttipo is an index into WaypointExtension.TIPO.values(). Reordering or
            // removing constants of that enum changes how existing rows are read, and an index
            // past the end of the enum throws.
            WaypointExtension wptExt = new WaypointExtension(WaypointExtension.TIPO.values()[ext.getInt(COL_EXTTIPO)], ext.getString(COL_EXTDATA), ext.getInt(COL_EXTSUBTIPO));
            poi.extensiones.add(wptExt);
        }
        ext.close();
        return (poi);
    }

}
