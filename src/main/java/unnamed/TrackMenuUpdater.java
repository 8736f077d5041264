/*
 * Recomputes the visibility, titles and icons of the navigation menu's tracks, waypoints, routes,
 * maps and more sub-menus. It reads global settings, build flags, logger services, route and
 * overlay state and the controller's current map into local flags first. Each sub-menu is then
 * looked up by resource id and its items updated, so the menu must already contain every id used.
 * The method only changes menu items and keeps no state of its own.
 */
package unnamed;

import android.view.Menu;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/**
 * Updates the navigation menu items based on current state
 * (track recording, sensors, live services, routes, maps, etc.).
 */
public class TrackMenuUpdater {

    /**
     * Execute the menu update routine.
     */
    public static void updateMenuItems(Menu menu, MapController mapController) {
        // Application-wide singletons are read here, so the application instance must exist before
        // the menu is updated.
        final Aplicacion app = Aplicacion.instance;
        final AppSettings settings = app.settings;
        final boolean showAltIcons = settings.altIcons;
        final TrackLogger trackLogger = TrackLogger.getInstance();
        final boolean trackActive = trackLogger.hasActiveTrack();
        // isPaid hides APRS, AIS, vario, POI search and several community and live-tracking
        // entries.
        final boolean isPaid = (BuildFlags.proBuild || BuildFlags.paidBuild);

        boolean hasAprs = !isPaid && app.services.isEnabled(LoggerConstants.Kind.APRS);
        boolean hasAis = !isPaid && app.services.isEnabled(LoggerConstants.Kind.AIS);
        boolean hasCadence = app.services.isEnabled(LoggerConstants.Kind.CADENCESPEED);
        boolean hasHeartRate = app.services.isEnabled(LoggerConstants.Kind.HEARTLOGGER);
        boolean hasAnt = app.services.isEnabled(LoggerConstants.Kind.ANTLOGGER);
        boolean hasCyclePower = app.services.isEnabled(LoggerConstants.Kind.CYCLE_POWER);
        boolean hasTempeHume = app.services.isEnabled(LoggerConstants.Kind.TEMPE_HUME);
        boolean hasTpms = app.services.isEnabled(LoggerConstants.Kind.TPMS);
        boolean hasBaro = AltitudeProvider.hasBarometer();
        boolean hasVario = !isPaid && app.services.isEnabled(LoggerConstants.Kind.VARIO);
        boolean hasRoute = RouteTracker.getInstance().hasRoute();
        // A current route whose waypoints are null does not count as a recorded route.
        boolean hasRecRoute = RouteTracker.getInstance().getCurrentRoute() != null &&
                RouteTracker.getInstance().getCurrentRoute().getWaypoints() != null;
        boolean hasWptsInTrack = trackLogger.getTrackSessionInstance().getWaypoints() != null;
        boolean hayMapa = mapController.hasMap();
        boolean hayOverlays = OverlayLayerService.getInstance().hasTracks();
        boolean hayOverlaysW = OverlayLayerService.getInstance().hasWaypoints();
        MapSource curMap = mapController.getCurrentMap();
        // The current map is in one of three modes: no map, a MapParams map, or an offline map of
        // any other type; modoMapParams and modoOffline are never both true.
        boolean modoMapParams = hayMapa && (curMap instanceof MapParams);
        boolean puedeReanudar = modoMapParams && ((MapParams) curMap).canResume();
        boolean modoOffline = hayMapa && !(curMap instanceof MapParams);
        // Mapsforge tweaks are offered only for offline maps.
        boolean typeMapsForge = modoOffline && curMap.hasType(MapSource.MapType.MAPSFORGE);
        // curMap is null-checked here; its other uses are guarded by hayMapa instead.
        boolean poiFileEnabled = !isPaid && curMap != null && (curMap.findPoiFile() != null);

        // Sub-menu: action_tracks
        Menu trkSubMenu = menu.findItem(R.id.action_tracks).getSubMenu();

        // The GPS toggle is hidden while logging, and its title and icon follow gpsOn, with
        // showAltIcons picking the alternate drawable set; gpsOn and altIcons both true give
        // botones_gps_onx.
        trkSubMenu.findItem(R.id.nav_start_gps).setVisible(!settings.loggingActive).
                setTitle(settings.gpsOn ? R.string.qa_trk_gps_off : R.string.qa_trk_gps).
                setIcon(settings.gpsOn ? (showAltIcons ? R.drawable.botones_gps_onx : R.drawable.botones_gps_on) :
                        (showAltIcons ? R.drawable.botones_gps_offx : R.drawable.botones_gps_off));

        // The external GPS entry appears only while the built-in GPS is off and external GPS is
        // enabled.
        trkSubMenu.findItem(R.id.btgps).setVisible(!settings.gpsOn && settings.externalGpsEnabled);

        // The record entry doubles as stop while logging is active.
        trkSubMenu.findItem(R.id.nav_start_rec).setTitle(settings.loggingActive ? R.string.qa_trk_stp : R.string.qa_trk_rec).
                setIcon(settings.loggingActive ? (showAltIcons ? R.drawable.botones_tracklogging_stopx : R.drawable.botones_tracklogging_stop) :
                        (showAltIcons ? R.drawable.botones_tracklogging_recx : R.drawable.botones_tracklogging_rec));

        // A track can be deleted only when one exists and recording has stopped.
        trkSubMenu.findItem(R.id.nav_track_del).setVisible(trackActive && !settings.loggingActive);

        trkSubMenu.findItem(R.id.nav_track_stats).setVisible(trackActive);

        // SOS needs a rescue or SOS build plus active logging, and its title switches between
        // start and stop.
        trkSubMenu.findItem(R.id.nav_start_sos).setVisible((BuildFlags.rescueBuild || BuildFlags.sosBuild) && settings.loggingActive).
                setTitle(settings.sosOn ? R.string.qa_sos_stop : R.string.qa_sos_start);

        // Sub-menu: Sensores
        if (hasAis || hasAprs || hasCadence || hasHeartRate || hasAnt || hasCyclePower || hasVario || hasTpms || hasTempeHume) {
            // Reached only when at least one sensor logger is available; each item is shown for
            // its own service, and its title toggles on that sensor's active flag in settings.
            Menu senSubMemu = trkSubMenu.findItem(R.id.nav_sensors).getSubMenu();
            senSubMemu.findItem(R.id.nav_ais).setVisible(hasAis).
                    setTitle(settings.aisOn ? R.string.qa_trk_ais_off : R.string.qa_trk_ais_on);
            senSubMemu.findItem(R.id.nav_aprs).setVisible(hasAprs).
                    setTitle(settings.aprsOn ? R.string.qa_trk_aprs_off : R.string.qa_trk_aprs_on);
            // Vario needs both its logger service and a barometer.
            senSubMemu.findItem(R.id.nav_vario).setVisible(hasVario && hasBaro).
                    setTitle(settings.varioOn ? R.string.qa_trk_vario_off : R.string.qa_trk_vario_on);
            senSubMemu.findItem(R.id.nav_hrm).setVisible(hasHeartRate).
                    setTitle(settings.hrmActive ? R.string.qa_trk_stop_hr : R.string.qa_trk_start_hr);
            senSubMemu.findItem(R.id.ant).setVisible(hasAnt).
                    setTitle(settings.antActive ? R.string.qa_trk_stop_ant : R.string.qa_trk_start_ant);
            senSubMemu.findItem(R.id.nav_csc).setVisible(hasCadence).
                    setTitle(settings.sensorEnabled ? R.string.qa_trk_stop_csc : R.string.qa_trk_start_csc);
            senSubMemu.findItem(R.id.nav_tpms).setVisible(hasTpms).
                    setTitle(settings.tpmsLoggerActive ? R.string.qa_trk_stop_tpms : R.string.qa_trk_start_tpms);
            senSubMemu.findItem(R.id.nav_tempe).setVisible(hasTempeHume).
                    setTitle(settings.tempHumeActive ? R.string.qa_trk_stop_tempe : R.string.qa_trk_start_tempe);
            senSubMemu.findItem(R.id.nav_cycle).setVisible(hasCyclePower).
                    setTitle(settings.serviceActive ? R.string.qa_trk_stop_cycle : R.string.qa_trk_start_cycle);
        } else {
            // With no sensor at all, the whole sensors entry is hidden rather than showing an
            // empty sub-menu.
            trkSubMenu.findItem(R.id.nav_sensors).setVisible(false);
        }

        // Sub-sub-menu : nav_live
        Menu liveSubMenu = trkSubMenu.findItem(R.id.nav_live).
                setVisible(!isPaid && !BuildFlags.restrictedBuild && !BuildFlags.trailsBuild && !BuildFlags.kioskBuild).getSubMenu();
        // The live sub-menu items are updated even when the live entry itself is hidden; each
        // service appears only when configured or switched on.
        liveSubMenu.findItem(R.id.nav_mmt).setVisible(settings.mapMyTracksConfigured);
        liveSubMenu.findItem(R.id.nav_okmap).setVisible(settings.okmapOn);
        liveSubMenu.findItem(R.id.nav_gpsgate).setVisible(settings.gpsgateOn);
        liveSubMenu.findItem(R.id.nav_gpsies_live).setVisible(settings.gpsiesConfigured);

        // Barometer calibration is shown only on devices with a barometer.
        trkSubMenu.findItem(R.id.baro_cal).setVisible(hasBaro);

        // Sub-menu: action_wpts
        Menu wptSubMenu = menu.findItem(R.id.action_wpts).getSubMenu();
        // Waypoint entries follow what data exists: track waypoints, route waypoints, a POI file
        // on the current map and overlay waypoints.
        wptSubMenu.findItem(R.id.nav_wpts_track).setVisible(hasWptsInTrack);
        wptSubMenu.findItem(R.id.nav_wpts_ruta).setVisible(hasRecRoute);
        wptSubMenu.findItem(R.id.button_search_mf).setVisible(poiFileEnabled);
        wptSubMenu.findItem(R.id.button_search_overlay).setVisible(hayOverlaysW);
        // Geocaching is hidden in restricted, paid, trails and kiosk builds.
        wptSubMenu.findItem(R.id.nav_caches).setVisible(!BuildFlags.restrictedBuild && !BuildFlags.paidBuild && !BuildFlags.trailsBuild && !BuildFlags.kioskBuild);

        // Sub-menu: action_routes
        Menu rutSubMenu = menu.findItem(R.id.action_routes).getSubMenu();
        // Deletion works with either a loaded route or a route with waypoints, but statistics need
        // a loaded route.
        rutSubMenu.findItem(R.id.nav_route_del).setVisible(hasRoute || hasRecRoute);
        rutSubMenu.findItem(R.id.nav_route_stats).setVisible(hasRoute);
        Menu rutToolMenu = rutSubMenu.findItem(R.id.nav_track_tools).getSubMenu();
        // This search tool is always visible, whatever the state.
        rutToolMenu.findItem(R.id.nav_search_oruxx).setVisible(true);
        rutToolMenu.findItem(R.id.button_routeMeasure).setVisible(hasRoute);
        // The navigation options entry is hidden entirely when there is neither a route nor an
        // active track.
        if (!hasRoute && !trackActive) {
            rutSubMenu.findItem(R.id.nav_nav_opts).setVisible(false);
        } else {
            Menu navOptMenu = rutSubMenu.findItem(R.id.nav_nav_opts).getSubMenu();
            // Following, waypoint navigation and geocaching exclude one another, because each item
            // hides while another mode runs; with wptNavActive true, follow is hidden and next and
            // previous appear.
            navOptMenu.findItem(R.id.nav_rut_foll).setVisible(hasRoute && !settings.wptNavActive && !settings.geocachingActive).
                    setTitle(settings.trackingActive ? R.string.qa_rut_stop_follow : R.string.qa_rut_foll);
            navOptMenu.findItem(R.id.nav_rut_nav).setVisible(hasRecRoute && !settings.trackingActive && !settings.geocachingActive).
                    setTitle(settings.wptNavActive ? R.string.qa_rut_stop_wptnav : R.string.qa_rut_nav);
            navOptMenu.findItem(R.id.nav_rut_next).setVisible(hasRoute && settings.wptNavActive);
            navOptMenu.findItem(R.id.nav_rut_prev).setVisible(hasRoute && settings.wptNavActive);
            navOptMenu.findItem(R.id.nav_rut_stop_caching).setVisible(hasRoute && settings.geocachingActive);
            // The off-route alarm is offered only while following, and the waypoint alarm while
            // any of the three modes runs.
            navOptMenu.findItem(R.id.nav_rut_ralarm).setVisible(hasRoute && settings.trackingActive).
                    setTitle(settings.distanceAlarmActive ? R.string.qa_rut_ralarm_off : R.string.qa_rut_ralarm);
            navOptMenu.findItem(R.id.nav_rut_walarm).setVisible(hasRecRoute && (settings.trackingActive || settings.wptNavActive || settings.geocachingActive)).
                    setTitle(settings.wptAlarmActive ? R.string.qa_rut_walarm_off : R.string.qa_rut_walarm);
            navOptMenu.findItem(R.id.nav_rut_inv).setVisible(hasRoute);
            // Reverting acts on the active track, so it depends on trackActive rather than
            // hasRoute.
            navOptMenu.findItem(R.id.nav_track_revert).setVisible(trackActive);
        }

        // Sub-menu: action_maps
        Menu mapSubMenu = menu.findItem(R.id.action_maps).getSubMenu();
        // Trails builds hide most map entries and show the lifetime trails layer instead.
        mapSubMenu.findItem(R.id.button_mapas_curr).setVisible(!BuildFlags.trailsBuild);
        Menu capaSubMenu = mapSubMenu.findItem(R.id.nav_capas).getSubMenu();
        capaSubMenu.findItem(R.id.nav_lifetime_trails).setVisible(BuildFlags.trailsBuild);
        capaSubMenu.findItem(R.id.nav_overlay_remove).setVisible(hayOverlays);
        capaSubMenu.findItem(R.id.nav_overlay_tweak).setVisible(hayOverlays && !BuildFlags.trailsBuild);
        // Layer download needs a build that is not trails, restricted, pro, paid or kiosk.
        capaSubMenu.findItem(R.id.nav_down_layer).setVisible(!BuildFlags.trailsBuild && !BuildFlags.restrictedBuild && !isPaid && !BuildFlags.paidBuild && !BuildFlags.kioskBuild);
        capaSubMenu.findItem(R.id.nav_add_shadows).setVisible(!BuildFlags.trailsBuild);
        capaSubMenu.findItem(R.id.nav_add_grid).setVisible(!BuildFlags.trailsBuild);
        capaSubMenu.findItem(R.id.nav_add_grid_utm).setVisible(!BuildFlags.trailsBuild);

        Menu mapTools = mapSubMenu.findItem(R.id.nav_map_tools).getSubMenu();
        // Map creator and resume apply only to MapParams maps, and resume also needs canResume.
        mapTools.findItem(R.id.button_mapcreator).setVisible(modoMapParams);
        mapTools.findItem(R.id.nav_resume).setVisible(puedeReanudar);

        Menu mapTwk = mapSubMenu.findItem(R.id.nav_map_tweaks).getSubMenu();
        mapTwk.findItem(R.id.mapsforge_tema).setVisible(typeMapsForge);
        mapTwk.findItem(R.id.mapsforge_estilo).setVisible(typeMapsForge);
        mapTwk.findItem(R.id.mapsforge_lang).setVisible(typeMapsForge);
        // Refresh needs a loaded map that reports itself as online.
        mapTwk.findItem(R.id.nav_twk_refresh).setVisible(hayMapa && curMap.isOnline());
        // The title reads unlock while MapParams is not in online mode, and lock otherwise.
        mapTwk.findItem(R.id.nav_twk_lock).setVisible(modoMapParams).
                setTitle(!MapParams.isOnlineMode() ? R.string.qa_twk_unlock : R.string.qa_twk_lock);

        // Sub-menu: action_more
        Menu otherSubMenu = menu.findItem(R.id.action_more).getSubMenu();
        // The user account entry is hidden on paid, trails, restricted and kiosk builds.
        otherSubMenu.findItem(R.id.nav_user).setVisible(!isPaid && !BuildFlags.trailsBuild && !BuildFlags.restrictedBuild && !BuildFlags.kioskBuild);
        otherSubMenu.findItem(R.id.nav_help).setVisible(!BuildFlags.trailsBuild);
        // The same builds hide donation, and map store builds relabel it as buying maps.
        otherSubMenu.findItem(R.id.nav_donate).setVisible(!isPaid && !BuildFlags.trailsBuild && !BuildFlags.kioskBuild && !BuildFlags.restrictedBuild).
                setTitle(BuildFlags.mapStoreBuild ? R.string.pur_maps : R.string.donate2);

    }
}
