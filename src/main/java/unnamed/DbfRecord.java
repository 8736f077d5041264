package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** One fixed-width dBase record: a deletion flag byte, then each field's text in turn. */
public class DbfRecord {
    public final String[] values;
    public final int number;

    public DbfRecord(byte[] buffer, DbfHeader header, Charset charset, int number) {
        Charset cs = charset != null ? charset : StandardCharsets.ISO_8859_1;
        this.number = number;
        values = new String[header.fieldLengths.size()];
        int offset = 1;
        for (int i = 0; i < values.length; i++) {
            int length = Math.min(header.fieldLengths.get(i), buffer.length - offset);
            values[i] = new String(buffer, offset, length, cs).trim();
            offset += length;
        }
    }

    /** The first field's text. */
    public String getValue() {
        return values[0];
    }
}
