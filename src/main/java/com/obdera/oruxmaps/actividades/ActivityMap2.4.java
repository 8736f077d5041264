package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import java.util.ArrayList;
import java.util.Date;

import unnamed.AnchoredPopup;
import unnamed.AntPlusLogger;
import unnamed.AppSettings;
import unnamed.AreaCalculator;
import unnamed.BluetoothConnection;
import unnamed.BuildFlags;
import unnamed.CancellableTask;
import unnamed.Compass;
import unnamed.ConfirmDialogs;
import unnamed.DashboardController;
import unnamed.DashboardViews;
import unnamed.DeviceCheck;
import unnamed.Dialogs;
import unnamed.DrawerController;
import unnamed.FlagElement;
import unnamed.FnVisitorAdapter;
import unnamed.GeoPoint;
import unnamed.GotoPointDialog;
import unnamed.GpsLocationTracker;
import unnamed.GridLayer;
import unnamed.LabelOverlay;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.LoggerConstants;
import unnamed.MapChoiceEvent;
import unnamed.MapChoiceListener;
import unnamed.MapController;
import unnamed.MapDataManager;
import unnamed.MapInfoEvent;
import unnamed.MapInfoListener;
import unnamed.OverlayHandle;
import unnamed.OverlayLayerService;
import unnamed.PermissionHelper;
import unnamed.PhotoOverlay;
import unnamed.RegistrationManager;
import unnamed.RenderDoneEvent;
import unnamed.RenderDoneListener;
import unnamed.RouteChangeEvent;
import unnamed.RouteLineOverlay;
import unnamed.RouteOverlay;
import unnamed.RouteTracker;
import unnamed.ServiceEvent;
import unnamed.Track;
import unnamed.TrackLoader;
import unnamed.TrackLoader2;
import unnamed.TrackLogger;
import unnamed.TrialManager;
import unnamed.TypeVisitorNode;
import unnamed.UpdateChecker;
import unnamed.Visitor3;
import unnamed.Waypoint3;

public class ActivityMap2 extends MiSherlockFragmentActivity implements Compass.OrientationListener, Dialogs.Callback,
        ConfirmDialogs.Callback, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
    /**
     * This flag is static, so the update check is shared by all instances. It is cleared only once
     * a query string exists, so later resumes retry until one is built.
     */
    public static boolean pendingStartupCheck = true;
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public OverlayLayerService overlayManager;
    public LabelOverlay labelOverlay;
    public FrameLayout mapContainer;
    public int statusCode;
    public boolean mapInitialized;
    public RotatingView bearingView;
    public RotatingViewView directionView;
    public VistaCursorGps gpsCursorView;
    public Dialog dialog;
    public int cursorMode;
    public RouteLineOverlay mapLayer;
    public RouteOverlay routeOverlay;
    public Waypoint3 selectedWaypoint;
    public GridLayer gridLayer;
    public float scaleFactor;
    public int fullscreenTimeout;
    public boolean layoutReady;
    public DrawerController drawerController;
    public int defaultMapMode;
    public DrawerLayout drawerLayout;
    public int screenHeight;
    public MosaicView2 mosaicView;
    public boolean menuOpen;
    public MapController mapController;
    public Animation fadeOutAnimation;
    public boolean startFullscreen;
    public boolean autoCenterPaused;
    public Animation slideAnimation;
    public boolean panelVisible;
    public PhotoOverlay photoOverlay;
    public AnchoredPopup contextMenu;
    public boolean freshStart;
    public boolean extraPanel;
    public ImageView trackButton;
    public int gpsStatus;
    public ImageView compassButton;
    public long lastTouchTime;
    public ImageView lockButton;
    public boolean showDirection;
    public long lastLocationTime;
    public boolean showCompass;
    public long lastBearingUpdate;
    public boolean rotateWithCompass;
    public float compassBearing;
    public boolean rotateWithBearing;
    public float lastBearingSent;
    public LinearLayout controlPanel;
    public Location lastLocation;
    public LinearLayout infoPanel;
    public boolean centerFixed;
    public boolean autoStartTracking;
    public boolean startTrackingPending;
    public boolean dashboardViewer;
    public final DashboardController dashboardController = new DashboardController();
    public final double[] coordBuffer = new double[2];
    public boolean autoCenter = true;
    public long lastTrackId = -1L;
    public ArrayList<DashboardViews.Entry> dashboardItems = new ArrayList<>();
    /**
     * onVisit may arrive off the UI thread, so the reload is posted to it. The map is reloaded
     * before the view is refreshed.
     */
    public final Visitor3 mapChangeListener = new Visitor3() {
        private void reload() {
            ActivityMap2.getController(ActivityMap2.this).reloadMap();
            ActivityMap2.getController(ActivityMap2.this).refreshView();
        }

        @Override
        public void onVisit(TypeVisitorNode node) {
            Aplicacion.instance.runOnUiThread(() -> reload());
        }
    };
    public final RenderDoneListener renderDoneListener = new RenderDoneListener() {
        @Override
        public void onRenderDone(RenderDoneEvent event) {
            ActivityMap2 map = ActivityMap2.this;
            // Render events are ignored while paused.
            if (!map.paused) {
                ActivityMap2.refreshMap(map);
            }
        }
    };
    public final MapInfoListener mapInfoListener = new MapInfoListener() {
        @Override
        public void onMapInfo(MapInfoEvent event) {
            ActivityMap2 map = ActivityMap2.this;
            // Map info events are ignored while paused.
            if (!map.paused) {
                ActivityMap2.getController(map).updateView();
            }
        }
    };
    public final MapChoiceListener mapChoiceListener;
    public final OverlayHandle flagListener;
    public final LocationListener2 locationAddListener;
    public final FnVisitorAdapter routeListener;

    public interface AnimationState {
        Thread getThread();

        float getAltitude();

        float getBearing();
    }

    /**
     * Takes one compass reading, smooths it into compassBearing and, at most every 100 ms, rotates
     * the map and the direction, cursor and bearing views. Pass force to redraw even when the
     * change is under 0.5 degrees.
     */
    public final void updateBearing(float bearing, boolean force) {
        long currentTimeMillis = System.currentTimeMillis();
        float previous = this.compassBearing;
        float diff = previous - bearing;
        // low-pass filter, skipped when the heading wraps around north
        if (!(diff > 180.0F) && !(diff < -180.0F)) {
            // Worked example: with a previous heading of 100 and a reading of 110, the result is
            // 110*0.2 + 100*0.8 = 102. Across north, with previous 350 and reading 10, the
            // difference is 340, so the raw 10 is kept; averaging would give 282 and swing the
            // needle through south.
            bearing = bearing * 0.2F + previous * 0.8F;
        }
        // The filtered heading is stored on every call, even when the redraw below is skipped, so
        // smoothing keeps running while paused or throttled.
        this.compassBearing = bearing;
        // redraw at most every 100 ms, and only on a noticeable change unless forced
        if (!paused && currentTimeMillis - lastBearingUpdate >= 100L && (force || !(Math.abs(lastBearingSent - bearing) < 0.5F))) {
            // lastBearingSent changes only when a redraw happens, so the 0.5 degree check compares
            // against the last drawn heading. Slow drift therefore still triggers a redraw once it
            // adds up.
            float sent = lastBearingSent = this.compassBearing;
            lastBearingUpdate = currentTimeMillis;
            if (rotateWithCompass) {
                // The map angle is set before the arrows are updated, so getRelativeAngle below
                // already returns the new rotation.
                mapController.setRelativeAngle(sent);
            }
            if (showDirection) {
                directionView.setDireccion(mapController.getRelativeAngle() - this.compassBearing);
                directionView.invalidate();
            }
            if (lastLocation != null) {
                gpsCursorView.setDireccion(mapController.getRelativeAngle() - lastLocation.getBearing());
            }
            if (showCompass || rotateWithCompass) {
                bearingView.setDireccion(this.compassBearing);
                bearingView.invalidate();
            }
        }
    }

    /**
     * Does nothing while the drawer controller is active. Otherwise the action is dispatched
     * before the drawer closes.
     */
    public void closeDrawerAndRun(int itemId, Object data) {
        if (drawerController.isActive()) {
            return;
        }
        dispatchMenuAction(itemId, data);
        // 8388611 is Gravity.START
        drawerLayout.d(8388611);
    }

    /**
     * Checks the elevation at the map centre. A value at or below -9999 shows dialog 110 instead
     * of opening the height map.
     */
    public final void checkLocationCoverage() {
        MapDataManager dataManager = MapDataManager.getInstance();
        Location location = mapController.getLocation();
        if (dataManager.elevationAt(location.getLatitude(), location.getLongitude()) <= -9999.0F) {
            showDialog(110);
        } else {
            openHeightMap();
        }
    }

    /**
     * When AIS does not come from the network, the Bluetooth state is checked first. State 1
     * returns without change. State 2 asks the user to enable Bluetooth (request code 15) and
     * returns without toggling.
     */
    @SuppressLint("NewApi")
    public final void toggleAisTracking() {
        if (!app.settings.aisFromNetwork) {
            int state = BluetoothConnection.getConnectionState();
            if (state == 1) {
                return;
            }
            if (state == 2) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 15);
                return;
            }
        }
        if (app.settings.aisTracking) {
            app.services.stop(LoggerConstants.Kind.AIS);
            refreshDashboard(false);
        } else {
            app.services.start(LoggerConstants.Kind.AIS, Boolean.TRUE);
            refreshDashboard(true);
        }
        updateButtons();
        refreshMenu();
        refreshMapState();
    }

    public final void onLocationUpdated(Location location) {
        // The location is stored first because updateBearing reads lastLocation for the cursor
        // direction.
        this.lastLocation = location;
        if (rotateWithBearing && autoCenter && !autoCenterPaused) {
            this.mapController.setRelativeAngle(location.getBearing());
        }
        if (showDirection) {
            directionView.setDireccion(-compassBearing + this.mapController.getRelativeAngle());
            directionView.invalidate();
        }
        if (this.lastLocation != null) {
            gpsCursorView.setDireccion(this.mapController.getRelativeAngle() - this.lastLocation.getBearing());
        }
        // While paused, only the rotation and direction views are updated; the map is neither
        // centred nor refreshed.
        if (!paused) {
            MapController controller = this.mapController;
            if (controller != null) {
                if (autoCenter && !autoCenterPaused) {
                    controller.centerOn(location.getLatitude(), location.getLongitude());
                } else {
                    refreshMapState();
                }
                updateSpeedPanel(false, true);
            }
        }
    }

    /**
     * Fetches the shared managers, adds the overlays, wires the touch listeners and restores
     * state. The event listeners are registered last, so their handlers only run once the
     * controller and overlays above are set up.
     */
    public final void initializeMap() {
        if (DeviceCheck.needsPermission(this)) {
            showDialog(126);
        }
        DeviceCheck.reset();
        if (BuildFlags.TRIAL) {
            TrialManager.checkTrialExpired(this);
        }
        if (BuildFlags.REGISTRATION) {
            RegistrationManager.startRegistrationCheck();
        }
        routeManager = TrackLogger.getInstance();
        routeManager2 = RouteTracker.getInstance();
        overlayManager = OverlayLayerService.getInstance();
        labelOverlay = LabelOverlay.getInstance();
        mapController.setKeepLoaded(true);
        mapController.addOverlay(gpsCursorView);
        mapController.addOverlay(mapLayer);
        mapController.addOverlay(routeOverlay);
        mapController.addOverlay(overlayManager.getOverlay());
        GridLayer grid = gridLayer = new GridLayer();
        mapController.addOverlay(grid);
        mosaicView.setOnTouchListener((view, event) -> onMosaicTouch(view, event));
        mosaicView.setOnChangeSizeListener(() -> postMapUpdate());
        controlPanel.setOnTouchListener((view, event) -> onPanelTouch(view, event));
        setCompassMode(cursorMode);
        applyLayoutSettings();
        handleLaunchIntent();
        if (app.settings.showChangelog) {
            startActivityForResult(new Intent(this, ActivityChangelog.class), 69);
        } else {
            // The permission request runs only when the changelog is not shown.
            PermissionHelper.checkAndRequest(this);
        }
        bindNavigationViews();
        if (!paused) {
            resumeMapState();
        }
        checkCacheSize();
        setNavMode(defaultMapMode);
        app.initNotifier.register(LocationEvent.TYPE, locationAddListener);
        app.initNotifier.register(FlagElement.KEY, flagListener);
        app.initNotifier.register(ServiceEvent.KEY, serviceListener);
        app.initNotifier.register(MapChoiceEvent.KEY, mapChoiceListener);
        app.initNotifier.register(RouteChangeEvent.KEY, routeListener);
        app.initNotifier.register(RenderDoneEvent.TYPE, renderDoneListener);
        app.initNotifier.register(MapInfoEvent.TYPE, mapInfoListener);
        app.initNotifier.register(TypeVisitorNode.TYPE, mapChangeListener);
    }

    public final void openUsefulLinks() {
        openUrl("https://www.maps-app.example/cs/en/more/useful-links");
    }

    /**
     * All live-tracking toggles require trackRecording; without it they show only an error toast.
     */
    public final void toggleGpsGateTracking() {
        AppSettings settings = app.settings;
        if (settings.trackRecording) {
            if (!settings.gpsGateTracking) {
                app.services.start(LoggerConstants.Kind.GPSGATETRACKING);
                showToastResIdAsync(com.obdera.oruxmaps.R.string.start_gpsgatelivetracking);
            } else {
                app.services.stop(LoggerConstants.Kind.GPSGATETRACKING);
                showToastResIdAsync(com.obdera.oruxmaps.R.string.stop_gpsgatelivetracking);
            }
            updateButtons();
        } else {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.stop_live_err);
        }
    }

    /**
     * Intent extras are checked in a fixed order: continuaTrack, cargaRuta, cargaPuntos, and then
     * a track parsed from the intent. A location is returned only when a parsed track is not
     * navigated to a waypoint; every other path returns null.
     */
    public final Location handleIntent(Intent intent) {
        boolean continueTrack = intent.getBooleanExtra("continuaTrack", false);
        Location location = null;
        if (continueTrack) {
            continueTrackAsync(intent.getLongExtra("trackId", -1L));
        } else if (intent.getBooleanExtra("cargaRuta", false)) {
            loadRoutesAsync(intent.getLongArrayExtra("trackId"), null, false, false);
        } else if (intent.getBooleanExtra("cargaPuntos", false)) {
            long[] wpts = intent.getLongArrayExtra("wpts");
            if (intent.getBooleanExtra("verenmapa", false)) {
                loadTracks(wpts, false, false);
            } else if (intent.getBooleanExtra("cargarcomoruta", false)) {
                loadTrackAsync(wpts, false);
            } else {
                loadTrackAsync(wpts, true);
            }
        } else {
            Track track = TrackLoader.fromIntent(intent);
            if (track != null) {
                handleMenuAction(MapAction.STOP_ALL_MODES);
                routeManager2.setCurrentRoute(track);
                int index = intent.getIntExtra("navigatetoindex", -1);
                // navigatetoindex must lie in [0, size). Any other value falls back to centring on
                // the route.
                if (index > -1 && index < track.getWaypoints().size()) {
                    startTrackAndRoute(track, (Waypoint3) track.getWaypoints().get(index), true);
                } else {
                    // center the map on the route
                    GeoPoint point = track.startPoint();
                    // When the track has no start point, its first waypoint is used. If it has
                    // neither, null is returned.
                    if (point == null) {
                        point = track.firstWaypoint();
                    }
                    if (point != null) {
                        location = new Location("");
                        location.setLatitude(point.latitude);
                        location.setLongitude(point.longitude);
                    }
                    if (!paused) {
                        showDialog(114);
                    }
                }
            }
        }
        return location;
    }

    /**
     * Restores the map after start or resume. When GPS is off or has no fix yet, the map is
     * recentred on its own stored location.
     */
    public final void resumeMapState() {
        updateScreenSize();
        refreshDashboard(false);
        this.dashboardController.bind(dashboardItems);
        app.services.refresh();
        mapController.resume();
        if (rotateWithBearing) {
            mapController.setRelativeAngle(routeManager.getBearing());
        }
        Location location = mapController.getLocation();
        if (app.settings.gpsActive) {
            Location current = routeManager.getCurrentLocation();
            if (current != null) {
                onLocationUpdated(current);
            } else {
                mapController.centerOn(location.getLatitude(), location.getLongitude());
            }
        } else {
            mapController.centerOn(location.getLatitude(), location.getLongitude());
        }
        if (app.settings.wptNavigationEnabled) {
            Waypoint3 wpt = routeManager2.getCurrentWpt();
            if (wpt != null) {
                routeOverlay.focusWaypoint(wpt);
            }
        }
        updateDistanceText();
        if (showCompass || rotateWithCompass) {
            checkPermissions();
        }
        updateButtons();
        if (app.settings.sosEnabled) {
            app.openSosActivity();
        }
        clearListeners();
        // This runs on every resume, so fullscreen is toggled again each time startFullscreen is
        // set and the timeout is positive.
        if (startFullscreen && fullscreenTimeout > 0) {
            toggleFullscreen();
        }
        if (startTrackingPending && this.autoStartTracking && !app.settings.gpsActive) {
            toggleTracking();
            // The pending flag is cleared after tracking starts, so a later resume does not toggle
            // tracking off again.
            startTrackingPending = false;
        }
        updateInfoText();
        refreshTrackOverlay();
        if (BuildFlags.TRACKS_IMPORT && pendingStartupCheck) {
            String query = GpsLocationTracker.getInstance().buildQueryString();
            if (query != null) {
                pendingStartupCheck = false;
                UpdateChecker.checkUpdate(this, query);
            }
        }
    }

    /**
     * The label flag and the overlay's membership in the map are changed together, so they always
     * match.
     */
    public final void toggleLabelOverlay() {
        if (labelOverlay.isVisible()) {
            labelOverlay.setPintate(false);
            mapController.removeOverlay(labelOverlay);
        } else {
            labelOverlay.setPintate(true);
            mapController.addOverlay(labelOverlay);
        }
        refreshMapState();
    }

    public final void toggleGpsIesTracking() {
        AppSettings settings = app.settings;
        if (settings.trackRecording) {
            if (!settings.gpsIesTracking) {
                app.services.start(LoggerConstants.Kind.GPSIESTRACKING);
                showToastResIdAsync(com.obdera.oruxmaps.R.string.start_gpsieslivetracking);
            } else {
                app.services.stop(LoggerConstants.Kind.GPSIESTRACKING);
                showToastResIdAsync(com.obdera.oruxmaps.R.string.stop_gpsieslivetracking);
            }
            updateButtons();
        } else {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.stop_live_err);
        }
    }

    /**
     * Accepts "geo:" or "loc:" text. Example: "geo:40.4,-3.7?z=10" is cut to "40.4,-3.7", giving
     * lat 40.4 and lon -3.7. With fewer than two comma parts nothing happens at all.
     */
    public final void handleGeoUri(boolean asWaypoint, String uri, boolean showRoute) {
        String cleaned = uri.replaceAll("geo:", "").trim().replaceAll("loc:", "").trim();
        // drop any query part after the coordinates
        int queryIndex = cleaned.indexOf("?");
        String[] parts = (queryIndex > -1 ? cleaned.substring(0, queryIndex) : cleaned).split(",");
        if (parts.length >= 2) {
            handleMenuAction(MapAction.STOP_ALL_MODES);
            Track track = routeManager2.getCurrentRoute();
            if (track == null) {
                track = new Track();
            }
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(parts[0]);
                lon = Double.parseDouble(parts[1]);
            } catch (Exception e) {
                // By this point all modes have already been stopped, even though no waypoint is
                // added.
                return;
            }
            // Waypoint3 takes longitude before latitude.
            Waypoint3 waypoint = new Waypoint3(track, 0, 0, lon, lat, 0.0F, new Date(), 1, "WPT", "");
            track.addWaypoint(waypoint);
            routeManager2.setCurrentRoute(track);
            if (asWaypoint) {
                switchToGeoNav(waypoint);
            } else {
                startTrackAndRoute(track, waypoint, true);
            }
            onRouteResult(showRoute, -1);
            // GPS tracking is switched on if it is off, so that navigation has fixes.
            if (!app.settings.gpsActive) {
                toggleTracking();
            }
        }
    }

    /**
     * The touch time is recorded for every move, whether or not the map is following GPS.
     */
    public final void moveMapTo(float dx, float dy, boolean pan) {
        if (app.settings.gpsActive && autoCenter && !autoCenterPaused) {
            if (gpsCursorView.isDibujable()) {
                updateTrackPosition(false);
            }
            updateCenterIcon(false);
        }
        lastTouchTime = System.currentTimeMillis();
        mapController.moveBy(dx, dy, pan);
        updateDistanceText();
    }

    /**
     * The ANT logger setting wins over the sensor setting. Sensors are connected with each type
     * the logger reports; with neither setting, dialog 111 is shown.
     */
    public final void startSensors() {
        AppSettings settings = app.settings;
        if (settings.antLoggerEnabled) {
            toggleAntLogger();
        } else if (settings.antSensorsEnabled) {
            AntPlusLogger logger = AntPlusLogger.getInstance();
            connectAntSensors(logger.hasHeartRate(), logger.hasSdm(), logger.hasBikeCadence(), logger.hasBikeSpeed(),
                    logger.hasBikeCadenceSpeed(), logger.hasTemperature(), logger.hasBikePower());
        } else {
            showDialog(111);
        }
    }

    public final void toggleLiveTracking() {
        AppSettings settings = app.settings;
        if (settings.trackRecording) {
            // Starting goes through dialog 100, while stopping takes effect at once.
            if (!settings.liveTracking) {
                showDialog(100);
            } else {
                app.services.stop(LoggerConstants.Kind.LIVETRACKING);
                showToastResIdAsync(com.obdera.oruxmaps.R.string.stop_livetracking);
            }
            updateButtons();
        } else {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.stop_live_err);
        }
    }

    /**
     * Loads tracks on a background task, then hands them to onLoaded on the UI thread. ids takes
     * precedence: when it is non-null, paths is not loaded but is still passed on for the
     * empty-result check. Tracks that fail to load are skipped.
     */
    public final void loadRoutesAsync(long[] ids, String[] paths, boolean navigate, boolean asTracks) {
        runWithProgress(new CancellableTask() {
            private void onLoaded(ArrayList tracks, boolean loadAsTracks, boolean startNavigation, String[] sources) {
                // Results are dropped when the activity is paused or finishing.
                if (!ActivityMap2.isPaused(ActivityMap2.this) && !ActivityMap2.this.isFinishing()) {
                    ActivityMap2.this.dismissDialogSafely();
                    // An empty list means no track loaded, which shows the msg_ruta_ko toast
                    // instead.
                    if (tracks.size() > 0) {
                        if (!loadAsTracks) {
                            ActivityMap2.getRouteDb(ActivityMap2.this).addRoutes(tracks);
                            ActivityMap2.this.onRouteResult(true, -1);
                            if (startNavigation) {
                                ActivityMap2.applyMode(ActivityMap2.this, MapAction.STOP_ALL_MODES);
                                ActivityMap2.applyMode(ActivityMap2.this, MapAction.REVERSE_ROUTE);
                                ActivityMap2.applyMode(ActivityMap2.this, MapAction.SWITCH_ROUTING);
                                ActivityMap2 map = ActivityMap2.this;
                                if (!map.app.settings.trackRecording) {
                                    ActivityMap2.setOverlayVisible(map, true);
                                }
                            } else {
                                ActivityMap2 map = ActivityMap2.this;
                                AppSettings settings = map.app.settings;
                                if (!settings.routeAlarmEnabled && !settings.wptNavigationEnabled && !settings.routeFollowEnabled) {
                                    map.showDialog(114);
                                }
                            }
                        } else {
                            // When loaded as tracks, they go to the overlay manager and not to the
                            // route list.
                            ActivityMap2.getOverlayManager(ActivityMap2.this).addTracks(tracks, true);
                            ActivityMap2.refreshMap(ActivityMap2.this);
                            ActivityMap2.refreshCursor(ActivityMap2.this);
                            if (!BuildFlags.LEGACY_ROUTES) {
                                ActivityMap2.finishLoading(ActivityMap2.this);
                            }
                        }
                    } else {
                        ActivityMap2.this.showToastResIdAsync(com.obdera.oruxmaps.R.string.msg_ruta_ko);
                        if (sources != null && sources.length > 0 && sources[0].contains("localhost:17777")) {
                            ActivityMap2.this.showDialog(116);
                        }
                    }
                }
            }

            @Override
            public void run() {
                ArrayList list = new ArrayList<>();
                if (ids != null) {
                    for (long id : ids) {
                        Track track = TrackLoader2.loadById(id, true, true, true, asTracks);
                        if (track != null) {
                            if (!asTracks) {
                                // Cumulative distances are computed only for tracks loaded as
                                // routes, not as plain tracks.
                                track.updateCumulativeDistances(false);
                            }
                            list.add(track);
                        }
                        // Cancellation or finishing is checked after each track. Returning here
                        // drops every track loaded so far and posts nothing.
                        if (cancelled || ActivityMap2.this.isFinishing()) {
                            return;
                        }
                    }
                } else {
                    if (paths != null) {
                        for (String path : paths) {
                            // the file type is taken from the last three characters of the path
                            Track track = TrackLoader.load(path, null, path.substring(path.length() - 3).toLowerCase(), !asTracks);
                            if (track != null) {
                                if (!asTracks) {
                                    track.updateCumulativeDistances(false);
                                }
                                list.add(track);
                            }
                            if (cancelled || ActivityMap2.this.isFinishing()) {
                                return;
                            }
                        }
                    }
                }
                ActivityMap2.getUiHandler(ActivityMap2.this).post(() -> onLoaded(list, asTracks, navigate, paths));
            }
        });
    }

    /**
     * The cursor is painted and the wake lock taken only while GPS is active. State is restored
     * only once mapInitialized is set.
     */
    public final void onMapResume() {
        if (app.settings.gpsActive) {
            gpsCursorView.setPintate(true);
            if (app.settings.keepScreenOn) {
                acquireWakeLock();
            }
        }
        if (mapInitialized) {
            resumeMapState();
        }
    }

    /**
     * The session track and the current route each add a section only when they have a start
     * point. With neither, a toast is shown instead of the dialog.
     */
    public final void showAreaCalculation() {
        StringBuilder builder = new StringBuilder();
        Track track = routeManager.getTrackSessionInstance();
        if (track.startPoint() != null) {
            builder.append(getString(com.obdera.oruxmaps.R.string.calcula_area_track));
            builder.append("\n");
            builder.append(AreaCalculator.describe(track));
            builder.append("\n\n");
        }
        Track route = routeManager2.getCurrentRoute();
        if (route != null && route.startPoint() != null) {
            builder.append(getString(com.obdera.oruxmaps.R.string.calcula_area_route));
            builder.append("\n");
            builder.append(AreaCalculator.describe(route));
            builder.append("\n\n");
        }
        if (builder.length() > 0) {
            showDialog(123, builder);
        } else {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.no_tracks_area);
        }
    }

    /**
     * The boolean returned by start selects the toast. Stopping shows none.
     */
    public final void toggleMultiTracking() {
        if (app.settings.multiTracking) {
            app.services.stop(LoggerConstants.Kind.MULTITRACKING);
        } else if (app.services.start(LoggerConstants.Kind.MULTITRACKING)) {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.started_multitracking);
        } else {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.error_config_multitracking2);
        }
        updateButtons();
    }

    /**
     * Loads one stored track in the background and makes it the current session. The map is
     * centred on its last point when it has one; otherwise the map is only refreshed.
     */
    public final void continueTrackAsync(long trackId) {
        runWithProgress(new CancellableTask() {
            private void onLoaded(Track track) {
                if (!ActivityMap2.isPaused(ActivityMap2.this) && !ActivityMap2.this.isFinishing()) {
                    ActivityMap2.this.dismissDialogSafely();
                    if (track == null) {
                        ActivityMap2.this.showToastResIdAsync(com.obdera.oruxmaps.R.string.msg_trck_ko);
                    } else {
                        ActivityMap2.getRouteManager(ActivityMap2.this).setSession(track);
                        GeoPoint lastPoint = ActivityMap2.getRouteManager(ActivityMap2.this).getTrackSessionInstance().lastPoint();
                        if (lastPoint != null) {
                            ActivityMap2.getController(ActivityMap2.this).centerOn(lastPoint.latitude, lastPoint.longitude);
                            ActivityMap2.redrawOverlay(ActivityMap2.this);
                        } else {
                            ActivityMap2.refreshMap(ActivityMap2.this);
                        }
                        ActivityMap2.refreshCursor(ActivityMap2.this);
                    }
                }
            }

            @Override
            public void run() {
                Track track = TrackLoader2.loadById(trackId, true, true, true, false);
                // Unlike loadRoutesAsync, the result is simply not posted when cancelled or
                // finishing.
                if (!cancelled && !ActivityMap2.this.isFinishing()) {
                    ActivityMap2.getUiHandler(ActivityMap2.this).post(() -> onLoaded(track));
                }
            }
        });
    }
}
