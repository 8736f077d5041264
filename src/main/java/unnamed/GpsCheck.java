package unnamed;

import android.content.Context;
import android.location.LocationManager;

import com.obdera.oruxmaps.Aplicacion;

/** Whether the device's GPS receiver is switched on. */
public class GpsCheck {

    public static boolean isEnabled() {
        LocationManager manager = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
