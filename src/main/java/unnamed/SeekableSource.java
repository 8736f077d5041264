/*
 * Byte input that can also report its total length and closed state, and move to a position.
 */
package unnamed;

import java.io.IOException;

public interface SeekableSource extends ByteInput {
    long length() throws IOException;

    boolean isClosed();

    /**
     * Sets the position.
     */
    void seek(long position) throws IOException;
}
