package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission state of a permission for the app.
 */
public class ContextHelper {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
