/*
 * Exercises the track store through its singleton. Tracks are built in memory, written with
 * saveNew, and read back with loadTrack after the singleton is cleared, so the data comes from the
 * database file rather than a live instance. Other tests write rows straight into the same file
 * with SQLiteDatabase, either an older schema that getInstance must upgrade or extra heart-table
 * rows, to check how loading migrates or merges them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track store (schema 17): a track with segments, points and a waypoint saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {

    @Before
    public void freshStore() {
        // Clearing the singleton makes the next getInstance open the database file again;
        // ensureFolders creates the data folder the file lives in.
        TrackDatabase.instance = null;
        FileUtils.ensureFolders(); // as the first run does
    }

    @Test
    public void trackWithSegmentsPointsAndWaypointIsSavedAndLoaded() {
        Track track = new Track("walk", new Date(1_600_000_000_000L));
        for (int s = 0; s < 2; s++) {
            Track.Segment seg = track.new Segment();
            for (int i = 0; i < 3; i++) {
                // Longitude is -3.70, plus 0.01 per segment, plus 0.001 per point. Latitude is
                // 40.40 + 0.001 per point and altitude 600 + 5 per point. Times run 10 s apart
                // across both segments, so segment 1, point 2 is at +50 s.
                seg.appendPoint(new TrackPoint2(-3.70 + s * 0.01 + i * 0.001, 40.40 + i * 0.001, 600 + i * 5,
                        1_600_000_000_000L + (s * 3 + i) * 10_000L), false);
            }
            track.segments.add(seg);
        }
        Waypoint3 wpt = new Waypoint3(track, 0, 0, -3.701, 40.401, 610f, new Date(1_600_000_005_000L), 1, "spring", "water");
        track.addWaypoint(wpt);
        long id = track.saveNew();
        // saveNew gives the new row id; a negative value fails here.
        assertTrue(id >= 0);

        TrackDatabase.instance = null; // read back through a fresh instance
        Track read = TrackDatabase.getInstance().loadTrack(id, false, true, true, false);
        assertNotNull(read);
        assertEquals("walk", read.name);
        assertEquals(2, read.segments.size());
        assertEquals(3, read.segments.get(1).points.size());
        // Segment 1, point 2 traced from the builder: latitude 40.40 + 2 × 0.001 = 40.402 and
        // longitude -3.70 + 0.01 + 2 × 0.001 = -3.688.
        assertEquals(40.402, read.segments.get(1).points.get(2).latitude, 1e-9);
        assertEquals(-3.688, read.segments.get(1).points.get(2).longitude, 1e-9);
        assertEquals(1, read.waypoints.size());
        assertEquals("spring", read.waypoints.get(0).name);
        assertEquals(40.401, read.waypoints.get(0).latitude, 1e-9);
    }

    @Test
    public void olderStoreIsUpgradedInPlace() {
        // The file is created at the path getInstance opens, and before getInstance runs, so
        // opening finds an existing store in the older layout instead of creating one.
        String path = Aplicacion.instance.externalStoragePath + AppPaths.DATA_DIR + "oruxmapstracks.db";
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // These tables lack columns of the current schema, and there is no heart table;
        // getInstance has to bring the store to version 17 without losing the row inserted below.
        old.execSQL("create table tracks (_id integer primary key autoincrement, trackname text, trackdescr text, trackfechaini integer, trackestado integer, tracktipo integer)");
        old.execSQL("create table segments (_id integer primary key autoincrement, segname text, segdescr text, segfechaini integer, segfechafin integer, segtimeup integer, segtimedown integer, segmaxalt real, segminalt real, segavgspeed real, segupalt real, segdownalt real, segdist real, segtimemov integer, segtrack integer)");
        old.execSQL("create table trackpoints (_id integer primary key autoincrement, trkptlat real, trkptlon real, trkptalt real, trkpttime integer, trkpttrack integer, trkptseg integer)");
        old.execSQL("create table pois (_id integer primary key autoincrement, poiname text, poidescr text, poilat real, poilon real, poialt real, poitime integer, poitipo integer, poiuri text, poitrack integer, poicache text, poifounddate integer, poinotes text, poiurl text, poiurlname text)");
        old.execSQL("create table ext (_id integer primary key autoincrement, extpoi integer, exttipo integer, extsubtipo integer, extdata text, exttrack integer)");
        old.execSQL("insert into tracks (trackname, trackfechaini) values ('old one', 1500000000000)");
        old.close();
        // Folder names sit in the profile preferences as one |-separated string, which the upgrade
        // is expected to turn into the folder list.
        PreferenceProfiles.getProfilePrefs(null).edit().putString(WptFolders.PREF_KEY, "Hikes|Bikes").commit();

        TrackDatabase db = TrackDatabase.getInstance();
        assertEquals(17, db.getVersion());
        // The default folder, taken from the app's string resource, comes first, followed by the
        // preference's folders in their stored order.
        assertEquals(Arrays.asList(Aplicacion.instance.getString(com.obdera.oruxmaps.R.string.defaultt), "Hikes", "Bikes"),
                Arrays.asList(db.getFolders()));
        ArrayList<Track> tracks = db.loadAllTracks(false, false, false);
        assertEquals(1, tracks.size());
        assertEquals("old one", tracks.get(0).name);
        // The old tracks table has no scale column, so 0.049 is the value the upgrade gives the
        // old track.
        assertEquals(0.049f, tracks.get(0).scale, 1e-6);
    }

    @Test
    public void temperatureOnlyHeartRowsReachThePoints() {
        Track track = new Track("ride", new Date(1_600_000_000_000L));
        Track.Segment seg = track.new Segment();
        for (int i = 0; i < 3; i++) {
            seg.appendPoint(new TrackPoint2(-3.70 + i * 0.001, 40.40, 600, 1_600_000_000_000L + i * 5_000L), false);
        }
        track.segments.add(seg);
        long id = track.saveNew();
        // an older store kept a thermometer's readings in the heart table, 20 °C as 293.16
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Aplicacion.instance.externalStoragePath + AppPaths.DATA_DIR + "oruxmapstracks.db", null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < 3; i++) {
            // Each row's time equals one of the three point times (0, 5 and 10 s after the start),
            // and each row carries only hrposi, 293.16, with a heart rate of zero.
            db.execSQL("insert into heart (hrtrack, hrbpm, hrposi, hrresp, hrdate, hrspeed) values (" + id + ", 0, 293.16, 0, " + (1_600_000_000_000L + i * 5_000L) + ", 0)");
        }
        db.close();

        TrackDatabase.instance = null;
        Track read = TrackDatabase.getInstance().loadTrack(id, false, true, false, false);
        TrackPoint2 p = read.segments.get(0).points.get(1);
        // Point 1, at +5 s, matched the second row by time, so the loader made it a PacketMeta
        // carrying sensor values; 293.16 - 273.16 gives the expected 20.
        assertTrue(p instanceof PacketMeta);
        assertEquals(20f, ((PacketMeta) p).getSensorValues()[Packet.TEMPERATURE], 0.01f);
    }

    @Test
    public void loadingHeartRowsKeepsTheStoredPointsAndWaypoints() {
        Track track = new Track("run", new Date(1_600_000_000_000L));
        Track.Segment seg = track.new Segment();
        for (int i = 0; i < 3; i++) {
            seg.appendPoint(new TrackPoint2(-3.70 + i * 0.001, 40.40, 600, 1_600_000_000_000L + i * 5_000L), false);
        }
        track.segments.add(seg);
        track.addWaypoint(new Waypoint3(track, 0, 0, -3.701, 40.401, 610f, new Date(1_600_000_005_000L), 1, "gate", ""));
        long id = track.saveNew();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Aplicacion.instance.externalStoragePath + AppPaths.DATA_DIR + "oruxmapstracks.db", null, SQLiteDatabase.OPEN_READWRITE);
        // One heart row of 120 bpm at +5 s, the time of point 1.
        db.execSQL("insert into heart (hrtrack, hrbpm, hrposi, hrresp, hrdate, hrspeed) values (" + id + ", 120, 0, 0, 1600000005000, 0)");
        db.close();

        TrackDatabase.instance = null;
        Aplicacion.instance.settings.maxPaintPoints = 2; // compressed, and without its waypoints
        // With the first flag set and a limit of 2 paint points, the three stored points load as
        // 2.
        assertEquals(2, TrackDatabase.getInstance().loadTrack(id, true, true, false, false).segments.get(0).points.size());
        // A full load afterwards must still give all three points and the waypoint, which checks
        // that the compressed load changed neither the stored rows nor the heart merge.
        Track read = TrackDatabase.getInstance().loadTrack(id, false, true, true, false);
        assertNotNull(read);
        assertEquals(3, read.segments.get(0).points.size());
        assertEquals(1, read.waypoints.size());
        // The 120 bpm row lands on point 1, whose time it shares.
        assertEquals(120f, ((PacketMeta) read.segments.get(0).points.get(1)).getSensorValues()[Packet.HEART_RATE], 0.01f);
    }
}
