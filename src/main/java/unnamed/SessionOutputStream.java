/*
 * OutputStream adapter that passes writes and flushes to a session buffer and rejects writes once
 * closed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class SessionOutputStream extends OutputStream {

    public final ab3 sessionBuffer;
    public boolean closed;

    public SessionOutputStream(final ab3 sessionBuffer) {
        super();
        this.sessionBuffer = b60.h(sessionBuffer, "Session output buffer");
        this.closed = false;
    }

    @Override
    public void close() throws IOException  {
        // Repeated closes do nothing; only the first flushes, and the buffer itself is never
        // closed here.
        if (!this.closed) {
            this.closed = true;
            this.sessionBuffer.flush();
        }
    }

    @Override
    public void write(final byte[] src, int off, int len) throws IOException  {
        if (this.closed) {
            throw new IOException("Attempted write to closed stream.");
        }
        this.sessionBuffer.write(src, off, len);
    }

    @Override
    public void write(final byte[] src) throws IOException  {
        // Goes through the ranged write, so the closed check still applies.
        write(src, 0, src.length);
    }
    @Override
    public void write(int b) throws IOException  {
        if (this.closed) {
            throw new IOException("Attempted write to closed stream.");
        }
        this.sessionBuffer.write(b);
    }
    
    /**
     * Has no closed check, so flushing still reaches the buffer after close.
     */
    @Override
	public void flush() throws IOException {
		this.sessionBuffer.flush();
	}

}
