package unnamed;

import java.io.UnsupportedEncodingException;

public final class AsciiCodec {

    /**
     * Returns the byte representation, in US-ASCII character set, of the input String.
     * @param input The input string
     * @return Byte representation of the string in US-ASCII
     *
     * @throws Error if US-ASCII is not supported by the runtime
     */
    public static byte[] encodeAscii(String input) {
        // A null input is rejected before any encoding is attempted.
        ArgumentChecks.checkNotNull(input, "Input");
        try {
            return input.getBytes(CharsetConstants.ASCII.name());
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform must support US-ASCII, so this can only be reached on a broken
            // runtime. That is why it throws Error and not a checked exception.
            throw new Error("ASCII not supported");
        }
    }

    /**
     * Decodes a String from a byte array that was encoded in US-ASCII character set.
     * @param bytes byte array encoded in US-ASCII
     * @return A String instance with the decoded text.
     *
     * @throws Error if US-ASCII is not supported by the runtime
     */
    public static String decodeAscii(byte[] bytes) {
        ArgumentChecks.checkNotNull(bytes, "Input");
        return decodeAsciiRange(bytes, 0, bytes.length);
    }

    /**
     * Decodes a String from a range on a byte array that was encoded in US-ASCII character set.
     * @param bytes byte array encoded in US-ASCII
     * @param offset index of the first byte to decode.
     * @param length number of bytes to decode.
     * @return A String instance with the decoded text.
     *
     * @throws Error if US-ASCII is not supported by the runtime
     */
    public static String decodeAsciiRange(byte[] bytes, int offset, int length) {
        // The String constructor throws IndexOutOfBoundsException when offset and length fall
        // outside the array.
        ArgumentChecks.checkNotNull(bytes, "Input");
        try {
            return new String(bytes, offset, length, CharsetConstants.ASCII.name());
        } catch (final UnsupportedEncodingException e) {
            throw new Error("ASCII not supported");
        }
    }

    /**
     * Encodes the input String into a byte array using a given charset,
     * falling back to the platform default if the charset is not supported.
     * @param input The input String
     * @param charsetName Name to use as encoding
     * @return Encoded bytes.
     */
    public static byte[] encodeWithCharset(String input, String charsetName) {
        ArgumentChecks.checkNotNull(input, "Input");
        ArgumentChecks.checkNotEmpty(charsetName, "Charset");
        try {
            return input.getBytes(charsetName);
        } catch (final UnsupportedEncodingException e) {
            // When the charset is unsupported, the bytes silently use the device's default
            // charset. Output for the same input can therefore differ between devices.
            return input.getBytes();
        }
    }
}
