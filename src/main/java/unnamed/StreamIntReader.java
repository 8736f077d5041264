package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamIntReader {
	/**
	 * One shared buffer holds every read. fill and fillOrThrow write to it without locking, so
	 * call them only through the synchronized readers.
	 */
	public static final byte[] scratch = new byte[8];
	public static final ByteBuffer scratchBuffer = ByteBuffer.wrap(scratch);

	public static synchronized int readBigEndianInt(InputStream inputStream) throws IOException {
		fill(inputStream, 4);
		return ByteBufferInts.readBigEndianInt(scratchBuffer);
	}

	public static synchronized int readIntOrThrow(InputStream inputStream) throws SchemaException, IOException {
		fillOrThrow(inputStream, 4);
		return ByteBufferInts.readBigEndianInt(scratchBuffer);
	}

	public static void fill(InputStream inputStream, int expectedBytes) throws IOException {
		// A single short read counts as end of stream, even if more data would arrive later.
		if (inputStream.read(scratch, 0, expectedBytes) != expectedBytes) {
			throw new EOFException();
		}
	}

	public static void fillOrThrow(InputStream inputStream, int expectedBytes) throws SchemaException, IOException {
		try {
			if (inputStream.read(scratch, 0, expectedBytes) != expectedBytes) {
				throw new SchemaException();
			}
		} catch (EOFException eofException) {
			// EOFException is turned into SchemaException as well. Other IOExceptions pass through
			// unchanged.
			throw new SchemaException();
		}
	}

	public static synchronized double readDouble(InputStream inputStream) throws IOException {
		fill(inputStream, 8);
		// Shapefile doubles are little-endian.
		scratchBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		scratchBuffer.position(0);
		return scratchBuffer.getDouble();
	}

	public static synchronized int readLittleEndianInt(InputStream inputStream) throws IOException {
		fill(inputStream, 4);
		return ByteBufferInts.readLittleEndianInt(scratchBuffer);
	}
}
