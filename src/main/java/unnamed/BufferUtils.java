/*
 * Static helpers for byte buffers: bounds checks, comparing byte ranges, swapping byte order, and
 * rethrowing checked exceptions unchecked.
 */
package unnamed;

import java.nio.charset.Charset;

public final class BufferUtils {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // ORing offset and count makes the result negative if either is negative. Subtracting
        // rather than adding avoids overflow: with length 10, offset 8 and count 3, 10-8=2 is less
        // than 3, so it throws.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", arrayLength, offset, count));
        }
    }

    /**
     * No bounds checks are made here, so the caller must ensure both ranges hold bytesLimit bytes.
     */
    public static boolean rangeEquals(byte[] segmentBytes, int segmentPos, byte[] bytesB, int bytesOffset, int bytesLimit) {
        for (int i = 0; i < bytesLimit; i++) {
            if (segmentBytes[i + segmentPos] != bytesB[i + bytesOffset]) return false;
        }
        return true;
    }

    /**
     * Swaps the four bytes end to end, so 0x11223344 becomes 0x44332211.
     */
    public static int reverseBytesInt(int val) {
        int b0 = val & 0xFF;
        int b1 = (val & 0xFF00) >>> 8;
        int b2 = (val & 0xFF0000) >>> 16;
        int b3 = (val & 0xFF000000) >>> 24;
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    public static short reverseBytesShort(short val) {
        int b1 = (val & 0xFF) << 8;
        int b2 = (val & 0xFF00) >>> 8;
        return (short) (b1 | b2);
    }
    
    public static void sneakyThrow(Throwable throwable) {
        BufferUtils.<RuntimeException>throwUnchecked(throwable);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }   
}
