/*
 * Keeps a single shared map overlay of loaded routes. addTrack wraps each route in a KmlFolder,
 * putting its non-empty segments into SegmentPath objects grouped by segment name and its
 * waypoints grouped by their color string. attachMap then gives a copy of the folder list to a
 * ProjectionThread, which turns coordinates into pixels through projectMarkers and buildTrackPath.
 * draw paints segment paths in pass 1, cutting hole segments out of the segment before them, and
 * paints waypoint icons and names in pass 2; findItemsAt hit-tests the same waypoints. saveState
 * stores the route file paths when persistence is on, and restoreState reloads them and leaves the
 * layer paused.
 */
package com.obdera.oruxmaps.servicios;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.MapProjection;
import unnamed.MapSource;
import unnamed.Prioritized;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.KmlFolder;
import unnamed.KmlPoi;
import unnamed.KmlTrack;
import unnamed.MapPoint;
import unnamed.Waypoint3;
import unnamed.TrackPoint;
import unnamed.Route;
import unnamed.RouteSegment;
import unnamed.ProjectionThread;
import unnamed.SegmentPath;
import unnamed.PreferencesHelper;
import unnamed.CancellableThread;

public class OverlayLayerService extends AbstractLogger implements Prioritized {
	private final Aplicacion app;
	private MapSource mapView;
	/**
	 * Holds the Route objects in the order they were added, used for the duplicate check and for
	 * the saved file paths; overlayItems holds one KmlFolder per route in the same order.
	 */
	private ArrayList tracks = new ArrayList();
	private ArrayList overlayItems = new ArrayList();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
	/**
	 * Stroke widths are divided by this value, and the waypoint pass scales by its inverse.
	 */
	private float zoomLevel = 1;
	/**
	 * The projection thread currently running; attachMap cancels it before starting a new one.
	 */
	private CancellableThread updateTask;
	private static OverlayLayerService instance;
	private float density;
	
	private boolean drawEnabled;
	private int layerIndex;
	private boolean textEnabled;	
	private int markerOffset;
	private Bitmap pointBitmap;
	/**
	 * Cleared the first time quickReject throws. From then on, every visible segment is drawn
	 * without the off-screen test.
	 */
	private boolean isTextOnPathSupported = true;
	
		private OverlayLayerService() {
		this.app = Aplicacion.instance;
		density = app.settings.screenDensity;
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.LEFT);		
		// Pin bitmap offset of 6 dp. With a density of 2 this is 12 px, so the pin's top-left
		// corner sits 12 px up and left of the point.
		markerOffset = (int) (6 * density);
		pointBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.puntob);
		loadPreferences();
	}

	public static void setOverlayItems(OverlayLayerService overlay, ArrayList overlayItems) {
		overlay.overlayItems = overlayItems;
	}

	public static Aplicacion getApp(OverlayLayerService overlay) {
		return overlay.app;
	}

	public static void setDrawEnabled(OverlayLayerService overlay, boolean drawEnabled) {
		overlay.drawEnabled = drawEnabled;
	}

	public static OverlayLayerService getInstance() {
		// Created on the first call; every later call returns the same object.
		if (instance == null)
			instance = new OverlayLayerService();

		return instance;
	}

	private boolean persistEnabled;

	@Override
	public void loadPreferences() {
		textPaint.setColor(app.settings.colorLetter);
		textPaint.setTextSize(app.settings.wptTextSize);
		// Turns labels drawn along segment paths on or off, from the profile key "over_text",
		// which defaults to true.
		textEnabled=PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getBoolean("over_text", true);
	}

	public ArrayList getOverlayItems() {
		return overlayItems;
	}

	public void addTrack(Route ruta) {
		// Adding the same route again does nothing.
		if (tracks.contains(ruta))
			return;
		// start runs before the route is added, so the saveState inside it sees an empty list and
		// removes any stored bundle.
		if (tracks.size() == 0)
			start();
		tracks.add(ruta);
		KmlFolder newFolder = new KmlFolder(this);
		newFolder.route = ruta;
		overlayItems.add(newFolder);
		String nombre;
		// Segments with no points are skipped. Each kept segment goes both into its named KmlTrack
		// (empty or null names share "---") and into the folder's flat list, whose order pass 1 of
		// draw relies on for holes.
		for (RouteSegment tramo : (ArrayList<RouteSegment>) ruta.segments) {
			if (tramo.points.size() > 0) {
				// nuevo trackitem
				SegmentPath tramoAdd = new SegmentPath(this, tramo, ruta.style, new Path(), tramo.isHole, tramo.strokeWidth, tramo.strokeColor, tramo.fillColor);
				nombre = tramo.name;
				if (tramo.name == null || tramo.name.length() == 0)
					nombre = "---";

				KmlTrack newTrack = (KmlTrack) newFolder.tracksByName.get(nombre);
				if (newTrack == null) {
					newTrack = new KmlTrack(this);
					newTrack.name = nombre;
					newFolder.tracksByName.put(newTrack.name, newTrack);
				}
				newTrack.segments.add(tramoAdd);
				newFolder.segments.add(tramoAdd);
			}
		}

		// agrupar los puntos por ----- y nombre
		for (MapPoint poi : (ArrayList<MapPoint>) ruta.waypoints) {
			Waypoint3 pto = (Waypoint3) poi;
			nombre = pto.color;
			if (nombre == null || nombre.length() == 0)
				nombre = "---";
			KmlPoi newPoi = (KmlPoi) newFolder.poisByName.get(nombre);
			if (newPoi == null) {
				newPoi = new KmlPoi(this);
				newPoi.name = nombre;
				newFolder.poisByName.put(newPoi.name, newPoi);
				newFolder.pois.add(newPoi);
			}
			newPoi.points.add(pto);
		}
		// Re-projects every folder, including the new one, onto the map stored earlier. If no map
		// with a projection has been attached yet, nothing is projected.
		attachMap(mapView, layerIndex);
	}

	/**
	 * Borra todos los objetos del overlay
	 */
	public void reset() {
		overlayItems.clear();
		tracks.clear();
		// With tracks now empty, the saveState inside onDestroy removes the stored bundle.
		onDestroy();
	}

	@Override
	public void setNivelZoom(float nivelZoom) {
		zoomLevel = nivelZoom;
	}

	@Override
	public void setXYMapa(Location ancla, int[] xyActual) {
		// no me muevo
	}

	@Override
	public void attachMap(MapSource mapSource, int layerIndex) {
		// A new map source is adopted only if its layer has a projection; otherwise the map stored
		// earlier is reused.
		if (mapSource != null && mapSource.layers[layerIndex].getProjection() != null){
			this.mapView = mapSource;
			this.layerIndex = layerIndex;
		}
		if (mapView == null || mapView.layers[this.layerIndex].getProjection() == null) return;
		MapProjection mapLayer = mapView.layers[this.layerIndex].getProjection();
		// draw returns early until drawEnabled is set true again.
		drawEnabled = false;
		if (this.updateTask != null) {
			this.updateTask.cancel();
		}
		// Aqui debe recorrer todos los puntos y pasarlo a x y
		ArrayList<KmlFolder> overlayItemsTemp = (ArrayList<KmlFolder>) overlayItems.clone();
		updateTask = new ProjectionThread(this, overlayItemsTemp, mapLayer);
		updateTask.start();
	}

	/**
	 * Calcula el punto en pixeles de cada uno de los puntos.
	 */
	public static void projectMarkers(OverlayLayerService overlay, MapProjection mapLayer, KmlFolder kmlFolderActual) {
		overlay.projectMarkers( mapLayer, kmlFolderActual);
	}

	/**
	 * Only visible waypoint groups get fresh screen coordinates; hidden ones keep their old
	 * values. One xy buffer is reused for every point.
	 */
	private void projectMarkers(MapProjection mapLayer, KmlFolder kmlFolderActual) {
		int[] xy = new int[2];
		Iterator<KmlPoi> poiIterator = kmlFolderActual.pois.iterator();
		while (poiIterator.hasNext()) {
			KmlPoi kmlPoi = poiIterator.next();
			if (!kmlPoi.visible)
				continue;
			Iterator<Waypoint3> pointIterator = kmlPoi.points.iterator();
			while (pointIterator.hasNext()) {
				Waypoint3 wpActual = pointIterator.next();
				mapLayer.toPixels(wpActual.longitude, wpActual.latitude, xy);
				wpActual.screenX = xy[0];
				wpActual.screenY = xy[1];
			}
		}
	}

	public static void buildTrackPath(OverlayLayerService overlay, MapProjection mapLayer, SegmentPath trackActual) {
		overlay.buildTrackPath( mapLayer, trackActual);
	}
	
	/**
	 * Rebuilds the path from scratch: moveTo for the first point, lineTo for each later one, so 3
	 * points give one moveTo and two lineTo calls. An empty segment leaves the old path untouched.
	 */
	private void buildTrackPath(MapProjection mapLayer, SegmentPath trackActual) {
		int[] xy = new int[2];
		RouteSegment trackRuta = trackActual.segment;
		int segmentoSize = trackRuta.points.size();
		if (segmentoSize > 0) {
			TrackPoint sopt = (TrackPoint) trackRuta.points.get(0);
			trackActual.path = new Path();
			mapLayer.toPixels(sopt.longitude, sopt.latitude, xy);
			trackActual.path.moveTo(xy[0], xy[1]);
		}
		for (int num = 1; num < segmentoSize; num++) {
			TrackPoint sopt = (TrackPoint) trackRuta.points.get(num);
			mapLayer.toPixels(sopt.longitude, sopt.latitude, xy);
			trackActual.path.lineTo(xy[0], xy[1]);
		}

	}

	public boolean hasTracks() {
		return tracks.size() > 0;
	}

	@Override
	/**
	 * Dibuja los tracks (pase 1) y los waypoints (pase 2)
	 * 
	 * @param canvas
	 * @param pase
	 */
	public void draw(Canvas canvas, int pase, float mapCorX, float mapCorY, float screenCorX, float screenCorY, float rotacion) {
		if (!this.drawEnabled || tracks == null)
			return;
		switch (pase) {
		case 1: // track
			for (KmlFolder kmlFolderActual : (ArrayList<KmlFolder>) overlayItems) {
				if (!kmlFolderActual.visible) continue;
				int trackSize = kmlFolderActual.segments.size();
				for (int num = 0; num < trackSize; num++) {
					SegmentPath tracka = (SegmentPath) kmlFolderActual.segments.get(num);
					if (!tracka.visible) continue;
					// Paths are kept in map pixel coordinates and shifted into screen space only
					// for drawing. The shift is undone after the if block, so the stored path
					// never drifts.
					tracka.path.offset(-mapCorX, -mapCorY);
					boolean canvasDraw = true;

					if (isTextOnPathSupported)
						try {
							// quickReject is true when the path's bounds lie wholly outside the
							// clip, and then the segment is skipped.
							canvasDraw = !canvas.quickReject(tracka.path, Canvas.EdgeType.BW);
						} catch (Exception e1) {
							isTextOnPathSupported = false;
						}
					if (canvasDraw) {
						// Saved so the hole clipping below is undone by the restore that follows.
						canvas.save();

						if (textEnabled) {
							if (tracka.segment.label != null)
								canvas.drawTextOnPath(tracka.segment.label, tracka.path, 0, -4, textPaint);
						}
						// los huecos que siguen recortan este path y se saltan en el bucle principal
						for (; num < trackSize - 1; num++) {
							SegmentPath tracka1 = (SegmentPath) kmlFolderActual.segments.get(num + 1);
							if (!tracka1.hole)
								break;

							tracka1.path.offset(-mapCorX, -mapCorY);
							canvas.clipPath(tracka1.path, Region.Op.DIFFERENCE);
							tracka1.path.offset(mapCorX, mapCorY);
						}
						// A closed, filled segment with a non-zero fill colour is filled and then
						// stroked only if outlined. Open segments, or segments that were not
						// filled, are stroked whenever the width is above 0.
						boolean pintar = true;
						if (tracka.segment.closed && tracka.segment.filled && tracka.fillColor != 0) {
							fillPaint.setColor(tracka.fillColor);
							canvas.drawPath(tracka.path, fillPaint);
							pintar = false;
						}
						if (tracka.strokeWidth > 0 && ((!tracka.segment.closed || pintar || (tracka.segment.closed && tracka.segment.outlined)))) {
							// For example, a width of 4 at zoom 2 is drawn 2 wide.
							strokePaint.setStrokeWidth(tracka.strokeWidth / zoomLevel);
							strokePaint.setColor(tracka.strokeColor);
							canvas.drawPath(tracka.path, strokePaint);
						}
						canvas.restore();
					}
					tracka.path.offset(mapCorX, mapCorY);
				}
			}
			break;
		case 2: // waypoint
			canvas.save();
			// Scaling by 1/zoom keeps icons and text at their own size. The translate below
			// multiplies by zoom, so the net shift is screenX - mapCorX.
			canvas.scale(1/zoomLevel,1/zoomLevel);
			// recorre los folder
			for (KmlFolder kmlFolderActual : (ArrayList<KmlFolder>) overlayItems) {
				if (!kmlFolderActual.visible) continue;
				Iterator<KmlPoi> poiIterator = kmlFolderActual.pois.iterator();				
				while (poiIterator.hasNext()) {
					KmlPoi kmlPoi = poiIterator.next();
					if (!kmlPoi.visible) continue;
					Iterator<MapPoint> pointIterator = kmlPoi.points.iterator();
					while (pointIterator.hasNext()) {
						MapPoint wpActual = pointIterator.next();
						// Each point is translated and rotated, drawn, then rotated and translated
						// back in reverse order. This returns the canvas to the scaled state
						// without a save per point.
						canvas.translate(zoomLevel*(wpActual.screenX - mapCorX), zoomLevel*(wpActual.screenY - mapCorY));
						canvas.rotate(rotacion);
						if (app.settings.wptPin) {
							canvas.drawBitmap(pointBitmap, -markerOffset, -markerOffset, null);
						} else {
							// si falta el icono hay que generarlo
							if (wpActual.icon == null) wpActual.createIcon(true);
							canvas.drawBitmap(wpActual.icon, -wpActual.iconOffsetX, -wpActual.iconOffsetY, null);
						}
						if (app.settings.wptName && wpActual.name != null)
							canvas.drawText(wpActual.name, wpActual.iconOffsetX, 0, textPaint);

						canvas.rotate(-rotacion);
						canvas.translate(-zoomLevel*(wpActual.screenX - mapCorX), -zoomLevel*(wpActual.screenY - mapCorY));
					}
				}
			}
			
			canvas.restore();
			break;
		}
	}

	@Override
	public int compareTo(Object another) {	
		// Gives 150 minus the other layer's priority; against a priority of 200 the result is -50.
		return comparePriority((Prioritized) another);
	}

	public int comparePriority(Prioritized another) {
		return 150 - another.getPriority();
	}

	
	
	@Override
	public int getPriority() {
		return 150;
	}

	@Override
	public List findItemsAt(List indices, int x, int y, float nivelZoom) {
		// At zoom 2 this passes 0.5 to isHit.
		float corrimiento = 1 / nivelZoom;
		for (KmlFolder kmlFolderActual : (ArrayList<KmlFolder>) overlayItems) {
			if (!kmlFolderActual.visible) continue;
			Iterator<KmlPoi> poiIterator = kmlFolderActual.pois.iterator();
			while (poiIterator.hasNext()) {
				KmlPoi kmlPoi = poiIterator.next();
				if (!kmlPoi.visible)
					continue;
				Iterator<MapPoint> pointIterator = kmlPoi.points.iterator();
				while (pointIterator.hasNext()) {
					MapPoint wpActual = pointIterator.next();
					if (wpActual.isHit(x, y, corrimiento))
						indices.add(wpActual);
				}
			}
		}
		return indices;
	}

	@Override
	public void onPause() {

		drawEnabled = false;
		// State is saved before the state becomes PAUSED.
		saveState();
		state = LoggerConstants.State.PAUSED;

	}

	@Override
	public void onResume() {
		state = LoggerConstants.State.STARTED;
		drawEnabled = true;	
	}

	@Override
	public void start(Object... params) {
		super.start(params);
		saveState();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		saveState();
	}	

	@Override
	public void loadPersistPreference() {
		this.persistEnabled= PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getBoolean("persiste_ovelay", true);
	}

	@Override
	public void restoreState(boolean pause) {
		// Each stored path is reloaded with the type taken from its last three characters, so
		// "a.gpx" gives "gpx". Routes that load as null are skipped. start and onPause run
		// whenever a bundle exists, even if no route loaded.
		Bundle bundle = stateStore.getBundle("ESTADO_OverlayLayerService");
		if (bundle != null) {
			String []filenames=bundle.getStringArray("tracks");
			if (filenames != null && filenames.length>0) {
				for (String filename: filenames) {
					if (filename!=null) {
						Route ruta =RutaTracker.loadRoute(filename, null,  filename.substring(filename.length() - 3), false);
						if (ruta!=null){
							addTrack(ruta);
						}
					}
				}				
			}
			start();
			onPause();
		}
		
	}

	@Override
	public void saveState() {
		// getTrackCount returns 1 for any non-empty list, so every route path is saved. Otherwise
		// the stored bundle is removed.
		if (persistEnabled && this.getTrackCount() == 1) {
			Bundle bundle = new Bundle();
			String []filenames=new String[tracks.size()];
			int index = 0;
			for (Object ruta : tracks)
				filenames[index++] = ((Route) ruta).filePath;
			String name = "tracks";
			bundle.putStringArray(name, filenames);
			stateStore.putBundle(bundle, "ESTADO_OverlayLayerService");
		} else {
			// si no se puede persistir hay que destruir el estado almacenado
			stateStore.removeBundle("ESTADO_OverlayLayerService");
		}		
	}
	
	public int getTrackCount() {
		// Returns 0 or 1, not a count: three routes give 1.
		return tracks.size() > 0 ? 1 : 0;
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.OVERLAYLAYERSERVICE;
	}
}
