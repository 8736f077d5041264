package unnamed;

import java.io.IOException;

/**
 * A seekable target that accepts bytes. Both write forms report failures as IOException.
 */
public interface ByteSink extends SeekableSource {

    /**
     *
     * Write a single byte to sink.
     *
     * @param b - Byte to be written
     */
    void write(int b) throws IOException;

    /**
     *  Write a portion of an array of bytes to sink.
     *
     * @param b - A byte array with <em>n</em> bytes
     * @param off - Offset from the beginning of the byte array that specifies
     *              the start of a sequence of bytes written
     * @param n - Maximum number of bytes to be written
     */
    void write(byte b[], int off, int n)
            throws IOException;
}
