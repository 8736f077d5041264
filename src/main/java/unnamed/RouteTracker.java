/*
 * Keeps the loaded routes and the active navigation mode, and turns navigation updates into
 * dashboard cell text. Position data arrives through updateFromLocation, updateTrackPosition and
 * updateNavState, which store the values and then call the apply methods; each formats one cell
 * and pushes it to infoCache only when the cell is visible. The routes list is rebuilt as a new
 * list on every change, and each change asks routeRenderer to rebuild its paths and posts
 * RenderDoneEvent. Starting a mode stops the previous navigator and installs a new one in
 * navState. saveState writes a Bundle, and restoreState replays it on the UI thread through
 * restoreRouteState.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton holding the loaded routes, the active route and one of three navigation modes: route
 * tracking, waypoint navigation or geocaching. It also writes derived values into dashboard cells.
 * Each mode flag is copied into app.settings, and the whole state is saved under
 * "ESTADO_RutaTracker".
 */
public class RouteTracker extends AbstractLogger {
    /**
     * Created lazily by getInstance.
     */
    public static RouteTracker instance;
    /**
     * The navigator for the active mode, replaced on each mode start and stopped when navigation
     * ends. Alarm and waypoint changes are forwarded to it when it is non-null.
     */
    public NavigationCallbacks navState;
    public Track currentRoute;
    public Waypoint3 currentWpt;
    /**
     * True once the kilometre-marker track in defaultRoute has been built for the current route.
     * finish sets it, clearCurrentRoute clears it, and PathTask receives it as flag.
     */
    public boolean routeReady;
    /**
     * -1 means no track position yet; set by updateTrackPosition and reset when tracking starts or
     * stops.
     */
    public int previousIndex;
    public int currentIndex;
    public int wptNavIndex;
    public boolean tracking;
    public boolean wptNav;
    public boolean geocaching;
    public boolean distanceAlarm;
    public boolean wptAlarm;
    public double distanceTravelled;
    /**
     * Added to distanceTravelled for the final-distance, final-glide and last-waypoint speech
     * values.
     */
    public double distanceBeforeWpt;
    public double distanceToWpt;
    /**
     * Seconds; the ETA, ETE and speech code multiply by 1000 to get milliseconds.
     */
    public long timeLeft;
    public long timeLeftWpt;
    public int heading;
    /**
     * Set to the last waypoint's altitude in startWptNav and subtracted from the current altitude
     * in applyFinezaFinalField.
     */
    public double routeStartDistance;
    /**
     * Seconds; a negative value is shown with a leading minus in the RETRASO cell.
     */
    public long timeElapsed;
    public double porcentaje;
    public double speed;
    public boolean showPartner;
    public boolean trackFlag;
    public boolean alarmWptNav;
    public boolean alarmRoute;
    public boolean appPendientes;
    public SlopeColorizer.PathSet routeOverlayData;
    public final DashboardModel.DashboardCell etaField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ETA);
    public final DashboardModel.DashboardCell eteField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ETE);
    public final DashboardModel.DashboardCell vmgField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.VMG);
    public final DashboardModel.DashboardCell xteField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.XTE);
    public final DashboardModel.DashboardCell retrasoField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RETRASO);
    public final DashboardModel.DashboardCell wptField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.WPT);
    public final DashboardModel.DashboardCell porcentajeField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PORCENTAJE_RUTA);
    public final DashboardModel.DashboardCell eteFinalField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ETE_FINAL);
    public final DashboardModel.DashboardCell etaFinalField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ETA_FINAL);
    public final DashboardModel.DashboardCell rutaField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUTA);
    public final DashboardModel.DashboardCell distanciaDestinoField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DISTANCIA_DESTINO);
    public final DashboardModel.DashboardCell distanciaFinalWptsField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DISTANCIA_FINAL_WPTS);
    public final DashboardModel.DashboardCell rumboNorteField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUMBO_DESTINONORTEVERDADERO);
    public final DashboardModel.DashboardCell rumboMagField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUMBO_DESTINOMAGNETICO);
    public final DashboardModel.DashboardCell finezaFinalField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.FINEZA_FINAL);
    public final DashboardModel.DashboardCell finezaSiguienteField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.FINEZA_SIGUIENTE);
    /**
     * Pads bearings to three digits, so 7 becomes 007.
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("000");
    public final DashboardModel infoCache = Aplicacion.instance.prefsHelper;
    /**
     * Marker for the partner position. updateTrackPosition moves it, and draw shows it during
     * tracking.
     */
    public final Waypoint3 emptyWpt = new Waypoint3(null, 0, 0, 0.0, 0.0, 0.0F, null, 45, "", "");
    public DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * Never changed in place here; every change assigns a new list, so a PathTask iterating the
     * old list is not disturbed.
     */
    public ArrayList<Track> routes = new ArrayList<>();
    /**
     * The kilometre-marker track. clearCurrentRoute replaces it with an empty Track until PathTask
     * builds a new one.
     */
    public Track defaultRoute = new Track();
    /**
     * Created during field initialisation, before the constructor runs loadPreferences.
     */
    public MapOverlay2 routeRenderer = new RouteOverlay(this);

    public RouteTracker() {
        loadPreferences();
    }

    /**
     * Double-checked locking, so concurrent first callers share one instance.
     */
    public static RouteTracker getInstance() {
        if (instance == null) {
            synchronized (RouteTracker.class) {
                if (instance == null) {
                    instance = new RouteTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the UI thread with saved state. addRoutes makes the last restored route current,
     * then the saved mode is restarted. For waypoint navigation or geocaching, a saved index
     * outside the waypoint list (such as the default -1) skips the restart. The state is then
     * PAUSED, saved again and published.
     */
    private void restoreRouteState(List<Track> rutas, boolean tracking, boolean nav, int currNavI, boolean geoc, boolean aviAleja, boolean aviWpt) {
        addRoutes(rutas);
        if (tracking) {
            startTracking();
        } else if (nav) {
            if (currNavI >= 0 && currNavI < currentRoute.getWaypoints().size()) {
                Track route = currentRoute;
                startWptNav(route, route.getWaypoints().get(currNavI));
            }
        } else if (geoc && currNavI >= 0 && currNavI < currentRoute.getWaypoints().size()) {
            startGeocaching(currentRoute.getWaypoints().get(currNavI));
        }
        // solo configurar avisador de alejamiento si estoy en navegacion
        if (!this.tracking && !wptNav || !aviAleja) {
            disableDistanceAlarm();
        } else {
            enableDistanceAlarm();
        }
        // solo configurar avisador de wpts si estoy en navegacion
        if (!this.tracking && !wptNav || !aviWpt) {
            disableWptAlarm();
        } else {
            enableWptAlarm();
        }
        app.services.register(this);
        state = LoggerConstants.State.PAUSED;
        saveState();
        publishState();
    }

    /**
     * Splits the value into an integer part and two truncated fraction digits after the configured
     * separator. For example, 3.456 with '.' gives 3 and .45. Math.abs keeps the digits unsigned
     * for negative values.
     */
    public final void applyXteField() {
        if (wptNav && infoCache.isVisible(xteField.type)) {
            final double valor = distanceToWpt * app.settings.distanceFactor;
            final int entero = (int) valor;
            String xteMain = String.valueOf(entero);
            String xteSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) Math.abs((valor - entero) * 100.0));
            xteField.value = xteMain;
            xteField.decimals = xteSup;
            infoCache.update(xteField);
        } else {
            // Hidden or inactive cells get placeholder text but are not pushed to infoCache.
            xteField.value = "---";
            xteField.decimals = ".00";
        }
    }

    /**
     * The flag is mirrored into settings so other code can read it, and forwarded to the running
     * navigator.
     */
    public void enableDistanceAlarm() {
        distanceAlarm = true;
        app.settings.distanceAlarmActive = true;
        if (navState != null)
            navState.enableDistanceAlarm();
    }

    /**
     * The waypoint is projected at once when the renderer has a projection, so it has screen
     * coordinates before the next path rebuild. A new Track is created if there is no current
     * route. setCurrentRoute then moves that route to the end of routes and triggers a rebuild.
     */
    public void addWaypoint(Waypoint3 wpt) {
        Projection2 proyeccion = routeRenderer.projection;
        if (proyeccion != null)
            wpt.project(proyeccion, new int[2]);
        if (currentRoute == null)
            currentRoute = new Track();
        Track route = currentRoute;
        wpt.track = route;
        wpt.trackId = route.dbId;
        route.addWaypoint(wpt);
        setCurrentRoute(currentRoute);
        if (navState != null)
            navState.onWaypointsChanged();
    }

    public void enableWptAlarm() {
        wptAlarm = true;
        app.settings.wptAlarmActive = true;
        if (navState != null)
            navState.enableWptAlarm();
    }

    /**
     * The waypoint list is cloned and extended, not changed in place, then set back on the route.
     * The returned old size is the index of the first added waypoint: with 3 existing and 2 added,
     * it returns 3 and the new ones sit at 3 and 4.
     */
    public int addWaypoints(List<Waypoint3> list) {
        if (currentRoute == null)
            currentRoute = new Track();
        for (Waypoint3 wpt : list)
            wpt.track = currentRoute;
        ArrayList<Waypoint3> clone = (ArrayList<Waypoint3>) currentRoute.getWaypoints().clone();
        int oldSize = clone.size();
        clone.addAll(list);
        currentRoute.setWaypoints(clone);
        setCurrentRoute(currentRoute);
        if (navState != null)
            navState.onWaypointsChanged();
        return oldSize;
    }

    /**
     * Stops any running navigator before installing the geocache navigator. The waypoint alarm is
     * turned on when its preference is set.
     */
    public void startGeocaching(Waypoint3 wpt) {
        currentWpt = wpt;
        geocaching = true;
        app.settings.geocachingActive = true;
        if (navState != null)
            navState.stop();
        GeocacheNavigator navigator = new GeocacheNavigator();
        navState = navigator;
        navigator.setTarget(currentWpt);
        if (alarmWptNav) enableWptAlarm();
        app.initNotifier.post(new FnVisitorAdapter(currentWpt));
        app.initNotifier.post(new StateEvent(this));
        updateWptNameDisplay();
    }

    /**
     * "0" clears every route but reloads the current one; "2" clears all; other values are
     * ignored. The current route is copied first because clearRoutes sets it to null when not
     * navigating.
     */
    public void onOptionSelected(String s) {
        switch (s) {
            case "0":
                Track currRoute = currentRoute;
                clearRoutes();
                if (currRoute != null)
                    setCurrentRoute(currRoute);
                break;
            case "2":
                clearRoutes();
                break;
        }
    }

    /**
     * Requires a current route. Track indices are reset to -1 after the navigator starts so the
     * first update sets them.
     */
    public void startTracking() {
        if (currentRoute == null) return;
        tracking = true;
        app.settings.trackingActive = true;
        if (navState != null)
            navState.stop();
        RouteNavigator navigator = new RouteNavigator();
        navState = navigator;
        navigator.start(currentRoute);
        if (alarmWptNav) enableWptAlarm();
        if (alarmRoute) enableDistanceAlarm();
        app.initNotifier.post(new RouteEvent());
        previousIndex = -1;
        currentIndex = -1;
        app.initNotifier.post(new StateEvent(this));
    }

    /**
     * Refuses while any mode is active, which is why goToWpt calls stopNavigation first. wptNav is
     * set before setCurrentRoute, so that call only reorders routes and leaves currentRoute
     * unchanged. The track must have at least one waypoint, because the last one's altitude is
     * read.
     */
    public void startWptNav(Track track, Waypoint3 wpt) {
        if (wptNav || tracking || geocaching) return;
        wptNav = true;
        app.settings.wptNavActive = true;
        currentWpt = wpt;
        setCurrentRoute(track);
        if (navState != null)
            navState.stop();
        NavigationTracker navigator = new NavigationTracker();
        navState = navigator;
        navigator.start(track, currentWpt);
        app.initNotifier.post(new FnVisitorAdapter(currentWpt));
        final ArrayList<Waypoint3> lista = track.getWaypoints();
        routeStartDistance = lista.get(lista.size() - 1).altitude;
        if (alarmWptNav) enableWptAlarm();
        app.initNotifier.post(new StateEvent(this));
        updateWptNameDisplay();
    }

    public void disableDistanceAlarm() {
        distanceAlarm = false;
        app.settings.distanceAlarmActive = false;
        if (navState != null)
            navState.disableDistanceAlarm();
    }

    public void disableWptAlarm() {
        wptAlarm = false;
        app.settings.wptAlarmActive = false;
        if (navState != null)
            navState.disableWptAlarm();
    }

    /**
     * Clears all three mode flags in the tracker and in settings, zeroes the navigation values,
     * sets indices to -1 and drops the current waypoint and both alarms. currentRoute and routes
     * are kept.
     */
    public void stopNavigation() {
        if (navState != null)
            navState.stop();
        tracking = false;
        wptNav = false;
        geocaching = false;
        AppSettings settings = app.settings;
        settings.trackingActive = false;
        settings.wptNavActive = false;
        settings.geocachingActive = false;
        distanceTravelled = 0.0;
        timeLeft = 0L;
        distanceBeforeWpt = 0.0;
        timeLeftWpt = 0L;
        heading = 0;
        timeElapsed = 0L;
        porcentaje = 0.0;
        speed = 0.0;
        distanceToWpt = 0.0;
        previousIndex = -1;
        currentIndex = -1;
        wptNavIndex = -1;
        currentWpt = null;
        disableDistanceAlarm();
        disableWptAlarm();
        app.initNotifier.post(new RouteEvent());
        app.initNotifier.post(new StateEvent(this));
    }

    /**
     * Looks first in routes whose dbId matches trackId, then in the current route whose trackId is
     * not checked. Returns null when neither holds the waypoint id.
     */
    public Waypoint3 findWaypoint(long wptId, long trackId) {
        for (Track route : routes) {
            if (route.dbId == trackId) {
                for (Waypoint3 wpt : route.getWaypoints()) {
                    if (wpt.dbId == wptId)
                        return wpt;
                }
            }
        }
        Track route = currentRoute;
        if (route != null) {
            for (Waypoint3 wpt : route.getWaypoints()) {
                if (wpt.dbId == wptId)
                    return wpt;
            }
        }
        return null;
    }

    /**
     * Returns the first loaded route with that id, or null.
     */
    public Track findRoute(long routeId) {
        for (Track route : routes)
            if (route.dbId == routeId)
                return route;
        return null;
    }

    /**
     * Also drops the cached slope paths and marker track of the current route.
     */
    public final void resetWaypointIndices() {
        previousIndex = -1;
        currentIndex = -1;
        clearCurrentRoute();
    }

    public void refreshNavigation() {
        if (wptNav) {
            if (navState instanceof NavigationTracker)
                navState.onWaypointsChanged();
        }
        updateWptNameDisplay();
    }

    /**
     * Refreshes only the cells that depend on distance, heading and time left.
     */
    public void updateNavState(double distanceTravelled, long timeLeft, int heading) {
        this.distanceTravelled = distanceTravelled;
        this.timeLeft = timeLeft;
        this.heading = heading;
        applyDistTarget();
        applyBearingField();
        applyEteField();
        applyEtaField();
        applyFinezaFinalField();
        applyGradeField();
    }

    @Override
    public void loadPreferences() {
        SharedPreferences mSharedPrefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        showPartner = mSharedPrefs.getBoolean("show_partner", true);
        appPendientes = mSharedPrefs.getBoolean("app_pendientes", true);
        boolean zonaHoraria = mSharedPrefs.getBoolean("units_hora", false);
        boolean Horas24 = mSharedPrefs.getBoolean("units_hora_24", false);
        int utc = Integer.parseInt(mSharedPrefs.getString("units_utc", "0"));

        // The ETA cells take the first five characters of this format as the main value.
        timeFormat = new SimpleDateFormat(Horas24 ? "HH:mm:ss" : "hh:mm:ss", Locale.getDefault());

        if (zonaHoraria) {
            String[] ids = TimeZone.getAvailableIDs(utc * 3600000);
            if (ids != null && ids.length > 0)
                timeFormat.setTimeZone(TimeZone.getTimeZone(ids[0]));
            else
                timeFormat.setTimeZone(TimeZone.getDefault());
        } else
            timeFormat.setTimeZone(TimeZone.getDefault());

        alarmWptNav = mSharedPrefs.getBoolean("alarm_wptnav", true);
        alarmRoute = mSharedPrefs.getBoolean("alarm_ruta", true);
        trackFlag = mSharedPrefs.getBoolean("track_bandera", true);
        AppSettings settings = app.settings;
        rumboNorteField.unit = rumboMagField.unit = settings.unitsBearing;
        finezaFinalField.unit = finezaSiguienteField.unit = settings.unitsSlope;
        porcentajeField.unit = " %";
        retrasoField.unit = " h:m";
        vmgField.unit = settings.speedUnitLabel;
        eteField.unit = " h:m:s";
        etaField.unit = " t";
        eteFinalField.unit = " h:m:s";
        etaFinalField.unit = " t";
        distanciaDestinoField.unit = distanciaFinalWptsField.unit = xteField.unit = settings.distanceUnitLabel;

        if (navState != null)
            navState.onPreferencesChanged();
    }

    /**
     * Ignored unless the given track is the current route, by reference. The partner marker is
     * moved to lat, lon and reprojected so draw shows it at the new spot.
     */
    public void updateTrackPosition(Track jp, double lat, double lon, double distanceTravelled, double porcentaje, long timeElapsed, long timeLeft, int previous, int current) {
        if (currentRoute == jp) {
            currentIndex = current;
            previousIndex = previous;
            GeoPoint partner = emptyWpt;
            partner.longitude = lon;
            partner.latitude = lat;
            this.distanceTravelled = distanceTravelled;
            this.porcentaje = porcentaje;
            this.timeElapsed = timeElapsed;
            this.timeLeft = timeLeft;

            Projection2 proyeccion = routeRenderer.projection;
            if (proyeccion != null) {
                emptyWpt.project(proyeccion, new int[2]);
            }

            applyPorcentajeField();
            applyRetrasoField();
            applyDistTarget();
            applyBearingField();
            applyEteField();
            applyEtaField();
        }
    }

    @Override
    public void announceTts() {
        if (tracking || wptNav || geocaching) {
            if (app.settings.notificationPrefs.speakDistanceTarget) {
                double dist = distanceTravelled * app.settings.distanceFactor;
                int entero = (int) dist;
                String distMain = String.valueOf(entero);
                String distSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) ((dist - entero) * 100.0));
                String dist2say = distMain + distSup;
                dist2say = String.format(app.getString(R.string.tts_dist_target), dist2say) + app.settings.distanceUnitLabel;
                tts.speak(dist2say, 1);
            }
            if (app.settings.notificationPrefs.speakEte) {
                long ete = System.currentTimeMillis() + timeLeft * 1000L;
                String ete_txt = timeFormat.format(new Date(ete));
                ete_txt = String.format(app.getString(R.string.tts_ete), ete_txt);
                tts.speak(ete_txt, 1);
            }
            if (app.settings.notificationPrefs.speakEta) {
                String eta = TimeFormat.formatForSpeech(timeLeft * 1000L);
                eta = String.format(app.getString(R.string.tts_eta), eta);
                tts.speak(eta, 1);
            }
        }

        // The distance to the last waypoint adds distanceBeforeWpt to distanceTravelled.
        if (wptNav && app.settings.notificationPrefs.speakDistanceLastWpt) {
            double dist = (distanceBeforeWpt + distanceTravelled) * app.settings.distanceFactor;
            int entero = (int) dist;
            String distMain = String.valueOf(entero);
            String distSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) ((dist - entero) * 100.0));
            String disttxt = distMain + distSup;
            disttxt = String.format(app.getString(R.string.tts_dist_lastWpt), disttxt) + app.settings.distanceUnitLabel;
            tts.speak(disttxt, 1);
        }
    }

    /**
     * Accepted only during waypoint navigation; otherwise the call is ignored.
     */
    public void placeMarkWpt(Waypoint3 wpt, int currentWptIndex) {
        if (wptNav) {
            currentWpt = wpt;
            wptNavIndex = currentWptIndex;
            updateWptNameDisplay();
        }
    }

    @Override
    public void onResume() {
        routeRenderer.setPintate(true);
        state = LoggerConstants.State.STARTED;
    }

    public void updateFromLocation(double distanceToWpt, double distanceTravelled, long timeLeft, long timeLeftWpt, int heading, double speed) {
        this.distanceToWpt = distanceToWpt;
        this.distanceTravelled = distanceTravelled;
        this.timeLeft = timeLeft;
        this.timeLeftWpt = timeLeftWpt;
        this.heading = heading;
        this.speed = speed;
        updateVmgField();
        applyFinezaFinalField();
        applyGradeField();
        applyDistTarget();
        applyBearingField();
        applyEteField();
        applyEtaField();
        applyEtaFinal();
        applyEteFinal();
        applyDistFinal();
        applyXteField();
    }

    public void advanceNavigation() {
        if (wptNav) {
            if (navState instanceof NavigationTracker)
                ((NavigationTracker) navState).scheduleNext();
        }
        updateWptNameDisplay();
    }

    @Override
    public synchronized void saveState() {
        if (state != LoggerConstants.State.CREATED) {
            final Bundle guardar = new Bundle();
            Track route = currentRoute;
            if (route != null) {
                RouteBundleUtils.saveRoute(guardar, route, routes);
                guardar.putBoolean("tracking", tracking);
                guardar.putBoolean("wptNav", wptNav);
                guardar.putInt("currWptNav", wptNavIndex);
                guardar.putBoolean("geocaching", geocaching);
                guardar.putBoolean("avisadorAlejamiento", distanceAlarm);
                guardar.putBoolean("avisadorWpt", wptAlarm);
            } else
                StateStore.remove("ESTADO_RutaTracker");
            StateStore.put(guardar, "ESTADO_RutaTracker");
        } else {
            StateStore.remove("ESTADO_RutaTracker");
        }
    }

    /**
     * Leaves only the active route, while navigating, so navigation keeps its route. With an empty
     * list, onTileLoaded clears the overlay paths.
     */
    public void clearRoutes() {
        // borrar todas
        ArrayList<Track> nuevaRuta = new ArrayList<>();
        // excepto si estoy navegando
        if (!wptNav && !tracking && !geocaching)
            currentRoute = null;
        else
            nuevaRuta.add(currentRoute);
        routes = nuevaRuta;
        clearCurrentRoute();
        routeRenderer.onTileLoaded(null, -1);
        app.initNotifier.post(new RenderDoneEvent());
    }

    @Override
    public void onPause() {
        routeRenderer.setPintate(false);
        state = LoggerConstants.State.PAUSED;
        saveState();
    }

    /**
     * Returns false and changes nothing only when a mode is active and jp is the active route.
     * When the active route is removed, the last remaining route becomes active without adding
     * start and end waypoints; if none remain, currentRoute becomes null.
     */
    public boolean removeRoute(Track jp) {
        // si estoy navegando y ruta activa == jp no borro
        if (!tracking && !wptNav && !geocaching || currentRoute != jp) {
            // borrar de las cargadas
            ArrayList<Track> aBorrar = new ArrayList<>(routes);
            aBorrar.remove(jp);
            // actualizar las cargadas
            routes = aBorrar;
            // si estaba como activa
            if (jp == currentRoute) {
                clearCurrentRoute();
                // si hay rutas tomar la ultima para activas
                if (routes.size() > 0) {
                    Track ultima = routes.get(routes.size() - 1);
                    resetWaypointIndices();
                    currentRoute = ultima;
                }
                // si no queda ninguna ponerla a null
                else currentRoute = null;
            }
            routeRenderer.onTileLoaded(null, -1);
            app.initNotifier.post(new RenderDoneEvent());
            return true;
        }
        return false;
    }

    @Override
    public synchronized void restoreState(boolean empty) {
        // si se usa para reiniciar la app borrar y continuar
        if (empty) {
            StateStore.remove("ESTADO_RutaTracker");
            return;
        }

        loadPreferences();

        Bundle logger = StateStore.get("ESTADO_RutaTracker", null);
        if (logger != null) {
            final List<Track> rutas = RouteBundleUtils.restoreRoute(logger);
            if (rutas.size() > 0) {
                final boolean tracking = logger.getBoolean("tracking", false);
                final boolean nav = logger.getBoolean("wptNav", false);
                final int currNavI = logger.getInt("currWptNav", -1);
                final boolean aviAleja = logger.getBoolean("avisadorAlejamiento", false);
                final boolean aviWpt = logger.getBoolean("avisadorWpt", false);
                final boolean geoc = logger.getBoolean("geocaching", false);
                // pasar a tratamiento por ui
                state = LoggerConstants.State.STARTING;
                app.runOnUiThread(
                        () -> restoreRouteState(rutas, tracking, nav, currNavI, geoc, aviAleja, aviWpt)
                );
            }
        }
    }

    /**
     * With these cleared, the next PathTask builds slope paths from scratch and creates a new
     * marker track.
     */
    public final void clearCurrentRoute() {
        routeOverlayData = null;
        defaultRoute = new Track();
        routeReady = false;
    }

    /**
     * Allowed only when neither tracking nor waypoint navigation is running. The route is reset
     * and its overlay is rebuilt.
     */
    public void resetRoute() {
        Track route = currentRoute;
        if (route == null)
            return;
        if (!tracking && !wptNav) {
            route.reset();
            clearCurrentRoute();
            resetWaypointIndices();
            routeRenderer.onTileLoaded(null, -1);
        }
    }

    /**
     * Formats timeElapsed as signed hours and minutes with seconds in the decimals. For example,
     * -3725 gives 1 hour, 125 seconds left, 2 minutes and 5 seconds, shown as -01:02 and :05.
     */
    public final void applyRetrasoField() {
        if (tracking && infoCache.isVisible(retrasoField.type)) {
            final long absSegundos = Math.abs(timeElapsed);
            final long horasT = absSegundos / 3600L;
            final long restoSegundos = absSegundos - 3600L * horasT;
            final long minutosT = restoSegundos / 60L;
            String horas = String.format(Locale.US, "%s%02d:%02d", timeElapsed < 0L ? "-" : "", horasT, minutosT);
            String minutos = String.format(Locale.US, ":%02d", restoSegundos - minutosT * 60L);
            retrasoField.value = horas;
            retrasoField.decimals = minutos;
            infoCache.update(retrasoField);
        } else {
            retrasoField.value = "---";
            retrasoField.decimals = ".00";
        }
    }

    /**
     * Shown in any of the three modes. The travelled distance is scaled by distanceFactor and
     * split like the XTE cell, so 1.2345 shows as 1 and .23.
     */
    public final void applyDistTarget() {
        if (!wptNav && !geocaching && !tracking || !infoCache.isVisible(distanciaDestinoField.type)) {
            distanciaDestinoField.value = "---";
            distanciaDestinoField.decimals = ".00";
        } else {
            final double valor = distanceTravelled * app.settings.distanceFactor;
            final int entero = (int) valor;
            String distanciaMain = String.valueOf(entero);
            String distanciaSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) ((valor - entero) * 100.0));
            distanciaDestinoField.value = distanciaMain;
            distanciaDestinoField.decimals = distanciaSup;
            infoCache.update(distanciaDestinoField);
        }
    }

    @Override
    public void start(Object... args) {
        super.start(args);
        routeRenderer.setPintate(true);
        saveState();
    }

    /**
     * Like applyDistTarget, but it adds distanceBeforeWpt and is shown only in waypoint
     * navigation.
     */
    public final void applyDistFinal() {
        if (wptNav && infoCache.isVisible(distanciaFinalWptsField.type)) {
            final double valor = (distanceBeforeWpt + distanceTravelled) * app.settings.distanceFactor;
            final int entero = (int) valor;
            String distanciaMain = String.valueOf(entero);
            String distanciaSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) ((valor - entero) * 100.0));
            distanciaFinalWptsField.value = distanciaMain;
            distanciaFinalWptsField.decimals = distanciaSup;
            infoCache.update(distanciaFinalWptsField);
        } else {
            distanciaFinalWptsField.value = "---";
            distanciaFinalWptsField.decimals = ".00";
        }
    }

    /**
     * Arrival is now plus timeLeft seconds, formatted with timeFormat and split after five
     * characters, so 14:07:33 shows as 14:07 and :33. An arrival one or more days ahead gets a
     * prefix such as 1+. A failed day count is ignored and leaves days at 0.
     */
    public final void applyEtaField() {
        if (!wptNav && !geocaching && !tracking || timeLeft <= 0L || !infoCache.isVisible(etaField.type)) {
            etaField.value = "---";
            etaField.decimals = ".00";
        } else {
            final long arrivalTime = System.currentTimeMillis() + timeLeft * 1000L;
            final String horario = timeFormat.format(new Date(arrivalTime));
            int days = 0;
            try {
                days = DaysValue.daysBetween(new org.joda.time.DateTime(), new org.joda.time.DateTime(arrivalTime)).getDays();
            } catch (Exception e) {
            }
            String etaMain = (days > 0 ? days + "+" : "") + horario.substring(0, 5);
            String etaSup = horario.substring(5);
            etaField.value = etaMain;
            etaField.decimals = etaSup;
            infoCache.update(etaField);
        }
    }

    /**
     * Same as applyEtaField, but for the final waypoint, using timeLeftWpt and only in waypoint
     * navigation.
     */
    public final void applyEtaFinal() {
        if (wptNav && timeLeftWpt > 0L && infoCache.isVisible(etaFinalField.type)) {
            final long arrivalTime = System.currentTimeMillis() + timeLeftWpt * 1000L;
            final String arrivalClock = timeFormat.format(new Date(arrivalTime));
            int days = 0;
            try {
                days = DaysValue.daysBetween(new org.joda.time.DateTime(), new org.joda.time.DateTime(arrivalTime)).getDays();
            } catch (Exception e) {
            }
            String etaMain = (days > 0 ? days + "+" : "") + arrivalClock.substring(0, 5);
            String etaSup = arrivalClock.substring(5);
            etaFinalField.value = etaMain;
            etaFinalField.decimals = etaSup;
            infoCache.update(etaFinalField);
        } else {
            etaFinalField.value = "---";
            etaFinalField.decimals = ".00";
        }
    }

    /**
     * The last three characters of the formatted duration go to the decimals and the rest to the
     * main value.
     */
    public final void applyEteField() {
        if (!wptNav && !geocaching && !tracking || timeLeft <= 0L || !infoCache.isVisible(eteField.type)) {
            eteField.value = "---";
            eteField.decimals = ".00";
        } else {
            final String horario = TimeFormat.formatDuration(timeLeft * 1000L);
            String valorMain = horario.substring(0, horario.length() - 3);
            String valorSup = horario.substring(horario.length() - 3);
            eteField.value = valorMain;
            eteField.decimals = valorSup;
            infoCache.update(eteField);
        }
    }

    /**
     * Same split as applyEteField, for timeLeftWpt.
     */
    public final void applyEteFinal() {
        if (wptNav && timeLeftWpt > 0L && infoCache.isVisible(eteFinalField.type)) {
            final String arrivalDuration = TimeFormat.formatDuration(timeLeftWpt * 1000L);
            String valorMain = arrivalDuration.substring(0, arrivalDuration.length() - 3);
            String valorSup = arrivalDuration.substring(arrivalDuration.length() - 3);
            eteFinalField.value = valorMain;
            eteFinalField.decimals = valorSup;
            infoCache.update(eteFinalField);
        } else {
            eteFinalField.value = "---";
            eteFinalField.decimals = ".00";
        }
    }

    /**
     * Glide ratio to the end: glideFactor times the remaining distance, divided by the current
     * altitude minus the last waypoint's altitude. With factor 1, 1000 distance and 100 height
     * difference, it shows 10 and .00. A zero difference shows infinity instead of dividing.
     */
    public final void applyFinezaFinalField() {
        String pendSup = ".00";
        if (!wptNav && !geocaching || currentWpt == null || !infoCache.isVisible(finezaFinalField.type)) {
            finezaFinalField.value = "---";
            finezaFinalField.decimals = ".00";
        } else {
            double altitude = TrackLogger.getInstance().getAltitude() - routeStartDistance;
            String pendMain;
            if (Math.abs(altitude) > 0.0) {
                final double valor = app.settings.glideFactor * (distanceBeforeWpt + distanceTravelled) / altitude;
                final int entero = (int) valor;
                pendMain = String.valueOf(entero);
                pendSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) ((valor - entero) * 100.0));
            } else {
                pendMain = "\u221E";
            }
            finezaFinalField.value = pendMain;
            finezaFinalField.decimals = pendSup;
            infoCache.update(finezaFinalField);
        }
    }

    /**
     * Same ratio toward the current waypoint, using distanceTravelled and that waypoint's
     * altitude.
     */
    public final void applyGradeField() {
        String pendSup = ".00";
        if (!wptNav && !geocaching || currentWpt == null || !infoCache.isVisible(finezaSiguienteField.type)) {
            finezaSiguienteField.value = "---";
            finezaSiguienteField.decimals = ".00";
        } else {
            double current = TrackLogger.getInstance().getAltitude();
            double waypoint = currentWpt.altitude;
            double altitude = current - waypoint;
            String pendMain;
            if (Math.abs(altitude) > 0.0) {
                final double valor = app.settings.glideFactor * distanceTravelled / altitude;
                final int entero = (int) valor;
                pendMain = String.valueOf(entero);
                pendSup = String.format(Locale.US, "%c%02d", app.settings.decimalSeparator, (int) ((valor - entero) * 100.0));
            } else {
                pendMain = "\u221E";
            }
            finezaSiguienteField.value = pendMain;
            finezaSiguienteField.decimals = pendSup;
            infoCache.update(finezaSiguienteField);
        }
    }

    /**
     * Names shorter than 10 characters are kept whole; longer ones become their first 9 characters
     * plus "..". The route name is preferred, then the current waypoint's name, then an empty
     * string. The cell is pushed whether or not it is visible.
     */
    public final void applyRouteNameField() {
        Track route = currentRoute;
        String nombre;
        if (route != null && route.name != null) {
            nombre = route.name.length() < 10 ? currentRoute.name : currentRoute.name.substring(0, 9) + "..";
        } else {
            Waypoint3 wpt = currentWpt;
            nombre = wpt != null ? wpt.getName().length() < 10 ? currentWpt.getName() : currentWpt.getName().substring(0, 9) + ".." : "";
        }
        rutaField.value = nombre;
        infoCache.update(rutaField);
    }

    /**
     * The percentage is truncated to an integer.
     */
    public final void applyPorcentajeField() {
        if (tracking && infoCache.isVisible(porcentajeField.type)) {
            porcentajeField.value = String.valueOf((int) porcentaje);
            infoCache.update(porcentajeField);
        } else {
            porcentajeField.value = "---";
        }
    }

    /**
     * Shown in waypoint navigation or geocaching when either bearing cell is visible. Heading -10
     * normalises to 350 and, with factor 1, shows as 350. The magnetic bearing subtracts the
     * compass declination and truncates to an integer before normalising. Only the values change,
     * not the decimals.
     */
    public final void applyBearingField() {
        if (!wptNav && !geocaching || !infoCache.isVisible(rumboNorteField.type) && !infoCache.isVisible(rumboMagField.type)) {
            rumboNorteField.value = "---";
            rumboMagField.value = "---";
        } else {
            double rumbo = (heading + 360) % 360;
            String rumboNorte = decimalFormat.format(rumbo * app.settings.bearingFactor);
            // rumbo magnetico: se descuenta la declinacion
            double rumboMagnetico = ((int) (heading - Compass.getInstance().getDeclination()) + 360) % 360;
            String rumboMag = decimalFormat.format(rumboMagnetico * app.settings.bearingFactor);
            rumboNorteField.value = rumboNorte;
            rumboMagField.value = rumboMag;
            infoCache.update(rumboNorteField, rumboMagField);
        }
    }

    /**
     * A new route gets start and end waypoints when the preference is on and is appended; a route
     * already loaded is moved to the end. When not navigating, jp becomes current and its cached
     * overlay data is dropped. When navigating, the active route is moved back to the end, since
     * draw treats the last path as the active one.
     */
    public void setCurrentRoute(Track jp) {
        ArrayList<Track> nuevaRuta = new ArrayList<>(routes);
        // no agregar de nuevo si ya esta cargada
        if (!nuevaRuta.contains(jp)) {
            if (trackFlag)
                jp.addStartEndWaypoints();
            nuevaRuta.add(jp);
        } else {
            // ya esta, se coloca de ultimo
            nuevaRuta.remove(jp);
            nuevaRuta.add(jp);
        }

        if (!tracking && !wptNav && !geocaching) {
            resetWaypointIndices();
            currentRoute = jp;
            clearCurrentRoute();
        } else {
            //deja la ruta actual al final
            nuevaRuta.remove(currentRoute);
            nuevaRuta.add(currentRoute);
        }
        routes = nuevaRuta;

        applyRouteNameField();
        routeRenderer.onTileLoaded(null, -1);
        app.initNotifier.post(new RenderDoneEvent());
    }

    /**
     * Adds each route not yet loaded, then makes the last given route current, which also moves it
     * to the end if it was already loaded. An empty list only replaces routes with an equal copy.
     */
    public void addRoutes(List<Track> nuevas) {
        final ArrayList<Track> nuevaRuta = new ArrayList<>(routes);
        for (Track trk : nuevas) {
            if (!nuevaRuta.contains(trk)) {
                if (trackFlag)
                    trk.addStartEndWaypoints();
                nuevaRuta.add(trk);
            }
        }
        routes = nuevaRuta;
        if (nuevas.size() > 0)
            setCurrentRoute(nuevas.get(nuevas.size() - 1));
    }

    /**
     * Speed is converted to the display unit. A unit starting with "min" is a pace, so the
     * fraction is shown in sixtieths: 5.5 gives 5 and :30, otherwise .50. Values between -1 and 0
     * keep their minus sign, so -0.5 shows as -0 and .50.
     */
    public final void updateVmgField() {
        if (wptNav && infoCache.isVisible(vmgField.type)) {
            final double valor = app.settings.speedConverter.convert(speed);
            final int entero = (int) valor;
            String vmgMain = (valor < 0 && entero == 0 ? "-" : "") + entero;
            String vmgSup;
            if (app.settings.speedUnitLabel.startsWith("min"))
                vmgSup = String.format(Locale.US, ":%02d", Math.abs((int) ((valor - entero) * 60.0)));
            else
                vmgSup = String.format(Locale.US, ".%02d", Math.abs((int) ((valor - entero) * 100.0)));
            vmgField.value = vmgMain;
            vmgField.decimals = vmgSup;
            infoCache.update(vmgField);
        } else {
            vmgField.value = "---";
            vmgField.decimals = ".00";
        }
    }

    /**
     * Names longer than 9 characters become their first 9 plus "..". Without waypoint navigation
     * the cell shows ---.
     */
    public final void updateWptNameDisplay() {
        Waypoint3 wpt;
        String nombre;
        if (wptNav && (wpt = currentWpt) != null) {
            nombre = wpt.getName();
            if (nombre.length() > 9) {
                nombre = nombre.substring(0, 9) + "..";
            }
        } else {
            nombre = "---";
        }
        wptField.value = nombre;
        infoCache.update(wptField);
    }

    /**
     * During waypoint navigation the target is handed to the running navigator. Otherwise any mode
     * is stopped, and waypoint navigation starts on the current route.
     */
    public void goToWpt(Waypoint3 wpt) {
        if (wptNav) {
            if (navState instanceof NavigationTracker)
                ((NavigationTracker) navState).postWaypoint(wpt);
        } else {
            stopNavigation();
            startWptNav(currentRoute, wpt);
        }
    }

    /**
     * Forwarded only to a waypoint navigator during waypoint navigation.
     */
    public void onScroll(int motionEvent, int scrollPosition) {
        if (wptNav) {
            if (navState instanceof NavigationTracker)
                ((NavigationTracker) navState).onWaypointMove(motionEvent, scrollPosition);
        }
    }

    public Waypoint3 getCurrentWpt() {
        return currentWpt;
    }

    public double getDistanceTravelled() {
        return distanceTravelled;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPreviousIndex() {
        return previousIndex;
    }

    public boolean isPendingEnabled() {
        return appPendientes;
    }

    public int getHeading() {
        return heading;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public Track getCurrentRoute() {
        return currentRoute;
    }

    public boolean isGeocaching() {
        return geocaching;
    }

    public boolean hasRoute() {
        return currentRoute != null;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean isWptNav() {
        return wptNav;
    }

    public boolean hasRoutes() {
        return routes.size() > 0;
    }

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.RUTATRACKER;
    }

    @Override
    public MapLayer2 getOverlay() {
        return routeRenderer;
    }

    @Override
    public void stop() {
    }

    public void setPendingEnabled(boolean appPendientes) {
        this.appPendientes = appPendientes;
    }
}
