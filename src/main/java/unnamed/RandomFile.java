/*
 * Adapts a RandomAccessFile, opened with the given mode, to ByteSink by passing on each read,
 * write, seek and length call. It also records whether close has completed.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomFile implements ByteSink, Closeable {
    public final RandomAccessFile file;
    public boolean closed;

    public RandomFile(File source, String mode) throws FileNotFoundException {
        this.file = new RandomAccessFile(source, mode);
    }

    @Override
    public void close() throws IOException {
        this.file.close();
        // Set only after close returns, so if close throws, isClosed still reports false.
        this.closed = true;
    }

    @Override
    public int read() throws IOException {
        // Returns one byte as 0 to 255, or -1 at end of file.
        return this.file.read();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        this.file.write(buffer, offset, count);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // May read fewer than count bytes; returns the number read, or -1 at end of file.
        return this.file.read(buffer, offset, count);
    }

    @Override
    public void write(int value) throws IOException {
        this.file.write(value);
    }

    @Override
    public void seek(long position) throws IOException {
        this.file.seek(position);
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public long length() throws IOException {
        return this.file.length();
    }
}
