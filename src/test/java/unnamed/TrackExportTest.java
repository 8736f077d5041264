/*
 * Writes one stored track to files in each export format and checks each file by loading it back
 * with TrackLoader or by reading it as text or as a zip. The @Before method builds a track of two
 * segments with three points each plus one waypoint, saves it, and reloads it from the store into
 * stored, so the exporters see what the database gives back. assertSamePoints relies on each
 * exporter leaving the written file's path on the track.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** A stored track written in each export format; each file reads back with the same points. The stats report is zipped and shared. */
@RunWith(RobolectricTestRunner.class)
public class TrackExportTest {

    private String dir;
    /**
     * The track as reloaded from the store; every test exports this object.
     */
    private Track stored;

    @Before
    public void storedTrack() {
        TrackDatabase.instance = null;
        FileUtils.ensureFolders(); // as the first run does
        dir = Aplicacion.instance.externalStoragePath + AppPaths.routesDir;
        Track track = new Track("loop", new Date(1_600_000_000_000L));
        for (int s = 0; s < 2; s++) {
            // Called once per outer pass; assertSamePoints expects stored to come back as two
            // segments of three points.
            Track.Segment seg = track.ensureOpenSegment();
            for (int i = 0; i < 3; i++) {
                seg.appendPoint(new TrackPoint2(-3.70 + s * 0.01 + i * 0.001, 40.40 + i * 0.001, 600 + i * 5,
                        1_600_000_000_000L + (s * 3 + i) * 10_000L), false);
            }
        }
        track.addWaypoint(new Waypoint3(track, 0, 0, -3.701, 40.401, 610f, new Date(1_600_000_005_000L), 1, "spring", "cold water"));
        assertTrue(track.saveNew() > -1);
        stored = TrackDatabase.getInstance().loadTrack(track.dbId, false, true, true, false);
    }

    private void assertSamePoints(String format) {
        String path = stored.getFilePath();
        // The suffix check catches a path left over from the previous format when an exporter does
        // not record the file it wrote.
        assertTrue(path, path.endsWith(format));
        Track read = TrackLoader.load(path, null, format, false);
        assertNotNull(format, read);
        int n = 0;
        for (Track.Segment seg : read.segments) {
            for (TrackPoint2 p : seg.points) {
                // Points are compared in order across segments, so a reader that splits or joins
                // segments still passes: n = 4 maps to segment 4 / 3 = 1, point 4 % 3 = 1.
                TrackPoint2 want = stored.segments.get(n / 3).points.get(n % 3);
                assertEquals(format, want.latitude, p.latitude, 1e-6);
                assertEquals(format, want.longitude, p.longitude, 1e-6);
                n++;
            }
        }
        // Exactly six points must come back, none lost and none added.
        assertEquals(format, 6, n);
    }

    @Test
    public void gpxKmlKmzTcxAndFitReadBack() {
        assertTrue(GpxExporter.exportGpx(dir, stored));
        assertSamePoints("gpx");
        assertTrue(TrackExportWriter.exportTrackKml(dir, stored, false, null, false, false, false));
        assertSamePoints("kml");
        assertTrue(TrackExportWriter.exportTrackKml(dir, stored, true, null, true, false, true));
        assertSamePoints("kmz");
        assertTrue(TcxExporter.exportTcx(dir, stored));
        assertSamePoints("tcx");
        // With no file name given, the writer picks the name, and the check expects a .fit suffix.
        assertTrue(TrackFileWriter.writeTrack(dir, stored, null));
        assertSamePoints("fit");
    }

    @Test
    public void waypointsAndPointsGoToCsv() throws Exception {
        assertTrue(WaypointCsvExporter.exportWaypoints(stored, dir));
        // The waypoint file name is generated, so it is found by its prefix and suffix, and
        // exactly one such file must exist.
        File[] csv = new File(dir).listFiles((d, name) -> name.startsWith("Waypoints__") && name.endsWith(".csv"));
        assertEquals(1, csv.length);
        List<String> lines = Files.readAllLines(csv[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("\"name\"|\"description\"|\"latitude\"|\"longitude\""));
        // Fields are quoted and separated by |, latitude before longitude, with six decimals, so
        // 40.401 is written as 40.401000.
        assertTrue(lines.get(1), lines.get(1).startsWith("\"spring\"|\"cold water\"|\"40.401000\"|\"-3.701000\""));

        // tracks go to CSV through their FIT file, as the auto-export and share do
        assertTrue(TrackFileWriter.writeTrack(dir, stored, "loop_t.fit"));
        // The FIT file just written is converted to CSV, whose text is expected to hold record
        // lines.
        assertTrue(new GpsBabelConverter().convert(new String[]{"-b", dir + "loop_t.fit", dir + "loop_t.csv"}));
        String text = new String(Files.readAllBytes(new File(dir + "loop_t.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("record"));
    }

    /** The report's speed and grade graphs: the window around the middle point spans both its steps, 20 s and 10 m of climb. */
    @Test
    public void statsGraphsMeasureTheWindowAroundEachPoint() {
        ArrayList<TrackPoint2> points = stored.segments.get(0).copyPoints();
        double window = 0;
        for (int i = 1; i < 3; i++) {
            window += GeoMath.distance(points.get(i - 1).latitude, points.get(i - 1).longitude, points.get(i).latitude, points.get(i).longitude);
        }
        // The points of segment 0 are 10 s apart, so the two steps around the middle point take 20
        // s, and the expected speed is the summed distance over 20 s.
        assertEquals(window / 20, SeriesBuilder.buildSpeedSeries(points, 0).yValues[0], 0.01);
        // Altitudes of 600, 605 and 610 give 10 m of climb over the same distance, compared as the
        // ratio 10 / window.
        assertEquals(10 / window, SeriesBuilder.buildPaceSeries(points, 0).yValues[0], 1e-4);
    }

    @Test
    public void gpxWaypointWithoutTimeGoesToCsv() throws Exception {
        File gpx = new File(dir, "untimed.gpx");
        // The waypoint has a name but no time element, which the CSV export must still handle.
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<wpt lat=\"40.402\" lon=\"-3.702\"><name>hut</name></wpt></gpx>").getBytes(StandardCharsets.UTF_8));
        Track read = TrackLoader.load(gpx.getPath(), null, "gpx", false);
        assertTrue(WaypointCsvExporter.exportWaypoints(read, dir));
        List<String> lines = Files.readAllLines(new File(read.getFilePath()).toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.get(1).startsWith("\"hut\"|"));
    }

    @Test
    public void statsReportIsZippedAndShared() throws Exception {
        StatsExporter.exportStats(stored, -1);
        Intent share = null;
        // The share may start after exportStats returns. Each pass idles the main looper so posted
        // work runs, for up to 1200 passes of 25 ms (about 30 s), until a started activity
        // appears.
        for (int i = 0; i < 1200 && share == null; i++) {
            ShadowLooper.idleMainLooper();
            share = Shadows.shadowOf(Aplicacion.instance).getNextStartedActivity();
            if (share == null) Thread.sleep(25);
        }
        assertNotNull(share);
        assertEquals("application/zip", share.getType());
        File zip = new File(dir, "TrackViewer_loop.zip");
        List<String> names = new ArrayList<>();
        String page;
        try (ZipFile z = new ZipFile(zip)) {
            // Entry names lose everything up to TrackViewer_loop/, so the check does not depend on
            // how deep the entries sit.
            z.stream().forEach(e -> names.add(e.getName().replaceFirst("^.*TrackViewer_loop/", "")));
            page = new String(z.getInputStream(z.stream().filter(e -> e.getName().endsWith("index.html")).findFirst().get()).readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("index.html", "doc.kml", "images/graph1.png")));
        assertTrue(page, page.contains("LatLng(40.40")); // the page's map opens on the track: latitude first
        // The folder the report was built in must be gone once it is zipped.
        assertTrue(!new File(dir, "TrackViewer_loop").exists());
    }
}
