package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import com.obdera.oruxmaps.Aplicacion;
import java.util.ArrayList;
import java.util.List;

/**
 * A position source other than the device's own GPS and network: the location providers that
 * other apps or attached receivers add to the platform's location manager.
 */
public class ExternalSource {
    private LocationListener listener;

    /** Enabled providers beside gps, network, passive and fused, in the manager's order. */
    public static List<String> getProviders() {
        LocationManager lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        List<String> result = new ArrayList<>();
        for (String p : lm.getProviders(true)) {
            if (!LocationManager.GPS_PROVIDER.equals(p) && !LocationManager.NETWORK_PROVIDER.equals(p)
                    && !LocationManager.PASSIVE_PROVIDER.equals(p) && !"fused".equals(p))
                result.add(p);
        }
        return result;
    }

    public static int getCount() {
        return getProviders().size();
    }

    /** Source number id (the first one when id is out of range) reports to listener. */
    @SuppressLint("MissingPermission")
    public void start(int id, LocationListener listener, long minTime) {
        stop();
        List<String> providers = getProviders();
        if (providers.isEmpty() || listener == null) return;
        String provider = providers.get(id >= 0 && id < providers.size() ? id : 0);
        LocationManager lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        try {
            lm.requestLocationUpdates(provider, minTime, 0.0f, listener);
            this.listener = listener;
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        if (listener == null) return;
        LocationManager lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        try {
            lm.removeUpdates(listener);
        } catch (Exception ignored) {
        }
        listener = null;
    }
}
