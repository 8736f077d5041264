/*
 * Reads map tiles from an MBTiles SQLite file. open sets the shared database field, the query
 * methods read the tiles and metadata tables through it, and close releases it. Each query method
 * first checks that field and returns defaults or null when no database is open. Tile lookups
 * convert the requested row into the file's numbering; getBitmap also decodes the blob, and
 * getTileData returns it raw. getBounds, getZoomRange and getTileSize describe the file as a
 * whole.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MbTilesReader extends ImageDatabase {
    /**
     * Single-column projection shared by both tile queries.
     */
    public static final String[] TILE_DATA_COLUMNS = new String[]{"tile_data"};
    public SQLiteDatabase database;
    public final String path;

    public MbTilesReader(String path) {
        super(path);
        this.path = path;
    }

    @Override
    public void close() {
        // Close errors are swallowed, and the field is cleared either way, so later queries see no
        // database and return their defaults.
        if (this.database != null) {
            try {
                this.database.close();
            } catch (SQLiteException ignored) {
            }

            this.database = null;
        }
    }

    /**
     * The array order is {min y, max y, min x, max x}, and these defaults are kept when no
     * database is open, the bounds row is missing, or the value does not split into four parts.
     * Parsing stops at the first bad number and leaves the remaining entries at their defaults.
     */
    public double[] getBounds() {
        double[] bounds = new double[]{-85.0D, 85.0D, -180.0D, 180.0D};
        if (this.database != null) {
            Cursor cursor = this.database.query("metadata", new String[]{"value"}, "name='bounds'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                String bound = cursor.getString(0);

                if (bound != null) {
                    String[] boundStr = bound.split(",");
                    // The stored order is min x, min y, max x, max y, so "-10,40,5,50" gives {40,
                    // 50, -10, 5}.
                    if (boundStr.length == 4) {
                        try {
                            bounds[2] = Double.parseDouble(boundStr[0]);
                            bounds[0] = Double.parseDouble(boundStr[1]);
                            bounds[3] = Double.parseDouble(boundStr[2]);
                            bounds[1] = Double.parseDouble(boundStr[3]);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            cursor.close();
        }

        return bounds;
    }

    /**
     * Passes tileSize to the decoder as both dimensions and returns null when the database is
     * closed, the tile is absent or any exception occurs.
     */
    @Override
    public Bitmap getBitmap(int column, int row, int zoomLevel, int tileSize) {
        Bitmap bitmap = null;
        if (this.database != null) {
            // rows are stored flipped vertically
            String selection = "tile_column=" + column + " AND tile_row=" + ((1 << zoomLevel) - 1 - row) + " AND zoom_level=" + zoomLevel;

            // The inner handler closes the cursor before rethrowing and attaches any close failure
            // as suppressed; the outer catch then turns the error into a null result.
            try {
                Cursor cursor = this.database.query("tiles", TILE_DATA_COLUMNS, selection, null, null, null, null);
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        byte[] bytes = cursor.getBlob(0);
                        bitmap = BitmapDecoder.decode(bytes, tileSize, tileSize);
                    }
                } catch (Throwable t0) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable t1) {
                            Throwables.addSuppressed(t0, t1);
                        }
                    }

                    throw t0;
                }

                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return bitmap;
    }

    /**
     * Same row flip as getBitmap, but returns the raw blob. Returns null when the tile is
     * absent or any error occurs.
     */
    @Override
    public byte[] getTileData(int column, int row, int zoomLevel) {
        byte[] tile = null;
        if (this.database != null) {
            String selection = "tile_column=" + column + " AND tile_row=" + ((1 << zoomLevel) - 1 - row) + " AND zoom_level=" + zoomLevel;

            try {
                Cursor cursor = this.database.query("tiles", TILE_DATA_COLUMNS, selection, null, null, null, null);
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        tile = cursor.getBlob(0);
                    }
                } catch (Throwable t0) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable t1) {
                            Throwables.addSuppressed(t0, t1);
                        }
                    }

                    throw t0;
                }

                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return tile;
    }

    /**
     * The size comes from the first stored tile: a square image gives its side length, while a
     * non-square image, no tile or a failure gives 0. The decoded bitmap is recycled because only
     * its dimensions are used.
     */
    public int getTileSize() {
        Bitmap bitmap = null;
        int i = 0;
        SQLiteDatabase db = this.database;

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null);

                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        byte[] bytes = cursor.getBlob(0);
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } finally {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (bitmap != null) {
            int h = bitmap.getHeight();

            if (bitmap.getWidth() == h) {
                i = h;
            }

            bitmap.recycle();
        }

        return i;
    }

    @Override
    public void open() throws SQLiteException {
        try {
            this.database = SQLiteDatabase.openDatabase(this.path, null, 17);
        } catch (SQLiteException e) {
            String msg = e.getMessage();

            if (msg == null) {
                throw e;
            } else if (!msg.contains("attempt to write a readonly database")) {
                throw e;
            } else {
                // open writable once, then retry read-only
                this.database = SQLiteDatabase.openDatabase(this.path, null, 16);
                this.database.close();
                this.database = null;
                this.database = SQLiteDatabase.openDatabase(this.path, null, 17);
            }
        }
    }

    /**
     * The defaults 0 and 21 are used only when no database is open. On an empty tiles table the
     * MIN and MAX queries still return one row, holding NULL.
     */
    public int[] getZoomRange() {
        int minZoom = 0;
        int maxZoom = 21;
        if (this.database != null) {
            Cursor cursor = this.database.rawQuery("SELECT MIN(zoom_level) FROM tiles", null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                minZoom = cursor.getInt(0);
            }

            cursor.close();
            cursor = this.database.rawQuery("SELECT MAX(zoom_level) FROM tiles", null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                maxZoom = cursor.getInt(0);
            }

            cursor.close();
        }

        return new int[]{minZoom, maxZoom};
    }
}
