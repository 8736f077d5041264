package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdera.oruxmaps.Aplicacion;

/**
 * Whether the Google map service can be used on this device (Google Play services present and
 * up to date); the Google maps are listed only then.
 */
public class MapServiceCheck {

    public static boolean isBlocked() {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Aplicacion.instance) != ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return true;
        }
    }
}
