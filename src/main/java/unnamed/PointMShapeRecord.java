package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a point shape with a <em>measure</em>.
 *
 */
public class PointMShapeRecord extends ShapeRecord {

    public double measure;

    /**
     * Creates a new point-M shape.
     *
     * @param src     the input stream to read.
     * @throws IOException        if an I/O error occurs.
     * @throws MapLoadException if the spec is not extended and the content length of the shape is not 14.
     */
    public PointMShapeRecord(TrackRecord content, Writer2 offset, InputStream src, RecordSpec spec)
            throws IOException, MapLoadException {
        super(content, offset, src, spec);
        // Only non-extended specs require a content length of exactly 14 16-bit words; extended
        // specs skip the check.
        if (!spec.isExtended() && header.getSize() != 14) {
            throw new MapLoadException(
                    "Invalid PointM shape header's content length. Expected 14 16-bit words but found "
                            + header.getSize() + ". " + ErrorMessages.HINT);
        }
        // Read after super has consumed the header fields, so this must stay in stream order.
        measure = StreamIntReader.readDouble(src);
    }

}
