/*
 * Reads one 32-bit int from bytes 0 to 3 of a buffer, in big- or little-endian order, after
 * rejecting null buffers and backing arrays shorter than four bytes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferInts {

	public static int readBigEndianInt(ByteBuffer byteBuffer) {
		if (byteBuffer == null) {
			throw new RuntimeException("Cannot deserialize null byte buffer.");
		}
		// The length of the backing array is checked, not the remaining bytes, and array() fails
		// for buffers that have no accessible array.
		if (byteBuffer.array().length < Integer.BYTES) {
			throw new RuntimeException("Cannot deserialize. Byte buffer must have at least 4 bytes.");
		}
		// The byte order and the position are changed on the caller's buffer and stay changed;
		// bytes 00 00 01 00 read as 256 here and as 65536 in little-endian.
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		byteBuffer.position(0);
		return byteBuffer.getInt();
	}

	public static int readLittleEndianInt(ByteBuffer byteBuffer) {
		if (byteBuffer == null) {
			throw new RuntimeException("Cannot deserialize null byte buffer.");
		}
		if (byteBuffer.array().length < Integer.BYTES) {
			throw new RuntimeException("Cannot deserialize. Byte buffer must have at least 4 bytes.");
		}
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.position(0);
		return byteBuffer.getInt();
	}
}
