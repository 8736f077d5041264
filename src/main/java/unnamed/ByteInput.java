/*
 * Minimal byte-source contract: single-byte read, bulk read into an array range, and close.
 */
package unnamed;

import java.io.IOException;

public interface ByteInput {
    public int read() throws IOException;

    public int read(byte[] b, int off, int len) throws IOException;

    public void close() throws IOException;
}
