/*
 * Buffered output sink that is both a DataSink and an NIO WritableByteChannel, and that exposes
 * its DataBuffer. Each typed write returns the sink itself so calls can be chained, while writeAll
 * reports a long count for a whole DataSource.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface BufferedDataSink extends DataSink, WritableByteChannel {
    DataBuffer buffer();

    BufferedDataSink write(byte[] source) throws IOException;

    BufferedDataSink write(byte[] source, int offset, int byteCount) throws IOException;

    long writeAll(DataSource source) throws IOException;

    BufferedDataSink writeByte(int b) throws IOException;

    BufferedDataSink writeByteString(ImmutableBytes bytes) throws IOException;

    BufferedDataSink writeInt(int i) throws IOException;

    BufferedDataSink writeDecimalLong(long v) throws IOException;

    BufferedDataSink writeHexadecimalUnsignedLong(long v) throws IOException;

    BufferedDataSink writeShort(int s) throws IOException;

    BufferedDataSink writeUtf8(String str) throws IOException;

    @Override
    void flush() throws IOException;
}
