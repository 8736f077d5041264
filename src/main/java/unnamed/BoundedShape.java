/*
 * Reads a multipoint record's body after the Session constructor has consumed its start: four
 * doubles of bounding box, a little-endian int point count, then that many x/y pairs. The static
 * helpers are package-visible so other record kinds can reuse them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A multipoint record (plain, M or Z): bounding box, point count, then the x/y points. */
public class BoundedShape extends Session {
    /**
     * Filled in the order the four values appear in the stream.
     */
    public final double[] box = new double[4];
    public final ShapePointXY[] points;

    public BoundedShape(TrackRecord record, Writer2 type, InputStream in, RecordSpec spec)
            throws IOException, MapLoadException {
        super(record, type, in, spec);
        readBox(box, in);
        points = readPoints(in, StreamIntReader.readLittleEndianInt(in), spec);
    }

    public ShapePointXY[] getPoints() {
        return points;
    }

    static void readBox(double[] box, InputStream in) throws IOException {
        for (int i = 0; i < 4; i++) {
            box[i] = StreamIntReader.readDouble(in);
        }
    }

    static ShapePointXY[] readPoints(InputStream in, int count, RecordSpec spec)
            throws IOException, MapLoadException {
        // A negative count or one above spec.limit is rejected before the array is allocated, so a
        // corrupt count cannot demand a huge array.
        if (count < 0 || count > spec.limit) {
            throw new MapLoadException("Invalid number of points: " + count + ".");
        }
        ShapePointXY[] points = new ShapePointXY[count];
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so x is read before y.
            points[i] = new ShapePointXY(StreamIntReader.readDouble(in), StreamIntReader.readDouble(in));
        }
        return points;
    }
}
