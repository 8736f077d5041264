/*
 * Keeps the raw bytes of an APRS information field and, through readPosition, turns the part at a
 * given offset into a Position. As side effects, readPosition sets namedEntity to any course/speed
 * or range extension it finds and sets comment to the trimmed text left after the position and
 * extension. Until readPosition runs, namedEntity is null and comment is empty.
 */
package unnamed;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The information field of an APRS packet (the text after the path's ':'): its raw bytes, the
 * data extension after a position (course/speed, range) and the free comment.
 */
public class BinaryEntity implements Serializable {
    public final byte[] rawBytes;
    public NamedEntity namedEntity;
    public String comment = "";

    public BinaryEntity(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    /** The data type identifier, the body's first character. */
    public char getTypeChar() {
        return rawBytes.length > 0 ? (char) rawBytes[0] : ' ';
    }

    public NamedEntity getNamedEntity() {
        return namedEntity;
    }

    /** The packet's free text. */
    public String getName() {
        return comment;
    }

    protected final String text(int from, int to) {
        // The max(0, …) turns a reversed range into an empty string; a negative length would make
        // the String constructor throw.
        return new String(rawBytes, from, Math.max(0, to - from), StandardCharsets.UTF_8);
    }

    /**
     * Reads the position at offset, uncompressed ("4903.50N/07201.75W>" with a "088/036"
     * course/speed or "RNG0050" extension after it) or compressed ("/5L!!<*e7>7P[": base-91
     * latitude and longitude, course and speed in the cs bytes), and takes the rest as comment.
     */
    protected final Position readPosition(int offset) {
        String s = text(offset, rawBytes.length);
        if (s.length() < 13) throw new IllegalArgumentException("no position: " + s);
        char first = s.charAt(0);
        Position p;
        int knots = -1;
        String rest;
        // Uncompressed positions start with a latitude digit or an ambiguity space. Any other
        // first character is read as the symbol table of a compressed position.
        if (Character.isDigit(first) || first == ' ') {
            if (s.length() < 19) throw new IllegalArgumentException("short position: " + s);
            char ns = s.charAt(7);
            char ew = s.charAt(17);
            // This checks the fixed layout "DDMM.mmN?DDDMM.mmE?": the hemisphere letters at 7 and
            // 17 and the decimal points at 4 and 14.
            if ((ns != 'N' && ns != 'S') || (ew != 'E' && ew != 'W') || s.charAt(4) != '.' || s.charAt(14) != '.')
                throw new IllegalArgumentException("bad position: " + s);
            // Spaces that blank out digits count as zeros.
            String lat = s.substring(0, 7).replace(' ', '0');
            String lon = s.substring(9, 17).replace(' ', '0');
            // Degrees plus minutes/60, e.g. "4903.50" gives 49 + 3.50/60 = 49.0583 and "07201.75"
            // gives 72 + 1.75/60 = 72.0292, made negative below for S and W.
            double la = Integer.parseInt(lat.substring(0, 2)) + Double.parseDouble(lat.substring(2)) / 60;
            double lo = Integer.parseInt(lon.substring(0, 3)) + Double.parseDouble(lon.substring(3)) / 60;
            p = new Position(ns == 'S' ? -la : la, ew == 'W' ? -lo : lo, s.charAt(8), s.charAt(18));
            rest = s.substring(19);
            // "088/036" gives course 88° and 36 knots, and the 7 characters are cut from the
            // comment.
            if (rest.matches("^\\d{3}/\\d{3}.*")) {
                knots = Integer.parseInt(rest.substring(4, 7));
                namedEntity = new CourseEntity(Integer.parseInt(rest.substring(0, 3)), knots);
                rest = rest.substring(7);
            } else if (rest.matches("^RNG\\d{4}.*")) {
                namedEntity = new MileRange(Integer.parseInt(rest.substring(3, 7)));
                rest = rest.substring(7);
            }
        } else {
            // Four base-91 characters, scaled by the constants shown, are subtracted from 90 for
            // latitude and added to -180 for longitude.
            double la = 90 - base91(s, 1) / 380926.0;
            double lo = -180 + base91(s, 5) / 190463.0;
            p = new Position(la, lo, first, s.charAt(9));
            char c = s.charAt(10);
            int sp = s.charAt(11) - 33;
            // When bits 0x18 of the type byte equal 0x10, the two cs bytes hold an altitude, so no
            // course or speed is taken from them.
            boolean altitude = ((s.charAt(12) - 33) & 0x18) == 0x10;
            if (c == '{') {
                namedEntity = new MileRange((int) Math.round(2 * Math.pow(1.08, sp)));
            } else if (c >= '!' && c <= 'z' && !altitude) {
                // The course is (c - 33) * 4 degrees, so '7' (55) gives 88°. The speed is 1.08^sp
                // - 1 knots.
                knots = (int) Math.round(Math.pow(1.08, sp) - 1);
                namedEntity = new CourseEntity((c - 33) * 4, knots);
            }
            rest = s.substring(13);
        }
        // This converts knots to m/s. It runs only when a speed was parsed, since -1 means none.
        if (knots >= 0) p.speed = knots * 0.514444f;
        comment = rest.trim();
        return p;
    }

    private static long base91(String s, int from) {
        long v = 0;
        for (int i = from; i < from + 4; i++) {
            int d = s.charAt(i) - 33;
            // Each digit must lie between '!' and '{' (values 0 to 90).
            if (d < 0 || d > 90) throw new IllegalArgumentException("bad compressed position: " + s);
            v = v * 91 + d;
        }
        return v;
    }

    @Override
    public String toString() {
        return text(0, rawBytes.length);
    }
}
