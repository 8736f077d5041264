package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Says whether the licence check must run again even after a passed one: whenever the settings
 * ask for licence checks.
 */
public class LicenseCheck {

    public static boolean isRequired() {
        return Aplicacion.instance.settings.checkLicense;
    }
}
