/*
 * Abstract base that keeps a track record and a writer; the stream and spec passed to the
 * constructor are not stored.
 */
package unnamed;

import java.io.InputStream;

public abstract class Session {
    public TrackRecord record;
    public Writer2 writer;

    public Session(TrackRecord record, Writer2 writer, InputStream stream, RecordSpec spec) {
        this.record = record;
        this.writer = writer;
    }

    /**
     * Returns the writer given to the constructor.
     */
    public Writer2 getType() {
        return this.writer;
    }
}
