package unnamed;

import android.os.Build;
import android.os.PowerManager;

/** Battery optimisation stops recording in the background; the map warns about it. */
public class PowerUtils {

    public static boolean isBatteryOptimized(PowerManager powerManager, String packageName) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null
                && !powerManager.isIgnoringBatteryOptimizations(packageName);
    }
}
