package unnamed;

import java.io.InputStream;

/**
 * A Session for a Null shape record that, unless the header is lenient, throws MapLoadException
 * when the content size is not 2 16-bit words.
 */
public class ShapeHeaderReader extends Session {

    public ShapeHeaderReader(TrackRecord type, Writer2 results, InputStream inputStream, RecordSpec fileHeader) throws MapLoadException {
        super(type, results, inputStream, fileHeader);

        if (!fileHeader.isLenient() && reader.getSize() != 2) {
            throw new MapLoadException("Invalid Null shape header's content length. Expected 2 16-bit words but found " + reader.getSize() + ". " + ShapefileErrors.hint);
        }
    }
}
