/*
 * Reads an input stream as a sequence of bits, taking the most significant bit of each byte first.
 * Bytes come from a StreamBuffer that it fills from the stream and indexes by absolute byte
 * position. bytePos is the next byte to fetch and bitPos counts how many bits of that byte are
 * already consumed. readBits leaves a partly used byte current by seeking back to it, while
 * readByte and seek drop any bit offset and realign on a byte boundary.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitInputStream {
    public InputStream input;
    public StreamBuffer buffer;
    public long bytePos;
    public int bitPos;
    public long flushedPos;

    public BitInputStream(InputStream stream) {
        flushedPos = 0;
        buffer = new StreamBuffer();
        if (stream == null) {
            throw new IllegalArgumentException("stream == null!");
        }
        input = stream;
    }

    /**
     * Asks the buffer to hold bytePos + 1 bytes; if fillTo reports fewer, the stream is exhausted
     * and -1 is returned without advancing.
     */
    public int readByte() throws IOException {
        bitPos = 0;
        if (buffer.fillTo(input, bytePos + 1) >= bytePos + 1) {
            return buffer.byteAt(bytePos++);
        }
        else {
            return -1;
        }
    }

    /**
     * Rereads the partly used byte whole and drops its consumed bits at the end. With bitPos 3 and
     * count 7, currentCount is 10: the first byte adds 8 bits and the second adds its top 2. The 3
     * old bits are then masked off, and because lastBitPos is 2, the stream steps back one byte
     * with bitPos 2.
     */
    public long readBits(int count) throws IOException {
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException();
        }
        if (count == 0) {
            return 0;
        }

        long result = 0;
        int currentCount = count + bitPos;
        int lastBitPos = (count + bitPos) & 0x7;
        // after the loop, -currentCount is the number of unused low bits in the last byte read
        for (; currentCount > 0; currentCount = currentCount - 8) {
            int current = readByte();
            if (current == -1) {
                throw new EOFException();
            }
            else if (currentCount < 8) {
                result = (result << currentCount) | (current >>> (8 - currentCount));
            }
            else {
                result = (result << 8) | current;
            }
        }
        if (lastBitPos != 0) {
            seek(bytePos - 1);
        }
        bitPos = lastBitPos;
        // The mask keeps only the low count bits, removing the already consumed high bits; for
        // count 64 the shift is 0 and every bit is kept.
        return result & (0xFFFFFFFFFFFFFFFFL >>> (64 - count));
    }

    /**
     * Positions before flushedPos are rejected; any seek realigns to the start of a byte.
     */
    public void seek(long pos) throws IOException {
        if (pos < flushedPos) {
            throw new IndexOutOfBoundsException("pos < flushedPos!");
        }
        bytePos = pos;
        bitPos = 0;
    }
}
