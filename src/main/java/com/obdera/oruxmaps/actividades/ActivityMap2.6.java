package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obdera.billingmodule.BaseGamePlayActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import unnamed.AppSettings;
import unnamed.BluetoothUtils;
import unnamed.BuildFlags;
import unnamed.ButtonsFactory;
import unnamed.CalibratedMapSource;
import unnamed.Compass;
import unnamed.ConfirmDialog;
import unnamed.ConfirmDialogs;
import unnamed.Dashboard;
import unnamed.DashboardAnimator;
import unnamed.Dialogs;
import unnamed.ElevationProvider;
import unnamed.GotoPointDialog;
import unnamed.LoggerConstants;
import unnamed.MapController;
import unnamed.MapSource;
import unnamed.MapTasks;
import unnamed.MeasureView;
import unnamed.NavDrawer;
import unnamed.OrientationSensor;
import unnamed.OverlayManager;
import unnamed.PanelConfig;
import unnamed.PermissionHelper;
import unnamed.PowerUtils;
import unnamed.PreferenceProfiles;
import unnamed.RouteManager;
import unnamed.ScreenCapture;
import unnamed.SosNotifier;
import unnamed.StatusIcons;
import unnamed.Track;
import unnamed.TutorialConfig;
import unnamed.Waypoint;

public class ActivityMap2 extends MiSherlockFragmentActivity implements
        Compass.OrientationListener, Dialogs.Listener,
        ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener, MiSherlockFragmentActivity.UiPoster {
    public RouteManager routeManager;
    public ImageView dashboardToggle;
    public int currentMode;
    public OverlayManager overlayManager;
    public boolean started;
    public Handler handler;
    public FrameLayout mapFrame;
    public RotatingViewView rotatingView;
    public VistaCursorGps gpsCursorView;
    public boolean verticalButtons;
    public Dialog dialog;
    public int lastOrientation;
    public MeasureView measureView;
    public Waypoint selectedWaypoint;
    public OrientationSensor orientationSensor;
    public MapPanel mapPanel;
    public TextView measureText;
    public float lastBearing;
    public int dashboardWidth;
    public int screenHeight;
    public int wideThreshold;
    public boolean newDashboard;
    public int screenWidth;
    public boolean quickWaypoints;
    public String currentLayer;
    public NavDrawer navDrawer;
    public MosaicView2 mosaicView;
    public MapController mapController;
    public Animation showAnimation;
    public boolean navDrawerHidden;
    public boolean toolbarHidden;
    public Animation fadeAnimation;
    public int topOffset;
    public Animation hideAnimation;
    public boolean fullScreen;
    public boolean mapLocked;
    public StatusIcons statusIcons;
    public boolean creatingRoute;
    public boolean warnBeforeLogging;
    public boolean editingTrack;
    public int menuMode;
    public ImageView gpsButton;
    public ImageView trackButton;
    public boolean mapMoved;
    public boolean manualRotation;
    public ViewGroup buttonsRoot;
    public boolean compassRotation;
    public float rotationAngle;
    public ViewGroup buttonsPanel;
    public boolean bearingRotation;
    public LinearLayout dashboardTop;
    public boolean trackRotation;
    public boolean keepGps;
    public View dashboardView;
    public boolean measuring;
    public LinearLayout dashboardBottom;
    public boolean panelShown;
    public boolean screenLocked;
    public boolean nightMode;
    public LinearLayout captureLayout;
    public final DashboardAnimator dashboardAnimator = new DashboardAnimator();
    /**
     * The button size scales with screen density; for example, a density of 2.0 gives 104 px.
     */
    public final int buttonSize = (int) (Aplicacion.instance.settings.density * 52.0F);
    public boolean rotationEnabled = true;
    /**
     * Starts at -1, so the first non-forced refresh rebuilds unless the manager also reports -1.
     */
    public long dashboardVersion = -1L;
    public final Dashboard dashboardManager = new Dashboard();
    public ArrayList<Dashboard.Item> dashboardItems = new ArrayList<>();
    public final View.OnLongClickListener onDLLongClick;
    public final View.OnClickListener onDLClick;

    public interface BackgroundWork {
        Thread getThread();

        float getProgress();

        float getTotal();
    }

    public final void toggleCyclePower() {
        if (app.settings.cycleConnected) {
            showToast(com.obdera.oruxmaps.R.string.title_disconnecting_cycle);
            app.services.stop(LoggerConstants.Kind.CYCLE_POWER);
        } else {
            int btState = BluetoothUtils.checkAdapter();
            // A state of 1 ends here without updating buttons or the dashboard. A state of 2 asks
            // the system to enable Bluetooth, and the outcome comes back under request code 86.
            if (btState == 1) {
                return;
            }
            if (btState == 2) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 86);
                return;
            }
            // The stored MAC is passed so the search screen can target the known device. Its
            // result comes back under request code 84.
            Intent intent = new Intent(this, ActivityBluetoothSmartSearchDialog.class);
            intent.putExtra("close", true);
            intent.putExtra("mac", Aplicacion.instance.settings.cycleMac);
            startActivityForResult(intent, 84);
            showToast(com.obdera.oruxmaps.R.string.title_connecting_cycle);
        }
        updateButtons();
        refreshDashboard(true);
    }

    public final void createButtons() {
        ButtonsFactory.create(this, buttonsPanel, buttonsRoot, verticalButtons, onDLClick, onDLLongClick);
        gpsButton = (ImageView) findViewById(com.obdera.oruxmaps.R.id.nav_start_gps);
        trackButton = (ImageView) findViewById(com.obdera.oruxmaps.R.id.enable_tracklog_button);
    }

    public final void loadProfile(Object object) {
        // The argument must be a String profile name; anything else fails the cast. A name that
        // does not exist does nothing and shows no message.
        String profile = (String) object;
        if (PreferenceProfiles.exists(profile)) {
            PreferenceProfiles.load(profile);
            showToast(com.obdera.oruxmaps.R.string.perfil_cargado);
            showProgress(getString(com.obdera.oruxmaps.R.string.proceso_largo), null, -1);
            // A weak reference lets the background task finish without holding the activity alive.
            // The callback receives the reference and not a strong one.
            WeakReference reference = new WeakReference<>(this);
            ActivityMap2 map = this;
            Runnable runnable = () -> map.afterProfileLoaded(reference);
            app.getExecutor().submit(MapTasks.reloadProfile(this, runnable));
        }
    }

    public final void toggleSos() {
        if (app.settings.sosEnabled) {
            // The two permissions are checked in turn, and each missing one aborts the toggle. The
            // user has to toggle again once it is granted.
            if (!PermissionHelper.check(this, true, "android.permission.SEND_SMS", com.obdera.oruxmaps.R.string.perm_sms1, 15)) {
                return;
            }
            if (!PermissionHelper.check(this, true, "android.permission.READ_PHONE_STATE", com.obdera.oruxmaps.R.string.perm_sms2, 15)) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            // isNotificationPolicyAccessGranted only exists from API 23, hence the version guard.
            // Without that access the user is asked first, and SOS is not toggled on this call.
            if (Build.VERSION.SDK_INT >= 23 && !notificationManager.isNotificationPolicyAccessGranted()) {
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(com.obdera.oruxmaps.R.string.do_not_disturb), true);
                ActivityMap2 map = this;
                confirmDialog.setOnOk(() -> map.requestNotificationPolicyAccess());
                confirmDialog.show(getSupportFragmentManager().beginTransaction(), "donotdist", true);
                return;
            }
            if (app.settings.sosIdle) {
                routeManager.startSos();
            } else {
                // The end notice is sent only in Google Play builds, and it goes out before
                // stopSos.
                if (BuildFlags.googlePlay) {
                    SosNotifier.send(getString(com.obdera.oruxmaps.R.string.sos_end), "__sos_end", this);
                }
                routeManager.stopSos();
            }
            updateButtons();
        } else {
            showToast(com.obdera.oruxmaps.R.string.err_sos);
        }
    }

    public final void createWaypoint(Location location) {
        float elevation = getElevation(location.getLatitude(), location.getLongitude());
        if (quickWaypoints) {
            // Waypoint takes longitude before latitude here. A quick waypoint gets an empty name
            // and is stored at once with no further prompt.
            Waypoint waypoint = new Waypoint(routeManager.getTrack(), 0, 0, location.getLongitude(), location.getLatitude(), elevation, new Date(), 1, null, "");
            routeManager.addWaypoint(waypoint);
            refreshMap();
        } else {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("track_id", routeManager.getTrack().id);
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
            intent.putExtra("alt", elevation);
            // The full creation screen reports back under request code 11.
            startActivityForResult(intent, 11);
        }
    }

    // Rebuilds the dashboard; returns false when nothing had to be rebuilt.
    public final boolean refreshDashboard(boolean force) {
        if (!force && stopped) {
            return false;
        }
        long version = dashboardManager.getVersion();
        if (version == dashboardVersion && !force || dashboardWidth <= 0) {
            return false;
        }
        ArrayList<Dashboard.Item> oldItems = dashboardItems;
        ArrayList<LinearLayout> topViews = new ArrayList<>();
        // The old items are released before the new ones are built. The list itself is kept in
        // oldItems so the animator can still compare old and new.
        Dashboard.release(dashboardItems);
        (dashboardItems = dashboardManager.createTopItems(this, topViews, dashboardWidth, version, newDashboard ? Dashboard.Style.NUEVO : Dashboard.Style.ANTIGUO))
                .addAll(dashboardManager.createBottomItems(this, dashboardBottom, dashboardWidth, version, newDashboard ? Dashboard.Style.NUEVO : Dashboard.Style.ANTIGUO));
        dashboardTop.removeAllViews();
        int size = topViews.size();
        // Top views are added in reverse order of creation, so the first item created ends up at
        // the bottom of dashboardTop.
        for (int i = size - 1; i >= 0; i--) {
            dashboardTop.addView(topViews.get(i));
        }
        Resources resources;
        int dimenId;
        if (newDashboard) {
            resources = getResources();
            dimenId = com.obdera.oruxmaps.R.dimen.dash_new_alto;
        } else {
            resources = getResources();
            dimenId = com.obdera.oruxmaps.R.dimen.dash_alto;
        }
        int height = (int) (resources.getDimension(dimenId) * size);
        int maxHeight;
        // The dashboard is capped at half the screen height. For example, with a row height of 40
        // px and a screen height of 1000: 10 rows give 400 px, which stays WRAP_CONTENT (-2); 15
        // rows give 600 px, which exceeds 500 and is fixed at 500.
        dashboardView.setLayoutParams(new LinearLayout.LayoutParams(-2, height > (maxHeight = screenHeight) / 2 ? maxHeight / 2 : -2));
        updateDashboardLayout();
        // Forced rebuilds can run while stopped, but the transition animation only plays when the
        // activity is not stopped.
        if (!stopped) {
            this.dashboardAnimator.animate(oldItems, dashboardItems);
        }
        // The version is stored only after a successful rebuild, so any early return above leaves
        // the next refresh free to try again.
        dashboardVersion = version;
        return true;
    }

    public final void clearTrack() {
        // A track cannot be cleared while logging is active. The confirmation dialog is opened
        // only when a track is loaded.
        if (app.settings.trackLogging) {
            showToast(com.obdera.oruxmaps.R.string.error_clean);
        } else if (!routeManager.hasTrack()) {
            showToast(com.obdera.oruxmaps.R.string.no_track_oaded);
        } else {
            openDialog(11);
        }
    }

    public final void toggleTempeHumidity() {
        if (app.settings.tempeConnected) {
            showToast(com.obdera.oruxmaps.R.string.title_disconnecting_tempe);
            app.services.stop(LoggerConstants.Kind.TEMPE_HUME);
        } else {
            int btState = BluetoothUtils.checkAdapter();
            if (btState == 1) {
                return;
            }
            if (btState == 2) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 80);
                return;
            }
            if (app.services.start(LoggerConstants.Kind.TEMPE_HUME)) {
                showToast(com.obdera.oruxmaps.R.string.title_connecting_tempe);
            } else {
                showToast(com.obdera.oruxmaps.R.string.error_config_tempe);
            }
        }
        updateButtons();
        refreshDashboard(true);
    }

    public final void setupToolbar(Toolbar toolbar) {
        // setSupportActionBar must run before getSupportActionBar, or the bar fetched below would
        // not be this toolbar.
        setSupportActionBar(toolbar);
        if (toolbarHidden) {
            hideToolbar();
        }
        ActionBar bar = getSupportActionBar();
        boolean showTitle = BuildFlags.showTitle;
        bar.z(showTitle);
        getSupportActionBar().I(showTitle ? getString(com.obdera.oruxmaps.R.string.app_name).toUpperCase() : "");
        getSupportActionBar().y(true);
    }

    public final void scheduleSpeedPanel(int arg1) {
        Message message = handler.obtainMessage(11);
        message.arg1 = arg1;
        // Message 11 is delivered ten seconds later with arg1 attached. showTutorial removes
        // pending 11s so it cannot fire mid-tutorial.
        handler.sendMessageDelayed(message, 10000L);
    }

    public final void checkDem() {
        Location location = mapController.getCurrentLocation();
        // A reading at or below -9999 opens dialog 132; any higher value shows the dem_already
        // message instead.
        if (ElevationProvider.getInstance().getElevation(location.getLatitude(), location.getLongitude()) <= -9999.0F) {
            openDialog(132);
        } else {
            showToast(com.obdera.oruxmaps.R.string.dem_already);
        }
    }

    public final void toggleTpms() {
        Aplicacion application = app;
        if (application.settings.tpmsConnected) {
            application.services.stop(LoggerConstants.Kind.TPMS);
        } else {
            int btState = BluetoothUtils.checkAdapter();
            if (btState == 1) {
                return;
            }
            if (btState == 2) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 76);
                return;
            }
            if (app.services.start(LoggerConstants.Kind.TPMS)) {
                showToast(com.obdera.oruxmaps.R.string.started_tpms);
            } else {
                showToast(com.obdera.oruxmaps.R.string.error_config_tpms);
            }
        }
        refreshDashboard(true);
        updateButtons();
    }

    public final void hideDashboard() {
        if (app.settings.autoHideDashboard) {
            // Pending message 1 is removed so it cannot act on the dashboard after it has been
            // hidden. Nothing happens unless auto-hide is enabled.
            handler.removeMessages(1);
            dashboardView.startAnimation(hideAnimation);
            dashboardView.setVisibility(8);
            dashboardToggle.setVisibility(0);
            dashboardToggle.startAnimation(showAnimation);
        }
    }

    public final void showTutorial() {
        closePanel(13);
        dashboardToggle.performClick();
        // Pending delayed messages 12, 11 and 1 are dropped so no panel or dashboard change
        // interrupts the showcase sequence.
        handler.removeMessages(12);
        handler.removeMessages(11);
        handler.removeMessages(1);
        TutorialConfig config = new TutorialConfig();
        config.setDelay(100L);
        config.setMaskColor(Color.argb(200, 20, 20, 20));
        config.setContentTextColor(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r));
        config.setDismissTextColor(-1);
        uk.co.deanwild.materialshowcaseview.d sequence = new uk.co.deanwild.materialshowcaseview.d(this);
        sequence.f(config);
        String exitText = getString(com.obdera.oruxmaps.R.string.exit2);
        String nextText = getString(com.obdera.oruxmaps.R.string.next);
        sequence.d(new MaterialShowcaseView.d(this).j(findViewById(com.obdera.oruxmaps.R.id.Ll_statusbar)).n()
                .i(Color.argb(200, 20, 20, 20)).h(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r)).c(-1)
                .e(nextText).g(exitText).d(Typeface.DEFAULT_BOLD).f(Typeface.DEFAULT_BOLD)
                .b(getString(com.obdera.oruxmaps.R.string.h_website)).a());
        // Action bar targets are shown only when the toolbar is visible, since their views are not
        // on screen otherwise.
        if (!toolbarHidden) {
            sequence.b(findViewById(com.obdera.oruxmaps.R.id.action_tracks), getString(com.obdera.oruxmaps.R.string.h_tracks),
                    nextText, exitText);
            sequence.b(findViewById(com.obdera.oruxmaps.R.id.action_wpts), getString(com.obdera.oruxmaps.R.string.h_wpts),
                    nextText, exitText);
            sequence.b(findViewById(com.obdera.oruxmaps.R.id.action_routes), getString(com.obdera.oruxmaps.R.string.h_routes),
                    nextText, exitText);
            sequence.b(findViewById(com.obdera.oruxmaps.R.id.action_maps), getString(com.obdera.oruxmaps.R.string.h_maps),
                    nextText, exitText);
            sequence.b(findViewById(com.obdera.oruxmaps.R.id.action_more), getString(com.obdera.oruxmaps.R.string.h_more),
                    nextText, exitText);
        }
        // gpsButton stays null when the layout has no such button, so its step is skipped.
        if (gpsButton != null) {
            sequence.d(new MaterialShowcaseView.d(this).j(gpsButton).l().i(Color.argb(200, 20, 20, 20))
                    .h(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r)).c(-1).e(nextText).g(exitText)
                    .d(Typeface.DEFAULT_BOLD).f(Typeface.DEFAULT_BOLD)
                    .b(getString(com.obdera.oruxmaps.R.string.h_botones)).a());
        }
        sequence.d(new MaterialShowcaseView.d(this).j(dashboardView).l().i(Color.argb(200, 20, 20, 20))
                .h(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r)).c(-1).e(nextText).g(exitText)
                .d(Typeface.DEFAULT_BOLD).f(Typeface.DEFAULT_BOLD).b(getString(com.obdera.oruxmaps.R.string.h_dashboard))
                .a());
        // The drawer toggle lives in the toolbar, so both the drawer and the toolbar must be
        // visible.
        if (!navDrawerHidden && !toolbarHidden) {
            sequence.b(navDrawer.getToggleView((Toolbar) findViewById(com.obdera.oruxmaps.R.id.toolbar)),
                    getString(com.obdera.oruxmaps.R.string.h_nav_drawer), nextText, exitText);
        }
        ActivityMap2 map = this;
        sequence.g(() -> map.onTutorialFinished());
        sequence.i();
    }

    public final void openGamePlay() {
        if (BuildFlags.googlePlay) {
            Intent intent = new Intent(this, BaseGamePlayActivity.class);
            intent.putExtra("app_name", getString(com.obdera.oruxmaps.R.string.app_name));
            intent.putExtra("free", BuildFlags.free);
            startActivityForResult(intent, 888);
        } else {
            openDialog(119);
        }
    }

    public final void toggleVario() {
        Aplicacion application = app;
        if (application.settings.varioConnected) {
            application.services.stop(LoggerConstants.Kind.VARIO);
        } else if (application.services.start(LoggerConstants.Kind.VARIO)) {
            showToast(com.obdera.oruxmaps.R.string.started_vario);
        } else {
            showToast(com.obdera.oruxmaps.R.string.error_config_vario);
        }
        // The dashboard is refreshed whether the sensor started, stopped or failed to configure.
        refreshDashboard(true);
        updateButtons();
    }

    public final void stopAntLogger() {
        app.services.stop(LoggerConstants.Kind.ANTLOGGER);
        refreshDashboard(false);
        updateButtons();
    }

    public final void removeFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fm");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().j(fragment).f();
        }
    }

    public final void openActivitiesWeb() {
        Location location = mapController.getCurrentLocation();
        // Locale.US keeps the decimal separator a dot whatever the device locale is, and six
        // decimals are kept.
        Locale locale = Locale.US;
        String position = String.format(locale, "&lat=%.6f&lon=%.6f", Double.valueOf(location.getLatitude()),
                Double.valueOf(location.getLongitude()));
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(String.format(locale,
                "https://activities.example/app/actividades?user=%s&password=%s&option=%s%s", "", "", "", position)));
        try {
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void toggleGps() {
        AppSettings settings = app.settings;
        if (settings.gpsOn) {
            // GPS cannot be stopped while a track is logging; the user must stop logging first.
            if (settings.trackLogging) {
                showToast(com.obdera.oruxmaps.R.string.error_gps_is_logging);
            } else {
                showToast(com.obdera.oruxmaps.R.string.gps_destracking);
                stopGps();
            }
        } else {
            startGps(false);
        }
    }

    public final void stopHeartLogger() {
        app.services.stop(LoggerConstants.Kind.HEARTLOGGER);
        refreshDashboard(false);
        updateButtons();
    }

    public final void applyFullScreen() {
        if (fullScreen) {
            enterFullScreen(getWindow());
            hideToolbar();
        } else {
            exitFullScreen(getWindow());
            showToolbar();
        }
    }

    public boolean openUrl(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // Returns false when no activity can handle the URL, instead of letting the exception
        // propagate.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void toggleBluetoothGps() {
        AppSettings settings = app.settings;
        // The logging check comes first, so GPS cannot be switched by this toggle while a track is
        // being logged.
        if (settings.trackLogging) {
            showToast(com.obdera.oruxmaps.R.string.error_gps_is_logging);
        } else if (settings.gpsOn) {
            showToast(com.obdera.oruxmaps.R.string.gps_destracking);
            stopGps();
        } else if (settings.useBluetoothGps) {
            startGps(true);
        } else {
            showToast(com.obdera.oruxmaps.R.string.bt_not_sel);
        }
    }

    public void stopMeasuring() {
        measureView.setPintate(false);
        measuring = false;
        measureText.setVisibility(8);
    }

    public final void compactCache() {
        showProgress(getString(com.obdera.oruxmaps.R.string.compact_cache), null, -1);
        app.getExecutor().submit(MapTasks.compactCache(this));
    }

    public final void clearOverlays() {
        overlayManager.clear();
        refreshMap();
    }

    public final void toggleTrackLogging(boolean checkBattery) {
        // The call is ignored entirely while creating a route or editing a track.
        if (!creatingRoute && !editingTrack) {
            if (app.settings.trackLogging) {
                // keepGps decides whether stopping logging also turns GPS off.
                stopTrackLogging(!keepGps);
                if (!app.settings.gpsOn) {
                    gpsCursorView.setPintate(false);
                }
                Track track = routeManager.getTrack();
                // Route creation is offered only for a track with a non-negative id.
                if (app.settings.createRouteAtEnd && track.id >= 0L) {
                    Intent intent = new Intent(this, ActivityRutaCreation.class);
                    intent.putExtra("track_id", track.id);
                    intent.putExtra("export_end", true);
                    startActivityForResult(intent, 18);
                }
            } else {
                // The checks run in order: the warning dialog, then battery optimisation, then
                // track choice. The early returns skip updateTrackingState.
                if (warnBeforeLogging) {
                    openDialog(131);
                    return;
                }
                // Passing checkBattery false skips the battery-optimisation dialog. The check only
                // applies from API 23.
                if (checkBattery && Build.VERSION.SDK_INT >= 23
                        && PowerUtils.isBatteryOptimized((PowerManager) getSystemService("power"), getPackageName())) {
                    openDialog(128);
                    return;
                }
                // With a track already loaded the user chooses through dialog 1; otherwise logging
                // starts directly.
                if (routeManager.hasTrack()) {
                    openDialog(1);
                } else {
                    startTrackLogging(0);
                }
                updateTrackingState();
            }
        }
    }

    public final void stopTrackLogging(boolean alsoGps) {
        // With alsoGps, only stopGps is called here. Without it, logging is stopped through the
        // handler and the UI is refreshed here.
        if (alsoGps) {
            stopGps();
        } else {
            routeManager.stopLogging(1, handler, false);
            updateButtons();
            refreshDashboard(false);
        }
    }

    public final void startLongTask() {
        showProgress(getString(com.obdera.oruxmaps.R.string.proceso_largo), null, -1);
        WeakReference reference = new WeakReference<>(this);
        Runnable runnable = () -> afterLongTask(reference);
        app.getExecutor().submit(MapTasks.longTask(this, runnable));
    }

    public final void checkMapsforgeTheme() {
        if (mapController.getCurrentMap().isType(MapSource.Type.MAPSFORGE)) {
            showMapsforgeThemes();
        }
    }

    public final void showMapsforgeThemes() {
        openDialog(115);
    }

    public final void stopTrackRotation() {
        trackRotation = false;
        resetRotation();
    }

    public final void stopRotation() {
        // Only the first active mode in this order is stopped: compass, then bearing, then track.
        if (compassRotation) {
            stopCompassRotation();
        } else if (bearingRotation) {
            stopBearingRotation();
        } else if (trackRotation) {
            stopTrackRotation();
        }
    }

    public final void showMapPanel() {
        MapSource map = mapController.getCurrentMap();
        // An uncalibrated calibrated map opens dialog 129 instead of the panel.
        if (map instanceof CalibratedMapSource && !((CalibratedMapSource) map).isCalibrated()) {
            openDialog(129, null);
            return;
        }
        if (canShowPanel()) {
            panelShown = true;
            (mapPanel = MapPanels.create(this, mapController, new PanelConfig(false))).show(mapFrame, 0, !fullScreen && screenWidth >= wideThreshold ? topOffset : 0);
        }
    }

    public final void captureScreen(boolean wholeScreen) {
        // A whole-screen capture uses the root decor view and no capture layout; otherwise only
        // the mosaic view is captured, together with captureLayout.
        ScreenCapture.capture(wholeScreen ? getWindow().getDecorView().getRootView() : mosaicView, wholeScreen ? null : captureLayout, true);
    }

    public final void stopCompassRotation() {
        compassRotation = false;
        // A manual rotation keeps its angle; only compass-driven rotation is zeroed.
        if (!manualRotation) {
            rotationAngle = 0.0F;
            resetCompass();
        }
        updateRotationState();
        updateButtons();
        resetRotation();
    }

    public final void resetRotation() {
        mapController.setRotation(0.0F);
        // Map rotation is switched off only when rotation is disabled overall. Otherwise the map
        // stays rotatable at angle 0.
        if (!rotationEnabled) {
            mapController.setRotating(false);
        }
        gpsCursorView.setDireccion(0.0F);
        rotatingView.setDireccion(0.0F);
        gpsCursorView.invalidate();
        rotatingView.invalidate();
    }

    public final void showOptionsDialog() {
        openDialog(102);
    }

    public final void selectLayer() {
        String[] layers = getLayerNames();
        // With no layers a message is shown, a single layer loads directly, and only two or more
        // open the chooser dialog.
        if (layers.length == 0) {
            showToast(com.obdera.oruxmaps.R.string.no_layars);
        } else if (layers.length == 1) {
            loadLayer(layers[0]);
        } else {
            openDialog(104);
        }
    }

    public final void stopBearingRotation() {
        bearingRotation = false;
        resetRotation();
    }

    public final void updateButtons() {
        statusIcons.update(this.mapLocked, compassRotation || manualRotation, orientationSensor.isEnabled(), orientationSensor.isCalibrated());
        AppSettings settings = app.settings;
        int theme = settings.themeMode;
        // Alternative icon set, depending on the chosen theme and color
        int altIcons;
        // Theme 1 always uses the alternate icons. Theme 2 uses them unless themeColor equals
        // -1580318, and any other theme uses the standard ones.
        if (theme != 1 && (theme != 2 || settings.themeColor == -1580318)) {
            altIcons = 0;
        } else {
            altIcons = 1;
        }
        ImageView gpsButton = this.gpsButton;
        // The buttons may be absent from the layout, since createButtons looks them up by id, so
        // each is null-checked.
        if (gpsButton != null) {
            if (settings.gpsOn) {
                gpsButton.setImageResource(altIcons != 0 ? com.obdera.oruxmaps.R.drawable.botones_gps_onx
                        : com.obdera.oruxmaps.R.drawable.botones_gps_on);
            } else {
                gpsButton.setImageResource(altIcons != 0 ? com.obdera.oruxmaps.R.drawable.botones_gps_offx
                        : com.obdera.oruxmaps.R.drawable.botones_gps_off);
            }
        }
        ImageView trackButton = this.trackButton;
        if (trackButton != null) {
            if (app.settings.trackLogging) {
                trackButton.setImageResource(altIcons != 0 ? com.obdera.oruxmaps.R.drawable.botones_tracklogging_stopx
                        : com.obdera.oruxmaps.R.drawable.botones_tracklogging_stop);
            } else {
                trackButton.setImageResource(altIcons != 0 ? com.obdera.oruxmaps.R.drawable.botones_tracklogging_recx
                        : com.obdera.oruxmaps.R.drawable.botones_tracklogging_rec);
            }
        }
        if (app.settings.gpsOn) {
            gpsCursorView.setPintate(true);
        } else {
            gpsCursorView.setPintate(false);
        }
        L();
        updateStatusBar(false, true);
        updateNavigationPanel();
    }
}
