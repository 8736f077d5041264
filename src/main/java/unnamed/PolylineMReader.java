/*
 * Thin subclass of f3 whose only own behavior is returning "PolylineM" from d. All reading is done
 * by the superclass.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PolylineMReader extends f3 {

	public PolylineMReader(final rb3 trackRecord,
                           final vb3 writer, final InputStream is, final cx3 recordSpec) throws IOException, ir1 {
		super(trackRecord, writer, is, recordSpec);
	}

	@Override
	public String d() {
		return "PolylineM";
	}

}
