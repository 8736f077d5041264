package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

/**
 * The tile database of an offline map (table tiles: x, y, z, image), read only.
 */
public class ImageDatabase {
    public static final String[] columns = {"image"};
    public final String dbPath;
    public SQLiteDatabase db;

    public ImageDatabase(String dbPath) {
        this.dbPath = dbPath;
    }

    public void open() {
        db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** The stored bytes of a tile, or null. */
    public byte[] loadTile(int x, int y, int z) {
        if (db == null) return null;
        try (Cursor c = db.query("tiles", columns, "x=? AND y=? AND z=?",
                new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(z)}, null, null, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The image bytes from the stored bytes (stored as they are here). */
    public byte[] decrypt(byte[] blob) {
        return blob;
    }

    public byte[] getTileData(int x, int y, int z) {
        byte[] b = loadTile(x, y, z);
        return b == null ? null : decrypt(b);
    }

    public Bitmap getBitmap(int x, int y, int z, int tileSize) {
        return BitmapDecoder.decode(getTileData(x, y, z), tileSize, tileSize);
    }
}
