package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A dBase III header: header and record lengths (little-endian), and the 32-byte
 * field descriptors that follow it up to the 0x0D terminator.
 */
public class DbfHeader {
    public int headerLength;
    public int recordLength;
    public final List<Integer> fieldLengths = new ArrayList<>();

    public int getHeaderLength() {
        return headerLength;
    }

    public int getRecordLength() {
        return recordLength;
    }

    /** Reads the header and record lengths from the header's first 16 bytes. */
    public void readMain(byte[] b) {
        headerLength = (b[8] & 0xff) | (b[9] & 0xff) << 8;
        recordLength = (b[10] & 0xff) | (b[11] & 0xff) << 8;
    }

    /** Reads field descriptors from the stream, which stands just after the first 32 bytes. */
    public void readFields(InputStream in) throws IOException {
        byte[] d = new byte[32];
        int first;
        while ((first = in.read()) != -1 && first != 0x0D) {
            d[0] = (byte) first;
            if (in.read(d, 1, 31) != 31) {
                throw new IOException("The file is corrupted or is not a dbf file");
            }
            fieldLengths.add(d[16] & 0xff);
        }
    }
}
