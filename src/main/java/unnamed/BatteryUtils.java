/*
 * Reports whether the system still applies battery optimizations to a package by negating
 * PowerManager's ignore check, which needs API 23 or later.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.PowerManager;

public class BatteryUtils {
  @TargetApi(23)
  public static boolean isBatteryOptimized(PowerManager powerManager, String packageName) {
    boolean ignoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
    return !ignoringOptimizations;
  }
}
