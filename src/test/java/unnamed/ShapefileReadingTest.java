/*
 * Feeds ShapeReader, DbfReader and ShapefileLoader with hand-built byte buffers and a .prj file,
 * and checks what comes back. The shape and DBF tests lay out each header and record with
 * ByteBuffer. They switch byte order where the format mixes big-endian headers with little-endian
 * content. Each reader is called until it returns null at the end of its data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ShapefileReadingTest {

    /** A polyline of two parts (record 1) and a point (record 2), read shape by shape. */
    @Test
    public void readsPolylinePartsAndPoint() throws Exception {
        // The buffer holds a 100-byte file header, an 8-byte record header and 100 bytes of
        // polyline, then an 8-byte header and 20 bytes of point.
        ByteBuffer b = ByteBuffer.allocate(100 + 8 + 4 + 32 + 8 + 8 + 48 + 8 + 20);
        b.putInt(9994).position(100);
        // Record 1's length is given in 16-bit words: 4 type + 32 box + 8 counts + 8 part starts +
        // 48 for three points = 100 bytes, so 50. From here on the content is little-endian.
        b.putInt(1).putInt((4 + 32 + 8 + 8 + 48) / 2).order(ByteOrder.LITTLE_ENDIAN);
        // After the skipped 32-byte box come 2 parts and 3 points, with parts starting at points 0
        // and 2, so part 0 has two points and part 1 has one.
        b.putInt(3).position(b.position() + 32).putInt(2).putInt(3).putInt(0).putInt(2);
        // The points are (1,2), (3,4) and (5,6), so part 0's second X is 3 and part 1's only Y is
        // 6.
        b.putDouble(1).putDouble(2).putDouble(3).putDouble(4).putDouble(5).putDouble(6);
        // Record 2's header is big-endian: number 2, length 10 words, which is 20 bytes for the
        // type and two doubles.
        b.order(ByteOrder.BIG_ENDIAN).putInt(2).putInt(10).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putDouble(7).putDouble(8);
        ShapeReader reader = new ShapeReader(new ByteArrayInputStream(b.array()), new RecordSpec());

        ShapePolyline line = (ShapePolyline) reader.next();
        assertEquals(Writer2.POLYLINE, line.getType());
        assertEquals(2, line.getNumParts());
        assertEquals(2, line.getPart(0).length);
        assertEquals(3.0, line.getPart(0)[1].getX(), 0);
        assertEquals(1, line.getPart(1).length);
        assertEquals(6.0, line.getPart(1)[0].getY(), 0);
        ShapePoint point = (ShapePoint) reader.next();
        assertEquals(7.0, point.getX(), 0);
        assertEquals(8.0, point.getY(), 0);
        assertNull(reader.next());
    }

    /** Two records of a one-field table come back in order, padded text trimmed, then null. */
    @Test
    public void readsDbfRecordsInOrder() throws Exception {
        // The buffer holds a 32-byte header, one 32-byte field descriptor, a terminator byte and
        // two 6-byte records.
        ByteBuffer b = ByteBuffer.allocate(32 + 32 + 1 + 2 * 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 3).position(4);
        // Two records, a header of 32 + 32 + 1 = 65 bytes, and a record of one flag byte plus the
        // 5-character field.
        b.putInt(2).putShort((short) 65).putShort((short) 6).position(32);
        b.put("NAME".getBytes("US-ASCII")).position(32 + 11);
        b.put((byte) 'C').position(32 + 16);
        b.put((byte) 5).position(64);
        // Each record starts with a space flag byte and then 5 characters, "Alpha" and "Beta ",
        // whose trailing space is trimmed.
        b.put((byte) 0x0D).put(" Alpha".getBytes("US-ASCII")).put(" Beta ".getBytes("US-ASCII"));
        DbfReader reader = new DbfReader(new ByteArrayInputStream(b.array()));

        assertEquals("Alpha", reader.readRecord().getValue());
        DbfRecord second = reader.readRecord();
        assertEquals("Beta", second.getValue());
        // Records are numbered from 1.
        assertEquals(2, second.number);
        assertNull(reader.readRecord());
    }

    /** A .prj of a plain Stereographic system gives that projection: its false origin is back at its centre. */
    @Test
    public void stereographicPrjGivesItsCoordinateSystem() throws Exception {
        File prj = File.createTempFile("stereo", ".prj");
        Files.write(prj.toPath(), ("PROJCS[\"Stereo\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
                + "SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],"
                + "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Stereographic\"],"
                + "PARAMETER[\"False_Easting\",155000.0],PARAMETER[\"False_Northing\",463000.0],"
                + "PARAMETER[\"Central_Meridian\",5.0],PARAMETER[\"Scale_Factor\",1.0],"
                + "PARAMETER[\"Latitude_Of_Origin\",52.0],UNIT[\"Meter\",1.0]]").getBytes(StandardCharsets.US_ASCII));
        // Unprojecting the false easting and northing must land on the latitude of origin and the
        // central meridian.
        double[] latLon = new CrsTransformer(ShapefileLoader.readProjectionFile(prj)).unproject(155000, 463000, null);
        assertEquals(52.0, latLon[0], 1e-6);
        assertEquals(5.0, latLon[1], 1e-6);
    }
}
