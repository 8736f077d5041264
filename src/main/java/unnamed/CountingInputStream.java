package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends PositionInputStream {

    public InputStream stream;

    public CountingInputStream(InputStream inputStream) {
        stream = inputStream;
    }


    @Override
    public final synchronized void mark(int readLimit) {
        markPosition = position;
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public final int read() throws IOException {
        int readed = stream.read();
        if (readed != -1) position++;
        return readed;
    }

    @Override
    public final synchronized void reset() throws IOException {
        if (markPosition != -1l)
            position = markPosition;

        stream.reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        long skiped = stream.skip(byteCount);
        position += skiped;
        return skiped;
    }

    @Override
    public final void skipTo(long offset) throws IOException {
        while ((offset - position) > 0) {
            position += stream.skip((offset - position));
        }
    }

    @Override
    public final int read(byte[] b, int offset, int length) throws IOException {
        int readed = stream.read(b, offset, length);
        if (readed != -1) position += readed;
        return readed;
    }

    @Override
    public final int available() throws IOException {
        return stream.available();
    }

    @Override
    public final boolean isSeekable() {
        return false;
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    public long position;

    @Override
    public final long getPosition() {
        return position;
    }


}
