package unnamed;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityLogin;

import java.io.File;

/**
 * The registration edition needs a registered user (a profile with a user id). Without one the
 * registration screen opens. Its tracks are kept as KMZ files in the tracks folder.
 */
public class RegistrationManager {

    /** True when the user is registered; otherwise opens the registration screen. */
    public static boolean startRegistrationCheck() {
        Aplicacion app = Aplicacion.instance;
        if (app.profile != null && app.profile.userId >= 0) {
            return true;
        }
        app.startActivity(new Intent(app, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    public static boolean isInTracksDir(String path) {
        String dir = Aplicacion.instance.settings.dirRoutes;
        return path != null && dir != null && path.toLowerCase().endsWith(".kmz")
                && new File(path).getAbsoluteFile().getParent().equals(new File(dir).getAbsolutePath());
    }

    public static Track readKmlFromKmz(String path) {
        return new KmlParser2().parseKmzFile(path, false);
    }
}
