/*
 * Forwards every line, chunk, byte write, flush and metrics call to the wrapped buffer. After each
 * write the delegate completes without throwing, it copies the same data to the log sink if the
 * sink reports itself enabled.
 */
package unnamed;

import java.io.IOException;

/**
 * Wraps a {@link SessionOutputBuffer} and copies everything written to it to a log sink
 * while that sink is enabled.
 */
@Deprecated public class LoggingOutputStream implements SessionOutputBuffer {

  private final SessionOutputBuffer delegate;
  private final ByteSink2 log;
  private final String charsetName;

  public LoggingOutputStream(final SessionOutputBuffer delegate, final ByteSink2 log,
      final String charset) {
    super();
    this.delegate = delegate;
    this.log = log;
    // A null charset falls back to the name of ContentType2.DEFAULT_CHARSET. The name is resolved
    // on each getBytes call, so an unsupported name fails only when a line is logged.
    this.charsetName = charset != null ? charset : ContentType2.DEFAULT_CHARSET.name();
  }

  @Override public void writeLine(final String line) throws IOException {
    this.delegate.writeLine(line);
    if (this.log.isEnabled()) {
      // CRLF is added only to the logged copy, since only the bare line text is passed in.
      final String logLine = line + "\r\n";
      this.log.outputBytes(logLine.getBytes(this.charsetName));
    }
  }

  @Override public void writeChunk(final ExpandingCharBuffer charbuffer) throws IOException {
    this.delegate.writeChunk(charbuffer);
    if (this.log.isEnabled()) {
      // Only the first length() chars of the backing array are used, so spare capacity is not
      // logged.
      final String logLine =
          new String(charbuffer.buffer(), 0, charbuffer.length()) + "\r\n";
      this.log.outputBytes(logLine.getBytes(this.charsetName));
    }
  }

  @Override public void write(final byte[] b, final int off, final int len) throws IOException {
    this.delegate.write(b, off, len);
    if (this.log.isEnabled()) {
      this.log.outputRange(b, off, len);
    }
  }

  @Override public void write(final int b) throws IOException {
    this.delegate.write(b);
    if (this.log.isEnabled()) {
      this.log.outputByte(b);
    }
  }

  @Override public TransportMetrics getSink() {
    return this.delegate.getSink();
  }

  @Override public void flush() throws IOException {
    this.delegate.flush();
  }
}
