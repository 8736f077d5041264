/*
 * Read-side byte source built on a ReadBuffer, usable both through ByteInput and as a
 * ReadableByteChannel. It declares calls that check or ensure buffered byte counts (exhausted,
 * require, request), fixed-width integer reads in plain and Le-suffixed forms, skipping, byte and
 * array extraction, byte and pattern search, range comparison, and decoding to strings by charset
 * or UTF-8. Positions and counts use long.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedByteSource extends ByteInput, ReadableByteChannel {
    ReadBuffer buffer();

    boolean exhausted() throws IOException;

    void require(long byteCount) throws IOException;

    boolean request(long byteCount) throws IOException;

    byte readByte() throws IOException;

    short readShort() throws IOException;

    short readShortLe() throws IOException;

    int readInt() throws IOException;

    int readIntLe() throws IOException;

    long readLongLe() throws IOException;

    void skip(long byteCount) throws IOException;

    ImmutableBytes readByteString(long byteCount) throws IOException;

    byte[] readByteArray() throws IOException;

    byte[] readByteArrayOfSize(long nbytes) throws IOException;

    void readFully(byte[] sink) throws IOException;

    long indexOfBytes(BytePattern pattern) throws IOException;

    long indexOfByte(byte b) throws IOException;

    boolean rangeEquals(long offset, ImmutableBytes bytesString) throws IOException;

    InputStream inputStream();

    String readUtf8Line() throws IOException;

    String readString(Charset charset) throws IOException;

    String readUtf8(long byteCount) throws IOException;
}
