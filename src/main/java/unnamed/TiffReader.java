/*
 * Parses a TIFF header, then follows the chain of image file directories, decoding each entry of
 * each directory into a TiffField keyed by tag. read checks the byte-order mark and the magic 42,
 * walks the directories through their next-offset links and closes the source in all cases.
 * readDirectory decodes one directory's 12-byte entries by type, taking the values either from the
 * entry itself or from the offset the entry gives.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the image file directories of a TIFF file: every tag with its values (SHORT and LONG as
 * Integer/Long, RATIONAL and DOUBLE as Double, ASCII as text).
 */
public class TiffReader {
    public final List<ImageFileDirectory> directories = new ArrayList<>();

    public static TiffReader read(FileSource source) throws IOException {
        TiffReader r = new TiffReader();
        try {
            // The mark reads the same in either byte order, since both bytes of "II" and of "MM"
            // are equal, so it can be read before littleEndian is set; every later read depends on
            // that flag.
            int order = source.readUnsignedShort(0);
            source.littleEndian = order == 0x4949;
            if (order != 0x4949 && order != 0x4D4D) throw new IOException("not a TIFF file");
            if (source.readUnsignedShort(2) != 42) throw new IOException("not a TIFF file");
            long ifd = source.readUnsignedInt(4);
            // Stops at a zero next offset or after 64 directories, so a chain that points back to
            // an earlier directory still ends.
            while (ifd != 0 && r.directories.size() < 64) {
                r.directories.add(readDirectory(source, ifd));
                int entries = source.readUnsignedShort(ifd);
                // The next-directory offset follows the entries: for a directory at offset 8 with
                // 10 entries it is read at 8 + 2 + 120 = 130.
                ifd = source.readUnsignedInt(ifd + 2 + entries * 12L);
            }
        } finally {
            source.close();
        }
        return r;
    }

    public static ImageFileDirectory readDirectory(FileSource s, long ifd) throws IOException {
        ImageFileDirectory dir = new ImageFileDirectory();
        int entries = s.readUnsignedShort(ifd);
        for (int e = 0; e < entries; e++) {
            long pos = ifd + 2 + e * 12L;
            int tag = s.readUnsignedShort(pos);
            int type = s.readUnsignedShort(pos + 2);
            long count = s.readUnsignedInt(pos + 4);
            // Bytes per value: 2 for SHORT and SSHORT, 4 for LONG, SLONG and FLOAT, 8 for
            // RATIONAL, SRATIONAL and DOUBLE, and 1 for every other type.
            int size = type == 3 || type == 8 ? 2 : type == 4 || type == 9 || type == 11 ? 4 : type == 5 || type == 10 || type == 12 ? 8 : 1;
            // Values that fit in 4 bytes sit in the entry itself at pos + 8; three SHORTs take 6
            // bytes, so they are read from the offset stored there.
            long data = count * size <= 4 ? pos + 8 : s.readUnsignedInt(pos + 8);
            List<Object> values = new ArrayList<>();
            String text = null;
            if (type == 2) {
                StringBuilder sb = new StringBuilder();
                for (long i = 0; i < count; i++) {
                    s.file.seek(data + i);
                    int c = s.file.read();
                    // Zero bytes and end of file (-1) are dropped, so the text carries no
                    // terminating NUL.
                    if (c > 0) sb.append((char) c);
                }
                text = sb.toString();
            } else {
                for (long i = 0; i < Math.min(count, 100000); i++) {
                    long p = data + i * size;
                    switch (type) {
                        case 3: values.add(s.readUnsignedShort(p)); break;
                        case 8: values.add((int) (short) s.readUnsignedShort(p)); break;
                        case 4: case 9: values.add((int) s.readUnsignedInt(p)); break;
                        // Numerator divided by denominator as a double, so a zero denominator
                        // gives Infinity or NaN instead of throwing.
                        case 5: values.add(s.readUnsignedInt(p) / (double) s.readUnsignedInt(p + 4)); break;
                        case 10: values.add((int) s.readUnsignedInt(p) / (double) (int) s.readUnsignedInt(p + 4)); break;
                        case 11: values.add((double) Float.intBitsToFloat((int) s.readUnsignedInt(p))); break;
                        case 12: values.add(s.readDouble(p)); break;
                        default: s.file.seek(p); values.add(s.file.read()); break;
                    }
                }
            }
            dir.tags.put(tag, new TiffField(tag, values, text));
        }
        return dir;
    }

    public List<ImageFileDirectory> getDirectories() {
        return directories;
    }
}
