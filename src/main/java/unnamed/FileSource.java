/*
 * Reads unsigned 16- and 32-bit integers and 64-bit doubles at absolute offsets of a read-only
 * file. Bytes are assembled in the order littleEndian gives, which starts false (big-endian) until
 * the caller sets it from the TIFF header. Each read seeks first, so the calls need no particular
 * order.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a file's bytes in the byte order a TIFF header sets.
 */
public class FileSource {
    public final RandomAccessFile file;
    public boolean littleEndian;

    public FileSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    public int readUnsignedShort(long pos) throws IOException {
        file.seek(pos);
        int a = file.read(), b = file.read();
        return littleEndian ? (b << 8) | a : (a << 8) | b;
    }

    public long readUnsignedInt(long pos) throws IOException {
        file.seek(pos);
        long a = file.read(), b = file.read(), c = file.read(), d = file.read();
        // For example, bytes 01 02 03 04 give 0x04030201 when little-endian and 0x01020304
        // otherwise.
        return littleEndian ? (d << 24) | (c << 16) | (b << 8) | a : (a << 24) | (b << 16) | (c << 8) | d;
    }

    public double readDouble(long pos) throws IOException {
        long hi, lo;
        if (littleEndian) {
            lo = readUnsignedInt(pos);
            hi = readUnsignedInt(pos + 4);
        } else {
            hi = readUnsignedInt(pos);
            lo = readUnsignedInt(pos + 4);
        }
        return Double.longBitsToDouble((hi << 32) | lo);
    }

    public void close() throws IOException {
        file.close();
    }
}
