package com.obdera.oruxmaps.gl;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.ActionBarHelper;
import unnamed.CameraOrbitThread;
import unnamed.GpsLocationTracker;
import unnamed.HeightMapGlRenderer;
import unnamed.MapSource;
import unnamed.PreferenceProfiles;
import unnamed.Projection2;
import unnamed.TileSet;

/**
 * Shows a 3D height map of a map with OpenGL. One finger pans the view; two
 * fingers zoom, rotate and tilt the camera.
 */
public class ActivityHeightMap extends Activity implements MapTileLayer.TileLoadListener {
	/* OpenGL rendering surface. */
	public GLSurfaceView glView;

	/* source of the map tiles. */
	public TileSet tileProvider;

	/* modal dialog shown while the tiles load. */
	public ProgressDialog loadingDialog;

	/* OpenGL renderer. */
	public HeightMapGlRenderer renderer;

	/* moves the camera in answer to touch gestures. */
	public CameraOrbitThread cameraController;

	/**
	 * thread running the camera controller, started once the tiles are loaded.
	 */
	public Thread loadThread;

	/* the height map layer drawn by the renderer. */
	public MapTileLayer heightMapView;

	/* 0: no gesture, 1: one-finger drag, 2: two-finger gesture. */
	public int touchMode = 0;

	/*
	 * controls the panning of the map, by storing the last touch event X
	 * coordinate.
	 */
	public float touchX;

	/*
	 * controls the panning of the map, by storing the last touch event Y
	 * coordinate.
	 */
	public float touchY;

	/*
	 * midpoint of a two-finger touch; its vertical movement tilts the camera.
	 */
	public final PointF midPoint = new PointF();

	/*
	 * distance and angle between the two touch points at the last event, and
	 * the accumulated view rotation in radians.
	 */
	public float lastSpan, lastAngle, rotation;

	/**
	 * Dismisses a dialog if it is showing.
	 * 
	 * @param dialog
	 *            the dialog to dismis.
	 */
	public static void dismissDialog(Dialog dialog) {
		// dismiss can throw if the window is already gone; the error is logged and dropped.
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			Log.e("oruxmaps->", "error dismissing dialog");
		}
	}

	@Override
	public void onTilesLoaded() {
		// When the activity is closing, the camera thread is not started.
		if (!isFinishing()) {
			/* the tiles are loaded. dismiss the modal dialog. */
			dismissDialogOnUiThread(loadingDialog);
			/* start the camera controller thread. */
			loadThread = new Thread(cameraController);
			loadThread.start();
		}
	}

	/**
	 * Determines angle between first and second touch points.
	 * 
	 * @param event
	 *            the MotionEvent with at least two pointers.
	 * @return angle between contact points, expressed in radians.
	 */
	public final float angleBetween(MotionEvent event) {
		// Pointer 0 minus pointer 1. The event needs two pointers, or getX(1) throws.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.atan2(y, x);
	}

	/**
	 * Show a modal, indeterminate progress dialog with message text and
	 * feedback from the cancel button, if provided.
	 * 
	 * @param message
	 *            the message to display.
	 * @param cl
	 *            an object which implements OnCancelListener, which receives
	 *            events when the modal dialog is cancelled.
	 */
	public final void showLoadingDialog(String message,
			android.content.DialogInterface.OnCancelListener cl) {
		loadingDialog = new ProgressDialog(this) {
			/**
			 * Suppress search on loading dialog.
			 * 
			 * @return false.
			 */
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		loadingDialog.setMessage(message);
		loadingDialog.setIndeterminate(true);
		// With no listener, the back key cannot cancel the dialog.
		if (cl == null) {
			loadingDialog.setCancelable(false);
		} else {
			loadingDialog.setCancelable(true);
		}
		loadingDialog.setOnCancelListener(cl);
		// A touch outside never cancels it, even when it is cancelable.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	/**
	 * Function returns the midpoint of a MotionEvent composed of two fingertip
	 * press points.
	 * 
	 * @param point
	 *            receives the midpoint.
	 * @param event
	 *            positions computed from this MotionEvent.
	 */
	public final void computeMidPoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;

		point.set(x, y);
	}

	/**
	 * Handles the cancelling of the loading dialog: causes the activity to
	 * finish.
	 * 
	 * @param dialog
	 *            the cancelled dialog.
	 */
	private void onLoadingCancelled(DialogInterface dialog) {

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarHelper.lockOrientation(this);

		super.onCreate(savedInstanceState);

		// If the app is not initialised, finish before any dialog or GL work happens.
		if (Aplicacion.instance.getState() != Aplicacion.InitState.INICIADA) {
			finish();
			return;
		}

		/* instantiate the GLSurfaceView */
		glView = new GLSurfaceView(this);
		/*
		 * true requests a configuration with a depth buffer.
		 */
		glView.setEGLConfigChooser(true);
		/* show modal "loading" dialog. */
		showLoadingDialog(getString(R.string.proceso_largo),
				(android.content.DialogInterface.OnCancelListener) di -> onLoadingCancelled(di));

		SharedPreferences sharedPreferences = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

		/* texture size. */
		String texture_size = sharedPreferences.getString("texture_size", "512");
		// A stored value that is not a number makes parseInt throw.
		int tileSize = Integer.parseInt(texture_size);

		/*
		 * texture filter, either bilinear or nearest.
		 */
		String texture_filter = sharedPreferences.getString("texture_filter", "bilinear");

		/*
		 * complexity of the height mesh.
		 */
		String complex = sharedPreferences.getString("complex", "24");
		int resolution = Integer.parseInt(complex);

		/* the camera altitude when viewing the elevation model. */
		String value = sharedPreferences.getString("cam_alt_3d", "400");
		float cameraAltitude = Float.parseFloat(value);

		/*
		 * elevation scaling factor.
		 */
		String heightMulti = sharedPreferences.getString("height_multi", "0.4");
		float elevation = Float.parseFloat(heightMulti);

		/* read in intent data. */
		Intent intent = getIntent();
		// These defaults apply when the intent lacks the extras.
		float anchorX = intent.getFloatExtra("x", 768.0F);
		float anchorY = intent.getFloatExtra("y", 2304.0F);
		float mapTileSize = intent.getFloatExtra("tileSize", 512.0F);
		// compute scaling factor
		float escala = (float) Math.sqrt(intent.getFloatExtra("escala", 0.0F));
		boolean online = intent.getBooleanExtra("online", true);
		int selectedMap = intent.getIntExtra("indiceMapa", 0);
		String mapName = intent.getStringExtra("mapa");

		// An unknown map name finishes the activity.
		MapSource mapSource = online ? Aplicacion.instance.storageManager.findSource(mapName)
				: Aplicacion.instance.mapManager.findMapByName(mapName);
		if (mapSource == null) {
			dismissDialog(loadingDialog);
			finish();
			return;
		}

		/* instantiate tile provider. */
		tileProvider = new TileSet(mapSource, selectedMap);

		/*
		 * shader intensity grows with the elevation factor and shrinks with
		 * the map scale.
		 */
		float shaderIntensity = 2 * elevation / escala;

		/*
		 * number of map tiles fitting in 512 pixels, at least 1.
		 */
		int gridWidth = (int) (512.0F / mapTileSize);

		// A mapTileSize above 512 truncates to 0. It is clamped to 1 so that resolution /
		// gridWidth cannot divide by zero. For example, 256 gives 2, and a mesh of 24 becomes 12
		// per tile.
		if (gridWidth == 0) {
			gridWidth = 1;
		}

		/*
		 * tiles per side of the grid, at most 9.
		 */
		int gridSize = (int) Math.sqrt(tileProvider.getTileCount());
		// For example, 100 tiles give 10 per side, capped to 9.
		gridSize = Math.min(gridSize, 9);

		// The grid is square.
		int gridRows = gridSize;

		/*
		 * the texture size is never above the map tile size.
		 */
		tileSize = Math.min(tileSize, (int) mapTileSize);

		/* create the height map layer. */
		heightMapView = new MapTileLayer(this, tileProvider, gridSize,
				  gridRows, mapTileSize,
				  true, resolution / gridWidth, tileSize,
				  !(texture_filter.equals("nearest")) ? 1 : 0, shaderIntensity,
				  anchorX, anchorY);

		renderer = new HeightMapGlRenderer(this, heightMapView);
		// setEGLConfigChooser must be called before setRenderer, and setRenderer may be called
		// only once on a GLSurfaceView.
		glView.setRenderer(renderer);
		setContentView(glView);

		/*
		 * instantiate the camera position controller. Its thread is started
		 * when data load finishes (as determined by the onTilesLoaded
		 * callback).
		 */
		cameraController = new CameraOrbitThread(renderer, heightMapView, anchorX,
				anchorY, cameraAltitude);

		Projection2 projection = mapSource.layers[selectedMap].getProjection();

		// With no last fix, the layer keeps the anchor from the intent as its centre.
		Location location = GpsLocationTracker.getInstance().getLastKnownLocation(true);
		if (location != null) {
			int[] position = new int[2];
			// metersToPixels writes the pixel x and y into position.
			projection.metersToPixels(location.getLatitude(), location.getLongitude(), position);

			heightMapView.setCenter(position[0], position[1]);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Up to M, resources follow pause and resume. On later versions they follow start and
		// stop, since a visible activity can be paused in multi-window.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
			releaseResources();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
			acquireResources();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
			acquireResources();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
			releaseResources();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Before setup finishes, or after release, touches are ignored.
        if (cameraController == null)
            return false;

        // The mask strips the pointer index, so secondary pointer actions match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                cameraController.pauseView();
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture. A finger still down does not pan until a new
            // first touch.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                cameraController.resumeView();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = spanBetween(event);
                lastAngle = angleBetween(event);
                // If a second finger lands within 10 px, the mode stays as it was.
                if (lastSpan > 10.0f) {
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                    cameraController.pauseView();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // touchX and touchY hold the previous event's position; they are updated at
                    // the end of every event.
                    float dx = event.getX() - touchX;
                    float dy = event.getY() - touchY;
                    float cosTheta = (float) Math.cos(rotation);
                    float sinTheta = (float) Math.sin(rotation);
                    // The drag is turned by the accumulated rotation into map axes, then negated.
                    cameraController.pan(-(dx * cosTheta - dy * sinTheta),
                            -(dx * sinTheta + dy * cosTheta));
                } else if (touchMode == 2) {
                    /*
                     * compute magnitude between the spans of the
                     * multi-touch points (larger span will result in a
                     * greater magnitude).
                     */
                    if (event.getPointerCount() >= 2) {
                        float span = spanBetween(event);

                        if (span > 10.0f) {
                            float angle = angleBetween(event);

                            float y = midPoint.y;
                            computeMidPoint(midPoint, event);
                            // y is the old midpoint minus the new one. Moving up 40 px tilts by
                            // 40*0.0025 = 0.1.
                            y -= midPoint.y;

                            // The twist is halved and its sign flipped.
                            float rotateAngle = (angle - lastAngle) * -0.5f;

                            cameraController.rotateElevation(y * 0.0025f);
                            cameraController.rotateAzimuth(rotateAngle);
                            cameraController.zoom(span - lastSpan);

                            rotation += rotateAngle;
                            // Keeps rotation within 0 to 2π; 6.2831855 is 2π as a float.
                            if (rotation > 6.2831855F) {
                                rotation -= 6.2831855F;
                            } else if (rotation < 0.0F) {
                                rotation += 6.2831855F;
                            }

                            lastSpan = span;
                            lastAngle = angle;
                        }
                    }
                }

                break;
        }

        // Stored after every event, including down, so the first move is measured from the touch
        // point.
        touchX = event.getX();
        touchY = event.getY();

        return true;
	}

	/**
	 * Counterpart of releaseResources. Each step is skipped if release already nulled its field.
	 */
	public final void acquireResources() {
		Aplicacion.instance.services.acquire();

		/*
		 * acquire the GLSurfaceView, which will enter its RUNNING state and
		 * start the OpenGL thread.
		 */
		if (glView != null)
			glView.onResume();

		/*
		 * resume the camera controller.
		 */
		if (cameraController != null)
			cameraController.unpause();
	}

	/**
	 * Shut down the GLSurfaceView and the camera controller, then finish.
	 */
	public final void releaseResources() {
		// Every component is released and its field nulled, then the activity finishes. It is not
		// reused after a pause or stop.
		if (glView != null) {
			/*
			 * tell the GLSurfaceView that the application is inactive.
			 */
			glView.onPause();
		}

		glView = null;

		/* stop the camera movement thread. */
		if (cameraController != null) {
			cameraController.stop();

		}

		cameraController = null;

		if (heightMapView != null) {

			heightMapView.release();
		}
		heightMapView = null;
		if (tileProvider != null) {
			tileProvider.close();
		}
		tileProvider = null;
		renderer = null;
		loadThread = null;

		// Services are released only while the app is in the INICIADA state.
		if (Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA) {
			Aplicacion.instance.services.release();
		}

		dismissDialog(loadingDialog);
		finish();
	}

	/**
	 * Computes the distance between the two touch points.
	 * 
	 * @param event
	 *            the MotionEvent with at least two pointers.
	 * @return span between contact points.
	 */
	public final float spanBetween(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Dismisses a modal dialog on the UI thread.
	 * 
	 * @param dialog
	 *            the Dialog to dismiss.
	 */
	public final void dismissDialogOnUiThread(final Dialog dialog) {
		// Posts the dismiss to the UI thread, so it can be called from any thread.
		runOnUiThread(() -> dismissDialog(dialog));
	}
}
