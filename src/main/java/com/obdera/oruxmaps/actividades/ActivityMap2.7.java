package com.obdera.oruxmaps.actividades;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import java.util.ArrayList;

import unnamed.ActionBarHelper;
import unnamed.AnchoredPopup;
import unnamed.AppEvents;
import unnamed.AppSettings;
import unnamed.BuildFlags;
import unnamed.CameraIntentHelper;
import unnamed.ChartSettings;
import unnamed.Compass;
import unnamed.CursorListener;
import unnamed.Dialogs;
import unnamed.Ellipsoid3;
import unnamed.EntryGroup;
import unnamed.GeoMath;
import unnamed.GotoPointDialog;
import unnamed.ItemDialog;
import unnamed.ItemListFragment;
import unnamed.LifecycleHelper;
import unnamed.LoggerConstants;
import unnamed.MapCacheTasks;
import unnamed.MapController;
import unnamed.MapDataManager;
import unnamed.MapInfoEvent;
import unnamed.MapItem;
import unnamed.MapSource;
import unnamed.MapTileLayer;
import unnamed.NamedTileProvider;
import unnamed.OnlineMapSource;
import unnamed.OverlayLayerService;
import unnamed.PermissionHelper;
import unnamed.PreferenceProfiles;
import unnamed.PrefsHelper;
import unnamed.ProgressObserver;
import unnamed.RouteLayer;
import unnamed.RouteOptions;
import unnamed.RouteTracker;
import unnamed.SensorListener;
import unnamed.StatusBarHelper;
import unnamed.TileProvider;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.TrackLogger;

/**
 * Map screen. It loads profile preferences into fields, lays out the dashboard, and attaches
 * editing, measuring and creation panels to mapContainer. mapOverlay holds the panel most recently
 * attached.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity
        implements Compass.OrientationListener, ItemDialog.Listener, Dialogs.ChartConfigListener,
        GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
    public boolean hideSpeedLimit;
    public TrackLogger routeManager;
    public boolean fragsMap;
    public RouteTracker routeManager2;
    public int mode;
    public boolean dashboardScale;
    public OverlayLayerService overlayManager;
    public int autoScrollDelay;
    public boolean dashboardAutohide;
    public Compass compass;
    public boolean dashboardAutohideUp;
    public Handler handler;
    public FrameLayout mapContainer;
    public boolean dashboardAutohideLat;
    public ImageView compassImage;
    public boolean initialized;
    public boolean appZoomVolEnabled;
    public int zoomKeysStep;
    public RotatingViewView directionView;
    public int zoomVolumeStep;
    public VistaCursorGps gpsCursorView;
    public boolean dashboardLargos;
    public Dialog initDialog;
    public int cursorMode;
    public String autoIntegration;
    public RouteLayer routeLayer;
    public int centerIconMode;
    public MapPanel mapOverlay;
    public boolean precisionCircle;
    public TextView statusText;
    public int autoRotationMode;
    public float mapScale;
    public boolean showDistanceToLast;
    public boolean isTrackballEnabled;
    public int screenHeight;
    public boolean dashboardMoveCursor;
    public int screenHeight2;
    public boolean dashboardDash2;
    public int screenWidth2;
    public boolean alwaysCompass;
    public LifecycleHelper activeTask;
    public boolean autoWaypoint;
    public String lastAltitudeText;
    public int defaultMapMode;
    public float friction;
    public MosaicView2 mosaicView;
    public boolean autoCenter;
    public MapController mapController;
    public boolean pinchZoomEnd;
    public boolean graphAltitude;
    public Animation measureFadeOut;
    public boolean noNavDrawer;
    public boolean noActionBar;
    public Animation measureFadeIn;
    public int bottomOffset;
    public Animation popupFadeIn;
    public boolean fullscreen;
    public Animation popupGrowDown;
    public boolean touchActive;
    public CameraIntentHelper.CaptureResult dialogRef;
    public boolean lockScreen;
    public boolean creatorOpen;
    public AnchoredPopup contextMenu;
    public boolean fusedLocation;
    public boolean editorOpen;
    public long lastTouchTime;
    public boolean dashboardViewer;
    public boolean followingTrack;
    public boolean extraPanel;
    public float baseBearing;
    public boolean rotateMap;
    public Location lastLocation;
    public LinearLayout sidePanel;
    public boolean tracking;
    public Location targetLocation;
    public boolean isCompassMode;
    public double lastAltitude;
    public Dialog activeDialog;
    public boolean routeActive;
    public boolean startGpsInit;
    public boolean centeredOnGps;
    public LinearLayout bottomLayout;
    public boolean centeredOnGps2;
    public final SensorListener eventBus = new SensorListener();
    public boolean firstCenter = true;
    public boolean zoomRotate = true;
    public String trackKeep = "0";
    public final CursorListener cursorListener = new CursorListener() {
        @Override
        public void onEvent(MapInfoEvent event) {
            ActivityMap2 map = ActivityMap2.this;
            // View updates are skipped while pausedOnOldApi is set.
            if (!map.pausedOnOldApi) {
                ActivityMap2.getController(map).updateView();
            }
        }
    };
    public final Runnable hideRunnable;
    public ProgressObserver initProgressListener;

    public interface AnimationState {
        Thread getThread();

        float getAltitude();

        float getBearing();
    }

    public final void dispatchTask16() {
        openDialog(16);
    }

    public final void startTripComputer() {
        // The trip computer starts only when checkPermission returns true. Request code 14 is used
        // if the permission must be asked for.
        if (PermissionHelper.checkPermission(this, true, "android.permission.ACCESS_FINE_LOCATION", R.string.perm_gps, 14)) {
            Intent intent = new Intent(ActivityMap2.this, ActivityTripComputer2Frags.class);
            intent.putExtra("fromMap", true);
            startActivityForResult(intent, 1);
        }
    }

    public final void resetPanel() {
        followingTrack = false;
        // While the extra panel is open, the bearing and compass listener are kept.
        if (!extraPanel) {
            baseBearing = 0.0f;
            releaseRouteListener();
            updateButtons();
        }
        updateInfoVisibility();
    }

    public final void generateMapDb() {
        showProgressDialogWithLock(getString(R.string.generando_mapdb), null, -1);
        aplicacion.getExecutor().submit(MapCacheTasks.initMapDatabaseTask(this));
    }

    public final void updateLocation() {
        showMapsAt(mapController.getLocation());
    }

    public final void showCenterIcon(boolean force) {
        if (force || aplicacion.settings.gpsActive) {
            lastTouchTime = System.currentTimeMillis();
            // force bypasses both the GPS check and the first-centre check; without it only the
            // first call gets this far.
            if (force || firstCenter) {
                firstCenter = false;
                if (aplicacion.settings.gpsActive && !centeredOnGps2) {
                    compassImage.setVisibility(View.VISIBLE);
                }
                // The pending runnable is removed first so only one hide is queued and the
                // autoScrollDelay countdown restarts.
                handler.removeCallbacks(hideRunnable);
                if (!touchActive) {
                    handler.postDelayed(hideRunnable, autoScrollDelay);
                } else if (!centeredOnGps) {
                    compassImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public final void loadPreferences() {
        SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(aplicacion.settings.profileName);
        // Numeric settings are stored as strings. A non-numeric value makes parseInt throw
        // NumberFormatException.
        autoScrollDelay = Integer.parseInt(preferences.getString("autoscroll", "10000"));
        boolean fused = true;
        dashboardScale = preferences.getBoolean("dashboard_scale", true);
        dashboardAutohide = preferences.getBoolean("dashboard_autohide", false);
        dashboardAutohideUp = preferences.getBoolean("dashboard_autohide_up", false);
        dashboardAutohideLat = preferences.getBoolean("dashboard_autohide_lat", false);
        hideSpeedLimit = preferences.getBoolean("dashboard_hidesl", false);
        fragsMap = preferences.getBoolean("frags_map", false);
        dashboardLargos = preferences.getBoolean("dashboard_largos", false);
        // A checked option doubles the zoom step from 1 to 2.
        zoomKeysStep = preferences.getBoolean("app_zoom_keys1", false) ? 2 : 1;
        zoomVolumeStep = preferences.getBoolean("app_zoom_vol1", true) ? 2 : 1;
        boolean smallScreen = BuildFlags.smallScreen;
        zoomRotate = preferences.getBoolean("app_zoom_rotar", !smallScreen);
        pinchZoomEnd = preferences.getBoolean("zoom_pellizco_fin", false);
        appZoomVolEnabled = preferences.getBoolean("app_zoom_vol_en", true);
        setOrientationMode(autoRotationMode = Integer.parseInt(preferences.getString("app_autorotation2", "0")));
        dashboardViewer = preferences.getBoolean("dashboard_viewer", true);
        int previousMode = defaultMapMode;
        // The previous mode is kept for comparison. A changed default is applied to the live map
        // only after initialization; on the first load it is just stored.
        int newMode = defaultMapMode = Integer.parseInt(preferences.getString("app_def_map_mode", smallScreen ? "2" : "3"));
        if (initialized && previousMode != newMode) {
            resetMapMode();
            setMapMode(defaultMapMode);
        }
        int centerMode = Integer.parseInt(preferences.getString("app_def_centro_mode", "1"));
        // Value 1 sets centeredOnGps and 2 sets centeredOnGps2. Any other value leaves both false.
        centeredOnGps = centerMode == 1;
        centeredOnGps2 = centerMode == 2;
        cursorMode = Integer.parseInt(preferences.getString("app_def_cursor_mode1", "0"));
        centerIconMode = Integer.parseInt(preferences.getString("app_def_centro_icon", "0"));
        precisionCircle = preferences.getBoolean("dashboard_precision_circle", true);
        showDistanceToLast = preferences.getBoolean("dashboard_show_dist_ult", !smallScreen);
        autoWaypoint = preferences.getBoolean("app_wpt_auto", false);
        isTrackballEnabled = preferences.getBoolean("app_trackball", true);
        alwaysCompass = preferences.getBoolean("app_alw_compass", false);
        dashboardMoveCursor = preferences.getBoolean("dashboard_mueve_cursor", false);
        dashboardDash2 = preferences.getBoolean("dashboard_dash2", true);
        graphAltitude = preferences.getBoolean("graph_alt", false);
        autoIntegration = preferences.getString("auto_integration", "");
        // Immersive mode needs API 19 or later. On older devices the preference is ignored.
        fullscreen = Build.VERSION.SDK_INT >= 19 && preferences.getBoolean("app_immers", false);
        // The wake lock is always released here. applyGpsState is then called only when GPS
        // auto-start is set and GPS is active.
        releaseWakeLock();
        AppSettings settings = aplicacion.settings;
        if (settings.autoStartGps && settings.gpsActive) {
            applyGpsState();
        }
        // noActionBar is assigned inside this expression. noNavDrawer can only be true when the
        // action bar is shown and "app_nonavdrawer" is set.
        noNavDrawer = !(noActionBar = preferences.getBoolean("app_noactionbar", false))
                && preferences.getBoolean("app_nonavdrawer", false);
        startGpsInit = preferences.getBoolean("startgpsinit", false);
        trackKeep = preferences.getString("track_keep", "0");
        AppSettings current = aplicacion.settings;
        // Fused location is used only when Play Services are present, fused location is not
        // disabled in settings, and the profile does not set "skip_fuse".
        fusedLocation = !current.playServices || current.fusedDisabled || preferences.getBoolean("skip_fuse", false) ? false : fused;
        // Turns the "ui_frict" setting into a friction factor of value / 99 + 0.02. The default 50
        // gives about 0.525, 0 gives 0.02 and 99 gives 1.02, so a setting of 0 still yields a
        // nonzero factor.
        friction = PrefsHelper.getInt(preferences, "ui_frict", 50) / 99.0F + 0.02F;
    }

    public final void dispatchTask113() {
        openDialog(113);
    }

    public final void releaseRouteListener() {
        Compass current = compass;
        if (current != null) {
            current.removeListener(this);
        }
        // The field is cleared even when no compass was set, so later calls see null.
        compass = null;
    }

    public final void applyLayoutSettings() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (aplicacion.settings.immersiveBar) {
            AppBarLayout layout = (AppBarLayout) findViewById(R.id.appbarlayout);
            StatusBarHelper.apply(getWindow(), toolbar, layout);
            // Zero alpha makes this background fully transparent.
            findViewById(R.id.Ll_statusbar).setBackgroundColor(0x00ffffff);
        }

        mapContainer.requestLayout();
        bottomLayout.setVisibility(dashboardScale ? View.VISIBLE : View.GONE);

        updatePanelVisibility(12);

        if (dashboardAutohide) {
            // Autohide sends message 1 after 10 seconds.
            Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, 10000L);
        }

        layoutCompass(dashboardMoveCursor);
        if (alwaysCompass) {
            enterTrackMode();
        } else {
            resetPanel();
        }

        if (precisionCircle) {
            gpsCursorView.setPintaGps(true);
            gpsCursorView.setMetrosPixel((float) lastAltitude);
        } else {
            gpsCursorView.setPintaGps(false);
        }

        if (centeredOnGps) {
            compassImage.setVisibility(View.VISIBLE);
        } else if (centeredOnGps2) {
            compassImage.setVisibility(View.INVISIBLE);
        }

        // Message 12 is queued 10 seconds out only with dashboardAutohideUp; otherwise any pending
        // one is cancelled.
        if (dashboardAutohideUp) {
            handler.sendEmptyMessageDelayed(12, 10000);
        } else {
            handler.removeMessages(12);
        }

        if (screenHeight > 0) {
            toggleFullscreen();
        }
    }

    public final void openMapSelector() {
        Intent intent = new Intent(this, ActivityMapSelector.class);
        intent.putExtra("online", mapController.getCurrentMap() instanceof OnlineMapSource);
        startActivityForResult(intent, 2);
    }

    public final void startRouteTask() {
        // A measuring panel needs both a current route and its path.
        if (routeManager2.getCurrentRoute() == null || routeManager2.getCurrentRoute().getPath() == null) {
            showToastResIdAsync(R.string.no_route);
            return;
        }

        // The panel is built only when hideOverlayIfIdle returns true.
        if (hideOverlayIfIdle()) {
            routeActive = true;
            mapOverlay = MapPanelFactory.createMeasureRoutePanel(this, mapController, new RouteOptions());
            // The bottom offset is passed only outside fullscreen and when the width is at least
            // the height; otherwise 0 is passed.
            mapOverlay.attach(mapContainer, View.VISIBLE, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
        }
    }

    public final void resetNavigation() {
        Aplicacion app = aplicacion;
        if (app.settings.multiTrack) {
            app.services.setMode(LoggerConstants.Kind.MULTITRACKING);
        }
        routeManager.stopLogging(0, handler, false);
        resetCompass();
        releaseWakeLock();
        lastLocation = null;
        // The map angle is reset only when the map rotates; the cursor direction is always reset.
        if (rotateMap) {
            mapController.setRelativeAngle(0.0f);
        }
        gpsCursorView.setDireccion(0.0f);
        gpsCursorView.setPintate(false);
        if (!centeredOnGps) {
            compassImage.setVisibility(View.INVISIBLE);
        }
        refreshMapState();
        refreshDashboard(false);
        updateButtons();
    }

    // Restores a pending photo capture from the saved state.
    public final void restoreState(Bundle bundle) {
        if (bundle != null) {
            String string = bundle.getString("photoUri0");
            if (string != null) {
                (dialogRef = new CameraIntentHelper.CaptureResult()).uri = Uri.parse(string);
                dialogRef.filePath = bundle.getString("photoUri1");
                dialogRef.fileName = bundle.getString("photoUri2");
            }
            // After any restore the launch intent becomes a plain MAIN intent, so a recreated
            // activity no longer sees its original extras.
            setIntent(new Intent("android.intent.action.MAIN"));
        }
    }

    public final void continueDownload() {
        Intent intent = new Intent(this, ActivityMapDownloader.class);
        intent.putExtra("mapa", mapController.getCurrentMap().getName());
        intent.putExtra("continuar", true);
        startActivityForResult(intent, 7);
    }

    public final void openTracks() {
        // The tracks list is not opened while the creator or editor panel is open.
        if (creatorOpen || editorOpen) {
            return;
        }

        Location loc = mapController.getLocation();
        Intent syncIntent = new Intent(this, ActivityTracks.class);
        Track ts = routeManager.getTrackSessionInstance();
        syncIntent.putExtra("track", ts.dbId);
        syncIntent.putExtra("lat", loc.getLatitude());
        syncIntent.putExtra("lon", loc.getLongitude());
        startActivityForResult(syncIntent, 10);
    }

    public final void refreshOruxMap() {
        LifecycleHelper task = activeTask;
        // The map is refreshed only when an active task exists and reports ready for this
        // controller.
        if (task != null && task.isReady(mapController)) {
            mosaicView.setOruxMap(true);
            if (dashboardMoveCursor) {
                layoutCompass(true);
            }
        }
        lastAltitudeText = null;
    }

    public final void openTrackEditor() {
        AppSettings settings = aplicacion.settings;
        if (settings.logging) {
            showToastResIdAsync(R.string.error_clean);
            return;
        }
        // The editor will not open while logging, GPS, route following or waypoint navigation is
        // active. Logging gets its own toast; the other cases share one.
        if (!settings.gpsActive && !settings.routeFollowing && !settings.wptNavigating) {
            if (hideOverlayIfIdle()) {
                editorOpen = true;
                compassImage.setVisibility(View.VISIBLE);
                if (dashboardMoveCursor) {
                    layoutCompass(false);
                }
                ActivityMap2 map = this;
                (mapOverlay = new TrackEditorPanel(this, mapController, z -> map.onEditorClosed(z)))
                        .attach(mapContainer, 0, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
            }
            return;
        }
        showToastResIdAsync(R.string.error_stop_nav);
    }

    public final void openRouteMenu() {
        // Route options open only with no active route and no waypoint navigation; otherwise
        // dialog 120 opens.
        if (!routeManager2.isActive() && !aplicacion.settings.wptNavigating) {
            openRouteOptions(0);
        } else {
            openDialog(120);
        }
    }

    public final void openStats() {
        Intent intent = new Intent(this, ActivityStats.class);
        intent.putExtra("mainTrack", true);
        startActivity(intent);
    }

    public final void cancelLoadTask() {
        if (contextMenu != null) {
            contextMenu.dismiss();
        }
        contextMenu = null;
    }

    public final void openTrackCreator() {
        if (hideOverlayIfIdle()) {
            creatorOpen = true;
            compassImage.setVisibility(View.VISIBLE);
            if (dashboardMoveCursor) {
                layoutCompass(false);
            }
            ActivityMap2 map = this;
            MapPanel.Callback callback = z -> map.onCreatorClosed(z);
            MapPanel panel;
            // BuildFlags.altTrackCreator selects the touch creator. Both variants report closing
            // through the same callback.
            if (BuildFlags.altTrackCreator) {
                panel = new TouchTrackCreatorPanel(this, mapController, null, callback);
            } else {
                panel = new TrackCreatorPanel(this, mapController, null, callback);
            }
            mapOverlay = panel;
            panel.attach(mapContainer, 0, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
        }
    }

    public final void runLongTask(String source) {
        showProgressDialog(getString(R.string.proceso_largo), null, false);
        ActivityMap2 self = this;
        // The progress dialog is shown first. The query then runs on the executor, off the UI
        // thread.
        aplicacion.getExecutor().submit(() -> {
            self.loadWaypointsForQuery(source);
        });
    }

    public final void loadSelectedMap(Object item) {
        if (item instanceof MapSource) {
            MapController controller = this.mapController;
            // Nothing happens unless the controller is ready and a map is loaded. The new map
            // keeps the current location and scale and uses the layer that layerForZoom returns
            // for the current layer's zoom.
            if (controller != null && controller.isReady() && this.mapController.getCurrentMap() != null) {
                Location location = this.mapController.getLocation();
                int zoom = this.mapController.getCurrentMap().layers[this.mapController.getLayerIndex()].zoom;
                float scale = this.mapController.getScale();
                MapController current = this.mapController;
                MapSource map = (MapSource) item;
                current.loadMap(map, map.layerForZoom(zoom), scale, true, false, location);
                onMapChanged();
            }
        }
    }

    public final void deleteTrack() {
        Track ts = routeManager.getTrackSessionInstance();
        // A dbId below zero means the session track has no database row, so there is nothing to
        // delete.
        if (ts.dbId > -1L) {
            handleMenuAction(MapAction.DELETE);
            loadTracksAsync(new long[]{ts.dbId}, null, true, false);
        } else {
            showToastResIdAsync(R.string.error_backtrack);
        }
    }

    public final void dismissInitDialog() {
        // dismiss can throw if the dialog's window is already gone. The error is ignored so the
        // reference and the LOADING listener are still released.
        try {
            Dialog dialog = initDialog;
            if (dialog != null && dialog.isShowing()) {
                initDialog.dismiss();
            }
        } catch (Exception e) {
        }
        initDialog = null;
        // Pairs with the registration at the end of showInitDialog.
        aplicacion.eventManager.unregister(AppEvents.LOADING, initProgressListener);
    }

    public void onRouteResult(boolean centerView, int offset) {
        if (routeManager2.getCurrentRoute() != null) {
            if (centerView) {
                if (offset == -1) {
                    centerOnRoute();
                } else {
                    centerOnItem(offset);
                }
            }

            refreshDashboard(true);
            refreshMapState();
            updateButtons();
        } else {
            showToastResIdAsync(R.string.msg_ruta_ko);
        }
    }

    public final void openSearch(String s, double lat, double lon) {
        Intent intent = new Intent(ActivityMap2.this, ActivitySearch.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("cadena", s);
        startActivityForResult(intent, 70);
    }

    public final void createSegment() {
        if (aplicacion.settings.logging) {
            routeManager.closeSegment(true, true);
            showToastResIdAsync(R.string.new_segment_created);
        } else {
            showToastResIdAsync(R.string.no_logging);
        }
    }

    public final void clearRouteLayer() {
        routeLayer.clear();
        refreshMapState();
        updateButtons();
    }

    public void dismissProgress() {
        // A failed dismiss is swallowed and the field is always cleared, the same pattern as
        // dismissInitDialog.
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            try {
                this.activeDialog.dismiss();
            } catch (Exception e) {
            }
        }
        this.activeDialog = null;
    }

    public final void saveMapIndex(int idx) {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.profileName);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("fg", idx);
        // The index is stored under "fg" in the active profile. apply writes asynchronously.
        prefEditor.apply();
    }

    public final void openMapsforgeSearch(final String queryString, double minLat, double minLon, double maxLat, double maxLon) {
        final Location locationLatlng = mapController.getLocation();
        Intent search = new Intent(ActivityMap2.this, ActivitySearchMapsforge.class);
        search.putExtra("maxlat", maxLat);
        search.putExtra("maxlon", maxLon);
        search.putExtra("minlat", minLat);
        search.putExtra("minlon", minLon);
        search.putExtra("lat", locationLatlng.getLatitude());
        search.putExtra("lon", locationLatlng.getLongitude());
        search.putExtra("mapsforge_file", queryString);
        search.putExtra("bitmap", ActionBarHelper.captureBitmap(mosaicView));
        startActivityForResult(search, 71);
    }

    public final void toggleBlackBackground() {
        AppSettings settings = Aplicacion.instance.settings;
        if (settings.blackBackground) {
            settings.blackBackground = false;
            mapContainer.setBackgroundColor(getResources().getColor(R.color.backgroundmapview));
        } else {
            settings.blackBackground = true;
            // -16777216 is 0xFF000000, opaque black in ARGB.
            mapContainer.setBackgroundColor(-16777216);
        }
        mapController.resetTiles();
        mapController.redraw();
    }

    public final void openMapsforgeTheme() {
        // Theme settings exist only for Mapsforge maps. The theme comes from a MapTileLayer style
        // or a NamedTileProvider entry group; without one nothing opens.
        if (mapController.getCurrentMap() == null || !mapController.getCurrentMap().hasType(MapSource.MapType.MAPSFORGE)) {
            return;
        }
        Intent renderin = new Intent(ActivityMap2.this, MapsforgeThemeSettings.class);
        final TileProvider layer = mapController.getTileLayer();
        EntryGroup theme = null;
        if (layer instanceof MapTileLayer) {
            theme = ((MapTileLayer) mapController.getTileLayer()).getStyle();
        } else if (layer instanceof NamedTileProvider) {
            theme = ((NamedTileProvider) mapController.getTileLayer()).getEntryGroup();
        }
        if (theme == null) {
            return;
        }
        renderin.putExtra("renderthememenu", theme);
        startActivityForResult(renderin, 12);
    }

    public final void showInitDialog(DialogInterface.OnCancelListener listener) {
        int rotation = Integer.parseInt(PreferenceProfiles.getProfilePrefs(aplicacion.settings.profileName)
                .getString("app_autorotation2", "0"));
        View view = getLayoutInflater().inflate(R.layout.init, (ViewGroup) getCurrentFocus());
        Dialog dialog;
        if (BuildFlags.smallScreen) {
            dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(view);
        } else {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // On larger screens the dialog is at least 75% of the visible frame; for example
            // 1080x1920 gives 810x1440.
            view.setMinimumWidth((int) (rect.width() * 0.75F));
            view.setMinimumHeight((int) (rect.height() * 0.75F));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            dialog = builder.create();
        }
        dialog.setTitle(null);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(listener);
        ActivityMap2 map = this;
        dialog.setOnDismissListener(di -> map.onInitDialogDismissed(rotation, di));
        initDialog = dialog;
        // With app_autorotation2 at 0, orientation is locked while the dialog is up. The same
        // value is captured for the dismiss listener.
        if (rotation == 0) {
            ActionBarHelper.lockOrientation(this);
        }
        dialog.show();
        // The progress listener is registered only after the dialog is shown; dismissInitDialog
        // unregisters it.
        aplicacion.eventManager.register(AppEvents.LOADING, initProgressListener);
    }

    public final void dispatchListTask(ArrayList<MapSource> buildingList, int mode, int selectedIndex, float radius) {
        openDialog(122, buildingList, mode, selectedIndex, radius);
    }

    @Override
    public void onItem(MapItem item) {
        // Items go only to an ItemListFragment tagged "fm"; otherwise they are dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fm");
        if (fragment instanceof ItemListFragment) {
            ((ItemDialog.Listener) fragment).onItem(item);
        }
    }

    public final void openProfiles() {
        startActivityForResult(new Intent(this, ActivityProfiles.class), 0);
    }

    public final void openOverlays() {
        if (overlayManager.hasTracks()) {
            openDialog(112);
        } else {
            showToastResIdAsync(R.string.no_overlays);
        }
    }

    public final void updateDistanceText() {
        // Only compass mode has a targetLocation to measure against. Outside it the status text is
        // left as it was.
        if (!isCompassMode) {
            return;
        }
        Location loc = mapController.getLocation();
        double locLat = loc.getLatitude();
        double locLng = loc.getLongitude();
        double destLat = targetLocation.getLatitude();
        double destLng = targetLocation.getLongitude();
        double dist = GeoMath.distance(locLat, locLng, destLat, destLng);
        // The destination is passed as the first point, so this is the initial bearing from the
        // target towards the current map location.
        double theta = Ellipsoid3.initialBearing(destLat, destLng, locLat, locLng);

        // Estimated time to destination (seconds)
        String etaStr = "";
        Track ts = routeManager.getTrackSessionInstance();
        boolean hasSpeedSource = (aplicacion.settings.logging && ts.getLastSegment().distance > 0) ||
                (aplicacion.settings.speedLimitEnabled && aplicacion.settings.speedLimit > 0);
        if (hasSpeedSource) {
            double speed;
            if (aplicacion.settings.speedLimitEnabled && aplicacion.settings.speedLimit > 0) {
                speed = aplicacion.settings.speedLimit;
            } else {
                speed = ts.getLastSegment().distance;
            }
            // This cannot divide by zero, because hasSpeedSource only holds when the chosen speed
            // is above zero. A configured speed limit takes precedence over the last segment's
            // value. Example: a distance of 1500 at a speed of 5 gives 300 seconds.
            double seconds = dist / speed;
            etaStr = "->" + TimeFormat.formatDuration((long) seconds);
        }

        String extra = MapDataManager.getInstance().formatDelta(targetLocation, loc, dist);
        // Distance is scaled by the unit factor and shown with two decimals. The bearing is
        // zero-padded to five characters with one decimal, so 7.5 becomes "007.5". The delta text
        // and ETA follow and either may be empty.
        String format = String.format("%.2f %s (%05.1f\u00b0)%s%s"
                , dist * aplicacion.settings.unitFactor
                , aplicacion.settings.unitLabel
                , theta
                , extra
                , etaStr
        );

        statusText.setText(format);
    }

    public final void updateInfoVisibility() {
        // The direction view shows only when the viewer is enabled and a track is followed or the
        // extra panel is open.
        if (dashboardViewer && (followingTrack || extraPanel)) {
            directionView.setVisibility(View.VISIBLE);
        } else {
            directionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChartConfigChanged(ChartSettings.ChartConfig config) {
        // Every fragment that implements ChartConfigListener receives the change.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Dialogs.ChartConfigListener) {
                ((Dialogs.ChartConfigListener) fragment).onChartConfigChanged(config);
            }
        }
    }

    public final void toggleReliefMap() {
        MapDataManager manager = MapDataManager.getInstance();
        Location location = mapController.getLocation();
        // An elevation of -9999 or lower at the map centre means no data. In that case relief
        // cannot be switched on and dialog 133 opens instead. Switching relief off is always
        // allowed.
        if (!aplicacion.settings.reliefMap && manager.getElevation(location.getLatitude(), location.getLongitude()) <= -9999.0F) {
            openDialog(133);
        } else {
            AppSettings settings = aplicacion.settings;
            // XOR with true flips the flag. The new value is stored in the active profile before
            // the redraw.
            settings.reliefMap ^= true;
            PreferenceProfiles.getProfilePrefs(settings.profileName).edit()
                    .putBoolean("relief_map_mf", aplicacion.settings.reliefMap).apply();
            mapController.redraw();
            updateButtons();
        }
    }
}
