/*
 * Builds and runs the map screen's side drawer: a fixed array of menu sections, each a group that
 * fills its own child entries from live app state, shown through an expandable list adapter.
 * setupDrawer must run before anything else, because it binds the activity, reads the per-profile
 * visibility flags, builds the visible group list and wires the toolbar, footer buttons and list
 * clicks. Every click ends in ActivityMap2.closeDrawerAndRun, with a resource id as the command
 * and an optional data object. An edit mode lists every section with a checkbox; the checkbox
 * states are written back to the current profile's preferences when edit mode is switched off, and
 * closing the drawer also switches it off. Group children are cleared and reloaded whenever a
 * group's expanded flag is false at the moment it is expanded or drawn expanded, and closing the
 * drawer resets those flags.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;

import java.util.ArrayList;

/**
 * One instance backs one drawer: setupDrawer writes the shared fields below, and the adapter, the
 * click handlers and the sections' loadChildren overrides read them, so those overrides rely on
 * activity being set first.
 */
public class NavDrawer {

    /**
     * A single drawer entry whose fields never change after construction; id is the command handed
     * to closeDrawerAndRun when the entry is clicked, and data travels with it.
     */
    public static class NavItem {
        public final int id;
        public final int actionId1;
        public final int actionId2;

        public final int statusIconAlt;
        public final int action1IconAlt;
        public final int action2IconAlt;

        public final int statusIcon;
        public final int action1Icon;
        public final int action2Icon;
        public final String title;
        public final Object data;
        public final boolean highlighted;

        /**
         * The parameter order mixes regular and alternate icons: the fourth argument is the
         * alternate status icon and the seventh is the regular one, so a call passing botones_antx
         * fourth and botones_ant seventh shows botones_ant unless alternate icons are on.
         */
        public NavItem(int id, int actionId1, int actionId2, int statusIcon1Alt, int action1Icon, int action2Icon, int statusIcon, int action1IconAlt, int action2IconAlt, String title, boolean highlight, Object data) {
            this.id = id;
            this.actionId1 = actionId1;
            this.actionId2 = actionId2;
            this.title = title;
            this.data = data;
            this.highlighted = highlight;
            this.statusIconAlt = statusIcon1Alt;
            this.action1IconAlt = action1IconAlt;
            this.action2IconAlt = action2IconAlt;
            this.statusIcon = statusIcon;
            this.action1Icon = action1Icon;
            this.action2Icon = action2Icon;
        }

        /**
         * The setting is read on every call rather than at construction, so switching
         * settings.altIcons changes the drawn icons on the next redraw without rebuilding any
         * item. A result of 0 makes the views hide or clear the icon.
         */
        public int getStatusIcon(){
            return (Aplicacion.instance.settings.altIcons)?statusIconAlt:statusIcon;
        }
        public int getAction1Icon(){
            return (Aplicacion.instance.settings.altIcons)?action1IconAlt:action1Icon;
        }
        public int getAction2Icon(){
            return (Aplicacion.instance.settings.altIcons)?action2IconAlt:action2Icon;
        }
    }

    /**
     * A top-level section whose children are rebuilt from app state each time it is opened;
     * subclasses decide which entries to add and whether the section is currently usable.
     */
    abstract public static class NavGroup extends NavItem {
        /**
         * The list object is final and refilled in place; onGroupClick and getGroupView clear it
         * before calling loadChildren, so entries are never duplicated across openings.
         */
        public final ArrayList<NavItem> children = new ArrayList<>();

        public final boolean expandable;
        /**
         * True only while the current children were loaded during this drawer session;
         * onDrawerClosed resets it, so the next expansion reloads the entries from fresh state.
         */
        public boolean expanded;
        /**
         * When true, the group row hides both action icons even if icons are set; the style
         * section sets it from its own isAvailable check.
         */
        public boolean actionsHidden;

        public NavGroup(int id, int actionId1, int actionId2, int action1Icon, int action2Icon, int action1IconAlt, int action2IconAlt, String title, boolean expandable, Object data) {
            // Groups never have a status icon or bold title, so those slots are passed as 0 and
            // false; the group's own action icons fill the action slots.
            super(id, actionId1, actionId2, 0, action1Icon, action2Icon, 0, action1IconAlt, action2IconAlt, title, false, data);
            this.expandable = expandable;
        }
        public boolean isActionsHidden() {
            return actionsHidden;
        }
        public boolean isExpanded() {
            return expanded;
        }
        /**
         * Must only append to children; callers clear the list first and then set the expanded
         * flag.
         */
        public abstract void loadChildren();
        /**
         * Called on every group row draw: false greys the title and removes the arrow, but the
         * group can still be clicked.
         */
        public abstract boolean isAvailable();
        public void setExpanded(boolean val) {
            expanded = val;
        }
        public void setActionsHidden(boolean val) {
            actionsHidden = val;
        }
    }

    /**
     * Holds the groups currently shown, in display order; rebuilt by buildGroups whenever edit
     * mode changes, so positions in the list are not section indexes outside edit mode.
     */
    public static class GroupList {
        public final ArrayList<NavGroup> groups = new ArrayList<>();
    }

    /**
     * In edit mode every section is listed with a checkbox, so list positions match indexes in
     * sections and checkedStates.
     */
    public boolean editMode;
    public ImageView recordIcon;
    public ImageView gpsIcon;
    public ImageView userIcon;
    /**
     * One visibility flag per section index, sized to 16 by loadVisibility; only the first
     * sections.length entries are used.
     */
    public boolean[] checkedStates;
    public GroupList groups;
    public ExpandableListView listView;
    public BaseExpandableListAdapter adapter;
    public ActivityMap2 activity;
    /**
     * Preference key inside the current profile's preferences under which the comma-separated
     * flags are stored.
     */
    public final String navValsKey = "nav_vals";


    /**
     * Order matters: a section's index here is the index of its flag in checkedStates and in the
     * saved string, so reordering or inserting sections shifts which saved flag applies to which
     * section. Titles are resolved once, when the NavDrawer is constructed, so Aplicacion.instance
     * must already exist then.
     */
    public NavGroup[] sections = new NavGroup[]{

            new NavGroup(R.id.nav_sensors, 0, R.id.nav_conf_gps, 0, R.drawable.botones_configuracion, 0, R.drawable.botones_configuracionx, Aplicacion.instance.getString(R.string.qa_sensores), true, null) {
                @Override
                public void loadChildren() {
                    // The sensor-type entries for this one, the vario and the position-report
                    // kinds need all five edition flags clear as well as the service being
                    // enabled; the other kinds depend only on their service being enabled.
                    boolean bAis = !AppEdition.noDonations && !AppEdition.altIconEdition && !AppEdition.noHelp && !AppEdition.noWaypointTools && !AppEdition.restricted && Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.AIS);
                    boolean bHRM = Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.HEARTLOGGER);
                    boolean bANT = Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.ANTLOGGER);
                    boolean bCS = Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.CADENCESPEED);
                    boolean bCycle = Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.CYCLE_POWER);
                    boolean bTm = Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.TEMPE_HUME);
                    boolean bTpms = Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.TPMS);
                    boolean bVario = !AppEdition.noDonations && !AppEdition.altIconEdition && !AppEdition.noHelp && !AppEdition.noWaypointTools && !AppEdition.restricted && Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.VARIO);
                    boolean bAprs = !AppEdition.noDonations && !AppEdition.altIconEdition && !AppEdition.noHelp && !AppEdition.noWaypointTools && !AppEdition.restricted && Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.APRS);
                    // Entries are appended in this fixed order regardless of the order of the
                    // checks above; each uses a sensor resource id as its command and no data.
                    if (bANT)
                        children.add(new NavItem(R.id.ant, 0, 0, R.drawable.botones_antx, 0, 0, R.drawable.botones_ant, 0, 0, Aplicacion.instance.getString(R.string.qa_ant), false, null));
                    if (bHRM)
                        children.add(new NavItem(R.id.nav_hrm, 0, 0, R.drawable.botones_pulsometrox, 0, 0, R.drawable.botones_pulsometro, 0, 0, Aplicacion.instance.getString(R.string.qa_hrm), false, null));
                    if (bCS)
                        children.add(new NavItem(R.id.nav_csc, 0, 0, R.drawable.botones_bicyclex, 0, 0, R.drawable.botones_bicycle, 0, 0, Aplicacion.instance.getString(R.string.qa_csc), false, null));
                    if (bCycle)
                        children.add(new NavItem(R.id.nav_cycle, 0, 0, R.drawable.botones_cyclex, 0, 0, R.drawable.botones_cycle, 0, 0, Aplicacion.instance.getString(R.string.qa_cycle), false, null));
                    if (bTpms)
                        children.add(new NavItem(R.id.nav_tpms, 0, 0, R.drawable.botones_tiresx, 0, 0, R.drawable.botones_tires, 0, 0, Aplicacion.instance.getString(R.string.pref_tpms_mac), false, null));
                    if (bAis)
                        children.add(new NavItem(R.id.nav_ais, 0, 0, R.drawable.botones_aisx, 0, 0, R.drawable.botones_ais, 0, 0, Aplicacion.instance.getString(R.string.qa_ais), false, null));
                    if (bAprs)
                        children.add(new NavItem(R.id.nav_aprs, 0, 0, R.drawable.botones_aprsx, 0, 0, R.drawable.botones_aprs, 0, 0, Aplicacion.instance.getString(R.string.qa_aprs), false, null));
                    if (bVario)
                        children.add(new NavItem(R.id.nav_vario, 0, 0, R.drawable.botones_variox, 0, 0, R.drawable.botones_vario, 0, 0, Aplicacion.instance.getString(R.string.qa_vario), false, null));
                    if (bTm)
                        children.add(new NavItem(R.id.nav_tempe, 0, 0, R.drawable.botones_tempex, 0, 0, R.drawable.botones_tempe, 0, 0, Aplicacion.instance.getString(R.string.qa_tempe), false, null));
                }

                @Override
                public boolean isAvailable() {
                    // Usable when any of the seven listed logger kinds is enabled; otherwise the
                    // row is drawn grey with no arrow.
                    return Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.APRS) || Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.VARIO) || Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.ANTLOGGER) || Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.HEARTLOGGER) || Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.CADENCESPEED) || Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.CYCLE_POWER) || Aplicacion.instance.services.isEnabled(LoggerConstants.Kind.AIS);
                }
            },

            new NavGroup(R.id.nav_maps, R.id.nav_maps, R.id.nav_conf_maps, R.drawable.botones_lista, R.drawable.botones_configuracion, R.drawable.botones_listax, R.drawable.botones_configuracionx, Aplicacion.instance.getString(R.string.qa_mi_mapas), true, null) {
                @Override
                public void loadChildren() {
                    // With no map controller or no loaded map the section stays empty.
                    if (getActivity().getMapController() != null && getActivity().getMapController().hasMap()) {
                        MapSource map = getActivity().getMapController().getCurrentMap();
                        // Online maps are the MapParams ones, so the calibration entry appears
                        // only for offline maps.
                        boolean online = map instanceof MapParams;
                        // calibration
                        boolean bCal = !online;

                        if (map != null && map.hasType(MapSource.MapType.MAPSFORGE)) {
                            children.add(new NavItem(R.id.mapsforge_lang, 0, 0, R.drawable.botones_mf_langx, 0, 0, R.drawable.botones_mf_lang, 0, 0, Aplicacion.instance.getString(R.string.qa_twk_mapsforge_lang), false, null));
                        }

                        children.add(new NavItem(R.id.nav_move_map, 0, 0, R.drawable.botones_mover_ax, 0, 0, R.drawable.botones_mover_a, 0, 0, Aplicacion.instance.getString(R.string.qa_move_map), false, null));
                        children.add(new NavItem(R.id.nav_map_mode, 0, 0, R.drawable.botones_modo_mapax, 0, 0, R.drawable.botones_modo_mapa, 0, 0, Aplicacion.instance.getString(R.string.qa_map_mode), false, null));

                        // The refresh entry depends on the map's own online flag rather than the
                        // instanceof test above.
                        if (map.isOnline()) {
                            children.add(new NavItem(R.id.nav_twk_refresh, 0, 0, R.drawable.botones_refreshx, 0, 0, R.drawable.botones_refresh, 0, 0, Aplicacion.instance.getString(R.string.qa_twk_refresh), false, null));
                        }

                        if (bCal) {
                            children.add(new NavItem(R.id.nav_tol_cal, 0, 0, R.drawable.botones_recalibrarx, 0, 0, R.drawable.botones_recalibrar, 0, 0, Aplicacion.instance.getString(R.string.qa_tol_cal), false, null));
                        }

                        children.add(new NavItem(R.id.nav_map_datum, 0, 0, R.drawable.botones_datumx, 0, 0, R.drawable.botones_datum, 0, 0, Aplicacion.instance.getString(R.string.qa_map_datum), false, null));

                        if (online) {
                            // Both branches use the same command id and differ only in title:
                            // outside online mode the entry is titled unlock, inside it lock.
                            if (!MapParams.isOnlineMode()) {
                                children.add(new NavItem(R.id.nav_twk_lock, 0, 0, R.drawable.botones_bloquearx, 0, 0, R.drawable.botones_bloquear, 0, 0, Aplicacion.instance.getString(R.string.qa_twk_unlock), false, null));
                            } else {
                                children.add(new NavItem(R.id.nav_twk_lock, 0, 0, R.drawable.botones_bloquearx, 0, 0, R.drawable.botones_bloquear, 0, 0, Aplicacion.instance.getString(R.string.qa_twk_lock), false, null));
                            }
                        }
                        children.add(new NavItem(R.id.nav_twk_night, 0, 0, R.drawable.botones_brillox, 0, 0, R.drawable.botones_brillo, 0, 0, Aplicacion.instance.getString(R.string.qa_twk_night), false, null));
                    }
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },

            new NavGroup(R.id.nav_traks, R.id.nav_traks, R.id.nav_conf_tracks, R.drawable.botones_list, R.drawable.botones_configuracion, R.drawable.botones_listx, R.drawable.botones_configuracionx, Aplicacion.instance.getString(R.string.qa_mi_tracks), true, null) {
                @Override
                public void loadChildren() {
                    // The delete and statistics entries for the recorded track are shown only
                    // while a track exists and recording is stopped.
                    if (TrackLogger.getInstance().hasTrack() && !Aplicacion.instance.settings.loggingActive) {
                        children.add(new NavItem(R.id.nav_track_del, 0, 0, R.drawable.botones_borrar_tkx, 0, 0, R.drawable.botones_borrar_tk, 0, 0, Aplicacion.instance.getString(R.string.clean_track), false, null));
                        children.add(new NavItem(R.id.nav_track_stats, 0, 0, R.drawable.botones_stats_tkx, 0, 0, R.drawable.botones_stats_tk, 0, 0, Aplicacion.instance.getString(R.string.track_stats), false, null));
                    }

                    // Route measuring, deleting and statistics all need a loaded route.
                    if (RouteTracker.getInstance().hasRoute()) {
                        children.add(new NavItem(R.id.button_routeMeasure, 0, 0, R.drawable.botones_measure_trackx, 0, 0, R.drawable.botones_measure_track, 0, 0, Aplicacion.instance.getString(R.string.route_measure), false, null));
                        children.add(new NavItem(R.id.nav_route_del, 0, 0, R.drawable.botones_borrar_rtx, 0, 0, R.drawable.botones_borrar_rt, 0, 0, Aplicacion.instance.getString(R.string.clean_routes), false, null));
                        children.add(new NavItem(R.id.nav_route_stats, 0, 0, R.drawable.botones_stats_rutx, 0, 0, R.drawable.botones_stats_rut, 0, 0, Aplicacion.instance.getString(R.string.route_stats), false, null));
                    }
                }

                @Override
                public boolean isAvailable() {
                    return RouteTracker.getInstance().hasRoute() || TrackLogger.getInstance().hasTrack();
                }
            },
            new NavGroup(R.id.nav_wpts, R.id.nav_wpts, R.id.nav_conf_wpts, R.drawable.botones_list_wpt, R.drawable.botones_configuracion, R.drawable.botones_list_wptx, R.drawable.botones_configuracionx, Aplicacion.instance.getString(R.string.qa_mi_wpts), true, null) {
                @Override
                public void loadChildren() {
                    // The route waypoint list needs both a current route and a non-null waypoint
                    // collection; the track's waypoint list is checked separately below.
                    if (RouteTracker.getInstance().getCurrentRoute() != null && RouteTracker.getInstance().getCurrentRoute().getWaypoints() != null)
                        children.add(new NavItem(R.id.nav_wpts_ruta, 0, 0, R.drawable.botones_wpt_rutasx, 0, 0, R.drawable.botones_wpt_rutas, 0, 0, Aplicacion.instance.getString(R.string.qa_wpt_rlist), false, null));
                    if (TrackLogger.getInstance().getTrack().getWaypoints() != null)
                        children.add(new NavItem(R.id.nav_wpts_track, 0, 0, R.drawable.botones_wpt_trackx, 0, 0, R.drawable.botones_wpt_track, 0, 0, Aplicacion.instance.getString(R.string.qa_wpt_list), false, null));
                }

                @Override
                public boolean isAvailable() {
                    // Mirrors the two checks in loadChildren, so the section is usable exactly
                    // when at least one waypoint list entry would be added.
                    return (RouteTracker.getInstance().getCurrentRoute() != null && RouteTracker.getInstance().getCurrentRoute().getWaypoints() != null) || TrackLogger.getInstance().getTrack().getWaypoints() != null;
                }
            },

            new NavGroup(R.id.nav_perf, 0, R.id.nav_perf_conf, 0, R.drawable.botones_configuracion, 0, R.drawable.botones_configuracionx, Aplicacion.instance.getString(R.string.perfiles), true, null) {
                @Override
                public void loadChildren() {

                    // One entry per profile, all sharing the section's id as command with the
                    // profile file name as data, so the click handler can tell which profile was
                    // picked.
                    for (String aFile : PreferenceProfiles.getProfileList()) {
                        // The profile stored as "default" is shown under a translated title while
                        // its data stays the raw name.
                        String titlePerfil = ("default".equals(aFile)) ? Aplicacion.instance.getString(R.string.deff_prof) : aFile;
                        // The title is bold for the profile that isOtherProfile reports as not
                        // other.
                        children.add(new NavItem(R.id.nav_perf, 0, 0, 0, 0, 0, 0, 0, 0, titlePerfil, !PreferenceProfiles.isOtherProfile(aFile), aFile));
                    }
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },

            new NavGroup(R.id.nav_maps_cur, 0, 0, 0, 0, 0, 0, Aplicacion.instance.getString(R.string.map_here), true, null) {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void loadChildren() {
                    if (getActivity().getMapController() != null && getActivity().getMapController().hasMap()) {
                        MapSource currentMap = getActivity().getMapController().getCurrentMap();
                        Location lastKnownLocation = getActivity().getMapController().getLocation();
                        // Lists the maps found at the map controller's last location, passing the
                        // current map along; each entry carries its MapSource as data so the
                        // command knows which map to open.
                        for (MapSource map : Aplicacion.instance.mapManager.findOverlappingMaps(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), currentMap)) {
                            children.add(new NavItem(R.id.nav_map, 0, 0, 0, 0, 0, 0, 0, 0, map.getName(), false, map));
                        }
                    }
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },

            new NavGroup(R.id.nav_maps_style, 0, R.id.mapsforge_estilo, 0, R.drawable.botones_configuracion, 0, R.drawable.botones_configuracionx, Aplicacion.instance.getString(R.string.qa_twk_mapsforge2), true, null) {
                @Override
                public void loadChildren() {

                    // Style entries only apply to a current map of the MAPSFORGE type; any other
                    // case leaves the section empty.
                    if (getActivity().getMapController() == null) {
                        return;
                    }

                    MapSource mapActual = getActivity().getMapController().getCurrentMap();
                    int i = 0;
                    if (mapActual == null || !mapActual.hasType(MapSource.MapType.MAPSFORGE)) {
                        return;
                    }
                    String[][] styles = MapsforgeStyles.getStyles();
                    // The active style comes from the current profile's "mapstyle" preference and
                    // may be null.
                    String styleActual = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("mapstyle", null);
                    // styles[0] holds display names and styles[1] the matching style values at the
                    // same index. A null preference matches a null style value, so with no saved
                    // style the entry whose value is null is bolded; otherwise the entry whose
                    // value equals the saved string is.
                    for (i = 0; i < styles[0].length; i++) {
                        if ((styleActual == null && styles[1][i] == null) || (styleActual != null && styleActual.equals(styles[1][i])))
                            children.add(new NavItem(R.id.nav_maps_theme, 0, 0, 0, 0, 0, 0, 0, 0, styles[0][i], true, styles[1][i]));
                        else
                            children.add(new NavItem(R.id.nav_maps_theme, 0, 0, 0, 0, 0, 0, 0, 0, styles[0][i], false, styles[1][i]));
                    }
                }

                @Override
                public boolean isAvailable() {
                    // Besides reporting availability, this hides the group's configure action when
                    // the current map is not of the MAPSFORGE type; without a map controller
                    // neither the flag nor availability changes from false.
                    boolean hasMap = false;
                    if (getActivity().getMapController() != null) {
                        MapSource mapActual = getActivity().getMapController().getCurrentMap();
                        hasMap = (mapActual != null && mapActual.hasType(MapSource.MapType.MAPSFORGE));
                        setActionsHidden(!hasMap);
                    }
                    return hasMap;
                }
            },

            new NavGroup(R.id.nav_map_tools, 0, 0, 0, 0, 0, 0, Aplicacion.instance.getString(R.string.map_tools), true, null) {
                @Override
                public void loadChildren() {
                    if (getActivity().getMapController() == null || !getActivity().getMapController().hasMap()) {
                        return;
                    }

                    MapSource mapaActual = getActivity().getMapController().getCurrentMap();
                    // The resume entry needs an online map whose parameters report that a previous
                    // operation can be resumed.
                    boolean online = mapaActual instanceof MapParams;
                    boolean bRePrevOnline = false;
                    if (online) {
                        MapParams mapaOnLine = (MapParams) mapaActual;
                        bRePrevOnline = mapaOnLine.canResume();
                    }

                    children.add(new NavItem(R.id.nav_overlay_create, 0, 0, R.drawable.botones_crear_kmlx, 0, 0, R.drawable.botones_crear_kml, 0, 0, Aplicacion.instance.getString(R.string.qa_overlay_create), false, null));
                    children.add(new NavItem(R.id.nav_overlay_load, 0, 0, R.drawable.botones_capax, 0, 0, R.drawable.botones_capa, 0, 0, Aplicacion.instance.getString(R.string.qa_overlay_load), false, null));
                    // Removing and adjusting overlays only appear while the overlay service holds
                    // tracks.
                    if (OverlayLayerService.getInstance().hasTracks()) {
                        children.add(new NavItem(R.id.nav_overlay_remove, 0, 0, R.drawable.botones_capa_menosx, 0, 0, R.drawable.botones_capa_menos, 0, 0, Aplicacion.instance.getString(R.string.qa_overlay_remove), false, null));
                        if (!AppEdition.noHelp)
                            children.add(new NavItem(R.id.nav_overlay_tweak, 0, 0, R.drawable.botones_capa_totalx, 0, 0, R.drawable.botones_capa_total, 0, 0, Aplicacion.instance.getString(R.string.qa_overlay_tweak), false, null));
                    }
                    // The layer download entry needs every edition flag clear; the rest of the
                    // list below is always added.
                    if (!AppEdition.noHelp && !AppEdition.noDonations && !AppEdition.noWaypointTools && !AppEdition.restricted && !AppEdition.altIconEdition)
                        children.add(new NavItem(R.id.nav_down_layer, 0, 0, R.drawable.botones_add_layerx, 0, 0, R.drawable.botones_add_layer, 0, 0, Aplicacion.instance.getString(R.string.qa_down_layer), false, null));
                    children.add(new NavItem(R.id.nav_add_shadows, 0, 0, R.drawable.botones_add_shadowsx, 0, 0, R.drawable.botones_add_shadows, 0, 0, Aplicacion.instance.getString(R.string.qa_add_shadows), false, null));
                    children.add(new NavItem(R.id.nav_add_grid, 0, 0, R.drawable.botones_gridx, 0, 0, R.drawable.botones_grid, 0, 0, Aplicacion.instance.getString(R.string.qa_add_grid), false, null));
                    children.add(new NavItem(R.id.nav_add_grid_utm, 0, 0, R.drawable.botones_grid_utmx, 0, 0, R.drawable.botones_grid_utm, 0, 0, Aplicacion.instance.getString(R.string.qa_add_grid_utm), false, null));
                    children.add(new NavItem(R.id.nav_map_index, 0, 0, R.drawable.botones_mapaindexx, 0, 0, R.drawable.botones_mapaindex, 0, 0, Aplicacion.instance.getString(R.string.qa_map_index), false, null));
                    children.add(new NavItem(R.id.nav_tresde_view, 0, 0, R.drawable.botones_tresdx, 0, 0, R.drawable.botones_tresd, 0, 0, Aplicacion.instance.getString(R.string.tresde_view), false, null));
                    children.add(new NavItem(R.id.nav_dem_down, 0, 0, R.drawable.botones_downx, 0, 0, R.drawable.botones_down, 0, 0, Aplicacion.instance.getString(R.string.dem_down), false, null));
                    children.add(new NavItem(R.id.nav_map_share, 0, 0, R.drawable.botones_compartirx, 0, 0, R.drawable.botones_compartir, 0, 0, Aplicacion.instance.getString(R.string.qa_map_share), false, null));
                    children.add(new NavItem(R.id.nav_map_redes, 0, 0, R.drawable.botones_mail_attachmentx, 0, 0, R.drawable.botones_mail_attachment, 0, 0, Aplicacion.instance.getString(R.string.qa_map_redes), false, null));
                    if (online) {
                        children.add(new NavItem(R.id.button_mapcreator, 0, 0, R.drawable.botones_nuevox, 0, 0, R.drawable.botones_nuevo, 0, 0, Aplicacion.instance.getString(R.string.qa_map_creator), false, null));
                        if (bRePrevOnline) {
                            children.add(new NavItem(R.id.nav_resume, 0, 0, R.drawable.botones_reanudarx,
                                    0, 0, R.drawable.botones_reanudar, 0, 0, Aplicacion.instance.getString(R.string.resume), false, null));
                        }

                    }

                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },

            new NavGroup(R.id.nav_track_tools, 0, 0, 0, 0, 0, 0, Aplicacion.instance.getString(R.string.track_tools), true, null) {
                @Override
                public void loadChildren() {
                    children.add(new NavItem(R.id.nav_carga_gpx, 0, 0, R.drawable.botones_cargar_ruta_fichx, 0, 0, R.drawable.botones_cargar_ruta_fich, 0, 0, Aplicacion.instance.getString(R.string.qa_load_route), false, null));
                    children.add(new NavItem(R.id.nav_search_route, 0, 0, R.drawable.botones_search_routex, 0, 0, R.drawable.botones_search_route, 0, 0, Aplicacion.instance.getString(R.string.qa_rut_create), false, null));
                    children.add(new NavItem(R.id.nav_crear_trackx, 0, 0, R.drawable.botones_crear_trackx, 0, 0, R.drawable.botones_crear_track, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_create_hand), false, null));
                    children.add(new NavItem(R.id.nav_search_oruxx, 0, 0, R.drawable.botones_oruxx, 0, 0, R.drawable.botones_orux, 0, 0, Aplicacion.instance.getString(R.string.qa_search_orux), false, null));
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },

            new NavGroup(R.id.nav_wpt_tools, 0, 0, 0, 0, 0, 0, Aplicacion.instance.getString(R.string.wpt_tools), true, null) {
                @Override
                public void loadChildren() {

                    // Gates the point-of-interest search below, which additionally needs a current
                    // map with a POI file.
                    boolean bOnline =
                            !AppEdition.noDonations
                                    && !AppEdition.altIconEdition
                                    && !AppEdition.noWaypointTools
                                    && !AppEdition.restricted
                                    && !AppEdition.noHelp;

                    // The cache entry omits the waypoint-tools flag from its check, unlike the
                    // combined flag above.
                    if (!AppEdition.noDonations && !AppEdition.restricted && !AppEdition.noHelp && !AppEdition.altIconEdition) {
                        children.add(new NavItem(R.id.nav_caches, 0, 0, R.drawable.botones_geocachesx, 0, 0, R.drawable.botones_geocaches, 0, 0, Aplicacion.instance.getString(R.string.qa_wpt_geos), false, null));
                    }
                    children.add(new NavItem(R.id.button_search, 0, 0, R.drawable.botones_search_wptx, 0, 0, R.drawable.botones_search_wpt, 0, 0, Aplicacion.instance.getString(R.string.qa_wpt_geo2), false, null));
                    // Searching overlay waypoints is offered only while the overlay service holds
                    // waypoints.
                    if (OverlayLayerService.getInstance().hasWaypoints())
                        children.add(new NavItem(R.id.button_search_overlay, 0, 0, R.drawable.botones_search_wptx, 0, 0, R.drawable.botones_search_wpt, 0, 0, Aplicacion.instance.getString(R.string.qa_wpt_geo4), false, null));
                    if (bOnline && getActivity().getMapController() != null) {
                        MapSource mapaActual = getActivity().getMapController().getCurrentMap();
                        if (mapaActual != null && mapaActual.findPoiFile() != null) {
                            children.add(new NavItem(R.id.button_search_mf, 0, 0, R.drawable.botones_search_wptx, 0, 0, R.drawable.botones_search_wpt, 0, 0, Aplicacion.instance.getString(R.string.qa_wpt_geo3), false, null));
                        }
                    }
                }

                @Override
                public boolean isAvailable() {
                    // The section is usable unless the edition disables waypoint tools, even if
                    // loadChildren adds few entries.
                    return !AppEdition.noWaypointTools;
                }
            },

            new NavGroup(R.id.nav_opt, 0, 0, 0, 0, 0, 0, Aplicacion.instance.getString(R.string.qa_nav), true, null) {
                @Override
                public void loadChildren() {
                    if (TrackLogger.getInstance().hasTrack()) {
                        children.add(new NavItem(R.id.nav_track_revert, 0, 0, R.drawable.botones_invertirx, 0, 0, R.drawable.botones_invertir, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_backtrack), false, null));
                    }
                    if (RouteTracker.getInstance().hasRoute()) {
                        // Waypoint-based entries need a current route with a non-null waypoint
                        // collection.
                        boolean tieneWpts = RouteTracker.getInstance().getCurrentRoute() != null && RouteTracker.getInstance().getCurrentRoute().getWaypoints() != null;
                        // Route following is offered while tracking runs, titled as stop, or while
                        // neither waypoint navigation nor geocaching runs, titled as start. For
                        // example, with tracking on and the other two modes off, this entry, the
                        // route alarm and the invert entry appear but waypoint navigation does
                        // not.
                        if (Aplicacion.instance.settings.trackingActive || (!Aplicacion.instance.settings.wptNavActive && !Aplicacion.instance.settings.geocachingActive))
                            children.add(new NavItem(R.id.nav_rut_foll, 0, 0, R.drawable.botones_seguirx, 0, 0, R.drawable.botones_seguir, 0, 0, Aplicacion.instance.getString(Aplicacion.instance.settings.trackingActive ? R.string.qa_rut_stop_follow : R.string.qa_rut_foll), false, null));
                        // Waypoint navigation is offered while it already runs, or while neither
                        // tracking nor geocaching runs, so only one guidance mode is offered to
                        // start at a time.
                        if (tieneWpts && (Aplicacion.instance.settings.wptNavActive || (!Aplicacion.instance.settings.trackingActive && !Aplicacion.instance.settings.geocachingActive)))
                            children.add(new NavItem(R.id.nav_rut_nav, 0, 0, R.drawable.botones_navegacion_wptx, 0, 0, R.drawable.botones_navegacion_wpt, 0, 0, Aplicacion.instance.getString(R.string.qa_rut_nav), false, null));
                        // Stepping to the next or previous waypoint only makes sense while
                        // waypoint navigation runs.
                        if (Aplicacion.instance.settings.wptNavActive) {
                            children.add(new NavItem(R.id.nav_rut_next, 0, 0, R.drawable.botones_wpt_nextx, 0, 0, R.drawable.botones_wpt_next, 0, 0, Aplicacion.instance.getString(R.string.qa_rut_next), false, null));
                            children.add(new NavItem(R.id.nav_rut_prev, 0, 0, R.drawable.botones_wpt_previousx, 0, 0, R.drawable.botones_wpt_previous, 0, 0, Aplicacion.instance.getString(R.string.qa_rut_prev), false, null));
                        }
                        if (Aplicacion.instance.settings.geocachingActive) {
                            children.add(new NavItem(R.id.nav_rut_stop_caching, 0, 0, R.drawable.botones_geocachesx, 0, 0, R.drawable.botones_geocaches, 0, 0, Aplicacion.instance.getString(R.string.qa_rut_stop_caching), false, null));
                        }
                        // The route distance alarm entry shows only while tracking and toggles its
                        // title with the alarm's current state.
                        if (Aplicacion.instance.settings.trackingActive)
                            children.add(new NavItem(R.id.nav_rut_ralarm, 0, 0, R.drawable.botones_alarmax, 0, 0, R.drawable.botones_alarma, 0, 0, Aplicacion.instance.getString(Aplicacion.instance.settings.distanceAlarmActive ? R.string.qa_rut_ralarm_off : R.string.qa_rut_ralarm), false, null));
                        // The waypoint alarm entry needs waypoints and any one of the three
                        // guidance modes running; its title reflects whether the alarm is on.
                        if (tieneWpts && (Aplicacion.instance.settings.trackingActive || Aplicacion.instance.settings.wptNavActive || Aplicacion.instance.settings.geocachingActive))
                            children.add(new NavItem(R.id.nav_rut_walarm, 0, 0, R.drawable.botones_alarmax, 0, 0, R.drawable.botones_alarma, 0, 0, Aplicacion.instance.getString(Aplicacion.instance.settings.wptAlarmActive ? R.string.qa_rut_walarm_off : R.string.qa_rut_walarm), false, null));
                        // Inverting the route is always offered while a route is loaded.
                        children.add(new NavItem(R.id.nav_rut_inv, 0, 0, R.drawable.botones_invertirx, 0, 0, R.drawable.botones_invertir, 0, 0, Aplicacion.instance.getString(R.string.nav_rut_inv2), false, null));
                    }
                }

                @Override
                public boolean isAvailable() {
                    return RouteTracker.getInstance().hasRoute() || TrackLogger.getInstance().hasTrack();
                }
            },

            new NavGroup(R.id.nav_live, 0, 0, 0, 0, 0, 0, Aplicacion.instance.getString(R.string.qa_live), true, null) {
                @Override
                public void loadChildren() {
                    // Multi-tracking is always listed; each live service entry below appears only
                    // when its setting reports it configured or on.
                    children.add(new NavItem(R.id.nav_multi, 0, 0, R.drawable.botones_multitrackingx, 0, 0, R.drawable.botones_multitracking, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_multitrack), false, null));
                    if (Aplicacion.instance.settings.mapMyTracksConfigured)
                        children.add(new NavItem(R.id.nav_mmt, 0, 0, R.drawable.botones_mmtx, 0, 0, R.drawable.botones_mmt, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_start_mmt), false, null));
                    if (Aplicacion.instance.settings.okmapOn)
                        children.add(new NavItem(R.id.nav_okmap, 0, 0, R.drawable.botones_okmapx, 0, 0, R.drawable.botones_okmap, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_start_ok), false, null));
                    if (Aplicacion.instance.settings.gpsiesConfigured)
                        children.add(new NavItem(R.id.nav_gpsies_live, 0, 0, R.drawable.botones_gpsiesx, 0, 0, R.drawable.botones_gpsies, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_start_gpsies), false, null));
                    if (Aplicacion.instance.settings.gpsgateOn)
                        children.add(new NavItem(R.id.nav_gpsgate, 0, 0, R.drawable.botones_gpsgatex, 0, 0, R.drawable.botones_gpsgate, 0, 0, Aplicacion.instance.getString(R.string.qa_trk_start_gpsgate), false, null));

                }

                @Override
                public boolean isAvailable() {
                    // The whole live section depends only on edition flags, not on which services
                    // are configured.
                    return !AppEdition.noDonations && !AppEdition.noWaypointTools && !AppEdition.restricted && !AppEdition.noHelp && !AppEdition.altIconEdition;
                }
            },
    };
    /**
     * One listener serves every group checkbox; the tag set in getGroupView is the group position,
     * which equals the section index because checkboxes are visible only in edit mode, where all
     * sections are listed in order.
     */
    public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int index = (Integer) buttonView.getTag();
            checkedStates[index] = isChecked;
        }
    };

    /**
     * Opening an already open drawer is skipped so a repeated toolbar tap does not restart the
     * opening animation.
     */
    public static void openDrawer(DrawerLayout dl, View view) {
        if (dl.isDrawerOpen(Gravity.START))
            return;
        dl.openDrawer(Gravity.START);
    }

    /**
     * Returning false lets ExpandableListView perform its own expand or collapse; true consumes
     * the click.
     */
    private boolean onGroupClick(final ActivityMap2 activity, ExpandableListView parent, View v, int groupPosition, long id) {
        // An expanded group is being collapsed, so no loading is needed.
        if (listView.isGroupExpanded(groupPosition))
            return false;
        if (groups.groups.get(groupPosition).expandable) {
            // Children are loaded before returning false so the list already has them when it
            // expands the group; the flag stops getGroupView from loading them a second time.
            if (!groups.groups.get(groupPosition).isExpanded()) { // First expansion
                groups.groups.get(groupPosition).children.clear();
                groups.groups.get(groupPosition).loadChildren();
                groups.groups.get(groupPosition).setExpanded(true);
            }
            return false;
        } else if (groups.groups.get(groupPosition).children.size() == 0) {
            activity.closeDrawerAndRun(groups.groups.get(groupPosition).id, null);
            return true;
        }

        return false;
    }

    /**
     * Does nothing before setupDrawer has found the list; the spacer is looked up among the list's
     * siblings.
     */
    public void setNavSpaceHeight(int height) {
        if (listView == null) return;
        ViewGroup parent = (ViewGroup) listView.getParent();
        View navSpaceDown = parent.findViewById(R.id.nav_space_down);
        navSpaceDown.getLayoutParams().height = height;
        // Passing the layout params back is what makes the view relayout with the new height;
        // changing the field alone does not.
        navSpaceDown.setLayoutParams(navSpaceDown.getLayoutParams());
    }

    /**
     * Writes one character per flag joined by commas, for example {true, false, true} becomes
     * "1,0,1". The trailing comma is removed afterwards, which relies on checkedStates being
     * non-empty, as loadVisibility guarantees with its 16 entries.
     */
    public final void saveVisibility() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i])
                value.append("1");
            else
                value.append("0");
            value.append(",");
        }
        value.deleteCharAt(value.length() - 1);
        // apply stores the value in the current profile's preferences without waiting for the disk
        // write.
        prefs.edit().putString(navValsKey, value.toString()).apply();
    }

    /**
     * Leaving edit mode saves the checkbox states first; the group list is then rebuilt because
     * edit mode lists every section while normal mode lists only checked ones.
     */
    public final void switchEditMode() {
        if (editMode)
            saveVisibility();
        editMode = !editMode;
        groups = buildGroups();
        adapter.notifyDataSetChanged();
    }

    public void setupDrawer(final Toolbar toolbar, final DrawerLayout drawerLayout, final ActivityMap2 activity) {

        // The activity must be stored before any loadChildren or isAvailable runs, since the
        // sections reach the map controller through it.
        this.activity = activity;
        // Flags are read before buildGroups, which indexes checkedStates.
        loadVisibility();
        listView = (ExpandableListView) drawerLayout.findViewById(R.id.drawer_list);
        groups = buildGroups();

        adapter = new BaseExpandableListAdapter() {
            // Captured from the first inflated group label and reused to restore the normal colour
            // on recycled rows that were greyed; 0 means not yet captured.
            public int defaultTextColor = 0;

            @Override
            public int getGroupCount() {
                return groups.groups.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return groups.groups.get(groupPosition).children.size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return null;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return null;
            }

            @Override
            public long getGroupId(int groupPosition) {
                // Group ids are the sections' resource ids, which stay the same when groups are
                // hidden or shown, matching hasStableIds.
                return groups.groups.get(groupPosition).id;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Child ids are just positions, since children are rebuilt on every load.
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

                ImageView arrowView, action1View, action2View;
                TextView label;
                CheckBox check;

                // Group rows contain the checkbox and child rows do not, so its presence tells
                // whether a recycled view came from the group layout; a child row is replaced by a
                // fresh group view.
                if (convertView == null || convertView.findViewById(R.id.cb) == null) {
                    convertView = View.inflate(activity, R.layout.drawer_group, null);
                    if (defaultTextColor == 0) {
                        label = (TextView) convertView.findViewById(R.id.tv);
                        defaultTextColor = label.getTextColors().getDefaultColor();
                    }
                }

                arrowView = (ImageView) convertView.findViewById(R.id.sw);
                action1View = (ImageView) convertView.findViewById(R.id.ac1);
                action2View = (ImageView) convertView.findViewById(R.id.ac2);
                label = (TextView) convertView.findViewById(R.id.tv);
                check = (CheckBox) convertView.findViewById(R.id.cb);

                final NavGroup currentGroup = groups.groups.get(groupPosition);

                // Only usable groups get the open or closed arrow; unusable ones get no arrow and
                // a grey title.
                if (currentGroup.isAvailable()) {
                    if (isExpanded) {
                        arrowView.setImageResource((Aplicacion.instance.settings.altIcons)?R.drawable.botones_openx:R.drawable.botones_open);
                    } else {
                        arrowView.setImageResource((Aplicacion.instance.settings.altIcons)?R.drawable.botones_closedx:R.drawable.botones_closed);
                    }
                    label.setTextColor(defaultTextColor);
                } else {
                    arrowView.setImageResource(0);
                    label.setTextColor(activity.getResources().getColor(R.color.gray_r2));
                }

                label.setText(currentGroup.title);

                // GONE removes the first action from the layout entirely, while the second uses
                // INVISIBLE so it still occupies its space.
                if (currentGroup.isActionsHidden() || currentGroup.getAction1Icon() == 0) {
                    action1View.setVisibility(View.GONE);
                } else {
                    action1View.setVisibility(View.VISIBLE);
                    // The listener is attached on every bind so a recycled row acts on its current
                    // group, not the one it showed before.
                    action1View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onGroupAction1(activity, currentGroup, v);
                        }
                    });
                    action1View.setImageResource(currentGroup.getAction1Icon());
                }

                if (currentGroup.isActionsHidden() || currentGroup.getAction2Icon() == 0) {
                    action2View.setVisibility(View.INVISIBLE);
                } else {
                    action2View.setVisibility(View.VISIBLE);
                    action2View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onGroupAction2(activity, currentGroup, v);
                        }
                    });
                    action2View.setImageResource(currentGroup.getAction2Icon());
                }

                // The tag is set before setChecked so that a listener still attached from an
                // earlier bind writes this group's flag with the value it already holds.
                check.setTag(groupPosition);
                if (isEditEnabled()) {
                    check.setVisibility(View.VISIBLE);
                    check.setChecked(getCheckedStates()[groupPosition]);
                } else {
                    check.setVisibility(View.GONE);
                }

                // The shared listener is attached to every group checkbox. It finds the flag to
                // update through the tag set above.
                check.setOnCheckedChangeListener(getCheckListener());

                // children are loaded lazily the first time an expanded group is drawn
                if (!currentGroup.isExpanded() && getListView().isGroupExpanded(groupPosition)) {
                    currentGroup.children.clear();
                    currentGroup.loadChildren();
                    // Notifying makes the list pick up the new child count; setting the flag
                    // afterwards keeps the next drawing pass from loading the children again.
                    getAdapter().notifyDataSetChanged();
                    currentGroup.setExpanded(true);
                }

                return convertView;
            }

            // Child and group action handlers close the drawer and run the matching action id;
            // only child actions pass the entry's data.
            public void onAction1(ActivityMap2 activity,NavItem child, View v) {
                activity.closeDrawerAndRun(child.actionId1, child.data);
            }

            public void onAction2(ActivityMap2 activity,NavItem child, View v) {
                activity.closeDrawerAndRun(child.actionId2, child.data);
            }

            public void onGroupAction1(ActivityMap2 activity,NavGroup child, View v) {
                activity.closeDrawerAndRun(child.actionId1, null);
            }

            public void onGroupAction2(ActivityMap2 activity,NavGroup child, View v) {
                activity.closeDrawerAndRun(child.actionId2, null);
            }

            @Override
            public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                ImageView statusView,action1View, action2View;
                TextView label;
                // A recycled view containing the checkbox is a group row and is replaced by a
                // fresh child row.
                if (convertView == null || convertView.findViewById(R.id.cb) != null) {
                    convertView = View.inflate(activity, R.layout.drawer_child, null);
                }

                statusView = (ImageView) convertView.findViewById(R.id.sw);
                action1View = (ImageView) convertView.findViewById(R.id.ac1);
                action2View = (ImageView) convertView.findViewById(R.id.ac2);
                label = (TextView) convertView.findViewById(R.id.tv);

                final NavItem currentChild = groups.groups.get(groupPosition).children.get(childPosition);

                // The status view is hidden when no icon applies; setting resource 0 clears any
                // image left on a recycled row.
                if (currentChild.getStatusIcon() != 0) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                statusView.setImageResource(currentChild.getStatusIcon());

                // Both branches set the typeface so a recycled row never keeps bold text from an
                // earlier highlighted entry.
                if (currentChild.highlighted)
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                else
                    label.setTypeface(Typeface.DEFAULT);
                label.setText(currentChild.title);
                // With no action icon the image is cleared, but a click listener attached in an
                // earlier bind stays on the view.
                if (currentChild.getAction1Icon() != 0) {
                    action1View.setImageResource(currentChild.getAction1Icon());
                    action1View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAction1(activity, currentChild, v);
                        }
                    });
                } else {
                    action1View.setImageResource(0);
                }
                if (currentChild.getAction2Icon() != 0) {
                    action2View.setImageResource(currentChild.getAction2Icon());
                    action2View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAction2(activity, currentChild, v);
                        }
                    });
                } else {
                    action2View.setImageResource(0);
                }

                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public long getCombinedGroupId(long groupId) {
                return groupId;
            }

            @Override
            public long getCombinedChildId(long groupId, long childId) {
                return 0;
            }

        };

        // The toggle only supplies the drawer open and close callbacks here; its indicator is
        // switched off below and the toolbar gets its own icon and click handler.
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Redrawing on open re-evaluates availability and reloads the children of groups
                // the list still shows expanded, since their flags were reset on close.
                adapter.notifyDataSetChanged();
                // update recording and gps icons
                if (Aplicacion.instance.settings.loggingActive) {
                    // While recording runs the record button shows stop and the GPS button shows
                    // on whatever gpsOn says; these two icons follow the edition flag rather than
                    // settings.altIcons.
                    recordIcon.setImageResource(AppEdition.altIconEdition ? R.drawable.botones_tracklogging_stopx : R.drawable.botones_tracklogging_stop);
                    gpsIcon.setImageResource(AppEdition.altIconEdition ? R.drawable.botones_gps_onx : R.drawable.botones_gps_on);
                } else {
                    recordIcon.setImageResource(AppEdition.altIconEdition ? R.drawable.botones_tracklogging_recx : R.drawable.botones_tracklogging_rec);
                    if (Aplicacion.instance.settings.gpsOn) {
                        gpsIcon.setImageResource((AppEdition.altIconEdition) ? R.drawable.botones_gps_onx : R.drawable.botones_gps_on);
                    } else {
                        gpsIcon.setImageResource((AppEdition.altIconEdition) ? R.drawable.botones_gps_offx : R.drawable.botones_gps_off);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Resetting the flags forces every expandable group to reload its children the
                // next time it is expanded or drawn expanded.
                for (NavGroup group : groups.groups) {
                    if (group.expandable)
                        group.setExpanded(false);
                }
                // Closing the drawer ends edit mode, which saves the checkbox states and rebuilds
                // the normal group list.
                if (isEditEnabled()) toggleEditMode();
            }
        };

        // Without the indicator the toggle does not draw the hamburger icon, so the toolbar's
        // navigation icon set below is the one shown.
        drawerToggle.setDrawerIndicatorEnabled(false);

        toolbar.setNavigationIcon((Aplicacion.instance.settings.altIcons || Aplicacion.instance.settings.altIcons) ? R.drawable.botones_navigation_menux : R.drawable.botones_navigation_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer(drawerLayout, v);
            }
        });

        drawerLayout.addDrawerListener(drawerToggle);
        // syncState runs after the listener is added so the toggle reflects the drawer's current
        // open state.
        drawerToggle.syncState();


        // Footer buttons carry no data: each view's own id is the command passed to
        // closeDrawerAndRun.
        View.OnClickListener menuHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuClick(activity, v);
            }
        };
        drawerLayout.findViewById(R.id.nav_about).setOnClickListener(menuHandler);
        drawerLayout.findViewById(R.id.nav_conf).setOnClickListener(menuHandler);
        userIcon = (ImageView) drawerLayout.findViewById(R.id.nav_user);
        userIcon.setOnClickListener(menuHandler);
        // The user avatar is hidden when any of these four edition flags is set.
        if (AppEdition.noWaypointTools || AppEdition.restricted || AppEdition.noHelp || AppEdition.altIconEdition)
            userIcon.setVisibility(View.GONE);

        View navDonate = drawerLayout.findViewById(R.id.nav_donate);
        navDonate.setOnClickListener(menuHandler);
        // Hiding a footer button also hides its companion view with the matching suffixed id.
        if (AppEdition.noDonations || AppEdition.noWaypointTools || AppEdition.restricted || AppEdition.noHelp || AppEdition.altIconEdition) {
            navDonate.setVisibility(View.GONE);
            drawerLayout.findViewById(R.id.nav_donate_s).setVisibility(View.GONE);
        }

        View navShare = drawerLayout.findViewById(R.id.nav_share);
        navShare.setOnClickListener(menuHandler);
        if (AppEdition.noDonations || AppEdition.noWaypointTools || AppEdition.restricted || AppEdition.noHelp || AppEdition.altIconEdition) {
            navShare.setVisibility(View.GONE);
            drawerLayout.findViewById(R.id.nav_share_s).setVisibility(View.GONE);
        }

        View navHelp = drawerLayout.findViewById(R.id.nav_help);
        navHelp.setOnClickListener(menuHandler);
        if (AppEdition.noHelp) {
            navHelp.setVisibility(View.GONE);
            drawerLayout.findViewById(R.id.nav_help_s).setVisibility(View.GONE);
        }
        // The GPS and record buttons are kept in fields because onDrawerOpened updates their icons
        // on every opening.
        gpsIcon = (ImageView) drawerLayout.findViewById(R.id.nav_start_gps);
        gpsIcon.setOnClickListener(menuHandler);

        recordIcon = (ImageView) drawerLayout.findViewById(R.id.nav_start_rec);
        recordIcon.setOnClickListener(menuHandler);
        View newWpt = drawerLayout.findViewById(R.id.nav_new_wpt);
        newWpt.setOnClickListener(menuHandler);

        View pic = drawerLayout.findViewById(R.id.nav_new_photo);
        pic.setOnClickListener(menuHandler);

        // The edit button toggles edit mode in place instead of closing the drawer and running a
        // command.
        drawerLayout.findViewById(R.id.nav_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick(v);
            }
        });

        // The list draws no default expand indicator or dividers; group rows draw their own arrow.
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return NavDrawer.this.onGroupClick(activity, parent, v, groupPosition, id);
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return NavDrawer.this.onChildClick(activity, parent, v, groupPosition, childPosition, id);
            }
        });
        // The adapter is attached last, after all listeners are in place.
        listView.setAdapter(adapter);
        // Called here because userIcon is null until setupDrawer has looked it up; earlier calls
        // skip the image.
        updateUserIcon();
    }


    /**
     * With a valid profile the avatar is decoded from the profile's url value; otherwise the
     * generic person icon is shown.
     */
    public void updateUserIcon() {
        if (Aplicacion.instance.hasValidProfile()) {
            try {
                // Any exception while decoding leaves the current image in place.
                if (userIcon != null)
                    userIcon.setImageBitmap(ImageUtils.toBitmap(ImageUtils.decode(Aplicacion.instance.getProfile().url)));
            } catch (Exception e) {
                // keep the current icon if the avatar can't be decoded
            }
        } else {
            if (userIcon != null) userIcon.setImageResource(R.drawable.botones_person);
        }
    }

    /**
     * Copies sections whose flag is set, or all of them in edit mode, keeping section order. For
     * example, with flags starting "1,0,1" the list starts with the sensors and tracks sections.
     * The loop stops at whichever of the two arrays is shorter.
     */
    public final GroupList buildGroups() {
        GroupList newOne = new GroupList();
        for (int i = 0; i < checkedStates.length; i++) {
            if (i >= sections.length) break;
            if (editMode || checkedStates[i])
                newOne.groups.add(sections[i]);
        }
        return newOne;
    }


    /**
     * Finds the toolbar's navigation button by comparing each ImageButton's drawable object with
     * the navigation icon by identity; returns null when no child matches.
     */
    public ImageButton findNavButton(Toolbar toolbar) {
        final int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                final ImageButton imageButton = (ImageButton) child;
                if (imageButton.getDrawable() == toolbar.getNavigationIcon()) {
                    return imageButton;
                }
            }
        }
        return null;
    }

    public final void loadVisibility() {
        // A fresh array of 16 false flags replaces any earlier state, so unsaved checkbox changes
        // are discarded.
        checkedStates = new boolean[16];
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        // comma separated "1"/"0" flag per section
        String vals = prefs.getString(navValsKey, "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        String[] valsList = vals.split(",");
        // Only the exact string "1" counts as visible; a shorter saved list leaves the remaining
        // flags false, so "1,0" shows only the first section.
        for (int i = 0; i < checkedStates.length; i++) {
            if (i >= valsList.length) break;
            checkedStates[i] = "1".equals(valsList[i]);
        }
    }


    /**
     * Static because it needs only the activity and the clicked view's id.
     */
    public static void onMenuClick(ActivityMap2 activity, View v) {
        activity.closeDrawerAndRun(v.getId(), null);
    }

    private void onEditClick(View v) {
        switchEditMode();
    }

    private boolean onChildClick(ActivityMap2 activity, ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The child's id is the command and its data is the payload, such as a profile file name,
        // a MapSource or a style value.
        activity.closeDrawerAndRun(groups.groups.get(groupPosition).children.get(childPosition).id, groups.groups.get(groupPosition).children.get(childPosition).data);
        return true;
    }

    private ActivityMap2 getActivity() {
        return activity;
    }

    /**
     * Same value as isEditing; this private accessor is the one the adapter and drawer callbacks
     * use.
     */
    private boolean isEditEnabled() {
        return editMode;
    }

    public boolean isEditing() {
        return editMode;
    }

    private boolean[] getCheckedStates() {
        return checkedStates;
    }

    /**
     * Delegates to switchEditMode, so leaving edit mode through it also saves the flags.
     */
    private void toggleEditMode() {
        switchEditMode();
    }

    private CompoundButton.OnCheckedChangeListener getCheckListener() {
        return checkListener;
    }

    private ExpandableListView getListView() {
        return listView;
    }

    private BaseExpandableListAdapter getAdapter() {
        return adapter;
    }
}
