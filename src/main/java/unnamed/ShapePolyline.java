package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A polyline or polygon record (plain, M or Z): bounding box, part and point counts, the index
 * of each part's first point, then the x/y points. Z and measure arrays after them are left unread.
 */
public class ShapePolyline extends Session {
    public final double[] box = new double[4];
    public final int[] parts;
    public final ShapePointXY[] points;

    public ShapePolyline(TrackRecord record, Writer2 type, InputStream in, RecordSpec spec)
            throws IOException, MapLoadException {
        super(record, type, in, spec);
        BoundedShape.readBox(box, in);
        int numParts = StreamIntReader.readLittleEndianInt(in);
        int numPoints = StreamIntReader.readLittleEndianInt(in);
        if (numParts < 0 || numParts > numPoints) {
            throw new MapLoadException("Invalid number of parts: " + numParts + ".");
        }
        parts = new int[numParts];
        for (int i = 0; i < numParts; i++) {
            parts[i] = StreamIntReader.readLittleEndianInt(in);
        }
        points = BoundedShape.readPoints(in, numPoints, spec);
    }

    public int getNumParts() {
        return parts.length;
    }

    public ShapePointXY[] getPart(int index) {
        int end = index + 1 < parts.length ? parts[index + 1] : points.length;
        return Arrays.copyOfRange(points, parts[index], end);
    }
}
