package unnamed;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line (as an HTTP header value needs it).
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
