/*
 * GeometryFileReader variant whose constructor passes all four arguments straight to the
 * superclass and whose getTypeName reports "Polygon".
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**地理区域文件读取器。*/
public class PolygonFileReader extends  GeometryFileReader{
    public PolygonFileReader(TrackRecord trackRecord, Writer2 writer2, InputStream inputStream, RecordSpec recordSpec) throws IOException, MapLoadException {
        super(trackRecord, writer2, inputStream, recordSpec);
    }

    @Override
    public String getTypeName() {
        return "Polygon";
    }
}
