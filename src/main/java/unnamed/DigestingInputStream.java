/*
 * Wraps an InputStream and copies every byte a read returns into a ByteSink2, so the sink sees
 * exactly what the caller consumed. Mark and reset are not supported, and skip is left to the
 * InputStream base, which reads through read(byte[], int, int), so skipped bytes are digested too.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class DigestingInputStream extends InputStream {

	public final ByteSink2 digest;
	public final InputStream source;


	public DigestingInputStream(InputStream in, ByteSink2 digest) {
		this.source = in;
		this.digest = digest;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		int read = this.source.read();
		// -1 signals end of stream, not a byte, so it never reaches the digest.
		if (read != -1) this.digest.updateByte(read);
		return read;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
	}

	@Override
	public int read(byte[] b) throws IOException {
		int n = this.source.read(b);
		if (n != -1)
			this.digest.updateBytes(b, 0, n);
		return n;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = this.source.read(b, off, len);
		if (n != -1)
			this.digest.updateBytes(b, off, n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		return super.skip(n);
	}

	@Override
	public int available() throws IOException {
		return this.source.available();
	}

	@Override
	public void close() throws IOException {
		this.source.close();
	}

}
