/*
 * Base activity for a map screen: onCreate builds a MapController over the MosaicView2, lets the
 * subclass hooks set it up, then shows the map the subclass returns from getCurrentMap. Touches on
 * the view pass through onTouchEvent, which feeds a gesture detector for taps and runs a small
 * state machine (NONE, PAN, PINCH, PINCH_ZOOM) that pans and zooms the controller. When the
 * controller holds an OfflineMapSource, syncMapSource opens a LifecycleHelper provider for its
 * path and the start, stop, pause, resume, destroy, low-memory and save-state callbacks are passed
 * on to it; any other source unbinds the provider. ZoomAnimator reports back only through handler
 * messages, which onHandleMessage drops while pausedOnOldApi is set or the controller is missing.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MosaicView2;

import unnamed.BitmapDecoder;
import unnamed.BackgroundTask;
import unnamed.FlagElement;
import unnamed.LifecycleHelper;
import unnamed.MapController;
import unnamed.MapParams;
import unnamed.MapProviderFactory;
import unnamed.MapSource;
import unnamed.OfflineMapSource;
import unnamed.OverlayHandle;
import unnamed.RenderDoneEvent;
import unnamed.RenderDoneListener;

public abstract class ActivityAbstractMap extends MiSherlockFragmentActivity {
	// mensajes del handler de la actividad
	private static final int MSG_ZOOM_IN_DONE = 21;
	private static final int MSG_SET_ZOOM = 22;
	private static final int MSG_ZOOM_OUT_DONE = 23;
	private static final int MSG_PAUSE_VIEW = 24;
	private static final int MSG_SCROLL = 25;
	private static final int MSG_RESUME_VIEW = 26;
	private static final int MSG_ANIMATE_ZOOM = 27;

	public MosaicView2 mapView;
	/**
	 * Controlador del mapa.
	 */
	public MapController mapController;
	/**
	 * Subtracted from raw touch coordinates before they reach the tap, long-press, touch-down and
	 * scroll hooks.
	 */
	public int offsetX, offsetY;

	// El touch del mosaicview
	public float lastTouchX, lastTouchY, pinchDistance;

	// touchMode. Keep track of the touch state
	private static final int NONE = 0;
	private static final int PAN = 1;
	private static final int PINCH = 2;
	public int touchMode = NONE;
	/**
	 * Midpoint x, midpoint y and finger distance, refilled in place by computePinchState.
	 */
	public float[] pinchPoints = { 0, 0, 0 };
	
	/**
	 * Set by updateMapSize; mapEventListener ignores events while mapWidth is still 0.
	 */
	public int mapWidth, mapHeight;
	public LifecycleHelper mapProvider;
	/**
	 * Path the provider was last opened with; syncMapSource compares against it so the same map is
	 * not reopened, and unbindMapProvider clears it.
	 */
	public String currentMapName;
	public Handler handler;

	public boolean touchEnabled = true;

	public abstract void initMapController();

	public abstract int getLayoutId();

	public abstract MapSource getCurrentMap();

	public abstract void loadMapLayers();

	/**
	 * Reached from size changes; skipped while pausedOnOldApi, otherwise the size is reread before
	 * the layers are reloaded so they use the new dimensions.
	 */
	private void relayoutMap() {
		if (pausedOnOldApi) {
			return;
		}
		updateMapSize();
		loadMapLayers();
	}
	
	/**
	 * Hook for subclasses; the default lets every drag pan the map.
	 */
	public boolean canScrollMap(float x, float y, float dx, float dy, int pointerCount) {
		return true;
	}

	/**
	 * When detach reports true the view switches back to setOruxMap(true); the name is cleared
	 * either way so the next syncMapSource opens the map again.
	 */
	public final void unbindMapProvider() {
		if ((mapProvider != null) && (mapProvider.detach(mapController))) {
			mapView.setOruxMap(true);
		}  
		currentMapName = null;
	}

	public final void refreshMap() {
		mapController.updateView();
		if (mapProvider != null) {
			mapProvider.onRefresh();
		}
	}

	public boolean onMapDoubleTap(float x, float y) {
		return false;
	}

	public void onMapLongPress(float x, float y) {
	}
	public boolean onMapSingleTap(float x, float y) {
		return false;
	}
	public boolean onMapTouchDown(float x, float y) {
		return true;
	}
	public void onMapTouchUp() {
	}
	public boolean canPinchZoom() {
		return true;
	}

	/**
	 * Starts at the middle layer, for example index 2 of 5 layers or index 2 of 4; a null map just
	 * hides the view.
	 */
	public void showSelectedMap() {
		MapSource currentMap = getCurrentMap();

		if (currentMap != null) {
			mapView.setVisibility(View.VISIBLE);
			int ndx = currentMap.layers.length / 2;
			mapController.switchMap(currentMap, ndx, 1, false, false, null);
			syncMapSource();
		} else {
			mapView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * An existing provider is reused unless the factory says the name needs a new one, in which
	 * case the old one is detached first.
	 */
	public final void openMapByName(String mapName) {
		mapView.setOruxMap( false );

		currentMapName = mapName;

		if (mapProvider != null) {
			if (MapProviderFactory.needsNewProvider(mapName, mapProvider)) {
				mapProvider.detach(this.mapController);
				mapProvider = MapProviderFactory.create(mapName);
			}
		} else {
			mapProvider = MapProviderFactory.create(mapName);
		}
		mapProvider.open(this, mapController, mapName, pausedOnOldApi);
	}

	public final void scrollMap(float dx, float dy) {
		if (mapController == null) {
			return;
		}
		this.mapController.panBy(dx, dy, false);
	}
	/**
	 * Request code 3 is matched in onActivityResult; "online" is true when the current map is a
	 * MapParams.
	 */
	public void openMapSelector() {
		if (!this.mapController.hasMap()) {
			return;
		}
		boolean online = (this.mapController.getCurrentMap() instanceof MapParams);
		Intent intent = new Intent(this, ActivityMapSelector.class);
		intent.putExtra("online", online);
		this.startActivityForResult(intent, 3);
	}
	public final void updateMapSize() {
		mapWidth = mapView.getWidth();
		mapHeight = mapView.getHeight();
		mapController.setViewTop(0.5f);
	}

	/**
	 * Only result code 99 is acted on: a name extra loads an online map, otherwise a map ID is
	 * used; a failed load falls back to the default map, and a missing ID (-1) keeps the current
	 * map but still resyncs the provider.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 3:
			if ((data != null) && (resultCode == 99)) {
				String mapName = data.getStringExtra("mapaName");
				if (mapName != null) {
					if (!this.mapController.loadOnlineMap(mapName, -1,  this.mapController.getLocation())) {
						this.mapController.loadDefaultMap();
					}
				} else {
					long mapID = data.getLongExtra("mapaId", -1);
					if ((mapID > -1) && (!this.mapController.loadMapById(mapID))) {
						this.mapController.loadDefaultMap();
					}
				}
				syncMapSource();
			}

			break;
		}
	}
	/**
	 * Needs two pointers. Fingers at (100,200) and (400,600) give midpoint (250,400) and distance
	 * sqrt(300²+400²) = 500.
	 */
	public final float[] computePinchState(MotionEvent event) {
		// compute zoom level and midpoint of pinch
		float xx = event.getX(0) - event.getX(1);
		float yy = event.getY(0) - event.getY(1);
		pinchPoints[0] = (event.getX(0) + event.getX(1)) / 2;
		pinchPoints[1] = (event.getY(0) + event.getY(1)) / 2;
		pinchPoints[2] = (float) Math.sqrt(xx * xx + yy * yy);
		return pinchPoints;
	}

	/**
	 * Posted by background work; dropped while paused or before the controller exists.
	 */
	@Override
	public void onHandleMessage(Message message, MiSherlockFragmentActivity activity) {
		if (pausedOnOldApi || mapController == null) {
			return;
		}
		switch (message.what) {
		case MSG_ZOOM_IN_DONE:
			mapController.autoZoomLoad();
			mapView.setFiltering(true);
			refreshMap();
			break;
		case MSG_SET_ZOOM:
			// arg1 of 1 marks the final animation step.
			mapController.setZoom((Float) message.obj, message.arg1 == 1);
			break;
		case MSG_ZOOM_OUT_DONE:
			mapView.setFiltering(true);
			refreshMap();
			break;
		case MSG_PAUSE_VIEW:
			mapView.setFiltering(false);
			mapController.pauseView();
			break;
		case MSG_SCROLL:
			Point point = (Point) message.obj;
			scrollMap(point.x, point.y);
			break;
		case MSG_RESUME_VIEW:
			mapView.setFiltering(true);
			mapController.resumeView();
			break;
		// Resumes the view to read the zoom and its next step, then turns filtering off while the
		// animator runs; the DONE message turns it back on.
		case MSG_ANIMATE_ZOOM:
			mapView.setFiltering(true);
			mapController.resumeView();
			float startScale = mapController.getZoom();
			float endScale = mapController.nextZoomStep(startScale);
			mapView.setFiltering(false);
			ZoomAnimator animator = new ZoomAnimator(handler, startScale, endScale, true);
			app.getExecutor().submit(animator);
			break;
		default:
			break;
		}
	}

	/**
	 * If finishIfNotStarted returns true, mapView and mapController stay null, which is why
	 * several methods check the controller for null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutId());

		if (finishIfNotStarted()) {
			return;
		}

		mapView = (MosaicView2)findViewById(R.id.mapaview);
		mapView.setOnTouchListener((v,e) -> this.onMapTouch(v, e)); 
		// The "cuadrado" extra defaults to true and makes the view a square as wide as the screen.
		if (this.getIntent().getBooleanExtra("cuadrado", true)) {
			int width = getResources().getDisplayMetrics().widthPixels;
			FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) mapView.getLayoutParams();
			par.height = width;
			par.width = width;
			mapView.setLayoutParams(par);
		}
		// The controller must exist before initMapController and showSelectedMap use it.
		mapController = new MapController(mapView, false);
		mapController.disableAutoLoad();
		
		mapView.setOnChangeSizeListener(() -> this.onMapSizeChanged());
		initMapController();
		handler = new ActivityHandler(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		showSelectedMap();
	}
	@Override
	public void onDestroy() {
		if (mapController != null) {
			mapController.suspendMap();
		}
		if (mapProvider != null) {
			mapProvider.onDestroy();
		}
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapProvider != null) {
			mapProvider.onLowMemory();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mapProvider != null) {
			mapProvider.onPause();
		}
		// Listeners are registered only between onResume and onPause.
		app.initNotifier.unregister(RenderDoneEvent.TYPE, mapLayerListener);
		app.initNotifier.unregister(FlagElement.KEY, mapEventListener);
	}
	public final OverlayHandle mapEventListener = new OverlayHandle() {
		@Override
		public void onEvent(FlagElement event) {
			// Resyncs the provider only once the view has a width, a map is loaded and the event
			// is enabled.
			if (ActivityAbstractMap.this.mapWidth > 0 
					&& mapController.hasMap() 
					&& event.enabled) {
				onMapChanged(ActivityAbstractMap.this);
			}
		}
	};
	
	public final RenderDoneListener mapLayerListener = new RenderDoneListener() {
		@Override
		public void onRenderDone(RenderDoneEvent event) {
			if (mapController != null) {
				onMapLayerChanged(ActivityAbstractMap.this);
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		if (mapProvider != null) {
			mapProvider.onResume();
		}
		app.initNotifier.register(RenderDoneEvent.TYPE, mapLayerListener);
		app.initNotifier.register(FlagElement.KEY, mapEventListener);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapProvider != null) {
			mapProvider.onSaveInstanceState(outState);
		}

	}
	@Override
	public void onStart() {
		super.onStart();
		if (mapProvider != null) {
			mapProvider.onStart();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		if (mapProvider != null) {
			mapProvider.onStop();
		}
	}
	/**
	 * Every event is consumed. The gesture detector sees each event first, so taps are reported
	 * alongside panning.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (mapController == null || (!mapController.hasMap())) {
			return true;
		}
		if (!touchEnabled) {
			return true;
		}
		// calculo de los movimientos, pinch, etc.
		float x, y;

		gestureDetector.onTouchEvent(motionEvent);

		// ACTION_MASK strips the pointer index so second-finger events match POINTER_DOWN and
		// POINTER_UP.
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			x = motionEvent.getX();
			y = motionEvent.getY();
			touchMode = PAN;
			lastTouchX = x;
			lastTouchY = y;
			// A true result from the hook pauses the view for the drag; ACTION_UP resumes it.
			if (this.onMapTouchDown(x - offsetX, y - offsetY)) {
				mapController.pauseView();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// PINCH_ZOOM means at least one zoom step was applied, so tiles for the new zoom are
			// loaded.
			if (touchMode == PINCH_ZOOM) {
				mapController.autoZoomLoad();
			}
			this.onMapTouchUp();
			touchMode = NONE;
			mapController.resumeView();
			mapView.setFiltering(true);
			refreshMap();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!canPinchZoom()) {
				break;
			}
			pinchPoints = computePinchState(motionEvent);
			lastTouchX = pinchPoints[0];
			lastTouchY = pinchPoints[1];

			pinchDistance = pinchPoints[2];
			// Fingers 10 pixels apart or closer do not start a pinch; the mode stays PAN from
			// ACTION_DOWN.
			if (pinchDistance > 10f) {
				touchMode = PINCH;
			}
			mapView.setFiltering(false);
			break;
		case MotionEvent.ACTION_MOVE:
			x = motionEvent.getX();
			y = motionEvent.getY();

			if (touchMode == PAN) {
				float dx = x - lastTouchX;
				float dy = y - lastTouchY;
				if (this.canScrollMap(x - offsetX, y - offsetY, dx, dy, motionEvent.getPointerCount())) {
					scrollMap(-dx, -dy);
				}
				lastTouchX = x;
				lastTouchY = y;
			} else if (touchMode == PINCH || touchMode == PINCH_ZOOM) {
				if (motionEvent.getPointerCount() > 1) {
					pinchPoints = computePinchState(motionEvent);
					// From 500 to 580 pixels the ratio is 1.16, above 1.12, so the map zooms by
					// 1.16, 580 becomes the new base and the mode turns to PINCH_ZOOM; from then
					// on every move zooms. Between 0.9 and 1.12 in PINCH mode only the midpoint
					// pans.
					float ratio = pinchPoints[2] / pinchDistance;

					if (pinchPoints[2] > 10f) {
						if (touchMode == PINCH_ZOOM || ratio > 1.12f || ratio < 0.9f) {
							mapController.zoomByFactor(pinchPoints[2]/pinchDistance);
							pinchDistance = pinchPoints[2];
							touchMode = PINCH_ZOOM;
						}
						
						scrollMap(-(pinchPoints[0] - lastTouchX),-(pinchPoints[1] - lastTouchY));

						lastTouchX = pinchPoints[0];
						lastTouchY = pinchPoints[1];	
					}
					
				} else {
					// Only one finger left: the pinch ends with a neutral zoom factor and the view
					// is resumed and redrawn.
					touchMode = NONE;
					mapController.zoomByFactor(1f);
					mapController.resumeView();
					mapView.setFiltering(true);
					refreshMap();
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Its value differs from NONE, PAN and PINCH so the modes stay distinct.
	 */
	private static final int PINCH_ZOOM = 4;

	/**
	 * Posts 12 zoom steps 25 ms apart; from 2.0 to 3.0 each step adds about 0.083. A pause or
	 * cancel stops the steps early, but the DONE message is still sent, and an interrupted sleep
	 * is ignored.
	 */
	public class ZoomAnimator extends BackgroundTask {
		public final float startScale;
		public final float endScale;
		public final boolean zoomIn;
		public Handler handler;
		public ZoomAnimator(Handler handler, float startScale, float endScale, boolean zoomIn) {
			super();
			this.startScale = startScale;
			this.endScale = endScale;
			this.zoomIn = zoomIn;
			this.handler = handler;
		}
		
		
		@Override
		public void run() {
			int steps = 12;
			float increaseIn = (endScale - startScale) / steps;
			
			for (int i = 1; i <= steps; i++) {
				Message m = handler.obtainMessage(MSG_SET_ZOOM);
				m.obj = startScale + i * increaseIn;
				if (i == steps) {
					m.arg1 = 1;
				}
				m.sendToTarget();
			
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
				}
				if (pausedOnOldApi || cancelled) {
					break;
				}
			}
			
			if (zoomIn) {
				handler.sendEmptyMessage(MSG_ZOOM_IN_DONE);
			} else {
				handler.sendEmptyMessage(MSG_ZOOM_OUT_DONE);
			}
		}
		
	}
	/**
	 * When the UI is hidden, cached tiles and decoded bitmaps are released.
	 */
	@Override
	public void onTrimMemory(int level) {
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			if (mapController != null) mapController.view.clearTiles();
			BitmapDecoder.clearCache();
		}
		super.onTrimMemory(level);
	}
	private void onMapSizeChanged() {
		
		// The relayout is run through runOnUiThread.
		runOnUiThread(() -> this.relayoutMap());
	}
	public static void onMapChanged(final ActivityAbstractMap activity) {
		activity.syncMapSource();
	}
	public static void onMapLayerChanged(final ActivityAbstractMap activity) {
		activity.refreshMap();
	}
	/**
	 * An offline source opens its provider only when the path differs from currentMapName; any
	 * other source unbinds the provider.
	 */
	public final void syncMapSource() {
		MapSource source = mapController.getCurrentMap();
		if (source instanceof OfflineMapSource) {
			String path = source.getPath();
			if (path != null && !path.equals(currentMapName)) {
				openMapByName(path);
			}
		} else {
			unbindMapProvider();
		}
	}
	private boolean onMapTouch(View v, MotionEvent evt) {
		return this.onTouchEvent(evt);
	}
	/**
	 * Tap coordinates are shifted by the offsets before reaching the subclass hooks.
	 */
	public final GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(final MotionEvent motionEvent) {
					return ActivityAbstractMap.this.onMapDoubleTap(motionEvent.getX() - offsetX, motionEvent.getY() - offsetY);
				}

				@Override
				public void onLongPress(final MotionEvent motionEvent) {
					ActivityAbstractMap.this.onMapLongPress(motionEvent.getX() - offsetX, motionEvent.getY() - offsetY);
				}

				@Override
				public boolean onSingleTapUp(final MotionEvent motionEvent) {
					return ActivityAbstractMap.this.onMapSingleTap(motionEvent.getX() - offsetX, motionEvent.getY() - offsetY);
				}
			});
}
