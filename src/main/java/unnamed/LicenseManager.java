package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Routing by the external All-Terrain app, which carries the BRouter engine and its service: the
 * same request as BRouterTask, bound to that app's package. getLicense() is the installed app, or
 * null when it is not installed.
 */
public class LicenseManager extends BRouterTask {

    public static final String PACKAGE = "com.allterrainexplorer.directions";

    public static PackageInfo getLicense() {
        try {
            return Aplicacion.instance.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getRouterPackage() {
        return PACKAGE;
    }
}
