/*
 * Keeps the set of AIS targets and draws them as ship icons on the map. start registers the AIS
 * listener, sets the preference flag, saves state and starts a two-minute poll timer. stop undoes
 * all of that and clears the targets. Targets live in a SparseArray that other classes reach
 * through static accessors. setLayer reprojects each target into map pixels through the shared
 * screenXY buffer, and draw renders the targets on layer 2 only. In auto mode, pause and resume
 * also stop and restart the alarm and the timer.
 */
package com.obdera.oruxmaps.servicios;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.List;
import java.util.Timer;

import unnamed.AisAlarm;
import unnamed.AisEventListener;
import unnamed.AisPollTask;
import unnamed.AisServiceListener;
import unnamed.AisTarget;
import unnamed.AbstractLogger;
import unnamed.MapProjection;
import unnamed.MapSource;
import unnamed.Prioritized;
import unnamed.ServiceEvent;
import unnamed.LoggerConstants;

public class AISServicio extends AbstractLogger implements Prioritized {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AISServicio instance=null;
	/**
	 * Gates draw. start and onResume set it, stop and onPause clear it.
	 */
	private boolean active;
	private MapSource currentMap;
	private int currentLayer;
	private Timer timer;
	private MapProjection projection;
	private final AisEventListener aisListener;

	private int status ;
	/**
	 * Taken from start's first argument. It decides whether AisAlarm runs and whether pause and
	 * resume touch the timer.
	 */
	private boolean autoMode;

	@Override
	public int compareTo(Object other) {
		return comparePriority((Prioritized) other);
	}

	private int bitmapHalfWidth, bitmapHalfHeight;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float zoomLevel=1;
	/**
	 * Scratch buffer that projection.toPixels writes into. It is also handed out by getScreenXY.
	 */
	private int[] screenXY = {0,0};
	/**
	 * Field initializers run before the constructor body, so the bitmap is decoded by the time its
	 * half sizes are computed.
	 */
	private Bitmap shipBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.ship2);
	private SparseArray targets = new SparseArray();
	private AISServicio(){
		aisListener = new AisServiceListener(this);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// The half sizes are used as negative offsets, so each icon is centred on its target's
		// position.
		bitmapHalfWidth = shipBitmap.getWidth()/2;
		bitmapHalfHeight = shipBitmap.getHeight()/2;
	}

	public static MapProjection getProjection(AISServicio servicio) {
		return servicio.projection;
	}

	public static int[] getScreenXY(AISServicio servicio) {
		return servicio.screenXY;
	}

	public static SparseArray getTargets(AISServicio servicio) {
		return servicio.targets;
	}

	public static void stopTimer(AISServicio servicio) {
		servicio.cancelTimer();
	}
	
	public static AbstractLogger getInstance(){    	
		if (instance==null) 
			instance= new AISServicio();    		
		return instance;    	
	}

	@Override
	public void start(Object...objeto) {
		super.start(objeto);
		status = 1;
		app.initNotifier.register(ServiceEvent.AIS, aisListener);
		if (objeto!=null&&objeto.length>0) {
			// objeto[0] must be a Boolean. With no arguments, autoMode falls back to false.
			autoMode = (boolean) (Boolean) objeto[0];
			if(autoMode) AisAlarm.getInstance().start();
		} else {
			autoMode=false;
		}
		app.prefs.aisEnabled = true;
		saveState();
		startTimer();
		active = true;
	}

	@Override
	public void stop() {
		super.stop();
		status = 0;
		app.initNotifier.unregister(ServiceEvent.AIS, aisListener);
		app.prefs.aisEnabled = false;
		saveState();
		cancelTimer();
		if(autoMode) AisAlarm.getInstance().stop();
		targets.clear();
		active = false;
	}
	public int comparePriority(Prioritized other) {
		// Returns 2200 minus the other's priority. For example, against 1000 it returns 1200, and
		// against an equal priority it returns 0.
		return 2200-other.getPriority();
	}
	@Override
	public void onPause() {
		// Without auto mode, pausing leaves the poll timer running and only hides the drawing.
		state = LoggerConstants.State.PAUSED;
		active = false;
		if(autoMode) {
			AisAlarm.getInstance().stop();
			cancelTimer();
		}
		saveState();
	}
	@Override
	public void onResume() {
		state = LoggerConstants.State.STARTED;
		if(autoMode) {
			AisAlarm.getInstance().start();
			startTimer();
		}
		active = true;
	}
	@Override
	public void onDestroy() {
	}
	@Override
	public void updateStyle() {
		paint.setColor(app.prefs.labelColor);
		paint.setTextSize(app.prefs.labelTextSize);
	}
	@Override
	public void restoreState(boolean coger) {
		// true discards the stored bundle, and false reloads it.
		if (coger) {
			stateStore.remove("ESTADO_AisServicio");
		} else {
			Bundle estado = stateStore.load("ESTADO_AisServicio");
			if (estado==null) return;
			boolean activo = estado.getBoolean("activo",false);
			if (activo) {
				// A restored service starts with its stored mode and is paused at once, so it
				// stays hidden until onResume.
				start(estado.getBoolean("auto"));
				onPause();
			}
		}
	}
	@Override
	public void saveState() {
		if (this.state == LoggerConstants.State.CREATED) {
			stateStore.remove("ESTADO_AisServicio");
		} else {
			Bundle estado = new Bundle();
			// This branch runs only when the state is not CREATED, so activo is always written as
			// true.
			estado.putBoolean("activo", this.state!=LoggerConstants.State.CREATED);
			estado.putBoolean("auto", autoMode);
			stateStore.save(estado,"ESTADO_AisServicio");
		}
	}

	@Override
	public List collectTargets(List lista, int mapX, int mapY, float radiusPixels)
	{
		int count = targets.size();
		for(int i=0; i<count; i++) {
			final AisTarget mob = (AisTarget) targets.valueAt(i);
			if (mob.isNear(mapX, mapY, radiusPixels)) 
				lista.add(mob);			
		}
		return lista;
	}

	@Override
	public void draw(Canvas canvas, int layer, float xMapa,
			float yMapa, float widthMapa, float heightMapa, float rotacion) {
		if(!active) return;
		switch(layer){
		// Only layer 2 draws anything.
		case 2:
			canvas.save();
			canvas.scale(1/zoomLevel, 1/zoomLevel);
			for(int i=0, n=targets.size(); i<n; i++) {
				AisTarget mob = (AisTarget) targets.valueAt(i);
				canvas.save(); 
				// Multiplying by zoomLevel cancels the 1/zoomLevel scale for positions. At zoom 2,
				// an offset of 10 is translated by 20 in the scaled canvas and lands 10 units
				// away, while the icon and label come out at half size.
				canvas.translate((mob.screenX-xMapa)*zoomLevel, (mob.screenY-yMapa)*zoomLevel);
				canvas.rotate(mob.report.getCourse()+rotacion);
				canvas.drawBitmap(shipBitmap, -bitmapHalfWidth, -bitmapHalfHeight, null);
				if (mob.name!=null){
					// Undoing the course leaves only the map rotation, so the label follows the
					// map but does not turn with the ship's heading.
					canvas.rotate(-mob.report.getCourse());
					canvas.drawText(mob.name, -bitmapHalfHeight, bitmapHalfHeight , paint);
				}
				canvas.restore();
			}
			canvas.restore();
			break;
		}
	}
	@Override
	public void setNivelZoom(float zoom) {
		zoomLevel = zoom;	
	}
	@Override
	public void setLayer(MapSource nuevoMapa, int nuevaCapa) {
		// A new map is accepted only if the chosen layer has a projection. Otherwise the previous
		// map and layer stay in use.
		if (nuevoMapa!=null&&nuevoMapa.layers[nuevaCapa].getProjection()!=null){
			currentMap = nuevoMapa;
			currentLayer = nuevaCapa;
		}
		if (currentMap!=null&&currentMap.layers[currentLayer].getProjection()!=null){
			projection = currentMap.layers[currentLayer].getProjection();
			int count = targets.size();
			// Every target gets new pixel coordinates for the current projection, written through
			// the shared screenXY buffer.
			for(int i=0; i<count; i++) {
				AisTarget mob = (AisTarget) targets.valueAt(i);
				projection.toPixels(mob.longitude, mob.latitude, screenXY);
				mob.screenX = screenXY[0];
				mob.screenY = screenXY[1];
			}
		}
	}
	@Override
	public void setXYMapa(Location loc, int[] result) {
	}

	@Override
	public int getPriority() {
		return 2200;
	}
	
	// Periodic poll timer
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		// The field is nulled because a cancelled Timer cannot schedule again, so startTimer
		// always needs a fresh one.
		timer = null;
	}

	private void startTimer() {
		cancelTimer();

		timer = new Timer();
		final AisPollTask task = new AisPollTask(this);
		// The first poll comes after 120000 ms (two minutes) and then repeats every two minutes.
		timer.schedule(task, 120000L, 120000L);
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.AIS;
	}
}
