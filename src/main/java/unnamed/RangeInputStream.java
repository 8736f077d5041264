/*
 * Reads a byte range of a shared ByteSink as an InputStream, starting at the given position and
 * running for size bytes. Every read seeks the source to this stream's own position while holding
 * the source's lock. This lets several range streams share one source without disturbing each
 * other.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class RangeInputStream extends InputStream {
    public final ByteSink source;
    public final long end;
    public long position;

    public RangeInputStream(ByteSink source, long position, long size) {
        this.source = source;
        this.position = position;
        this.end = position + size;
    }

    @Override
    public int read() throws IOException {
        int b;
        synchronized (this.source) {
            if (position < end) {
                this.source.seek(position);
                position++;
                b = this.source.read();
            } else {
                b = -1;
            }
        }
        return b;
    }

    @Override
    public long skip(long n) {
        // Clamps to the bytes left, so a skip past the end stops at end.
        n = Math.min(n, available());
        this.position += n;
        return n;
    }


    @Override
    public int read(byte[] buf, int off, int requestLen) throws IOException {
        int len, realLen;
        // With 5 bytes left and requestLen 10, len becomes 5; with none left, the read returns -1.
        if (requestLen > available()) {
            len = available();
        } else {
            len = requestLen;
        }
        if (available() > 0) {
            synchronized (this.source) {
                this.source.seek(position);
                realLen = this.source.read(buf, off, len);
            }
        } else {
            realLen = -1;
        }
        // Position advances only by the bytes actually read, so a short or zero-length read moves
        // it no further than that.
        if (realLen > 0) {
            this.position += realLen;
        }
        return realLen;
    }

    @Override
    public int available() {
        return (int) (end - position);
    }

    @Override
    public void close() {
        // nothing to close
    }
}
