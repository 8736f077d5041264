package unnamed;

import java.io.IOException;

/**
 * Copy data to an alternative ByteSink when read from original {@link TileSource}
 */

@Deprecated
public class LoggingReader implements TileSource, ReadyCheck {

    public final TileSource wrapped;
    public final ByteSink2 log;
    /**
     * Null when the wrapped source is not a ReadyCheck, and isReady then reports false.
     */
    public final ReadyCheck reader;
    public final String charsetName;

    /**
     * Create a new logging reader that sends log output through the specified {@link ByteSink2}
     *
     * @param wrapped     the input
     * @param log         logging output
     * @param charsetName the character set name used to convert lines to bytes, or null to use the default
     */

    public LoggingReader(TileSource wrapped, ByteSink2 log, String charsetName) {
        this.wrapped = wrapped;
        this.reader = wrapped instanceof ReadyCheck
                ? (ReadyCheck) wrapped : null;
        this.log = log;
        // A null name falls back to the default charset name. An unknown name makes getBytes throw
        // UnsupportedEncodingException, an IOException, on the first logged line.
        charsetName = charsetName == null ? ContentType2.DEFAULT_CHARSET.name() : charsetName;
        this.charsetName = charsetName;
    }

    @Override
    public int readLine(ExpandingCharBuffer ecb) throws IOException {
        final int read = wrapped.readLine(ecb);
        if (log.isEnabled() && read >= 0) {
            // Assumes the line just read ends at the buffer's current position.
            int offset = ecb.position() - read;
            // Always logs a CRLF terminator whatever the source used. A zero-length line (read ==
            // 0) still logs "\r\n".
            String s = new String(ecb.array(), offset, read) + "\r\n";
            log.writeBytes(s.getBytes(charsetName));
        }
        return read;
    }

    @Override
    public boolean isReady() {
        if (reader != null)
            return reader.isReady();
        return false;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = wrapped.read(b, off, len);
        // End of stream (-1) and zero-length reads are not logged.
        if (log.isEnabled() && read > 0) {
            log.write(b, off, read);
        }
        return read;
    }

    @Override
    public int read() throws IOException {
        int ch = wrapped.read();
        if (log.isEnabled() && ch != -1) {
            log.write(ch);
        }
        return ch;
    }

    @Override
    public ByteSource getSource() {
        return wrapped.getSource();
    }

    @Override
    public boolean skipTo(int endMarker) throws IOException {
        return wrapped.skipTo(endMarker);
    }
}
