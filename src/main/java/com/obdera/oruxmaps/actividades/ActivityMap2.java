package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MosaicView2;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.VistaCursorGps;
import java.util.ArrayList;
import java.util.Date;

import unnamed.AlarmHelper;
import unnamed.BuildFlags;
import unnamed.ButtonFeedback;
import unnamed.Compass;
import unnamed.ConfirmDialogs;
import unnamed.CursorChangeListener;
import unnamed.DashboardFields;
import unnamed.DashboardViews;
import unnamed.Dialogs;
import unnamed.FnVisitorAdapter;
import unnamed.GotoPointDialog;
import unnamed.GridLayer;
import unnamed.LoggerManager;
import unnamed.MapCacheTasks;
import unnamed.MapChangeEvent;
import unnamed.MapChangeListener;
import unnamed.MapController;
import unnamed.MapInfoEvent;
import unnamed.MapInfoListener;
import unnamed.MapMarker;
import unnamed.MapStateEvent;
import unnamed.OverlayHandle;
import unnamed.OverlayLayerService;
import unnamed.SensorListener;
import unnamed.TaskManager;
import unnamed.Track2;
import unnamed.TrackBuilder;
import unnamed.TrackHandle;
import unnamed.TrackListListener;
import unnamed.TypeVisitorNode;
import unnamed.UpdateListener;
import unnamed.Visitor3;
import unnamed.Waypoint;
import unnamed.WaypointSearch;

public class ActivityMap2 extends MiSherlockFragmentActivity implements
        Compass.OrientationListener, Dialogs.Listener, ConfirmDialogs.Listener, GotoPointDialog.CoordinatesListener,
        MiSherlockFragmentActivity.UiPoster {
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	public static boolean firstLaunch = true;
	public PiracyChecker piracyChecker;
	public boolean destroyed;
	public ImageView centerImage;
	public Scroller scroller;
	public boolean alarmEnabled;
	public ImageView centerButton;
	public WaypointSearch waypointSearch;
	public View actionBar1;
	public View actionBar2;
	public int lastScrollX;
	public int lastScrollY;
	public View footerView;
	public FrameLayout mapContainer;
	public ImageView compassImage;
	public RotatingView rotatingView;
	public RotatingViewView rotatingViewView;
	public VistaCursorGps gpsCursorView;
	public boolean hideSpeedLimit;
	public LoggerManager loggerManager;
	public OverlayLayerService overlayManager;
	public AlarmHelper alarmHelper;
	public ViewPanel mapOverlay;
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
	public int pendingMode;
	public boolean mapDragging;
	public MapController mapController;
	public boolean initializing;
	public Animation fadeIn;
	public boolean active;
	public Animation fadeOut;
	public long startTime;
	public boolean showTextOverlay;
	public Animation slideAnimation;
	public GridLayer gridLayer;
	public boolean dialogShown;
	public DashboardFields dashboardFields;
	public boolean mapLoaded;
	public ImageView bearingImage;
	public ImageView gotoButton;
	public boolean showingDialog;
	public float bearingOffset;
	public Location lastLocation;
	public boolean centerPending;
	public boolean gpsStarted;
	public boolean busy;
	public LinearLayout bottomButtons;
	public ImageView arrowIcon;
	public final SensorListener eventBus = new SensorListener();
	/**
	 * 52 dp converted to pixels. For example, density 2.0 gives 104.
	 */
	public final int headerSize = (int) (Aplicacion.instance.settings.density * 52.0F);
	public final int[] screenOffset = { 0, 0 };
	public boolean autoCenter = true;
	public float[] pinchValues = { 0.0F, 0.0F, 0.0F };
	public ArrayList<DashboardViews.DashItem> dashItems = new ArrayList<>();

	public final Visitor3 mapChangeListener = new Visitor3() {

		private void reloadAndRefresh() {
			getController(ActivityMap2.this).reloadMap();
			getController(ActivityMap2.this).refreshView();
		}

		@Override
		public void onVisit(TypeVisitorNode te) {
			// The event may arrive on any thread, so the reload and refresh are posted to the UI
			// thread.
			Aplicacion.instance.runOnUiThread(this::reloadAndRefresh);
		}

	};

	public final MapChangeListener mapRefreshListener = new MapChangeListener() {

		@Override
		public void onMapChange(MapChangeEvent event) {
			// No refresh while paused.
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

	public final TrackListListener gpsListener = track -> updateTrackList(track);

	public final OverlayHandle gpsListener2 = new OverlayHandle() {

		@Override
		public void onMapState(MapStateEvent event) {
			// Message 19 carries 3 in arg2 when the state is enabled, otherwise 0.
			getUiHandler(ActivityMap2.this).obtainMessage(19, 0, event.enabled ? 3 : 0).sendToTarget();
		}
	};

	public final UpdateListener updateListener = event -> onUpdateEvent(event);

	public final TrackHandle routeListener = new TrackHandle() {

		@Override
		public void onTrackEvent(FnVisitorAdapter event) {
			Waypoint wp = event.owner;
			if (app.settings.syncWaypoints || app.settings.syncRoutes) {
				getTrackOverlay(ActivityMap2.this).addWaypoint(wp);
			}

			if (app.settings.showPhotos) {
				// The bitmap is loaded only once, and reused on later events.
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

	public final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing to restore while following the GPS or while the activity is finishing.
			if (isFollowGps(ActivityMap2.this) || isFinishing())
				return;
			long delta = System.currentTimeMillis() - getStartTime(ActivityMap2.this);
			// not enough time elapsed yet: try again later
			if (delta < getZoomLevel(ActivityMap2.this)) {
				getUiHandler(ActivityMap2.this).postDelayed(getAfterDrawTask(ActivityMap2.this), getZoomLevel(ActivityMap2.this) - delta);
				return;
			}
			setAutoCenter(ActivityMap2.this, true);

			if (app.settings.gpsEnabled && !isBusy(ActivityMap2.this)) {
				getCompassImage(ActivityMap2.this).setVisibility(View.INVISIBLE);
			}

			setShowingDialog(ActivityMap2.this, false);
			resetCompass();
			if (pausedOnOldApi)
				return;

			if (app.settings.gpsEnabled)
				showToastResIdAsync(R.string.gps_enabling_scrolling);
			// Prefer the last GPS fix and fall back to the controller's own location.
			if (getLastLocation(ActivityMap2.this) != null) {
				getController(ActivityMap2.this).centerOn(getLastLocation(ActivityMap2.this).getLatitude(), getLastLocation(ActivityMap2.this).getLongitude());
			} else {
				Location loc = getController(ActivityMap2.this).getLocation();
				getController(ActivityMap2.this).centerOn(loc.getLatitude(), loc.getLongitude());
			}

			redrawOverlay(ActivityMap2.this);
		}
	};

	public MosaicView2.ScrollCallback mosaicListener = new MosaicView2.ScrollCallback() {

		@Override public void onScrollComputed() {

			// computeScrollOffset returns false once the fling has ended. The else branch then
			// undoes what onFling set up: callback cleared, filtering back on, view resumed.
			if (getScroller(ActivityMap2.this).computeScrollOffset()) {
				int x = getScroller(ActivityMap2.this).getCurrX();
				int y = getScroller(ActivityMap2.this).getCurrY();
				int stepX = x - getScrollX(ActivityMap2.this);
				// The previous y is the value stored by setDragStartX below, so stepY is the
				// change since the last frame.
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

	public final GestureDetector gestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			// Flings are handled only in map mode 1 with a pixel scale under 0.110. Every other
			// case is still consumed by returning true.
			if (getMapModeIndex(ActivityMap2.this) != 1 ||
					getPixelScale(ActivityMap2.this) >= 0.110f)
				return true;
			// Speed is the sum of absolute components in density-independent units. For example,
			// 600 and 200 px/s at density 2 give 400, above the 350 threshold, so the fling
			// starts.
			double absSpeed = (Math.abs(velocityX) + Math.abs(velocityY)) / (app.settings.density);
			if (!pausedOnOldApi && absSpeed > 700 / 2) {
				getMosaicView(ActivityMap2.this).setFiltering(false);
				getController(ActivityMap2.this).pauseView();
				// The scroller starts at 0,0, so the stored previous positions are reset to match.
				// The first computed step then equals the first position.
				setScrollX(ActivityMap2.this, 0);
				setDragStartX(ActivityMap2.this, 0);
				getScroller(ActivityMap2.this).forceFinished(true);
				getScroller(ActivityMap2.this).setFriction(getPixelScale(ActivityMap2.this));
				// Velocity is negated, and the bounds are unlimited so the fling is never clamped.
				// It ends only through the friction set above.
				getScroller(ActivityMap2.this).fling(0, 0, (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				getMosaicView(ActivityMap2.this).setCallWhenComputedScroll(getMosaicListener(ActivityMap2.this));
				getMosaicView(ActivityMap2.this).postInvalidate();
			}

			return true;
		}

		@Override public boolean onDoubleTap(MotionEvent e){
			if (!pausedOnOldApi) startDrag(ActivityMap2.this, e);
			return true;
		}

		@Override public void onLongPress(MotionEvent ev){
			if (!pausedOnOldApi) dispatchTouch(ActivityMap2.this, ev);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			if (!pausedOnOldApi)
				handleTouch(ActivityMap2.this, event);
			return true;
		}
	});

	public View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateView(ActivityMap2.this);
			// The view's tag is a MapMarker whose own tag is an Integer action from 0 to 5. Any
			// other value does nothing.
			int action = (Integer) ((MapMarker) v.getTag()).getTag();
			switch (action) {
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
					Location location2 = new Location("");
					location2.setLatitude(getCoordBuffer(ActivityMap2.this)[0]);
					location2.setLongitude(getCoordBuffer(ActivityMap2.this)[1]);
					showPointInfo(ActivityMap2.this, location2);
					break;
				case 4:
					Intent iw = new Intent(ActivityMap2.this, app.settings.newWaypointList ? ActivityWaypoints2.class : ActivityWaypoints.class);
					iw.putExtra("lat", getCoordBuffer(ActivityMap2.this)[0]);
					iw.putExtra("lon", getCoordBuffer(ActivityMap2.this)[1]);
					// "dist" is lastAltitude times the screen width. For example, 2.5 × 1080 gives
					// 2700.
					iw.putExtra("dist", getLastAltitude(ActivityMap2.this) * (double) getScreenWidth(ActivityMap2.this));
					startActivityForResult(iw, 8);
					break;
				case 5:
					// The coordinate buffer holds latitude at 0 and longitude at 1, as in the
					// extras above. This constructor receives them in the order [1], [0].
					openDialog(134, new Waypoint(null, 0, 0, getCoordBuffer(ActivityMap2.this)[1], getCoordBuffer(ActivityMap2.this)[0], 0.0F, new Date(), 0, "", "", ""));
					break;
			}
		}
	};

	public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Until a map is loaded, every long click only shows a toast and is consumed.
			if (!getController(ActivityMap2.this).hasMap()) {
				showToastResIdAsync(R.string.loading);
				return true;
			}
            // Records the time of this user interaction.
            setLastUpdate(ActivityMap2.this, System.currentTimeMillis());
			switch (v.getId()) {
				case R.id.button_goto:
					if (getLastLocation(ActivityMap2.this) != null) {
						getController(ActivityMap2.this).centerOn(getLastLocation(ActivityMap2.this).getLatitude(), getLastLocation(ActivityMap2.this).getLongitude());
					}
					return true;
				case R.id.enable_gps_button:
					if (app.settings.gpsEnabled) {
                        toggleTracking();
                    } else {
                        resetMapView(ActivityMap2.this);
					}
					return true;
				case R.id.waypoint_button:
					reloadTracks(ActivityMap2.this);
					return true;
				case R.id.zoom_mas_button:
					// A long press zooms by 5 steps instead of one.
					getController(ActivityMap2.this).zoomIn(5, getPixelOffset(ActivityMap2.this));
					refreshMap(ActivityMap2.this);
					return true;
				case R.id.zoom_menos_button:
					getController(ActivityMap2.this).zoomOut(5, getPixelOffset(ActivityMap2.this));
					refreshMap(ActivityMap2.this);
					return true;
				default:
					// Unknown ids return false so default long-click handling still runs.
					return false;
			}
		}
	};

	public final View.OnClickListener menuClickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Waypoint wp = (Waypoint) v.getTag();
			// Views without a Waypoint tag are ignored.
			if (wp == null) return;
			switch (v.getId()) {
				case R.id.ButtonActiva:
					if (wp.track != null) {
                        applyMode(ActivityMap2.this, MapAction.STOP_ALL_MODES);
						getRouteDb(ActivityMap2.this).setActiveTrack(wp.track);
						openDialog(114);
					}
					refreshMap(ActivityMap2.this);
					break;
				case R.id.ButtonDelete:
					if (wp.type == Waypoint.Type2.EDITABLE) {
						Track2 o = getRouteManager(ActivityMap2.this).getCurrentTrack();
						// The track's list is copied, edited and set back, so it is replaced
						// rather than changed in place.
						ArrayList<Waypoint> waypoints = (ArrayList<Waypoint>) o.getWaypoints().clone();
						waypoints.remove(wp);
						o.setWaypoints(waypoints);

						wp.removeAsync();
					} else if (wp.type == Waypoint.Type2.TRACK) {
                        if (wp.track != null && getRouteDb(ActivityMap2.this).removeTrack(wp.track)) {
							// Removing the last track also applies the DELETE mode.
							if (!getRouteDb(ActivityMap2.this).hasTracks()) applyMode(ActivityMap2.this, MapAction.DELETE);
						} else {
							// Reached when there is no track or removal fails. Both messages are
							// shown.
							showToastResIdAsync(R.string.error_active);
							showToastResIdAsync(R.string.error_active_dis);
						}
					}
					refreshMap(ActivityMap2.this);
					break;
				case R.id.ButtonDist:
					Location l = getRouteManager(ActivityMap2.this).getCurrentLocation();
					if (l != null)
						app.getExecutor().submit(MapCacheTasks.showDistanceTask(wp.latitude, wp.longitude, l.getLatitude(), l.getLongitude()));
					break;
				case R.id.ButtonEdit:
					Intent ie = new Intent(ActivityMap2.this, ActivityWptCreation.class);
					ie.putExtra("poi_id", wp.dbId);
					startActivityForResult(ie, 9);
					break;
				case R.id.ButtonExport:
					wp.track.name = Aplicacion.instance.getString(R.string.exported_route) + "_" + DateFormat.format("yyyy-MM-dd kk:mm", wp.track.getDate());
					TrackBuilder.export(wp.track, 0, Aplicacion.instance.settings.exportFormat, false, false, false, false, false);
					break;
				case R.id.ButtonGeocache:
					// Geo navigation needs an active track, so an empty one is created if none
					// exists.
					if (getRouteDb(ActivityMap2.this).getActiveTrack() == null) {
						Track2 t = new Track2();
						getRouteDb(ActivityMap2.this).setActiveTrack(t);
					}

					switchToGeoNav(wp);

					updatePanels(false, -1);
					break;
				case R.id.ButtonIrA:
					getController(ActivityMap2.this).centerOn(wp.latitude, wp.longitude);
					break;
				case R.id.ButtonIrAGoogleNav:
                    setCurrentWpt(ActivityMap2.this, wp);
					openDialog(103);
					break;
				case R.id.ButtonNavto:
					openDialog(134, wp);
					break;
				case R.id.ButtonStats:
					Intent intent = new Intent(ActivityMap2.this, ActivityStats.class);
					intent.putExtra("track", wp.track.dbId);
					startActivity(intent);
					break;
				default:
					break;
			}
			// Runs after every button, including unknown ids.
			dismissProgress();
		}

	};

	public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored until a map is loaded.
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

	public CursorChangeListener cursorChangeListener = u -> setDialogText(u);

	public TaskManager.Listener taskListener = b -> onTaskEvent(b);

	public interface AnimationState {
		Thread getThread();

		float getBearing();

		float getAltitude();
	}

	private void openWaypointList(ArrayList<Waypoint> data) {
		setTask(null);
		// The overlay is treated as the route builder panel only when the flag is on and a dialog
		// is shown.
		if (BuildFlags.routeBuilderEnabled && dialogShown) {
			((AllTerrainRouteBuilderPanel) mapOverlay).showAddPoiDialog(filterNearest(data), this);
		} else {
			showWaypointList(filterNearest(data));
		}
	}

	private void onGpsModeOneClick(DialogInterface dialog, int which) {
		// switchMode returns false when the mode cannot be set, which is reported with a toast.
		if (!switchMode(1))
			showToastResIdAsync(R.string.error_gps_no_enabled);
	}

	private void findWaypoints(String query) {
		ArrayList list = waypointSearch.find(query);
		// The search runs on the calling thread. Only showing the result moves to the UI thread.
		runOnUiThread(() -> openWaypointList(list));
	}

	private void onGpsModeTwoClick(DialogInterface dialog, int which) {
		if (!switchMode(2))
			showToastResIdAsync(R.string.error_gps_no_enabled);
	}

	private void waitForTrackIdAndOpen(Track2 t) {
		// wait up to 5 seconds for the track to get a valid id
		long timeMillis = System.currentTimeMillis();
		// Polls every 100 ms for up to 5000 ms and stops early once the track has a non-negative
		// id or the activity is paused. Interruptions are swallowed, so the wait continues. The
		// calling thread sleeps for the whole wait.
		while (System.currentTimeMillis() - timeMillis < 5000L && t.dbId < 0L && !pausedOnOldApi) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
		Intent irc = new Intent(ActivityMap2.this, ActivityRutaCreation.class);
		irc.putExtra("track_id", t.dbId);
		// A negative id after the wait means the track never got one, so no creation screen is
		// opened.
		if (t.dbId >= 0L)
			startActivityForResult(irc, 18);
	}

	private void onGpsModeZeroClick(DialogInterface dialog, int which) {
		if (!switchMode(0))
			showToastResIdAsync(R.string.error_gps_no_enabled);
	}

	private void hideCenterMarker(boolean b) {
		// The parameter is not used. The image is hidden only when not busy.
		if (!busy) compassImage.setVisibility(View.INVISIBLE);
	}
}
