/*
 * Builds a small little-endian GeoTIFF in memory and checks that TiffReader and
 * GeoTiffTransformBuilder turn it into WGS84 corners. Those corners must match unprojecting the
 * expected UTM zone 30 points through GeoPosition. writeGeoTiff writes the header, one directory
 * of five entries and the arrays that sit outside it, at offsets worked out from the directory's
 * size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class GeoTiffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 1000 x 500 pixel GeoTIFF in UTM zone 30 (EPSG:32630), 2 m a pixel, top left at 440000 E, 4475000 N. */
    static File writeGeoTiff(File f) throws Exception {
        // 400 bytes is enough because the arrays end at 74 + 72 + 24 = 170, and only the written
        // part goes to the file.
        ByteBuffer b = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        // 8-byte header + 2-byte entry count + 5 × 12-byte entries + 4-byte next-directory offset
        // = 74, where the first array starts; 74 + 24 lies after its three doubles, 74 + 72 after
        // nine.
        int entries = 5, data = 8 + 2 + entries * 12 + 4;
        b.putShort((short) entries);
        entry(b, 256, 3, 1, 1000);
        entry(b, 257, 3, 1, 500);
        entry(b, 33550, 12, 3, data);
        entry(b, 33922, 12, 6, data + 24);
        entry(b, 34735, 3, 12, data + 72);
        b.putInt(0);
        b.position(data);
        b.putDouble(2).putDouble(2).putDouble(0);
        b.putDouble(0).putDouble(0).putDouble(0).putDouble(440000).putDouble(4475000).putDouble(0);
        for (int v : new int[]{1, 1, 0, 2, 1024, 0, 1, 1, 3072, 0, 1, 32630}) b.putShort((short) v);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array(), 0, b.position());
        }
        return f;
    }

    static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        // A single SHORT fits the entry's 4-byte value field, so it is written there padded with
        // zeros; any other value is written as a 4-byte int.
        if (type == 3 && count == 1) b.putShort((short) value).putShort((short) 0);
        else b.putInt(value);
    }

    /** The image's corners in WGS84 come from its tie point, pixel scale and EPSG code, as the map index reads a GeoTIFF. */
    @Test
    public void cornersOfAGeoTiff() throws Exception {
        List<ImageFileDirectory> dirs = TiffReader.read(new FileSource(writeGeoTiff(new File(tmp.getRoot(), "m.tif")))).getDirectories();
        assertEquals(1000, (int) dirs.get(0).getWidth());
        GeoInfo geo = GeoTiffTransformBuilder.buildGeoTransform(dirs);
        assertNotNull(geo);
        GeoPosition utm = new GeoPosition();
        utm.setZone(true, 30);
        // The bottom right lies 1000 px × 2 m = 2000 m east and 500 px × 2 m = 1000 m south of the
        // tie point, at 442000 E, 4474000 N.
        double[] tl = utm.unproject(440000, 4475000, null), br = utm.unproject(442000, 4474000, null);
        assertEquals(tl[0], geo.topLeft.lat, 1e-6);
        assertEquals(tl[1], geo.topLeft.lon, 1e-6);
        assertEquals(br[0], geo.bottomRight.lat, 1e-6);
        assertEquals(br[1], geo.bottomRight.lon, 1e-6);
        assertEquals(500, geo.bottomRight.pixelY, 0);
    }
}
