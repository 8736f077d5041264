package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The map text style of a profile: the size (in pixels) of the waypoint, label and overlay texts,
 * from the "wpt_txt_size" setting (sp) and the screen density.
 */
public final class StylePrefs {

    private StylePrefs() {
    }

    public static void load(SharedPreferences sharedPreferences) {
        AppSettings settings = Aplicacion.instance.settings;
        float sp = Float.parseFloat(sharedPreferences.getString("wpt_txt_size", "14"));
        settings.wptTextSize = sp * settings.screenDensity;
    }
}
