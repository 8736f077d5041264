package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public final class EntityUtils {

    /**
     * Closes the content stream of a streaming entity, if it exists.
     */
    public static void consumeContent(final HttpResponse2 entity) throws IOException {
        if (entity == null) {
            return;
        }
        // Content of non-streaming entities is left untouched.
        if (entity.isStreaming()) {
            final InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }

    /**
     * Read the contents of an entity and return it as a byte[].
     *
     * @param entity
     *            the entity to read from
     *
     * @return the entity content as a byte[]
     *
     */
    public static byte[] readBytes(HttpResponse2 entity) throws IOException {
        // Returns null when the entity has no content. Otherwise the stream is closed in every
        // case, even on failure.
        Args.notNull(entity, "Entity");
        final InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        try {
            // Lengths above Integer.MAX_VALUE are rejected before the int cast. A negative
            // (unknown) length gives a 4096 starting size.
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            int i = (int)entity.getContentLength();
            if (i < 0) {
                i = 4096;
            }
            final ByteString2 buffer = new ByteString2(i);
            final byte[] tmp = new byte[4096];
            int l;
            // The length only sizes the buffer. Reading always continues to end of stream,
            // whatever the declared length.
            while((l = in.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String readString(HttpResponse2 entity, Charset defaultCharset) throws IOException, DataRuntimeException {
        Args.notNull(entity, "Entity");
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            // Same length rule as readBytes. The value counts bytes but is used here only as the
            // starting size of the char buffer.
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            int i = (int) entity.getContentLength();
            if (i < 0) {
                i = 4096;
            }
            // Charset precedence: the content type's charset, then defaultCharset, then
            // Charsets.DEFAULT.
            Charset charset = null;
            try {
                final ContentType contentType = ContentType.get(entity);
                if (contentType != null) {
                    charset = contentType.getCharset();
                }
            } catch (final UnsupportedCharsetException ex) {
                // The unchecked charset error is rethrown as UnsupportedEncodingException, so
                // callers see an IOException.
                throw new UnsupportedEncodingException(ex.getMessage());
            }
            if (charset == null) {
                charset = defaultCharset;
            }
            if (charset == null) {
                charset = Charsets.DEFAULT;
            }

            final Reader reader = new InputStreamReader(instream, charset);
            final CharCursor buffer = new CharCursor(i);
            final char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toString();
        } finally {
            instream.close();
        }
    }

    /**
     * Get the entity content as a String, using the character set of the
     * entity's content type, or a default one if none is found.
     *
     * @param entity must not be null
     * @return the entity content as a String. May be null if
     *   the entity content is null.
     * @throws IOException if an error occurs reading the input stream
     */
    public static String readStringDefault(final HttpResponse2 entity)  throws IOException, DataRuntimeException {
        // Passing null leaves the content type or Charsets.DEFAULT to decide the charset.
        return readString(entity, null);
    }

}
