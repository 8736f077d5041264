/*
 * Reads one line from the wa3 source into a reusable buffer with initial capacity 128. It parses a
 * status from the whole line with the line parser d, then passes that status to the converter to
 * build the wl1 result.
 */
package unnamed;

import java.io.IOException;

/**
 * Parses a response from the first line read off the input buffer.
 */
public class ResponseParser2 extends u2<wl1> {

    public final xl1 converter;
    public final mj0 buffer;

    public ResponseParser2(final wa3 source,
                           final tx1 lineParser,
                           final xl1 responseFactory,
                           final MessageConstraints constraints) {
        super(source, lineParser, constraints);
        // A null factory falls back to mv0.b, so converter is never null.
        this.converter = responseFactory == null ? mv0.b : responseFactory;
        this.buffer = new mj0(128);
    }

    @Override
    public wl1 b(final wa3 buffer) throws IOException, ok1, sn2 {
        this.buffer.i();
        final int i = buffer.b(this.buffer);
        // A result of -1 means nothing could be read, and it is turned into an xg2 with a fixed
        // message.
        if (i == -1) {
            throw new xg2("The target server failed to respond");
        }
        // The range runs from 0 to o() of the buffer, so the entire line read is parsed.
        final wn2 range = new wn2(0, this.buffer.o());
        final df3 status = d.b(this.buffer, range);
        return this.converter.a(status, null);
    }
}
