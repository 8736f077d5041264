/*
 * Base class for live tracking layers. Subclasses supply prepareTracking, beginTracking and
 * endTracking, while this class drives them from the lifecycle. Starting creates a HandlerThread
 * with a LiveTrackingHandler and posts message 0 after intervalMs; stopping quits that thread and
 * clears the position. attachMap projects the current LivePosition to pixels, and pass 2 of draw
 * shows a status bitmap there while running. Static accessors let other classes read the
 * projection, running flag and handler, and set the current position and last point.
 */
package com.obdera.oruxmaps.servicios;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;

import com.obdera.oruxmaps.R;

import unnamed.MapProjection;
import unnamed.MapSource;
import unnamed.Prioritized;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.LivePosition;
import unnamed.TrackPoint;
import unnamed.LiveTrackingHandler;
import unnamed.LiveTrackingSender;

public abstract class SimpleLiveTrackingService extends AbstractLogger implements Prioritized{
	public LiveTrackingSender uploader;
	private boolean running;
	public TrackLogger trackLogger;
	/**
	 * Delay in milliseconds before the first message is sent; 60000 is one minute.
	 */
	public long intervalMs;
	private LivePosition currentTrack;
	private Bitmap statusBitmap;
	private float zoomLevel = 1;
	private MapProjection mapLayer;
	private HandlerThread workerThread;
	private Handler workerHandler;
	private boolean active;
	private TrackPoint lastPoint;
	private int offsetX;
	private int offsetY;
	protected String trackId;

	
	protected SimpleLiveTrackingService() {
		trackLogger=(TrackLogger) TrackLogger.getInstance();
		intervalMs = 60000;
		statusBitmap = BitmapFactory.decodeResource(application.getResources(), R.drawable.status_envio_track);
		// Half the bitmap width is used for both offsets, so a 32 px bitmap is drawn 16 px up and
		// left of the point.
		offsetX = statusBitmap.getWidth() / 2;
		offsetY = offsetX;
		loadPersistPreference();
	}

	@Override
	public void onPause() {
		active = false;
		state = LoggerConstants.State.PAUSED;
		saveState();
		// When running in the background, sending goes on while paused; only the icon is hidden.
		if (!application.settings.runInBackground)
			stopTracking();
		
	}

	@Override
	public void onResume() {
		// Tracking restarts only if onPause stopped it.
		if (state == LoggerConstants.State.PAUSED && !application.settings.runInBackground)
			startTracking();
		active = true;
		state = LoggerConstants.State.STARTED;
	}

	@Override
	public void start(Object... params) {
		super.start(params);
		startTracking();
		saveState();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTracking();
		saveState();
	}

	@Override
	public void draw(Canvas canvas, int pase, float mapCorX, float mapCorY, float screenCorX, float screenCorY, float rotacion) {
		// Nothing is drawn before the first start or while inactive.
		if (state == LoggerConstants.State.CREATED || !active)
			return;
		switch (pase) {
		case 2:
			if (running && currentTrack != null) {
				canvas.save();
				canvas.scale(1/zoomLevel,1/zoomLevel);
				// As in the overlay, the zoom in the translate cancels the 1/zoom scale, so the
				// net shift is screenX - mapCorX.
				canvas.translate(zoomLevel*(currentTrack.screenX - mapCorX), zoomLevel*(currentTrack.screenY - mapCorY));
				canvas.rotate(rotacion);
				canvas.drawBitmap(statusBitmap, -offsetX, -offsetY, null);
				canvas.restore();
			}
			break;
		}
	}

	protected abstract void prepareTracking();
	
	protected abstract void beginTracking();
	
	protected abstract void endTracking();
	
	

	public static boolean isAvailable(){
		return true;
	}
	
	@Override
	public void setNivelZoom(float nivelZoom) {
		zoomLevel = nivelZoom;
	}

	@Override
	public void attachMap(MapSource mapSource, int layerIndex) {
		// The projection is stored even when there is no position yet, so getMapLayer can return
		// it.
		if (state == LoggerConstants.State.CREATED) return;
		if (mapSource == null)
			return;
		int[] xy = new int[2];
		mapLayer = mapSource.layers[layerIndex].getProjection();
		if (mapLayer == null || currentTrack == null)
			return;
		mapLayer.toPixels(currentTrack.longitude, currentTrack.latitude, xy);
		currentTrack.screenX = xy[0];
		currentTrack.screenY = xy[1];
	}
	

	public static MapProjection getMapLayer(SimpleLiveTrackingService servicio) {
		return servicio.mapLayer;
	}
	public static boolean isRunning(SimpleLiveTrackingService servicio) {
		return servicio.running;
	}

	public static void setCurrentTrack(SimpleLiveTrackingService servicio,
			LivePosition currentTrack) {
		servicio.currentTrack = currentTrack;
	}


	public static TrackPoint getLastPoint(SimpleLiveTrackingService servicio) {
		return servicio.lastPoint;
	}

	public static void setLastPoint(SimpleLiveTrackingService servicio, TrackPoint lastPoint) {
		servicio.lastPoint = lastPoint;
	}
	

	private void startTracking() {
		running = true;
		active = true;
		prepareTracking();
		// Any earlier looper is quit first; exceptions from that and from clearing old messages
		// are ignored.
		if (workerThread != null) {
			try {
				workerThread.getLooper().quit();
			} catch (Exception e2) {}
		}
		workerThread = new HandlerThread(
				"recolocadorMapDownUrl3");
		workerThread.start();
		if (workerHandler != null) {
			try {
				workerHandler.removeMessages(0);
			} catch (Exception e2) {}
		}
		workerHandler = new LiveTrackingHandler(this, workerThread.getLooper());
		beginTracking();
		// The first message is sent only after beginTracking has run, delayed by one interval.
		workerHandler.sendEmptyMessageDelayed(0, intervalMs);
	}

	private void stopTracking() {
		running = false;
		active = false;
		// endTracking runs before the looper quits. The quit is wrapped because workerThread is
		// null if tracking never started.
		endTracking();
		try {
			workerThread.getLooper().quit();
		} catch (Exception e) {}
		workerThread = null;
		// Clearing the position stops draw from showing the icon, and the next start begins
		// without a last point.
		currentTrack = null;
		lastPoint = null;
	}

	

	public static Handler getWorkerHandler(SimpleLiveTrackingService servicio) {
		return servicio.workerHandler;
	}

}
