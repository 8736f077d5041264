package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;

/**
 * A dashboard page of the trip computer or the map's side panel: a main panel that the page fills
 * (charts, compass, …) above or beside the visible dashboard fields. Arguments: "label" (the page),
 * "ancho" (panel size in pixels), "apaisado" (landscape), "coefRelojes" (share of the panel the main
 * view takes), "botones" (shown in the map, which has its own buttons: no page arrows).
 */
public abstract class BaseFragment2 extends Fragment implements ActionMenuHelper {

    public ActionMenuHelper.NavigationListener layoutSwitcher;
    public ActionMenuHelper.CompassToggleCallback compassToggle;
    public int pagePosition;
    public boolean showNavigation;
    public boolean altIcons;
    public boolean landscape;
    public int panelSize;
    public float heightRatio = 0.6f;
    public float density;
    public final Compass compass = Compass.getInstance();
    public final ArrayList<DashboardViews.DashItem> dashItems = new ArrayList<>();
    /** Feeds the fields that come from the barometer, thermometer, compass and clock. */
    public final SensorListener sensors = new SensorListener();

    /** Fills the main panel; returns the height it takes in portrait (0 in landscape). */
    public abstract int refreshCharts(LinearLayout main);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = Aplicacion.instance.settings.screenDensity;
        loadPreferences();
        applyArguments(getArguments());
    }

    @Override
    public void applyArguments(Bundle args) {
        if (args == null) {
            return;
        }
        pagePosition = args.getInt("label", pagePosition);
        panelSize = args.getInt("ancho", panelSize);
        landscape = args.getBoolean("apaisado", landscape);
        heightRatio = args.getFloat("coefRelojes", heightRatio);
        showNavigation = !args.getBoolean("botones", false);
    }

    public SharedPreferences loadPreferences() {
        SharedPreferences settings = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        altIcons = settings.getBoolean("trans_bar", false);
        return settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout main = view.findViewById(R.id.llo_main);
        LinearLayout fields = view.findViewById(R.id.llo_secun);
        ((LinearLayout) view).setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // after the first layout, so the page knows its size
        view.post(() -> {
            if (getView() != null) refreshCharts(main);
        });
        int width = landscape ? panelSize : getResources().getDisplayMetrics().widthPixels;
        DashboardViews views = new DashboardViews();
        ArrayList<LinearLayout> rows = new ArrayList<>();
        dashItems.addAll(views.buildRows(getActivity(), rows, width, views.computeFlags(), DashboardViews.DashStyle.ANTIGUO));
        for (LinearLayout row : rows) {
            fields.addView(row);
        }
        for (DashboardViews.DashItem item : dashItems) {
            item.updateText(null);
        }
    }

    @Override
    public void onDestroyView() {
        for (DashboardViews.DashItem item : dashItems) {
            Aplicacion.instance.prefsHelper.removeListener(item);
        }
        dashItems.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        sensors.registerSensors(dashItems);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensors.unregisterSensors(dashItems);
    }

    /** Between onResume and onPause. */
    public boolean isActive() {
        return isResumed();
    }

    @Override
    public void setListener(ActionMenuHelper.NavigationListener listener) {
        layoutSwitcher = listener;
    }

    @Override
    public void setCallback(ActionMenuHelper.CompassToggleCallback callback) {
        compassToggle = callback;
    }
}
