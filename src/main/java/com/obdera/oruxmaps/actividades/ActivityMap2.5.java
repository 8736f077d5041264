package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.misviews.MyExpandableListViewKml;
import com.obdera.oruxmaps.misviews.ViewRoute;

import java.io.File;
import java.util.ArrayList;

import unnamed.AbstractOverlay;
import unnamed.AltitudeProvider;
import unnamed.AppPaths;
import unnamed.AppSettings;
import unnamed.BluetoothConnection;
import unnamed.BuildFlags;
import unnamed.CanvasRenderer;
import unnamed.ConfirmDialog;
import unnamed.ConfirmDialogs;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.DialogHelper;
import unnamed.Dialogs;
import unnamed.DonateDialog;
import unnamed.FileMapSource;
import unnamed.GotoPointDialog;
import unnamed.GpsCheck;
import unnamed.LayoutDialogFragment;
import unnamed.LoggerConstants;
import unnamed.MapChoiceOptions;
import unnamed.MapController;
import unnamed.MapDataManager;
import unnamed.MapLayer;
import unnamed.MapSource;
import unnamed.MapStyleList;
import unnamed.MapTileLayer;
import unnamed.OrientationSensor;
import unnamed.OverlayLayerService;
import unnamed.PermissionHelper;
import unnamed.PhotoLocationReader;
import unnamed.PreferenceProfiles;
import unnamed.RoutePanel;
import unnamed.RouteTracker;
import unnamed.SensorListener;
import unnamed.TileProvider;
import unnamed.ToolToggle;
import unnamed.TrackCreator;
import unnamed.TrackOverlay;
import unnamed.Waypoint3;
import unnamed.WaypointSearchTask;

public class ActivityMap2 extends MiSherlockFragmentActivity implements OrientationSensor.OrientationListener,
        Dialogs.Listener, ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
    ///PIRACY
    public PiracyChecker piracyChecker;
    public boolean sidePanelsEnabled;
    public RouteTracker routeManager2;
    public int currentMode;
    public OverlayLayerService overlayManager;
    public int screenRotation;
    public ToolToggle mapInteractionEnabled;
    public int zoomLevel;
    public boolean keepScreenOn;
    public FrameLayout mapContainer;
    public ImageView compassImage;
    public boolean activityReady;
    public int dashboardMode;
    public Waypoint3 selectedWaypoint;
    public MapPanel mapOverlay;
    public double mapScale;
    public float mapRotation;
    public int screenWidth;
    public boolean navigating;
    public int screenWidth2;
    public boolean followingRoute;
    public int screenHeight2;
    public String lastLayer;
    public DrawerLayout drawerLayout;
    public int mapZoom;
    public boolean paused;
    public MapController mapController;
    public boolean firstFix;
    public Animation topInAnimation;
    public Animation topOutAnimation;
    public Animation leftInAnimation;
    public boolean hideSpeedLimit;
    public Animation leftOutAnimation;
    public int bottomOffset;
    public boolean fullscreen;
    public Animation rightInAnimation;
    public Animation rightOutAnimation;
    public boolean busy;
    public boolean dialogShown;
    public boolean centeredOnGps;
    public int pendingRequest;
    public boolean nightMode;
    public ViewGroup leftPanel;
    public ViewGroup rightPanel;
    public Location lastLocation;
    public LinearLayout bottomPanel;
    public View infoView;
    public Dialog activeDialog;
    public boolean routeActive;
    public boolean actionPending;
    public final SensorListener eventBus = new SensorListener();
    /**
     * Fixed at construction from the screen density. At density 2.0 it is 104 px.
     */
    public final int headerSize = (int) (Aplicacion.instance.settings.density * 52.0F);
    /**
     * Reused on every tap. Its contents are overwritten each time, so callers must copy the values
     * rather than keep the array.
     */
    public final double[] coordBuffer = new double[2];
    public boolean autoCenter = true;
    public long lastTrackId = -1L;
    public final Runnable hideRunnable;

    public interface AnimationState {
        Thread getThread();

        float getBearing();

        float getAltitude();
    }

    /**
     * Taps are routed in priority order: the top strip, then the side edge strips, then the
     * mode-specific branches below. The first match consumes the tap. A tap within headerSize +
     * mapZoom pixels of the top opens panel 1 only while hideSpeedLimit is off and the panel is
     * closed. Otherwise it falls through to the map.
     */
    public final void onMapTouch(MotionEvent event) {
        int screenY = (int) event.getY();
        int screenX = (int) event.getX();
        if (screenY <= headerSize + mapZoom && !hideSpeedLimit && !getPanelState().isOpen()) {
            updatePanelVisibility(1);
            return;
        }
        if (sidePanelsEnabled) {
            // The margin scales with density. At density 2.0 it is 160 px. Taps in the top margin
            // band never open a side panel. If the panel on that side is already shown, the tap
            // falls through to normal map handling.
            int margin = (int) (app.settings.density * 80.0F);
            if (screenX < margin && screenY > margin) {
                if (!leftPanel.isShown()) {
                    updatePanelVisibility(4);
                    return;
                }
            } else if (screenX > screenWidth - margin && screenY > margin && !rightPanel.isShown()) {
                updatePanelVisibility(8);
                return;
            }
        }
        // All later branches work in map pixel coordinates of the current level.
        int[] pixelCoords = this.mapController.screenToMapPixel(screenX, screenY);
        if (this.routeActive) {
            double[] latLon = new double[2];
            this.mapController.currentLevel().getCrs().pixelToLatLon(pixelCoords[0], pixelCoords[1], latLon);
            // pixelToLatLon fills [0] with latitude and [1] with longitude, so the renderer
            // receives longitude before latitude here.
            final CanvasRenderer renderer = new CanvasRenderer(pixelCoords[0], pixelCoords[1], latLon[1], latLon[0], 0.0f);
            ((AbstractOverlay) this.mapOverlay.getOverlay()).addRenderer(renderer);
            refreshMapState();
        } else if (!this.centeredOnGps && !this.dialogShown) {
            if (this.mapInteractionEnabled.isVisible()) {
                final MapLayer mapLevel = this.mapController.currentLevel();
                // With no current level the tap is ignored.
                if (mapLevel != null) {
                    Location location = new Location("");
                    mapLevel.getCrs().pixelToLatLon(pixelCoords[0], pixelCoords[1], coordBuffer);
                    location.setLatitude(coordBuffer[0]);
                    location.setLongitude(coordBuffer[1]);
                    showMapsAt(location);
                }
            } else {
                // Tapped overlay items take precedence. Next, a pending action drops a waypoint at
                // the tap. Only when neither applies does the online search run, and only if it is
                // enabled and a key is set.
                ArrayList<Waypoint3> tappedWaypoints = new ArrayList<>();
                mapController.collectOverlayItems(tappedWaypoints, pixelCoords[0], pixelCoords[1]);
                if (tappedWaypoints.size() > 0) {
                    showWaypointList(tappedWaypoints);
                } else if (this.actionPending) {
                    ((TrackOverlay) this.mapOverlay.getOverlay()).addWaypoint(pixelCoords);
                } else {
                    AppSettings settings = this.app.settings;
                    if (settings.searchEnabled && settings.searchKey != null) {
                        final double[] latLon = new double[2];
                        mapController.currentLevel().getCrs().pixelToLatLon(pixelCoords[0], pixelCoords[1], latLon);
                        // Search results open in the same list dialog used for tapped items.
                        new WaypointSearchTask(this.app.settings.searchKey, null, 6, latLon[0], latLon[1], 50,
                                waypointList -> showWaypointList(waypointList)).execute(new Void[0]);
                    }
                }
            }
        } else {
            // Reached when centeredOnGps or dialogShown is set. The overlay cast follows
            // centeredOnGps, so with only dialogShown set the current overlay must be a
            // RoutePanel. Elevations of -1000 or lower count as missing and are stored as 0.
            double[] latLon = new double[2];
            this.mapController.currentLevel().getCrs().pixelToLatLon(pixelCoords[0], pixelCoords[1], latLon);
            float altitude = MapDataManager.getInstance().elevationAt(latLon[0], latLon[1]);
            if (this.centeredOnGps) {
                ((RouteCreatorPanel) this.mapOverlay).addPoint(latLon[0], latLon[1], altitude > -1000.0f ? altitude : 0.0f, pixelCoords);
            } else {
                ((RoutePanel) this.mapOverlay).addPoint(latLon[0], latLon[1], altitude > -1000.0f ? altitude : 0.0f, pixelCoords);
            }
        }
    }

    public final void checkCameraPermission() {
        // Does nothing unless AltitudeProvider reports available. Dialog 106 runs the permission
        // check and then tryStartTracking.
        if (AltitudeProvider.isAvailable()) {
            showAppDialog(106);
        }
    }

    /**
     * Requires active logging; without it only an error toast appears and no service changes. The
     * current okLiveTracking flag picks whether to start or stop.
     */
    public final void toggleOkLiveTracking() {
        if (app.settings.loggingActive) {
            if (!app.settings.okLiveTracking) {
                app.services.start(LoggerConstants.Kind.OKMAPTRACKING);
                showToastResIdAsync(R.string.start_oklivetracking);
            } else {
                app.services.stop(LoggerConstants.Kind.OKMAPTRACKING);
                showToastResIdAsync(R.string.stop_oklivetracking);
            }
            // Buttons are refreshed so they reflect the new tracking state.
            updateButtons();
        } else {
            showToastResIdAsync(R.string.stop_live_err);
        }
    }

    public final void checkCacheSize() {
        // The preference is in megabytes and is converted to bytes in long arithmetic. The default
        // of 512 gives 536,870,912 bytes. Because both operands are long, large settings cannot
        // overflow.
        long maxCacheBytes = PreferenceProfiles.getLongPref("cache_max", 512L) * 1048576L;
        File cacheDb = new File(Aplicacion.instance.externalStoragePath + AppPaths.DATA_DIR + "OruxMapsCacheImages.db");
        if (cacheDb.exists() && cacheDb.length() > maxCacheBytes) {
            showAppDialog(44);
        }
    }

    @SuppressLint("CommitTransaction")
    public void showAppDialog(int id, Object... args) {
        // Requests made before the activity is ready are dropped, not queued.
        if (!activityReady) return;
        String text;
        switch (id) {
            case 130:
                // args[0] is a file path. A photo without a readable location gives a toast and no
                // dialog.
                final File photoFile = new File((String) args[0]);
                final Location photoLocation = new PhotoLocationReader().readLocation(photoFile.getAbsolutePath());
                if (photoLocation != null) {
                    new DialogHelper().createDialogFromResource(this,
                            (dialog, which) -> addPhotoWaypoint(photoLocation, photoFile, dialog, which),
                            R.array.entries_photouri
                    ).show();
                } else {
                    showToastResIdAsync(R.string.no_tag);
                }
                return;
            case 129:
                ConfirmDialog.create(this.getString(R.string.err_no_down), false)
                        .show(this.getFragmentHost().getManager(), "nodown", true);
                break;
            case 124:
                ConfirmDialog.create(this.getString(R.string.err_pw1), false)
                        .show(this.getFragmentHost().getManager(), "pm", true);
                break;
            case 125:
                ConfirmDialog.create(this.getString(R.string.err_pw2), false)
                        .show(this.getFragmentHost().getManager(), "pm", true);
                break;
            case 122:
                // args layout: [0] list of MapSource, [1] item count, [2] start index, [3] maximum
                // distance as Float. The count must not exceed the list size. Row 0 holds the ids
                // shown to the user, and row 1 holds the matching paths.
                final int itemCount = (Integer) args[1];
                final int startIndex = (Integer) args[2];
                final float maxDistance = (Float) args[3];
                String[][] routeItems = new String[2][itemCount];
                final ArrayList<MapSource> routeList = (ArrayList<MapSource>) args[0];
                for (int i = 0; i < itemCount; i++) {
                    routeItems[0][i] = routeList.get(i).getMapId();
                    routeItems[1][i] = routeList.get(i).getPath();
                }
                Dialog routeChoice = new DialogHelper().createItemsDialog(this,
                        (dialog, which) -> setRouteFromList(routeItems, startIndex, maxDistance, dialog, which),
                        routeItems[0]
                );
                // The dismiss listener fires on every dismissal, including the one after an item
                // is chosen. It does not fire only on cancel.
                routeChoice.setOnDismissListener(dialog -> onCancelMapDialog(dialog));
                routeChoice.show();
                break;
            case 121:
                final ViewGroup msgContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                // The passed view is added as a child, so it must not already have a parent.
                // Android throws if it does. The dialog is kept in activeDialog.
                msgContainer.addView((View) args[0]);
                Dialog msgDialog = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setView(msgContainer).x(null)
                        .u(R.string.ok, null).a();
                msgDialog.show();
                this.activeDialog = msgDialog;
                break;
            case 123:
                ConfirmDialog.create(args[0].toString(), false)
                        .show(this.getFragmentHost().getManager(), "areas", true);
                break;
            case 119:
                text = (BuildFlags.FREE ? this.getString(R.string.donate_opt) : this.getString(R.string.donate_opt2)) + " " + this.getString(R.string.donate_opt3);
                DonateDialog.show(this, null, BuildFlags.FREE, text);
                break;
            case 120:
                // The second option's label depends on whether a route is loaded when the dialog
                // opens.
                final boolean routeAvailable = this.routeManager2.hasRoute();
                CharSequence[] options = new CharSequence[]{
                        this.getString(R.string.wpt_lista_track),
                        this.getString(routeAvailable ? R.string.wpt_lista_ruta : R.string.menu_geocache)
                };
                new AlertDialog.Builder(this, app.settings.dialogTheme).setItems(options,
                        (dialog, which) -> onPositionChosen(dialog, which)
                ).a().show();

                break;
            case 134:
                new TrackCreator().create(this, (Waypoint3) args[0],
                        () -> addWaypointToTrack(args),
                        (track, options1, name, description) -> startRouteCalc(track, options1, name, description)
                ).show(this.getFragmentHost().getManager(), "creator", true);
                break;
            case 103:
                final LayoutDialogFragment startNavDialog = LayoutDialogFragment.newInstance(R.layout.dialog_nav, true, true, true);
                startNavDialog.setOkListener(() -> launchNavigator(startNavDialog));

                startNavDialog.show(this.getFragmentHost().getManager(), "creator", true);
                break;
            case 113:
                new DialogHelper().createDialogFromResource(this,
                        (dialog, which) -> setDefaultMapMode(dialog, which),
                        R.array.entries_list_modomapa_entr
                ).show();
                break;
            case 127:
                new DialogHelper().createItemsDialog(this,
                        (dialog, which) -> setMapFormat(args, dialog, which),
                        (String[]) args
                ).show();
                break;
            case 112:
                final MyExpandableListViewKml expandableList = new MyExpandableListViewKml(this, overlayManager.getTrackEntries());
                final ViewGroup checklistContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                checklistContainer.addView(expandableList);
                showToastResIdAsync(R.string.long_press);
                new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).x(null)
                        .setView(checklistContainer)
                        .s(dialog -> onDialogDismissed(dialog))
                        .u(R.string.aceptar,
                                (dialog, which) -> onClearConfirmed(dialog, which))
                        .a().show();
                break;
            case 1:
                new AlertDialog.Builder(this, app.settings.dialogTheme)
                        .j(R.string.continuar_tracklog)
                        .v(this.getString(R.string.continuar), (dialog, which) -> onGpsModeOneClick(dialog, which))
                        .q(this.getString(R.string.nuevo_seg), (dialog, which) -> onGpsModeTwoClick(dialog, which))
                        .o(this.getString(R.string.nuevo_trk), (dialog, which) -> onGpsModeZeroClick(dialog, which))
                        .a().show();
                break;
            case 104:
                new DialogHelper().createItemsDialog(this, (dialog, which) -> onOptionChosen(dialog, which), getLayerNames()).show();
                break;
            case 115:
                // The stored style is read before the dialog opens so the save callback can
                // compare against it. mapstyles[0] holds the labels shown.
                String previouslySelected = PreferenceProfiles.getProfilePrefs(app.settings.profileName).getString("mapstyle", null);
                String[][] mapstyles = MapStyleList.getStyles();

                new DialogHelper().createItemsDialog(this, (dialog, which) -> saveMapStyle(previouslySelected, mapstyles, dialog, which), mapstyles[0]).show();
                break;

            case 114:
                boolean hasSegments = routeManager2.getCurrentRoute() != null && routeManager2.getCurrentRoute().getSegments() != null;
                ViewRoute routeSettingsView = new ViewRoute(this, hasSegments, true);
                ViewGroup routeDialogContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                routeDialogContainer.addView(routeSettingsView);
                AlertDialog.Builder routeBuilder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                        .setView(routeDialogContainer)
                        .u(R.string.aceptar, (dialog, which) -> applyRouteAlarms(routeSettingsView, dialog, which));
                routeBuilder.n(R.string.cancel, null);
                routeBuilder.x(null);
                Dialog routeDialog = routeBuilder.a();

                // Outside touches do not close this dialog. Only its buttons or the back key do.
                routeDialog.setCanceledOnTouchOutside(false);
                routeDialog.show();
                break;
            case 100:
                final LayoutDialogFragment mmtDialog = LayoutDialogFragment.newInstance(R.layout.mapmytracks, true, true, true);
                mmtDialog.setOkListener(() -> startLiveTracking(mmtDialog));
                mmtDialog.setContentInflatedListener(view -> restoreMapMyTracksSpinners(view));
                mmtDialog.show(this.getFragmentHost().getManager(), "mmt", true);
                break;
            case 11:
                ConfirmDialog cleanConfirm = ConfirmDialog.create(getString(R.string.clean), true);
                cleanConfirm.setOkAction(() -> resetTrackAndRefresh());
                cleanConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 111:
                // Seven slots, all initially unchecked. setChoice updates this same array in place
                // and applyOptions reads it on OK, so the OK handler sees every tick made while
                // the dialog was open.
                final boolean[] filterChoices = new boolean[]{false, false, false, false, false, false, false};
                new AlertDialog.Builder(this, app.settings.dialogTheme)
                        .setMultiChoiceItems(R.array.entries_list_ant2, filterChoices,
                                (dialog, which, isChecked) -> setChoice(filterChoices, dialog, which, isChecked))
                        .n(R.string.cancel, null)
                        .u(R.string.ok, (dialog, which) -> applyOptions(filterChoices, dialog, which))
                        .a().show();

                break;
            case 8:
                GotoPointDialog gpsDialog = GotoPointDialog.newEmptyInstance();
                gpsDialog.show(this.getFragmentHost().getManager(), "", true);
                break;
            case 101:
                new DialogHelper().createDialogFromResource(this, (dialog, which) -> setTrackMode(dialog, which), R.array.entries_gps_menu).show();
                break;
            case 106:
                PermissionHelper.checkPermissions(this, () -> tryStartTracking());
                break;
            case 102:
                // Each entry is shown as name:description, in the same order as datumList, so the
                // chosen index maps straight back to the datum.
                final Datum[] datumList = DatumRegistry.getDatums();
                String[] datumNames = new String[datumList.length];
                for (int i = 0; i < datumList.length; i++) {
                    datumNames[i] = datumList[i].name + ":" + datumList[i].description;
                }
                new DialogHelper().createItemsDialog(this,
                        (dialog, which) -> importTrackSelection(datumList, dialog, which),
                        datumNames
                ).show();
                break;
            case 16:
                new DialogHelper().createDialogFromResource(this,
                        (dialog, which) -> handleLocationMenuChoice(dialog, which),
                        R.array.entries_list_ira_entr
                ).show();
                break;
            case 116:
                (BuildFlags.ALL_TERRAIN
                        ? AllTerrainRouteBuilderPanel.buildInstallAllTerrainDialog(this)
                        : RouteBuilderPanel.buildInstallBRouterDialog(this)).show();
                break;
            case 44:
                ConfirmDialog cacheConfirm = ConfirmDialog.create(getString(R.string.reset_cache), true);
                cacheConfirm.setOkAction(() -> compactCache());
                cacheConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 110:
                ConfirmDialog loadSpConfirm = ConfirmDialog.create(getString(R.string.sp_dem1), true);
                // OK and cancel both act here: OK turns the mode on, and cancel opens the height
                // map.
                loadSpConfirm.setOkAction(() -> setMapModeOn());
                loadSpConfirm.setCancelAction(() -> openHeightMap());
                loadSpConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 132:
                ConfirmDialog unloadSpConfirm = ConfirmDialog.create(getString(R.string.sp_dem2), true);
                unloadSpConfirm.setOkAction(() -> setMapModeOff());
                unloadSpConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 133:
                ConfirmDialog toggleSpConfirm = ConfirmDialog.create(getString(R.string.sp_dem2), true);
                toggleSpConfirm.setOkAction(() -> setMapModeAlt());
                toggleSpConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 118:
                ConfirmDialog gpsEnableConfirm = ConfirmDialog.create(getString(R.string.error_gps_no_enabled), true);
                gpsEnableConfirm.setOkAction(() -> openLocationSettings());
                gpsEnableConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 117:
                new DialogHelper().createDialogFromResource(this, (dialog, which) -> openStats(dialog, which), R.array.entries_list_which_stats).show();
                break;
            case 126:
                ConfirmDialog endBetaConfirm = ConfirmDialog.create(getString(R.string.error_end_beta), true);
                endBetaConfirm.setOkAction(() -> openMarketPage());
                endBetaConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 128:
                ConfirmDialog blockConfirm = ConfirmDialog.createWithButtons(getString(R.string.error_psm), true, R.string.go_sett, R.string.later);
                blockConfirm.setOkAction(() -> openBatterySettings());
                blockConfirm.setCancelAction(() -> hideOverlay());
                blockConfirm.show(getFragmentHost().getManager(), "", true);
                break;
            case 131:
                ConfirmDialog fuseConfirm = ConfirmDialog.create(getString(R.string.use_fused, getString(R.string.pref_fuse_gps)), false);
                fuseConfirm.setOkAction(() -> disableFuse());
                fuseConfirm.show(getFragmentHost().getManager(), "", true);

        }
    }

    public final void startLogging() {
        // Refuses to run while logging is active and shows a toast.
        if (this.app.settings.loggingActive) {
            showToastResIdAsync(R.string.disable_logging_);
            return;
        }
        // The overlay is only replaced when hideOverlayIfIdle reports true. Otherwise the call
        // does nothing.
        if (this.hideOverlayIfIdle()) {
            this.busy = true;
            this.compassImage.setVisibility(View.VISIBLE);
            this.mapOverlay = MapPanelFactory.createCalibratorPanel(this, this.mapController, ActivityMap2.this::hideCenterMarker, false, new MapChoiceOptions(true));
            // In fullscreen, or when height is less than width, the panel sits at the bottom edge.
            // Otherwise it is raised by bottomOffset.
            this.mapOverlay.attach(this.mapContainer, 0, (this.fullscreen || this.screenHeight2 < this.screenWidth2) ? 0 : this.bottomOffset);
        }
    }

    public final void toggleBluetoothSensor() {
        if (app.settings.preLogConnected) {
            showToastResIdAsync(R.string.title_disconnecting_preslog);
            app.services.stop(LoggerConstants.Kind.BARO_TEMP);
        } else {
            // State 1 returns immediately, and state 2 first asks the system to enable Bluetooth.
            // Both return before the button and dashboard refresh at the end. Request codes 88 and
            // 87 must match the result handling.
            switch (BluetoothConnection.getState()) {
                case 1:
                    return;
                case 2:
                    startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 88);
                    return;
                default:
                    Intent intent = new Intent(this, ActivityBluetoothSmartSearchDialog.class);
                    intent.putExtra("close", true);
                    intent.putExtra("mac", Aplicacion.instance.settings.sensorMac);
                    startActivityForResult(intent, 87);
                    showToastResIdAsync(R.string.title_connecting_preslog);
            }
        }
        updateButtons();
        refreshDashboard(true);
    }

    public final void scheduleDelayedTask() {
        if (GpsCheck.isEnabled()) {
            // Runs collapseOverlay after 6765 ms, and only when the GPS check passes.
            Aplicacion.instance.runDelayed(() -> collapseOverlay(), 6765L);
        }
    }

    public final void showMapLanguageDialog() {
        TileProvider tileProvider = mapController.getTileLayer();
        // Nothing is shown when there is no current map or the tile layer is not a MapTileLayer.
        if (this.mapController.getCurrentMap() != null && tileProvider instanceof MapTileLayer) {
            MapTileLayer curMap = (MapTileLayer) tileProvider;
            String[] names = curMap.getMapFileNames();
            if (names != null && names.length != 0) {
                // The "--" entry is prepended, so dialog index i + 1 maps to names[i]. For
                // example, {"a", "b"} becomes {"--", "a", "b"}.
                String[] choickeNames = new String[names.length + 1];
                choickeNames[0] = "--";
                System.arraycopy(names, 0, choickeNames, 1, names.length);
                // The array is passed as the varargs array itself. That is why case 127 of
                // showAppDialog can cast args back to String[].
                showAppDialog(127, (Object[]) choickeNames);
            } else
                showToastResIdAsync(R.string.no_mf_lang);
        }
    }

    public final void toggleBluetoothCsc() {
        if (app.settings.cscConnected) {
            showToastResIdAsync(R.string.title_disconnecting_csc);
            app.services.stop(LoggerConstants.Kind.CADENCESPEED);
        } else {
            switch (BluetoothConnection.getState()) {
                case 1:
                    return;
                case 2:
                    // This uses different request codes (17 and 14) from the sensor toggle, so the
                    // two results can be told apart.
                    startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 17);
                    return;
                default:
                    Intent intent = new Intent(this, ActivityBluetoothSmartSearchDialog.class);
                    intent.putExtra("close", true);
                    intent.putExtra("mac", Aplicacion.instance.settings.cscMac);
                    startActivityForResult(intent, 14);
                    showToastResIdAsync(R.string.title_connecting_csc);
            }
        }

        updateButtons();
        refreshDashboard(true);
    }

    public final void updateFromRoute() {
        final MapSource currentMap = this.mapController.getCurrentMap();
        if (currentMap instanceof FileMapSource) {
            final String path = currentMap.getPath();
            // A file map reloads only when its path differs from lastLayer. A null path is
            // skipped. Other map sources are always refreshed.
            if (path != null && !path.equals(this.lastLayer)) {
                this.loadMap(path);
            }
        } else this.refreshOruxMap();
    }

    public final void openPreferences(String section) {
        Intent preferencesIntent = new Intent(this, ActivityPreferencesXML2.class);
        preferencesIntent.setAction(section);
        // Request code 0 and the extra "to" = 1 travel with the section action.
        preferencesIntent.putExtra("to", 1);
        this.startActivityForResult(preferencesIntent, 0);
    }

    public final void setMapStyle(Object arg) {
        String currentStyle = PreferenceProfiles.getProfilePrefs(app.settings.profileName).getString("mapstyle", null);
        // Writes only on a real change. null to null is no change, while null to a value, a value
        // to another value, or a value to null all count. runLongTask follows only after a write.
        if ((currentStyle == null && arg != null) || (currentStyle != null && !currentStyle.equals(arg))) {
            PreferenceProfiles.getProfileEditor(this.app.settings.profileName).putString("mapstyle", (String) arg).apply();
            runLongTask();
        }
    }

}
