package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;

/** Builds the main map's button bar from the profile's left and right bars. */
public final class ButtonsFactory {

    private ButtonsFactory() {
    }

    /** The left bar's buttons, then the right bar's, in the panel; root shows when any exists. */
    public static void create(Activity activity, ViewGroup panel, ViewGroup root, boolean vertical,
                              View.OnClickListener click, View.OnLongClickListener longClick) {
        if (panel == null) {
            return;
        }
        AppSettings settings = Aplicacion.instance.settings;
        int[] ids = new int[settings.leftButtons.length + settings.rightButtons.length];
        System.arraycopy(settings.leftButtons, 0, ids, 0, settings.leftButtons.length);
        System.arraycopy(settings.rightButtons, 0, ids, settings.leftButtons.length, settings.rightButtons.length);
        if (panel instanceof LinearLayout) {
            ((LinearLayout) panel).setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        DashboardSettings.fillBar(activity, panel, ids, vertical, click, longClick);
        if (root != null) {
            root.setVisibility(ids.length > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
