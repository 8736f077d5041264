package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

/** What one of the trip computer's two charts draws; kept in the profile as "chart<n>_…". */
public class ChartConfig {
    public final int chartNumber;
    public boolean showAxes;
    public boolean showLabels;
    public boolean showLegend;
    public boolean showGrid;
    public boolean showMarkers;
    public boolean showFill;
    public boolean smooth;
    /** The recorded track session instead of the followed route. */
    public boolean useTrackSession;

    public ChartConfig(int chartNumber) {
        this.chartNumber = chartNumber;
        SharedPreferences p = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.chartSettings);
        String k = "chart" + chartNumber + "_";
        showAxes = p.getBoolean(k + "axes", true);
        showLabels = p.getBoolean(k + "labels", true);
        showLegend = p.getBoolean(k + "legend", false);
        showGrid = p.getBoolean(k + "grid", true);
        showMarkers = p.getBoolean(k + "markers", false);
        showFill = p.getBoolean(k + "fill", chartNumber == 1);
        smooth = p.getBoolean(k + "smooth", true);
        useTrackSession = p.getBoolean(k + "session", chartNumber == 1);
    }

    /** Stores the settings of chart n in the given profile (null: the current one). */
    public static void save(String profile, ChartConfig cfg, int n) {
        String k = "chart" + n + "_";
        PreferenceProfiles.getProfilePrefs(profile).edit()
                .putBoolean(k + "axes", cfg.showAxes)
                .putBoolean(k + "labels", cfg.showLabels)
                .putBoolean(k + "legend", cfg.showLegend)
                .putBoolean(k + "grid", cfg.showGrid)
                .putBoolean(k + "markers", cfg.showMarkers)
                .putBoolean(k + "fill", cfg.showFill)
                .putBoolean(k + "smooth", cfg.smooth)
                .putBoolean(k + "session", cfg.useTrackSession)
                .apply();
    }
}
