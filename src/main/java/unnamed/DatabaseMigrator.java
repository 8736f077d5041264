/*
 * Applies schema changes to an open database, then repeats each statement on two files beside it,
 * named with ".backup" and ".backup2" suffixes, so that all three keep the same schema. Each
 * method runs on the main database first, then opens, changes and closes each copy in turn. An
 * exception stops the remaining steps and is only logged, so callers get no signal and the later
 * copies stay unchanged. createTableIfMissing first looks the name up in sqlite_master, so calling
 * it again is harmless.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseMigrator {

    public SQLiteDatabase database;
    public String databasePath;

    public DatabaseMigrator(SQLiteDatabase database, String databasePath) {
        this.database = database;
        this.databasePath = databasePath;
    }
    /**
     * Builds the statement by plain concatenation. For example, table "t", column "c" and type
     * "TEXT" give "ALTER TABLE t ADD COLUMN c TEXT", which runs on the main database and then on
     * each copy.
     */
    public void addColumn(String table, String column, String type) {
        SQLiteDatabase db = null;
        try {
            database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            db = SQLiteDatabase.openDatabase(databasePath + ".backup", null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            // Each copy is closed before db is reassigned, because the finally block only sees the
            // last handle.
            db.close();

            db = SQLiteDatabase.openDatabase(databasePath + ".backup2", null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            db.close();
        } catch (Exception e) {
            Log.e("om-->","error insertando columna");
        } finally {
            // db is still open here only when an execSQL on a copy threw before that copy's close.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Works like addColumn with a DEFAULT clause appended. defaultValue goes into the SQL as raw
     * text, so a string default must carry its own quotes, for example "'none'".
     */
    public void addColumnWithDefault(String table, String column, String type, String defaultValue) {
        SQLiteDatabase db = null;
        try {
            database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + " DEFAULT " + defaultValue);
            db = SQLiteDatabase.openDatabase(databasePath + ".backup", null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + " DEFAULT " + defaultValue);
            db.close();
            db = SQLiteDatabase.openDatabase(databasePath + ".backup2", null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + " DEFAULT " + defaultValue);
            db.close();
        } catch (Exception e) {
            Log.e("om-->","error insertando columna");
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Runs any statement on the main database and then on both copies, in that order.
     */
    public void executeSql(String sql) {
        SQLiteDatabase db = null;
        try {
            database.execSQL(sql);
            db = SQLiteDatabase.openDatabase(databasePath + ".backup", null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL(sql);
            db.close();
            db = SQLiteDatabase.openDatabase(databasePath + ".backup2", null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            Log.e("om-->","error insertando columna");
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * createdTable becomes true as soon as the lookup finds no row, before any create statement
     * runs, so the method returns true even if one of those statements then throws.
     */
    public boolean createTableIfMissing(String tableName, String createTableScript) {
        boolean createdTable = false;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            // The query has no type filter, so a view, index or trigger with this name also counts
            // as present.
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name=?",
                    new String[] { tableName });
            if (cursor.getCount() == 0) {
                createdTable = true;
                database.execSQL(createTableScript);
                db = SQLiteDatabase.openDatabase(databasePath + ".backup", null, SQLiteDatabase.OPEN_READWRITE);
                db.execSQL(createTableScript);
                db.close();
                db = SQLiteDatabase.openDatabase(databasePath + ".backup2", null, SQLiteDatabase.OPEN_READWRITE);
                db.execSQL(createTableScript);
                db.close();
            }
        } catch (Exception ex) {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ex2) { }
            }
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ex2) { }
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return createdTable;
    }

}
