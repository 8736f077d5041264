/*
 * Imports hand-written files of each supported format through TrackLoader, picking the format from
 * the file's last three characters as the track list does. Each track is then saved and reloaded,
 * so the assertions run on what the store returns. The XML and text files come from literal
 * strings written into the routes folder, and the shapefiles from byte buffers built in place.
 * Further tests cover heights taken from a DEM, GPX route times, a GPX file in the wrong encoding,
 * and malformed or missing files, which must load as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track files of each format the import reads, loaded (as the track list's import does) and stored. */
@RunWith(RobolectricTestRunner.class)
public class TrackImportTest {

    private File dir;

    @Before
    public void folders() {
        TrackDatabase.instance = null;
        FileUtils.ensureFolders(); // as the first run does
        dir = new File(Aplicacion.instance.externalStoragePath + AppPaths.routesDir);
    }

    /**
     * Writes the text as UTF-8, replacing any earlier file of that name, and returns the absolute
     * path that importFile expects.
     */
    private String write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getAbsolutePath();
    }

    /** Loads the file as the track list's import does, stores it and reads it back. */
    private Track importFile(String path) {
        // The format is the path's last three characters in lower case: ride.gpx gives gpx,
        // line.shp gives shp and caches.loc gives loc.
        Track track = TrackLoader.load(path, null, path.substring(path.length() - 3).toLowerCase(), false);
        assertNotNull(path, track);
        assertTrue(track.saveNew() > -1);
        // Reading back by dbId puts the stored version under test, not the parsed one.
        return TrackDatabase.getInstance().loadTrack(track.dbId, false, true, true, false);
    }

    private static void assertPoint(Track t, int seg, int i, double lat, double lon) {
        TrackPoint2 p = t.segments.get(seg).points.get(i);
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lon, p.longitude, 1e-6);
    }

    /**
     * KML coordinates come in longitude,latitude,altitude order, so -3.69,40.42 is asserted as
     * latitude 40.42. The Point placemark becomes the waypoint and the LineString the track's
     * three points.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Placemark><name>top</name><Point><coordinates>-3.71,40.41,650</coordinates></Point></Placemark>"
            + "<Placemark><name>ride</name><LineString><coordinates>-3.70,40.40,600 -3.69,40.42,610 -3.68,40.43,620</coordinates></LineString></Placemark>"
            + "</Document></kml>";

    @Test
    public void gpxKmlKmzLocTcxTxtAndShpAreImported() throws Exception {
        Track gpx = importFile(write("ride.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"40.41\" lon=\"-3.71\"><ele>650</ele><name>top</name></wpt>"
                + "<trk><name>ride</name><trkseg>"
                + "<trkpt lat=\"40.40\" lon=\"-3.70\"><ele>600</ele><time>2020-09-13T12:00:00Z</time></trkpt>"
                + "<trkpt lat=\"40.42\" lon=\"-3.69\"><ele>610</ele><time>2020-09-13T12:01:00Z</time></trkpt>"
                + "</trkseg><trkseg>"
                + "<trkpt lat=\"40.43\" lon=\"-3.68\"><ele>620</ele><time>2020-09-13T12:02:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>"));
        assertEquals("ride", gpx.name);
        // Each trkseg becomes its own segment, so the single point of the second one is segment 1,
        // point 0.
        assertEquals(2, gpx.segments.size());
        assertPoint(gpx, 1, 0, 40.43, -3.68);
        assertEquals(1, gpx.waypoints.size());
        assertEquals("top", gpx.waypoints.get(0).name);

        Track kml = importFile(write("ride.kml", KML));
        assertEquals(3, kml.segments.get(0).points.size());
        assertPoint(kml, 0, 1, 40.42, -3.69);
        assertEquals(1, kml.waypoints.size());

        // The zip's one entry, doc.kml, holds the same KML, so it must yield the same third point.
        File kmz = new File(dir, "ride.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertPoint(importFile(kmz.getAbsolutePath()), 0, 2, 40.43, -3.68);

        Track loc = importFile(write("caches.loc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><loc version=\"1.0\" src=\"t\">"
                + "<waypoint><name id=\"GC12345\"><![CDATA[Old oak]]></name><coord lat=\"40.45\" lon=\"-3.66\"/><type>Geocache</type></waypoint>"
                + "</loc>"));
        // The loc file holds a single waypoint and no track points.
        assertEquals(1, loc.waypoints.size());
        assertEquals(40.45, loc.waypoints.get(0).latitude, 1e-6);

        Track tcx = importFile(write("run.tcx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"><Activities>"
                + "<Activity Sport=\"Running\"><Id>2020-09-13T12:00:00Z</Id><Lap StartTime=\"2020-09-13T12:00:00Z\"><Track>"
                + "<Trackpoint><Time>2020-09-13T12:00:00Z</Time><Position><LatitudeDegrees>40.40</LatitudeDegrees><LongitudeDegrees>-3.70</LongitudeDegrees></Position><AltitudeMeters>600</AltitudeMeters><HeartRateBpm><Value>120</Value></HeartRateBpm></Trackpoint>"
                + "<Trackpoint><Time>2020-09-13T12:01:00Z</Time><Position><LatitudeDegrees>40.42</LatitudeDegrees><LongitudeDegrees>-3.69</LongitudeDegrees></Position><AltitudeMeters>610</AltitudeMeters><HeartRateBpm><Value>130</Value></HeartRateBpm></Trackpoint>"
                + "</Track></Lap></Activity></Activities></TrainingCenterDatabase>"));
        // Both trackpoints of the single lap land in one segment.
        assertEquals(2, tcx.segments.get(0).points.size());
        assertPoint(tcx, 0, 1, 40.42, -3.69);

        // The first line has no numbers, rows use a comma or a tab between latitude and longitude,
        // and the blank line ends the first segment, giving two segments, with 40.43, -3.68
        // opening the second.
        Track txt = importFile(write("list.txt", "lat lon ele\n40.40,-3.70,600\n40.42,-3.69,610\n\n40.43\t-3.68\n"));
        assertEquals(2, txt.segments.size());
        assertPoint(txt, 1, 0, 40.43, -3.68);

        // a two-point polyline in geographic coordinates (no .prj: EPSG:4326)
        ByteBuffer b = ByteBuffer.allocate(100 + 8 + 4 + 32 + 8 + 4 + 32);
        // Header: the first int is written big-endian at offset 0, then the file length at offset
        // 24 as half the byte count (188 / 2 = 94), then two little-endian ints; the rest of the
        // 100 bytes stay zero.
        b.putInt(9994).position(24);
        b.putInt(b.capacity() / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(3).position(100);
        // One record: a big-endian number and content length (80 / 2 = 40), then the record body
        // in little-endian.
        b.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt((4 + 32 + 8 + 4 + 32) / 2).order(ByteOrder.LITTLE_ENDIAN);
        // The body is a type int, 32 zero bytes and the ints 1, 2 and 0, followed by two
        // coordinate pairs written longitude first.
        b.putInt(3).position(b.position() + 32).putInt(1).putInt(2).putInt(0);
        b.putDouble(-3.70).putDouble(40.40).putDouble(-3.69).putDouble(40.42);
        File shp = new File(dir, "line.shp");
        Files.write(shp.toPath(), b.array());
        assertPoint(importFile(shp.getAbsolutePath()), 0, 1, 40.42, -3.69);
    }

    /** A shapefile of one multipoint shape (no .prj: EPSG:4326) gives a waypoint for each of its points. */
    @Test
    public void shpMultipointGivesWaypoints() throws Exception {
        // Same layout as the polyline, with a different type int and no trailing 0: 180 bytes in
        // all (90 in the header), an 72-byte body (36), and the int 2 before the two coordinate
        // pairs.
        ByteBuffer b = ByteBuffer.allocate(100 + 8 + 4 + 32 + 4 + 32);
        b.putInt(9994).position(24);
        b.putInt(b.capacity() / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(8).position(100);
        b.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt((4 + 32 + 4 + 32) / 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(8).position(b.position() + 32).putInt(2);
        b.putDouble(-3.71).putDouble(40.41).putDouble(-3.66).putDouble(40.45);
        File shp = new File(dir, "springs.shp");
        Files.write(shp.toPath(), b.array());
        // Each of the two points becomes a waypoint.
        assertEquals(2, importFile(shp.getAbsolutePath()).waypoints.size());
    }

    /** Coordinates without altitude take the height of the HGT file under them (ElevationTest.writeHgt: 500 + 4 a row southward + 1 a column eastward). */
    @Test
    public void kmlWithoutAltitudesTakesHeightsFromTheDem() throws Exception {
        // Writes the elevation file that the height formula below describes into the DEM folder
        // before the import, so the loader can find it.
        ElevationTest.writeHgt(new File(Aplicacion.instance.settings.dirDem));
        Track kml = importFile(write("flat.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\""
                + " xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><name>top</name><Point><coordinates>-3.71,40.41</coordinates></Point></Placemark>"
                + "<Placemark><name>ride</name><LineString><coordinates>-3.70,40.40 -3.69,40.42</coordinates></LineString></Placemark>"
                + "<Placemark><name>run</name><gx:Track><when>2020-09-13T12:00:00Z</when><gx:coord>-3.68 40.43</gx:coord></gx:Track></Placemark>"
                + "</Document></kml>"));
        // Heights are compared within 5 m. The waypoint, a LineString point and the single
        // gx:Track point, which forms segment 1, all lack an altitude.
        assertEquals(height(40.41, -3.71), kml.waypoints.get(0).elevation, 5);
        assertEquals(height(40.42, -3.69), kml.segments.get(0).points.get(1).elevation, 5);
        assertEquals(height(40.43, -3.68), kml.segments.get(1).points.get(0).elevation, 5);
    }

    private static double height(double lat, double lon) {
        // Rows and columns count 120 per degree from the corner at latitude 41, longitude -4: for
        // 40.41, -3.71 this gives 500 + 4 × 0.59 × 120 + 0.29 × 120 = 500 + 283.2 + 34.8 = 818.
        return 500 + 4 * (41 - lat) * 120 + (lon + 4) * 120;
    }

    /** A GPX route whose points carry times keeps them. */
    @Test
    public void gpxRoutePointsKeepTheirTimes() throws Exception {
        Track rte = TrackLoader.load(write("route.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>to the top</name>"
                + "<rtept lat=\"40.40\" lon=\"-3.70\"><time>2020-09-13T12:00:00Z</time></rtept>"
                + "<rtept lat=\"40.42\" lon=\"-3.69\"><time>2020-09-13T12:01:00Z</time></rtept>"
                + "</rte></gpx>"), null, "gpx", false);
        // The first time is 1600 s before 1_600_000_000 s, giving 1599998400000 ms; the second
        // point is 60 000 ms later.
        assertEquals(1599998400000L, rte.segments.get(0).points.get(0).time);
        assertEquals(1599998460000L, rte.segments.get(0).points.get(1).time);
    }

    /** A GPX file declared UTF-8 with one Latin-1 byte late in it: the reread of the file gives each waypoint and point once. */
    @Test
    public void gpxWithAStrayLatin1ByteIsReadOnce() throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
        // A thousand waypoints come before the odd byte, so a reread that kept the first pass's
        // results would double them.
        for (int i = 0; i < 1000; i++) {
            gpx.append("<wpt lat=\"40.4\" lon=\"-3.7\"><name>w").append(i).append("</name></wpt>");
        }
        gpx.append("<wpt lat=\"40.4\" lon=\"-3.7\"><name>Caf\u00e9</name></wpt>"
                + "<trk><name>ride</name><trkseg>"
                + "<trkpt lat=\"40.40\" lon=\"-3.70\"><time>2020-09-13T12:00:00Z</time></trkpt>"
                + "<trkpt lat=\"40.42\" lon=\"-3.69\"><time>2020-09-13T12:01:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>");
        File f = new File(dir, "latin1.gpx");
        // Latin-1 writes é as a single byte that is not valid UTF-8, which contradicts the file's
        // declared encoding.
        Files.write(f.toPath(), gpx.toString().getBytes(StandardCharsets.ISO_8859_1));
        Track track = TrackLoader.load(f.getAbsolutePath(), null, "gpx", false);
        assertNotNull(track);
        // 1000 padding waypoints plus the Café one: 1001 means nothing was read twice.
        assertEquals(1001, track.waypoints.size());
        assertEquals(1, track.segments.size());
        assertPoint(track, 0, 1, 40.42, -3.69);
    }

    @Test
    public void malformedFilesGiveNoTrack() throws Exception {
        // Truncated or mismatched XML, text without coordinates, bytes that are not FIT, and a
        // file that does not exist must each load as null rather than throw.
        assertNull(TrackLoader.load(write("bad.gpx", "<gpx><trk><trkseg><trkpt lat="), null, "gpx", false));
        assertNull(TrackLoader.load(write("bad.kml", "<kml><Placemark><name>x</nam></Placemark></kml>"), null, "kml", false));
        assertNull(TrackLoader.load(write("bad.tcx", "<TrainingCenterDatabase><Activities"), null, "tcx", false));
        assertNull(TrackLoader.load(write("bad.txt", "no coordinates here\n"), null, "txt", false));
        assertNull(TrackLoader.load(write("bad.fit", "not a fit file"), null, "fit", false));
        assertNull(TrackLoader.load(new File(dir, "missing.gpx").getAbsolutePath(), null, "gpx", false));
    }
}
