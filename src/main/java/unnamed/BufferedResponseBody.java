/*
 * Response body whose length, media type string and byte source are fixed at construction and
 * returned as stored.
 */
package unnamed;

import javax.annotation.Nullable;

public final class BufferedResponseBody extends ResponseBody {

    @Nullable
    public final String mediaType;
    public final long byteLength;
    public final BufferedByteSource bodySource;

    public BufferedResponseBody(@Nullable String mediaType, long byteLength, BufferedByteSource bodySource) {
        this.mediaType = mediaType;
        this.byteLength = byteLength;
        this.bodySource = bodySource;
    }

    @Override
    public long contentLength() {
        return byteLength;
    }

    @Override
    public MediaType contentType() {
        // A null media type string gives a null content type; otherwise the string is converted
        // again on every call.
        return mediaType != null ? MediaType.d(mediaType) : null;
    }

    @Override
    public BufferedByteSource source() {
        return bodySource;
    }
}
