package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A read handle on the waypoint table of the track database that stays open while a list shows
 * its rows through a Cursor (TrackDatabase opens and closes the file for each call). Rows are read
 * into waypoints by TrackDatabase.readPoi.
 */
public class WaypointDatabase {
    private static WaypointDatabase instance;

    private final SQLiteDatabase database;

    private WaypointDatabase(String path) {
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    public static synchronized WaypointDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new WaypointDatabase(TrackDatabase.getInstance().databasePath);
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.database.close();
            instance = null;
        }
    }

    /** The waypoint rows matching selection (a WHERE clause, or null), in orderBy order. */
    public Cursor query(String selection, String orderBy) {
        return database.query(TrackDatabase.TABLE_POI, TrackDatabase.PROJ_POI, selection, null, null, null, orderBy);
    }

    /** The waypoint at the cursor's row, without its attachments. */
    public Waypoint3 readWaypoint(Cursor cursor) {
        return TrackDatabase.getInstance().readPoi(null, cursor, true, false);
    }
}
