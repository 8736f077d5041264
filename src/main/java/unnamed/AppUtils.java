package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/** Start-up step of the screens that do not go through MiSherlockFragmentActivity. */
public final class AppUtils {

    private AppUtils() {
    }

    /** Applies the app's chosen language to the application resources before a screen inflates its views. */
    public static void init() {
        Aplicacion.applyLocale(Aplicacion.instance);
    }
}
