/*
 * Reads a record header from a stream: a record number, checked against the spec unless the spec
 * accepts any number, then a big-endian size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class TrackRecord {

    public int recordNumber;
    public int size;

    public TrackRecord(InputStream mapStream, RecordSpec spec) throws SchemaException, IOException, MapLoadException {
        recordNumber = StreamIntReader.readIntOrThrow(mapStream);

        // For example, if the spec expects 3 and the stream holds 5, the constructor throws before
        // the size is read.
        if(!spec.acceptsAny() && recordNumber != spec.getRecordNumber()){
            throw new MapLoadException("Invalid record number. Expected " + spec.getRecordNumber() +
                    " but found "+recordNumber+".");
        }

        size = StreamIntReader.readBigEndianInt(mapStream);
    }

    public int getSize() {
        return size;
    }
}
