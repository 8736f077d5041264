package com.obdera.oruxmaps.actividades;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import java.util.ArrayList;

import unnamed.LoggerConstants;
import unnamed.AlarmHelper;
import unnamed.AnchoredPopup;
import unnamed.ChartFragment;
import unnamed.Compass;
import unnamed.CompassFragment;
import unnamed.ConfirmDialogs;
import unnamed.Coordinate;
import unnamed.DashboardViews;
import unnamed.Dialogs;
import unnamed.GotoPointDialog;
import unnamed.InfoFragment;
import unnamed.LocationSharer;
import unnamed.LoggerManager;
import unnamed.MapController;
import unnamed.MapMarker;
import unnamed.MenuPopup;
import unnamed.PhotoOverlay;
import unnamed.ProfileFragment;
import unnamed.RouteTracker;
import unnamed.StoppableThread;
import unnamed.UiEventBus;
import unnamed.Waypoint;
import unnamed.WaypointListFragment;

public class ActivityMap2 extends MiSherlockFragmentActivity implements Compass.OrientationListener, Dialogs.Callback, ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {

    public Animation fadeInAnimation, fadeOutAnimation;
    public boolean activityReady;
    public int currentZoom;
    public Animation slideAnimation;
    public AnchoredPopup contextMenu;
    public Animation leftPanelOutAnim;
    public ImageView bitmapView;
    public float lastBearingSent;
    public final double[] coordBuffer = new double[2];
    public boolean autoCenter = true;
    public boolean mapLocked;
    public DrawerLayout drawerLayout;
    public boolean clicksEnabled;
    public boolean animating;
    public ViewGroup leftPanel;
    public ViewGroup rightPanel;
    public LinearLayout bottomBar2;
    public FrameLayout mapContainer;
    public MapController mapController;
    public final Runnable hideRunnable;
    public MosaicView2 mosaicView;
    public boolean itemSelected;
    public Waypoint currentWaypoint2;
    public PhotoOverlay buttonState;
    public boolean dashboardAutohideLat;
    public View.OnClickListener menuClickListener;
    public VistaCursorGps gpsCursorView;
    public Handler handler;
    public ImageView centerImage;

    public LoggerManager routeManager;
    public RouteTracker routeManager2;
    public double selectedY;
    public double currentScale2;
    public float elevation;

    public Dialog dialog;

    public PowerManager.WakeLock wakeLock;

    public boolean touchLocked;
    public final UiEventBus eventBus = new UiEventBus();
    public ArrayList<DashboardViews.DashItem> dashboardItems = new ArrayList<>();

    public final void handleLaunchIntent() {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        // With no action, the map file named in the "fichero_mapa" extra is opened. A missing or
        // unloadable file falls back to the default map.
        if (action == null) {
            String s = intent.getStringExtra("fichero_mapa");
            if (s == null) {
                mapController.loadDefaultMap();
                Log.w("oruxmaps-Map->", "nuevaInstancia no encuentra mapa, action null");
            } else if (!mapController.loadMapFile(s)) {
                mapController.loadDefaultMap();
            }
        } else if (action.equals("com.oruxmaps.VIEW_MAP_OFFLINE")) {
            // A null location, or one where no offline map loads, falls back to the default map.
            Location loc = handleIntent(intent);
            if (loc == null) {
                mapController.loadDefaultMap();
            } else {
                if (!mapController.loadMapAt(loc.getLatitude(), loc.getLongitude())) {
                    mapController.loadDefaultMap();
                }
            }
        } else if (action.equals("com.oruxmaps.VIEW_MAP_ONLINE")) {
            // The location may be null here and is passed on as it is. Any failure to load falls
            // back to the default map.
            Location loc = handleIntent(intent);
            String map_name = intent.getStringExtra("map_name");
            if (map_name == null) {
                if (!this.mapController.loadOnlineMap(loc)) {
                    this.mapController.loadDefaultMap();
                }
            } else {
                if (!mapController.loadNamedOnlineMap(map_name, -1, loc)) {
                    mapController.loadDefaultMap();
                }
            }
        } else if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SEND)) {
            // A default map is loaded first so that onNewIntent has a map to work on when it
            // handles the shared or viewed content.
            mapController.loadDefaultMap();
            this.onNewIntent(intent);
        } else {
            mapController.loadDefaultMap();
        }
        // Runs on every path, after whichever map ended up loaded.
        updateFromRoute();
    }

    public final void centerOnItem(int idx) {
        ArrayList<Waypoint> waypoints = routeManager2.getCurrentRoute().getWaypoints();
        // Indexes past the end are ignored. idx must not be negative, since a negative value
        // passes this check and get() throws.
        if (waypoints.size() > idx) {
            Waypoint w = waypoints.get(idx);
            mapController.centerOn(w.lat, w.lon);
            updateDistanceText();
        }
    }

    public final void clearListeners() {
        // Removes every dashboard item's listener so none is called after this point.
        for (DashboardViews.DashItem wab : dashboardItems) {
            wab.setListener(null);
        }
    }

    public interface AnimationState {
        float getAltitude();

        float getBearing();

        Thread getThread();
    }

    public final void shareMapLocation() {
        Location mapLoc = mapController.getCenter();
        // The last route location is shared only while GPS is enabled. Otherwise null is passed in
        // its place.
        Location routeLoc = this.app.settings.gpsEnabled ? this.routeManager.getLastLocation() : null;
        new LocationSharer().share(this, mapLoc, routeLoc);
    }

    /**
     * Returns false for ids not listed here so the caller can handle them. tag is read only by the
     * entries that take it.
     */
    public boolean dispatchMenuAction(int itemId, Object tag) {
        switch (itemId) {
            case R.id.nav_wpts:
                this.openWaypoints();
                break;
            case R.id.nav_wpts_ruta:
                this.selectRightPanel();
                break;
            case R.id.nav_wpts_track:
                this.selectLeftPanel();
                break;
            case R.id.nav_new_photo:
                this.createWaypointHere();
                break;
            case R.id.nav_new_wpt:
                this.showCenterChoice();
                break;
            case R.id.nav_move_map:
                this.dispatchTask16();
                break;
            case R.id.nav_traks:
                this.openTracks();
                break;
            case R.id.nav_rut_nav:
                this.resumeRoute();
                break;
            case R.id.nav_rut_prev:
                this.previousWaypoint();
                break;
            case R.id.nav_rut_next:
                this.nextWaypoint();
                break;
            case R.id.nav_rut_stop_caching:
                this.stopOrSwitchNav();
                break;
            case R.id.nav_rut_inv:
                this.toggleRouteReverse();
                break;
            case R.id.nav_rut_foll:
                this.toggleRouting();
                break;
            case R.id.nav_rut_walarm:
                this.toggleWaypointAlarm();
                break;
            case R.id.nav_rut_ralarm:
                this.toggleRouteAlarm();
                break;
            case R.id.nav_route_stats:
                this.openStats2();
                break;
            case R.id.nav_route_del:
                this.confirmDelete();
                break;
            case R.id.nav_crear_trackx:
                this.maybeRefresh();
                break;
            case R.id.nav_track_stats:
                this.openStats();
                break;
            case R.id.nav_carga_gpx:
                this.openFileChooser(false);
                break;
            case R.id.nav_map_index:
                this.togglePinMode();
                break;
            case R.id.nav_map_redes:
                this.setMapRootView(false);
                break;
            case R.id.nav_add_shadows:
                this.toggleReliefMap();
                break;
            case R.id.nav_tresde_view:
                this.checkLocationCoverage();
                break;
            case R.id.nav_conf:
                this.showRouteName(null);
                break;
            case R.id.nav_conf_wpts:
                this.showRouteName("com.oruxmaps.prefs.PREFS_7");
                break;
            case R.id.nav_conf_maps:
                this.showRouteName("com.oruxmaps.prefs.PREFS_5");
                break;
            case R.id.nav_conf_gps:
                this.showRouteName("com.oruxmaps.prefs.PREFS_8");
                break;
            case R.id.nav_conf_tracks:
                this.showRouteName("com.oruxmaps.prefs.PREFS_6");
                break;
            case R.id.nav_camino_santiago:
                this.openUrl("http://centrodedescargas.cnig.es/CentroDescargas/loadCaminoSantiago.do");
                break;
            case R.id.nav_vias_verdes:
                this.openUrl("http://centrodedescargas.cnig.es/CentroDescargas/viasVerdes");
                break;
            case R.id.nav_vias_cid:
                this.openUrl("http://centrodedescargas.cnig.es/CentroDescargas/loadCaminoCid");
                break;
            case R.id.nav_parques_naturales:
                this.openUrl("http://centrodedescargas.cnig.es/CentroDescargas/loadParquesNacionales.do");
                break;
            case R.id.nav_baro_temp:
                this.toggleBluetoothSensor();
                break;
            case R.id.nav_csc:
                this.toggleBluetoothCsc();
                break;
            case R.id.nav_cycle:
                this.toggleCyclePower();
                break;
            case R.id.nav_hrm:
                this.toggleTracking2();
                break;
            case R.id.nav_tpms:
                this.toggleTpms();
                break;
            case R.id.nav_vario:
                this.toggleVario();
                break;
            case R.id.nav_tempe:
                this.toggleTempeHumidity();
                break;
            case R.id.nav_ais:
                this.toggleAisTracking();
                break;
            case R.id.nav_aprs:
                this.toggleAprs();
                break;
            case R.id.nav_okmap:
                this.toggleOkLiveTracking();
                break;
            case R.id.nav_mmt:
                this.toggleLiveTracking();
                break;
            case R.id.nav_gpsgate:
                this.toggleGpsGateTracking();
                break;
            case R.id.nav_gpsies_live:
                this.toggleGpsIesTracking();
                break;
            case R.id.nav_tol_cal:
                this.startLogging();
                break;
            case R.id.baro_cal:
                this.checkCameraPermission();
                break;
            case R.id.nav_multi:
                this.toggleMultiTracking();
                break;
            case R.id.nav_caches:
                this.openCachesActivity();
                break;
            case R.id.nav_twk_refresh:
                this.flushMap();
                break;
            case R.id.nav_twk_night:
                this.toggleBackground();
                break;
            case R.id.nav_dem_down:
                this.downloadDem();
                break;
            case R.id.nav_twk_lock:
                this.stopMapUpdate();
                break;
            case R.id.nav_down_layer:
                this.openUsefulLinks();
                break;
            case R.id.nav_maps:
                this.openMapSelector();
                break;
            case R.id.nav_maps_theme:
                this.setMapStyle(tag);
                break;
            case R.id.nav_search_oruxx:
                this.openWebMap();
                break;
            case R.id.nav_search_route:
                this.refreshIfIdle();
                break;
            case R.id.nav_map_datum:
                this.openNavigation();
                break;
            case R.id.nav_map_mode:
                this.dispatchTask113();
                break;
            case R.id.nav_map_share:
                this.shareMapLocation();
                break;
            case R.id.nav_resume:
                this.openMapDownloader();
                break;
            case R.id.nav_overlay_load:
                this.openFileChooser(true);
                break;
            case R.id.nav_overlay_tweak:
                this.openOverlays();
                break;
            case R.id.nav_add_grid_utm:
                this.refreshAll();
                break;
            case R.id.nav_overlay_create:
                this.showPopup();
                break;
            case R.id.nav_add_grid:
                this.clearNavigation();
                break;
            case R.id.nav_overlay_remove:
                this.clearOverlay();
                break;
            case R.id.nav_perf:
                this.loadProfile(tag);
                break;
            case R.id.nav_perf_conf:
                this.openProfiles();
                break;
            case R.id.nav_user:
                this.openProfile();
                break;
            case R.id.nav_map:
                this.selectRouteItem(tag);
                break;
            case R.id.nav_start_gps:
                this.toggleTracking();
                break;
            case R.id.nav_start_rec:
                this.handleTrackButton(true);
                break;
            case R.id.nav_help:
                this.refreshWaypoint();
                break;
            case R.id.nav_start_sos:
                this.handleSos();
                break;
            case R.id.nav_donate:
                this.openGamePlay();
                break;
            case R.id.nav_hide_wpt:
                this.resetMapLoader();
                break;
            case R.id.nav_about:
                this.openAbout();
                break;
            case R.id.nav_share:
                this.shareApp();
                break;
            case R.id.ant:
                this.startGpsMode();
                break;
            case R.id.areas:
                this.showAreaCalculation();
                break;
            case R.id.btgps:
                this.startTrackingOrBluetooth();
                break;
            case R.id.button_chart:
                this.openChart();
                break;
            case R.id.button_gpsstatus:
                this.showGpsStatus();
                break;
            case R.id.button_herra:
                this.showRouteName(null);
                break;
            case R.id.button_mapas_curr:
                this.showCurrentMaps();
                break;
            case R.id.button_mapcreator:
                this.openMapCreator();
                break;
            case R.id.button_measurement:
                this.startMeasurement();
                break;
            case R.id.button_radar:
                this.openRadar();
                break;
            case R.id.button_routeMeasure:
                this.startRouteMeasure();
                break;
            case R.id.button_scroll:
                this.toggleScroll();
                break;
            case R.id.button_search:
                this.openSearch();
                break;
            case R.id.button_search_mf:
                this.searchOnMap();
                break;
            case R.id.button_search_overlay:
                this.startSearch();
                break;
            case R.id.enable_tracklog_button:
                this.handleTrackButton(true);
                break;
            case R.id.go_home:
                // Brings up the home screen as a new task. This activity is not finished.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(homeIntent);
                break;
            case R.id.inmersion:
                this.toggleImmersiveMode();
                break;
            case R.id.layar:
                this.openLayar();
                break;
            case R.id.mapsforge_estilo:
                this.selectMapsforgeStyle();
                break;
            case R.id.mapsforge_lang:
                this.showMapLanguageDialog();
                break;
            case R.id.mapsforge_tema:
                this.selectMapsforgeTheme();
                break;
            case R.id.nav_lifetime_trails:
                this.openLifetimeTrails();
                break;
            case R.id.new_segment:
                this.createSegment();
                break;
            case R.id.save_button:
                this.onSaveButton();
                break;
            case R.id.side_dash:
                this.toggleSideDashboard();
                break;
            case R.id.start_wear:
                this.startWear();
                break;
            case R.id.waypoint_view_button:
                this.openWaypointView();
                break;
            case R.id.zoom_eq_button:
                this.resetZoom();
                break;
            case R.id.zoom_mas_button:
                // currentZoom is passed as the jump value that selects the animator's mode.
                this.zoomIn(currentZoom);
                break;
            case R.id.zoom_menos_button:
                this.zoomOut(currentZoom);
                break;
            default:
                return false;
        }
        return true;
    }

    // Bit 1: map height, bit 4: left panel, bit 8: right panel
    public final void updatePanelVisibility(int mask) {
        // -1 has every bit set, so without this early return it would trigger all of the branches
        // below.
        if (mask == -1) {
            return;
        }
        if ((mask & 1) != 0) {
            updateMapHeight();
        }
        if ((mask & 4) != 0) {
            leftPanel.setVisibility(View.VISIBLE);
            leftPanel.startAnimation(fadeInAnimation);
            centerImage.startAnimation(leftPanelOutAnim);
            centerImage.setVisibility(View.GONE);
            // With auto-hide on, a delayed message is queued for this panel: 0 for the left, 1 for
            // the right.
            if (dashboardAutohideLat) {
                this.sendDelayedMessage(0);
            }
        }
        if ((mask & 8) != 0) {
            rightPanel.setVisibility(View.VISIBLE);
            rightPanel.startAnimation(fadeOutAnimation);
            bitmapView.startAnimation(slideAnimation);
            bitmapView.setVisibility(View.GONE);
            if (dashboardAutohideLat) {
                this.sendDelayedMessage(1);
            }
        }
    }

    public final void acquireWakeLock() {
        // Any lock already held is released first, so at most one wake lock is held through this
        // field.
        this.releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(app.settings.wakeLockLevel, this.toString());
        wakeLock.acquire();
    }

    public final void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The store link is built from this app's own package name.
        String shareBody = getString(R.string.link) + " https://play.google.com/store/apps/details?id=" + this.getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        this.startActivity(sharingIntent);

    }

    public final void zoomIn(int hugeJump) {
        // A zoom step is ignored while an animation is running, so two animators never run at
        // once.
        if (animating) {
            return;
        }
        float startZoom = this.mapController.getZoom();
        float endZoom = this.mapController.getNextZoomIn(startZoom);
        this.mosaicView.setFiltering(false);
        // The last argument is true only when the value passed in is below 2. The animator runs on
        // the executor and reports back through the handler.
        ZoomAnimator zoomAnimator = new ZoomAnimator(this.handler, startZoom, endZoom, hugeJump < 2);
        this.app.getExecutor().submit(zoomAnimator);
    }

    public final void cleanUpMap() {
        this.cancelLoadTask();
        this.mapController.pause();
        if (drawerLayout != null) drawerLayout.d(Gravity.START);
        this.gpsCursorView.setPintate(false);

        // Services are told of the pause only if the activity reached the ready state.
        if (activityReady) {
            this.app.services.onActivityPaused();
        }
        this.releaseRouteListener();
        this.releaseWakeLock();
        eventBus.unregister(dashboardItems);
        // && binds tighter than ||, so this reads as navigating, or recording/following with GPS
        // enabled. In either case the lock-screen setting must also be on for the window to stay
        // visible over the keyguard.
        if ((app.settings.navigating || (app.settings.recording || app.settings.followingRoute) && app.settings.gpsEnabled) && app.settings.showOnLockScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public final void startWhenInitialized() {
        if (this.app.getState() == Aplicacion.InitState.INICIANDO) {
            final StoppableThread bm = new StoppableThread() {
                @Override
                public synchronized void run() {
                    long ini = System.currentTimeMillis();
                    // Polls every 100 ms until the application leaves the INICIANDO state or a
                    // stop is requested. An interrupt is swallowed and the loop simply checks both
                    // conditions again.
                    while (!stopRequested && app.getState() == Aplicacion.InitState.INICIANDO) {
                        try {
                            sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (stopRequested) {
                        return;
                    }
                    // Minimo 3 seg visible
                    long dur = (System.currentTimeMillis() - ini);
                    if (dur < 3000) {
                        try {
                            sleep(3000 - dur);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Map work must run on the UI thread, so the end of startup is posted there
                    // instead of running on this worker thread.
                    runOnUiThread(() -> finishStartup());
                }

                private void finishStartup() {
                    redrawRoute(ActivityMap2.this);
                    // The activity may have been closed, or the thread stopped, during the wait,
                    // so both are checked again before the map is locked.
                    if (!isFollowGps(ActivityMap2.this) && !stopRequested && !isFinishing()) {
                        setLocked(ActivityMap2.this, true);
                        clearMarkers(ActivityMap2.this);
                    }
                }
            };
            // The dialog is shown before the thread starts. Its callback receives the thread so
            // closing the dialog can act on it.
            this.showInitDialog(di -> closeAfterDialog(bm, di));


            bm.start();
        } else {
            // Initialization has already finished, so the activity is marked ready and the map is
            // set up at once without the waiting thread.
            this.activityReady = true;
            this.initializeMap();
        }

    }

    /**
     * Needs at least two pointers down, since pointer index 1 is read; a single-finger event will
     * throw.
     */
    public final float computeRotationAngle(MotionEvent ev) {
        float tan = ev.getX(0) - ev.getX(1);
        // 57.29577951308232 is 180/π, so the atan2 result in radians becomes degrees in the range
        // -180 to 180. For pointer 0 at (100,100) and pointer 1 at (0,0), atan2(100,100) is π/4,
        // giving 45.
        return (float) (Math.atan2(ev.getY(0) - ev.getY(1), tan) * 57.29577951308232);
    }

    public final void zoomOut(int hugeJump) {
        if (animating) {
            return;
        }
        float startZoom = this.mapController.getZoom();
        float endZoom = this.mapController.getNextZoomOut(startZoom);
        this.mosaicView.setFiltering(false);
        // Mirrors zoomIn, stepping toward the next lower zoom level instead.
        ZoomAnimator zoomAnimator = new ZoomAnimator(this.handler, startZoom, endZoom, hugeJump < 2);
        this.app.getExecutor().submit(zoomAnimator);
    }

    public final void handleLongPress(MotionEvent e) {
        if (this.mapContainer == null) return;
        Coordinate idxDestino = this.mapController.getCurrentLayer();
        if (idxDestino == null) return;

        final int screenY = (int) e.getY();
        final int screenX = (int) e.getX();

        int[] dst = this.mapController.screenToMap(screenX, screenY);

        // Fills the shared coordBuffer with the coordinates of the pressed point. The next long
        // press overwrites them.
        idxDestino.getProjection().toCoordinates(dst[0], dst[1], this.coordBuffer);
        ArrayList<Waypoint> markers = new ArrayList<>();
        this.mapController.findWaypointsAt(markers, dst[0], dst[1]);
        // Only a single hit on a stored waypoint (dbId >= 0) selects it. No hit, several hits or
        // an unstored waypoint fall through to the option menu.
        if (markers.size() == 1) {
            Waypoint wpt = markers.get(0);
            if (wpt.dbId >= 0) {
                // The offset shrinks as zoom grows: with density 2 and zoom 2 it is 35 * 2 / 2 =
                // 35 pixels.
                int margen = (int) (35f * app.settings.density / this.mapController.getZoom());
                wpt.setAnchor(wpt.screenX - margen, wpt.screenY - margen);
                AlarmHelper.reset();

                this.refreshMapState();
                this.currentWaypoint2 = wpt;
                this.currentScale2 = wpt.lat;
                this.selectedY = wpt.lon;
                this.elevation = wpt.elevation;
                this.itemSelected = true;
                return;
            }
        }
        MenuPopup gMenu = new MenuPopup(this.mapContainer);

        String[] optMenu = this.getResources().getStringArray(R.array.long_press_opt);
        for (int i = 0; i < optMenu.length; i++) {
            MapMarker mi = new MapMarker();
            mi.setTitle(optMenu[i]);
            mi.setClickListener(this.menuClickListener);
            // The tag is the option's index in long_press_opt, which lets the shared click
            // listener tell the options apart.
            mi.setTag(i);
            gMenu.addItem(mi);
            gMenu.setMode(3);
        }

        gMenu.showAt(screenX, screenY);
        // Kept so the menu can be reached after this method returns.
        this.contextMenu = gMenu;
    }

    public final void processInBackground(long dbId) {
        // A progress dialog covers the long-running work, which runs off the UI thread on the
        // application executor.
        this.showProgressDialog(this.getString(R.string.proceso_largo), null, false);
        Runnable runnable = () -> this.showWaypointOptionsAsync(dbId);
        app.getExecutor().execute(runnable);
    }

    // Creates fragment
    public final Fragment createFragment(int fragmentType) {
        // Only types 1 to 5 are valid. Any other value throws IllegalArgumentException.
        switch (fragmentType) {
            case 1:
                return new InfoFragment();
            case 2:
                return new ChartFragment();
            case 3:
                return new ProfileFragment();
            case 4:
                return new WaypointListFragment();
            case 5:
                return new CompassFragment();
            default:
                throw new IllegalArgumentException();
        }
    }

    public final void toggleAprs() {
        // Acts on the current setting: stops APRS if enabled, starts it otherwise. The dashboard
        // is then refreshed with the new state.
        if (app.settings.aprsEnabled) {
            this.app.services.stop(LoggerConstants.Kind.APRS);
            refreshDashboard(false);
        } else {
            this.app.services.start(LoggerConstants.Kind.APRS);
            refreshDashboard(true);
        }
        this.updateButtons();
        this.refreshActionBar();
        this.refreshMapState();
    }

}
