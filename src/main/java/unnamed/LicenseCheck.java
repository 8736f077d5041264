package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Says whether the licence check must run again even after a passed one: whenever the settings
 * ask for licence checks.
 */
public class LicenseCheck {

    public static boolean isRequired() {
        return Aplicacion.instance.settings.checkLicense;
    }

    /** True while the device is connected through Wi-Fi (downloads limited to Wi-Fi wait otherwise). */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) Aplicacion.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True while airplane mode is on: the SMS alerts cannot go out, so the caller shows its warning dialog. */
    public static boolean shouldShowDialog(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
