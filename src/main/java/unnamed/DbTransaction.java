package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * The disk cache of online map tiles: one database of tiles keyed by map id, x, y and zoom, with
 * the time each was stored. Every user opens it (open/begin) and lets it go (flush/end); it is
 * closed when the last one has.
 */
public class DbTransaction {
    public static DbTransaction instance;
    public SQLiteDatabase db;
    public int users;

    public static synchronized DbTransaction getInstance() {
        if (instance == null) {
            instance = new DbTransaction();
        }
        return instance;
    }

    public static File getFile() {
        return new File(Aplicacion.instance.externalStoragePath + AppPaths.DATA_DIR + "OruxMapsCacheImages.db");
    }

    public synchronized void open() {
        if (db == null) {
            File f = getFile();
            f.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (mapid INTEGER, x INTEGER, y INTEGER, z INTEGER, time INTEGER, image BLOB, PRIMARY KEY (mapid, x, y, z))");
        }
        users++;
    }

    public synchronized void flush() {
        if (users > 0 && --users == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    public void begin() {
        open();
    }

    public void end() {
        flush();
    }

    public synchronized void putTile(long mapId, int x, int y, int z, long time, byte[] data) {
        if (db == null) return;
        ContentValues v = new ContentValues();
        v.put("mapid", mapId);
        v.put("x", x);
        v.put("y", y);
        v.put("z", z);
        v.put("time", time);
        v.put("image", data);
        db.insertWithOnConflict("tiles", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized byte[] getTileBytes(long mapId, int x, int y, int z) {
        if (db == null) return null;
        try (Cursor c = db.query("tiles", new String[]{"image"}, "mapid=? AND x=? AND y=? AND z=?",
                new String[]{String.valueOf(mapId), String.valueOf(x), String.valueOf(y), String.valueOf(z)}, null, null, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public Bitmap getTileBitmap(long mapId, int x, int y, int z, int tileSize) {
        return BitmapDecoder.decode(getTileBytes(mapId, x, y, z), tileSize, tileSize);
    }

    /** Drops the cached tiles of a map within radius tiles of (x, y) at zoom z; returns how many. */
    public synchronized int tileIndex(long mapId, int x, int y, int z, int radius) {
        if (db == null) return 0;
        return db.delete("tiles", "mapid=? AND z=? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ?",
                new String[]{String.valueOf(mapId), String.valueOf(z), String.valueOf(x - radius), String.valueOf(x + radius),
                        String.valueOf(y - radius), String.valueOf(y + radius)});
    }

    public synchronized void delete(long mapId) {
        if (db != null) db.delete("tiles", "mapid=?", new String[]{String.valueOf(mapId)});
    }

    public synchronized void deleteAll() {
        if (db != null) db.delete("tiles", null, null);
    }

    /** Over the size limit, drops the oldest tiles in proportion to the excess and compacts the file. */
    public synchronized void compact(long size, long maxSize) {
        if (db == null || size <= maxSize) return;
        long count = 0;
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM tiles", null)) {
            if (c.moveToFirst()) count = c.getLong(0);
        }
        long drop = Math.max(1, count - count * maxSize / size);
        db.execSQL("DELETE FROM tiles WHERE rowid IN (SELECT rowid FROM tiles ORDER BY time LIMIT ?)", new Object[]{drop});
        db.execSQL("VACUUM");
    }
}
