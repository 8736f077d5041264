/*
 * Wraps an HTTP response so that its body is read through gzip decompression.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipDecoder extends DecodingContentWrapper {

    public GzipDecoder(HttpResponse2 wrapped) {
        super(wrapped);
    }


    @Override
    public long getMediaLength() {
        // -1 is returned because the decompressed length is not known before the stream is read.
        return -1;
    }

    @Override
    public HttpResult getMediaType() {
        return null;
    }

    @Override
    public InputStream decode(InputStream content) throws IOException {
        return new GZIPInputStream(content);
    }

}
