/*
 * XORs bytes with a repeating key and carries the result as Base64 without padding or line wraps.
 * xorEncrypt and xorDecrypt undo each other when both sides use the same key and default charset.
 */
package unnamed;

import android.util.Base64;

public class XorCodec {

    public static byte[] decodeBase64(final String value) {
        try {
            return Base64.decode(value.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] xor(byte[] bytes, byte[] key) {
        final byte[] decoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats: with a 3-byte key, byte 4 uses key[1]. An empty key makes the
            // modulo throw ArithmeticException for any non-empty input.
            decoded[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return decoded;
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String xorDecrypt(String base64encoded, final String privateKey) {
        byte[] decoded = decodeBase64(base64encoded);
        byte[] decrypted = xor(decoded, privateKey.getBytes());
        return new String(decrypted);
    }

    public static String xorEncrypt(String value, final String privateKey) {
        byte[] stringbytes = value.getBytes();
        byte[] keybytes = privateKey.getBytes();
        byte[] crypted = xor(stringbytes, keybytes);
        return encodeBase64(crypted);
    }
}
