/*
 * A shape record reader that leaves all reading to ShapeRecordReader and only reports its name as
 * PolylineZ.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PolylineZReader extends ShapeRecordReader{

	public PolylineZReader(TrackRecord record, Writer2 writer, InputStream is, RecordSpec recordSpec) throws IOException, MapLoadException {
		super(record, writer, is, recordSpec);
	}

	@Override
	public String getName() {
		return "PolylineZ";
	}
}
