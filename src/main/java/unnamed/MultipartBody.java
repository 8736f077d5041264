/*
 * Serializes a multipart body to an output stream. Subclasses supply the parts and write each
 * part's headers, and this class writes the boundary lines and the part contents around them.
 * writeTo emits the whole body. computeLength runs the same writing pass without contents to count
 * the framing bytes, then adds each part's declared content length. The boundary is encoded with
 * the body's charset, and the fixed separators are encoded once with Charsets.a.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.List;

public abstract class MultipartBody  {

    public static final ByteString2 COLON_SEPARATOR = encode(Charsets.a, ": ");
    public static final ByteString2 CRLF = encode(Charsets.a, "\r\n");
    public static final ByteString2 DASH_BOUNDARY = encode(Charsets.a, "--");

    public final String subtype;
    public final Charset charset;
    public final String boundary;



    public MultipartBody( final String subtype,final Charset charset,final String boundary) {
        super();
        Args.h(subtype, "Multipart subtype");
        Args.h(boundary, "Multipart boundary");
        this.subtype = subtype;
        // A null charset falls back to Charsets.a, so charset is never null after construction.
        this.charset = charset != null ? charset : Charsets.a;
        this.boundary = boundary;
    }





    public static ByteString2 encode(Charset charset, String string) {
        // Only the bytes between the buffer's position and its limit are copied, so spare capacity
        // in the encoded buffer is never written.
        final ByteBuffer encoded = charset.encode(CharBuffer.wrap(string));
        final ByteString2 bstr = new ByteString2(encoded.remaining());
        bstr.append(encoded.array(), encoded.position(), encoded.remaining());
        return bstr;
    }

    public static void writeBytes(ByteString2 b, OutputStream out) throws IOException {
        out.write(b.buffer(), 0, b.length());
    }

    public static void writeBytes(
            final String s, final OutputStream out) throws IOException {
        final ByteString2 b = encode(Charsets.a, s);
        writeBytes(b, out);
    }

    public static void writeBytes(
            final String s, final Charset charset, final OutputStream out) throws IOException {
        final ByteString2 b = encode(charset, s);
        writeBytes(b, out);
    }

    public static void writeBytes(final HeaderPair field, final OutputStream out) throws IOException {
        // Writes one header line: the name, a colon and a space, the value, then CRLF, with name
        // and value encoded with Charsets.a.
        writeBytes(field.getName(), out);
        writeBytes(COLON_SEPARATOR, out);
        writeBytes(field.getValue(), out);
        writeBytes(CRLF, out);
    }

    public static void writeBytes(
            final HeaderPair field, final Charset charset, final OutputStream out) throws IOException {
        // Same line layout as the overload above, except that name and value are encoded with the
        // given charset.
        writeBytes(field.getName(), charset, out);
        writeBytes(COLON_SEPARATOR, out);
        writeBytes(field.getValue(), charset, out);
        writeBytes(CRLF, out);
    }



    public abstract List<MultipartPart> getParts();

    public void writeParts(final OutputStream out, final boolean writeContent) throws IOException {
        final ByteString2 boundary = encode(this.charset, getBoundary());
        // Each part is framed as two dashes, the boundary and CRLF, then the headers from
        // writePartBody, then CRLF, then the content when writeContent is true, then a final CRLF.
        for (final MultipartPart part : getParts()) {
            writeBytes(DASH_BOUNDARY, out);
            writeBytes(boundary, out);
            writeBytes(CRLF, out);
            writePartBody(part,out);
            writeBytes(CRLF, out);
            if (writeContent) {
                part.getBody().writeTo(out);
            }
            writeBytes(CRLF, out);
        }
        // The closing delimiter is the boundary between two pairs of dashes, followed by CRLF.
        writeBytes(DASH_BOUNDARY, out);
        writeBytes(boundary, out);
        writeBytes(DASH_BOUNDARY, out);
        writeBytes(CRLF, out);
    }

    public String getBoundary(){
        return this.boundary;
    }


    public long computeLength()  {
        long contentLen = 0;
        for (MultipartPart part: getParts()) {
            long len = part.getBody().getContentLength();
            // If any part has a negative content length, the total is unknown and -1 is returned.
            if (len < 0) {
                return -1;
            }
            contentLen += len;
        }
        try {
            // Example: with boundary b, one part of 5 bytes and no header bytes, the framing is 5
            // + 2 + 2 + 7 = 16 bytes, so the result is 21.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeParts( out, false);
            final byte[] extra = out.toByteArray();
            return contentLen + extra.length;
        } catch (IOException ex) {
            return -1;
        }
    }

    public abstract void writePartBody(MultipartPart part,OutputStream out) throws IOException;

    public void writeTo(final OutputStream out) throws IOException {
        writeParts(out, true);
    }
}
