/*
 * Defines the map's placeable buttons as one fixed table of action ids, builds ImageView buttons
 * for them, and lays them out in a grid or in the left and right side bars. A profile stores each
 * bar as comma-separated positions in that table. loadButtons turns those positions back into
 * action ids on the shared AppSettings. populateSideBars then reads those arrays and hands each
 * one to fillBar. A button's label is found by the id's position in the same table, so one
 * ordering ties together stored bars, labels and ids.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/**
 * The map's button bars: the buttons one may place (their action ids, which the map handles,
 * in the order of R.array.textos_botones), the grid and side bars that show them, and the bars
 * kept in the profile as index lists ("botonesIzquierda", "botonesDerecha").
 */
public final class DashboardSettings {

    /**
     * Positions here are what the profile stores and what picks a label from
     * R.array.textos_botones. Inserting, removing or reordering entries shifts the meaning of
     * every saved bar and misaligns the labels.
     */
    public static final int[] buttonIds = {
            R.id.nav_wpts, R.id.nav_wpts_ruta, R.id.nav_wpts_track, R.id.nav_new_photo,
            R.id.nav_new_wpt, R.id.nav_move_map, R.id.nav_traks, R.id.nav_rut_nav,
            R.id.nav_rut_prev, R.id.nav_rut_next, R.id.nav_rut_stop_caching, R.id.nav_rut_inv,
            R.id.nav_rut_foll, R.id.nav_rut_walarm, R.id.nav_rut_ralarm, R.id.nav_route_stats,
            R.id.nav_route_del, R.id.nav_crear_trackx, R.id.nav_track_del, R.id.nav_track_stats,
            R.id.nav_carga_gpx, R.id.nav_map_index, R.id.nav_map_redes, R.id.nav_add_shadows,
            R.id.nav_tresde_view, R.id.nav_conf, R.id.nav_conf_wpts, R.id.nav_conf_maps,
            R.id.nav_conf_gps, R.id.nav_conf_tracks, R.id.nav_camino_santiago, R.id.nav_vias_verdes,
            R.id.nav_vias_cid, R.id.nav_parques_naturales, R.id.nav_baro_temp, R.id.nav_csc,
            R.id.nav_cycle, R.id.nav_hrm, R.id.nav_tpms, R.id.nav_vario,
            R.id.nav_tempe, R.id.nav_ais, R.id.nav_aprs, R.id.nav_okmap,
            R.id.nav_mmt, R.id.nav_gpsgate, R.id.nav_gpsies_live, R.id.nav_tol_cal,
            R.id.baro_cal, R.id.nav_multi, R.id.nav_caches, R.id.nav_twk_refresh,
            R.id.nav_twk_night, R.id.nav_dem_down, R.id.nav_twk_lock, R.id.nav_down_layer,
            R.id.nav_maps, R.id.nav_maps_theme, R.id.nav_search_oruxx, R.id.nav_search_route,
            R.id.nav_map_datum, R.id.nav_map_mode, R.id.nav_map_share, R.id.nav_resume,
            R.id.nav_overlay_load, R.id.nav_overlay_tweak, R.id.nav_add_grid_utm, R.id.nav_overlay_create,
            R.id.nav_add_grid, R.id.nav_overlay_remove, R.id.nav_perf, R.id.nav_perf_conf,
            R.id.nav_user, R.id.nav_map, R.id.nav_start_gps, R.id.nav_start_rec,
            R.id.nav_help, R.id.nav_start_sos, R.id.nav_donate, R.id.nav_hide_wpt,
            R.id.nav_about, R.id.nav_share, R.id.ant, R.id.areas,
            R.id.btgps, R.id.button_chart, R.id.button_gpsstatus, R.id.button_herra,
            R.id.button_mapas_curr, R.id.button_mapcreator, R.id.button_measurement, R.id.button_radar,
            R.id.button_routeMeasure, R.id.button_scroll, R.id.button_search, R.id.button_search_mf,
            R.id.button_search_overlay, R.id.enable_tracklog_button, R.id.go_home, R.id.inmersion,
            R.id.layar, R.id.mapsforge_estilo, R.id.mapsforge_lang, R.id.mapsforge_tema,
            R.id.nav_lifetime_trails, R.id.new_segment, R.id.save_button, R.id.side_dash,
            R.id.start_wear, R.id.waypoint_view_button, R.id.zoom_eq_button, R.id.zoom_mas_button,
            R.id.zoom_menos_button
    };

    /** The bars of a profile that has stored none. */
    public static final int[] DEFAULT_LEFT = {R.id.nav_start_gps, R.id.enable_tracklog_button};
    /**
     * readBar hands out clones of these arrays, so editing a profile's bar never alters the
     * defaults.
     */
    public static final int[] DEFAULT_RIGHT = {R.id.zoom_mas_button, R.id.zoom_menos_button};

    private DashboardSettings() {
    }

    /** A button for the action id: its icon, its label as description, the id as id and tag. */
    public static ImageView createButton(Activity activity, int id, View.OnClickListener click, View.OnLongClickListener longClick) {
        ImageView button = new ImageView(activity);
        button.setId(id);
        // The tag carries the action id as an Integer, so a shared listener can tell which button
        // fired from the view alone.
        button.setTag(id);
        button.setImageResource(R.drawable.botones_gearwheels);
        // An id missing from buttonIds gives -1, and the button then gets no content description.
        int index = indexOf(id);
        String[] texts = activity.getResources().getStringArray(R.array.textos_botones);
        // Also guards against a label array shorter than buttonIds, which would otherwise throw.
        if (index >= 0 && index < texts.length) {
            button.setContentDescription(texts[index]);
        }
        button.setOnClickListener(click);
        // With a null long-click listener none is set, so a long press does nothing.
        if (longClick != null) {
            button.setOnLongClickListener(longClick);
        }
        return button;
    }

    /**
     * Linear scan that returns the first matching position, or -1 when the id is absent. It runs
     * once for each button createButton makes.
     */
    public static int indexOf(int id) {
        for (int i = 0; i < buttonIds.length; i++) {
            if (buttonIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Every button, in buttonIds order, in rows of the given number of columns; each in a CardView. */
    public static void populateButtonGrid(Activity activity, ViewGroup container, int columns, boolean vertical,
                                          View.OnClickListener click, View.OnLongClickListener longClick) {
        // Clearing first means repeated calls rebuild the grid instead of appending a second copy.
        container.removeAllViews();
        for (int id : buttonIds) {
            // Each button gets its own CardView wrapper, so the container's direct children are
            // cards, not the ImageViews.
            CardView card = new CardView(activity);
            card.addView(createButton(activity, id, click, longClick));
            container.addView(card);
        }
    }

    /** The profile's left and right bars (AppSettings.leftButtons/rightButtons). */
    public static void populateSideBars(Activity activity, ViewGroup right, ViewGroup left, boolean vertical,
                                        View.OnClickListener click, View.OnLongClickListener longClick) {
        // Needs loadButtons to have filled leftButtons and rightButtons already, since fillBar
        // loops over these arrays.
        AppSettings settings = Aplicacion.instance.settings;
        fillBar(activity, left, settings.leftButtons, vertical, click, longClick);
        fillBar(activity, right, settings.rightButtons, vertical, click, longClick);
    }

    public static void fillBar(Activity activity, ViewGroup bar, int[] ids, boolean vertical,
                               View.OnClickListener click, View.OnLongClickListener longClick) {
        // Old buttons are dropped, so calling this again after a profile change replaces the bar.
        bar.removeAllViews();
        ViewGroup target = bar;
        // A bar that is not a LinearLayout, such as a frame, gets a vertical column added, and the
        // buttons go into it whatever vertical says. A LinearLayout bar is made vertical only when
        // asked and otherwise keeps its own orientation.
        if (!(bar instanceof LinearLayout)) {
            // a frame holds the buttons in one column
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            bar.addView(column);
            target = column;
        } else if (vertical) {
            ((LinearLayout) bar).setOrientation(LinearLayout.VERTICAL);
        }
        // Buttons appear in the order of ids. A repeated id yields two buttons sharing one view
        // id.
        for (int id : ids) {
            target.addView(createButton(activity, id, click, longClick));
        }
    }

    /** Reads the profile's bars back from their index lists; a profile without them gets the defaults. */
    public static void loadButtons(SharedPreferences prefs, AppSettings settings) {
        // A missing key yields the defaults, while a stored empty string yields an empty bar.
        settings.leftButtons = readBar(prefs.getString("botonesIzquierda", null), DEFAULT_LEFT);
        settings.rightButtons = readBar(prefs.getString("botonesDerecha", null), DEFAULT_RIGHT);
    }

    /**
     * Example: "3, 0,x,500" parses 3 to buttonIds[3] (nav_new_photo) and 0 to nav_wpts. It skips
     * "x" as no number and 500 as out of range, giving a bar of two ids.
     */
    private static int[] readBar(String stored, int[] defaults) {
        if (stored == null) {
            return defaults.clone();
        }
        // An empty stored list means no buttons, which split would not give on its own because it
        // returns one empty part.
        if (stored.length() == 0) {
            return new int[0];
        }
        // An empty part such as the middle of "1,,2" fails to parse and is skipped.
        String[] parts = stored.split(",");
        int[] bar = new int[parts.length];
        int n = 0;
        for (String part : parts) {
            try {
                int index = Integer.parseInt(part.trim());
                if (index >= 0 && index < buttonIds.length) {
                    bar[n++] = buttonIds[index];
                }
            } catch (NumberFormatException e) {
                // an entry that is no index is skipped
            }
        }
        // The result is trimmed to the n entries kept, so skipped parts leave no zero ids behind.
        int[] result = new int[n];
        System.arraycopy(bar, 0, result, 0, n);
        return result;
    }
}
