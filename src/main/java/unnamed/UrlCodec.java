/*
 * Percent-encodes and decodes URL components and form data, and formats and parses name-value
 * parameter lists. Static bit sets, filled once by the initializers, list the byte values each
 * component may keep as they are. encode walks the charset-encoded bytes and escapes everything
 * else as uppercase %XX. Form encoding uses the narrow FORM_SAFE set and turns spaces into +.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class UrlCodec {


    /**
     * Both & and ; split parameters when parsing, while formatQuery joins with & only.
     */
    public static final char[] QUERY_SEPARATORS = new char[] { '&', ';' };

    public static final String SEPARATOR_PATTERN = "[" + new String(QUERY_SEPARATORS) + "]";

    /**
     * Each set has one bit per byte value, 0 to 255, matching the unsigned bytes that encode looks
     * up.
     */
    public static final BitSet UNRESERVED = new BitSet(256);
    public static final BitSet SUB_DELIMS = new BitSet(256);
    public static final BitSet USER_INFO = new BitSet(256);
    public static final BitSet PATH = new BitSet(256);
    public static final BitSet QUERY = new BitSet(256);
    public static final BitSet RESERVED = new BitSet(256);
    public static final BitSet FORM_SAFE = new BitSet(256);

    // Static initializer for UNRESERVED
    static {
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            UNRESERVED.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            UNRESERVED.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            UNRESERVED.set(i);
        }
        UNRESERVED.set('_');
        UNRESERVED.set('-');
        UNRESERVED.set('.');
        UNRESERVED.set('*');
        // FORM_SAFE takes the set before the marks below are added
        FORM_SAFE.or(UNRESERVED);
        // These marks stay literal in paths, queries and user info but are escaped in form data; !
        // becomes %21.
        UNRESERVED.set('!');
        UNRESERVED.set('~');
        UNRESERVED.set('\'');
        UNRESERVED.set('(');
        UNRESERVED.set(')');
        // end of US-ASCII safe URL characters
    }


    // Static initializer for SUB_DELIMS
    static {
        SUB_DELIMS.set(',');
        SUB_DELIMS.set(';');
        SUB_DELIMS.set(':');
        SUB_DELIMS.set('$');
        SUB_DELIMS.set('&');
        SUB_DELIMS.set('+');
        SUB_DELIMS.set('=');
    }

    // Static initializer for USER_INFO
    static {
        // User info keeps unreserved characters plus the sub-delimiters, which include : but not @
        // or /.
        USER_INFO.or(UNRESERVED);
        USER_INFO.or(SUB_DELIMS);
    }

    // Static initializer for PATH
    static {
        // Paths keep / and the listed delimiters but not ?, so a ? in a segment becomes %3F.
        PATH.or(UNRESERVED);
        PATH.set('/');
        PATH.set(';');
        PATH.set(':');
        PATH.set('@');
        PATH.set('&');
        PATH.set('=');
        PATH.set('+');
        PATH.set('$');
        PATH.set(',');
    }

    // Static initializer for RESERVED
    static {
        RESERVED.set(';');
        RESERVED.set('/');
        RESERVED.set('?');
        RESERVED.set(':');
        RESERVED.set('@');
        RESERVED.set('&');
        RESERVED.set('=');
        RESERVED.set('+');
        RESERVED.set('$');
        RESERVED.set(',');
        RESERVED.set('[');
        RESERVED.set(']');
    }

    // Static initializer for QUERY
    static {
        // The widest set: reserved characters such as ?, / and [ ] pass through, so a space still
        // becomes %20 and % becomes %25.
        QUERY.or(RESERVED);
        QUERY.or(UNRESERVED);
    }
    public static String formatPairs(final Iterable<? extends NameValue> parameters, final char paramSeparator, final Charset charset) {
        final StringBuilder result = new StringBuilder();
        for (final NameValue parameter : parameters) {
            // Names and values are form-encoded; a null value yields just the name with no "=",
            // while an empty value yields "name=".
            final String encodedName = encodeForm(parameter.getName(), charset);
            final String encodedValue = encodeForm(parameter.getValue(), charset);
            if (result.length() > 0) {
                result.append(paramSeparator);
            }
            result.append(encodedName);
            if (encodedValue != null) {
                result.append("=");
                result.append(encodedValue);
            }
        }
        return result.toString();
    }

    /**
     * Parse parameters from a {@code String}. Names and values are form-decoded;
     * parameters with an empty name are skipped.
     *
     * @param s String to be parsed.
     * @return the parsed list of parameters.
     */
    public static List<NameValue> parseParams(
            final String s, final Charset charset, final char... separators) {
        // A null input yields an immutable empty list rather than null.
        if (s == null) {
            return Collections.emptyList();
        }
        final NameValueParser tokenParser = NameValueParser.DEFAULT;
        final CharCursor buf = new CharCursor(s.length());
        buf.append(s);
        final Range cursor = new Range(0, buf.length());
        final List<NameValue> params = new ArrayList<NameValue>();
        // The loop ends only once parseNameValue has moved the cursor to the end of the buffer.
        while (!cursor.atEnd()) {
            final NameValue param = tokenParser.parseNameValue(buf, cursor, separators);
            if (param.getName().length() > 0) {
                params.add(new BasicNameValue(
                        decodeFormValue(param.getName(), charset),
                        decodeFormValue(param.getValue(), charset)));
            }
        }
        return params;
    }


    public static String decode(
            final String content, final Charset charset, final boolean plusIsSpace) {
        if (content == null) {
            return null;
        }
        // The output never holds more bytes than the input has characters, since %XX shrinks three
        // characters to one byte and everything else maps one to one.
        final ByteBuffer bb = ByteBuffer.allocate(content.length());
        final CharBuffer cb = CharBuffer.wrap(content);
        while (cb.hasRemaining()) {
            final char c = cb.get();
            // A % is treated as an escape only when two characters follow, so a trailing % or %4
            // is copied literally.
            if (c == '%' && cb.remaining() >= 2) {
                final char uc = cb.get();
                final char lc = cb.get();
                final int u = Character.digit(uc, 16);
                final int l = Character.digit(lc, 16);
                // Hex digits of either case form one byte, so %2f and %2F both give 0x2F; invalid
                // pairs such as %zz are kept as three characters.
                if (u != -1 && l != -1) {
                    bb.put((byte) ((u << 4) + l));
                } else {
                    bb.put((byte) '%');
                    bb.put((byte) uc);
                    bb.put((byte) lc);
                }
            } else if (plusIsSpace && c == '+') {
                bb.put((byte) ' ');
            } else {
                bb.put((byte) c);
            }
        }
        bb.flip();
        // The bytes are decoded together, so a multi-byte UTF-8 sequence such as %C3%A9 rebuilds
        // one character.
        return charset.decode(bb).toString();
    }

    public static String encode(
            final String content, final Charset charset, final BitSet safechars, final boolean blankAsPlus) {
        if (content == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        final ByteBuffer bb = charset.encode(content);
        while (bb.hasRemaining()) {
            // Masking to 0 to 255 lets bytes above 127, as in non-ASCII text, index the bit set
            // and get escaped instead of going negative.
            final int b = bb.get() & 0xff;
            if (safechars.get(b)) {
                buf.append((char) b);
            } else if (blankAsPlus && b == ' ') {
                buf.append('+');
            } else {
                buf.append("%");
                // Splits the byte into its high and low nibbles, so 0xE9 gives E and 9 for %E9.
                char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
                buf.append(hex1);
                buf.append(hex2);
            }
        }
        return buf.toString();
    }

    public static String decodeFormValue(final String content, final Charset charset) {
        if (content == null) {
            return null;
        }
        // A null charset falls back to the default content charset, and + is read as a space.
        return decode(content, charset != null ? charset : ContentType2.DEFAULT_CHARSET, true);
    }

    public static String encodePath(final String content, final Charset charset) {
        return encode(content, charset, PATH, false);
    }
    public static String encodeQuery(final String content, final Charset charset) {
        return encode(content, charset, QUERY, false);
    }
    public static String encodeUserInfo(final String content, final Charset charset) {
        return encode(content, charset, USER_INFO, false);
    }

    public static String encodeForm(final String content, final Charset charset) {
        if (content == null) {
            return null;
        }
        // Escapes everything outside FORM_SAFE and writes spaces as +, so "a b!" becomes "a+b%21".
        return encode(content, charset != null ? charset : ContentType2.DEFAULT_CHARSET, FORM_SAFE, true);
    }

    public static String formatQuery(
            final Iterable<? extends NameValue> parameters, final Charset charset) {
        return formatPairs(parameters, '&', charset);
    }

    public static List<NameValue> parseQuery(final String s, final Charset charset) {
        return parseParams(s, charset, QUERY_SEPARATORS);
    }
}
