/*
 * Reads big- or little-endian ints and little-endian doubles from an InputStream through one
 * shared eight-byte scratch array and the buffer that wraps it. fill and fillOrThrow load the
 * first bytes of the array, and decoding then starts at position 0. The read methods are
 * synchronized so that one caller cannot overwrite the scratch while another is decoding it. Short
 * data raises EOFException from fill and SchemaException from fillOrThrow.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamIntReader {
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

	/**
	 * With only 3 bytes left in the stream, readFully returns 3 and this throws EOFException.
	 */
	public static void fill(InputStream inputStream, int expectedBytes) throws IOException {
		// Reaching end of stream before expectedBytes have arrived counts as end of stream.
		if (readFully(inputStream, expectedBytes) != expectedBytes) {
			throw new EOFException();
		}
	}

	private static int readFully(InputStream inputStream, int expectedBytes) throws IOException {
		int total = 0;
		while (total < expectedBytes) {
			// A single read may return fewer bytes than asked, so the loop keeps reading, and only
			// -1 ends it early.
			int count = inputStream.read(scratch, total, expectedBytes - total);
			if (count < 0) {
				break;
			}
			total += count;
		}
		return total;
	}

	public static void fillOrThrow(InputStream inputStream, int expectedBytes) throws SchemaException, IOException {
		try {
			if (readFully(inputStream, expectedBytes) != expectedBytes) {
				throw new SchemaException();
			}
		} catch (EOFException eofException) {
			throw new SchemaException();
		}
	}

	public static synchronized double readDouble(InputStream inputStream) throws IOException {
		fill(inputStream, 8);
		// Shapefile doubles are little-endian.
		scratchBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Order and position are set on every call because the buffer is shared and the int
		// readers change both.
		scratchBuffer.position(0);
		return scratchBuffer.getDouble();
	}

	public static synchronized int readLittleEndianInt(InputStream inputStream) throws IOException {
		fill(inputStream, 4);
		return ByteBufferInts.readLittleEndianInt(scratchBuffer);
	}
}
