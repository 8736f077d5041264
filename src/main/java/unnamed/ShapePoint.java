package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A point, point-M or point-Z record: x and y come first; a z or measure after them is left unread. */
public class ShapePoint extends Session {
    public final double x;
    public final double y;

    public ShapePoint(TrackRecord record, Writer2 type, InputStream in, RecordSpec spec) throws IOException {
        super(record, type, in, spec);
        x = StreamIntReader.readDouble(in);
        y = StreamIntReader.readDouble(in);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
