/*
 * Reads shapefile records one at a time. The constructor consumes and checks the 100-byte main
 * header. Each next() call then reads one record header, that record's content bytes and its
 * little-endian shape type code, and builds the matching shape. The shared spec's recordNumber
 * counts the records read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an ESRI shapefile: the 100-byte main header (file code 9994, big-endian), then each
 * record's big-endian header (number, content length in 16-bit words) and little-endian content.
 */
public class ShapeReader {
    public final DataInputStream stream;
    public final RecordSpec spec;

    public ShapeReader(InputStream input, RecordSpec spec) throws IOException, MapLoadException {
        this.stream = new DataInputStream(input);
        this.spec = spec;
        byte[] header = new byte[100];
        stream.readFully(header);
        // Only the first four bytes, the big-endian file code, are checked; the other 96 header
        // bytes are read and skipped.
        int fileCode = StreamIntReader.readBigEndianInt(new ByteArrayInputStream(header, 0, 4));
        if (fileCode != 9994) {
            throw new MapLoadException("Invalid file code " + fileCode + ". Expected 9994.");
        }
    }

    /** Returns the next shape, or null at the end of the file. */
    public Session next() throws IOException, MapLoadException {
        TrackRecord record;
        try {
            // A SchemaException on the record header ends reading with null instead of an error.
            record = new TrackRecord(stream, spec);
        } catch (SchemaException e) {
            return null;
        }
        spec.recordNumber++;
        // getSize() counts 16-bit words, so a size of 10 reads 20 content bytes.
        byte[] content = new byte[record.getSize() * 2];
        stream.readFully(content);
        InputStream in = new ByteArrayInputStream(content);
        int code = StreamIntReader.readLittleEndianInt(in);
        // A code matching no Writer2 value throws below; a matched type outside these groups gets
        // a plain Session.
        for (Writer2 type : Writer2.values()) {
            if (type.code != code) continue;
            switch (type) {
                case POINT: case POINT_M: case POINT_Z:
                    return new ShapePoint(record, type, in, spec);
                case MULTIPOINT: case MULTIPOINT_M: case MULTIPOINT_Z:
                    return new BoundedShape(record, type, in, spec);
                case POLYLINE: case POLYLINE_M: case POLYLINE_Z:
                case POLYGON: case POLYGON_M: case POLYGON_Z:
                    return new ShapePolyline(record, type, in, spec);
                default:
                    return new Session(record, type, in, spec) { };
            }
        }
        throw new MapLoadException("Unknown shape type " + code + ".");
    }
}
