/*
 * Static helpers that read integers from byte arrays and from a data input, mostly least
 * significant byte first, and write an int into a sixteen-byte block.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class LittleEndianBytes {

    // Keeps only the low eight bits of each char.
    public static byte[] charsToBytes(char[] chars) {
        // Throws NullPointerException for a null array before anything is allocated; for example,
        // char 0x0141 becomes byte 0x41.
        chars.getClass();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    // Writes value little-endian into the first four bytes and zeroes the next twelve.
    public static void writeIntBytes(byte[] out, int value, int channelCount) {
        // out must hold at least sixteen bytes; for example, value 0x01020304 gives 04 03 02 01
        // followed by twelve zeros.
        out[0] = (byte) value;
        out[1] = (byte) (value >> 8);
        out[2] = (byte) (value >> 16);
        out[3] = (byte) (value >> 24);
        out[4] = 0;
        out[5] = 0;
        out[6] = 0;
        out[7] = 0;
        out[8] = 0;
        out[9] = 0;
        out[10] = 0;
        out[11] = 0;
        out[12] = 0;
        out[13] = 0;
        out[14] = 0;
        out[15] = 0;
    }

    public static int readIntFrom(DataInput in, byte[] scratch) throws DataReadException {
        try {
            // Reads exactly four bytes into scratch, which must be at least four long; a short
            // stream or any other IO failure is rethrown as DataReadException.
            in.readFully(scratch, 0, 4);
        } catch (IOException e) {
            throw new DataReadException(e);
        }
        int b0 = scratch[0] & 255;
        int b1 = scratch[1] & 255;
        int b2 = scratch[2] & 255;
        return (((scratch[3] & 255) << 8) | b2) << 16 | b0 | (b1 << 8);
    }

    public static long readLongAt(byte[] data, int offset) {
        // Builds the value from the highest byte down, shifting left eight bits at each step, so
        // data[offset] ends up as the lowest byte and data[offset + 7] as the highest.
        long v = ((long) (data[7 + offset] & 255)) << 8;
        long v2 = (((v | (data[6 + offset] & 255)) << 8 | (data[5 + offset] & 255)) << 8 | (data[4 + offset] & 255)) << 8;
        long v3 = (((v2 | (data[3 + offset] & 255)) << 8 | (data[2 + offset] & 255)) << 8 | (data[1 + offset] & 255)) << 8;
        return v3 | (data[offset] & 255);
    }

    // Unlike the other readers, this one is big-endian.
    public static final short readShortAt(byte[] data, int offset) {
        short v = (short) (((short) (data[offset] & 255)) << 8);
        return (short) (v | ((short) (data[offset + 1] & 255)));
    }

    public static int readIntAt(byte[] data, int offset) {
        int b0 = data[offset] & 255;
        int b1 = data[offset + 1] & 255;
        int b2 = data[offset + 2] & 255;
        // Example: bytes 01 02 03 04 starting at offset give 0x04030201.
        return (((data[offset + 3] & 255) << 8) | b2) << 16 | b0 | (b1 << 8);
    }

    public static int readUnsignedShortAt(byte[] data, int offset) {
        // The result lies between 0 and 65535; for example, bytes 34 12 give 0x1234.
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }
}
