package unnamed;

import android.os.Build;
import com.obdera.oruxmaps.Aplicacion;

/**
 * The app and device names and the app version, as the query strings to the app's server
 * send them.
 */
public final class AppInfo {
    public static final String appName = Aplicacion.instance.getPackageName();
    public static final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    public static final String version = String.valueOf(Aplicacion.instance.settings.versionCode);
}
