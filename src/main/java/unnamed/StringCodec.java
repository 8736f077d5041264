package unnamed;

import android.util.Base64;

/**
 * Bytes as text and back (Base64), for pictures and other binary values kept in preferences or
 * sent in forms.
 */
public class StringCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
