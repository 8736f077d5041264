/*
 * Wraps a source stream so that the real stream is built only on the first read() or available()
 * call, by handing the source to the opener's n method; later calls reuse that delegate. close()
 * closes the delegate only if one was built, then closes the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class LazyInputStream extends InputStream {
    public final InputStream source;
    public final uu0 opener;
    public InputStream delegate;

    public LazyInputStream(InputStream source, uu0 opener) {
        this.source = source;
        this.opener = opener;
    }

    @Override
    public int read() throws IOException {
        this.open();
        return this.delegate.read();
    }

    @Override
    public int available() throws IOException {
        this.open();
        return this.delegate.available();
    }

    // Opens the wrapping stream on first use.
    public final void open() throws IOException {
        if (this.delegate == null) {
            this.delegate = this.opener.n(this.source);
        }
    }

    @Override
    public void close() throws IOException {
        if (this.delegate != null) {
            this.delegate.close();
        }
        this.source.close();
    }
}
