/*
 * Builds the quick-action menus for the map screen from a menu category and a snapshot of the
 * map's status flags. creaToolKit appends a label, a command and an icon to three parallel lists
 * together, then copies them into a ToolKit of three equally long arrays, so index k in each array
 * describes the same entry. The order in which entries are added is the order in which they
 * appear. Labels and icons are read from the AppStatus singleton's resources on every call, and
 * nothing is kept between calls.
 */
package com.obdera.oruxmaps.misviews;

import android.graphics.drawable.Drawable;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.BarometerSensor;

import java.util.ArrayList;

/**
 * Holds no state, so one instance can build any number of menus; it is also needed to create the
 * inner ToolKit.
 */
public class QuickActionBuilder {
    /**
     * Picks which menu creaToolKit builds. A constant with no matching case in the switch produces
     * a ToolKit whose three arrays all have length zero.
     */
    public enum Tipo {TRACK, RUTA, MAPA, WPT, TWEAK, TOOLS, ORUX, MENU;}


    /**
     * Returns a new ToolKit on each call. Switching on a null t throws NullPointerException. st is
     * read only for TRACK, RUTA, MAPA, WPT and TWEAK, while TOOLS, ORUX and MENU ignore it. Every
     * branch adds one text, one command and one drawable per entry, which keeps the three lists
     * the same length for the conversion at the end.
     */
    public ToolKit creaToolKit(Tipo t, ActivityMap.Status st) {
        ToolKit toolKit = new ToolKit();
        ArrayList<String> text = new ArrayList<String>();
        ArrayList<ActivityMap.COMMAND> commands = new ArrayList<ActivityMap.COMMAND>();
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        // Supplies both the localized labels and the icon drawables for all entries.
        AppStatus app = AppStatus.getInstance();
        switch (t) {
            case TRACK:
                // GPS entries depend on state. When not tracking, start GPS is offered, plus
                // external GPS as a second entry if extGps is set. When tracking but not logging,
                // START_GPS is offered again under the qa_trk_gps_off label. When tracking and
                // logging, no GPS entry appears. For example, tracking=false and extGps=true gives
                // two GPS entries.
                if (!st.tracking) {
                    text.add(app.getString(R.string.qa_trk_gps));
                    commands.add(ActivityMap.COMMAND.START_GPS);
                    drawables.add(app.getResources().getDrawable(R.drawable.gps_on));
                    if (st.extGps) {
                        text.add(app.getString(R.string.qa_trk_gps_ext));
                        commands.add(ActivityMap.COMMAND.START_GPS_EXT);
                        drawables.add(app.getResources().getDrawable(R.drawable.gps_on));
                    }
                } else if (!st.logging) {
                    text.add(app.getString(R.string.qa_trk_gps_off));
                    commands.add(ActivityMap.COMMAND.START_GPS);
                    drawables.add(app.getResources().getDrawable(R.drawable.gps_on));
                }
                boolean conGPS = st.tracking;
                // The label and command switch between stop and start recording. The single shared
                // icon is added after the if/else so both branches add exactly one drawable.
                if (st.logging) {
                    text.add(app.getString(R.string.qa_trk_stp));
                    commands.add(ActivityMap.COMMAND.STOP_TRACKING);
                } else {
                    text.add(app.getString(R.string.qa_trk_rec));
                    commands.add(ActivityMap.COMMAND.START_TRACKING);
                }
                drawables.add(app.getResources().getDrawable(R.drawable.tracklogging));
                // Multitrack is offered only while tracking.
                if (st.tracking) {
                    text.add(app.getString(R.string.qa_trk_multitrack));
                    commands.add(ActivityMap.COMMAND.MULTITRACKING);
                    drawables.add(app.getResources().getDrawable(R.drawable.but_multitrack));
                }
                // Shown only when BarometerSensor reports support. The label reflects st.vario,
                // but the command is VARIO either way.
                if (BarometerSensor.hasSupport()) {
                    if (st.vario) {
                        text.add(app.getString(R.string.qa_trk_vario_off));
                    } else {
                        text.add(app.getString(R.string.qa_trk_vario_on));
                    }
                    commands.add(ActivityMap.COMMAND.VARIO);
                    drawables.add(app.getResources().getDrawable(R.drawable.bt_vario_78));
                }
                // Recording with heart rate is offered only when not already logging and a heart
                // monitor is present.
                if (!st.logging && st.heartMonitor) {
                    text.add(app.getString(R.string.qa_trk_rec_heart));
                    commands.add(ActivityMap.COMMAND.START_TRACKING_HEART);
                    drawables.add(app.getResources().getDrawable(R.drawable.heart_));
                }
                // The label depends on pulsometroOn, but both labels send START_HRM, so one
                // command serves to start and to stop.
                if (st.heartMonitor) {
                    if (st.pulsometroOn) {
                        text.add(app.getString(R.string.qa_trk_stop_hr));
                    } else {
                        text.add(app.getString(R.string.qa_trk_start_hr));
                    }
                    commands.add(ActivityMap.COMMAND.START_HRM);
                    drawables.add(app.getResources().getDrawable(R.drawable.heart_));
                }
                // Deleting the current track is offered only while not logging. Track statistics
                // at the next check need only a track to exist.
                if (st.isTrack && !st.logging) {
                    text.add(app.getString(R.string.qa_trk_remove));
                    commands.add(ActivityMap.COMMAND.DELETE_TRACK);
                    drawables.add(app.getResources().getDrawable(R.drawable.clean_curr_track));
                }
                if (st.isTrack) {
                    text.add(app.getString(R.string.qa_trk_stat));
                    commands.add(ActivityMap.COMMAND.TRACK_STATS);
                    drawables.add(app.getResources().getDrawable(R.drawable.stats));
                }
                // Create and list entries appear in every TRACK menu regardless of flags.
                text.add(app.getString(R.string.qa_trk_create));
                commands.add(ActivityMap.COMMAND.TRACK_CREATE);
                drawables.add(app.getResources().getDrawable(R.drawable.track_creator));
                text.add(app.getString(R.string.qa_trk_list));
                commands.add(ActivityMap.COMMAND.TRACK_MNG);
                drawables.add(app.getResources().getDrawable(R.drawable.track_list));
                // Live tracking needs both active logging and canLiveTracking.
                if (st.logging && st.canLiveTracking) {
                    text.add(app.getString(R.string.qa_trk_start_lt));
                    commands.add(ActivityMap.COMMAND.TRACK_LIVE_TRK);
                    drawables.add(app.getResources().getDrawable(R.drawable.live_78));
                }
                // Shares the live-tracking icon.
                if (st.okmap) {
                    text.add(app.getString(R.string.qa_trk_start_ok));
                    commands.add(ActivityMap.COMMAND.START_OKMAP);
                    drawables.add(app.getResources().getDrawable(R.drawable.live_78));
                }
                if (st.isTrack) {
                    text.add(app.getString(R.string.qa_trk_backtrack));
                    commands.add(ActivityMap.COMMAND.TRACK_BACKTRK);
                    drawables.add(app.getResources().getDrawable(R.drawable.backtrack_78));
                }

                // Preferences close the TRACK menu. For example, tracking=true, logging=true,
                // isTrack=true, no barometer, no heart monitor, canLiveTracking=false and
                // okmap=false gives 7 entries: stop, multitrack, stats, create, list, backtrack,
                // preferences.
                text.add(app.getString(R.string.qa_trk_pref));
                commands.add(ActivityMap.COMMAND.TRACK_PREF);
                drawables.add(app.getResources().getDrawable(R.drawable.settings));
                break;
            case RUTA:
                // Loading a route is offered only when none of following, waypoint navigation or
                // caching is active.
                if (!st.caching && !st.followingRuta && !st.wptNav) {
                    text.add(app.getString(R.string.qa_rut_load));
                    commands.add(ActivityMap.COMMAND.RUTA_LOAD);
                    drawables.add(app.getResources().getDrawable(R.drawable.load_file));
                }
                // Delete appears when either a route or a waypoint route is loaded.
                if (st.isRuta || st.isWptRuta) {
                    text.add(app.getString(R.string.qa_rut_del));
                    commands.add(ActivityMap.COMMAND.RUTA_DELETE);
                    drawables.add(app.getResources().getDrawable(R.drawable.routing_del));
                }
                if (st.isRuta) {
                    text.add(app.getString(R.string.qa_rut_stat));
                    commands.add(ActivityMap.COMMAND.RUTA_STAT);
                    drawables.add(app.getResources().getDrawable(R.drawable.stats));
                    text.add(app.getString(R.string.qa_rut_inv));
                    commands.add(ActivityMap.COMMAND.RUTA_INV);
                    drawables.add(app.getResources().getDrawable(R.drawable.routing_inv));
                }
                // At most one stop entry appears, chosen in priority order: following, then
                // waypoint navigation, then caching. Each stop entry reuses the command of the
                // matching start entry with a stop label. The waypoint-navigation branch also adds
                // next and previous waypoint entries.
                if (st.followingRuta) {
                    text.add(app.getString(R.string.qa_rut_stop_follow));
                    commands.add(ActivityMap.COMMAND.RUTA_FOLLOW);
                    drawables.add(app.getResources().getDrawable(R.drawable.routing_follow));
                } else if (st.wptNav) {
                    text.add(app.getString(R.string.qa_rut_stop_wptnav));
                    commands.add(ActivityMap.COMMAND.RUTA_WPTNAV);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_follow));
                    text.add(app.getString(R.string.qa_rut_next));
                    commands.add(ActivityMap.COMMAND.RUTA_WPT_NEXT);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_next));
                    text.add(app.getString(R.string.qa_rut_prev));
                    commands.add(ActivityMap.COMMAND.RUTA_WPT_PREV);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_prev));
                } else if (st.caching) {
                    text.add(app.getString(R.string.qa_rut_stop_caching));
                    commands.add(ActivityMap.COMMAND.RUTA_CACHE);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_follow));
                }
                // Start entries appear only when a route is loaded and none of the three modes is
                // active, so start and stop entries never appear together. Waypoint navigation
                // additionally needs isWptRuta. For example, isRuta=true and isWptRuta=true with
                // no mode active gives 8 RUTA entries: load, delete, stats, invert, follow,
                // waypoint navigation, manage, preferences.
                if (st.isRuta && !st.followingRuta && !st.wptNav && !st.caching) {
                    text.add(app.getString(R.string.qa_rut_foll));
                    commands.add(ActivityMap.COMMAND.RUTA_FOLLOW);
                    drawables.add(app.getResources().getDrawable(R.drawable.routing_follow));
                    if (st.isWptRuta) {
                        text.add(app.getString(R.string.qa_rut_nav));
                        commands.add(ActivityMap.COMMAND.RUTA_WPTNAV);
                        drawables.add(app.getResources().getDrawable(R.drawable.wpt_follow));
                    }
                }
                // The route alarm toggle is shown only while following. Its label depends on
                // alarmRuta, and the command is the same either way.
                if (st.followingRuta) {
                    if (st.alarmRuta) {
                        text.add(app.getString(R.string.qa_rut_ralarm_off));
                    } else {
                        text.add(app.getString(R.string.qa_rut_ralarm));
                    }
                    commands.add(ActivityMap.COMMAND.RUTA_ALARM_RUTA);
                    drawables.add(app.getResources().getDrawable(R.drawable.routing_alarm));
                }
                // The waypoint alarm toggle needs a waypoint route and any one of the three active
                // modes. Its label depends on alarmWpt.
                if (st.isWptRuta && (st.followingRuta || st.wptNav || st.caching)) {
                    if (st.alarmWpt) {
                        text.add(app.getString(R.string.qa_rut_walarm_off));
                    } else {
                        text.add(app.getString(R.string.qa_rut_walarm));
                    }
                    commands.add(ActivityMap.COMMAND.RUTA_ALARM_WPT);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_alarm));
                }
                text.add(app.getString(R.string.qa_rut_mng));
                commands.add(ActivityMap.COMMAND.RUTA_MNG);
                drawables.add(app.getResources().getDrawable(R.drawable.routing_list));
                // The RUTA menu ends with the same label and TRACK_PREF command as the TRACK menu.
                text.add(app.getString(R.string.qa_trk_pref));
                commands.add(ActivityMap.COMMAND.TRACK_PREF);
                drawables.add(app.getResources().getDrawable(R.drawable.settings));

                break;
            case MAPA:
                // Four fixed map entries come first.
                text.add(app.getString(R.string.qa_map_new));
                commands.add(ActivityMap.COMMAND.MAP_NEW);
                drawables.add(app.getResources().getDrawable(R.drawable.new_map));
                text.add(app.getString(R.string.qa_map_here));
                commands.add(ActivityMap.COMMAND.MAP_HERE);
                drawables.add(app.getResources().getDrawable(R.drawable.maps_current_position));
                text.add(app.getString(R.string.qa_map_share));
                commands.add(ActivityMap.COMMAND.MAP_SHARE);
                drawables.add(app.getResources().getDrawable(R.drawable.zoom_reset));
                text.add(app.getString(R.string.qa_map_goto));
                commands.add(ActivityMap.COMMAND.MAP_GOTO);
                drawables.add(app.getResources().getDrawable(R.drawable.ira));

                // Creator and resume entries appear only for downloadable maps, giving 7 MAPA
                // entries instead of 5. Both use the same icon.
                if (st.downloadable) {
                    text.add(app.getString(R.string.qa_map_creator));
                    commands.add(ActivityMap.COMMAND.MAP_CREATE);
                    drawables.add(app.getResources().getDrawable(R.drawable.map_creator));
                    text.add(app.getString(R.string.resume));
                    commands.add(ActivityMap.COMMAND.MAP_RESUME);
                    drawables.add(app.getResources().getDrawable(R.drawable.map_creator));
                }
                // Reuses the qa_trk_pref label but sends MAPA_PREF.
                text.add(app.getString(R.string.qa_trk_pref));
                commands.add(ActivityMap.COMMAND.MAPA_PREF);
                drawables.add(app.getResources().getDrawable(R.drawable.settings));

                break;
            case WPT:
                text.add(app.getString(R.string.qa_wpt_create));
                commands.add(ActivityMap.COMMAND.WPT_CREATE);
                drawables.add(app.getResources().getDrawable(R.drawable.wpt_create));
                text.add(app.getString(R.string.qa_wpt_photo));
                commands.add(ActivityMap.COMMAND.WPT_CREATE_PHOTO);
                drawables.add(app.getResources().getDrawable(R.drawable.wpt_photo_78));
                // Both waypoint lists can appear together when the track and the route both have
                // waypoints. They differ only in label and command.
                if (st.isWptTrack) {
                    text.add(app.getString(R.string.qa_wpt_list));
                    commands.add(ActivityMap.COMMAND.WPT_LIST);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_display));
                }
                if (st.isWptRuta) {
                    text.add(app.getString(R.string.qa_wpt_rlist));
                    commands.add(ActivityMap.COMMAND.WPT_LIST_RUTA);
                    drawables.add(app.getResources().getDrawable(R.drawable.wpt_display));
                }
                text.add(app.getString(R.string.qa_wpt_geo));
                commands.add(ActivityMap.COMMAND.WPT_SEARCH);
                drawables.add(app.getResources().getDrawable(R.drawable.search));
                text.add(app.getString(R.string.qa_wpt_mng));
                commands.add(ActivityMap.COMMAND.WPT_MNG);
                drawables.add(app.getResources().getDrawable(R.drawable.wpt_list));
                text.add(app.getString(R.string.qa_wpt_geos));
                commands.add(ActivityMap.COMMAND.WPT_CACHES);
                drawables.add(app.getResources().getDrawable(R.drawable.geocache_78));
                // Reuses the qa_trk_pref label but sends WPT_PREF.
                text.add(app.getString(R.string.qa_trk_pref));
                commands.add(ActivityMap.COMMAND.WPT_PREF);
                drawables.add(app.getResources().getDrawable(R.drawable.settings));
                break;
            case TWEAK:
                // Scroll and barometer calibration entries require an active GPS track.
                if (st.tracking) {
                    text.add(app.getString(R.string.qa_twk_scroll));
                    commands.add(ActivityMap.COMMAND.GPS_SCROLL);
                    drawables.add(app.getResources().getDrawable(R.drawable.map_scroll));
                    text.add(app.getString(R.string.pref_gps_pstb));
                    commands.add(ActivityMap.COMMAND.TWK_BAROMETER);
                    drawables.add(app.getResources().getDrawable(R.drawable.boton_calibra_bar));
                }
                text.add(app.getString(R.string.qa_twk_gps));
                commands.add(ActivityMap.COMMAND.TWK_GPS);
                drawables.add(app.getResources().getDrawable(R.drawable.gps_twk));
                // Only for online maps. The lock label depends on st.locked, and both labels send
                // TWK_LOCK. Refresh is added alongside it.
                if (st.onlineMap) {
                    if (st.locked) {
                        text.add(app.getString(R.string.qa_twk_unlock));
                    } else {
                        text.add(app.getString(R.string.qa_twk_lock));
                    }
                    commands.add(ActivityMap.COMMAND.TWK_LOCK);
                    drawables.add(app.getResources().getDrawable(R.drawable.locked_78));
                    text.add(app.getString(R.string.qa_twk_refresh));
                    commands.add(ActivityMap.COMMAND.TWK_REFRESH);
                    drawables.add(app.getResources().getDrawable(R.drawable.calibrar_78));
                }
                // Five fixed entries close the TWEAK menu, including calibration and datum, whose
                // commands are named after other menus.
                text.add(app.getString(R.string.perfiles));
                commands.add(ActivityMap.COMMAND.TWK_PERFIL);
                drawables.add(app.getResources().getDrawable(R.drawable.perfil));
                text.add(app.getString(R.string.qa_tol_cal));
                commands.add(ActivityMap.COMMAND.TOOL_CAL);
                drawables.add(app.getResources().getDrawable(R.drawable.calibrar_78));
                text.add(app.getString(R.string.qa_map_datum));
                commands.add(ActivityMap.COMMAND.MAP_DATUM);
                drawables.add(app.getResources().getDrawable(R.drawable.datum_78));
                text.add(app.getString(R.string.qa_twk_3d));
                commands.add(ActivityMap.COMMAND.TWK_3D);
                drawables.add(app.getResources().getDrawable(R.drawable.tresd_78));
                text.add(app.getString(R.string.qa_twk_night));
                commands.add(ActivityMap.COMMAND.TWK_NIGHT);
                drawables.add(app.getResources().getDrawable(R.drawable.night_78));
                break;
            case TOOLS:
                // The five TOOLS entries are fixed and do not consult st.
                text.add(app.getString(R.string.qa_twk_measure));
                commands.add(ActivityMap.COMMAND.TWK_MEASURE);
                drawables.add(app.getResources().getDrawable(R.drawable.measurement_mode));

                text.add(app.getString(R.string.qa_tol_areas));
                commands.add(ActivityMap.COMMAND.TOOL_AREAS);
                drawables.add(app.getResources().getDrawable(R.drawable.area_78));

                text.add(app.getString(R.string.qa_tol_radar));
                commands.add(ActivityMap.COMMAND.TOOL_RADAR);
                drawables.add(app.getResources().getDrawable(R.drawable.radar));

                text.add(app.getString(R.string.qa_tol_status));
                commands.add(ActivityMap.COMMAND.TOOL_STATUS);
                drawables.add(app.getResources().getDrawable(R.drawable.gps_status));


                text.add(app.getString(R.string.qa_tol_layar));
                commands.add(ActivityMap.COMMAND.TOOL_LAYAR);
                drawables.add(app.getResources().getDrawable(R.drawable.layar_));

                break;
            case ORUX:
                // The four ORUX entries are fixed.
                text.add(app.getString(R.string.qa_orux_main));
                commands.add(ActivityMap.COMMAND.ORUX_MAIN);
                drawables.add(app.getResources().getDrawable(R.drawable.home_78));
                text.add(app.getString(R.string.qa_orux_help));
                commands.add(ActivityMap.COMMAND.ORUX_HELP);
                drawables.add(app.getResources().getDrawable(R.drawable.help_78));

                text.add(app.getString(R.string.qa_orux_tuto));
                commands.add(ActivityMap.COMMAND.ORUX_TUTO);
                drawables.add(app.getResources().getDrawable(R.drawable.tuto_78));

                text.add(app.getString(R.string.qa_orux_acercade));
                commands.add(ActivityMap.COMMAND.ORUX_ACERCADE);
                drawables.add(app.getResources().getDrawable(R.drawable.about_78));
                break;
            case MENU:
                // The three MENU entries are fixed and lead to settings, tweaks and tools.
                text.add(app.getString(R.string.settings));
                commands.add(ActivityMap.COMMAND.MENU_CONF);
                drawables.add(app.getResources().getDrawable(R.drawable.settings));
                text.add(app.getString(R.string.menu_tweaks));
                commands.add(ActivityMap.COMMAND.MENU_TWEAK);
                drawables.add(app.getResources().getDrawable(R.drawable.tweak_78));
                text.add(app.getString(R.string.menu_tools));
                commands.add(ActivityMap.COMMAND.MENU_TOOL);
                drawables.add(app.getResources().getDrawable(R.drawable.measurement_mode));
                break;
        }

        // One size fits all three arrays because every case adds to the three lists together.
        int i = text.size();
        toolKit.textos = new String[i];
        toolKit.command = new ActivityMap.COMMAND[i];
        toolKit.iconos = new Drawable[i];
        // The arrays are pre-sized to the list size, so toArray fills them and returns those same
        // arrays, and the reassignment keeps each field pointing at a full array.
        toolKit.textos = text.toArray(toolKit.textos);
        toolKit.command = commands.toArray(toolKit.command);
        toolKit.iconos = drawables.toArray(toolKit.iconos);
        return toolKit;
    }

    /**
     * Inner non-static class, so instances exist only through a QuickActionBuilder. creaToolKit
     * fills the three fields with arrays of equal length whose index k together describes one menu
     * entry.
     */
    public class ToolKit {
        public String[] textos;
        public ActivityMap.COMMAND[] command;
        public Drawable[] iconos;
    }
}
