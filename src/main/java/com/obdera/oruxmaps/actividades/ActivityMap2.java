/*
 * Runs the main map screen. onCreate builds the views, and a thread then waits until the
 * application has finished initialising. After that, initializeMap adds the overlays to the
 * MapController and registers the event listeners that onDestroy unregisters again. Touches pass
 * through onTouchEvent and a GestureDetector into pan, pinch-zoom and rotation calls on the
 * controller; stepped zoom animations run on the executor and report through numbered handler
 * messages, which onHandleMessage applies on the UI thread. Toolbar, drawer and button ids all
 * meet in dispatchMenuAction, numbered dialogs in showAppDialog, and route and navigation changes
 * in applyRouteAction, while results from the screens it opens come back to onActivityResult,
 * which queues them until activityReady is set and message 19 replays them.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.obdera.billingmodule.BaseGamePlayActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.gl.ActivityHeightMap;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.MyExpandableListViewKml;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewRoute;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import com.obdera.oruxmaps.utilidades.MensajesConstantes;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import unnamed.AbstractOverlay;
import unnamed.ActionBarHelper;
import unnamed.ActionMenuHelper;
import unnamed.AlarmHelper;
import unnamed.AltitudeProvider;
import unnamed.AnchoredPopup;
import unnamed.AnimationHelper;
import unnamed.AntPlusLogger;
import unnamed.AppPaths;
import unnamed.AppSettings;
import unnamed.AreaCalculator;
import unnamed.Attachment;
import unnamed.BRouterTask;
import unnamed.BackgroundTask;
import unnamed.BluetoothUtils;
import unnamed.BuildFlags;
import unnamed.ButtonFeedback;
import unnamed.ButtonsFactory;
import unnamed.CalibrationLayer;
import unnamed.CameraIntentHelper;
import unnamed.BackgroundTask;
import unnamed.CanvasRenderer;
import unnamed.ChartFragment;
import unnamed.ChartConfig;
import unnamed.Compass;
import unnamed.CompassFragment;
import unnamed.ConfirmDialog;
import unnamed.ConfirmDialogs;
import unnamed.DashboardAnimator;
import unnamed.DashboardModel;
import unnamed.DashboardViews;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.DemDownloader;
import unnamed.DeviceCheck;
import unnamed.DialogHelper;
import unnamed.Dialogs;
import unnamed.DisplayUtils;
import unnamed.DonateDialog;
import unnamed.Ellipsoid3;
import unnamed.FileUtils2;
import unnamed.FlagElement;
import unnamed.FnVisitorAdapter;
import unnamed.GeoMath;
import unnamed.GeoPoint;
import unnamed.GotoPointDialog;
import unnamed.GpsCheck;
import unnamed.GpsLocationTracker;
import unnamed.GridLayer;
import unnamed.MainDashboardFragment;
import unnamed.IntegrationLauncher;
import unnamed.ItemDialog;
import unnamed.ItemListFragment;
import unnamed.LabelOverlay;
import unnamed.LayoutDialogFragment;
import unnamed.LicenseChecker;
import unnamed.LifecycleHelper;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.LocationSharer;
import unnamed.LoggerConstants;
import unnamed.MapCacheTasks;
import unnamed.MapChangeEvent;
import unnamed.MapChangeListener;
import unnamed.MapChoiceEvent;
import unnamed.MapChoiceListener;
import unnamed.MapController;
import unnamed.MapDataManager;
import unnamed.MapInfoEvent;
import unnamed.MapInfoListener;
import unnamed.TileSourceFactory.MapItem;
import unnamed.MapLayer;
import unnamed.MapMarker;
import unnamed.MapParams;
import unnamed.MapProviderFactory;
import unnamed.MapSource;
import unnamed.MapsforgeStyles;
import unnamed.MapTileLayer;
import unnamed.MeasureView;
import unnamed.MenuPopup;
import unnamed.NamedTileProvider;
import unnamed.NavDrawer;
import unnamed.NavigationPanel;
import unnamed.OnlineMapSource;
import unnamed.GraphHopperTask;
import unnamed.FileMapSource;
import unnamed.OverlayHandle;
import unnamed.OverlayLayerService;
import unnamed.PermissionHelper;
import unnamed.PhotoLocationReader;
import unnamed.PowerUtils;
import unnamed.PreferenceEntries;
import unnamed.PreferenceProfiles;
import unnamed.ProgressCallback;
import unnamed.PrefsHelper;
import unnamed.ProfileFragment;
import unnamed.ProgressEvent;
import unnamed.Projection2;
import unnamed.RegistrationManager;
import unnamed.RenderDoneEvent;
import unnamed.RenderDoneListener;
import unnamed.RouteLineOverlay;
import unnamed.RouteOptions;
import unnamed.RouteOverlay;
import unnamed.PointListener;
import unnamed.RouteTracker;
import unnamed.RoutingTask;
import unnamed.ScaleBarUtils;
import unnamed.ScreenCapture;
import unnamed.SensorListener;
import unnamed.ServiceEvent;
import unnamed.ResultCallback9;
import unnamed.TrackDatabase;
import unnamed.SosNotifier;
import unnamed.StatusBarHelper;
import unnamed.StatusIcons;
import unnamed.StoppableThread;
import unnamed.TileProvider;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.TrackBuilder;
import unnamed.TrackCreator;
import unnamed.TrackFileUtils;
import unnamed.TrackHandle;
import unnamed.TrackLoader;
import unnamed.TrackLogger;
import unnamed.BitmapDecoder;
import unnamed.TrackMenuUpdater;
import unnamed.TrackOverlay;
import unnamed.TrailMapManager;
import unnamed.TrialManager;
import unnamed.TypeVisitorNode;
import unnamed.UpdateChecker;
import unnamed.UriIntentHandler;
import unnamed.ViewUnbinder;
import unnamed.Visitor3;
import unnamed.Waypoint3;
import unnamed.WaypointListFragment;
import unnamed.WaypointRowFactory;
import unnamed.WaypointSearchTask;

/**
 * Besides being the activity, the class serves several roles. It receives compass readings
 * (onOrientation) and takes picked coordinates from the go-to-point dialog (onCoordinatesPicked).
 * It passes chart-config, confirm-dialog and item events on to whichever fragments accept them,
 * and it receives the handler's numbered messages in onHandleMessage.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements
        Compass.OrientationListener, Dialogs.Listener, ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener,
        ItemDialog.Listener, MiSherlockFragmentActivity.UiPoster {
	public static boolean firstLaunch = true;
	public PiracyChecker piracyChecker;
	/**
	 * Cleared in onCreate and set first thing in onDestroy. Handler messages, loaded-track
	 * callbacks, the start-up thread and the restart helper all test it, so that no work touches
	 * views once teardown has begun.
	 */
	public boolean destroyed;
	public ImageView centerImage;
	/**
	 * Runs fling panning. onFling starts it from (0, 0), and mosaicListener reads its position
	 * each time the map view computes scroll. onTouchEvent force-finishes it on every touch event,
	 * so putting a finger down stops a running fling at once.
	 */
	public Scroller scroller;
	public boolean alarmEnabled;
	public ImageView centerButton;
	public View headerTop;
	public View headerBottom;
	/**
	 * Last x and y read from the fling scroller. Both are zeroed when a fling starts, because the
	 * scroller then starts at (0, 0); the first frame's step is therefore its whole position and
	 * each later step is the difference from the previous read.
	 */
	public int lastScrollX;
	public int lastScrollY;
	public View footerView;
	public FrameLayout mapContainer;
	public ImageView compassImage;
	public RotatingViewView rotatingViewView;
	public VistaCursorGps gpsCursorView;
	public boolean hideSpeedLimit;
	public TrackLogger loggerManager;
	public OverlayLayerService overlayManager;
	public AlarmHelper alarmHelper;
	/**
	 * Panel shown over the map for the active mode: calibration, route measuring, map creator,
	 * route editor, track creator or waypoint drawing. It is null when no mode runs;
	 * resetModeFlags, onSaveButton and stopActiveMode clear it, and several touch paths cast it to
	 * the panel type that their own flag implies.
	 */
	public ViewPanel mapOverlay;
	/**
	 * Set by updateScaleBar together with lastResolution. menuClickListener multiplies it by
	 * screenWidth to give the waypoint list a search distance: 2.5 m/px on a 1080 px wide screen
	 * gives 2700.
	 */
	public double lastAltitude;
	public TextView infoText;
	public int screenWidth;
	public View leftPanelView;
	public float pixelScale;
	public View bottomBar;
	public ImageView overlayButton;
	public TextView coordinatesText;
	public TextView distanceText;
	public TextView zoomText;
	public boolean dirty;
	public int gestureMode;
	/**
	 * Recording mode that switchMode could not start because the location permission was still
	 * being requested. The permission result for request 14 passes it to switchMode again when
	 * pendingModeSwitch is set.
	 */
	public int pendingMode;
	/**
	 * When this is set while currentWaypoint2 holds a waypoint, a one-finger move shifts that
	 * waypoint's pixel position by the finger's movement divided by the zoom. Lifting the finger
	 * then calls confirmWaypoint, which turns the new pixel position into coordinates.
	 */
	public boolean mapDragging;
	public MapController mapController;
	public boolean initializing;
	public Animation fadeIn;
	/**
	 * When true, createWaypointHere places its photo waypoint at the map centre even while a track
	 * is being logged, rather than at the current recording fix.
	 */
	public boolean active;
	public Animation fadeOut;
	public long startTime;
	public boolean showTextOverlay;
	public Animation slideAnimation;
	public GridLayer gridLayer;
	/**
	 * Set while a point-picking panel is open. Map taps then go to that panel as a PointListener,
	 * hideOverlayIfIdle refuses to start another mode, openWaypoints does nothing, and search
	 * results may go to the route-builder panel instead of the list.
	 */
	public boolean dialogShown;
	public boolean mapLoaded;
	public ImageView bearingImage;
	public ImageView gotoButton;
	public boolean showingDialog;
	public float bearingOffset;
	/**
	 * Latest fix from onLocationUpdated; null before the first fix and after resetNavigation.
	 * getAltitudeAt uses this fix's own altitude when it is asked for exactly its coordinates, and
	 * hideRunnable centres on it when following resumes.
	 */
	public Location lastLocation;
	public boolean centerPending;
	public boolean gpsStarted;
	/**
	 * Set by startLogging while the calibration panel is up. hideOverlayIfIdle refuses new modes
	 * while it is set, hideCenterMarker keeps the centre marker visible, and resetModeFlags clears
	 * it.
	 */
	public boolean busy;
	public LinearLayout bottomButtons;
	public ImageView arrowIcon;
	/**
	 * Sensor bus from which cleanUpMap unregisters the current dashboard items when the screen
	 * goes to the background.
	 */
	public final SensorListener eventBus = new SensorListener();
	/**
	 * The 52 dp toolbar band in pixels, for example 104 at density 2. Taps at or above headerSize
	 * plus mapZoom bring the header back. In fullscreen, a press inside that band at the top or at
	 * the bottom of the screen starts no drag.
	 */
	public final int headerSize = (int) (Aplicacion.instance.settings.screenDensity * 52.0F);
	/**
	 * Buffer that MapController.getMapOffset fills with the map's offset. applyRouteAction,
	 * openHeightMap and updateTrackPosition reuse it instead of allocating a new array on each
	 * call.
	 */
	public final int[] screenOffset = { 0, 0 };
	/**
	 * While true and autoCenterPaused is false, each fix recentres the map in onLocationUpdated,
	 * and turning with the fix bearing is allowed. Two-finger rotation is also only armed while it
	 * is set.
	 */
	public boolean autoCenter = true;
	/**
	 * Buffer written by computePinchState: [0] and [1] are the midpoint of the first two pointers,
	 * [2] is their distance in pixels. onTouchEvent keeps the returned array in this field, so
	 * every pinch step reuses the same buffer.
	 */
	public float[] pinchValues = { 0.0F, 0.0F, 0.0F };
	public ArrayList<DashboardViews.DashItem> dashItems = new ArrayList<>();

	/**
	 * Registered for TypeVisitorNode events in initializeMap. afterLongTask posts such an event
	 * once a cache reset has finished, so the map is reloaded and redrawn. runOnUiThread moves
	 * that work onto the UI thread, whatever thread posts the event.
	 */
	public final Visitor3 mapChangeListener = new Visitor3() {

		// The reload comes before the refresh, so that the refreshed view draws the reloaded map.
		private void reloadAndRefresh() {
			getController(ActivityMap2.this).reloadMap();
			getController(ActivityMap2.this).refreshView();
		}

		@Override
		public void onVisit(TypeVisitorNode te) {
			Aplicacion.instance.runOnUiThread(this::reloadAndRefresh);
		}

	};

	public final MapChangeListener mapRefreshListener = new MapChangeListener() {

		@Override
		public void onMapChange(MapChangeEvent event) {
			if (!pausedOnOldApi) {
				refreshMap(ActivityMap2.this);
			}
		}
	};

	public final MapInfoListener cursorListener = new MapInfoListener() {

		@Override
		public void onMapInfo(MapInfoEvent event) {
			if (pausedOnOldApi)
				return;
			getController(ActivityMap2.this).updateView();
		}
	};

	/**
	 * A MapChoiceEvent carries several candidate maps. updateTrackList hands them to dialog 122,
	 * where picking one loads that map's path through loadTracksAsync with navigation on.
	 */
	public final MapChoiceListener mapChoiceListener = event -> updateTrackList(event);

	/**
	 * Each FlagElement event posts message 19, with arg2 set to 3 when the element is enabled and
	 * to 0 otherwise. Message 19 replays a pending intent or activity result, or else refreshes
	 * the scale bar and UI; with arg2 equal to 3 it also reruns updateFromRoute.
	 */
	public final OverlayHandle flagListener = new OverlayHandle() {

		@Override
		public void onEvent(FlagElement event) {
			getUiHandler(ActivityMap2.this).obtainMessage(19, 0, event.enabled ? 3 : 0).sendToTarget();
		}
	};

	/**
	 * Every location event goes to onUpdateEvent. That method drops the event while pausedOnOldApi
	 * is set or when it carries no location, and otherwise applies it on the UI thread through
	 * onLocationUpdated.
	 */
	public final LocationListener2 locationAddListener = event -> onUpdateEvent(event);

	/**
	 * Registered for FnVisitorAdapter events; each event carries a waypoint in its owner field.
	 * The waypoint may join the route, its photo may be shown, and the map is redrawn unless
	 * pausedOnOldApi is set.
	 */
	public final TrackHandle routeListener = new TrackHandle() {

		@Override
		public void onTrackEvent(FnVisitorAdapter event) {
			Waypoint3 wp = event.owner;
			// With waypoint or route syncing enabled, the waypoint is also added to the current
			// route.
			if (app.settings.syncWaypoints || app.settings.syncRoutes) {
				getRouteTracker(ActivityMap2.this).addWaypoint(wp);
			}

			// With photos shown, the waypoint's bitmap goes into the photo view; loadBitmap is
			// called first when no bitmap is held yet.
			if (app.settings.showPhotos) {
				if (wp.bitmap == null) {
					wp.loadBitmap(true);
				}
				getArrowIcon(ActivityMap2.this).setImageBitmap(wp.bitmap);
			}
			if (pausedOnOldApi)
				return;
			refreshMap(ActivityMap2.this);
		}

	};

	/**
	 * Brings the map back to following the GPS after autoScrollDelay ms without touches, counted
	 * from lastTouchTime. If it runs too early, it posts itself again for the time still missing:
	 * with a 10000 ms delay and the last touch 4000 ms ago, it runs again in 6000 ms.
	 */
	public final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing is done once the screen is destroyed or finishing.
			if (isFollowGps(ActivityMap2.this) || isFinishing())
				return;
			long delta = System.currentTimeMillis() - getStartTime(ActivityMap2.this);
			// not enough time elapsed yet: try again later
			if (delta < getZoomLevel(ActivityMap2.this)) {
				getUiHandler(ActivityMap2.this).postDelayed(getAfterDrawTask(ActivityMap2.this), getZoomLevel(ActivityMap2.this) - delta);
				return;
			}
			// Following resumes: autoCenter is set and autoCenterPaused is cleared, so
			// onLocationUpdated recentres on every new fix from here on.
			setAutoCenter(ActivityMap2.this, true);

			// The centre marker is hidden only while the GPS is on and centeredOnGps2 is false.
			if (app.settings.gpsOn && !isBusy(ActivityMap2.this)) {
				getCompassImage(ActivityMap2.this).setVisibility(View.INVISIBLE);
			}

			setShowingDialog(ActivityMap2.this, false);
			resetCompass();
			if (pausedOnOldApi)
				return;

			if (app.settings.gpsOn)
				showToastResIdAsync(R.string.gps_enabling_scrolling);
			// Centres on the latest fix, or on the controller's current location when no fix has
			// arrived yet.
			if (getLastLocation(ActivityMap2.this) != null) {
				getController(ActivityMap2.this).centerOn(getLastLocation(ActivityMap2.this).getLatitude(), getLastLocation(ActivityMap2.this).getLongitude());
			} else {
				Location loc = getController(ActivityMap2.this).getLocation();
				getController(ActivityMap2.this).centerOn(loc.getLatitude(), loc.getLongitude());
			}

			redrawOverlay(ActivityMap2.this);
		}
	};

	/**
	 * Fling callback that the map view calls after computing scroll. onFling installs it, and it
	 * removes itself once the scroller has stopped.
	 */
	public MosaicView2.ScrollCallback mosaicListener = new MosaicView2.ScrollCallback() {

		@Override public void onScrollComputed() {

			// While the scroller runs, each frame pans the map by the step since the last read and
			// adds the step to two running totals. When either total passes 300 px, the controller
			// redraws and both totals reset. Example: x steps of 120, 110 and 90 reach 320, so the
			// third frame redraws.
			if (getScroller(ActivityMap2.this).computeScrollOffset()) {
				int x = getScroller(ActivityMap2.this).getCurrX();
				int y = getScroller(ActivityMap2.this).getCurrY();
				int stepX = x - getScrollX(ActivityMap2.this);
				// getDragStartX returns lastScrollY, the previous y position, so this is the y
				// step of this frame.
				int stepY = y - getDragStartX(ActivityMap2.this);
				panMap(ActivityMap2.this, stepX, stepY, true);
				setScrollX(ActivityMap2.this, x);
				setDragStartX(ActivityMap2.this, y);
				addDragStartY(ActivityMap2.this, stepX);
				addScrollY(ActivityMap2.this, stepY);
				// redraw once the accumulated scroll is large enough
				if (Math.abs(getDragStartY(ActivityMap2.this)) > 300 || Math.abs(getScrollY(ActivityMap2.this)) > 300) {
					getController(ActivityMap2.this).redrawView();
					setDragStartY(ActivityMap2.this,0);
                    setScrollY(ActivityMap2.this, 0);
				}
			} else {
				getMosaicView(ActivityMap2.this).setCallWhenComputedScroll(null);
				getMosaicView(ActivityMap2.this).setFiltering(true);
				getController(ActivityMap2.this).resumeView();
				refreshMap(ActivityMap2.this);
			}
		}

	};

	/**
	 * onTouchEvent feeds it every touch event. Each of its callbacks does nothing while
	 * pausedOnOldApi is set.
	 */
	public final GestureDetector gestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			// Flings pan only in drag mode (mapModeIndex 1) and only when friction is below 0.110.
			// friction is ui_frict/99 + 0.02, so ui_frict 8 gives about 0.101 and flings, while 9
			// gives about 0.111 and does not. Returning true consumes the fling either way.
			if (getMapModeIndex(ActivityMap2.this) != 1 ||
					getPixelScale(ActivityMap2.this) >= 0.110f)
				return true;
			// Speed in density-independent pixels per second, with the x and y speeds added
			// together; the map flings only above 350. Example: 500 and 300 px/s on a density-2
			// screen give 400, which flings.
			double absSpeed = (Math.abs(velocityX) + Math.abs(velocityY)) / (app.settings.screenDensity);
			if (!pausedOnOldApi && absSpeed > 700 / 2) {
				getMosaicView(ActivityMap2.this).setFiltering(false);
				getController(ActivityMap2.this).pauseView();
				setScrollX(ActivityMap2.this, 0);
				setDragStartX(ActivityMap2.this, 0);
				getScroller(ActivityMap2.this).forceFinished(true);
				getScroller(ActivityMap2.this).setFriction(getPixelScale(ActivityMap2.this));
				// The velocity is negated because the content moves with the finger, opposite to
				// the scroll position. The bounds are the whole int range, so the fling is never
				// clamped.
				getScroller(ActivityMap2.this).fling(0, 0, (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				// From here the map view calls mosaicListener on each computed frame until the
				// scroller stops.
				getMosaicView(ActivityMap2.this).setCallWhenComputedScroll(getMosaicListener(ActivityMap2.this));
				getMosaicView(ActivityMap2.this).postInvalidate();
			}

			return true;
		}

		// A double tap calls startDrag, which zooms in one step.
		@Override public boolean onDoubleTap(MotionEvent e){
			if (!pausedOnOldApi) startDrag(ActivityMap2.this, e);
			return true;
		}

		// A long press goes to handleLongPress. A single stored waypoint under the finger is
		// picked up for moving; otherwise the point menu opens.
		@Override public void onLongPress(MotionEvent ev){
			if (!pausedOnOldApi) dispatchTouch(ActivityMap2.this, ev);
		}

		// A single tap goes to handleTouch, which records the touch time, shows the dashboard and
		// buttons, and calls onMapTouch.
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			if (!pausedOnOldApi)
				handleTouch(ActivityMap2.this, event);
			return true;
		}
	});

	/**
	 * Handles the items of the long-press menu built by handleLongPress. Each item's tag is its
	 * index in R.array.long_press_opt, and coordBuffer holds the pressed point as latitude then
	 * longitude.
	 */
	public View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateView(ActivityMap2.this);
			int action = (Integer) ((MapMarker) v.getTag()).getTag();
			switch (action) {
				// 0 centres the map on the point; 1 lists the maps that cover it; 2 opens waypoint
				// creation at the point; 3 shows its coordinates and elevation in a toast.
				case 0:
					getController(ActivityMap2.this).centerOn(getCoordBuffer(ActivityMap2.this)[0], getCoordBuffer(ActivityMap2.this)[1]);
					redrawOverlay(ActivityMap2.this);
					break;
				case 1:
					Location location = new Location("");
					location.setLatitude(getCoordBuffer(ActivityMap2.this)[0]);
					location.setLongitude(getCoordBuffer(ActivityMap2.this)[1]);
					showMapsAt(location);
					break;
				case 2:
					showNamedPoint(ActivityMap2.this, null, getCoordBuffer(ActivityMap2.this)[0], getCoordBuffer(ActivityMap2.this)[1]);
					break;
				case 3:
					Location pointLocation = new Location("");
					pointLocation.setLatitude(getCoordBuffer(ActivityMap2.this)[0]);
					pointLocation.setLongitude(getCoordBuffer(ActivityMap2.this)[1]);
					showPointInfo(ActivityMap2.this, pointLocation);
					break;
				// 4 opens the waypoint list around the point. The distance passed is lastAltitude
				// times screenWidth, which is the ground width of the screen at the current scale.
				case 4:
					Intent iw = new Intent(ActivityMap2.this, app.settings.newWaypointList ? ActivityWaypoints2.class : ActivityWaypoints.class);
					iw.putExtra("lat", getCoordBuffer(ActivityMap2.this)[0]);
					iw.putExtra("lon", getCoordBuffer(ActivityMap2.this)[1]);
					iw.putExtra("dist", getLastAltitude(ActivityMap2.this) * (double) getScreenWidth(ActivityMap2.this));
					startActivityForResult(iw, 8);
					break;
				case 5:
					// 5 opens the track creator with a new waypoint at the point. Waypoint3 takes
					// the longitude before the latitude.
					showAppDialog(134, new Waypoint3(null, 0, 0, getCoordBuffer(ActivityMap2.this)[1], getCoordBuffer(ActivityMap2.this)[0], 0.0F, new Date(), 0, "", "", ""));
					break;
			}
		}
	};

	/**
	 * Long presses on the button bar. Nothing happens until a map is loaded, and every handled
	 * press counts as a touch for the delay before GPS following resumes.
	 */
	public final View.OnLongClickListener onDLLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (!getController(ActivityMap2.this).hasMap()) {
				showToastResIdAsync(R.string.loading);
				return true;
			}
            setLastUpdate(ActivityMap2.this, System.currentTimeMillis());
			switch (v.getId()) {
				case R.id.button_goto:
					if (getLastLocation(ActivityMap2.this) != null) {
						getController(ActivityMap2.this).centerOn(getLastLocation(ActivityMap2.this).getLatitude(), getLastLocation(ActivityMap2.this).getLongitude());
					}
					return true;
				// GPS button: when the GPS is on it is toggled off; otherwise the view is reset to
				// the GPS-relative angle and to the preset zoom.
				case R.id.enable_gps_button:
					if (app.settings.gpsOn) {
                        toggleGpsAndUpdateButtons();
                    } else {
                        resetMapView(ActivityMap2.this);
					}
					return true;
				// Waypoint button: lists the waypoints of the track being recorded.
				case R.id.waypoint_button:
					reloadTracks(ActivityMap2.this);
					return true;
				// Zoom buttons: the controller's step zoom with 5 and the zoom mode, followed by a
				// redraw.
				case R.id.zoom_mas_button:
					getController(ActivityMap2.this).zoomIn(5, getPixelOffset(ActivityMap2.this));
					refreshMap(ActivityMap2.this);
					return true;
				case R.id.zoom_menos_button:
					getController(ActivityMap2.this).zoomOut(5, getPixelOffset(ActivityMap2.this));
					refreshMap(ActivityMap2.this);
					return true;
				default:
					return false;
			}
		}
	};

	/**
	 * Buttons in the rows built by showWaypointList. Each button's tag is the row's Waypoint3, and
	 * a view without that tag is ignored. The list dialog is closed after any button.
	 */
	public final View.OnClickListener waypointRowListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Waypoint3 wp = (Waypoint3) v.getTag();
			// Views without a Waypoint3 tag are ignored.
			if (wp == null) return;
			switch (v.getId()) {
				// Activate: stops any running navigation, makes the waypoint's track the current
				// route and opens the route settings dialog (114).
				case R.id.ButtonActiva:
					if (wp.track != null) {
                        applyRouteAction(RouteAction.STOP_ALL_MODES);
						getRouteDb(ActivityMap2.this).setCurrentRoute(wp.track);
						showAppDialog(114);
					}
					refreshMap(ActivityMap2.this);
					break;
				case R.id.ButtonDelete:
					// An editable waypoint is removed from a copy of the recording track's list.
					// The copy is then set back on the track, so the track gets a new list instead
					// of having its own list changed in place, and the stored waypoint is deleted
					// in the background.
					if (wp.type == Waypoint3.Type2.EDITABLE) {
						Track o = getTrackLogger(ActivityMap2.this).getTrackSessionInstance();
						ArrayList<Waypoint3> waypoints = (ArrayList<Waypoint3>) o.getWaypoints().clone();
						waypoints.remove(wp);
						o.setWaypoints(waypoints);

						wp.removeAsync();
					} else if (wp.type == Waypoint3.Type2.TRACK) {
                        // A track entry removes its route; removing the last route also clears the
                        // route state through DELETE. When nothing could be removed, two error
                        // toasts follow.
                        if (wp.track != null && getRouteDb(ActivityMap2.this).removeRoute(wp.track)) {
							if (!getRouteDb(ActivityMap2.this).hasRoutes()) applyRouteAction(RouteAction.DELETE);
						} else {
							showToastResIdAsync(R.string.error_active);
							showToastResIdAsync(R.string.error_active_dis);
						}
					}
					refreshMap(ActivityMap2.this);
					break;
				// Distance from the current fix to the waypoint, computed by a task on the
				// executor. Without a fix nothing happens.
				case R.id.ButtonDist:
					Location l = getTrackLogger(ActivityMap2.this).getCurrentLocation();
					if (l != null)
						app.getExecutor().submit(MapCacheTasks.showDistanceTask(wp.latitude, wp.longitude, l.getLatitude(), l.getLongitude()));
					break;
				case R.id.ButtonEdit:
					Intent ie = new Intent(ActivityMap2.this, ActivityWptCreation.class);
					ie.putExtra("poi_id", wp.dbId);
					startActivityForResult(ie, 9);
					break;
				// Export renames the waypoint's track to the exported-route label followed by the
				// track's date and time, then exports it in the configured format.
				case R.id.ButtonExport:
					wp.track.name = Aplicacion.instance.getString(R.string.exported_route) + "_" + DateFormat.format("yyyy-MM-dd kk:mm", wp.track.getDate());
					TrackBuilder.export(wp.track, 0, Aplicacion.instance.settings.exportFormat, false, false, false, false, false);
					break;
				// Geocache: makes sure a current route exists, starts geocache navigation toward
				// the waypoint, and hides the track panel.
				case R.id.ButtonGeocache:
					if (getRouteDb(ActivityMap2.this).getCurrentRoute() == null) {
						Track t = new Track();
						getRouteDb(ActivityMap2.this).setCurrentRoute(t);
					}

					switchToGeoNav(wp);

					updatePanels(false, -1);
					break;
				case R.id.ButtonIrA:
					getController(ActivityMap2.this).centerOn(wp.latitude, wp.longitude);
					break;
				// Opens the external navigator dialog (103) for this waypoint; launchNavigator
				// reads currentWaypoint from the field set here.
				case R.id.ButtonIrAGoogleNav:
                    setCurrentWpt(ActivityMap2.this, wp);
					showAppDialog(103);
					break;
				case R.id.ButtonNavto:
					showAppDialog(134, wp);
					break;
				// Opens the statistics screen for the waypoint's track, by its database id.
				case R.id.ButtonStats:
					Intent intent = new Intent(ActivityMap2.this, ActivityStats.class);
					intent.putExtra("track", wp.track.dbId);
					startActivity(intent);
					break;
				default:
					break;
			}
			// Closes the list dialog after any button, since dialog 121 keeps it in activeDialog.
			dismissProgress();
		}

	};

	/**
	 * Short clicks on the button bar. After the same map check and touch-time update as the long
	 * clicks, and optional haptic feedback, the view id goes through handleAction to
	 * dispatchMenuAction.
	 */
	public final View.OnClickListener onDLClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!getController(ActivityMap2.this).hasMap()) {
				showToastResIdAsync(R.string.loading);
				return;
			}
			setLastUpdate(ActivityMap2.this, System.currentTimeMillis());
			if (app.settings.buttonFeedback) {
				ButtonFeedback.perform();
			}
			handleAction(v.getId(), null);
		}
	};

	/**
	 * Registered while the init dialog shows. Each progress event's message is written into the
	 * dialog's text view on the UI thread.
	 */
	public ProgressCallback initProgressListener = u -> runOnUiThread(() -> setDialogText(u));

    /**
     * Shared trackers, taken from their singletons in initializeMap; they are null until then.
     */
    public TrackLogger trackLogger;
    public RouteTracker routeTracker;
    /**
     * Extra header height added under the toolbar band outside fullscreen and compact mode. It
     * also sets the width of the left strip where a press starts no drag, and widens the top tap
     * area that reveals the header.
     */
    public int mapZoom;
    public int counter;
    /**
     * dashboard_autohide: the dashboard hides after 10 s without touches, through message 11 with
     * arg1 0.
     */
    public boolean dashboardAutohide;
    /**
     * dashboard_autohide_up: the enlarged header shrinks back after 10 s, through message 12.
     */
    public boolean dashboardAutohideUp;
    /**
     * Created in onCreate. Its messages go to onHandleMessage, and onDestroy removes everything
     * still queued on it.
     */
    public Handler handler;
    /**
     * dashboard_autohide_lat: a side panel opened by an edge tap is scheduled to hide again
     * through message 11.
     */
    public boolean dashboardAutohideLat;
    public Dialog dialog;
	/**
	 * Target for the external navigator dialog (103). launchNavigator clears it after use, so a
	 * second OK does nothing.
	 */
	public Waypoint3 currentWaypoint;
    /**
     * Waypoint picked up by a long press for moving. confirmWaypoint and applyPendingWaypoint
     * finish the move, and the latter sets this field back to null.
     */
    public Waypoint3 currentWaypoint2;
    public double selectedLatitude;
    /**
     * dashboard_precision_circle: the GPS cursor also draws its accuracy circle.
     */
    public boolean precisionCircle;
    public double selectedLongitude;
    public float currentElevation;
    /**
     * dashboard_mueve_cursor: the centre marker is placed at the bottom centre instead of in the
     * middle while a panel or map is shown.
     */
    public boolean dashboardMoveCursor;
    public TextView distanceLabel;
    public TextView bearingLabel;
    public TextView eteLabel;
    public String statusMessage;
    /**
     * True from the start of startGpsTracking until the permission check passes. While it is still
     * true, the permission result for request 14 retries the start.
     */
    public boolean pendingLocationRequest;
    /**
     * app_def_map_mode from the profile; setNavMode applies it as mapModeIndex.
     */
    public int defaultMapMode;
    public int dragStartX;
    public boolean headerVisible;
    public Animation showAnimation;
    /**
     * Needed, together with routing, logging and a loaded route, for the altitude graph to show.
     */
    public boolean trackingEnabled;
    public Animation growFromTopAnim;
    public Animation hideAnimation;
    public Animation fadeInAnimation;
    /**
     * Immersive mode from app_immers, only on API 19 and above; toggleFullscreen flips it, and
     * applyFullscreen reads it.
     */
    public boolean fullscreen;
    public Animation fadeOutAnimation;
    public boolean dashboardViewer;
    public boolean fusedLocationEnabled;
    /**
     * Set by startSearch so that the next search intent searches the overlay waypoints instead of
     * opening the search screen. onNewIntent clears it after each search intent.
     */
    public boolean isSearchPending;
    /**
     * True while the side dashboard fragment is shown (toggleSideDash).
     */
    public boolean followGps;
    public LinearLayout dashboardLayout;
    public View overlayView;
    public double metersPerPixel;
    /**
     * Waypoint-drawing mode started by showPopup: taps add points to the panel's TrackOverlay, and
     * hideOverlayIfIdle refuses to start another mode.
     */
    public boolean actionPending;
    public boolean busy2;
    public boolean autoCenter2 = true;
    public boolean activityReady;
    /**
     * Zoom mode passed to the controller's zoom steps. Below 2, the animations take 4 steps
     * instead of 8.
     */
    public int currentZoom;
    /**
     * Long-press popup; cancelLoadTask dismisses and clears it.
     */
    public AnchoredPopup contextMenu;
    public Animation leftPanelOutAnim;
    public ImageView bitmapView;
    public float lastBearingSent;
    /**
     * Latitude and longitude of the last long-pressed or tapped point, filled by the projection's
     * pixelsToCoords.
     */
    public final double[] coordBuffer = new double[2];
    /**
     * Toggled by toggleScroll and shown by the status icons.
     */
    public boolean mapLocked;
    public DrawerLayout drawerLayout;
    /**
     * When set, the end of a pinch zoom animates on to the next or previous zoom step; otherwise
     * the controller loads the zoom as it stands.
     */
    public boolean clicksEnabled;
    /**
     * True while a ZoomAnimator runs. zoomIn, zoomOut and resetMapView do nothing meanwhile, and
     * message 21 clears it.
     */
    public boolean animating;
    public ViewGroup leftPanel;
    public ViewGroup rightPanel;
    public LinearLayout bottomBarLayout;
    public MosaicView2 mosaicView;
    /**
     * True after a long press has picked a waypoint. Presses and moves then draw a path in the
     * panel's TrackOverlay instead of panning, and a second finger pans; confirmWaypoint clears
     * it.
     */
    public boolean itemSelected;
    public double markerLongitude;
    public double markerLatitude;
    public float elevation;

    /**
     * Held while the GPS runs with keepScreenOn. acquireWakeLock releases any earlier lock before
     * taking a new one, so at most one is held.
     */
    public PowerManager.WakeLock wakeLock;

    public boolean touchLocked;
    /**
     * Items of the current dashboard, replaced by refreshDashboard each time it rebuilds.
     */
    public ArrayList<DashboardViews.DashItem> dashboardItems = new ArrayList<>();
    /**
     * Static, so the update check in resumeMapState runs at most once per process, as soon as a
     * query string is available.
     */
    public static boolean pendingStartupCheck = true;
    public LabelOverlay labelOverlay;
    public int statusCode;
    public boolean mapInitialized;
    public RotatingView bearingView;
    public RotatingViewView directionView;
    /**
     * app_def_cursor_mode1: the GPS cursor's compass mode.
     */
    public int cursorMode;
    public RouteLineOverlay mapLayer;
    public RouteOverlay routeOverlay;
    public Waypoint3 selectedWaypoint;
    public float scaleFactor;
    public int fullscreenTimeout;
    public boolean layoutReady;
    public NavDrawer drawerController;
    public int screenHeight;
    public boolean menuOpen;
    public boolean startFullscreen;
    /**
     * While true, fixes do not recentre the map even with autoCenter on. hideRunnable and
     * applyFollowMode(0) clear it.
     */
    public boolean autoCenterPaused;
    public boolean panelVisible;
    public boolean freshStart;
    /**
     * Heading-up mode, set by enterFollowMode and enterTrackMode. It blocks two-finger rotation
     * and keeps resetMapView from resetting the angle.
     */
    public boolean extraPanel;
    public ImageView trackButton;
    public int gpsStatus;
    public ImageView compassButton;
    /**
     * Time of the last map touch or button use; hideRunnable counts the inactivity delay from it.
     */
    public long lastTouchTime;
    public ImageView lockButton;
    public boolean showDirection;
    public long lastLocationTime;
    public boolean showCompass;
    public long lastBearingUpdate;
    public boolean rotateWithCompass;
    /**
     * Filtered compass heading kept by updateBearing; resetCompass sets it to zero.
     */
    public float compassBearing;
    public boolean rotateWithBearing;
    public LinearLayout controlPanel;
    public LinearLayout infoPanel;
    public boolean centerFixed;
    /**
     * Together with startTrackingPending, resumeMapState switches the GPS on once if it is off.
     */
    public boolean autoStartTracking;
    public boolean startTrackingPending;
    public long lastTrackId = -1L;
    /**
     * Redraws after each finished render, unless paused.
     */
    public final RenderDoneListener renderDoneListener = new RenderDoneListener() {
        @Override
        public void onRenderDone(RenderDoneEvent event) {
            ActivityMap2 map = ActivityMap2.this;
            if (!map.paused) {
                ActivityMap2.refreshMap(map);
            }
        }
    };
    /**
     * Redraws the view on each map info event, unless pausedOnOldApi is set.
     */
    public final MapInfoListener mapInfoListener = new MapInfoListener() {
        @Override
        public void onMapInfo(MapInfoEvent event) {
            ActivityMap2 map = ActivityMap2.this;
            if (!map.pausedOnOldApi) {
                ActivityMap2.getController(map).redrawView();
            }
        }
    };
    public boolean sidePanelsEnabled;
    public int currentMode;
    public int screenRotation;
    public MenuItem mapInteractionEnabled;
    public int zoomLevel;
    public boolean keepScreenOn;
    public int dashboardMode;
    public float mapScale;
    public float mapRotation;
    public boolean navigating;
    public int screenWidth2;
    public boolean followingRoute;
    public int screenHeight2;
    /**
     * Path of the map file whose provider loadMapProvider opened last. updateFromRoute reopens the
     * provider only when the path has changed.
     */
    public String lastLayer;
    public boolean paused;
    public boolean firstFix;
    public Animation topInAnimation;
    public Animation topOutAnimation;
    public Animation leftInAnimation;
    public Animation leftOutAnimation;
    public int bottomOffset;
    public Animation rightInAnimation;
    public Animation rightOutAnimation;
    public boolean centeredOnGps;
    /**
     * Activity result queued by onActivityResult while the screen is not yet ready. Message 19
     * replays it, then sets these fields back to -1 and null.
     */
    public int pendingRequest = -1;
    public boolean nightMode;
    public LinearLayout bottomPanel;
    public View infoView;
    /**
     * Dialog last opened as dialog 121 (the waypoint list); dismissProgress closes it.
     */
    public Dialog activeDialog;
    /**
     * True while the route-measure or map-creator panel is open. Taps then add renderer points to
     * that panel.
     */
    public boolean routeActive;
    public ImageView dashboardToggle;
    public boolean started;
    public FrameLayout mapFrame;
    public boolean verticalButtons;
    public int lastOrientation;
    public MeasureView measureView;
    /**
     * Compass singleton. This screen registers as its listener while the map turns with the
     * compass.
     */
    public Compass orientationSensor;
    public ViewPanel mapPanel;
    public TextView measureText;
    public float lastBearing;
    public int dashboardWidth;
    public int wideThreshold;
    public boolean newDashboard;
    public boolean quickWaypoints;
    public String currentLayer;
    public NavDrawer navDrawer;
    public boolean toolbarHidden;
    public Animation fadeAnimation;
    public int topOffset;
    public boolean fullScreen;
    public StatusIcons statusIcons;
    /**
     * creatingRoute and editingTrack both block toggleTrackLogging.
     */
    public boolean creatingRoute;
    /**
     * When set, starting a log shows dialog 131 about the fused location first.
     */
    public boolean warnBeforeLogging;
    public boolean editingTrack;
    public int menuMode;
    public ImageView gpsButton;
    public boolean mapMoved;
    public boolean manualRotation;
    public ViewGroup buttonsRoot;
    public boolean compassRotation;
    public float rotationAngle;
    public ViewGroup buttonsPanel;
    public boolean bearingRotation;
    public LinearLayout dashboardTop;
    public boolean trackRotation;
    /**
     * When set, stopping a log leaves the GPS running.
     */
    public boolean keepGps;
    public View dashboardView;
    public boolean measuring;
    public LinearLayout dashboardBottom;
    public boolean panelShown;
    /**
     * Keep-screen-on state toggled from the menu; the window flag follows it.
     */
    public boolean screenLocked;
    public LinearLayout captureLayout;
    public final DashboardAnimator dashboardAnimator = new DashboardAnimator();
    public final int buttonSize = (int) (Aplicacion.instance.settings.screenDensity * 52.0F);
    public boolean rotationEnabled = true;
    /**
     * Starts at -1 so the first refreshDashboard always builds, because computeFlags is compared
     * with it.
     */
    public long dashboardVersion = -1L;
    public final DashboardViews dashboardManager = new DashboardViews();
    public boolean fragsMap;
    public int mode;
    public boolean dashboardScale;
    /**
     * autoscroll preference in ms (default 10000): the inactivity time before the map follows the
     * GPS again.
     */
    public int autoScrollDelay;
    /**
     * Compass while this screen is registered with it. releaseRouteListener unregisters and clears
     * it.
     */
    public Compass compass;
    public boolean initialized;
    public boolean appZoomVolEnabled;
    public int zoomKeysStep;
    public int zoomVolumeStep;
    public boolean dashboardLargos;
    /**
     * Progress dialog shown while the application initialises. dismissInitDialog closes it and
     * unregisters initProgressListener.
     */
    public Dialog initDialog;
    /**
     * auto_integration: when it is not empty, a finished log is handed to IntegrationLauncher with
     * the setting split on " , ".
     */
    public String autoIntegration;
    public int centerIconMode;
    public TextView statusText;
    public int autoRotationMode;
    public boolean showDistanceToLast;
    public boolean isTrackballEnabled;
    public boolean dashboardDash2;
    public boolean alwaysCompass;
    public LifecycleHelper activeTask;
    public boolean autoWaypoint;
    public String lastAltitudeText;
    /**
     * Fling friction from ui_frict; loadPreferences derives it.
     */
    public float friction;
    public boolean pinchZoomEnd;
    public boolean graphAltitude;
    public Animation measureFadeOut;
    public boolean noNavDrawer;
    public Animation measureFadeIn;
    public Animation popupFadeIn;
    public Animation popupGrowDown;
    public boolean touchActive;
    /**
     * Pending camera capture. onSaveInstanceState saves it and restoreState restores it, so a
     * result that arrives after the screen is recreated can still find its file.
     */
    public CameraIntentHelper.CaptureResult dialogRef;
    public boolean lockScreen;
    public boolean creatorOpen;
    public boolean fusedLocation;
    public boolean editorOpen;
    public boolean followingTrack;
    public float baseBearing;
    public boolean rotateMap;
    public LinearLayout sidePanel;
    public boolean tracking;
    /**
     * Target of the distance readout. updateTrackPosition sets it to the map centre, and
     * updateDistanceText measures from the current centre to it.
     */
    public Location targetLocation = new Location("");
    public boolean isCompassMode;
    public boolean startGpsInit;
    public LinearLayout bottomLayout;
    public boolean centeredOnGps2;
    /**
     * Only the first showCenterIcon call, or a forced one, schedules hideRunnable.
     */
    public boolean firstCenter = true;
    public boolean zoomRotate = true;
    /**
     * track_keep preference, passed to the route tracker when the screen exits by the back key.
     */
    public String trackKeep = "0";
    public boolean sideDashAllowed;
    public int selectedIndex;
    public View bottomSpacer;
    public String[] errorLogParts;
    public Intent pendingResultIntent;
    public Intent pendingIntent;
    public float scaleRatio;
    public int mapWidth;
    public int mapHeight;
    public boolean compassVisible;
    /**
     * Provider that opens file maps; it is replaced only when MapProviderFactory says the new path
     * needs another one.
     */
    public LifecycleHelper mapProvider;
    public int followMode;
    public int statusBarHeight;
    public boolean sideDashVisible;
    public int navBarHeight;
    /**
     * Time of the last touch on the control panel or dashboard. Messages 11 and 12 wait until 10 s
     * have passed since it.
     */
    public long lastActionTime;
    public boolean overlayPinned;
    public boolean savedLayout;
    public ImageView scaleBarImage;
    public boolean hasFix;
    public ViewGroup mapFragmentContainer;
    public boolean autoRotate;
    public double lastResolution;
    public TextView descriptionText;
    public boolean compassEnabled;
    public int pendingResultCode = -1;
	public int startX;
	public int startY;
	/**
	 * Pointer distance when the second finger went down. At the end of a pinch zoom, a smaller
	 * current distance animates to the previous zoom step.
	 */
	public float startScale;
	/**
	 * Pointer distance at the last applied zoom step; each further step zooms by the current
	 * distance divided by this one.
	 */
	public float initialScale;
	/**
	 * Zoom mode that the volume keys pass to zoomIn and zoomOut.
	 */
	public int mapStyleIndex;
	public float currentScale;
	/**
	 * Pointer angle at the last applied rotation; each rotation step turns by the change from it.
	 */
	public float startAngle;
	public float touchX;
	public float touchY;
	public NavigationPanel navigationPanel;
	/**
	 * True when switchMode waits for the location permission; request 14's result then switches to
	 * pendingMode.
	 */
	public boolean pendingModeSwitch;
	/**
	 * Time of the first back press; a second press within 4 s exits.
	 */
	public long lastBackTime;
	/**
	 * Toggled by toggleOverlayMode. While logging, it stops the once-a-second update loop.
	 */
	public boolean overlayMode;
	public boolean appStarted;
	/**
	 * Time of the last altitude graph animation. updateSpeedPanel animates at most once per 10 s
	 * unless forced, and toggleOverlayMode zeroes it.
	 */
	public long lastUpdateTime;
	public LinearLayout bottomBar3;
	public boolean showResumeDialog;
	/**
	 * Touch state of onTouchEvent: 0 idle, 1 one-finger drag, 2 two fingers down, 3 rotating, 4
	 * pinch zooming. Flings pan only in state 1.
	 */
	public int mapModeIndex = 0;
	/** Redraws the map and the dashboard while recording, once a second unless stopped. */
	public final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			if (destroyed || pausedOnOldApi) return;
			refreshMapState();
			refreshDashboard(false);
			// Reposting keeps the one-second loop alive. stopPeriodicUpdate, destroyed and
			// pausedOnOldApi end it.
			handler.postDelayed(this, 1000L);
		}
	};
	/** A service started or stopped: the buttons and the dashboard follow. */
	public final ResultCallback9 serviceListener = event -> runOnUiThread(() -> {
		updateButtons();
		refreshDashboard(true);
	});
	/** The side fragment's compass button turns the compass rotation on or off. */
	public final ActionMenuHelper.CompassToggleCallback compassToggleCallback = enabled -> {
		if (enabled) enterFollowMode(); else stopCompassRotation();
	};
	/** Between onStop and onStart. */
	public boolean stopped;
	// Scroll gathered by a fling since the last redraw.
	public int flingDistanceX;
	public int flingDistanceY;
	public static boolean animationsEnabled = true;
	public LinearLayout altitudeGraphLayout;
	/**
	 * Set in onCreate to updateNavInfo. updateNavPanel adds it for the three next-POI fields and
	 * removes it when the panel hides.
	 */
	public DashboardModel.MapListener dataListener;
	public boolean gpsCentered;
	public boolean centeredOnRoute;
	public float zoomFactor;
	public long lastEventTime;
	public View nextPoiPanel;
	public View navInfoPanel;

	public int currentIndex;


    /**
     * Object carried by messages 25 and 28. onHandleMessage moves the map by getBearing as x and
     * getAltitude as y, then interrupts getThread, if it returns one, so that the posting thread
     * stops waiting.
     */
    public interface AnimationState {
        Thread getThread();

        float getAltitude();

        float getBearing();
    }

	/**
	 * Shows search results. The active task is paused and dropped and the progress dialog closed.
	 * With routeBuilderEnabled and a point-picking panel open, the results go to that panel's
	 * add-POI dialog; otherwise they go into the waypoint list. filterNearest may first reduce
	 * them to one.
	 */
	private void openWaypointList(ArrayList<Waypoint3> data) {
		setTask(null);
		dismissDialogSafely();
		if (BuildFlags.routeBuilderEnabled && dialogShown) {
			((AllTerrainRouteBuilderPanel) mapOverlay).showAddPoiDialog(filterNearest(data), this);
		} else {
			showWaypointList(filterNearest(data));
		}
	}

	/**
	 * Dialog 1 buttons: the positive one continues the last track (1), the neutral one starts a
	 * new segment (2), and the negative one a new track (0). switchMode returns false while the
	 * location permission is pending, which gives the toast.
	 */
	private void onGpsModeOneClick(DialogInterface dialog, int which) {
		if (!switchMode(1))
			showToastResIdAsync(R.string.error_gps_no_enabled);
	}

	/**
	 * Runs on the executor (runLongTask). The search runs there, and only the display goes to the
	 * UI thread.
	 */
	private void findWaypoints(String query) {
		ArrayList list = overlayManager.searchWaypoints(query);
		runOnUiThread(() -> openWaypointList(list));
	}

	private void onGpsModeTwoClick(DialogInterface dialog, int which) {
		if (!switchMode(2))
			showToastResIdAsync(R.string.error_gps_no_enabled);
	}

	private void waitForTrackIdAndOpen(Track t) {
		// wait up to 5 seconds for the track to get a valid id
		long timeMillis = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeMillis < 5000L && t.dbId < 0L && !pausedOnOldApi) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
		Intent irc = new Intent(ActivityMap2.this, ActivityRutaCreation.class);
		irc.putExtra("track_id", t.dbId);
		if (t.dbId >= 0L)
			startActivityForResult(irc, 18);
	}

	private void onGpsModeZeroClick(DialogInterface dialog, int which) {
		if (!switchMode(0))
			showToastResIdAsync(R.string.error_gps_no_enabled);
	}

	/**
	 * Callback of the calibration panel: the centre marker hides unless busy is still set.
	 */
	private void hideCenterMarker(boolean b) {
		if (!busy) compassImage.setVisibility(View.INVISIBLE);
	}
    
	private void restartApplication(WeakReference<ActivityMap2> wacenter) {
		final ActivityMap2 center = wacenter.get();
		if (center == null||center.destroyed)
			return;
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());  
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		center.startActivity(i); 
	    center.finish();  
		
	}

	/**
	 * Dialog 115 choice: styles[0] are the names shown and styles[1] the stored values. The
	 * profile is written and the caches reset only when the choice differs from the stored style;
	 * a null stored style always counts as different.
	 */
	private void saveMapStyle(String mapStyle, final String[][] styles,
			DialogInterface dialog, int which) {
		if (mapStyle == null || !mapStyle.equals(styles[1][which])) {
		  PreferenceProfiles.getProfileEditor(app.settings.currentProfile).putString ("mapstyle", styles[1][which]).apply();
		  startLongTask();
		}
	}

	public void clearRouteModes() {
		applyRouteAction(RouteAction.STOP_ALL_MODES);
		applyRouteAction(RouteAction.DELETE);
	}

	/**
	 * OK of the route dialog (114). Navigation stops first. Then, according to the radio buttons,
	 * waypoint navigation starts from the first waypoint or route following starts. The route and
	 * waypoint alarms stay on only when one of those two was chosen, and are switched off
	 * otherwise.
	 */
	private void applyRouteAlarms(ViewRoute routeLayout, DialogInterface dialog, int which) {
	  applyRouteAction(RouteAction.STOP_ALL_MODES);
	  if(routeLayout.isVoice()) applyRouteAction(RouteAction.REVERSE_ROUTE);
	  boolean wptNavigation  = routeLayout.isWptRadio();
	  boolean routeNavigation = routeLayout.isRouteRadio();
	  if (wptNavigation) {
	    startTrackAndRoute(routeTracker.getCurrentRoute(), routeTracker.getCurrentRoute().firstWaypoint(), false);
	  } else if (routeNavigation) {
	    applyRouteAction(RouteAction.SWITCH_ROUTING);
	  }
	  if ((wptNavigation||routeNavigation) && routeLayout.isRouteAlarm()) applyRouteAction(RouteAction.ROUTE_ALARM_ON); 
	  else applyRouteAction(RouteAction.ROUTE_ALARM_OFF);
	  if ((wptNavigation||routeNavigation) && (routeLayout.isWptVoice()||routeLayout.isWptAlarm())) applyRouteAction(RouteAction.WPT_ALARM_ON);
	  else applyRouteAction(RouteAction.WPT_ALARM_OFF);
	  // Last radio group. "GPS off" stops a running log and calls switchMode(0). "None" switches
	  // the GPS on if it is off. "Record" stops a running log and then requests a new one, or
	  // starts one when none runs.
	  if (routeLayout.isGpsOffRadio()) {
	    if (app.settings.loggingActive) handleTrackButton (true);
	    switchMode(0);
	  } else if (routeLayout.isNoneRadio()) {
	    if (!app.settings.gpsOn) toggleGpsAndUpdateButtons ();
	  } else if (routeLayout.isRecordRadio()) {
	    if (app.settings.loggingActive) handleTrackButton (true);
	    handleTrackButton (true);
	  }
	}

	/**
	 * OK of the live-tracking dialog (100). Spinner 1 above position 0 means public, and spinner 2
	 * gives the activity type.
	 */
	private void startLiveTracking(LayoutDialogFragment dialog) {
	  View layout = dialog.getContentView();
	  String pub = ((Spinner)layout.findViewById(R.id.Spinner01)).getSelectedItemPosition()>0?"public":"private";
	  String type = ((Spinner)layout.findViewById(R.id.Spinner02)).getSelectedItem().toString();
	  app.services.start(LoggerConstants.Kind.LIVETRACKING, pub, type);
	  showToastResIdAsync(R.string.start_livetracking);
	  updateButtons();		
	}

	private void openNotificationPolicySettings() {
		Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
		startActivityForResult(intent, 78);
	}

	/**
	 * Fills the live-tracking dialog with the stored choices. An activity not found in the
	 * resource array leaves spinner 2 at its first entry.
	 */
	private void restoreMapMyTracksSpinners(View layout) {
		SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
		String sp = prefs.getString("mapmytracks_pripub", "private");
	    String act = prefs.getString("mapmytracks_act", "running");
	    AdapterView spinner01 = (Spinner) layout.findViewById (R.id.Spinner01);
	    if ("public".equals(sp)) spinner01.setSelection(1);
	    AdapterView spinner02 = (Spinner) layout.findViewById (R.id.Spinner02);
	    String[] actEntries = getResources().getStringArray(R.array.entries_list_mapmytracks_activities);
	    for (int i=0;i<actEntries.length;i++) {
	    	if (actEntries[i].equals(act)) {
	    		spinner02.setSelection(i);
	    		break;
	    	}
	    }		
	}

	/**
	 * OK of the clear-track dialog (11): a new empty track replaces the current one.
	 */
	private void resetTrackAndRefresh() {
		trackLogger.createTrack();
		refreshMapState();
		updateButtons();
	}

	/**
	 * Dialog 101 choice; nothing happens when the chosen mode is already the current one.
	 */
	private void setTrackMode(DialogInterface dialog, int which) {
		if (app.settings.gpsMode!=which) {
	      trackLogger.setGpsMode(which);
	      updateButtons();
	    }
	}

	/**
	 * Cancel branch of confirmWaypoint. The picked-up waypoint takes selectedLatitude,
	 * selectedLongitude and currentElevation, its screen position is reprojected from them, and a
	 * stored waypoint is updated in the background.
	 */
	private void applyPendingWaypoint(Projection2 projection) {
		GeoPoint gp = currentWaypoint2;
		if (gp == null) {
			return;
		}
		double latitude = gp.latitude = selectedLatitude;
		double longitude = gp.longitude = selectedLongitude;
		gp.elevation = currentElevation;
		int[] px = { 0, 0 };
		projection.coordsToPixels(longitude, latitude, px);
		Waypoint3 waypoint = currentWaypoint2;
		waypoint.screenX = px[0];
		waypoint.screenY = px[1];
		if (waypoint.dbId >= 0) {
			waypoint.updateAsync();
		}
		// The pick-up ends here, so later drags pan the map again.
		currentWaypoint2 = null;
		refreshMapState();
	}

	/**
	 * Dialog 102. It applies the chosen datum, turns the map's layers on again, updates the
	 * viewport, saves the datum for the profile and refreshes the info.
	 */
	private void selectDatum(final Datum[] datums, DialogInterface def, int which) {
		MapSource.applySettings(datums[which]);
		MapSource currentMap = mapController.getCurrentMap();
		currentMap.setLayersEnabled(true);
		currentMap.updateViewport();
		DatumRegistry.saveSelectedDatum(app.settings.currentProfile);
		mapController.updateInfo();
	}

	/**
	 * Dialog 16 choices: 0 the go-to-coordinates dialog, 1 the route, 2 the last recorded point, 3
	 * the map's own centre, 4 the last fix. Entries without a point leave the map where it is.
	 */
	private void handleLocationMenuChoice(DialogInterface dialog, int which) {
	  switch (which) {
	  case 0:
	    showAppDialog(8);
	    break;
	  case 1:
	    centerOnRoute ();
	    break;
	  case 2:
	    GeoPoint last = trackLogger.getTrackSessionInstance().lastPoint();
	    if (last != null) {
	      updateCenterIcon(false);
	      mapController.centerOn (last.latitude, last.longitude);
	      updateDistanceText();
	    }
	    break;
	  case 3:
	    updateCenterIcon(false);
	    mapController.centerOnMap ();
	    updateDistanceText();
	    break;
	  case 4:
	    if (lastLocation!=null) {
	      mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude()); 
	      updateDistanceText();
	    }
	    break;
	  }
	  updateCenterIcon(false);
	}

	/**
	 * Follow-up to a DEM download: the 3D view and the relief toggle, each only when requested.
	 */
	private void handleTrackUpdate(boolean showHeightMap, boolean showRelief) {
	  if (showHeightMap) openHeightMap ();
	  if (showRelief) toggleReliefMap ();
	}

	/**
	 * Download callback. The progress dialog closes, and the follow-up is skipped while
	 * pausedOnOldApi is set. The count of downloaded files is not used.
	 */
	private void postTrackUpdate(boolean showHeightMap, boolean showRelief, int numberDownloaded) {
		dismissDialogSafely();
		if (pausedOnOldApi) return;
		runOnUiThread(() -> handleTrackUpdate(showHeightMap, showRelief));
	}

	
	/**
	 * Choice from selectTracks: the overlays are cleared and the chosen file loads as an overlay
	 * track.
	 */
	private void openSelectedFile(DialogInterface dialog, int which) {
	  File[] files = TrailMapManager.getTrackFiles();
	  // No files found: nothing is done.
	  if (files==null) return;
	  String path = files[which].getAbsolutePath();
	  overlayManager.clearAll();
	  loadTracksAsync(null, new String[]{path}, false,true);
	}

	
	/**
	 * Loads a single file as a route, without starting navigation.
	 */
	private void openFile(File file) {
	    loadTracksAsync(null, new String[]{file.getAbsolutePath()}, false, false);
	}

	
	private void openLocationSettings() {
		Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
  	  try {
  		  startActivity(intent);
  	  } catch (Exception e) {
  		  
  	  }
	}

	/**
	 * Runs on the executor (runInBackground). It imports the intent's file, then through the
	 * handler closes the progress dialog and, on success, opens the file as a route.
	 */
	private void handleOpenIntent(Intent intent) {
		File file = TrackFileUtils.importTrackFromIntent(intent);
		// The import may finish after the activity is destroyed; only the progress dialog is closed then.
		if (destroyed) {
			postAction(null);
			return;
		}
		if (file!=null) {
      		postAction(() -> openFile(file));
      	} else {
      		showToastResIdAsync(R.string.err_open_file);
      		postAction(null);
      	}
	}

	/**
	 * Dialog 117: 0 opens the track's statistics, any other choice the route's.
	 */
	private void openStats(DialogInterface dialog, int which) {
		Intent intent = new Intent(this, ActivityStats.class);
		if (which==0) intent.putExtra("mainTrack", true);
		else  intent.putExtra("mainRoute", true);
		startActivity(intent);
		
	}

	/**
	 * UI half of the VIEW_MAP_WPT intent. The loaded waypoint is projected on the current level,
	 * appended to the current route (a new one when there is none), and centred.
	 */
	private void setRouteFromUi(Waypoint3 waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (waypoint == null) {
			return;
		}
		MapLayer currentLevel = mapController.currentLevel();
		if (currentLevel == null) {
			return;
		}
		waypoint.project(currentLevel.getProjection(), new int[2]);
		Track router = routeTracker.getCurrentRoute();
		if (router == null) {
			router = new Track();
		}
		router.addWaypoint(waypoint);
		routeTracker.setCurrentRoute(router);
		mapController.centerOn(waypoint.latitude, waypoint.longitude);
		updateDistanceText();
	}

	
	private void openMarketPage() {
		openUrl("market://search?q=pname:com.obdera.oruxmaps");
	}

	
	/**
	 * Executor half of VIEW_MAP_WPT; the database read stays off the UI thread.
	 */
	private void loadWaypointAsync(long markerId) {
		Waypoint3 waypoint = TrackDatabase.getInstance().getPoiById(markerId, false);
		runOnUiThread(() -> setRouteFromUi(waypoint));
	}
	
	private void openBatterySettings() {
		try {
			Intent intent = new Intent();
			intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
			startActivity(intent);
		} catch (Exception e) {
			
		}
	}

	/**
	 * UI half of NAV_TO_WPT when the waypoint had to come from the database: it joins the current
	 * route and waypoint navigation starts toward it.
	 */
	private void showWaypointOnMap(Waypoint3 waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (waypoint == null) {
			return;
		}
		Track router = routeTracker.getCurrentRoute();
		if (router == null) {
			router = new Track();
		}
		router.addWaypoint(waypoint);
		routeTracker.setCurrentRoute(router);
		startTrackAndRoute(router, waypoint, true);
		onRouteResult(false, -1);
	}

	
	private void loadWaypointById(long waypointId) {
		Waypoint3 waypoint = TrackDatabase.getInstance().getPoiById(waypointId, false);
		runOnUiThread(() -> showWaypointOnMap(waypoint));
	}

    /**
     * OK of dialog 131. Fused location is turned off for now, and skip_fuse is stored so that
     * loadPreferences keeps it off.
     */
    private void disableFuse() {
    	fusedLocationEnabled = false;
    	PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("skip_fuse", true).apply();
    }

	/**
	 * Offers the maps of a MapChoiceEvent in dialog 122, together with the event's zoom and image
	 * zoom.
	 */
	private void updateTrackList(MapChoiceEvent event) {
		if (pausedOnOldApi) return;
		final ArrayList<MapSource> items = event.maps;
		dispatchListTask(items, items.size(), event.zoom, event.imageZoom);
	}

	
	private void onRouteTouchRelease() {
		showDashboardButton();
		if (dashboardAutohideLat) {
			sendDelayedMessage(0);
	    	sendDelayedMessage(1);
		}
		if (dashboardAutohideUp) {
			handler.sendEmptyMessageDelayed(12, 10000L);
		}
	}

	
	public static void refreshMapHandler(WeakReference<ActivityMap2> w) {
		ActivityMap2 activity = w.get();
		if (activity == null || activity.destroyed) return;
		activity.mapController.reloadMap();
		activity.mapController.refreshView();
	}
	
	/**
	 * Writes a progress message into the init dialog's tv text view, when both exist.
	 */
	private void setDialogText(ProgressEvent event) {
		Dialog progress = initDialog;
		if (progress != null) {
    		TextView tv = (TextView) progress.findViewById(R.id.tv);
    		if (tv != null)
    		    tv.setText(event.message);
    	}
	}

	
	private void hideGpsIndicator(boolean b) {
	    if(!busy2) compassImage.setVisibility(View.INVISIBLE);
	    if (dashboardMoveCursor) layoutCompass (true);
	}

	/**
	 * Serves dataListener: each next-POI cell updates its own label, and other cell types are
	 * ignored.
	 */
	private  void updateNavInfo(DashboardModel.DashboardCell what) {
		switch (what.type) {
		case ETE_NEXTPOI:
			eteLabel.setText(what.toString());
			break;
		case DISTANCIA_NEXTPOI:
			distanceLabel.setText(what.toString());
			break;
		case RUMBO_NEXTPOINORTEVERDADERO:
			bearingLabel.setText(what.toString());
			break;
		default:
			break;
		}
	}

	
	private void hideGpsIndicatorAlt(boolean b) {
		if(!busy2) compassImage.setVisibility(View.INVISIBLE);
		if (dashboardMoveCursor) layoutCompass(true);
	}
	
	private void editWaypoint(Waypoint3 waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (waypoint != null && waypoint.dbId > -1L) {
			if (actionPending) {
				((TrackOverlay) mapOverlay.getOverlay()).addExistingWaypoint(waypoint);
			} else {
				trackLogger.addWaypoint(waypoint);
			}
		}
	}

	
	private void editWaypointAsync(long markerId) {
		Waypoint3 waypoint = TrackDatabase.getInstance().getPoiById(markerId, actionPending);
		runOnUiThread(() -> editWaypoint(waypoint));
	}

	
	/**
	 * Cancelling the init dialog stops the waiting thread and closes the screen.
	 */
	private void closeAfterDialog(StoppableThread thread, DialogInterface dialog) {
		thread.requestStop();
		finish();
	}

	private void hideInfoPanel(View v) {
		 leftPanelView.setVisibility(View.GONE);
		 footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * The route was chosen: the waypoint joins the current route and, when it belongs to a track,
	 * its stored copy is updated.
	 */
	private void addWaypointToRoute(Waypoint3 waypoint) {
		routeTracker.addWaypoint(waypoint);
		if (waypoint.trackId > -1L) {
			waypoint.updateAsync();
		}
	}

	private void showInfoPanel(View v) {
		 leftPanelView.startAnimation(growFromTopAnim);
		 leftPanelView.setVisibility(View.VISIBLE);
		 footerView.setVisibility(View.GONE);
	}

	/**
	 * Puts a loaded waypoint on the map. With a current route, the user chooses track or route;
	 * otherwise it joins the recording track. Either way the map centres on it. Null or unsaved
	 * waypoints are ignored.
	 */
	private void showWaypointOptions(Waypoint3 waypoint) {
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (waypoint == null || waypoint.dbId <= -1L) {
			return;
		}
		if (routeTracker.getCurrentRoute() != null) {
			ConfirmDialog confirm = ConfirmDialog.newInstance(getString(R.string.to_what), true, R.string.to_track, R.string.to_route);
			confirm.setOkListener(() -> addWaypointToTrack(waypoint));
			confirm.setOnCancel(() -> addWaypointToRoute(waypoint));
			confirm.show(getSupportFragmentManager(), "c_w", true);
		} else {
			trackLogger.addWaypoint(waypoint);
		}
		mapController.centerOn(waypoint.latitude, waypoint.longitude);
	}

	
    /**
     * Executor half of processInBackground.
     */
    private void showWaypointOptionsAsync(long markerId) {
		Waypoint3 waypoint = TrackDatabase.getInstance().getPoiById(markerId, false);
		runOnUiThread(() -> showWaypointOptions(waypoint));
	}

	private void showControlPanel(View v) {
		centerButton.setVisibility(View.GONE);
		overlayView.setVisibility(View.VISIBLE);
		overlayView.startAnimation(showAnimation);
		if (dashboardAutohide) {
			Message m = handler.obtainMessage(1);
			handler.sendMessageDelayed(m, 10000L);
		}
	}
	
    private void refreshAfterDelay() {
		updateScreenSize();
		if (pausedOnOldApi) {
			return;
		}
		mapController.refreshView();
	}

    private boolean onMapTouch(View v, MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_UP)
    		showDashboardButton();
    	return true;
	}

	/**
	 * Dialog 130 choice for a geotagged photo. A waypoint is created at the photo's position and
	 * time with the image attached; choice 0 adds it to the track and any other choice to the
	 * route.
	 */
	private void addPhotoWaypoint(Location where, File destino, DialogInterface dialog, int quien) {
		float altitude = getAltitudeAt(where.getLatitude(), where.getLongitude());
		Waypoint3 waypoint = new Waypoint3(null, 0, 0, where.getLongitude(), where.getLatitude(), altitude, new Date(where.getTime()), 3, null, "");
		waypoint.addPoint(new Attachment(Attachment.ImageType.IMAGEN, destino.getAbsolutePath(), 0));
		if (quien != 0) {
			routeTracker.addWaypoint(waypoint);
		} else {
			trackLogger.addWaypoint(waypoint);
		}
		mapController.centerOn(waypoint.latitude, waypoint.longitude);
	}

    private void selectMapFromList(String[][] entries, int column, float progress, DialogInterface dialog, int sourceIndex) {
		MapSource mapSource = app.mapManager.getMapByKey(entries[1][sourceIndex]);
		if (mapSource != null) {
			Location initialLocation = mapController.getLocation();
			mapController.switchMap(mapSource, mapSource.closestLayerIndex(column), progress, true, false, initialLocation);
			refreshOruxMap();
		}
	}

    private void navigateToWaypoint(Object[] extras) {
		Waypoint3 waypoint = (Waypoint3) extras[0];
		Track router = routeTracker.getCurrentRoute();
		if (router == null) {
			router = new Track();
			routeTracker.setCurrentRoute(router);
		}
		router.addWaypoint(waypoint);
		startTrackAndRoute(router, waypoint, true);
		onRouteResult(false, -1);
	}

    /**
     * Cancelling the routing progress dialog cancels the task.
     */
    private void cancelRouteCalc(RoutingTask rt, DialogInterface di) {
		rt.cancel();
		dismissDialogSafely();
	}

	/**
	 * Starts routing through the router's waypoints. The task reports back through the screen's
	 * handler; an exception while starting only closes the progress dialog.
	 */
	private void startRouteCalc(final Track router, int routerType, String message, String profile) {
		RoutingTask routeCalc;
		// Types 0 and 1 use GraphHopper, 2 and above use BRouter; type 0 is also passed to the
		// task as a boolean flag.
		if (routerType < 2) {
			routeCalc = new GraphHopperTask();
		} else {
			routeCalc = new BRouterTask();
		}
		final RoutingTask task = routeCalc;
		showProgressDialog(getString(R.string.calculando_ruta), (di) -> cancelRouteCalc(task,di), true);
		try {
			routeCalc.route(router.getWaypoints(), handler, routerType==0, message, profile);
		} catch (Exception e) {
			dismissDialogSafely();
		}
	}

	/**
	 * OK of dialog 103 builds a URI for the selected navigator with the waypoint's coordinates.
	 * The first option gets its navigation URI, with a walking parameter unless driving is chosen;
	 * the second gets its own drive-or-walk URI; the last gets a plain geo: URI. A toast follows
	 * when no app opens it.
	 */
	private void launchNavigator(LayoutDialogFragment dialog) {
		if (currentWaypoint != null) {
			boolean google = ((RadioButton) dialog.getContentViewById(R.id.Rb_google_nav)).isChecked();
			boolean sygic = ((RadioButton) dialog.getContentViewById(R.id.Rb_sygic_nav)).isChecked();
			boolean drive = ((RadioButton) dialog.getContentViewById(R.id.Rb_en_coche)).isChecked();
			String data;
			if (google) {
				data = "google.navigation:ll=" + currentWaypoint.latitude + ","
						+ currentWaypoint.longitude;
				if (!drive) {
					data += "&mode=w";
				}
			} else if (sygic) {
				data = "https://com.sygic.aura/type=" + (drive ? "drive" : "walk") + "?lon=" + currentWaypoint.longitude
						+ "?lat=" + currentWaypoint.latitude;
			} else {
				data = "geo:" + currentWaypoint.latitude + "," + currentWaypoint.longitude;
			}
			if (!openUrl(data)) {
				showToastResIdAsync(R.string.no_navigator);
			}
			currentWaypoint = null;
		}
	}

	/**
	 * Dialog 113: stores app_def_map_mode, ends the active mode, and applies the new mode.
	 */
	private void setDefaultMapMode(DialogInterface dialog, int which) {
		   defaultMapMode = which;
		   PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString("app_def_map_mode", String.valueOf(defaultMapMode)).apply();
		   stopActiveMode();
		   setNavMode(defaultMapMode);
	}

	/**
	 * Dialog 127 stores the chosen language for each map under the map's id followed by _mf_lg,
	 * with "--" stored as "*", then resets the caches.
	 */
	private void setMapFormat(Object[] data, DialogInterface dialog, int which) {
		 if (mapController.getCurrentMap() == null) return;
		 String formato = ((String[])data)[which];
		 if ("--".equals(formato)) formato = "*";
		   PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString(mapController.getCurrentMap().getMapId()+"_mf_lg", formato).apply();
		   startLongTask();
	}

	/**
	 * Closing the overlay dialog refreshes the buttons unless the screen is finishing.
	 */
	private void onDialogDismissed(DialogInterface dialog) {
		if (!isFinishing()) {
			updateButtons();
		}
	}

	/**
	 * Starts GPS tracking. Without allowBackground the location permission is checked first; if it
	 * is missing, pendingLocationRequest stays true so that the answer to request 14 retries.
	 * startLogging's status selects the outcome: 0 started, 1 location off (dialog 118), 2 no
	 * adapter, 3 Bluetooth off (enable request 5).
	 */
	public final boolean startGpsTracking(boolean allowBackground) {
		pendingLocationRequest = true;
	    if(!allowBackground){
	    	if (!PermissionHelper.requestPermission(this, true, "android.permission.ACCESS_FINE_LOCATION", R.string.perm_gps, 14)) {
	    		return false;
	    	}
	    }
	    pendingLocationRequest = false;
	    int status = trackLogger.startLogging(allowBackground, 3);
	    switch (status) {
	    // Started. The cursor is shown, with its precision circle when enabled, the wake lock is
	    // taken when keepScreenOn is set, and the buttons and dashboard refresh.
	    case 0:
	    	showToastResIdAsync(R.string.gps_tracking);
	    	autoCenter2 = true;
	      gpsCursorView.setPintate(true);
	      if (precisionCircle) {
	    	  gpsCursorView.setPintaGps(true);
	    	  gpsCursorView.setMetrosPixel((float)metersPerPixel);
	      } else {
	    	  gpsCursorView.setPintaGps(false);
	      }
	      if (app.settings.keepScreenOn) acquireWakeLock();      
	      updateButtons();
	      refreshDashboard(true);     
	      return true;
	    case 1:
	      showAppDialog(118);
	      showToastResIdAsync(R.string.error_gps_no_enabled);
	      return false;
	    case 2:
	      showToastResIdAsync(R.string.not_adapter);
	      return false;
	    case 3:
	      startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 5);
	      showToastResIdAsync(R.string.not_connected);
	      return false;
	    }
	    // Any other status counts as not started.
	    return false;
	  }

	/**
	 * Reversing is refused while routing is active.
	 */
	public final void toggleRouteReverse() {
	    if (app.settings.routingActive) {
	      showToastResIdAsync(R.string.stop_routing);
	      return;
	    }
	    applyRouteAction(RouteAction.REVERSE_ROUTE);
	}

	/**
	 * Marks the next search intent as an overlay waypoint search, then opens the system search.
	 */
	public void startSearch() {
		isSearchPending = true;
		onSearchRequested();
	}

	
	/**
	 * Central redraw: the controller invalidates later, and mapRefreshListener's onMapRefresh
	 * runs. Most state changes in this class end here.
	 */
	public final void refreshMapState() {
		mapController.invalidateLater();
		MapChangeListener listener = mapRefreshListener;
		if (listener != null) {
			listener.onMapRefresh();
		}
	}

	/**
	 * NAV_TO_WPT. A waypoint already in a loaded route starts navigation at once; otherwise it is
	 * read from the database on the executor, and loadWaypointById continues from there.
	 */
	public final void loadTrackAsyncById(long waypointId, long trackId) {
		Waypoint3 waypoint = routeTracker.findWaypoint(waypointId, trackId);
		if (waypoint == null) {
			showProgressDialog(getString(R.string.proceso_largo), null, false);
			app.getExecutor().execute(() -> loadWaypointById(waypointId));
		} else {
			// The route that holds the waypoint, or a new one, gets the waypoint appended and
			// becomes the current route.
			Track router = routeTracker.findRoute(trackId);
			if (router == null) {
				router = new Track();
			}
			router.addWaypoint(waypoint);
			routeTracker.setCurrentRoute(router);
			startTrackAndRoute(router, waypoint, true);
			onRouteResult(false, -1);
		}
	}

	/**
	 * Centres on the route's last point, or else on its first track point. Without a current route
	 * nothing changes.
	 */
	public final void centerOnRoute() {
		Track currentRoute = routeTracker.getCurrentRoute();
		if (currentRoute != null) {
			GeoPoint last = currentRoute.lastPoint();
			if (last != null) {
				mapController.centerOn(last.latitude, last.longitude);
			} else {
				GeoPoint first = currentRoute.firstTrackPoint();
				if (first != null) {
					mapController.centerOn(first.latitude, first.longitude);
				}
			}
			updateDistanceText();
		}
	}

	/**
	 * Stops navigation and starts waypoint navigation toward the waypoint on the router. When
	 * asked, it also switches the GPS on if it is off. Finally the navigation panel is shown
	 * through SWITCH_WPT_NAV_CURRENT.
	 */
	public final void startTrackAndRoute(Track router, Waypoint3 waypoint, boolean enableTrackingIfNeeded) {
		applyRouteAction(RouteAction.STOP_ALL_MODES);
		routeTracker.startWptNav(router, waypoint);
		if (enableTrackingIfNeeded && !app.settings.gpsOn) {
			toggleGpsAndUpdateButtons();
		}
		applyRouteAction(RouteAction.SWITCH_WPT_NAV_CURRENT);
	}

	/**
	 * With both a track and a route, dialog 117 asks which statistics to show; with only one of
	 * them, its statistics open; with neither, nothing happens.
	 */
	public final void showStatistics() {
		if (trackLogger.hasActiveTrack()) {
			if (routeTracker.hasRoute()) {
				// let the user choose between track and route statistics
				showAppDialog(117);
			} else {
				openTrackStats();
			}
		} else if (routeTracker.hasRoute()) {
			openRouteStats();
		}
	}

	/**
	 * With a POI file for the current map, the map search opens on the visible bounds, passing
	 * bounds[0] and bounds[1] as the latitude range and bounds[2] and bounds[3] as the longitude
	 * range. Otherwise the system search opens.
	 */
	public final void searchOnMap() {
		MapSource currentLevelSource = mapController.getCurrentMap();
		boolean handled = false;
		if (currentLevelSource != null) {
			File poiFile = currentLevelSource.findPoiFile();
			if (poiFile != null) {
				double[] bounds = mapController.getVisibleBounds();
				openMapsforgeSearch(poiFile.getAbsolutePath(), bounds[0], bounds[2], bounds[1], bounds[3]);
				handled = true;
			}
		}
		if (!handled) {
			onSearchRequested();
		}
	}

    /**
     * Loads the first map from the launch intent: a map file extra, a location for an offline or
     * online map, or the default map when nothing fits or loading fails. VIEW and SEND first load
     * the default map and then go through onNewIntent.
     */
    public final void handleLaunchIntent() {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        if (action == null) {
            String s = intent.getStringExtra("fichero_mapa");
            if (s == null) {
                mapController.loadDefaultMap();
                Log.w("oruxmaps-Map->", "nuevaInstancia no encuentra mapa, action null");
            } else if (!mapController.loadOfflineMap(s)) {
                mapController.loadDefaultMap();
            }
        } else if (action.equals("com.oruxmaps.VIEW_MAP_OFFLINE")) {
            Location loc = handleIntent(intent);
            if (loc == null) {
                mapController.loadDefaultMap();
            } else {
                if (!mapController.loadMapAt(loc.getLatitude(), loc.getLongitude())) {
                    mapController.loadDefaultMap();
                }
            }
        } else if (action.equals("com.oruxmaps.VIEW_MAP_ONLINE")) {
            Location loc = handleIntent(intent);
            String map_name = intent.getStringExtra("map_name");
            if (map_name == null) {
                if (!this.mapController.loadOnlineMap(mapController.onlineMapName, -1, loc)) {
                    this.mapController.loadDefaultMap();
                }
            } else {
                if (!mapController.loadOnlineMap(map_name, -1, loc)) {
                    mapController.loadDefaultMap();
                }
            }
        } else if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SEND)) {
            mapController.loadDefaultMap();
            this.onNewIntent(intent);
        } else {
            mapController.loadDefaultMap();
        }
        // Finally opens the file map's provider, or refreshes the map view for other maps.
        updateFromRoute();
    }

    /**
     * Centres on the route waypoint at idx; an index past the end is ignored.
     */
    public final void centerOnItem(int idx) {
        ArrayList<Waypoint3> waypoints = routeTracker.getCurrentRoute().getWaypoints();
        if (waypoints.size() > idx) {
            Waypoint3 w = waypoints.get(idx);
            mapController.centerOn(w.latitude, w.longitude);
            updateDistanceText();
        }
    }

    /**
     * Clears each dashboard item's listener; resumeMapState calls it.
     */
    public final void clearListeners() {
        for (DashboardViews.DashItem wab : dashboardItems) {
            wab.setListener(null);
        }
    }

    /**
     * Shares the map centre and, with the GPS on, the last fix as well.
     */
    public final void shareMapLocation() {
        Location mapLoc = mapController.getLocation();
        Location routeLoc = this.app.settings.gpsOn ? this.trackLogger.getLastLocation() : null;
        new LocationSharer().share(this, mapLoc, routeLoc);
    }

    /**
     * A single switch serves toolbar items, drawer items and buttons, with each id running one
     * action. Unknown ids return false, so the caller may pass them on.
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
                this.showTrackOrRouteStats();
                break;
            case R.id.nav_route_del:
                this.confirmDelete();
                break;
            case R.id.nav_crear_trackx:
                this.startTrackCreation();
                break;
            case R.id.nav_track_del:
                this.clearTrack();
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
                this.openMapSelector(false);
                break;
            case R.id.nav_add_shadows:
                this.toggleReliefMap();
                break;
            case R.id.nav_tresde_view:
                this.checkLocationCoverage();
                break;
            case R.id.nav_conf:
                this.openSettingsPage(null);
                break;
            case R.id.nav_conf_wpts:
                this.openSettingsPage("com.oruxmaps.prefs.PREFS_7");
                break;
            case R.id.nav_conf_maps:
                this.openSettingsPage("com.oruxmaps.prefs.PREFS_5");
                break;
            case R.id.nav_conf_gps:
                this.openSettingsPage("com.oruxmaps.prefs.PREFS_8");
                break;
            case R.id.nav_conf_tracks:
                this.openSettingsPage("com.oruxmaps.prefs.PREFS_6");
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
                this.toggleHeartRateMonitor();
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
                this.toggleNightMode();
                break;
            case R.id.nav_dem_down:
                this.downloadDem();
                break;
            case R.id.nav_twk_lock:
                this.toggleKeepScreenOn();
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
                this.searchAtMapCenter();
                break;
            case R.id.nav_search_route:
                this.refreshIfIdle();
                break;
            case R.id.nav_map_datum:
                this.showDatumDialog();
                break;
            case R.id.nav_map_mode:
                this.showMapModeDialog();
                break;
            case R.id.nav_map_share:
                this.shareMapLocation();
                break;
            case R.id.nav_resume:
                this.continueDownload();
                break;
            case R.id.nav_overlay_load:
                this.openFileChooser(true);
                break;
            case R.id.nav_overlay_tweak:
                this.openOverlays();
                break;
            case R.id.nav_add_grid_utm:
                this.toggleUtmGridLayer();
                break;
            case R.id.nav_overlay_create:
                this.showPopup();
                break;
            case R.id.nav_add_grid:
                this.toggleGridLayer();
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
                this.toggleGpsAndUpdateButtons();
                break;
            case R.id.nav_start_rec:
                this.handleTrackButton(true);
                break;
            case R.id.nav_help:
                this.openHelp();
                break;
            case R.id.nav_start_sos:
                this.handleSos();
                break;
            case R.id.nav_donate:
                this.openGamePlay();
                break;
            case R.id.nav_hide_wpt:
                this.toggleWaypointsHidden();
                break;
            case R.id.nav_about:
                this.openAbout();
                break;
            case R.id.nav_share:
                this.shareApp();
                break;
            case R.id.ant:
                this.toggleAntSensors();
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
                this.openSettingsPage(null);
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
                this.openInfoDialog();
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
        // -1 means no change. Example: 12 is 4 + 8, so applyLayoutSettings shows both side panels.
        if (mask == -1) {
            return;
        }
        if ((mask & 1) != 0) {
            updateMapHeight();
        }
        // The left panel fades in and its handle hides. With dashboardAutohideLat, message 11 with
        // arg1 0 is queued for 10 s.
        if ((mask & 4) != 0) {
            leftPanel.setVisibility(View.VISIBLE);
            leftPanel.startAnimation(fadeInAnimation);
            centerImage.startAnimation(leftPanelOutAnim);
            centerImage.setVisibility(View.GONE);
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

    /**
     * Releases any held lock first, so at most one is held, then takes one at the configured
     * level, tagged with this activity's string.
     */
    public final void acquireWakeLock() {
        this.releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(app.settings.wakeLockLevel, this.toString());
        wakeLock.acquire();
    }

    public final void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.link) + " https://play.google.com/store/apps/details?id=" + this.getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        this.startActivity(sharingIntent);

    }

    /**
     * Animated zoom to the controller's next step. It is ignored while another animation runs; the
     * animator posts its steps from the executor, and message 21 ends it. The animation is quick
     * (4 steps) when hugeJump is below 2, else 8: from 1.0 to 2.0 in 4 steps gives 1.25, 1.5, 1.75
     * and 2.0.
     */
    public final void zoomIn(int hugeJump) {
        if (animating) {
            return;
        }
        float startZoom = this.mapController.getZoom();
        float endZoom = this.mapController.nextZoomStep(startZoom);
        // Filtering stays off during the animation; message 21 turns it back on.
        this.mosaicView.setFiltering(false);
        ZoomAnimator zoomAnimator = new ZoomAnimator(this.handler, startZoom, endZoom, hugeJump < 2);
        animating = true;
        this.app.getExecutor().submit(zoomAnimator);
    }

    /**
     * Background half of the lifecycle: onPause calls it up to API 23, onStop above. It releases
     * the popup, controller, drawer, cursor, compass, wake lock and sensors, and sets the
     * lock-screen flags.
     */
    public final void cleanUpMap() {
        this.cancelLoadTask();
        this.mapController.onPause();
        if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
        this.gpsCursorView.setPintate(false);

        if (activityReady) {
            this.app.services.onActivityPaused(getClass());
        }
        this.releaseRouteListener();
        this.releaseWakeLock();
        eventBus.unregisterSensors(dashboardItems);
        // The window may show over the lock screen only while navigating, or while logging or
        // tracking with the GPS on, and only when the unlockDisplay setting is on.
        if ((app.settings.wptNavActive || (app.settings.loggingActive || app.settings.trackingActive) && app.settings.gpsOn) && app.settings.unlockDisplay) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * The map can only be built once the application is initialised. While initialisation is still
     * running, a thread polls every 100 ms and keeps the init dialog up for at least 3 s. Then, on
     * the UI thread, it closes the dialog, sets activityReady and calls initializeMap.
     */
    public final void startWhenInitialized() {
        if (this.app.getState() == Aplicacion.InitState.INICIANDO) {
            final StoppableThread bm = new StoppableThread() {
                @Override
                public synchronized void run() {
                    long ini = System.currentTimeMillis();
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
                    // Example: if initialisation finishes after 1200 ms, the thread sleeps 1800 ms
                    // more.
                    if (dur < 3000) {
                        try {
                            sleep(3000 - dur);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    runOnUiThread(() -> finishStartup());
                }

                // redrawRoute closes the init dialog, setLocked sets activityReady, and
                // clearMarkers runs initializeMap. The last two are skipped once the screen is
                // destroyed, stopped or finishing.
                private void finishStartup() {
                    redrawRoute(ActivityMap2.this);
                    if (!isFollowGps(ActivityMap2.this) && !stopRequested && !isFinishing()) {
                        setLocked(ActivityMap2.this, true);
                        clearMarkers(ActivityMap2.this);
                    }
                }
            };
            // Cancelling the dialog stops the thread and finishes the screen.
            this.showInitDialog(di -> closeAfterDialog(bm, di));


            bm.start();
        } else {
            // Already initialised: the map is built at once.
            this.activityReady = true;
            this.initializeMap();
        }

    }

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0. Example: pointer 0 at (100, 100)
     * and pointer 1 at (0, 0) give atan2(100, 100), which is 45 degrees.
     */
    public final float computeRotationAngle(MotionEvent ev) {
        float tan = ev.getX(0) - ev.getX(1);
        return (float) (Math.atan2(ev.getY(0) - ev.getY(1), tan) * 57.29577951308232);
    }

    public final void zoomOut(int hugeJump) {
        if (animating) {
            return;
        }
        float startZoom = this.mapController.getZoom();
        float endZoom = this.mapController.previousZoomStep(startZoom);
        this.mosaicView.setFiltering(false);
        ZoomAnimator zoomAnimator = new ZoomAnimator(this.handler, startZoom, endZoom, hugeJump < 2);
        animating = true;
        this.app.getExecutor().submit(zoomAnimator);
    }

    /**
     * On a long press, a single stored waypoint under the finger is picked up for moving; anything
     * else opens the point menu at the finger. Without a container or a current level nothing
     * happens.
     */
    public final void handleLongPress(MotionEvent e) {
        if (this.mapContainer == null) return;
        MapLayer idxDestino = this.mapController.currentLevel();
        if (idxDestino == null) return;

        final int screenY = (int) e.getY();
        final int screenX = (int) e.getX();

        int[] dst = this.mapController.screenToMapPixel(screenX, screenY);

        // coordBuffer now holds the pressed point, which menuClickListener reads.
        idxDestino.getProjection().pixelsToCoords(dst[0], dst[1], this.coordBuffer);
        ArrayList<Waypoint3> markers = new ArrayList<>();
        this.mapController.collectOverlayItems(markers, dst[0], dst[1]);
        if (markers.size() == 1) {
            Waypoint3 wpt = markers.get(0);
            if (wpt.dbId >= 0) {
                // 35 dp scaled down by the zoom: at density 2 and zoom 2 that is 35 px, by which
                // the waypoint's screen position moves up and to the left.
                int margen = (int) (35f * app.settings.screenDensity / this.mapController.getZoom());
                wpt.screenX -= margen;
                wpt.screenY -= margen;
                AlarmHelper.stopAll();

                this.refreshMapState();
                this.currentWaypoint2 = wpt;
                this.markerLatitude = wpt.latitude;
                this.markerLongitude = wpt.longitude;
                this.elevation = wpt.elevation;
                this.itemSelected = true;
                return;
            }
        }
        // Point menu with one item per long_press_opt entry, each tagged with its index for
        // menuClickListener.
        MenuPopup gMenu = new MenuPopup(this.mapContainer);

        String[] optMenu = this.getResources().getStringArray(R.array.long_press_opt);
        for (int i = 0; i < optMenu.length; i++) {
            MapMarker mi = new MapMarker();
            mi.setTitle(optMenu[i]);
            mi.setClickListener(this.menuClickListener);
            mi.setTag(i);
            gMenu.addItem(mi);
            gMenu.setMode(3);
        }

        gMenu.showAt(screenX, screenY);
        this.contextMenu = gMenu;
    }

    /**
     * Shows progress and loads the waypoint by id on the executor; showWaypointOptions finishes
     * the work on the UI thread.
     */
    public final void processInBackground(long dbId) {
        this.showProgressDialog(this.getString(R.string.proceso_largo), null, false);
        Runnable runnable = () -> this.showWaypointOptionsAsync(dbId);
        app.getExecutor().execute(runnable);
    }

    // Creates fragment
    public final Fragment createFragment(int fragmentType) {
        // 1 dashboard, 2 chart, 3 profile, 4 waypoint list, 5 compass; any other value throws. The
        // value comes from the fg preference.
        switch (fragmentType) {
            case 1:
                return new MainDashboardFragment();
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

    /**
     * Toggles that position-reporting service, then refreshes the dashboard, buttons, menu and
     * map.
     */
    public final void toggleAprs() {
        if (app.settings.aprsActive) {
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

    /**
     * Smooths compass readings and turns the map. Example: a previous value of 10 and a reading of
     * 20 give 10×0.8 + 20×0.2 = 12. A previous value of 350 and a reading of 5 differ by 345, so
     * the reading is taken unfiltered; averaging across north would give about 281.
     */
    public final void updateBearing(float bearing, boolean force) {
        long currentTimeMillis = System.currentTimeMillis();
        float previous = this.compassBearing;
        float diff = previous - bearing;
        // low-pass filter, skipped when the heading wraps around north
        if (!(diff > 180.0F) && !(diff < -180.0F)) {
            bearing = bearing * 0.2F + previous * 0.8F;
        }
        this.compassBearing = bearing;
        // redraw at most every 100 ms, and only on a noticeable change unless forced
        if (!paused && currentTimeMillis - lastBearingUpdate >= 100L && (force || !(Math.abs(lastBearingSent - bearing) < 0.5F))) {
            // lastBearingSent and lastBearingUpdate mark this redraw, so the next one waits for
            // 100 ms and a 0.5 degree change unless forced.
            float sent = lastBearingSent = this.compassBearing;
            lastBearingUpdate = currentTimeMillis;
            // Compass rotation turns the map, and the direction arrow, GPS cursor and bearing view
            // are drawn relative to the new angle.
            if (rotateWithCompass) {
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
     * Drawer item: ignored while the drawer is in edit mode; otherwise the action runs and the
     * drawer closes.
     */
    public void closeDrawerAndRun(int itemId, Object data) {
        if (drawerController.editMode) {
            return;
        }
        dispatchMenuAction(itemId, data);
        // 8388611 is Gravity.START
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * 3D view. A value of -9999 or below means there is no elevation data at the centre, so dialog
     * 110 offers to load it first.
     */
    public final void checkLocationCoverage() {
        MapDataManager dataManager = MapDataManager.getInstance();
        Location location = mapController.getLocation();
        if (dataManager.elevationAt(location.getLatitude(), location.getLongitude()) <= -9999.0F) {
            showAppDialog(110);
        } else {
            openHeightMap();
        }
    }

    @SuppressLint("NewApi")
    public final void toggleAisTracking() {
        // The network source needs no Bluetooth. Otherwise a missing adapter (1) ends here, and a
        // disabled one (2) is asked to enable with request 15.
        if (!app.settings.aisFromNetwork) {
            int state = BluetoothUtils.checkAdapter();
            if (state == 1) {
                return;
            }
            if (state == 2) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 15);
                return;
            }
        }
        if (app.settings.aisActive) {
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

    /**
     * Applies a fix. The map turns with the fix bearing when following with rotateWithBearing, and
     * the arrows are realigned. Unless paused, the map then recentres or redraws and the altitude
     * graph updates.
     */
    public final void onLocationUpdated(Location location) {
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
     * Builds the map once the application is ready: licence and trial checks, the shared trackers,
     * overlays, touch and size listeners, layout, launch intent, changelog or permissions,
     * tutorial and, last, the event listeners. onDestroy undoes these registrations only when
     * activityReady is set.
     */
    public final void initializeMap() {
        if (DeviceCheck.needsPermission(this)) {
            showAppDialog(126);
        }
        DeviceCheck.reset();
        if (BuildFlags.TRIAL) {
            TrialManager.checkTrialExpired(this);
        }
        if (BuildFlags.REGISTRATION) {
            RegistrationManager.startRegistrationCheck();
        }
        trackLogger = TrackLogger.getInstance();
        routeTracker = RouteTracker.getInstance();
        overlayManager = OverlayLayerService.getInstance();
        labelOverlay = LabelOverlay.getInstance();
        mapController.setKeepLoaded(true);
        // The overlays are added in this order: GPS cursor, route line, route, overlay tracks,
        // navigation panel, grid.
        mapController.addOverlay(gpsCursorView);
        mapController.addOverlay(mapLayer);
        mapController.addOverlay(routeOverlay);
        mapController.addOverlay(overlayManager.getOverlay());
        mapController.addOverlay(navigationPanel);
        GridLayer grid = gridLayer = new GridLayer();
        mapController.addOverlay(grid);
        // Map touches go through onMosaicTouch into onTouchEvent; a size change refreshes the
        // screen size on the handler.
        mosaicView.setOnTouchListener((view, event) -> onMosaicTouch(view, event));
        mosaicView.setOnChangeSizeListener(() -> postMapUpdate());
        controlPanel.setOnTouchListener((view, event) -> onPanelTouch(view, event));
        setCompassMode(cursorMode);
        applyLayoutSettings();
        handleLaunchIntent();
        // The changelog screen (request 69) checks permissions when it returns; otherwise they are
        // checked now.
        if (app.settings.showChangelog) {
            startActivityForResult(new Intent(this, DialogActivityChangelog.class), 69);
        } else {
            PermissionHelper.checkPermissions(this);
        }
        // the map's tutorial, until it has been run through once
        if (!PreferenceProfiles.getProfilePrefs(null).getBoolean("tutorial_done", false)) {
            showTutorial();
        }
        bindNavigationViews();
        // When not paused, the resume work runs now as well.
        if (!paused) {
            resumeMapState();
        }
        checkCacheSize();
        setNavMode(defaultMapMode);
        app.initNotifier.register(LocationEvent.TYPE, locationAddListener);
        app.initNotifier.register(FlagElement.KEY, flagListener);
        app.initNotifier.register(ServiceEvent.KEY, serviceListener);
        app.initNotifier.register(MapChoiceEvent.KEY, mapChoiceListener);
        app.initNotifier.register(FnVisitorAdapter.KEY, routeListener);
        app.initNotifier.register(RenderDoneEvent.TYPE, renderDoneListener);
        app.initNotifier.register(MapInfoEvent.TYPE, mapInfoListener);
        app.initNotifier.register(TypeVisitorNode.TYPE, mapChangeListener);
    }

    public final void openUsefulLinks() {
        openUrl("https://www.maps-app.example/cs/en/more/useful-links");
    }

    /**
     * Live-tracking services run only with a log. This one toggles with a toast; without a log a
     * toast explains that.
     */
    public final void toggleGpsGateTracking() {
        AppSettings settings = app.settings;
        if (settings.loggingActive) {
            if (!settings.gpsGateEnabled) {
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
     * Applies an intent's track extras: continue a track, load routes by id, or load waypoint ids.
     * Otherwise a Track built from the intent becomes the route, with navigation to
     * navigatetoindex when that index is valid. Returns a location to centre on, or null.
     */
    public final Location handleIntent(Intent intent) {
        boolean continueTrack = intent.getBooleanExtra("continuaTrack", false);
        Location location = null;
        if (continueTrack) {
            continueTrackAsync(intent.getLongExtra("trackId", -1L));
        } else if (intent.getBooleanExtra("cargaRuta", false)) {
            loadRoutesAsync(intent.getLongArrayExtra("trackId"), null, false, false);
        } else if (intent.getBooleanExtra("cargaPuntos", false)) {
            // With verenmapa, the ids load through loadTracks. Otherwise loadTrackAsync gathers
            // them as waypoints into one route, starting navigation unless cargarcomoruta is set.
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
                applyRouteAction(RouteAction.STOP_ALL_MODES);
                routeTracker.setCurrentRoute(track);
                int index = intent.getIntExtra("navigatetoindex", -1);
                // A valid index starts navigation to that waypoint. Otherwise the route's first
                // track point, or else its first waypoint, is returned for centring, and the route
                // dialog opens unless paused.
                if (index > -1 && index < track.getWaypoints().size()) {
                    startTrackAndRoute(track, track.getWaypoints().get(index), true);
                } else {
                    // center the map on the route
                    GeoPoint point = track.firstTrackPoint();
                    if (point == null) {
                        point = track.firstWaypoint();
                    }
                    if (point != null) {
                        location = new Location("");
                        location.setLatitude(point.latitude);
                        location.setLongitude(point.longitude);
                    }
                    if (!paused) {
                        showAppDialog(114);
                    }
                }
            }
        }
        return location;
    }

    /**
     * Foreground half of the lifecycle, called from onResume up to API 23, from onStart above, and
     * from initializeMap. It covers sizes, dashboard, services, controller, centring on the fix or
     * map location, navigation panel, compass, SOS, fullscreen, a pending GPS start and the
     * one-time update check.
     */
    public final void resumeMapState() {
        updateScreenSize();
        refreshDashboard(false);
        DashboardViews.bindItems(dashboardItems);
        app.services.refresh();
        app.services.onActivityResumed(getClass());
        mapController.onResume();
        if (rotateWithBearing) {
            mapController.setRelativeAngle(trackLogger.getBearing());
        }
        Location location = mapController.getLocation();
        if (app.settings.gpsOn) {
            Location current = trackLogger.getCurrentLocation();
            if (current != null) {
                onLocationUpdated(current);
            } else {
                mapController.centerOn(location.getLatitude(), location.getLongitude());
            }
        } else {
            mapController.centerOn(location.getLatitude(), location.getLongitude());
        }
        if (app.settings.wptNavActive) {
            Waypoint3 wpt = routeTracker.getCurrentWpt();
            if (wpt != null) {
                navigationPanel.setWaypoint(wpt);
            }
        }
        updateDistanceText();
        if (showCompass || rotateWithCompass) {
            checkPermissions();
        }
        // Registers with the compass only when no registration is held.
        if (rotateWithCompass && compass == null && orientationSensor.addListener(this)) {
            compass = orientationSensor;
        }
        updateButtons();
        if (app.settings.sosOn) {
            app.openSosActivity();
        }
        clearListeners();
        // Fullscreen on resume only with startFullscreen set and a positive timeout.
        if (startFullscreen && fullscreenTimeout > 0) {
            applyFullscreenMode();
        }
        if (startTrackingPending && this.autoStartTracking && !app.settings.gpsOn) {
            toggleGpsAndUpdateButtons();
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
     * Shows or hides the label overlay by adding it to or removing it from the controller.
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
        if (settings.loggingActive) {
            if (!settings.gpsiesEnabled) {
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
     * Navigates to a geo: or loc: URI. Example: "geo:40.4,-3.7?z=10" loses its prefix and its
     * query and splits into 40.4 and -3.7. Fewer than two parts, or numbers that do not parse,
     * give no waypoint.
     */
    public final void handleGeoUri(boolean asWaypoint, String uri, boolean showRoute) {
        String cleaned = uri.replaceAll("geo:", "").trim().replaceAll("loc:", "").trim();
        // drop any query part after the coordinates
        int queryIndex = cleaned.indexOf("?");
        String[] parts = (queryIndex > -1 ? cleaned.substring(0, queryIndex) : cleaned).split(",");
        if (parts.length >= 2) {
            applyRouteAction(RouteAction.STOP_ALL_MODES);
            Track track = routeTracker.getCurrentRoute();
            if (track == null) {
                track = new Track();
            }
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(parts[0]);
                lon = Double.parseDouble(parts[1]);
            } catch (Exception e) {
                return;
            }
            // Longitude goes before latitude. The waypoint is appended to the current route or to
            // a new one.
            Waypoint3 waypoint = new Waypoint3(track, 0, 0, lon, lat, 0.0F, new Date(), 1, "WPT", "");
            track.addWaypoint(waypoint);
            routeTracker.setCurrentRoute(track);
            // asWaypoint starts geocache navigation, otherwise waypoint navigation. The GPS is
            // switched on afterwards if it is still off.
            if (asWaypoint) {
                switchToGeoNav(waypoint);
            } else {
                startTrackAndRoute(track, waypoint, true);
            }
            onRouteResult(showRoute, -1);
            if (!app.settings.gpsOn) {
                toggleGpsAndUpdateButtons();
            }
        }
    }

    /**
     * Pans the map. A pan while following the GPS also shows the target line and the centre icon,
     * and lastTouchTime restarts the delay before following resumes.
     */
    public final void moveMapTo(float dx, float dy, boolean pan) {
        if (app.settings.gpsOn && autoCenter && !autoCenterPaused) {
            if (gpsCursorView.isDibujable()) {
                updateTrackPosition(false);
            }
            updateCenterIcon(false);
        }
        lastTouchTime = System.currentTimeMillis();
        mapController.panBy(dx, dy, pan);
        updateDistanceText();
    }

    /**
     * ANT+ sensors: they stop when running, the stored set connects when enabled, and otherwise
     * dialog 111 asks which ones to connect.
     */
    public final void startSensors() {
        AppSettings settings = app.settings;
        if (settings.antActive) {
            toggleAntLogger();
        } else if (settings.antEnabled) {
            AntPlusLogger logger = AntPlusLogger.getInstance();
            connectAntSensors(logger.hasHeartRate(), logger.hasSdm(), logger.hasBikeCadence(), logger.hasBikeSpeed(),
                    logger.hasBikeCadenceSpeed(), logger.hasTemperature(), logger.hasBikePower());
        } else {
            showAppDialog(111);
        }
    }

    /**
     * Live tracking needs a running log. Starting asks for details in dialog 100; stopping ends it
     * at once.
     */
    public final void toggleLiveTracking() {
        AppSettings settings = app.settings;
        if (settings.loggingActive) {
            if (!settings.liveTrackingActive) {
                showAppDialog(100);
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
     * Loads tracks by database id or by file path on the executor behind a cancellable progress
     * dialog. Then, on the handler, they are added as routes or as overlay tracks. Cancelling or
     * finishing stops the load between items.
     */
    public final void loadRoutesAsync(long[] ids, String[] paths, boolean navigate, boolean asTracks) {
        runWithProgress(new BackgroundTask() {
            private void onLoaded(ArrayList tracks, boolean loadAsTracks, boolean startNavigation, String[] sources) {
                if (!ActivityMap2.isPaused(ActivityMap2.this) && !ActivityMap2.this.isFinishing()) {
                    ActivityMap2.this.dismissDialogSafely();
                    if (tracks.size() > 0) {
                        // As routes: they are added to the route list and centred. With navigate,
                        // navigation stops, the REVERSE_ROUTE and SWITCH_ROUTING actions run, and
                        // the route overlay shows when no log runs. Without navigate, the route
                        // dialog opens unless an alarm or navigation is active.
                        if (!loadAsTracks) {
                            ActivityMap2.getRouteDb(ActivityMap2.this).addRoutes(tracks);
                            ActivityMap2.this.onRouteResult(true, -1);
                            if (startNavigation) {
                                applyRouteAction(RouteAction.STOP_ALL_MODES);
                                applyRouteAction(RouteAction.REVERSE_ROUTE);
                                applyRouteAction(RouteAction.SWITCH_ROUTING);
                                ActivityMap2 map = ActivityMap2.this;
                                if (!map.app.settings.loggingActive) {
                                    ActivityMap2.setOverlayVisible(map, true);
                                }
                            } else {
                                ActivityMap2 map = ActivityMap2.this;
                                AppSettings settings = map.app.settings;
                                if (!settings.distanceAlarmActive && !settings.wptNavActive && !settings.trackingActive) {
                                    map.showAppDialog(114);
                                }
                            }
                        } else {
                            // As overlay tracks: they are added to the overlay service; unless
                            // LEGACY_ROUTES is set, the list dialog closes as well.
                            ActivityMap2.getOverlayManager(ActivityMap2.this).addTracks(tracks, true);
                            ActivityMap2.refreshMap(ActivityMap2.this);
                            ActivityMap2.refreshCursor(ActivityMap2.this);
                            if (!BuildFlags.LEGACY_ROUTES) {
                                ActivityMap2.finishLoading(ActivityMap2.this);
                            }
                        }
                    } else {
                        // Nothing loaded: an error toast and, for a source on the local routing
                        // address, the install dialog 116.
                        ActivityMap2.this.showToastResIdAsync(com.obdera.oruxmaps.R.string.msg_ruta_ko);
                        if (sources != null && sources.length > 0 && sources[0].contains("localhost:17777")) {
                            ActivityMap2.this.showAppDialog(116);
                        }
                    }
                }
            }

            @Override
            public void run() {
                ArrayList list = new ArrayList<>();
                if (ids != null) {
                    for (long id : ids) {
                        Track track = TrackDatabase.getInstance().loadTrack(id, true, true, true, asTracks);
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
     * Turns the GPS cursor and the wake lock back on; the rest of resuming needs mapInitialized.
     */
    public final void onMapResume() {
        if (app.settings.gpsOn) {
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
     * Builds a text giving the area of the recording track and of the current route, each only
     * when it has a track point. When there is neither, a toast is shown instead.
     */
    public final void showAreaCalculation() {
        StringBuilder builder = new StringBuilder();
        Track track = trackLogger.getTrackSessionInstance();
        if (track.firstTrackPoint() != null) {
            builder.append(getString(com.obdera.oruxmaps.R.string.calcula_area_track));
            builder.append("\n");
            builder.append(AreaCalculator.describe(track));
            builder.append("\n\n");
        }
        Track route = routeTracker.getCurrentRoute();
        if (route != null && route.firstTrackPoint() != null) {
            builder.append(getString(com.obdera.oruxmaps.R.string.calcula_area_route));
            builder.append("\n");
            builder.append(AreaCalculator.describe(route));
            builder.append("\n\n");
        }
        if (builder.length() > 0) {
            showAppDialog(123, builder);
        } else {
            showToastResIdAsync(com.obdera.oruxmaps.R.string.no_tracks_area);
        }
    }

    /**
     * Multi-tracking stops if it is running, else starts; a failed start means it is not
     * configured.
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
     * Reads a track from the database on the executor and makes it the recording track, centring
     * on its last point when it has one.
     */
    public final void continueTrackAsync(long trackId) {
        runWithProgress(new BackgroundTask() {
            private void onLoaded(Track track) {
                if (!ActivityMap2.isPaused(ActivityMap2.this) && !ActivityMap2.this.isFinishing()) {
                    ActivityMap2.this.dismissDialogSafely();
                    if (track == null) {
                        ActivityMap2.this.showToastResIdAsync(com.obdera.oruxmaps.R.string.msg_trck_ko);
                    } else {
                        ActivityMap2.getTrackLogger(ActivityMap2.this).setTrack(track);
                        GeoPoint lastPoint = ActivityMap2.getTrackLogger(ActivityMap2.this).getTrackSessionInstance().lastPoint();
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
                Track track = TrackDatabase.getInstance().loadTrack(trackId, true, true, true, false);
                if (!cancelled && !ActivityMap2.this.isFinishing()) {
                    ActivityMap2.getUiHandler(ActivityMap2.this).post(() -> onLoaded(track));
                }
            }
        });
    }

    /**
     * Single-tap handling, where the first match wins: header band, side edges, route-measure
     * panel, map-choice mode, waypoints under the finger, waypoint drawing, online search at the
     * point, and last the point-picking panels.
     */
    public final void onMapTouch(MotionEvent event) {
        int screenY = (int) event.getY();
        int screenX = (int) event.getX();
        // A tap in the toolbar band reveals the header, unless hideSpeedLimit is set or the drawer
        // is open.
        if (screenY <= headerSize + mapZoom && !hideSpeedLimit && !(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))) {
            updatePanelVisibility(1);
            return;
        }
        if (sidePanelsEnabled) {
            // Edge strips 80 dp wide lie below an 80 dp top band; at density 2 that is 160 px. A
            // tap in a strip opens that side's panel if it is hidden.
            int margin = (int) (app.settings.screenDensity * 80.0F);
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
        int[] pixelCoords = this.mapController.screenToMapPixel(screenX, screenY);
        // Route measuring: the tapped point is handed to the panel as a renderer at its pixel
        // position and coordinates.
        if (this.routeActive) {
            double[] latLon = new double[2];
            this.mapController.currentLevel().getProjection().pixelsToCoords(pixelCoords[0], pixelCoords[1], latLon);
            final CanvasRenderer renderer = new CanvasRenderer(pixelCoords[0], pixelCoords[1], latLon[1], latLon[0], 0.0f);
            ((AbstractOverlay) this.mapOverlay.getOverlay()).addRenderer(renderer);
            refreshMapState();
        } else if (!this.editorOpen && !this.dialogShown) {
            // mapInteractionEnabled is created hidden, so this branch normally gives way to the
            // waypoint handling below.
            if (this.mapInteractionEnabled.isVisible()) {
                final MapLayer mapLevel = this.mapController.currentLevel();
                if (mapLevel != null) {
                    Location location = new Location("");
                    mapLevel.getProjection().pixelsToCoords(pixelCoords[0], pixelCoords[1], coordBuffer);
                    location.setLatitude(coordBuffer[0]);
                    location.setLongitude(coordBuffer[1]);
                    showMapsAt(location);
                }
            } else {
                ArrayList<Waypoint3> tappedWaypoints = new ArrayList<>();
                mapController.collectOverlayItems(tappedWaypoints, pixelCoords[0], pixelCoords[1]);
                // Waypoints under the finger open their list. In drawing mode the tap adds a
                // point. Otherwise, with online search configured, waypoints near the point are
                // searched with 50 as the radius argument.
                if (tappedWaypoints.size() > 0) {
                    showWaypointList(tappedWaypoints);
                } else if (this.actionPending) {
                    ((TrackOverlay) this.mapOverlay.getOverlay()).addWaypoint(pixelCoords);
                } else {
                    AppSettings settings = this.app.settings;
                    if (settings.searchEnabled && settings.searchKey != null) {
                        final double[] latLon = new double[2];
                        mapController.currentLevel().getProjection().pixelsToCoords(pixelCoords[0], pixelCoords[1], latLon);
                        new WaypointSearchTask(this.app.settings.searchKey, null, 6, latLon[0], latLon[1], 50,
                                waypointList -> showWaypointList(waypointList)).execute(new Void[0]);
                    }
                }
            }
        } else {
            // Reached when editorOpen or dialogShown is set. The overlay cast follows
            // editorOpen, so with only dialogShown set the current overlay must be a
            // PointListener. Elevations of -1000 or lower count as missing and are stored as 0.
            double[] latLon = new double[2];
            this.mapController.currentLevel().getProjection().pixelsToCoords(pixelCoords[0], pixelCoords[1], latLon);
            float altitude = MapDataManager.getInstance().elevationAt(latLon[0], latLon[1]);
            if (this.editorOpen) {
                ((RouteCreatorPanel) this.mapOverlay).addPoint(latLon[0], latLon[1], altitude > -1000.0f ? altitude : 0.0f, pixelCoords);
            } else {
                ((PointListener) this.mapOverlay).addPoint(latLon[0], latLon[1], altitude > -1000.0f ? altitude : 0.0f, pixelCoords);
            }
        }
    }

    public final void checkCameraPermission() {
        // Does nothing unless AltitudeProvider reports a barometer. Dialog 106 runs the permission
        // check and then tryStartTracking.
        if (AltitudeProvider.isSupported()) {
            showAppDialog(106);
        }
    }

    public final void toggleOkLiveTracking() {
        if (app.settings.loggingActive) {
            if (!app.settings.okMapTrackingActive) {
                app.services.start(LoggerConstants.Kind.OKMAPTRACKING);
                showToastResIdAsync(R.string.start_oklivetracking);
            } else {
                app.services.stop(LoggerConstants.Kind.OKMAPTRACKING);
                showToastResIdAsync(R.string.stop_oklivetracking);
            }
            updateButtons();
        } else {
            showToastResIdAsync(R.string.stop_live_err);
        }
    }

    /**
     * Offers to compact the cache when its file is larger than cache_max megabytes; the default of
     * 512 gives 536870912 bytes.
     */
    public final void checkCacheSize() {
        long maxCacheBytes = PreferenceProfiles.getLongPref("cache_max", 512L) * 1048576L;
        File cacheDb = new File(Aplicacion.instance.externalStoragePath + AppPaths.DATA_DIR + "OruxMapsCacheImages.db");
        if (cacheDb.exists() && cacheDb.length() > maxCacheBytes) {
            showAppDialog(44);
        }
    }

    /**
     * Numbered dialogs: the id picks the dialog, and args carries its inputs. Nothing opens before
     * activityReady.
     */
    @SuppressLint("CommitTransaction")
    public void showAppDialog(int id, Object... args) {
        if (!activityReady) return;
        String text;
        switch (id) {
            case 130:
                // 130 reads the photo's embedded location. Without one a toast is shown; otherwise
                // the user picks track or route (addPhotoWaypoint).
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
                ConfirmDialog.newInstance(this.getString(R.string.err_no_down), false)
                        .show(getSupportFragmentManager(), "nodown", true);
                break;
            case 124:
                ConfirmDialog.newInstance(this.getString(R.string.err_pw1), false)
                        .show(getSupportFragmentManager(), "pm", true);
                break;
            case 125:
                ConfirmDialog.newInstance(this.getString(R.string.err_pw2), false)
                        .show(getSupportFragmentManager(), "pm", true);
                break;
            // 122: the args are the maps, their count, a zoom and a scale. Each row shows a map
            // id, and picking one loads that map's path with navigation on.
            case 122:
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
                routeChoice.setOnDismissListener(dialog -> onCancelMapDialog(dialog));
                routeChoice.show();
                break;
            // 121 shows a view in a plain dialog, kept in activeDialog so that dismissProgress can
            // close it.
            case 121:
                final ViewGroup msgContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                msgContainer.addView((View) args[0]);
                Dialog msgDialog = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setView(msgContainer).setTitle(null)
                        .setPositiveButton(R.string.ok, null).create();
                msgDialog.show();
                this.activeDialog = msgDialog;
                break;
            case 123:
                ConfirmDialog.newInstance(args[0].toString(), false)
                        .show(getSupportFragmentManager(), "areas", true);
                break;
            case 119:
                text = (BuildFlags.FREE ? this.getString(R.string.donate_opt) : this.getString(R.string.donate_opt2)) + " " + this.getString(R.string.donate_opt3);
                DonateDialog.show(this, null, BuildFlags.FREE, text);
                break;
            // 120: the waypoint list of the track, or of the route, or the caches screen when no
            // route is loaded.
            case 120:
                final boolean routeAvailable = this.routeTracker.hasRoute();
                CharSequence[] options = new CharSequence[]{
                        this.getString(R.string.wpt_lista_track),
                        this.getString(routeAvailable ? R.string.wpt_lista_ruta : R.string.menu_geocache)
                };
                new AlertDialog.Builder(this, app.settings.dialogTheme).setItems(options,
                        (dialog, which) -> onPositionChosen(dialog, which)
                ).create().show();

                break;
            // 134 opens the track creator for a waypoint. It can add the waypoint to the track or
            // compute a route with the chosen router.
            case 134:
                new TrackCreator().create(this, (Waypoint3) args[0],
                        () -> addWaypointToTrack(args),
                        (track, routerType, name, description) -> startRouteCalc(track, routerType, name, description)
                ).show(getSupportFragmentManager(), "creator", true);
                break;
            case 103:
                final LayoutDialogFragment startNavDialog = LayoutDialogFragment.newInstance(R.layout.dialog_nav, true, true, true);
                startNavDialog.setOkListener(() -> launchNavigator(startNavDialog));

                startNavDialog.show(getSupportFragmentManager(), "creator", true);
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
            // 112 shows the overlay tracks as a checklist; OK refreshes the map and buttons.
            case 112:
                final MyExpandableListViewKml expandableList = new MyExpandableListViewKml(this, overlayManager.getTrackEntries());
                final ViewGroup checklistContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                checklistContainer.addView(expandableList);
                showToastResIdAsync(R.string.long_press);
                new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setTitle(null)
                        .setView(checklistContainer)
                        .setOnCancelListener(dialog -> onDialogDismissed(dialog))
                        .setPositiveButton(R.string.aceptar,
                                (dialog, which) -> onClearConfirmed(dialog, which))
                        .create().show();
                break;
            // 1 asks how to start recording when a track already exists.
            case 1:
                new AlertDialog.Builder(this, app.settings.dialogTheme)
                        .setMessage(R.string.continuar_tracklog)
                        .setPositiveButton(this.getString(R.string.continuar), (dialog, which) -> onGpsModeOneClick(dialog, which))
                        .setNeutralButton(this.getString(R.string.nuevo_seg), (dialog, which) -> onGpsModeTwoClick(dialog, which))
                        .setNegativeButton(this.getString(R.string.nuevo_trk), (dialog, which) -> onGpsModeZeroClick(dialog, which))
                        .create().show();
                break;
            case 104:
                new DialogHelper().createItemsDialog(this, (dialog, which) -> onOptionChosen(dialog, which), getLayerNames()).show();
                break;
            case 115:
                String previouslySelected = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getString("mapstyle", null);
                String[][] mapstyles = MapsforgeStyles.getStyles();

                new DialogHelper().createItemsDialog(this, (dialog, which) -> saveMapStyle(previouslySelected, mapstyles, dialog, which), mapstyles[0]).show();
                break;

            // 114 shows the route settings. ViewRoute is told whether the route has segments, OK
            // runs applyRouteAlarms, and outside taps do not close the dialog.
            case 114:
                boolean hasSegments = routeTracker.getCurrentRoute() != null && routeTracker.getCurrentRoute().getSegments() != null;
                ViewRoute routeSettingsView = new ViewRoute(this, hasSegments, true);
                ViewGroup routeDialogContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                routeDialogContainer.addView(routeSettingsView);
                AlertDialog.Builder routeBuilder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                        .setView(routeDialogContainer)
                        .setPositiveButton(R.string.aceptar, (dialog, which) -> applyRouteAlarms(routeSettingsView, dialog, which));
                routeBuilder.setNegativeButton(R.string.cancel, null);
                routeBuilder.setTitle(null);
                Dialog routeDialog = routeBuilder.create();

                routeDialog.setCanceledOnTouchOutside(false);
                routeDialog.show();
                break;
            case 100:
                final LayoutDialogFragment mmtDialog = LayoutDialogFragment.newInstance(R.layout.mapmytracks, true, true, true);
                mmtDialog.setOkListener(() -> startLiveTracking(mmtDialog));
                mmtDialog.setContentInflatedListener(view -> restoreMapMyTracksSpinners(view));
                mmtDialog.show(getSupportFragmentManager(), "mmt", true);
                break;
            case 11:
                ConfirmDialog cleanConfirm = ConfirmDialog.newInstance(getString(R.string.clean), true);
                cleanConfirm.setOkListener(() -> resetTrackAndRefresh());
                cleanConfirm.show(getSupportFragmentManager(), "", true);
                break;
            // 111 asks which ANT+ sensors to connect; filterChoices collects the ticks, and OK
            // passes them on in order.
            case 111:
                final boolean[] filterChoices = new boolean[]{false, false, false, false, false, false, false};
                new AlertDialog.Builder(this, app.settings.dialogTheme)
                        .setMultiChoiceItems(R.array.entries_list_ant2, filterChoices,
                                (dialog, which, isChecked) -> setChoice(filterChoices, dialog, which, isChecked))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (dialog, which) -> applyOptions(filterChoices, dialog, which))
                        .create().show();

                break;
            case 8:
                GotoPointDialog gpsDialog = GotoPointDialog.newEmptyInstance();
                gpsDialog.show(getSupportFragmentManager(), "", true);
                break;
            case 101:
                new DialogHelper().createDialogFromResource(this, (dialog, which) -> setTrackMode(dialog, which), R.array.entries_gps_menu).show();
                break;
            case 106:
                PermissionHelper.checkPermissions(this, () -> tryStartTracking());
                break;
            case 102:
                // 102 lists the datums as name:description.
                final Datum[] datumList = DatumRegistry.getDatums();
                String[] datumNames = new String[datumList.length];
                for (int i = 0; i < datumList.length; i++) {
                    datumNames[i] = datumList[i].name + ":" + datumList[i].description;
                }
                new DialogHelper().createItemsDialog(this,
                        (dialog, which) -> onDatumChosen(datumList, dialog, which),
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
                ConfirmDialog cacheConfirm = ConfirmDialog.newInstance(getString(R.string.reset_cache), true);
                cacheConfirm.setOkListener(() -> compactCache());
                cacheConfirm.show(getSupportFragmentManager(), "", true);
                break;
            // 110 covers missing elevation data: OK sets map mode 1, and cancel opens the 3D view
            // anyway.
            case 110:
                ConfirmDialog loadSpConfirm = ConfirmDialog.newInstance(getString(R.string.sp_dem1), true);
                loadSpConfirm.setOkListener(() -> setMapModeOn());
                loadSpConfirm.setOnCancel(() -> openHeightMap());
                loadSpConfirm.show(getSupportFragmentManager(), "", true);
                break;
            case 132:
                ConfirmDialog unloadSpConfirm = ConfirmDialog.newInstance(getString(R.string.sp_dem2), true);
                unloadSpConfirm.setOkListener(() -> setMapModeOff());
                unloadSpConfirm.show(getSupportFragmentManager(), "", true);
                break;
            case 133:
                ConfirmDialog toggleSpConfirm = ConfirmDialog.newInstance(getString(R.string.sp_dem2), true);
                toggleSpConfirm.setOkListener(() -> setMapModeAlt());
                toggleSpConfirm.show(getSupportFragmentManager(), "", true);
                break;
            case 118:
                ConfirmDialog gpsEnableConfirm = ConfirmDialog.newInstance(getString(R.string.error_gps_no_enabled), true);
                gpsEnableConfirm.setOkListener(() -> openLocationSettings());
                gpsEnableConfirm.show(getSupportFragmentManager(), "", true);
                break;
            case 117:
                new DialogHelper().createDialogFromResource(this, (dialog, which) -> openStats(dialog, which), R.array.entries_list_which_stats).show();
                break;
            case 126:
                ConfirmDialog endBetaConfirm = ConfirmDialog.newInstance(getString(R.string.error_end_beta), true);
                endBetaConfirm.setOkListener(() -> openMarketPage());
                endBetaConfirm.show(getSupportFragmentManager(), "", true);
                break;
            case 128:
                ConfirmDialog blockConfirm = ConfirmDialog.newInstance(getString(R.string.error_psm), true, R.string.go_sett, R.string.later);
                blockConfirm.setOkListener(() -> openBatterySettings());
                blockConfirm.setOnCancel(() -> hideOverlay());
                blockConfirm.show(getSupportFragmentManager(), "", true);
                break;
            // 131 suggests the fused location setting; OK stores skip_fuse.
            case 131:
                ConfirmDialog fuseConfirm = ConfirmDialog.newInstance(getString(R.string.use_fused, getString(R.string.pref_fuse_gps)), false);
                fuseConfirm.setOkListener(() -> disableFuse());
                fuseConfirm.show(getSupportFragmentManager(), "", true);

        }
    }

    /**
     * Opens the calibration panel, unless logging or another mode is active.
     */
    public final void startLogging() {
        if (this.app.settings.loggingActive) {
            showToastResIdAsync(R.string.disable_logging_);
            return;
        }
        if (this.hideOverlayIfIdle()) {
            this.busy = true;
            this.compassImage.setVisibility(View.VISIBLE);
            this.mapOverlay = MapPanelFactory.createCalibratorPanel(this, this.mapController, ActivityMap2.this::hideCenterMarker, false, new CalibrationLayer(true));
            this.mapOverlay.attach(this.mapContainer, 0, (this.fullscreen || this.screenHeight2 < this.screenWidth2) ? 0 : this.bottomOffset);
        }
    }

    /**
     * Barometer/temperature LE sensor. It disconnects when connected. Otherwise Bluetooth is
     * checked (1 no adapter, 2 off: enable request 88), and the scan dialog opens with the stored
     * address (request 87).
     */
    public final void toggleBluetoothSensor() {
        if (app.settings.preLogConnected) {
            showToastResIdAsync(R.string.title_disconnecting_preslog);
            app.services.stop(LoggerConstants.Kind.BARO_TEMP);
        } else {
            switch (BluetoothUtils.checkAdapter()) {
                case 1:
                    return;
                case 2:
                    startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 88);
                    return;
                default:
                    Intent intent = new Intent(this, DeviceScanActivityDialog.class);
                    intent.putExtra("close", true);
                    intent.putExtra("mac", Aplicacion.instance.settings.barometerLeAddress);
                    startActivityForResult(intent, 87);
                    showToastResIdAsync(R.string.title_connecting_preslog);
            }
        }
        updateButtons();
        refreshDashboard(true);
    }

    /**
     * With the GPS available, the overlay view collapses after a fixed delay.
     */
    public final void scheduleDelayedTask() {
        if (GpsCheck.isEnabled()) {
            Aplicacion.instance.runDelayed(() -> collapseOverlay(), 6765L);
        }
    }

    /**
     * Offers the languages of the vector map files: "--" first, then the names that the map layer
     * reports. If there are none, a toast is shown.
     */
    public final void showMapLanguageDialog() {
        TileProvider tileProvider = mapController.getTileLayer();
        if (this.mapController.getCurrentMap() != null && tileProvider instanceof MapTileLayer) {
            MapTileLayer curMap = (MapTileLayer) tileProvider;
            String[] names = curMap.getMapFileNames();
            if (names != null && names.length != 0) {
                String[] choickeNames = new String[names.length + 1];
                choickeNames[0] = "--";
                System.arraycopy(names, 0, choickeNames, 1, names.length);
                showAppDialog(127, (Object[]) choickeNames);
            } else
                showToastResIdAsync(R.string.no_mf_lang);
        }
    }

    public final void toggleBluetoothCsc() {
        if (app.settings.sensorEnabled) {
            showToastResIdAsync(R.string.title_disconnecting_csc);
            app.services.stop(LoggerConstants.Kind.CADENCESPEED);
        } else {
            switch (BluetoothUtils.checkAdapter()) {
                case 1:
                    return;
                case 2:
                    startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 17);
                    return;
                default:
                    Intent intent = new Intent(this, DeviceScanActivityDialog.class);
                    intent.putExtra("close", true);
                    intent.putExtra("mac", Aplicacion.instance.settings.cscLeAddress);
                    startActivityForResult(intent, 14);
                    showToastResIdAsync(R.string.title_connecting_csc);
            }
        }

        updateButtons();
        refreshDashboard(true);
    }

    /**
     * File maps reopen their provider when the path has changed; other maps refresh the map view.
     */
    public final void updateFromRoute() {
        final MapSource currentMap = this.mapController.getCurrentMap();
        if (currentMap instanceof FileMapSource) {
            final String path = currentMap.getPath();
            if (path != null && !path.equals(this.lastLayer)) {
                this.loadMapProvider(path);
            }
        } else this.refreshOruxMap();
    }

    /**
     * Opens the settings on a page when section names one; request 0 reloads everything on return.
     */
    public final void openPreferences(String section) {
        Intent preferencesIntent = new Intent(this, ActivityPreferencesXML2.class);
        preferencesIntent.setAction(section);
        preferencesIntent.putExtra("to", 1);
        this.startActivityForResult(preferencesIntent, 0);
    }

    /**
     * Stores the chosen style when it differs from the stored one, then resets the caches.
     */
    public final void setMapStyle(Object arg) {
        String currentStyle = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getString("mapstyle", null);
        if ((currentStyle == null && arg != null) || (currentStyle != null && !currentStyle.equals(arg))) {
            PreferenceProfiles.getProfileEditor(this.app.settings.currentProfile).putString("mapstyle", (String) arg).apply();
            startLongTask();
        }
    }

    /**
     * Power meter: same pattern as the barometer, with enable request 86 and scan request 84.
     */
    public final void toggleCyclePower() {
        if (app.settings.serviceActive) {
            showToast(com.obdera.oruxmaps.R.string.title_disconnecting_cycle);
            app.services.stop(LoggerConstants.Kind.CYCLE_POWER);
        } else {
            int btState = BluetoothUtils.checkAdapter();
            if (btState == 1) {
                return;
            }
            if (btState == 2) {
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 86);
                return;
            }
            Intent intent = new Intent(this, DeviceScanActivityDialog.class);
            intent.putExtra("close", true);
            intent.putExtra("mac", Aplicacion.instance.settings.cycleLeAddress);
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

    /**
     * Switches to a known profile, then resets the caches on the executor, and afterProfileLoaded
     * reloads the settings. An unknown name does nothing.
     */
    public final void loadProfile(Object object) {
        String profile = (String) object;
        if (PreferenceProfiles.getProfileList().contains(profile)) {
            PreferenceProfiles.setCurrentProfile(profile);
            showToast(com.obdera.oruxmaps.R.string.perfil_cargado);
            showProgress(getString(com.obdera.oruxmaps.R.string.proceso_largo), null, -1);
            // A weak reference, so the queued task does not hold a closed screen in memory.
            WeakReference reference = new WeakReference<>(this);
            ActivityMap2 map = this;
            Runnable runnable = () -> map.afterProfileLoaded(reference);
            app.getExecutor().submit(MapCacheTasks.resetCacheTask(this, runnable));
        }
    }

    /**
     * SOS. SMS and phone-state permissions (request 15), and do-not-disturb access on API 23 and
     * above, must be granted first. Then SOS starts, or ends with an end message on store builds.
     */
    public final void toggleSos() {
        if (app.settings.sosConfigured) {
            if (!PermissionHelper.requestPermission(this, true, "android.permission.SEND_SMS", com.obdera.oruxmaps.R.string.perm_sms1, 15)) {
                return;
            }
            if (!PermissionHelper.requestPermission(this, true, "android.permission.READ_PHONE_STATE", com.obdera.oruxmaps.R.string.perm_sms2, 15)) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (Build.VERSION.SDK_INT >= 23 && !notificationManager.isNotificationPolicyAccessGranted()) {
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(com.obdera.oruxmaps.R.string.do_not_disturb), true);
                ActivityMap2 map = this;
                confirmDialog.setOkListener(() -> map.requestNotificationPolicyAccess());
                confirmDialog.show(getSupportFragmentManager().beginTransaction(), "donotdist", true);
                return;
            }
            if (!app.settings.sosOn) {
                trackLogger.startSos();
            } else {
                if (BuildFlags.googlePlay) {
                    SosNotifier.send(getString(com.obdera.oruxmaps.R.string.sos_end), "__sos_end", this);
                }
                trackLogger.stopSos();
            }
            updateButtons();
        } else {
            showToast(com.obdera.oruxmaps.R.string.err_sos);
        }
    }

    public final void createWaypoint(Location location) {
        float elevation = getElevation(location.getLatitude(), location.getLongitude());
        if (quickWaypoints) {
            // Waypoint3 takes longitude before latitude here. A quick waypoint gets an empty name
            // and is stored at once with no further prompt.
            Waypoint3 waypoint = new Waypoint3(trackLogger.getTrack(), 0, 0, location.getLongitude(), location.getLatitude(), elevation, new Date(), 1, null, "");
            trackLogger.addWaypoint(waypoint);
            refreshMap();
        } else {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("track_id", trackLogger.getTrack().dbId);
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
            intent.putExtra("alt", elevation);
            startActivityForResult(intent, 11);
        }
    }

    // Rebuilds the dashboard; returns false when nothing had to be rebuilt.
    public final boolean refreshDashboard(boolean force) {
        // While stopped, only a forced call rebuilds.
        if (!force && stopped) {
            return false;
        }
        // Unchanged flags skip the rebuild unless forced; a width that is not positive always
        // skips it.
        long version = dashboardManager.computeFlags();
        if (version == dashboardVersion && !force || dashboardWidth <= 0) {
            return false;
        }
        ArrayList<DashboardViews.DashItem> oldItems = dashboardItems;
        ArrayList<LinearLayout> topViews = new ArrayList<>();
        // The old items stop listening to settings before the new rows are built.
        for (DashboardViews.DashItem item : dashboardItems) {
            app.prefsHelper.removeListener(item);
        }
        (dashboardItems = dashboardManager.buildRows(this, topViews, dashboardWidth, version, newDashboard ? DashboardViews.DashStyle.NUEVO : DashboardViews.DashStyle.ANTIGUO))
                .addAll(dashboardManager.buildTopRow(this, dashboardBottom, dashboardWidth, version, newDashboard ? DashboardViews.DashStyle.NUEVO : DashboardViews.DashStyle.ANTIGUO));
        dashboardTop.removeAllViews();
        // Top rows are added in reverse of their build order.
        int size = topViews.size();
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
        // Height is the number of rows times the row height, capped at half the screen. Example: 3
        // rows of 40 px on an 800 px screen give 120, within 400, so wrap content is kept; on a
        // 200 px screen it would be capped at 100.
        int height = (int) (resources.getDimension(dimenId) * size);
        int maxHeight;
        dashboardView.setLayoutParams(new LinearLayout.LayoutParams(-2, height > (maxHeight = screenHeight) / 2 ? maxHeight / 2 : -2));
        updateDashboardLayout();
        // The animation runs only in the foreground; the version is stored so that the next call
        // compares against it.
        if (!stopped) {
            this.dashboardAnimator.animate(oldItems, dashboardItems);
        }
        dashboardVersion = version;
        return true;
    }

    /**
     * Clearing the track is refused while logging or when there is no track; otherwise dialog 11
     * confirms.
     */
    public final void clearTrack() {
        if (app.settings.loggingActive) {
            showToast(com.obdera.oruxmaps.R.string.error_clean);
        } else if (!trackLogger.hasTrack()) {
            showToast(com.obdera.oruxmaps.R.string.no_track_oaded);
        } else {
            showAppDialog(11);
        }
    }

    /**
     * Temperature/humidity sensor, with enable request 80.
     */
    public final void toggleTempeHumidity() {
        if (app.settings.tempHumeActive) {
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

    /**
     * Makes the toolbar the action bar. It is hidden when configured, and titled only when
     * showTitle is set.
     */
    public final void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (toolbarHidden) {
            hideToolbar();
        }
        ActionBar bar = getSupportActionBar();
        boolean showTitle = BuildFlags.showTitle;
        bar.setDisplayShowTitleEnabled(showTitle);
        getSupportActionBar().setTitle(showTitle ? getString(com.obdera.oruxmaps.R.string.app_name).toUpperCase() : "");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Queues message 11 for the panel given in which, after 10 s.
     */
    public final void scheduleSpeedPanel(int which) {
        Message message = handler.obtainMessage(11);
        message.arg1 = which;
        handler.sendMessageDelayed(message, 10000L);
    }

    /**
     * Offers to load elevation data when the centre has none; otherwise a toast is shown.
     */
    public final void checkDem() {
        Location location = mapController.getLocation();
        if (MapDataManager.getInstance().elevationAt(location.getLatitude(), location.getLongitude()) <= -9999.0F) {
            showAppDialog(132);
        } else {
            showToast(com.obdera.oruxmaps.R.string.dem_already);
        }
    }

    /**
     * Tyre-pressure sensor, with enable request 76.
     */
    public final void toggleTpms() {
        Aplicacion application = app;
        if (application.settings.tpmsLoggerActive) {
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

    /**
     * Hides the dashboard and shows its toggle button, only when dashboardHide is set.
     */
    public final void hideDashboard() {
        if (app.settings.dashboardHide) {
            handler.removeMessages(1);
            dashboardView.startAnimation(hideAnimation);
            dashboardView.setVisibility(View.GONE);
            dashboardToggle.setVisibility(View.VISIBLE);
            dashboardToggle.startAnimation(showAnimation);
        }
    }

    /**
     * Runs the feature tour. Panels are closed, the dashboard is shown, and the autohide messages
     * are removed so nothing hides during the tour. It has one step per toolbar button when the
     * toolbar shows, then the GPS button, the dashboard and the drawer button; the end is stored
     * as tutorial_done.
     */
    public final void showTutorial() {
        closePanel(13);
        dashboardToggle.performClick();
        handler.removeMessages(12);
        handler.removeMessages(11);
        handler.removeMessages(1);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(100L);
        config.setMaskColor(Color.argb(200, 20, 20, 20));
        config.setContentTextColor(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r));
        config.setDismissTextColor(-1);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);
        String exitText = getString(com.obdera.oruxmaps.R.string.exit2);
        String nextText = getString(com.obdera.oruxmaps.R.string.next);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(findViewById(com.obdera.oruxmaps.R.id.Ll_statusbar)).withRectangleShape()
                .setMaskColour(Color.argb(200, 20, 20, 20)).setContentTextColor(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r)).setDismissTextColor(-1)
                .setDismissText(nextText).setSkipText(exitText).setDismissStyle(Typeface.DEFAULT_BOLD).setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(getString(com.obdera.oruxmaps.R.string.h_website)).build());
        if (!toolbarHidden) {
            sequence.addSequenceItem(findViewById(com.obdera.oruxmaps.R.id.action_tracks), getString(com.obdera.oruxmaps.R.string.h_tracks),
                    nextText, exitText);
            sequence.addSequenceItem(findViewById(com.obdera.oruxmaps.R.id.action_wpts), getString(com.obdera.oruxmaps.R.string.h_wpts),
                    nextText, exitText);
            sequence.addSequenceItem(findViewById(com.obdera.oruxmaps.R.id.action_routes), getString(com.obdera.oruxmaps.R.string.h_routes),
                    nextText, exitText);
            sequence.addSequenceItem(findViewById(com.obdera.oruxmaps.R.id.action_maps), getString(com.obdera.oruxmaps.R.string.h_maps),
                    nextText, exitText);
            sequence.addSequenceItem(findViewById(com.obdera.oruxmaps.R.id.action_more), getString(com.obdera.oruxmaps.R.string.h_more),
                    nextText, exitText);
        }
        if (gpsButton != null) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(gpsButton).withCircleShape().setMaskColour(Color.argb(200, 20, 20, 20))
                    .setContentTextColor(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r)).setDismissTextColor(-1).setDismissText(nextText).setSkipText(exitText)
                    .setDismissStyle(Typeface.DEFAULT_BOLD).setSkipStyle(Typeface.DEFAULT_BOLD)
                    .setContentText(getString(com.obdera.oruxmaps.R.string.h_botones)).build());
        }
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(dashboardView).withCircleShape().setMaskColour(Color.argb(200, 20, 20, 20))
                .setContentTextColor(getResources().getColor(com.obdera.oruxmaps.R.color.gray_r)).setDismissTextColor(-1).setDismissText(nextText).setSkipText(exitText)
                .setDismissStyle(Typeface.DEFAULT_BOLD).setSkipStyle(Typeface.DEFAULT_BOLD).setContentText(getString(com.obdera.oruxmaps.R.string.h_dashboard))
                .build());
        if (!noNavDrawer && !toolbarHidden) {
            sequence.addSequenceItem(navDrawer.findNavButton((Toolbar) findViewById(com.obdera.oruxmaps.R.id.toolbar)),
                    getString(com.obdera.oruxmaps.R.string.h_nav_drawer), nextText, exitText);
        }
        ActivityMap2 map = this;
        sequence.setOnSequenceFinishedListener(() -> map.onTutorialFinished());
        sequence.start();
    }

    /**
     * Store builds open the billing screen; other builds show the donation dialog.
     */
    public final void openGamePlay() {
        if (BuildFlags.googlePlay) {
            Intent intent = new Intent(this, BaseGamePlayActivity.class);
            intent.putExtra("app_name", getString(com.obdera.oruxmaps.R.string.app_name));
            intent.putExtra("free", BuildFlags.free);
            startActivityForResult(intent, 888);
        } else {
            showAppDialog(119);
        }
    }

    /**
     * Vario: stops when running, or starts with a toast for success or for missing configuration.
     */
    public final void toggleVario() {
        Aplicacion application = app;
        if (application.settings.varioActive) {
            application.services.stop(LoggerConstants.Kind.VARIO);
        } else if (application.services.start(LoggerConstants.Kind.VARIO)) {
            showToast(com.obdera.oruxmaps.R.string.started_vario);
        } else {
            showToast(com.obdera.oruxmaps.R.string.error_config_vario);
        }
        refreshDashboard(true);
        updateButtons();
    }

    public final void stopAntLogger() {
        app.services.stop(LoggerConstants.Kind.ANTLOGGER);
        refreshDashboard(false);
        updateButtons();
    }

    /**
     * Removes the side fragment, allowing state loss so that it also works after
     * onSaveInstanceState.
     */
    public final void removeFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fm");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Opens an activities web page for the map centre. Locale.US is used so that the decimal
     * separator is a point.
     */
    public final void openActivitiesWeb() {
        Location location = mapController.getLocation();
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

    /**
     * GPS on or off; switching it off is refused while logging.
     */
    public void toggleGps() {
        AppSettings settings = app.settings;
        if (settings.gpsOn) {
            if (settings.loggingActive) {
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

    /**
     * Opens a URI with ACTION_VIEW; returns false when no app takes it.
     */
    public boolean openUrl(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * External GPS: refused while logging, stops when on, and starts only when one is configured.
     */
    public final void toggleBluetoothGps() {
        AppSettings settings = app.settings;
        if (settings.loggingActive) {
            showToast(com.obdera.oruxmaps.R.string.error_gps_is_logging);
        } else if (settings.gpsOn) {
            showToast(com.obdera.oruxmaps.R.string.gps_destracking);
            stopGps();
        } else if (settings.externalGpsEnabled) {
            startGps(true);
        } else {
            showToast(com.obdera.oruxmaps.R.string.bt_not_sel);
        }
    }

    public void stopMeasuring() {
        measureView.setPintate(false);
        measuring = false;
        measureText.setVisibility(View.GONE);
    }

    public final void compactCache() {
        showProgress(getString(com.obdera.oruxmaps.R.string.compact_cache), null, -1);
        app.getExecutor().submit(MapCacheTasks.compactCacheTask(this));
    }

    public final void clearOverlays() {
        overlayManager.clearAll();
        refreshMap();
    }

    /**
     * Record button, ignored while creating or editing. If a log is running it stops, keeping the
     * GPS when keepGps is set; with createRouteAtEnd a saved track then opens route creation. If
     * none is running, the fused-location warning comes first, then the battery warning on API 23
     * and above, then dialog 1 when a track exists, and otherwise a new track starts.
     */
    public final void toggleTrackLogging(boolean checkBattery) {
        if (!creatingRoute && !editingTrack) {
            if (app.settings.loggingActive) {
                stopTrackLogging(!keepGps);
                if (!app.settings.gpsOn) {
                    gpsCursorView.setPintate(false);
                }
                Track track = trackLogger.getTrack();
                if (app.settings.createRouteAtEnd && track.dbId >= 0L) {
                    Intent intent = new Intent(this, ActivityRutaCreation.class);
                    intent.putExtra("track_id", track.dbId);
                    intent.putExtra("export_end", true);
                    startActivityForResult(intent, 18);
                }
            } else {
                if (warnBeforeLogging) {
                    showAppDialog(131);
                    return;
                }
                if (checkBattery && Build.VERSION.SDK_INT >= 23
                        && PowerUtils.isBatteryOptimized((PowerManager) getSystemService("power"), getPackageName())) {
                    showAppDialog(128);
                    return;
                }
                if (trackLogger.hasTrack()) {
                    showAppDialog(1);
                } else {
                    startTrackLogging(0);
                }
                updateTrackingState();
            }
        }
    }

    /**
     * alsoGps stops the GPS, which ends the log as well.
     */
    public final void stopTrackLogging(boolean alsoGps) {
        if (alsoGps) {
            stopGps();
        } else {
            trackLogger.stopLogging(1, handler, false);
            updateButtons();
            refreshDashboard(false);
        }
    }

    /**
     * Resets the caches on the executor behind a progress dialog; afterLongTask then reloads the
     * map.
     */
    public final void startLongTask() {
        showProgress(getString(com.obdera.oruxmaps.R.string.proceso_largo), null, -1);
        WeakReference reference = new WeakReference<>(this);
        Runnable runnable = () -> afterLongTask(reference);
        app.getExecutor().submit(MapCacheTasks.clearCacheTask(this, runnable));
    }

    public final void checkMapsforgeTheme() {
        if (mapController.getCurrentMap().hasType(MapSource.MapType.MAPSFORGE)) {
            showMapsforgeThemes();
        }
    }

    public final void showMapsforgeThemes() {
        showAppDialog(115);
    }

    public final void stopTrackRotation() {
        trackRotation = false;
        resetRotation();
    }

    /**
     * Ends whichever rotation is running, checking compass rotation first.
     */
    public final void stopRotation() {
        if (compassRotation) {
            stopCompassRotation();
        } else if (bearingRotation) {
            stopBearingRotation();
        } else if (trackRotation) {
            stopTrackRotation();
        }
    }

    /**
     * Opens the map creator panel on a map that may be downloaded.
     */
    public final void showMapPanel() {
        MapSource map = mapController.getCurrentMap();
        // An online map that may not be downloaded opens dialog 129 instead of the panel.
        if (map instanceof MapParams && !((MapParams) map).downloadable) {
            showAppDialog(129, null);
            return;
        }
        if (canShowPanel()) {
            panelShown = true;
            (mapPanel = MapPanelFactory.createMapCreatorPanel(this, mapController, new RouteOptions())).attach(mapFrame, 0, !fullScreen && screenWidth >= wideThreshold ? topOffset : 0);
        }
    }

    /**
     * Screenshot of the whole window, or of the map view together with captureLayout.
     */
    public final void captureScreen(boolean wholeScreen) {
        ScreenCapture.takeScreenshot(wholeScreen ? getWindow().getDecorView().getRootView() : mosaicView, wholeScreen ? null : captureLayout, true);
    }

    /**
     * Compass rotation off: the listener is removed, the angle is zeroed unless rotation is
     * manual, and the buttons and map are reset to north up.
     */
    public final void stopCompassRotation() {
        compassRotation = rotateWithCompass = false;
        orientationSensor.removeListener(this);
        if (!manualRotation) {
            rotationAngle = 0.0F;
            resetCompass();
        }
        updateRotationState();
        updateButtons();
        resetRotation();
    }

    /**
     * Turns the map north up; when rotation is disabled, the controller stops rotating altogether.
     */
    public final void resetRotation() {
        mapController.setRelativeAngle(0.0F);
        if (!rotationEnabled) {
            mapController.setRotation(false);
        }
        gpsCursorView.setDireccion(0.0F);
        bearingView.setDireccion(0.0F);
        gpsCursorView.invalidate();
        bearingView.invalidate();
    }

    public final void showOptionsDialog() {
        showAppDialog(102);
    }

    /**
     * Layers come from the layars preference: none gives a toast, one loads directly, and several
     * open dialog 104.
     */
    public final void selectLayer() {
        String[] layers = getLayerNames();
        if (layers.length == 0) {
            showToast(com.obdera.oruxmaps.R.string.no_layars);
        } else if (layers.length == 1) {
            loadLayer(layers[0]);
        } else {
            showAppDialog(104);
        }
    }

    public final void stopBearingRotation() {
        bearingRotation = false;
        resetRotation();
    }

    /**
     * Refreshes the status icons, GPS and record buttons, cursor, menu, status bar and navigation
     * panel. The alternative icons are used for theme 1, and for theme 2 with any colour other
     * than the one compared.
     */
    public final void updateButtons() {
        statusIcons.update(this.mapLocked, compassRotation || manualRotation, orientationSensor.isEnabled(), orientationSensor.isCalibrated());
        AppSettings settings = app.settings;
        int theme = settings.themeMode;
        // Alternative icon set, depending on the chosen theme and color
        int altIcons;
        if (theme != 1 && (theme != 2 || settings.themeColor == -1580318)) {
            altIcons = 0;
        } else {
            altIcons = 1;
        }
        ImageView gpsButton = this.gpsButton;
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
            if (app.settings.loggingActive) {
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
        supportInvalidateOptionsMenu();
        updateStatusBar(false, true);
        updateNavigationPanel();
    }

    public final void dispatchTask16() {
        showAppDialog(16);
    }

    public final void startTripComputer() {
        if (PermissionHelper.requestPermission(this, true, "android.permission.ACCESS_FINE_LOCATION", R.string.perm_gps, 14)) {
            Intent intent = new Intent(ActivityMap2.this, ActivityTripComputer2Frags.class);
            intent.putExtra("fromMap", true);
            startActivityForResult(intent, 1);
        }
    }

    public final void resetPanel() {
        followingTrack = false;
        if (!extraPanel) {
            baseBearing = 0.0f;
            releaseRouteListener();
            updateButtons();
        }
        updateInfoVisibility();
    }

    public final void generateMapDb() {
        showProgressDialogWithLock(getString(R.string.generando_mapdb), null, -1);
        app.getExecutor().submit(MapCacheTasks.initMapDatabaseTask(this));
    }

    public final void updateLocation() {
        showMapsAt(mapController.getLocation());
    }

    /**
     * Shows the centre icon and schedules the return to GPS following. The first call, or a forced
     * one, reschedules hideRunnable after autoScrollDelay, unless a touch is active.
     */
    public final void showCenterIcon(boolean force) {
        if (force || app.settings.gpsOn) {
            lastTouchTime = System.currentTimeMillis();
            if (force || firstCenter) {
                firstCenter = false;
                if (app.settings.gpsOn && !centeredOnGps2) {
                    compassImage.setVisibility(View.VISIBLE);
                }
                handler.removeCallbacks(hideRunnable);
                if (!touchActive) {
                    handler.postDelayed(hideRunnable, autoScrollDelay);
                } else if (!centeredOnGps) {
                    compassImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reads the profile settings into fields. Example: ui_frict 50 gives a friction of 50/99 +
     * 0.02, about 0.525. When initialized is set and the default map mode has changed, the touch
     * mode is reset and set again.
     */
    public final void loadPreferences() {
        SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        autoScrollDelay = Integer.parseInt(preferences.getString("autoscroll", "10000"));
        boolean fused = true;
        dashboardScale = preferences.getBoolean("dashboard_scale", true);
        dashboardAutohide = preferences.getBoolean("dashboard_autohide", false);
        dashboardAutohideUp = preferences.getBoolean("dashboard_autohide_up", false);
        dashboardAutohideLat = preferences.getBoolean("dashboard_autohide_lat", false);
        hideSpeedLimit = preferences.getBoolean("dashboard_hidesl", false);
        fragsMap = preferences.getBoolean("frags_map", false);
        dashboardLargos = preferences.getBoolean("dashboard_largos", false);
        zoomKeysStep = preferences.getBoolean("app_zoom_keys1", false) ? 2 : 1;
        zoomVolumeStep = preferences.getBoolean("app_zoom_vol1", true) ? 2 : 1;
        boolean smallScreen = BuildFlags.smallScreen;
        zoomRotate = preferences.getBoolean("app_zoom_rotar", !smallScreen);
        pinchZoomEnd = preferences.getBoolean("zoom_pellizco_fin", false);
        appZoomVolEnabled = preferences.getBoolean("app_zoom_vol_en", true);
        setOrientationMode(autoRotationMode = Integer.parseInt(preferences.getString("app_autorotation2", "0")));
        dashboardViewer = preferences.getBoolean("dashboard_viewer", true);
        int previousMode = defaultMapMode;
        int newMode = defaultMapMode = Integer.parseInt(preferences.getString("app_def_map_mode", smallScreen ? "2" : "3"));
        if (initialized && previousMode != newMode) {
            resetMapMode();
            setMapMode(defaultMapMode);
        }
        // app_def_centro_mode: 1 sets centeredOnGps, 2 sets centeredOnGps2, and any other value
        // sets neither.
        int centerMode = Integer.parseInt(preferences.getString("app_def_centro_mode", "1"));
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
        fullscreen = Build.VERSION.SDK_INT >= 19 && preferences.getBoolean("app_immers", false);
        releaseWakeLock();
        AppSettings settings = app.settings;
        if (settings.autoStartGps && settings.gpsOn) {
            applyGpsState();
        }
        // toolbarHidden is assigned inside this expression. noNavDrawer can only be true when the
        // action bar is shown and "app_nonavdrawer" is set.
        noNavDrawer = !(toolbarHidden = preferences.getBoolean("app_noactionbar", false))
                && preferences.getBoolean("app_nonavdrawer", false);
        startGpsInit = preferences.getBoolean("startgpsinit", false);
        trackKeep = preferences.getString("track_keep", "0");
        AppSettings current = app.settings;
        // Fused location is used only with play services present, fused location not disabled, and
        // skip_fuse unset.
        fusedLocation = !current.playServices || current.fusedDisabled || preferences.getBoolean("skip_fuse", false) ? false : fused;
        friction = PrefsHelper.getInt(preferences, "ui_frict", 50) / 99.0F + 0.02F;
    }

    public final void showMapModeDialog() {
        showAppDialog(113);
    }

    public final void releaseRouteListener() {
        Compass current = compass;
        if (current != null) {
            current.removeListener(this);
        }
        compass = null;
    }

    /**
     * Applies the layout settings: status bar, dashboard visibility, both side panels, autohide
     * timers, centre marker position and visibility, precision circle, and fullscreen once the
     * screen size is known.
     */
    public final void applyLayoutSettings() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (app.settings.immersiveBar) {
            AppBarLayout layout = (AppBarLayout) findViewById(R.id.appbarlayout);
            StatusBarHelper.apply(getWindow(), toolbar, layout);
            findViewById(R.id.Ll_statusbar).setBackgroundColor(0x00ffffff);
        }

        mapContainer.requestLayout();
        bottomLayout.setVisibility(dashboardScale ? View.VISIBLE : View.GONE);

        updatePanelVisibility(12);

        if (dashboardAutohide) {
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

        if (dashboardAutohideUp) {
            handler.sendEmptyMessageDelayed(12, 10000);
        } else {
            handler.removeMessages(12);
        }

        if (screenHeight > 0) {
            applyFullscreenMode();
        }
    }

    public final void openMapSelector() {
        Intent intent = new Intent(this, ActivityMapSelector.class);
        intent.putExtra("online", mapController.getCurrentMap() instanceof OnlineMapSource);
        startActivityForResult(intent, 2);
    }

    /**
     * Route measuring needs a route that was loaded from a file.
     */
    public final void startRouteTask() {
        if (routeTracker.getCurrentRoute() == null || routeTracker.getCurrentRoute().getFilePath() == null) {
            showToastResIdAsync(R.string.no_route);
            return;
        }

        if (hideOverlayIfIdle()) {
            routeActive = true;
            mapOverlay = MapPanelFactory.createMeasureRoutePanel(this, mapController, new RouteOptions());
            mapOverlay.attach(mapContainer, View.VISIBLE, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
        }
    }

    /**
     * Stops GPS logging, restarts multi-tracking when it is enabled, clears the fix, and resets
     * the cursor, compass and rotation.
     */
    public final void resetNavigation() {
        Aplicacion app = Aplicacion.instance;
        if (app.settings.multiTracking) {
            app.services.start(LoggerConstants.Kind.MULTITRACKING);
        }
        trackLogger.stopLogging(0, handler, false);
        resetCompass();
        releaseWakeLock();
        lastLocation = null;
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
        // Restores a pending photo capture.
        if (bundle != null) {
            String string = bundle.getString("photoUri0");
            if (string != null) {
                (dialogRef = new CameraIntentHelper.CaptureResult()).uri = Uri.parse(string);
                dialogRef.filePath = bundle.getString("photoUri1");
                dialogRef.fallbackPath = bundle.getString("photoUri2");
            }
            // A MAIN intent replaces the original one so that the launch extras are not applied a
            // second time; handleLaunchIntent's last branch only loads the default map.
            setIntent(new Intent("android.intent.action.MAIN"));
        }
    }

    public final void continueDownload() {
        Intent intent = new Intent(this, ActivityMapDownloader.class);
        intent.putExtra("mapa", mapController.getCurrentMap().getName());
        intent.putExtra("continuar", true);
        startActivityForResult(intent, 7);
    }

    /**
     * Opens the tracks screen with the recording track's id and the map centre; refused while the
     * creator or the editor is open.
     */
    public final void openTracks() {
        if (creatorOpen || editorOpen) {
            return;
        }

        Location loc = mapController.getLocation();
        Intent syncIntent = new Intent(this, ActivityTracks.class);
        Track ts = trackLogger.getTrackSessionInstance();
        syncIntent.putExtra("track", ts.dbId);
        syncIntent.putExtra("lat", loc.getLatitude());
        syncIntent.putExtra("lon", loc.getLongitude());
        startActivityForResult(syncIntent, 10);
    }

    /**
     * Marks the view as showing a native map when the active task reports itself ready, and
     * forgets the cached altitude text.
     */
    public final void refreshOruxMap() {
        LifecycleHelper task = activeTask;
        if (task != null && task.isReady(mapController)) {
            mosaicView.setOruxMap(true);
            if (dashboardMoveCursor) {
                layoutCompass(true);
            }
        }
        lastAltitudeText = null;
    }

    /**
     * Route editor: refused while logging, and while the GPS, tracking or navigation runs.
     */
    public final void openTrackEditor() {
        AppSettings settings = app.settings;
        if (settings.loggingActive) {
            showToastResIdAsync(R.string.error_clean);
            return;
        }
        if (!settings.gpsOn && !settings.trackingActive && !settings.wptNavActive) {
            if (hideOverlayIfIdle()) {
                editorOpen = true;
                compassImage.setVisibility(View.VISIBLE);
                if (dashboardMoveCursor) {
                    layoutCompass(false);
                }
                ActivityMap2 map = this;
                (mapOverlay = new RouteCreatorPanel(this, mapController, z -> map.onEditorClosed(z)))
                        .attach(mapContainer, 0, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
            }
            return;
        }
        showToastResIdAsync(R.string.error_stop_nav);
    }

    public final void openRouteMenu() {
        if (!routeTracker.hasRoute() && !app.settings.wptNavActive) {
            openRouteOptions(0);
        } else {
            showAppDialog(120);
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

    /**
     * Track creator panel. The build flag picks one of two builders, and both report closing
     * through onCreatorClosed.
     */
    public final void openTrackCreator() {
        if (hideOverlayIfIdle()) {
            creatorOpen = true;
            compassImage.setVisibility(View.VISIBLE);
            if (dashboardMoveCursor) {
                layoutCompass(false);
            }
            ActivityMap2 map = this;
            ViewPanel.ToggleListener callback = z -> map.onCreatorClosed(z);
            ViewPanel panel;
            // BuildFlags.altTrackCreator selects the All-Terrain route builder. Both variants report closing
            // through the same callback.
            if (BuildFlags.altTrackCreator) {
                panel = new AllTerrainRouteBuilderPanel(this, mapController, null, callback);
            } else {
                panel = new RouteBuilderPanel(this, mapController, null, callback);
            }
            mapOverlay = panel;
            panel.attach(mapContainer, 0, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
        }
    }

    /**
     * Overlay waypoint search for the given text on the executor.
     */
    public final void runLongTask(String source) {
        showProgressDialog(getString(R.string.proceso_largo), null, false);
        ActivityMap2 self = this;
        app.getExecutor().submit(() -> {
            self.loadWaypointsForQuery(source);
        });
    }

    public final void loadSelectedMap(Object item) {
        if (item instanceof MapSource) {
            MapController controller = this.mapController;
            // Nothing happens unless the controller is ready and a map is loaded. The new map
            // keeps the current location and scale and uses the layer that closestLayerIndex returns
            // for the current layer's zoom.
            if (controller != null && controller.hasMap() && this.mapController.getCurrentMap() != null) {
                Location location = this.mapController.getLocation();
                int zoom = this.mapController.getCurrentMap().layers[this.mapController.getLevelIndex()].zoom;
                float scale = this.mapController.getZoom();
                MapController current = this.mapController;
                MapSource map = (MapSource) item;
                current.switchMap(map, map.closestLayerIndex(zoom), scale, true, false, location);
                onMapChanged();
            }
        }
    }

    /**
     * Clears the route state, then loads the saved recording track through loadTracksAsync as a
     * route with navigation. An unsaved track gives an error toast.
     */
    public final void deleteTrack() {
        Track ts = trackLogger.getTrackSessionInstance();
        if (ts.dbId > -1L) {
            applyRouteAction(RouteAction.DELETE);
            loadTracksAsync(new long[]{ts.dbId}, null, true, false);
        } else {
            showToastResIdAsync(R.string.error_backtrack);
        }
    }

    /**
     * Closes the init dialog, ignoring errors from a window that is already gone, and stops the
     * progress updates.
     */
    public final void dismissInitDialog() {
        try {
            Dialog dialog = initDialog;
            if (dialog != null && dialog.isShowing()) {
                initDialog.dismiss();
            }
        } catch (Exception e) {
        }
        initDialog = null;
        app.initNotifier.unregister(ProgressEvent.PROGRESS, initProgressListener);
    }

    /**
     * After a route change it centres on the route (offset -1) or on that waypoint, then
     * refreshes. Without a route a toast is shown.
     */
    public void onRouteResult(boolean centerView, int offset) {
        if (routeTracker.getCurrentRoute() != null) {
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
        if (app.settings.loggingActive) {
            trackLogger.newSegment(true, true);
            showToastResIdAsync(R.string.new_segment_created);
        } else {
            showToastResIdAsync(R.string.no_logging);
        }
    }

    public final void clearRouteLayer() {
        routeTracker.clearRoutes();
        refreshMapState();
        updateButtons();
    }

    /**
     * Closes the dialog from dialog 121, ignoring errors from a detached window.
     */
    public void dismissProgress() {
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            try {
                this.activeDialog.dismiss();
            } catch (Exception e) {
            }
        }
        this.activeDialog = null;
    }

    /**
     * Stores the side fragment type as fg for the profile.
     */
    public final void saveMapIndex(int idx) {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("fg", idx);
        prefEditor.apply();
    }

    /**
     * Map search in the given bounds, with the map centre and a capture of the map.
     */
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

    /**
     * Switches between a black and the default map background, reloading the tiles so that they
     * draw over it.
     */
    public final void toggleBlackBackground() {
        AppSettings settings = Aplicacion.instance.settings;
        if (settings.blackBackground) {
            settings.blackBackground = false;
            mapContainer.setBackgroundColor(getResources().getColor(R.color.backgroundmapview));
        } else {
            settings.blackBackground = true;
            mapContainer.setBackgroundColor(Color.BLACK);
        }
        mapController.reloadTiles();
        mapController.redrawView();
    }

    /**
     * Render theme settings for vector maps; the layer type decides what is passed. Without a
     * theme nothing opens.
     */
    public final void openMapsforgeTheme() {
        if (mapController.getCurrentMap() == null || !mapController.getCurrentMap().hasType(MapSource.MapType.MAPSFORGE)) {
            return;
        }
        Intent renderin = new Intent(ActivityMap2.this, MapsforgeThemeSettings.class);
        final TileProvider layer = mapController.getTileLayer();
        Serializable theme = null;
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

    /**
     * Init progress dialog: fullscreen on small screens, otherwise at least 75 % of the visible
     * frame. With app_autorotation2 at 0, the orientation stays locked until the dialog is
     * dismissed.
     */
    public final void showInitDialog(DialogInterface.OnCancelListener listener) {
        int rotation = Integer.parseInt(PreferenceProfiles.getProfilePrefs(app.settings.currentProfile)
                .getString("app_autorotation2", "0"));
        View view = getLayoutInflater().inflate(R.layout.init, null);
        Dialog dialog;
        if (BuildFlags.smallScreen) {
            dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(view);
        } else {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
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
        if (rotation == 0) {
            ActionBarHelper.lockOrientation(this);
        }
        dialog.show();
        app.initNotifier.register(ProgressEvent.PROGRESS, initProgressListener);
    }

    /**
     * Dialog 122 with the maps, their count, a zoom and a scale.
     */
    public final void dispatchListTask(ArrayList<MapSource> buildingList, int mode, int selectedIndex, float radius) {
        showAppDialog(122, buildingList, mode, selectedIndex, radius);
    }

    @Override
    public void onItem(MapItem item) {
        // Passes a chosen item on to the side fragment when that fragment is an item list.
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
            showAppDialog(112);
        } else {
            showToastResIdAsync(R.string.no_overlays);
        }
    }

    /**
     * Shows the distance, bearing and time to targetLocation from the map centre in the status
     * text, only in compass mode.
     */
    public final void updateDistanceText() {
        if (!isCompassMode) {
            return;
        }
        Location loc = mapController.getLocation();
        double locLat = loc.getLatitude();
        double locLng = loc.getLongitude();
        double destLat = targetLocation.getLatitude();
        double destLng = targetLocation.getLongitude();
        double dist = GeoMath.distance(locLat, locLng, destLat, destLng);
        // Bearing measured from the target toward the map centre.
        double theta = Ellipsoid3.initialBearing(destLat, destLng, locLat, locLng);

        // Estimated time to destination (seconds)
        String etaStr = "";
        Track ts = trackLogger.getTrackSessionInstance();
        boolean hasSpeedSource = (app.settings.loggingActive && ts.getLastSegment().averageSpeed > 0) ||
                (app.settings.speedLimitEnabled && app.settings.speedLimit > 0);
        if (hasSpeedSource) {
            double speed;
            if (app.settings.speedLimitEnabled && app.settings.speedLimit > 0) {
                speed = app.settings.speedLimit;
            } else {
                speed = ts.getLastSegment().averageSpeed;
            }
            // This cannot divide by zero, because hasSpeedSource only holds when the chosen speed
            // is above zero. A configured speed limit takes precedence over the last segment's
            // average speed. Example: a distance of 1500 at a speed of 5 gives 300 seconds.
            double seconds = dist / speed;
            etaStr = "->" + TimeFormat.formatLong((long) seconds);
        }

        String extra = MapDataManager.getInstance().formatDelta(targetLocation, loc, dist);
        // Example: a converted distance of 1.5 with the label km and a bearing of 45 prints 1.50
        // km (045.0°), followed by the extra text and the arrival time.
        String format = String.format("%.2f %s (%05.1f\u00b0)%s%s"
                , dist * app.settings.distanceFactor
                , app.settings.distanceUnitLabel
                , theta
                , extra
                , etaStr
        );

        statusText.setText(format);
    }

    /**
     * The direction arrow shows only with the dashboard viewer and with heading-up or track
     * following.
     */
    public final void updateInfoVisibility() {
        if (dashboardViewer && (followingTrack || extraPanel)) {
            directionView.setVisibility(View.VISIBLE);
        } else {
            directionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChartConfigChanged(ChartConfig config) {
        // Every fragment that implements Dialogs.Listener receives the change.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Dialogs.Listener) {
                ((Dialogs.Listener) fragment).onChartConfigChanged(config);
            }
        }
    }

    /**
     * Relief shading toggle. Switching it on without elevation data at the centre opens dialog 133
     * instead.
     */
    public final void toggleReliefMap() {
        MapDataManager manager = MapDataManager.getInstance();
        Location location = mapController.getLocation();
        if (!app.settings.reliefMap && manager.elevationAt(location.getLatitude(), location.getLongitude()) <= -9999.0F) {
            showAppDialog(133);
        } else {
            AppSettings settings = app.settings;
            settings.reliefMap ^= true;
            PreferenceProfiles.getProfilePrefs(settings.currentProfile).edit()
                    .putBoolean("relief_map_mf", app.settings.reliefMap).apply();
            mapController.redrawView();
            updateButtons();
        }
    }

    public final void applyFullscreenWindow(Window window) {
        View view = (Toolbar) findViewById(com.obdera.oruxmaps.R.id.toolbar);
        ViewGroup.MarginLayoutParams layoutParams = (AppBarLayout.LayoutParams) view.getLayoutParams();
        // 5894 hides the status and navigation bars in sticky immersive mode with a stable, full layout.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        layoutParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(layoutParams);
        bottomSpacer.getLayoutParams().height = 0;
        View spacer = bottomSpacer;
        spacer.setLayoutParams(spacer.getLayoutParams());
        window.getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * 3D view of the current map, given the map offset, tile size, current level's scale, and map
     * id or name.
     */
    public final void openHeightMap() {
        MapSource map = mapController.getCurrentMap();
        if (map == null) {
            return;
        }
        Intent intent = new Intent(this, ActivityHeightMap.class);
        mapController.getMapOffset(screenOffset);
        intent.putExtra("x", (float) screenOffset[0]);
        // y is the offset plus half the map height.
        intent.putExtra("y", (float) (screenOffset[1] + mapHeight / 2));
        intent.putExtra("tileSize", (float) map.layers[0].tileSize);
        intent.putExtra("escala", (float) map.layers[mapController.getLevelIndex()].getDistance());
        boolean online = map instanceof MapParams;
        intent.putExtra("online", online);
        intent.putExtra("mapa", online ? map.getMapId() : map.getName());
        intent.putExtra("indiceMapa", mapController.getLevelIndex());
        startActivityForResult(intent, 66);
    }

    public final void setCompassMode(int mode) {
        gpsCursorView.setCompassMode(mode);
        compassImage.setImageBitmap(PreferenceEntries.getCompassBitmap(centerIconMode));
    }

    /**
     * Handler messages from this screen and its tasks. The nested ifs dispatch them: 1 hides the
     * overlay view, 9 loads the last online map, 19 replays a pending intent or result, 6749
     * brings a routing result, MSG_TRACK_WPTS_UPDATED tells the track overlay a tile loaded, and
     * 11 and 12 are the autohide timers. The inner switch covers the zoom animation, interaction
     * and moves.
     */
    @Override
    public void onHandleMessage(Message message, MiSherlockFragmentActivity activity) {
        if (destroyed) {
            return;
        }
        int what = message.what;
        boolean zoomIn = false;
        if (what != 1) {
            if (what != 9) {
                if (what != 19) {
                    if (what != 6749) {
                        if (what != MensajesConstantes.MSG_TRACK_WPTS_UPDATED) {
                            if (what != 11) {
                                if (what != 12) {
                                    switch (what) {
                                        case 21:
                                            animating = false;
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
                                                    // The second argument is true only on the last step
                                                    // (arg1 1).
                                                    mapController.setZoom(animator.getCurrentValue(), message.arg1 == 1 ? true : zoomIn);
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
                                            mosaicView.beginInteraction();
                                            return;
                                        case 25:
                                            break;
                                        case 26:
                                            mosaicView.setFiltering(true);
                                            mosaicView.endInteraction();
                                            refreshMapState();
                                            return;
                                        case 27:
                                            mosaicView.setFiltering(true);
                                            mosaicView.endInteraction();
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
                                            mapController.saveDragOrigin();
                                            break;
                                        default:
                                            switch (what) {
                                                case MensajesConstantes.MSG_TRACK_UPDATED_OK:
                                                    {
                                                        showToastResIdAsync(com.obdera.oruxmaps.R.string.error_log_create);
                                                        String integration = autoIntegration;
                                                        if (integration != null && integration.length() > 0) {
                                                            errorLogParts = autoIntegration.split(" , ");
                                                            new IntegrationLauncher().launch(ActivityMap2.this, trackLogger.getTrackSessionInstance(), errorLogParts, 23);
                                                        }
                                                        return;
                                                    }
                                                case MensajesConstantes.MSG_TRACK_UPDATED_KO:
                                                    showToastResIdAsync(com.obdera.oruxmaps.R.string.error_no_log_create);
                                                    return;
                                                default:
                                                    return;
                                            }
                                    }
                                    // Reached from cases 25 and 28 (after prepareMove). obj must
                                    // be an AnimationState and, while paused, also a
                                    // BackgroundTask, or the casts throw.
                                    AnimationState state = (AnimationState) message.obj;
                                    if (pausedOnOldApi) {
                                        ((BackgroundTask) state).cancel();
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
                            trackLogger.getOverlay().onTileLoaded(mapController.getCurrentMap(), mapController.getLevelIndex());
                        }
                    } else {
                        if (message.arg1 == 0) {
                            Track track = (Track) message.obj;
                            if (track != null) {
                                applyRouteAction(RouteAction.STOP_ALL_MODES);
                                routeTracker.setCurrentRoute(track);
                                onRouteResult(true, -1);
                                showAppDialog(114);
                            }
                        } else {
                            Object obj = message.obj;
                            showToastTextAsync(obj != null ? obj.toString() : "Error:");
                        }
                        dismissDialogSafely();
                    }
                } else {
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
                    if (message.arg2 == 3) {
                        updateFromRoute();
                    }
                }
            } else {
                if (!mapController.loadOnlineLast(this.lastLocation)) {
                    mapController.loadDefaultMap();
                }
                updateFromRoute();
            }
        } else {
            handler.removeMessages(1);
            overlayView.startAnimation(fadeAnimation);
            overlayView.setVisibility(View.GONE);
            centerButton.setVisibility(View.VISIBLE);
            centerButton.startAnimation(showAnimation);
        }
    }

    public final void showAbout() {
        startActivity(new Intent(this, ActivityAcercade.class));
    }

    public final void resetOverlays() {
        overlayManager.clearAll();
        refreshMapState();
        updateButtons();
    }

    public final void applyWindowLayout(Window window) {
        View view = (Toolbar) findViewById(com.obdera.oruxmaps.R.id.toolbar);
        ViewGroup.MarginLayoutParams layoutParams = (AppBarLayout.LayoutParams) view.getLayoutParams();
        if (app.settings.noStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(0, statusBarHeight, 0, 0);
        }
        view.setLayoutParams(layoutParams);
        if (navBarHeight > 0 && screenHeight > screenWidth) {
            bottomSpacer.getLayoutParams().height = navBarHeight;
        } else {
            bottomSpacer.getLayoutParams().height = 0;
        }
        View spacer = bottomSpacer;
        spacer.setLayoutParams(spacer.getLayoutParams());
        setSystemUiLayout(window);
    }

    public final void downloadDem(boolean showHeightMap, boolean showRelief) {
        DemDownloader downloader = new DemDownloader();
        DialogInterface.OnCancelListener listener = di -> dismissDialog(downloader, di);
        showProgressDialogWithLock(getString(com.obdera.oruxmaps.R.string.proceso_largo), listener, -1);
        ActivityMap2 map = this;
        DemDownloader.Listener resultListener = result -> map.postTrackUpdate(showHeightMap, showRelief, result);
        Location location = mapController.getLocation();
        downloader.downloadTiles(location.getLatitude(), location.getLongitude(), resultListener);
    }

    public final void updateScreenSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = screenWidth = displayMetrics.widthPixels;
        int height = screenHeight = displayMetrics.heightPixels;
        int noHeight = 0;
        navBarHeight = width > height ? 0 : DisplayUtils.getNavigationBarHeight(this);
        statusBarHeight = app.settings.statusBarMode > 0 && screenHeight > screenWidth ? 0 : DisplayUtils.getStatusBarHeight(this);
        int viewWidth = mosaicView.getWidth();
        int viewHeight = mosaicView.getHeight();
        if (sideDashAllowed && !sideDashVisible && screenWidth > screenHeight) {
            toggleSideDash();
        } else if (sideDashVisible && screenWidth < screenHeight) {
            toggleSideDash();
        }
        if (viewWidth == mapWidth && viewHeight == mapHeight) {
            return;
        }
        mapHeight = viewHeight;
        mapWidth = viewWidth;
        mapController.setViewTop(0.5f);
        screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (!noNavDrawer) {
            drawerController.setNavSpaceHeight(!fullscreen ? navBarHeight : noHeight);
        }
        layoutCompass(compassVisible);
        applyFullscreenMode();
        refreshDashboard(true);
    }

    public final void openInfoDialog() {
        showAppDialog(101);
    }

    public final void confirmWaypoint() {
        Projection2 projection = mapController.currentProjection();
        GeoPoint point = currentWaypoint;
        projection.pixelsToCoords(point.x, point.y, coordBuffer);
        GeoPoint geoPoint = currentWaypoint;
        double[] coords = coordBuffer;
        geoPoint.elevation = getAltitudeAt(geoPoint.latitude = coords[0], geoPoint.longitude = coords[1]);
        Waypoint3 waypoint = currentWaypoint;
        if (waypoint.dbId >= 0L) {
            waypoint.updateAsync();
        }
        itemSelected = false;
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(null, getString(com.obdera.oruxmaps.R.string.confirm_wpt_pos), true, false);
        ActivityMap2 map = this;
        confirmDialog.setOkListener(() -> map.clearPendingRoute());
        confirmDialog.setOnCancel(() -> map.applyPendingWaypoint(projection));
        confirmDialog.show(getSupportFragmentManager().beginTransaction(), "conf_wpt", true);
    }

    public final void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = null;
    }

    public final void updateScaleBar() {
        MapLayer scaleProvider = mapController.currentLevel();
        float imageZoom = mosaicView.getImageZoom();
        if (scaleProvider != null) {
            Location location = mapController.getLocation();
            // The resolution is cached in lastResolution and lastAltitude. The bar length is 100 px of ground, for
            // example 2.5 m/px gives 250 m. This is scaled by the unit factor and multiplier, then
            // divided by the image zoom, so 250 at zoom 2 becomes 125.
            double meters = (lastAltitude = lastResolution = scaleProvider.getMetersPerPixel(location.getLatitude(), location.getLongitude())) * 100.0;
            AppSettings settings = app.settings;
            double unitFactor = settings.distanceFactor;
            double scaled = meters * unitFactor * settings.scaleMultiplier;
            double zoom = imageZoom;
            ScaleBarUtils.updateScaleBar(distanceText, scaleBarImage, scaled / zoom);
            MapSource map = mapController.getCurrentMap();
            if (map instanceof MapParams) {
                MapParams layer = (MapParams) map;
                if (layer.getAttribution() != null) {
                    descriptionText.setText(Html.fromHtml(layer.getAttribution()));
                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                    return;
                }
            }
            descriptionText.setText("");
        }
    }

    public final void openProfile() {
        startActivityForResult(new Intent(this, ActivityMiPerfil.class), 68);
    }

    public final void setupDrawer(Toolbar toolbar) {
        drawerLayout = (DrawerLayout) findViewById(com.obdera.oruxmaps.R.id.drawer_layout);
        NavDrawer drawer = drawerController = new NavDrawer();
        if (noNavDrawer) {
            drawerLayout.setDrawerLockMode(1);
        } else {
            drawer.setupDrawer(toolbar, drawerLayout, this);
        }
    }

    public final void selectTracks() {
        String[] names = TrailMapManager.getTrackNames();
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
        mapFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(gridSize[1], -1));
        showFragment(createFragment(label), label, compassToggleCallback, 1.0F, gridSize[1]);
    }

    public final void showPopup() {
        if (hideOverlayIfIdle()) {
            actionPending = true;
            (mapOverlay = new ViewPanel(mapController, new TrackOverlay())).attach(mapContainer, 0, !fullscreen && screenHeight >= screenWidth ? navBarHeight : 0);
        }
    }

    public final void toggleRotation() {
        if (autoRotate ^= true) {
            updateCenterIcon(true);
            updateTrackPosition(true);
            compassImage.setVisibility(View.VISIBLE);
        } else {
            if (!overlayPinned && app.settings.dashboardHide) {
                handler.removeCallbacks(hideRunnable);
                lastTouchTime = 0L;
                handler.post(hideRunnable);
            }
            resetCompass();
            if (!compassEnabled) {
                compassImage.setVisibility(View.INVISIBLE);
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
            autoCenterPaused = false;
        }
        mapController.setFollowRotation(mode);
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
        LifecycleHelper provider = mapProvider;
        if (provider != null) {
            if (MapProviderFactory.needsNewProvider(name, provider)) {
                mapProvider.detach(mapController);
                mapProvider = MapProviderFactory.create(name);
            }
        } else {
            mapProvider = MapProviderFactory.create(name);
        }
        mapProvider.open(this, mapController, name, pausedOnOldApi);
    }

    public final void setSystemUiLayout(Window window) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        if (displayMetrics.heightPixels > widthPixels) {
            window.getDecorView().setSystemUiVisibility(1792);
        } else {
            window.getDecorView().setSystemUiVisibility(1280);
        }
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		  if (!mapController.hasMap()) {
		       return super.onKeyDown(keyCode, event);
	    }
		  
		  // if drawer opened close it on return key
		 if( (keyCode == KeyEvent.KEYCODE_BACK) && (drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.START) )
	        {
	            drawerLayout.closeDrawer(Gravity.START);
	            return true;
	        }
		 
		// do not allow to close application if recording is and show a warning
		if ((keyCode == KeyEvent.KEYCODE_BACK) && app.settings.loggingActive)
		{
			showToastResIdAsync(R.string.disable_logging);
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - lastBackTime < 4 * 1000)) {
				//Pause loading
				mapController.suspendMap();
				if (app.settings.loggingActive)
				{	
					resetNavigation();
				}
				routeTracker.onOptionSelected(trackKeep);
				finish();
			} else
			{
				lastBackTime = System.currentTimeMillis();
				// show a notification to pulse again
				showToastTextAsync(getString(R.string.pulse_again));
				return true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			moveMapTo(0f, 20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			 moveMapTo(0f, -20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			moveMapTo(-20f, 0f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			moveMapTo(20f, 0f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) {
			moveMapTo(-20f, -20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT) {
			moveMapTo(20f, 20f,false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
			moveMapTo(20f, -20f,false);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) {
			moveMapTo(-20f, 20f,false);
			return true;
        }		
		else if ((appZoomVolEnabled) && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) 
		 {
			 zoomOut(mapStyleIndex);
			 return true;
		 }
		 else if ((appZoomVolEnabled) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) 
		 {
			 zoomIn(mapStyleIndex);
			 return true;
		 }
		 else if ( keyCode == KeyEvent.KEYCODE_ZOOM_IN )
		 {	 
	    	 zoomIn(currentZoom);
	     	 return true;
		 }
		 else if ( keyCode == KeyEvent.KEYCODE_ZOOM_OUT )
		 {
	    	 zoomOut(currentZoom);
	     	 return true;
		 }
		 else if ( keyCode == KeyEvent.KEYCODE_BOOKMARK )
		 {
		     boolean temp=autoWaypoint;
		     autoWaypoint=true;
		     showCenterChoice();
		     autoWaypoint=temp;
		     return true;
		 }
		 else if ( keyCode == KeyEvent.KEYCODE_CLEAR )
		 {
		     onClearKey();
		     return true;
		 }
		 else if ( keyCode == KeyEvent.KEYCODE_WINDOW )
		 {
			 onWindowKey();
		     return true;
		 }
		 else  if (keyCode == KeyEvent.KEYCODE_MOVE_HOME)
		 {
			 toggleOverlayMode();
		     return true;
		 }
		 return false;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if( activeTask!=null ) activeTask.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent intent) {
	        String action = intent.getAction();
	        Uri uriData;
	        if (intent.getBooleanExtra("weakup",false))
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	        String oruxui = "com.obdera.oruxmaps.EXIT";
	        if (oruxui.equals(action))
	        {
	        	// Exit activity and class
	        	finish();
	        	return;
	        } 

	        // uri
	       uriData = intent.getData();
	       if ( (uriData != null) && ( Intent.ACTION_VIEW.equals(action) ) )
	       {
	        	if (UriIntentHandler.handleOruxUri(uriData)) return;
	        }
	       
	      //check validity of intent dependent on phase of activity life to prevent crash when we 
	        //send intent before the app has loaded mapView
	        if (!activityReady) 
	        	{
	        		pendingIntent=new Intent(intent);
	        		return;
	        	}
	        
	        String type;
	      if (Intent.ACTION_SEND.equals(action)) {
	          type = intent.getType();
	          if (type != null && type.startsWith("image/")) {
	              Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	              if (imageUri != null) {
	                  String photoPath = FileUtils2.getPath(this, imageUri);
	                  if (photoPath != null) {
	                      showAppDialog(130, photoPath);
	                  }
	              }
	          }
	      }   
	        else if(Intent.ACTION_SEARCH.equals(action)) {
		        Location loc=mapController.getLocation();
			    String query = intent.getStringExtra(SearchManager.QUERY);
			    if (query!=null)
			    	 if (isSearchPending)
				    	runLongTask(query);
				    else
				    	openSearch(query,loc.getLatitude(),loc.getLongitude());
			    isSearchPending=false;
			}
			else if ( (Intent.ACTION_VIEW.equals(action)) && (uriData != null) ) 
			{
		        type = intent.getType();
		        if (type != null && type.startsWith("image/")) {
		        	String photoPath;
		        	Uri imageUri = intent.getData();
                    if (imageUri != null) {
                       photoPath = FileUtils2.getPath(this, imageUri);
                       if ( photoPath != null )
                          showAppDialog(130, photoPath);
                    }
		        	return;
		        }
		        
				String scheme = uriData.getScheme();
				
				if ( scheme != null && (scheme.equals("http") || scheme.equals("https") )) {
					
					String urlData=uriData.toString(); 
					//dow map
					if ( urlData.contains("openandromaps.org") && urlData.endsWith("zip") )
					{
						Intent i = new Intent(this, ActivityMapSelector.class);
						i.setData(uriData);
						startActivityForResult(i,2);
					}
					//open in google maps
					else if (  urlData.contains("maps.google.com") )
						try
						{
							Uri gmUri = Uri.parse(urlData);
						    String gq = gmUri.getQueryParameter("q");
						    if ( gq != null ) {
						    	String[] gqs = gq.split(" ");
						    	handleGeoUri(false,gqs[0],true);
						    }
						}
						catch(Exception e)
						{
							showToastResIdAsync(R.string.error_uri);
						}
					else if ( urlData.contains("oruxmaps.com"))
					{
						Intent i = new Intent(this, ActivityDownloadTracks.class);
						i.putExtra("fromMap", true);
						i.setData(uriData);
						startActivityForResult(i,10);
					}
					else // let the receiver or JobIntentService to handle the file
					{
			        	Intent downloadIntent = new Intent(Aplicacion.instance, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? SimpleJobIntentServiceDownload.class : MyWakefulReceiver.class);
		        		downloadIntent.putExtra ("notification", 33);
		        		downloadIntent.putExtra("url", urlData);
		        		downloadIntent.putExtra("iskmz", true);
		        		downloadIntent.putExtra("istrack", true);
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		        			SimpleJobIntentServiceDownload.enqueue(downloadIntent);
		        		else
		        			Aplicacion.instance.sendBroadcast(downloadIntent);
						
					}
				} else if( "file".equals(scheme) ) {
					File fileData = new File ( uriData.getPath() );
					if( (fileData.exists()) && (fileData.getAbsolutePath().length() > 4) ) {
						loadTracksAsync(null, new String[]{fileData.getAbsolutePath()}, false, intent.getBooleanExtra("overlay", false));
					}
				} else if ( "geo".equals(scheme) )
				{
					handleGeoUri(true,uriData.toString(),true);
				}
				else if ("content".equals(scheme))
			    {
					runInBackground(intent);
			    }
				else 
					return;
				
			} 
			else if("com.oruxmaps.VIEW_MAP_WPT".equals(action))
			{
				long poiId = intent.getLongExtra("poiid",-1L);
				showProgressDialog(getString(R.string.proceso_largo), null, false);
				app.getExecutor().execute(() -> loadWaypointAsync(poiId));
				
			}
			else if ( "com.oruxmaps.NAV_TO_WPT".equals(action))
			{
				loadTrackAsyncById(intent.getLongExtra("poiid",-1L),intent.getLongExtra("poiidtrack",-1L));
			}
			else if("com.oruxmaps.LOAD_FILE".equals(action))
			{
				runInBackground(intent);
			}
			else // Handle other intents
			{
				Location myLocation = handleIntent(intent);
				if (myLocation != null) {
					mapController.centerOn( myLocation.getLatitude(), myLocation.getLongitude() );
					updateDistanceText();
				}
			}
	    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (!mapController.hasMap()) {
			showToastResIdAsync(R.string.loading);
			return true;
		}
			      
		lastActionTime=System.currentTimeMillis();
		if (app.settings.alarmsEnabled) AlarmHelper.stopAll();
		
		
		int actionId = item.getItemId();
		return dispatchMenuAction(actionId, null);
	}
	
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		//Reset fullsreen
		if ( ( fullscreen ) && (bottomOffset > 0) )
		{
			applyFullscreen(getWindow());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if( activeTask!=null ) activeTask.onPause();
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) cleanUpMap();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(!activityReady) return false;
		
		if (!compassEnabled && (menu.size()>0))
		{
			if (!BuildFlags.useNewMenu)
				TrackMenuUpdater.updateMenuItems(menu,mapController);
			else
				TrackMenuUpdater.updateMenuItems(menu,mapController);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 11: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.onPermissionGranted(this);
				} else {
					PermissionHelper.requestPermission(this, Manifest.permission.WAKE_LOCK, 11,true);
				}
				break;
			}
			case 12: {
				if (grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					generateMapDb();
				} else {
					PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 12,true);
				}
				break;
			}
			case 14:
			{
				if (grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (pendingModeSwitch)
						switchMode(pendingMode);
					else if (pendingLocationRequest)
						startGpsTracking(false);
				} else {
					PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 14,false);
				}
				break;
			}
			case 15:
				if (grantResults.length>0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
					handleSos();
				break;
		}
	}
	
	@Override
	public void onResume() {

		super.onResume();
		if( activeTask!=null ) activeTask.onResume();
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) resumeMapState();
		
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( activeTask != null )
		    activeTask.onSaveInstanceState(outState);
		
		if (dialogRef != null) {	
			outState.putString("photoUri0", dialogRef.uri.toString());
			outState.putString("photoUri1", dialogRef.filePath);
			outState.putString("photoUri2", dialogRef.fallbackPath);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		stopped = false;
		if( activeTask != null ) activeTask.onStart();
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) resumeMapState();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
		if( activeTask != null ) activeTask.onStop();
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) cleanUpMap();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float distance;
		float diffScale; // diff between d1 and d2
		float angle; // diff between angles

		// if not initialized
		if (paused || !activityReady || !mapController.hasMap()) {
			Log.i("om-->", String.format("ini: %s paused: %s",activityReady?"y":"n",paused?"y":"n"));
			return true;
		}

		// stop flipping
		scroller.forceFinished(true);
		gestureDetector.onTouchEvent(event);
	
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			float bx = event.getX() ;
			float by = event.getY() ;
		
			//do not draw in zone between buttons
			if ( bx < mapZoom ) 
		  		break;
				//top zone between buttons
			if ( fullscreen && ( by < headerSize || by>screenHeight-headerSize) )
				break;
			
			mapModeIndex=1;	//posible cambio preliminar scroll_map
			touchX = bx;
			touchY = by;
			
			if ( itemSelected ) 
			{
				int[] position=mapController.screenToMapPixel((int)bx, (int)by);
				((TrackOverlay) mapOverlay.getOverlay()).beginPath(position);
				mosaicView.setFiltering(false);
			}
			else  
				mapController.pauseView();
			break;
			
		case MotionEvent.ACTION_MOVE:
			if ( mapModeIndex==1 )
			{
				float deltaX = event.getX() - touchX;
				float deltaY = event.getY() - touchY;
				
				// moving track
				if (itemSelected)
				{
					//move path
					if ( event.getPointerCount()>1)
					{
						moveMapTo(-deltaX,-deltaY,false);
						touchX = event.getX();
						touchY = event.getY();
						break;
					}
					
					//draw
					int[] position=mapController.screenToMapPixel((int)event.getX(), (int)event.getY());
					((TrackOverlay) mapOverlay.getOverlay()).extendPath(position);
					refreshMapState();
					break;
				}
				else if ((mapDragging)&&(currentWaypoint2!=null))
				{
					float dif=mapController.getZoom();
					currentWaypoint2.x += (int) (deltaX/dif);
					currentWaypoint2.y += (int) (deltaY/dif);
					refreshMapState();
				}
				else
					moveMapTo(-deltaX,-deltaY,false);
				
				touchX = event.getX();
				touchY = event.getY();
			}
			else if ((mapModeIndex == 4)||(mapModeIndex == 3)||(mapModeIndex == 2)) {
		      
		      
		        if ( event.getPointerCount() > 1 ) { // if it's zooming. Normally when 2 pointers are used
		        	pinchValues=computePinchState(event);
		        	distance=pinchValues[2];
		      		    
		        	if (distance>10f) // avoid signal when both fingers are very near
		        	{
		        		currentScale=distance;
		        	
		        		if ( ( mapModeIndex == 3 ) || ( mapModeIndex == 2 ) ) // rotation mode
		        		{		        							       			       									       			
		        			if ( autoCenter && !extraPanel ) {
		        				angle= computeRotationAngle(event);
			        			diffScale=startAngle-angle;
			        		
			        			if ( ( mapModeIndex == 3 )||(Math.abs(diffScale)>10)  ) {
			        				mapModeIndex = 3;
			        				mapController.rotateBy(diffScale);
			        				startAngle = angle;
			        				// fix car direction to gps degrees
			        				if ( lastLocation != null  ) {
			        					gpsCursorView.setDireccion(mapController.getRelativeAngle() - lastLocation.getBearing());	
			        				}
			        				if (dashboardViewer)
			        				{
			        					directionView.setDireccion(-baseBearing+mapController.getRelativeAngle());
			        					directionView.invalidate();
			        				} 
			        			}
		        			}
		        		}

		        		if (mapModeIndex != 3) { // zoom mode
		        			diffScale = currentScale/initialScale; // scale diff
		        			if( mapModeIndex==4 || diffScale>1.12F || diffScale<0.9F )
		        			{
		        				mapController.zoomByFactor((currentScale/initialScale));
		        				initialScale = currentScale;
		      				mapModeIndex = 4;
		      				
		        			}
		        		}
		        		moveMapTo(-(pinchValues[0] - touchX), -(pinchValues[1] - touchY),false);
		        		touchX = pinchValues[0];
		        		touchY = pinchValues[1];
		        	}
		        	break;
		        }
		      
		      mapModeIndex = 0;
		      mapController.zoomByFactor(1f);
		      mapController.resumeView();
		      mosaicView.setFiltering(true);
		      refreshMapState();
		    }
		    
		    break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if ( mapModeIndex == 4) {
				if (clicksEnabled)
				{
					createTrackTask(currentScale<startScale);
				}
				else
					mapController.autoZoomLoad();
			}
				
    	    if ( itemSelected )
				((TrackOverlay) mapOverlay.getOverlay()).finishPoint();
			
			mapModeIndex = 0;
			if (scroller.isFinished()) {
				mapController.resumeView();
				mosaicView.setFiltering( true );
				refreshMapState();
			} 
			
			if ( ( mapDragging ) && ( currentWaypoint2 != null ) )
				confirmWaypoint();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!itemSelected) {
				// Calculate the distance between the pointers of fingers
				pinchValues=computePinchState(event);
				touchX = pinchValues[0];
				touchY = pinchValues[1];
				distance = pinchValues[2];
				initialScale = distance;
				currentScale = distance;
				startScale = distance;

				if (distance > 10f)
				{
					if(autoCenter && !extraPanel)
					{
						mosaicView.setRotacion(true);
						startAngle = computeRotationAngle(event);
					}
					mapModeIndex = 2;
				}
				mosaicView.setFiltering( false );
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (isTrackballEnabled && event.getAction() == MotionEvent.ACTION_MOVE)
			moveMapTo(event.getX() * 100, event.getY() * 100,false);
		return true;
	}

	@Override
	public void onTrimMemory (int level)
	{
		if (level==TRIM_MEMORY_UI_HIDDEN)
		{
			mapController.updateView();
			BitmapDecoder.clearCache();
		}
		super.onTrimMemory(level);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if ((hasFocus) && (fullscreen) && (bottomOffset>0))
			applyFullscreen(getWindow());
    }

	public final void deleteAllOverlays() {
		overlayManager.clearAll();
		refreshMapState();
		updateButtons();
		showToastResIdAsync(R.string.ovelay_deleted);
	}

	public final void toggleOverlayMode() {
		boolean enabled = overlayMode ^= true;
		if (app.settings.loggingActive) {
			if (enabled) {
				stopPeriodicUpdate(true);
			} else {
				handler.removeCallbacks(updateRunnable);
				lastUpdateTime = 0L;
				handler.post(updateRunnable);
			}
			updateStatusViews();
		}
		refreshMapState();
		updateButtons();
	}

	public final void applyRouteAction(RouteAction action) {
		// whether dashboard and buttons need a refresh afterwards
		int refresh = 1;
		switch (action) {
			case DELETE:
				routeTracker.clearRoutes();
				break;
			case REVERSE_ROUTE:
				if (routeTracker.getCurrentRoute() != null) routeTracker.getCurrentRoute().reverseTrack();
				refresh = 0;
				break;
			case STOP_ALL_MODES:
				{
					AppSettings settings = app.settings;
					if (!settings.trackingActive && !settings.wptNavActive && !settings.geocachingActive) {
						return;
					}
					routeTracker.stopNavigation();
					navigationPanel.setPintate(false);
					break;
				}
			case SWITCH_ROUTING:
				routeTracker.startTracking();
				break;
			case SWITCH_GEO_NAV_CURRENT:
				{
					navigationPanel.setPintate(true);
					mapController.getMapOffset(screenOffset);
					break;
				}
			case SWITCH_WPT_NAV_CURRENT:
			case SWITCH_WPT_NAV:
				{
					navigationPanel.setPintate(true);
					mapController.getMapOffset(screenOffset);
					break;
				}
			case ROUTE_ALARM_ON:
				routeTracker.enableDistanceAlarm();
				break;
			case WPT_ALARM_ON:
				routeTracker.enableWptAlarm();
				break;
			case ROUTE_ALARM_OFF:
				routeTracker.disableDistanceAlarm();
				break;
			case WPT_ALARM_OFF:
				routeTracker.disableWptAlarm();
				break;
			case NEXT_WPT:
				{
					routeTracker.advanceNavigation();
					Waypoint3 waypoint = routeTracker.getCurrentWpt();
					navigationPanel.setWaypoint(waypoint);
					refresh = 0;
					break;
				}
			case PRE_WPT:
				{
					// Navigation goes to the waypoint before the current one; none at the first.
					Track route = routeTracker.getCurrentRoute();
					int current = route == null ? -1 : route.getWaypoints().indexOf(routeTracker.getCurrentWpt());
					if (current > 0) routeTracker.goToWpt(route.getWaypoints().get(current - 1));
					Waypoint3 waypoint = routeTracker.getCurrentWpt();
					navigationPanel.setWaypoint(waypoint);
					refresh = 0;
					break;
				}
			default:
				refresh = 0;
				break;
		}
		if (refresh != 0) {
			refreshDashboard(false);
			updateButtons();
		}
		refreshMapState();
	}

	public final void loadTracksFromDb(long[] trackIds, boolean startNavigation, boolean asOverlay) {
		if (trackIds != null && trackIds.length != 0) {
			executeTask(new BackgroundTask() {
				private void onTrackLoaded(boolean overlay, ArrayList<Track> tracks, boolean navigate) {
					if (!ActivityMap2.isDestroyedOf(ActivityMap2.this) && !ActivityMap2.this.isFinishing()) {
						ActivityMap2.this.dismissDialogSafely();
						if (overlay) {
							for (Track t : tracks) ActivityMap2.overlayServiceOf(ActivityMap2.this).addTrack(t, true, true);
							ActivityMap2.refreshMapOf(ActivityMap2.this);
							ActivityMap2.updateButtonsOf(ActivityMap2.this);
						} else {
							ActivityMap2.routeTrackerOf(ActivityMap2.this).addRoutes(tracks);
							ActivityMap2.this.showRoute(true, -1);
							if (navigate) {
								ActivityMap2.setNavigationModeOf(ActivityMap2.this, 1);
							} else {
								ActivityMap2 map = ActivityMap2.this;
								AppSettings settings = map.app.settings;
								if (!settings.trackingActive && !settings.wptNavActive && !settings.geocachingActive) {
									map.showAppDialog(114);
								}
							}
						}
					}
				}

				@Override
				public void run() {
					ArrayList<Track> tracks = new ArrayList<>();
					for (long id : trackIds) {
						Track t = TrackDatabase.getInstance().loadTrack(id, false, true, true, false);
						if (t != null) tracks.add(t);
					}
					if (!cancelled && !ActivityMap2.this.isFinishing()) {
						ActivityMap2.handlerOf(ActivityMap2.this).post(() -> onTrackLoaded(asOverlay, tracks, startNavigation));
					}
				}
			});
		}
	}


	public final void updateMapHeight(){
		if (compassEnabled) return;
		if (!toolbarHidden) getSupportActionBar().show();
		headerTop.getLayoutParams().height = headerSize + (fullscreen||app.settings.compactMode?0:mapZoom);
		headerTop.setLayoutParams(headerTop.getLayoutParams());
		if (headerBottom!=null) {
			headerBottom.getLayoutParams().height = headerSize + (fullscreen||app.settings.compactMode?0:mapZoom);
			headerBottom.setLayoutParams(headerBottom.getLayoutParams());
		}
		if (dashboardAutohideUp){
			handler.sendEmptyMessageDelayed(12,10000);
		}
	}


	public final void toggleFullscreen(){
		if (Build.VERSION.SDK_INT >= 19) {
			// The flag is flipped before applyFullscreenMode runs, so that call sees the new value.
			// Below API 19 nothing changes.
			fullscreen = !fullscreen;
			applyFullscreenMode();
		}
	}
	// If the queried point is the current position use its altitude, otherwise look up the elevation data
	public final float getAltitudeAt(double lat, double lon){
		float altitude = 0f;
		if (lastLocation!=null && lastLocation.getLatitude() == lat && lon == lastLocation.getLongitude()){ // queried point is current pos
			altitude = (float) lastLocation.getAltitude();
		} else {
			altitude = MapDataManager.getInstance().elevationAt(lat, lon);
			if (!(altitude >=0)) altitude = 0;
		}
		return altitude;
	}

	public final void runInBackground(Intent intent){
		showProgressDialogWithLock(getString(R.string.proceso_largo), null, -1);
		Runnable r = () -> handleOpenIntent(intent);
		app.getExecutor().submit(r);
	}


	public final void updateSpeedPanel(boolean forceVisible, boolean smooth){
		if (null == altitudeGraphLayout) return;
		if (trackingEnabled && app.settings.routingActive && app.settings.loggingActive && routeTracker.hasRoute()){
			if (altitudeGraphLayout.getVisibility()== View.GONE) {
				altitudeGraphLayout.setVisibility(View.VISIBLE);
				forceVisible = true;
			}
			long currTime = System.currentTimeMillis();
			if ((forceVisible || currTime-lastUpdateTime>10*1000) && !paused) {
				AnimationHelper.animate(altitudeGraphLayout, smooth);
				lastUpdateTime = currTime;
			}

		} else {
			altitudeGraphLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void dismissDialogAndRun(Runnable r){
		dismissDialogSafely();
		if (null!=r && !isFinishing())
			runOnUiThread(r);
	}

	public final void resetMapView(){
		if (animating)return;
		if (!extraPanel){
			mapController.resetAngle(gpsCentered);
			if (null!=lastLocation)
				gpsCursorView.setDireccion(mapController.getRelativeAngle() - lastLocation.getBearing());
		}

		final float distanceSauce = mapController.getZoom();
		final float destinyZoom = MapController.ZOOM_LEVELS[8+app.settings.preZoom];
		if (distanceSauce != destinyZoom) {
			mosaicView.setFiltering(false);
			ZoomAnimator animator = new ZoomAnimator(handler,distanceSauce,destinyZoom,false);
			animating = true;
			app.getExecutor().submit(animator);
		}
	}

	public final void toggleWaypointAlarm(){
		if (app.settings.wptAlarmActive) {
			applyRouteAction(RouteAction.WPT_ALARM_OFF);
		} else {
			applyRouteAction(RouteAction.WPT_ALARM_ON);
		}

	}

	public final int[] computeGridSize(){
		final int newWidth = (int) (Aplicacion.instance.settings.screenDensity * 160);
		int numCols = (screenWidth2/3)/newWidth;
		if (numCols == 0) numCols = 1;
		return new int[]{numCols,numCols*newWidth};
	}

	public void showMapsAt(Location location){
		MapSource currentMap = mapController.getCurrentMap();
		ArrayList<MapSource> sourceList = app.mapManager.findOverlappingMaps(location.getLatitude(), location.getLongitude(), currentMap);
		final int totalMaps = sourceList.size();
		if (0==totalMaps) showToastResIdAsync(R.string.no_mapas);
		else dispatchListTask(sourceList, totalMaps, currentMap.layers[mapController.getLevelIndex()].zoom, mapController.getZoom());

	}

	public final void updateNavPanel(){
        if (!app.settings.loggingActive || !app.settings.nextPoiPanel || (!app.settings.routingActive && !app.settings.trackingActive)) {
            navInfoPanel.setVisibility(View.GONE);
            nextPoiPanel.setVisibility(View.GONE);
            app.prefsHelper.removeListener(dataListener);
        } else {
            nextPoiPanel.setVisibility(View.VISIBLE);
            navInfoPanel.setVisibility(View.GONE);
            app.prefsHelper.addListener(dataListener,
                    DashboardModel.DashboardFieldType.ETE_NEXTPOI.id,
                    DashboardModel.DashboardFieldType.RUMBO_NEXTPOINORTEVERDADERO.id,
                    DashboardModel.DashboardFieldType.DISTANCIA_NEXTPOI.id);
        }
    }

	public final void refreshIfIdle(){
		if (!routeActive) startMapTask();
	}

	public final void showCenterChoice(){
		final Location target = mapController.getLocation();
		Location location = null;
		if (app.settings.loggingActive) location = trackLogger.getCurrentLocation();

		if (null == location || target.getLatitude() == location.getLatitude() || target.getLongitude() == location.getLongitude()) {
			createWaypointAtLocation(target);
		} else {
			final Location finalLocation = location;
			ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.where_wpt), true, R.string.map_centre, R.string.gps_pos);
			confirmDialog.setOkListener(() -> onMapCentreChosen(target));
			confirmDialog.setOnCancel(() -> onGpsPositionChosen(finalLocation));
			confirmDialog.show(getSupportFragmentManager(),"c_w",true);

		}
	}

	public final double[] getCurrentLatLon(){
		final Location location = mapController.getLocation();
		return new double[]{location.getLatitude(),location.getLongitude()};
	}

	public final void centerOnGps(){
		gpsCentered = true;
		mapController.setRotation(true);
		mapController.setRelativeAngle(0);
		gpsCursorView.setDireccion(0);
	}

	@SuppressLint("NewApi")
	public final void toggleSideDash(){

		boolean multiwindow = false;
		if (Build.VERSION.SDK_INT > 23)
			multiwindow = (isInMultiWindowMode() || isInPictureInPictureMode());

		if (screenWidth2 > screenHeight2 && !multiwindow && mapFragmentContainer.getVisibility() != View.VISIBLE){
			mapFragmentContainer.setVisibility(View.VISIBLE);
			ViewGroup fragmentContainer = (ViewGroup) mapFragmentContainer.findViewById(R.id.main_mapa_fragment_int);
			fragmentContainer.removeAllViews();
			showTrackPanel();
			followGps = true;

		} else if (mapFragmentContainer.getVisibility()==View.VISIBLE){
			removeFragment();
			ViewGroup fragmentContainer = (ViewGroup) mapFragmentContainer.findViewById(R.id.main_mapa_fragment_int);
			fragmentContainer.removeAllViews();
			mapFragmentContainer.setVisibility(View.GONE);
			followGps = false;

		}else {
			showToastResIdAsync(R.string.warning_nosidedash);
		}
	}


	@Override
	public void onCoordinatesPicked(double[] coordinates) {
		if (!Double.isNaN(coordinates[0])) {
			updateCenterIcon(false);
			mapController.centerOn(coordinates[0], coordinates[1]);
			updateDistanceText();
		}
	}

	public final void toggleRouteAlarm(){
		if (app.settings.distanceAlarmActive) {
			applyRouteAction(RouteAction.ROUTE_ALARM_OFF);
		} else {
			applyRouteAction(RouteAction.ROUTE_ALARM_ON);
		}

	}

	public final void openCachesActivity(){
		final Location center = mapController.getLocation();
		Intent intent = new Intent(this, ActivityCaches.class);
		intent.putExtra("lat",center.getLatitude());
		intent.putExtra("lon",center.getLongitude());
		startActivityForResult(intent,8);

	}

	public final int getForegroundPref(){
		return PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getInt("fg", 1);
	}



	public final void enterFollowMode(){
		if (checkPermissions()) {
			extraPanel = true;
			// heading-up: the compass's readings turn the map (onOrientation)
			compassRotation = rotateWithCompass = orientationSensor.addListener(this);
			if (rotateWithCompass) compass = orientationSensor;
			mapController.setRotation(true);
			updateButtons();
			updateInfoVisibility();
			updateBearing(baseBearing, true);

		}
	}

	public final float[] computePinchState(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		pinchValues[0] = (event.getX(0) + event.getX(1)) / 2; // Focus
		pinchValues[1] = (event.getY(0) + event.getY(1)) / 2; // Focus
		pinchValues[2] = (float) Math.sqrt((x * x) + (y * y)); // Distance between the pointers

		return pinchValues;
	}

	public final void connectAntSensors(final boolean connectHr, final boolean connectSpeedCadence,
	                               boolean connectBikeCad, boolean connectBikePwr, boolean connectTemp,
	                               boolean connectFootPod, boolean connectStrideSdm){
		final boolean selectedSensors = connectHr || connectSpeedCadence || connectBikeCad || connectBikePwr
						|| connectTemp || connectFootPod || connectStrideSdm;
		if (AntPlusLogger.getInstance().needsConfiguration(connectHr, connectSpeedCadence, connectBikeCad, connectBikePwr,
						connectTemp, connectFootPod, connectStrideSdm)) {
				showToastResIdAsync(R.string.ant_not_conf);
				openSettingsPage("com.oruxmaps.prefs.PREFS_8");
		} else if (selectedSensors) {
			showToastResIdAsync(R.string.title_connecting);
			app.services.start(LoggerConstants.Kind.ANTLOGGER, connectHr, connectSpeedCadence, connectBikeCad, connectBikePwr, connectTemp, connectFootPod, connectStrideSdm);
			refreshDashboard(true);
			updateButtons();
		}

	}

    public final void stopOrSwitchNav() {
		if (!app.settings.geocachingActive && !app.settings.loggingActive) toggleGpsAndUpdateButtons();
		// Alternate between stop and switch
        if (app.settings.geocachingActive) {
			// Stop nav
            applyRouteAction(RouteAction.STOP_ALL_MODES);
        } else {
			// Switch to the current waypoint
            Waypoint3 target = routeTracker.getCurrentWpt();
            if (null!=target){
                routeTracker.startGeocaching(target);
                applyRouteAction(RouteAction.SWITCH_GEO_NAV_CURRENT);
            }
        }
    }

	public final void centerOnLastPoint(){
		centeredOnGps2 = true;
		mapController.setRotation(true);
		mapController.setRelativeAngle(trackLogger.getBearing());
		gpsCursorView.setDireccion(0);
	}

	public boolean hideOverlayIfIdle(){
		if (!actionPending && !routeActive && !dialogShown && !editorOpen && !busy){
			bottomBarLayout.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public void onDialogEvent(){
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment f : fragments) {
			if (f instanceof ConfirmDialogs.Listener){
				((ConfirmDialogs.Listener) f).onDialogEvent();
			}
		}
	}

    public void switchToGeoNav(Waypoint3 waypoint) {
        applyRouteAction(RouteAction.STOP_ALL_MODES);
        routeTracker.startGeocaching(waypoint);
		// If we are not tracking we also start tracking
		if (!app.settings.loggingActive) toggleGpsAndUpdateButtons();
        applyRouteAction(RouteAction.SWITCH_GEO_NAV_CURRENT);
    }

    public final void confirmDelete() {
        if (app.settings.trackingActive || app.settings.routingActive) {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.also_act), true, R.string.yes, R.string.no);
            confirmDialog.setOkListener(() -> onRemoveConfirmed());
            confirmDialog.setOnCancel(() -> onRemoveDeclined());
            confirmDialog.show(getSupportFragmentManager(), "rem", true);

        } else {
            applyRouteAction(RouteAction.DELETE);
        }
    }

	public final String[] getLayerNames(){
		String layersString = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("layars","");
		return layersString.equals("")?new String[]{}:layersString.split(",");
	}

	public final void startFollowingTrack(){
		if (checkPermissions()) {
			followingTrack = true;
			updateInfoVisibility();
			updateBearing(baseBearing, true);
			updateButtons();
		}
	}

	public final void createWaypointHere(){
		Track track = trackLogger.getTrackSessionInstance();
		Location location = null;
		// Use the current recording position when tracking
		if (app.settings.loggingActive && !active) location = trackLogger.getCurrentLocation();
		// Otherwise use the map centre
		if (null== location) location = mapController.getLocation();
		final float altitude = getAltitudeAt(location.getLatitude(), location.getLongitude());
		final Waypoint3 waypoint = new Waypoint3(track,0,0,location.getLongitude(), location.getLatitude(), altitude,new Date(),3,null,"");
		trackLogger.addWaypoint(waypoint);
		dialogRef = CameraIntentHelper.startCapture(this,6);
	}

	public final void resetLayoutHeights(){
		getSupportActionBar().hide();
		headerTop.getLayoutParams().height = !fullscreen&&!app.settings.compactMode?mapZoom:0;
		headerTop.setLayoutParams(headerTop.getLayoutParams());
		if (headerBottom!=null) {
			headerBottom.getLayoutParams().height = !fullscreen&&!app.settings.compactMode?mapZoom:0;
			headerBottom.setLayoutParams(headerBottom.getLayoutParams());
		}
	}
	public final void showWaypointList(final List<Waypoint3> lstWpt){
		final int total = lstWpt.size();
		if (0==total) return;

		View view = getLayoutInflater().inflate(R.layout.lista_wpt_rv, null);

		final Location center = new Location(mapController.getLocation());
		RecyclerView.Adapter listAdapter = new RecyclerView.Adapter<WaypointRowFactory.Holder>() {
			public WaypointRowFactory rowFactory = new WaypointRowFactory();

			@Override
			public int getItemCount() {
				return total;
			}

			@Override
			public void onBindViewHolder(WaypointRowFactory.Holder holder, int position) {
				LinearLayout layout = (LinearLayout) holder.row;
				ViewUnbinder.unbind(layout.getChildAt(0));
				layout.removeAllViews();
				final Waypoint3 waypoint = lstWpt.get(position);
				final double distance = GeoMath.distance(waypoint.latitude, waypoint.longitude, center.getLatitude(), center.getLongitude());
				switch (waypoint.type) {
					case POLYGON:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 0, TimeFormat.formatDistance(distance),null);
						break;
					case EDITABLE:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 1, TimeFormat.formatDistance(distance),getWaypointRowListener(ActivityMap2.this));
						break;
					case NORMAL:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 2, TimeFormat.formatDistance(distance),getWaypointRowListener(ActivityMap2.this));
						break;
					case TRACK:
						rowFactory.fillRow(layout, ActivityMap2.this, waypoint, 3, TimeFormat.formatDistance(distance),getWaypointRowListener(ActivityMap2.this));
						break;
				}

			}

			@Override
			public WaypointRowFactory.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				final Waypoint3 waypoint = lstWpt.get(viewType);
				final double distance = GeoMath.distance(waypoint.latitude, waypoint.longitude, center.getLatitude(), center.getLongitude());
				View view =null;
				switch (waypoint.type){
					case POLYGON:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 0, TimeFormat.formatDistance(distance),null);
						break;
					case EDITABLE:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 1, TimeFormat.formatDistance(distance),getWaypointRowListener(ActivityMap2.this));
						break;
					case NORMAL:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 2, TimeFormat.formatDistance(distance),getWaypointRowListener(ActivityMap2.this));
						break;
					case TRACK:
						view = rowFactory.createRow(ActivityMap2.this, waypoint, 3, TimeFormat.formatDistance(distance),getWaypointRowListener(ActivityMap2.this));
						break;
				}
				return new WaypointRowFactory.Holder(view);
			}
		};

		RecyclerView lv = (RecyclerView) view.findViewById(R.id.LinearLayout_lista_wpt_track);
		lv.setAdapter(listAdapter);
		lv.setLayoutManager(new LinearLayoutManager(this));

		showAppDialog(121,view);

	}


	public final void runWithProgress(BackgroundTask task) {
		DialogInterface.OnCancelListener cancelListener = di -> dismissTask(task, di);
		showProgressDialogWithLock(getString(R.string.proceso_largo), cancelListener, -1);
		app.getExecutor().submit(task);
	}


	public final void loadTrackAsync(long[] properties, boolean isRoute) {
		if (null == properties || properties.length == 0) return;
		runWithProgress(new BackgroundTask() {
			@Override
			public void run() {
				// The ids are waypoints, gathered into one new track.
				Track track = new Track();
				for (long id : properties) {
					Waypoint3 wpt = TrackDatabase.getInstance().getPoiById(id, false);
					if (wpt != null) track.addWaypoint(wpt);
				}
				track.updateCumulativeDistances(false);
				if (cancelled || isFinishing()) return;
				getUiHandler(ActivityMap2.this).post(() -> onTrackLoaded(track, isRoute));
			}

			private void onTrackLoaded(Track track, boolean isRoute) {
				if (isFollowGps(ActivityMap2.this) || isFinishing()) return;
				dismissDialogSafely();
				if (track.segments.isEmpty() && null == track.firstWaypoint()) return;
				applyRouteAction(RouteAction.STOP_ALL_MODES);
				if (isRoute) {
					if (null == track.firstWaypoint()) return;
					getRouteDb(ActivityMap2.this).setCurrentRoute(track);
					onRouteResult(true, -1);
					applyRoute(ActivityMap2.this, track, track.firstWaypoint(), false);
					if (!app.settings.hideRouteOverlay)
						setOverlayVisible(ActivityMap2.this, true);
				} else {
					getRouteDb(ActivityMap2.this).setCurrentRoute(track);
					onRouteResult(true, -1);
					showAppDialog(114);
				}
			}
		});
	}

	public final void startHeartLogger() {
		int btState = BluetoothUtils.checkAdapter();
		if (btState == 1) return;
		if (btState == 2) {
			Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			startActivityForResult(enableBtIntent, 16);
		} else {
			showToastResIdAsync(R.string.title_connecting);
			if (app.settings.heartMonitorLeEnabled) {
				Intent scanIntent = new Intent(this, DeviceScanActivityDialog.class);
				scanIntent.putExtra("mac", Aplicacion.instance.settings.heartMonitorLeAddress);
				scanIntent.putExtra("close", true);
				startActivityForResult(scanIntent, 13);
			} else {
				app.services.start(LoggerConstants.Kind.HEARTLOGGER);
				refreshDashboard(true);
				updateButtons();
			}
		}
	}

	public final void toggleRouting() {
		// The GPS is toggled first when routing is about to be switched on and no track is recording.
		if (!app.settings.routingActive && !app.settings.loggingActive) toggleGpsAndUpdateButtons();

		RouteAction action = app.settings.routingActive ? RouteAction.STOP_ALL_MODES : RouteAction.SWITCH_ROUTING;
		applyRouteAction(action);
	}

	public final void openWaypoints() {
		if (dialogShown || editorOpen) return;
		final Location center = mapController.getLocation();
		Intent intent = new Intent(this, app.settings.newWaypointList ? ActivityWaypoints2.class : ActivityWaypoints.class);
		intent.putExtra("lat", center.getLatitude());
		intent.putExtra("lon", center.getLongitude());
		startActivityForResult(intent, 8);
	}

	public final void loadWaypointList(int source) {
		List<Waypoint3> waypoints = null;
		if (source == 0) {
			waypoints = (List<Waypoint3>) trackLogger.getTrackSessionInstance().getWaypoints().clone();
		} else {
			final Track currentRoute = routeTracker.getCurrentRoute();
			if (null != currentRoute) waypoints = (List<Waypoint3>) currentRoute.getWaypoints().clone();
		}
		if (null != waypoints) {
			showWaypointList(waypoints);
		}
	}

	public void resetModeFlags(){
		actionPending = false;
		routeActive = false;
		dialogShown = false;
		editorOpen = false;
		busy = false;
		mapOverlay = null;
		bottomBarLayout.setVisibility(View.VISIBLE);
		updateButtons();
	}

	public final void updateTrackPosition(boolean forceCenter){
		final Location center = mapController.getLocation();
		isCompassMode = true;
		targetLocation.set(center);
		if (centeredOnRoute || forceCenter) {
			mapController.getMapOffset(screenOffset);
			mapLayer.setPintate(true);
			mapLayer.setPoints(screenOffset[0], screenOffset[1], center.getLatitude(), center.getLongitude());
		}
		isCompassMode = true;
		statusText.setText("");
		statusText.setVisibility(View.VISIBLE);
	}

	public final void openFileChooser(boolean landStyle) {
		Intent fileChooser = new Intent(this, FileChooserActivity.class);
		fileChooser.putExtra("multi_selection", true);

		LocalFile rootDir = new LocalFile(landStyle ? PreferenceProfiles.getProfilePrefs(null).getString("dir_gpx_o", app.settings.dirOverlays) : PreferenceProfiles.getProfilePrefs(null).getString("dir_gpx", app.settings.dirRoutes));
		fileChooser.putExtra("rootpath", (Parcelable) rootDir);

		String filter = landStyle ? "(?si).*\\.(kml|kmz|shp)$" : "(?si).*\\.(kml|gpx|fit|kmz|loc|tcx|txt)$";
		fileChooser.putExtra("regex_filename_filter", filter);
		startActivityForResult(fileChooser, landStyle ? 4 : 3);
	}

    // ---- Screen set-up and tear-down ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        handler = new MiSherlockFragmentActivity.ActivityHandler(this);
        loadPreferences();
        // The screen's toolbar stands in for the theme's action bar.
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_map2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        setupDrawer(toolbar);
        navDrawer = drawerController;
        // Views the parts look up under their own names.
        mapContainer = (FrameLayout) findViewById(R.id.map_container);
        mapFrame = mapContainer;
        mosaicView = (MosaicView2) findViewById(R.id.mosaic_view);
        gpsCursorView = (VistaCursorGps) findViewById(R.id.cursor_gps);
        compassImage = (ImageView) findViewById(R.id.center_marker);
        centerButton = (ImageView) findViewById(R.id.button_goto);
        overlayView = findViewById(R.id.overlay_view);
        controlPanel = (LinearLayout) findViewById(R.id.control_panel);
        infoPanel = (LinearLayout) findViewById(R.id.info_panel);
        statusText = (TextView) findViewById(R.id.status_text);
        measureText = (TextView) findViewById(R.id.measure_text);
        infoText = (TextView) findViewById(R.id.info_text);
        descriptionText = infoText;
        dashboardView = findViewById(R.id.dashboard);
        dashboardTop = (LinearLayout) findViewById(R.id.dashboard_top);
        dashboardBottom = (LinearLayout) findViewById(R.id.dashboard_bottom);
        dashboardToggle = (ImageView) findViewById(R.id.dashboard_toggle);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottomBarLayout = (LinearLayout) findViewById(R.id.bottom_bar);
        bottomSpacer = findViewById(R.id.bottom_spacer);
        buttonsRoot = (ViewGroup) findViewById(R.id.buttons_root);
        buttonsPanel = (ViewGroup) findViewById(R.id.buttons_panel);
        headerTop = findViewById(R.id.header_top);
        headerBottom = findViewById(R.id.header_bottom);
        mapFragmentContainer = (ViewGroup) findViewById(R.id.side_container);
        altitudeGraphLayout = (LinearLayout) findViewById(R.id.altitude_graph);
        nextPoiPanel = findViewById(R.id.next_poi_panel);
        navInfoPanel = findViewById(R.id.nav_info_panel);
        distanceLabel = (TextView) findViewById(R.id.next_poi_distance);
        bearingLabel = (TextView) findViewById(R.id.next_poi_bearing);
        eteLabel = (TextView) findViewById(R.id.next_poi_ete);
        dataListener = this::updateNavInfo;
        directionView = (RotatingViewView) findViewById(R.id.direction_view);
        bearingView = (RotatingView) findViewById(R.id.Vc_Bearing);
        scaleBarImage = (ImageView) findViewById(R.id.scale_bar);
        distanceText = (TextView) findViewById(R.id.scale_text);
        // The "maps at the tapped point" toggle: hidden, so taps go to the overlays.
        mapInteractionEnabled = new android.support.v7.view.menu.ActionMenuItem(this, 0, 0, 0, 0, null).setVisible(false);
        arrowIcon = (ImageView) findViewById(R.id.photo_view);
        bitmapView = arrowIcon;
        leftPanel = (ViewGroup) findViewById(R.id.left_panel);
        rightPanel = (ViewGroup) findViewById(R.id.right_panel);
        centerImage = (ImageView) findViewById(R.id.left_handle);
        // Animations of the panels and buttons.
        showAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        hideAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeAnimation = hideAnimation;
        fadeInAnimation = showAnimation;
        fadeOutAnimation = hideAnimation;
        slideAnimation = hideAnimation;
        leftPanelOutAnim = hideAnimation;
        // The map: its view, the controller that draws into it, and the pan scroller.
        scroller = new Scroller(this);
        mapController = new MapController(mosaicView, true);
        orientationSensor = Compass.getInstance();
        statusIcons = new StatusIcons((ViewGroup) findViewById(R.id.status_icons));
        navigationPanel = new NavigationPanel();
        mapLayer = new RouteLineOverlay(Color.RED);
        routeOverlay = (RouteOverlay) RouteTracker.getInstance().routeRenderer;
        measureView = new MeasureView(measureText);
        dashboardWidth = getResources().getDisplayMetrics().widthPixels;
        createButtons();
        updateScreenSize();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        if (app.settings.checkLicense) {
            piracyChecker = LicenseChecker.createChecker(this);
        }
        startWhenInitialized();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        dismissInitDialog();
        if (activityReady) {
            app.initNotifier.unregister(LocationEvent.TYPE, locationAddListener);
            app.initNotifier.unregister(FlagElement.KEY, flagListener);
            app.initNotifier.unregister(ServiceEvent.KEY, serviceListener);
            app.initNotifier.unregister(MapChoiceEvent.KEY, mapChoiceListener);
            app.initNotifier.unregister(FnVisitorAdapter.KEY, routeListener);
            app.initNotifier.unregister(RenderDoneEvent.TYPE, renderDoneListener);
            app.initNotifier.unregister(MapInfoEvent.TYPE, mapInfoListener);
            app.initNotifier.unregister(TypeVisitorNode.TYPE, mapChangeListener);
            mapController.removeOverlay(gpsCursorView);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Results of the screens this one starts. A result that arrives before the map is ready is
     * kept and replayed by message 19.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!activityReady) {
            pendingRequest = requestCode;
            pendingResultCode = resultCode;
            pendingResultIntent = data;
            return;
        }
        switch (requestCode) {
            case 0: // settings, profiles
                app.reloadConfig(false);
                loadPreferences();
                mapController.readPreferences();
                applyLayoutSettings();
                refreshDashboard(true);
                updateButtons();
                break;
            case 2: // map selector: an online map by name, or a stored map by id
            case 5:
                if (resultCode == 99 && data != null) {
                    String mapName = data.getStringExtra("mapaName");
                    long mapId = data.getLongExtra("mapaId", -1);
                    boolean loaded = mapName != null
                            ? mapController.loadOnlineMap(mapName, -1, mapController.getLocation())
                            : mapId < 0 || mapController.loadMapById(mapId);
                    if (!loaded) {
                        mapController.loadDefaultMap();
                    }
                    onMapChanged();
                    updateFromRoute();
                }
                break;
            case 3: // file chooser: tracks
            case 4: // file chooser: overlays
                if (resultCode == RESULT_OK && data != null) {
                    List<String> paths = selectedPaths(data);
                    if (!paths.isEmpty()) {
                        loadTracksAsync(null, paths.toArray(new String[0]), false, requestCode == 4);
                    }
                }
                break;
            case 8: // waypoint lists, caches
            case 9: // waypoint edit
                if (resultCode == RESULT_OK && data != null) {
                    long[] ids = data.getLongArrayExtra("wpts");
                    if (ids != null) {
                        loadTracks(ids, data.getBooleanExtra("verenmapa", false), data.getBooleanExtra("cargarcomoruta", false));
                    }
                } else if (data != null && (resultCode == 636 || resultCode == 686 || resultCode == 575)) {
                    // the list's waypoints under "wpts", or as a route under "ruta"; 575 navigates it
                    loadTrackAsync(data.getLongArrayExtra(resultCode == 636 ? "wpts" : "ruta"), resultCode == 575);
                }
                refreshMapState();
                break;
            case 10: // tracks
            case 1:  // trip computer
                if (resultCode == RESULT_OK && data != null) {
                    handleIntent(data);
                } else if (resultCode == 363 && data != null) {
                    // a track is not replaced while it is being recorded
                    if (app.settings.loggingActive) showToastResIdAsync(R.string.disable_logging_first);
                    else continueTrackAsync(data.getLongExtra("track", -1));
                } else if (data != null && (resultCode == 364 || resultCode == 365 || resultCode == 33633)) {
                    // one track as a route or an overlay, or the checked tracks as overlays
                    long[] ids = resultCode == 33633 ? data.getLongArrayExtra("tracks") : new long[]{data.getLongExtra(resultCode == 364 ? "route" : "overlay", -1)};
                    loadTracksAsync(ids, null, false, resultCode != 364);
                }
                refreshMapState();
                updateButtons();
                break;
            case 12: // render theme style menu
                if (resultCode == RESULT_OK) startLongTask();
                break;
            case 7: // map downloader
            case 66: // 3D view
            case 69: // changelog
                if (requestCode == 69) {
                    PermissionHelper.checkPermissions(this);
                }
                refreshMapState();
                break;
            case 70: // search: the place under its own result code, to show or to go to directly
                if (data != null) {
                    double lat = data.getDoubleExtra("lat", Double.NaN);
                    double lon = data.getDoubleExtra("lon", Double.NaN);
                    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                        if (data.getBooleanExtra("directto", false)) handleGeoUri(true, lat + "," + lon, true);
                        else mapController.centerOn(lat, lon);
                        refreshMapState();
                    }
                }
                break;
            case 13: // the scan dialog found the LE heart-rate monitor
            case 84: // ... the power meter
            case 87: // ... the barometer/temperature sensor
            case 14: // ... the cadence/speed sensor
                if (resultCode == RESULT_OK) app.services.start(requestCode == 13 ? LoggerConstants.Kind.HEARTLOGGER
                        : requestCode == 84 ? LoggerConstants.Kind.CYCLE_POWER : requestCode == 87 ? LoggerConstants.Kind.BARO_TEMP : LoggerConstants.Kind.CADENCESPEED);
                app.services.refresh();
                refreshDashboard(true);
                updateButtons();
                break;
            case 16: // Bluetooth enabled for a sensor
            case 80:
            case 81:
            case 82:
            case 83:
            case 85:
            case 86:
            case 88:
            case 11:
            case 15:
            case 17:
            case 18:
            case 6:
            case 67:
            case 68:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 888: // donation screen
            default:
                app.services.refresh();
                refreshDashboard(true);
                updateButtons();
                break;
        }
    }

    private static List<String> selectedPaths(Intent data) {
        List<String> paths = new ArrayList<>();
        Object files = data.getSerializableExtra(FileChooserActivity._Results);
        if (files instanceof List) {
            for (Object file : (List<?>) files) {
                if (file instanceof LocalFile) {
                    paths.add(((LocalFile) file).getAbsolutePath());
                }
            }
        }
        if (paths.isEmpty() && data.getData() != null && data.getData().getPath() != null) {
            paths.add(data.getData().getPath());
        }
        return paths;
    }

    @Override
    public void onOrientation(float azimuth, float pitch, float roll, float[] orientation) {
        if (rotateWithCompass && !paused) {
            updateBearing(azimuth, true);
        } else {
            compassBearing = azimuth;
        }
    }

    public MapController getMapController() {
        return mapController;
    }

    // ---- Accessors the listeners above use ----

    public static MapController getController(ActivityMap2 map) {
        return map.mapController;
    }

    public static Handler getUiHandler(ActivityMap2 map) {
        return map.handler;
    }

    public static Handler handlerOf(ActivityMap2 map) {
        return map.handler;
    }

    public static RouteTracker getRouteDb(ActivityMap2 map) {
        return map.routeTracker;
    }

    public static RouteTracker routeTrackerOf(ActivityMap2 map) {
        return map.routeTracker;
    }

    public static RouteTracker getRouteTracker(ActivityMap2 map) {
        return map.routeTracker;
    }

    public static TrackLogger getTrackLogger(ActivityMap2 map) {
        return map.trackLogger;
    }

    public static OverlayLayerService getOverlayManager(ActivityMap2 map) {
        return map.overlayManager;
    }

    public static OverlayLayerService overlayServiceOf(ActivityMap2 map) {
        return map.overlayManager;
    }

    public static MosaicView2 getMosaicView(ActivityMap2 map) {
        return map.mosaicView;
    }

    public static MosaicView2.ScrollCallback getMosaicListener(ActivityMap2 map) {
        return map.mosaicListener;
    }

    public static Scroller getScroller(ActivityMap2 map) {
        return map.scroller;
    }

    public static View.OnClickListener getWaypointRowListener(ActivityMap2 map) {
        return map.waypointRowListener;
    }

    public static ImageView getArrowIcon(ActivityMap2 map) {
        return map.arrowIcon;
    }

    public static ImageView getCompassImage(ActivityMap2 map) {
        return map.compassImage;
    }

    public static Location getLastLocation(ActivityMap2 map) {
        return map.lastLocation;
    }

    public static double[] getCoordBuffer(ActivityMap2 map) {
        return map.coordBuffer;
    }

    /** Metres per pixel of the current map. */
    public static double getLastAltitude(ActivityMap2 map) {
        return map.lastAltitude;
    }

    public static int getScreenWidth(ActivityMap2 map) {
        return map.screenWidth;
    }

    public static int getMapModeIndex(ActivityMap2 map) {
        return map.mapModeIndex;
    }

    /** The fling friction from the "ui_frict" setting. */
    public static float getPixelScale(ActivityMap2 map) {
        return map.friction;
    }

    /** The zoom mode passed to the controller's zoom steps. */
    public static int getPixelOffset(ActivityMap2 map) {
        return map.currentZoom;
    }

    /** Time of the last touch; the return to GPS-follow counts from it. */
    public static long getStartTime(ActivityMap2 map) {
        return map.lastTouchTime;
    }

    /** Inactivity delay before the map follows the GPS again. */
    public static long getZoomLevel(ActivityMap2 map) {
        return map.autoScrollDelay;
    }

    public static Runnable getAfterDrawTask(ActivityMap2 map) {
        return map.hideRunnable;
    }

    public static void setLastUpdate(ActivityMap2 map, long time) {
        map.lastTouchTime = time;
    }

    public static void setAutoCenter(ActivityMap2 map, boolean autoCenter) {
        map.autoCenter = autoCenter;
    }

    public static void setShowingDialog(ActivityMap2 map, boolean paused) {
        map.autoCenterPaused = paused;
    }

    public static boolean isBusy(ActivityMap2 map) {
        return map.centeredOnGps2;
    }

    public static boolean isFollowGps(ActivityMap2 map) {
        return map.destroyed;
    }

    public static boolean isDestroyedOf(ActivityMap2 map) {
        return map.destroyed;
    }

    public static boolean isPaused(ActivityMap2 map) {
        return map.pausedOnOldApi;
    }

    // The fling scroller's last position and the scroll gathered since the last redraw.
    public static int getScrollX(ActivityMap2 map) {
        return map.lastScrollX;
    }

    public static void setScrollX(ActivityMap2 map, int x) {
        map.lastScrollX = x;
    }

    public static int getDragStartX(ActivityMap2 map) {
        return map.lastScrollY;
    }

    public static void setDragStartX(ActivityMap2 map, int y) {
        map.lastScrollY = y;
    }

    public static int getDragStartY(ActivityMap2 map) {
        return map.flingDistanceX;
    }

    public static void setDragStartY(ActivityMap2 map, int value) {
        map.flingDistanceX = value;
    }

    public static void addDragStartY(ActivityMap2 map, int step) {
        map.flingDistanceX += step;
    }

    public static int getScrollY(ActivityMap2 map) {
        return map.flingDistanceY;
    }

    public static void setScrollY(ActivityMap2 map, int value) {
        map.flingDistanceY = value;
    }

    public static void addScrollY(ActivityMap2 map, int step) {
        map.flingDistanceY += step;
    }

    public static void panMap(ActivityMap2 map, int dx, int dy, boolean redraw) {
        map.moveMapTo(dx, dy, redraw);
    }

    public static void refreshMap(ActivityMap2 map) {
        map.refreshMapState();
    }

    public final void refreshMap() {
        refreshMapState();
    }

    public static void refreshMapOf(ActivityMap2 map) {
        map.refreshMapState();
    }

    public static void redrawOverlay(ActivityMap2 map) {
        map.refreshMapState();
    }

    public static void updateView(ActivityMap2 map) {
        map.mapController.updateView();
    }

    public static void refreshCursor(ActivityMap2 map) {
        map.updateButtons();
    }

    public static void updateButtonsOf(ActivityMap2 map) {
        map.updateButtons();
    }

    public static void finishLoading(ActivityMap2 map) {
        map.dismissProgress();
    }

    public static void setOverlayVisible(ActivityMap2 map, boolean visible) {
        if (map.routeOverlay != null) {
            map.routeOverlay.setPintate(visible);
        }
        map.refreshMapState();
    }

    public static void setNavigationModeOf(ActivityMap2 map, int mode) {
        map.applyRouteAction(RouteAction.STOP_ALL_MODES);
        if (mode == 1) {
            map.applyRouteAction(RouteAction.SWITCH_ROUTING);
            setOverlayVisible(map, true);
        }
    }

    public static void applyRoute(ActivityMap2 map, Track route, Waypoint3 first, boolean center) {
        map.routeTracker.startWptNav(route, first);
        map.onRouteResult(center, -1);
    }

    public static void setCurrentWpt(ActivityMap2 map, Waypoint3 waypoint) {
        map.currentWaypoint = waypoint;
    }

    public static void resetMapView(ActivityMap2 map) {
        map.resetMapView();
    }

    public static void reloadTracks(ActivityMap2 map) {
        map.loadWaypointList(0);
    }

    public static void showNamedPoint(ActivityMap2 map, String name, double lat, double lon) {
        Intent intent = new Intent(map, ActivityWptCreation.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        if (name != null) {
            intent.putExtra("name", name);
        }
        map.startActivityForResult(intent, 9);
    }

    public static void showPointInfo(ActivityMap2 map, Location location) {
        float altitude = map.getAltitudeAt(location.getLatitude(), location.getLongitude());
        String text = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
        if (altitude > -9999.0F) {
            text += "\n" + TimeFormat.formatElevation(altitude);
        }
        map.showToastTextAsync(text);
    }

    // ---- Start-up (the waiting thread of startWhenInitialized) ----

    public static void redrawRoute(ActivityMap2 map) {
        map.dismissInitDialog();
    }

    public static void setLocked(ActivityMap2 map, boolean ready) {
        map.activityReady = ready;
    }

    public static void clearMarkers(ActivityMap2 map) {
        map.initializeMap();
    }

    private void onUpdateEvent(LocationEvent event) {
        if (!pausedOnOldApi && event.location != null) {
            runOnUiThread(() -> onLocationUpdated(event.location));
        }
    }

    /** The track creator closed; a saved track shows on the map. */
    private void onCreatorClosed(boolean saved) {
        creatorOpen = false;
        mapOverlay = null;
        if (dashboardMoveCursor) {
            layoutCompass(true);
        }
        resetModeFlags();
        if (saved) {
            refreshMapState();
        }
    }

    /** The route editor closed; it leaves the map as the track creator does. */
    private void onEditorClosed(boolean saved) {
        editorOpen = false;
        onCreatorClosed(saved);
    }

    private void onInitDialogDismissed(int rotation, DialogInterface dialog) {
        // The orientation locked while the dialog was up follows the setting again.
        if (rotation == 0) {
            setOrientationMode(autoRotationMode);
        }
    }

    // ---- Touch on the map ----

    public static void startDrag(ActivityMap2 map, MotionEvent event) {
        // A double tap zooms in one step about the map's centre.
        map.zoomIn(map.currentZoom);
    }

    public static void dispatchTouch(ActivityMap2 map, MotionEvent event) {
        map.handleLongPress(event);
    }

    public static void handleTouch(ActivityMap2 map, MotionEvent event) {
        map.lastTouchTime = System.currentTimeMillis();
        map.showDashboardButton();
        map.onMapTouch(event);
    }

    private boolean onMosaicTouch(View view, MotionEvent event) {
        if (paused || !activityReady) {
            return true;
        }
        return onTouchEvent(event); // it feeds the gesture detector too, and ends the interaction at every gesture's end
    }

    private boolean onPanelTouch(View view, MotionEvent event) {
        lastActionTime = System.currentTimeMillis();
        return false;
    }

    private void postMapUpdate() {
        handler.post(() -> {
            updateScreenSize();
            refreshMapState();
        });
    }

    // ---- Numbered dialogs and messages ----

    public final void openDialog(int id, Object... args) {
        showAppDialog(id, args);
    }

    public final void sendDelayedMessage(int which) {
        Message message = handler.obtainMessage(11);
        message.arg1 = which;
        handler.sendMessageDelayed(message, 10000L);
    }

    /** Message 11: hides the dashboard (0) or the button panel (1) after inactivity. */
    public final void animatePanel(int which) {
        if (which == 0) {
            hideDashboard();
        } else if (buttonsPanel != null) {
            buttonsPanel.startAnimation(hideAnimation);
            buttonsPanel.setVisibility(View.GONE);
        }
    }

    public final void showDashboardButton() {
        lastActionTime = System.currentTimeMillis();
        if (dashboardView != null && dashboardView.getVisibility() != View.VISIBLE) {
            dashboardView.setVisibility(View.VISIBLE);
            dashboardView.startAnimation(showAnimation);
            if (dashboardToggle != null) {
                dashboardToggle.setVisibility(View.GONE);
            }
        }
        if (buttonsPanel != null && buttonsPanel.getVisibility() != View.VISIBLE) {
            buttonsPanel.setVisibility(View.VISIBLE);
            buttonsPanel.startAnimation(showAnimation);
        }
        if (dashboardAutohide) {
            sendDelayedMessage(0);
        }
    }

    public final void showToast(int resId) {
        showToastResIdAsync(resId);
    }

    public final void showProgress(String message, DialogInterface.OnCancelListener cancelListener, int orientationOp) {
        showProgressDialogWithLock(message, cancelListener, orientationOp);
    }

    private void afterLongTask(WeakReference<ActivityMap2> reference) {
        ActivityMap2 map = reference.get();
        if (map != null && !map.isFinishing()) {
            map.dismissDialogSafely();
            map.app.initNotifier.post(new TypeVisitorNode());
            map.refreshMapState();
        }
    }

    private void afterProfileLoaded(WeakReference<ActivityMap2> reference) {
        ActivityMap2 map = reference.get();
        if (map != null && !map.isFinishing()) {
            map.dismissDialogSafely();
            map.loadPreferences();
            map.mapController.readPreferences();
            map.applyLayoutSettings();
            map.refreshDashboard(true);
            map.updateButtons();
            map.refreshMapState();
        }
    }

    private void executeTask(BackgroundTask task) {
        runWithProgress(task);
    }

    private void dismissTask(BackgroundTask task, DialogInterface dialog) {
        task.cancel();
        dismissDialogSafely();
    }

    private void setTask(LifecycleHelper task) {
        if (activeTask != null) {
            activeTask.onPause();
        }
        activeTask = task;
    }

    private void postAction(Runnable action) {
        handler.post(() -> dismissDialogAndRun(action));
    }

    // ---- Menu and drawer targets ----

    public final boolean handleAction(int itemId, Object data) {
        return dispatchMenuAction(itemId, data);
    }

    public final void restoreMapControls() {
        resetModeFlags();
        updateButtons();
    }

    public final void openAbout() {
        showAbout();
    }

    /** The help pages are online. */
    public final void openHelp() {
        openUrl(getString(R.string.help_url));
    }

    public final void searchAtMapCenter() {
        Location location = mapController.getLocation();
        openSearch("", location.getLatitude(), location.getLongitude());
    }

    /** Map datum. */
    public final void showDatumDialog() {
        showAppDialog(102);
    }

    public final void openMapCreator() {
        if (hideOverlayIfIdle()) {
            routeActive = true;
            mapOverlay = MapPanelFactory.createMapCreatorPanel(this, mapController, new RouteOptions());
            mapOverlay.attach(mapContainer, R.layout.map_creator, !fullscreen && screenWidth2 >= screenHeight2 ? bottomOffset : 0);
        }
    }

    public final void startRouteMeasure() {
        startRouteTask();
    }

    public final void startMeasurement() {
        if (measuring) {
            stopMeasuring();
        } else {
            measuring = true;
            measureView.setPintate(true);
            measureText.setText("");
            measureText.setVisibility(View.VISIBLE);
            mapController.addOverlay(measureView);
        }
        refreshMapState();
    }

    public final void openRadar() {
        Intent intent = new Intent(this, ActivityTripComputer2Frags.class);
        intent.putExtra("fromMap", true);
        intent.putExtra("page", 3);
        startActivityForResult(intent, 1);
    }

    public final void openChart() {
        Intent intent = new Intent(this, ActivityTripComputer2Frags.class);
        intent.putExtra("fromMap", true);
        intent.putExtra("page", 1);
        startActivityForResult(intent, 1);
    }

    public final void showGpsStatus() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.eclipsim.gpsstatus2");
        if (intent != null) {
            startActivity(intent);
        } else {
            openUrl("market://details?id=com.eclipsim.gpsstatus2");
        }
    }

    public final void showCurrentMaps() {
        showMapsAt(mapController.getLocation());
    }

    public final void openTrackStats() {
        Intent intent = new Intent(this, ActivityStats.class);
        intent.putExtra("mainTrack", true);
        startActivity(intent);
    }

    public final void openRouteStats() {
        Intent intent = new Intent(this, ActivityStats.class);
        intent.putExtra("mainRoute", true);
        startActivity(intent);
    }

    public final void showTrackOrRouteStats() {
        showStatistics();
    }

    /** Opens the settings, on the given page when one is named. */
    public final void openSettingsPage(String page) {
        openPreferences(page);
    }

    public final void openLayar() {
        Location location = mapController.getLocation();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%.6f,%.6f", location.getLatitude(), location.getLongitude())));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public final void openLifetimeTrails() {
        startActivityForResult(new Intent(this, ActivityTracks.class).putExtra("lifetime", true), 10);
    }

    public final void openWaypointView() {
        loadWaypointList(1);
    }

    public final void selectMapsforgeStyle() {
        showMapsforgeThemes();
    }

    public final void selectMapsforgeTheme() {
        openMapsforgeTheme();
    }

    public final void selectLeftPanel() {
        loadWaypointList(0);
    }

    public final void selectRightPanel() {
        loadWaypointList(1);
    }

    public final void selectRouteItem(Object item) {
        loadSelectedMap(item);
    }

    public final void resetZoom() {
        mapController.setZoom(1.0F, true);
        refreshMapState();
    }

    public final void toggleScroll() {
        mapLocked = !mapLocked;
        updateButtons();
    }

    public final void togglePinMode() {
        overlayPinned = !overlayPinned;
        mapController.setKeepLoaded(overlayPinned);
        updateButtons();
    }

    /** The map's own "network" view: the map selector on the online maps. */
    public final void openMapSelector(boolean offline) {
        Intent intent = new Intent(this, ActivityMapSelector.class);
        intent.putExtra("online", !offline);
        startActivityForResult(intent, 2);
    }

    /** Night view: the map's colours are inverted. */
    public final void toggleNightMode() {
        nightMode = !nightMode;
        mosaicView.paint.setColorFilter(nightMode ? new ColorMatrixColorFilter(new float[]{
                -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}) : null);
        mosaicView.invalidate();
    }

    public final void flushMap() {
        mapController.reloadTiles();
        refreshMapState();
    }

    public final void toggleKeepScreenOn() {
        screenLocked = !screenLocked;
        if (screenLocked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        updateButtons();
    }

    public final void downloadDem() {
        downloadDem(true, true);
    }

    public final void openSearch() {
        Location location = mapController.getLocation();
        openSearch("", location.getLatitude(), location.getLongitude());
    }

    /** The UTM grid on or off. */
    public final void toggleUtmGridLayer() {
        gridLayer.toggleUtmGrid();
        refreshMapState();
    }

    /** The coordinate grid on or off. */
    public final void toggleGridLayer() {
        gridLayer.toggleGrid();
        refreshMapState();
    }

    public final void clearOverlay() {
        if (overlayManager.hasTracks()) {
            showAppDialog(112);
        } else {
            showToastResIdAsync(R.string.no_overlays);
        }
    }

    public final void startTrackCreation() {
        openTrackCreator();
    }

    public final void resumeRoute() {
        if (routeTracker.hasRoute()) {
            showAppDialog(114);
        } else {
            showToastResIdAsync(R.string.msg_ruta_ko);
        }
    }

    public final void nextWaypoint() {
        applyRouteAction(RouteAction.NEXT_WPT);
    }

    public final void previousWaypoint() {
        applyRouteAction(RouteAction.PRE_WPT);
    }

    public final void toggleGpsAndUpdateButtons() {
        toggleGps();
        updateButtons();
    }

    public final void handleTrackButton(boolean checkBattery) {
        toggleTrackLogging(checkBattery);
    }

    public final void tryStartTracking() {
        startGps(false);
    }

    /** The heart-rate sensor on or off. */
    public final void toggleHeartRateMonitor() {
        toggleHeartLogger();
    }

    public final void toggleHeartLogger() {
        if (app.settings.hrmActive) {
            stopHeartLogger();
        } else {
            startHeartLogger();
        }
    }

    public final void toggleAntLogger() {
        if (app.settings.antActive) {
            stopAntLogger();
        } else {
            startSensors();
        }
    }

    /** The ANT+ sensors: connects those chosen, or stops them when they run. */
    public final void toggleAntSensors() {
        startSensors();
    }

    private void applyOptions(boolean[] choices, DialogInterface dialog, int which) {
        connectAntSensors(choices[0], choices[1], choices[2], choices[3], choices[4], choices[5], choices[6]);
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        refreshMapState();
        updateButtons();
    }

    public final void startTrackingOrBluetooth() {
        toggleBluetoothGps();
    }

    public final void handleSos() {
        toggleSos();
    }

    public final void startWear() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.wearable.app");
        if (intent != null) {
            startActivity(intent);
        } else {
            showToastResIdAsync(R.string.no_wear);
        }
    }

    public final void onSaveButton() {
        if (mapOverlay != null) {
            mapOverlay.detach();
            mapOverlay = null;
        }
        resetModeFlags();
    }

    public final void toggleSideDashboard() {
        toggleSideDash();
    }

    public final void toggleImmersiveMode() {
        toggleFullscreen();
    }

    public final void toggleWaypointsHidden() {
        app.settings.hideWaypoints = !app.settings.hideWaypoints;
        refreshMapState();
    }

    // ---- Views: toolbar, panels, status ----

    public final void hideToolbar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    public final void showToolbar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    public final void enterFullScreen(Window window) {
        applyFullscreenWindow(window);
    }

    public final void exitFullScreen(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        applyWindowLayout(window);
    }

    public final void applyFullscreen(Window window) {
        if (fullscreen) {
            enterFullScreen(window);
        } else {
            exitFullScreen(window);
        }
    }

    public final void applyFullscreenMode() {
        applyFullscreen(getWindow());
        updatePanelVisibility(1);
    }

    public final void refreshActionBar() {
        supportInvalidateOptionsMenu();
    }

    public final void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    public final void refreshUi() {
        updateButtons();
        refreshDashboard(false);
    }

    public final void updateStatusBar(boolean force, boolean icons) {
        if (statusIcons != null && icons) {
            statusIcons.update(mapLocked, compassRotation || manualRotation, orientationSensor.isEnabled(), orientationSensor.isCalibrated());
        }
    }

    public final void updateStatusViews() {
        updateStatusBar(true, true);
        updateInfoText();
    }

    public final void updateNavigationPanel() {
        updateNavPanel();
    }

    public final void updateInfoText() {
        updateDistanceText();
    }

    public final void updateDashboardLayout() {
        if (dashboardView != null) {
            dashboardView.setVisibility(dashboardViewer ? View.VISIBLE : View.GONE);
        }
    }

    public final void updateCenterIcon(boolean visible) {
        if (compassImage != null) {
            compassImage.setVisibility(visible || !autoCenter ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void updateRotationState() {
        updateButtons();
        refreshMapState();
    }

    public final void updateTrackingState() {
        updateButtons();
        refreshDashboard(false);
    }

    public final void refreshTrackOverlay() {
        if (trackLogger != null && trackLogger.hasActiveTrack()) {
            refreshMapState();
        }
    }

    public final void layoutCompass(boolean withDashboard) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) compassImage.getLayoutParams();
        params.gravity = withDashboard ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.CENTER;
        compassImage.setLayoutParams(params);
    }

    public final void enterTrackMode() {
        extraPanel = true;
        updateInfoVisibility();
    }

    public final void resetCompass() {
        compassBearing = 0.0F;
        if (!rotateWithCompass && !rotateWithBearing) {
            mapController.setRelativeAngle(0.0F);
            if (gpsCursorView != null) {
                gpsCursorView.setDireccion(0.0F);
            }
        }
    }

    public final void bindNavigationViews() {
        updateNavPanel();
        updateSpeedPanel(false, false);
    }

    public final void collapseOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    public final void hideOverlay() {
        collapseOverlay();
        resetModeFlags();
    }

    public final boolean canShowPanel() {
        return !panelShown && hideOverlayIfIdle();
    }

    public final void closePanel(int mask) {
        if (mapPanel != null) {
            mapPanel.detach();
            mapPanel = null;
        }
        panelShown = false;
        updatePanelVisibility(mask);
    }

    public final void showTrackPanel() {
        updatePanels(true, -1);
    }

    /** Shows or hides the track panel; index selects the page, -1 keeps the current one. */
    public final void updatePanels(boolean show, int index) {
        if (show && mapOverlay == null) {
            (mapOverlay = new ViewPanel(mapController, new TrackOverlay())).attach(mapContainer, 0, !fullscreen && screenHeight >= screenWidth ? navBarHeight : 0);
        } else if (!show && mapOverlay != null) {
            mapOverlay.detach();
            mapOverlay = null;
        }
        refreshMapState();
    }

    public final void stopActiveMode() {
        if (mapOverlay != null) {
            mapOverlay.detach();
            mapOverlay = null;
        }
        resetModeFlags();
    }

    public final void stopPeriodicUpdate(boolean stop) {
        handler.removeCallbacks(updateRunnable);
        if (!stop) {
            handler.post(updateRunnable);
        }
    }

    // ---- Map modes and GPS ----

    /**
     * Starts recording after the "continue track" question: 0 a new track, 1 continue the last
     * one, 2 a new segment. False when the location permission is still missing; the answer to
     * the request then switches.
     */
    public final boolean switchMode(int mode) {
        if (!checkPermissions()) {
            pendingModeSwitch = true;
            pendingMode = mode;
            return false;
        }
        pendingModeSwitch = false;
        startTrackLogging(mode);
        return true;
    }

    /** The touch mode of the map (1 scrolls). */
    public final void setMapMode(int mode) {
        mapModeIndex = mode;
    }

    public final void resetMapMode() {
        mapModeIndex = 0;
    }

    public final void setNavMode(int mode) {
        setMapMode(mode);
    }

    public final void setMapModeOn() {
        setMapMode(1);
    }

    public final void setMapModeOff() {
        setMapMode(0);
    }

    public final void setMapModeAlt() {
        setMapMode(mapModeIndex == 2 ? 1 : 2);
    }

    public final void startGps(boolean bluetooth) {
        startGpsTracking(bluetooth);
    }

    /** GPS off; a track being logged stops with it. */
    public final void stopGps() {
        trackLogger.stopLogging(0, handler, true);
        gpsCursorView.setPintate(false);
        updateButtons();
        refreshDashboard(false);
    }

    public final void applyGpsState() {
        acquireWakeLock();
    }

    public final void startTrackLogging(int mode) {
        trackLogger.startLogging(mode, handler);
        updateButtons();
        refreshDashboard(false);
    }

    public final boolean checkPermissions() {
        return PermissionHelper.requestPermission(this, true, Manifest.permission.ACCESS_FINE_LOCATION, R.string.perm_gps, 14);
    }

    public final void startMapTask() {
        if (lastLocation != null && autoCenter) {
            mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        refreshMapState();
    }

    public final float getElevation(double lat, double lon) {
        return MapDataManager.getInstance().elevationAt(lat, lon);
    }

    private void onMapChanged() {
        updateScaleBar();
        refreshDashboard(false);
        updateButtons();
    }

    public final void loadLayer(String name) {
        currentLayer = name;
        mapController.loadOfflineMap(name);
        onMapChanged();
    }

    // ---- Waypoints and tracks ----

    public final void createWaypointAtLocation(Location location) {
        createWaypoint(location);
    }

    private void onMapCentreChosen(Location location) {
        createWaypoint(location);
    }

    private void onGpsPositionChosen(Location location) {
        createWaypoint(location);
    }

    private void addWaypointToTrack(Waypoint3 waypoint) {
        trackLogger.addWaypoint(waypoint);
        refreshMapState();
    }

    private void addWaypointToTrack(Object[] waypoints) {
        for (Object waypoint : waypoints) {
            trackLogger.addWaypoint((Waypoint3) waypoint);
        }
        refreshMapState();
    }

    public final void loadTracks(long[] ids, boolean asOverlay, boolean navigate) {
        loadTracksFromDb(ids, navigate, asOverlay);
    }

    public final void loadTracksAsync(long[] ids, String[] paths, boolean navigate, boolean asTracks) {
        loadRoutesAsync(ids, paths, navigate, asTracks);
    }

    public final void loadTrackRange(long from, long to) {
        long[] ids = new long[(int) Math.max(0, to - from + 1)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = from + i;
        }
        loadTracksAsync(ids, null, false, true);
    }


    private void onOptionChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        String[] layers = getLayerNames();
        if (which >= 0 && which < layers.length) {
            loadLayer(layers[which]);
        }
    }

    private void onPositionChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            loadWaypointList(0);
        } else if (routeTracker.hasRoute()) {
            loadWaypointList(1);
        } else {
            openCachesActivity();
        }
    }

    private void setChoice(boolean[] choices, DialogInterface dialog, int which, boolean checked) {
        choices[which] = checked;
    }

    private void setRouteFromList(String[][] items, int start, float maxDistance, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which >= 0 && which < items[1].length) {
            loadTracksAsync(null, new String[]{items[1][which]}, true, false);
        }
    }

    private void onCancelMapDialog(DialogInterface dialog) {
        resetModeFlags();
    }

    private void onRemoveConfirmed() {
        overlayManager.clearAll();
        refreshMapState();
        updateButtons();
    }

    private void onRemoveDeclined() {
        refreshMapState();
    }

    private void clearPendingRoute() {
        routeTracker.clearCurrentRoute();
        onRouteResult(false, -1);
    }

    private void requestNotificationPolicyAccess() {
        openNotificationPolicySettings();
    }

    private void onTutorialFinished() {
        PreferenceProfiles.getProfilePrefs(null).edit().putBoolean("tutorial_done", true).apply();
        applyLayoutSettings();
    }

    private void dismissDialog(DemDownloader downloader, DialogInterface dialog) {
        downloader.cancel();
        dismissDialogSafely();
    }

    private void onDatumChosen(Datum[] datums, DialogInterface dialog, int which) {
        selectDatum(datums, dialog, which);
    }

    private void loadWaypointsForQuery(String query) {
        findWaypoints(query);
    }

    public final void showRoute(boolean center, int index) {
        onRouteResult(center, index);
    }

    /** The route settings (alarms, voice, following) of the current route. */
    public final void openRouteOptions(int page) {
        showAppDialog(114);
    }

    /** The CLEAR key: the map turns north up again. */
    public final void onClearKey() {
        resetRotation();
    }

    /** The WINDOW key: full screen on or off. */
    public final void onWindowKey() {
        toggleFullscreen();
    }

    /**
     * Zooms the map from one scale to another in steps: each step is posted to the screen's
     * handler (message 22, arg1 = 1 on the last) and waits until the handler has applied it and
     * interrupts this thread; message 21 then ends the zoom.
     */
    public static class ZoomAnimator extends BackgroundTask {
        private final Handler handler;
        private final float startValue;
        private final float endValue;
        private final int steps;
        private volatile float currentValue;
        private volatile Thread thread;

        public ZoomAnimator(Handler handler, float startValue, float endValue, boolean quick) {
            this.handler = handler;
            this.startValue = startValue;
            this.endValue = endValue;
            this.steps = quick ? 4 : 8;
            this.currentValue = startValue;
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            for (int i = 1; i <= steps && !cancelled; i++) {
                currentValue = startValue + (endValue - startValue) * i / steps;
                handler.obtainMessage(22, i == steps ? 1 : 0, 0, this).sendToTarget();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException applied) {
                    // the step is on screen
                }
            }
            thread = null;
            handler.sendEmptyMessage(21);
        }

        public float getCurrentValue() {
            return currentValue;
        }

        public Thread getThread() {
            return thread;
        }
    }
}
