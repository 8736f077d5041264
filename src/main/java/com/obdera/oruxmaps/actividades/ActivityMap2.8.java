package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.obdera.oruxmaps.gl.ActivityHeightMap;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import java.util.List;

import unnamed.ActionMenuHelper;
import unnamed.AppSettings;
import unnamed.BuildFlags;
import unnamed.CancellableTask;
import unnamed.Compass;
import unnamed.ConfirmDialog;
import unnamed.ConfirmDialogs;
import unnamed.DemDownloader;
import unnamed.DialogHelper;
import unnamed.Dialogs;
import unnamed.DisplayUtils;
import unnamed.GeoMath;
import unnamed.GeoPoint;
import unnamed.GotoPointDialog;
import unnamed.LinkMovementHelper;
import unnamed.MapController;
import unnamed.MapInfoEvent;
import unnamed.MapInfoListener;
import unnamed.MapLayer;
import unnamed.MapPoint;
import unnamed.MapProvider;
import unnamed.MapProviderFactory;
import unnamed.MapSource;
import unnamed.MapState;
import unnamed.NavDrawer;
import unnamed.OverlayManager;
import unnamed.PreferenceEntries;
import unnamed.Projection2;
import unnamed.RouteTracker;
import unnamed.ScaleBarUtils;
import unnamed.ScaleProvider;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackOverlay;
import unnamed.TrackPanel;
import unnamed.TrailMapManager;
import unnamed.Waypoint3;

public class ActivityMap2 extends MiSherlockFragmentActivity implements Compass.OrientationListener, Dialogs.Listener,
        ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
    public PiracyChecker piracyChecker;
    public TrackLogger routeManager;
    public boolean sideDashAllowed;
    public RouteTracker routeManager2;
    public ImageView centerButton;
    public int selectedIndex;
    public View bottomSpacer;
    public Handler handler;
    public FrameLayout mapContainer;
    public ImageView compassImage;
    public int currentZoom;
    public VistaCursorGps gpsCursorView;
    public boolean destroyed;
    public Dialog dialog;
    public String autoIntegration;
    public String[] errorLogParts;
    public Intent pendingResultIntent;
    public OverlayManager overlayManager;
    public Waypoint3 currentWaypoint;
    public int centerIconMode;
    public Intent pendingIntent;
    public ViewPanel mapOverlay;
    public float scaleRatio;
    public int mapWidth;
    public int mapHeight;
    public boolean compassVisible;
    public int screenWidth;
    public int screenHeight;
    public MapProvider mapProvider;
    public String lastLayer;
    public boolean itemSelected;
    public NavDrawer drawerController;
    public int followMode;
    public DrawerLayout drawerLayout;
    public int statusBarHeight;
    public MosaicView2 mosaicView;
    public boolean sideDashVisible;
    public MapController mapController;
    public Animation showAnimation;
    public boolean dashboardViewer;
    public Animation fadeOutAnimation;
    public boolean drawerLocked;
    public Animation growFromTopAnim;
    public boolean followingTrack;
    public Animation slideAnimation;
    public int navBarHeight;
    public Animation fadeAnimation;
    public long lastActionTime;
    public boolean fullscreen;
    public boolean overlayPinned;
    public PowerManager.WakeLock wakeLock;
    public boolean savedLayout;
    public ImageView scaleBarImage;
    public int screenRotation;
    public long lastTouchTime;
    public boolean hasFix;
    public ViewGroup mapFragmentContainer;
    public boolean busy;
    public long lastLocationTime;
    public Location lastLocation;
    public View overlayView;
    public boolean autoRotate;
    public double lastResolution;
    public TextView descriptionText;
    public boolean actionPending;
    public TextView distanceText;
    public boolean compassEnabled;
    public final int[] screenOffset = {0, 0};
    /**
     * Scratch [lat, lon] buffer reused by pixel-to-coordinate conversions.
     */
    public final double[] coordBuffer = new double[2];
    public boolean autoCenter = true;
    /**
     * -1 in pendingRequest and pendingResultCode means no activity result is waiting to be
     * replayed.
     */
    public int pendingRequest = -1;
    public int pendingResultCode = -1;
    public final MapState mapState = new MapState();
    public final MapInfoListener mapInfoListener = new MapInfoListener() {
        @Override
        public void onMapInfo(MapInfoEvent event) {
            ActivityMap2 map = ActivityMap2.this;
            // Redraws are skipped while pausedOnOldApi is set.
            if (!map.pausedOnOldApi) {
                ActivityMap2.getController(map).redrawView();
            }
        }
    };
    public final Runnable hideRunnable;

    /**
     * Source of bearing and altitude for animated map moves. The returned thread, if any, is
     * interrupted after each step.
     */
    public interface AnimationState {
        Thread getThread();

        float getAltitude();

        float getBearing();
    }

    public final void applyFullscreenWindow(Window window) {
        View view = (Toolbar) findViewById(com.obdera.oruxmaps.R.id.toolbar);
        ViewGroup.MarginLayoutParams layoutParams = (AppBarLayout.LayoutParams) view.getLayoutParams();
        // 1024 and 2048 are FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN. 5894 hides the status
        // and navigation bars in sticky immersive mode with a stable, full layout.
        window.addFlags(1024);
        window.clearFlags(2048);
        layoutParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(layoutParams);
        bottomSpacer.getLayoutParams().height = 0;
        View spacer = bottomSpacer;
        // Setting the params again is what triggers a relayout after the height was changed in
        // place.
        spacer.setLayoutParams(spacer.getLayoutParams());
        window.getDecorView().setSystemUiVisibility(5894);
    }

    public final void openHeightMap() {
        MapSource map = mapController.getCurrentMap();
        if (map == null) {
            return;
        }
        Intent intent = new Intent(this, ActivityHeightMap.class);
        mapController.getCenterPixel(screenOffset);
        intent.putExtra("x", (float) screenOffset[0]);
        // y is the center pixel moved down by half the map height, using integer division. For
        // example, 1200 with an 801 px map gives 1600.
        intent.putExtra("y", (float) (screenOffset[1] + mapHeight / 2));
        // The tile size comes from level 0, while the scale and index come from the current level.
        // The result returns under request code 66.
        intent.putExtra("tileSize", (float) map.levels[0].tileSize);
        intent.putExtra("escala", (float) map.levels[mapController.getLevelIndex()].getScale());
        boolean online = map instanceof MapLayer;
        intent.putExtra("online", online);
        intent.putExtra("mapa", online ? map.getOnlineName() : map.getName());
        intent.putExtra("indiceMapa", mapController.getLevelIndex());
        startActivityForResult(intent, 66);
    }

    public final void setCompassMode(int mode) {
        gpsCursorView.setCompassMode(mode);
        // The icon follows centerIconMode. mode only reaches the cursor view.
        compassImage.setImageBitmap(PreferenceEntries.getCompassBitmap(centerIconMode));
    }

    @Override
    public void onHandleMessage(Message message, MiSherlockFragmentActivity activity) {
        // Messages that arrive after the activity is destroyed are dropped, so no branch touches
        // views that have been torn down.
        if (destroyed) {
            return;
        }
        int what = message.what;
        boolean zoomIn = false;
        if (what != 1) {
            if (what != 9) {
                if (what != 19) {
                    if (what != 6749) {
                        // While the activity is paused this only cancels the animator; the map is
                        // never zoomed in the background. The animator's thread is interrupted
                        // after every step, whether or not the step was applied.
                        if (what != 268431365) {
                            if (what != 11) {
                                if (what != 12) {
                                    switch (what) {
                                        case 21:
                                            mapController.autoZoomLoad();
                                            mosaicView.setFiltering(true);
                                            refreshMapState();
                                            return;
                                        case 22:
                                            {
                                                ZoomAnimator animator = (ZoomAnimator) message.obj;
                                                if (pausedOnOldApi) {
                                                    animator.cancel();
                                                } else {
                                                    // zoomIn is always false at this point, so the
                                                    // second argument is true only when arg1 is 1.
                                                    mapController.applyZoom(animator.getCurrentValue(), message.arg1 == 1 ? true : zoomIn);
                                                }
                                                Thread thread = animator.getThread();
                                                if (thread != null) {
                                                    thread.interrupt();
                                                }
                                                return;
                                            }
                                        case 23:
                                            mosaicView.setFiltering(true);
                                            refreshMapState();
                                            return;
                                        case 24:
                                            mosaicView.setFiltering(false);
                                            mapController.startInteraction();
                                            return;
                                        case 25:
                                            break;
                                        case 26:
                                            mosaicView.setFiltering(true);
                                            mapController.endInteraction();
                                            refreshMapState();
                                            return;
                                        case 27:
                                            mosaicView.setFiltering(true);
                                            mapController.endInteraction();
                                            // Interaction ends first. The zoom animation to the
                                            // next step runs only when not paused, with filtering
                                            // off until it is done.
                                            if (!pausedOnOldApi) {
                                                float current = mapController.getZoom();
                                                float target = mapController.nextZoomStep(current);
                                                mosaicView.setFiltering(false);
                                                ZoomAnimator animator;
                                                animator = new ZoomAnimator(handler, current, target, currentZoom < 2);
                                                app.getExecutor().submit(animator);
                                            }
                                            return;
                                        case 28:
                                            mapController.prepareMove();
                                            break;
                                        default:
                                            switch (what) {
                                                case 268431361:
                                                    {
                                                        showToastResIdAsync(com.obdera.oruxmaps.R.string.error_log_create);
                                                        String integration = autoIntegration;
                                                        if (integration != null && integration.length() > 0) {
                                                            // The integration string is split on the literal " ,
                                                            // " (space, comma, space), so items separated by a
                                                            // bare comma stay together.
                                                            errorLogParts = autoIntegration.split(" , ");
                                                            requestPermissions(routeManager.getTrackSessionInstance(), errorLogParts);
                                                        }
                                                        return;
                                                    }
                                                case 268431362:
                                                    showToastResIdAsync(com.obdera.oruxmaps.R.string.error_no_log_create);
                                                    return;
                                                default:
                                                    return;
                                            }
                                    }
                                    // Reached from cases 25 and 28 (after prepareMove). obj must
                                    // be an AnimationState and, while paused, also a
                                    // CancellableTask, or the casts throw.
                                    AnimationState state = (AnimationState) message.obj;
                                    if (pausedOnOldApi) {
                                        ((CancellableTask) state).cancel();
                                    } else {
                                        moveMapTo(state.getBearing(), state.getAltitude(), true);
                                    }
                                    Thread thread = state.getThread();
                                    if (thread != null) {
                                        thread.interrupt();
                                    }
                                } else if (System.currentTimeMillis() - lastActionTime > 10000L) {
                                    resetLayoutHeights();
                                } else {
                                    handler.sendEmptyMessageDelayed(12, 10000L);
                                }
                            } else if (System.currentTimeMillis() - lastActionTime > 10000L) {
                                animatePanel(message.arg1);
                            } else {
                                sendDelayedMessage(message.arg1);
                            }
                        } else {
                            routeManager.getTileCache().reload(mapController.getCurrentMap(), mapController.getLevelIndex());
                        }
                    } else {
                        // arg1 0 means success. A null track then does nothing, while a failure
                        // shows obj's text or "Error:". The progress dialog is dismissed in every
                        // case.
                        if (message.arg1 == 0) {
                            Track track = (Track) message.obj;
                            if (track != null) {
                                handleMenuAction(MapAction.STOP_ALL_MODES);
                                routeManager2.setCurrentRoute(track);
                                onRouteResult(true, -1);
                                showDialog(114);
                            }
                        } else {
                            Object obj = message.obj;
                            showToastTextAsync(obj != null ? obj.toString() : "Error:");
                        }
                        dismissDialogSafely();
                    }
                } else {
                    // A queued intent takes priority over a queued activity result. Each is
                    // cleared once replayed, and -1 marks "nothing queued". Only when neither is
                    // queued are the scale bar and UI refreshed.
                    Intent intent = pendingIntent;
                    if (intent != null) {
                        onNewIntent(intent);
                        pendingIntent = null;
                    } else {
                        Intent resultIntent = pendingResultIntent;
                        if (resultIntent == null && pendingRequest == -1 && pendingResultCode == -1) {
                            updateScaleBar();
                            refreshUi();
                        } else {
                            onActivityResult(pendingRequest, pendingResultCode, resultIntent);
                            pendingRequest = -1;
                            pendingResultCode = -1;
                            pendingResultIntent = null;
                        }
                    }
                    // arg2 == 3 asks for a route update whichever branch ran above.
                    if (message.arg2 == 3) {
                        updateFromRoute();
                    }
                }
            } else {
                // Falls back to the default map when the last online map cannot be loaded at the
                // last known location.
                if (!mapController.loadOnlineLast(this.lastLocation)) {
                    mapController.loadDefaultMap();
                }
                updateFromRoute();
            }
        } else {
            // Drops any further queued copies of this message before hiding the overlay and
            // showing the center button.
            handler.removeMessages(1);
            overlayView.startAnimation(fadeAnimation);
            overlayView.setVisibility(8);
            centerButton.setVisibility(0);
            centerButton.startAnimation(showAnimation);
        }
    }

    public final void showAbout() {
        startActivity(new Intent(this, ActivityAcercade.class));
    }

    public final void resetOverlays() {
        overlayManager.reset();
        refreshMapState();
        updateButtons();
    }

    public final void applyWindowLayout(Window window) {
        View view = (Toolbar) findViewById(com.obdera.oruxmaps.R.id.toolbar);
        ViewGroup.MarginLayoutParams layoutParams = (AppBarLayout.LayoutParams) view.getLayoutParams();
        if (app.settings.fullScreen) {
            getWindow().addFlags(1024);
            getWindow().clearFlags(2048);
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(0, statusBarHeight, 0, 0);
        }
        view.setLayoutParams(layoutParams);
        // The bottom spacer reserves the navigation bar height only in portrait with a nav bar
        // present.
        if (navBarHeight > 0 && screenHeight > screenWidth) {
            bottomSpacer.getLayoutParams().height = navBarHeight;
        } else {
            bottomSpacer.getLayoutParams().height = 0;
        }
        View spacer = bottomSpacer;
        spacer.setLayoutParams(spacer.getLayoutParams());
        setSystemUiLayout(window);
    }

    public final void downloadDem(boolean reload, boolean showResult) {
        DemDownloader downloader = new DemDownloader();
        DialogInterface.OnCancelListener listener = di -> dismissDialog(downloader, di);
        showProgressDialog(getString(com.obdera.oruxmaps.R.string.proceso_largo), listener, -1);
        ActivityMap2 map = this;
        DemDownloader.Listener resultListener = result -> map.postTrackUpdate(reload, showResult, result);
        Location location = mapController.getLocation();
        downloader.download(location.getLatitude(), location.getLongitude(), resultListener);
    }

    public final void updateScreenSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = screenWidth = displayMetrics.widthPixels;
        int height = screenHeight = displayMetrics.heightPixels;
        int noHeight = 0;
        // The navigation bar is counted only in portrait. The status bar height is zeroed when
        // statusBarMode > 0 in portrait.
        navBarHeight = width > height ? 0 : DisplayUtils.getNavigationBarHeight(this);
        statusBarHeight = app.settings.statusBarMode > 0 && screenHeight > screenWidth ? 0 : DisplayUtils.getStatusBarHeight(this);
        int viewWidth = mosaicView.getWidth();
        int viewHeight = mosaicView.getHeight();
        // The side dash opens in landscape if allowed and closes in portrait. A square screen
        // leaves it as it is.
        if (sideDashAllowed && !sideDashVisible && screenWidth > screenHeight) {
            toggleSideDash();
        } else if (sideDashVisible && screenWidth < screenHeight) {
            toggleSideDash();
        }
        // Screen metrics and the side dash are updated on every call. Rotation, drawer, compass,
        // fullscreen and dashboard are redone only when the mosaic view's size changed.
        if (viewWidth == mapWidth && viewHeight == mapHeight) {
            return;
        }
        mapHeight = viewHeight;
        mapWidth = viewWidth;
        screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (!drawerLocked) {
            drawerController.setNavSpaceHeight(!fullscreen ? navBarHeight : noHeight);
        }
        layoutCompass(compassVisible);
        toggleFullscreen();
        refreshDashboard(true);
    }

    public final void openInfoDialog() {
        showDialog(101);
    }

    public final void confirmWaypoint() {
        Projection2 projection = mapController.currentProjection();
        MapPoint point = currentWaypoint;
        // Converts the waypoint's pixel position into the shared coordBuffer as [lat, lon], then
        // looks up the elevation there.
        projection.pixelsToCoords(point.x, point.y, coordBuffer);
        GeoPoint geoPoint = currentWaypoint;
        double[] coords = coordBuffer;
        geoPoint.elevation = getAltitudeAt(geoPoint.latitude = coords[0], geoPoint.longitude = coords[1]);
        Waypoint3 waypoint = currentWaypoint;
        if (waypoint.dbId >= 0L) {
            waypoint.showAsync();
        }
        itemSelected = false;
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(null, getString(com.obdera.oruxmaps.R.string.confirm_wpt_pos), true, false);
        ActivityMap2 map = this;
        confirmDialog.setOnConfirm(() -> map.clearPendingRoute());
        // Cancel re-applies the pending waypoint using the same projection that computed its
        // coordinates.
        confirmDialog.setOnCancel(() -> map.applyPendingWaypoint(projection));
        confirmDialog.showWithTag(getSupportFragmentManager().beginTransaction(), "conf_wpt", true);
    }

    public final void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        // release() on a lock that is not held throws, hence the check. The field is cleared
        // either way.
        if (wakeLock != null && wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = null;
    }

    public final void updateScaleBar() {
        ScaleProvider scaleProvider = mapController.getMapScale();
        float imageZoom = mosaicView.getImageZoom();
        if (scaleProvider != null) {
            Location location = mapController.getLocation();
            // The resolution is cached in lastResolution. The bar length is 100 px of ground, for
            // example 2.5 m/px gives 250 m. This is scaled by the unit factor and multiplier, then
            // divided by the image zoom, so 250 at zoom 2 becomes 125.
            double meters = (lastResolution = scaleProvider.getResolution(location.getLatitude(), location.getLongitude())) * 100.0;
            AppSettings settings = app.settings;
            double unitFactor = settings.unitFactor;
            double scaled = meters * unitFactor * settings.scaleMultiplier;
            double zoom = imageZoom;
            ScaleBarUtils.update(distanceText, scaleBarImage, scaled / zoom);
            MapSource map = mapController.getCurrentMap();
            if (map instanceof MapLayer) {
                MapLayer layer = (MapLayer) map;
                if (layer.getAttribution() != null) {
                    descriptionText.setText(Html.fromHtml(layer.getAttribution()));
                    descriptionText.setMovementMethod(LinkMovementHelper.getInstance());
                    return;
                }
            }
            // Only MapLayer sources with an attribution show text, rendered as HTML with clickable
            // links. Any other map clears it. With no scale provider, nothing here is touched.
            descriptionText.setText("");
        }
    }

    public final void openProfile() {
        startActivityForResult(new Intent(this, ActivityMiPerfil.class), 68);
    }

    public final void setupDrawer(Toolbar toolbar) {
        drawerLayout = (DrawerLayout) findViewById(com.obdera.oruxmaps.R.id.drawer_layout);
        NavDrawer drawer = drawerController = new NavDrawer();
        // A locked drawer stays closed (mode 1) and gets no toolbar toggle. drawerController is
        // created either way.
        if (drawerLocked) {
            drawerLayout.setDrawerLockMode(1);
        } else {
            drawer.setupDrawer(toolbar, drawerLayout, this);
        }
    }

    public final void selectTracks() {
        String[] names = TrailMapManager.getTrackNames();
        // With no tracks, only a toast is shown and no dialog is opened.
        if (names.length == 0) {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.msg_no_trk_found);
            return;
        }
        ActivityMap2 map = this;
        new DialogHelper().createDialog(this, (di, which) -> map.openSelectedFile(di, which), names, getString(com.obdera.oruxmaps.R.string.select_tracks)).show();
    }

    public final void showSidePanel() {
        int label = getForegroundPref();
        int[] gridSize = computeGridSize();
        // The side container is gridSize[1] wide and matches the parent's height (-1).
        mapFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(gridSize[1], -1));
        showFragment(createFragment(label), label, compassToggleCallback, 1.0F, gridSize[1]);
    }

    public final void showPopup() {
        // The panel is attached only when hideOverlayIfIdle returns true. It keeps a navigation
        // bar inset only when windowed and not landscape.
        if (hideOverlayIfIdle()) {
            actionPending = true;
            (mapOverlay = new TrackPanel(this, mapController, new TrackOverlay())).attach(mapContainer, 0, !fullscreen && screenHeight >= screenWidth ? navBarHeight : 0);
        }
    }

    public final void toggleRotation() {
        // Flips autoRotate and branches on its new value.
        if (autoRotate ^= true) {
            updateCenterIcon(true);
            updateTrackPosition(true);
            compassImage.setVisibility(0);
        } else {
            if (!overlayPinned && app.settings.autoHideEnabled) {
                // Pending hides are removed, and zeroing lastTouchTime makes the posted hide run
                // at once instead of waiting for idle time.
                handler.removeCallbacks(hideRunnable);
                lastTouchTime = 0L;
                handler.post(hideRunnable);
            }
            resetCompass();
            if (!compassEnabled) {
                // INVISIBLE keeps the compass's space in the layout.
                compassImage.setVisibility(4);
            }
        }
        refreshMapState();
    }

    public final List<Waypoint3> filterNearest(List<Waypoint3> list) {
        // keep only the waypoint closest to the current location
        if (BuildFlags.singleNearest && list.size() > 1) {
            Location location = mapController.getLocation();
            double minDistance = Double.MAX_VALUE;
            Waypoint3 nearest = null;
            for (Waypoint3 waypoint : list) {
                double distance = GeoMath.distance(waypoint.latitude, waypoint.longitude, location.getLatitude(), location.getLongitude());
                if (distance < minDistance) {
                    nearest = waypoint;
                    minDistance = distance;
                }
            }
            list.clear();
            list.add(nearest);
        }
        return list;
    }

    public final void showFragment(Fragment fragment, int label, ActionMenuHelper.CompassToggleCallback callback, float coef, int width) {
        ((ActionMenuHelper) fragment).setCallback(callback);
        Bundle bundle = new Bundle();
        bundle.putBoolean("botones", true);
        bundle.putInt("label", label);
        bundle.putFloat("coef", coef);
        bundle.putInt("ancho", width);
        bundle.putFloat("coefRelojes", 0.8F);
        bundle.putDoubleArray("pos", getCurrentLatLon());
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(com.obdera.oruxmaps.R.id.main_mapa_fragment_int, fragment, "fm").commit();
    }

    public final void applyFollowMode(int mode) {
        followMode = mode;
        // Modes 1–3 each run their own centering. Mode 0 turns on auto-centering only if
        // autoCenter is set. Other values are just stored and passed to the controller.
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode == 3) {
                        centerOnGps();
                    }
                } else {
                    centerOnLastPoint();
                }
            } else {
                enterFollowMode();
            }
        } else if (autoCenter) {
            mapController.setAutoCenter(true);
        }
        mapController.setFollowMode(mode);
    }

    public final void onHeartLoggerButton() {
        if (app.settings.heartLoggerToggles) {
            toggleHeartLogger();
        } else {
            startHeartLogger();
        }
    }

    public final void createTrackTask(boolean zoomIn) {
        float current = mapController.getZoom();
        // zoomIn selects previousZoomStep, the opposite pairing from case 27.
        float target = zoomIn ? mapController.previousZoomStep(current) : mapController.nextZoomStep(current);
        ZoomAnimator animator;
        animator = new ZoomAnimator(handler, current, target, currentZoom < 2);
        app.getExecutor().submit(animator);
    }

    public final void loadMapProvider(String name) {
        mosaicView.setOruxMap(false);
        if (compassVisible) {
            layoutCompass(false);
        }
        lastLayer = name;
        MapProvider provider = mapProvider;
        if (provider != null) {
            // The provider is swapped only when the name needs a different one, and the old one is
            // released before the new one is created.
            if (MapProviderFactory.isDifferentProvider(name, provider)) {
                mapProvider.release(mapController);
                mapProvider = MapProviderFactory.create(name);
            }
        } else {
            mapProvider = MapProviderFactory.create(name);
        }
        mapProvider.load(this, mapController, name, pausedOnOldApi);
    }

    public final void setSystemUiLayout(Window window) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        if (displayMetrics.heightPixels > widthPixels) {
            // Portrait also lays out behind the navigation bar (1792). Landscape only lays out
            // behind the status bar (1280).
            window.getDecorView().setSystemUiVisibility(1792);
        } else {
            window.getDecorView().setSystemUiVisibility(1280);
        }
    }
}
