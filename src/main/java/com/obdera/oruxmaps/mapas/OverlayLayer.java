/*
 * Draws the route and waypoints of each loaded track over the map, using one lazily created
 * instance. setPintate(true) starts an asynchronous load through OverlayLayerManager, and the
 * result arrives in handler. Once both tracks and a Translator are set, actualizaPosicionamiento
 * converts all points to map pixels, caching a Path and each waypoint's x and y. pintate draws
 * these per layer relative to the view position. setPintate(false) drops the tracks, so the next
 * enable reloads them.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.OverlayLayerManager;

import java.util.ArrayList;

public class OverlayLayer implements Pintable {
	private static OverlayLayer instance;
	private boolean pintate;
	private Path routePath;
	private Paint letterPaint = new Paint();
	private Paint routePaint = new Paint();
	/**
	 * Map scale factor; stroke width is divided by it and marker translations are multiplied by
	 * it.
	 */
	private float zoom = 1;
	AppStatus status = AppStatus.getInstance();
	private ArrayList<Track> tracks;
	private double shiftLat;
	private double shiftLon;
	private int xMarker,yMarker, xSMarker, ySMarker, xyMarker;
	private boolean searching;
	private Bitmap soloPunto;
	private Translator traductor;
	private OverlayLayer(){
		status = AppStatus.getInstance();
		float dips = (status.getResources().getDisplayMetrics().density);
		routePaint.setAntiAlias(true);
		routePaint.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Marker anchor offsets converted from dp to pixels; at density 2 the icon is drawn 32 px
		// left of and 80 px above its point.
		xMarker = (int)(16.0F*dips); 
		yMarker = (int)(40.0F*dips);
		xSMarker = (int)(16.0F*dips);
		ySMarker = (int)(24.0F*dips);
		xyMarker = (int)(6.0F*dips);
		soloPunto = BitmapFactory.decodeResource(status.getResources(), R.drawable.puntob);
		resetPreferences();
	}
	@Override
	public void setNivelZoom(float z){
		zoom = z;
	    // Stroke width is divided by zoom, the same factor the icon layers undo with
	    // scale(1/zoom).
	    routePaint.setStrokeWidth(status.grosorRoute/z);
	}
	public static OverlayLayer getOverlayLayer(){
		if (instance==null)
			instance = new OverlayLayer();
		return instance;
	}
	public void resetPreferences() {
		routePaint.setColor(status.routeColor);
        routePaint.setStrokeWidth(status.grosorRoute/zoom);
        letterPaint.setColor(status.letterColor);
		letterPaint.setTextSize(status.lettersize);
	}
	/**
	 * Always reports no hit.
	 */
	public PuntoInteresMapa tap(int x, int y,float zoom) {
		return null;
	}
	public void setTraductor(Translator t) {
		// Drawing is switched off during the rebuild and then restored to its previous state.
		boolean temp = pintate;
		pintate = false;
		traductor = t;
		if ((tracks!=null) && (t!=null)) this.actualizaPosicionamiento();
		pintate = temp;
	}  
	@Override
	public void actualizaPosicionamiento() {
		// rebuild the route path and waypoint screen positions
		routePath = new Path();
		int numPuntos;
		int []xy = new int[2];
		// Requires tracks and traductor to be non-null; both callers check this first.
		for (Track track:tracks){
			for (Track.TrackSeg mpts:track.segmentos){
				numPuntos = mpts.trackPoints.size();
				if (numPuntos > 0) {
					PuntoTrack mpt = mpts.trackPoints.get(0);
					// Each segment starts with moveTo, so separate segments are not joined by a
					// line. Shifts are added to every point, so values set by setShifts only take
					// effect at the next rebuild.
					traductor.LatLonToXY(mpt.lat+shiftLat, mpt.lon+shiftLon, xy);
					routePath.moveTo(xy[0], xy[1]);
				}
				for (int i=1;i<numPuntos;i++) {
					PuntoTrack mpt = mpts.trackPoints.get(i);
					traductor.LatLonToXY(mpt.lat+shiftLat, mpt.lon+shiftLon, xy);
					routePath.lineTo(xy[0], xy[1]);
				}
			}
			
			for (PuntoInteresMapa mpt:track.wayPoints) {
				// obtain x,y
				traductor.LatLonToXY(mpt.lat+shiftLat, mpt.lon+shiftLon, xy);
				mpt.x = xy[0];
				mpt.y = xy[1];
			}
		}
	}
	public void setShifts (double shiftLat,double shiftLon){
		this.shiftLat = shiftLat;
		this.shiftLon = shiftLon;
	}
	@Override
	public boolean isPintate() {
		return pintate;
	}
	@Override
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo){
		if (!pintate) return;
		if (tracks == null) return;
		switch(capa){
		case 0:
			// Shadows
			canvas.save();
			// Undoing the zoom lets bitmaps draw at natural size, while translations are
			// multiplied by zoom to land on the map position. Each translate and rotate is
			// reversed so the next waypoint starts from the same origin.
			canvas.scale(1/zoom, 1/zoom);
			for (Track track:tracks){
				for (PuntoInteresMapa mp:track.wayPoints) {
					// Shadows are skipped in dot-only mode.
					if ((!status.soloPuntoWpt) && (mp.shadow!=null)) {
						canvas.translate(zoom*(mp.x-x), zoom*(mp.y-y));
						canvas.rotate(angulo);
						canvas.drawBitmap(mp.shadow, -xSMarker, -ySMarker, null);
						canvas.rotate(-angulo);
						canvas.translate(-zoom*(mp.x-x), -zoom*(mp.y-y));
					}
				}
			}
			canvas.restore();
			break;
		case 1:
			// draw path
			routePath.offset(-x, -y);
			canvas.drawPath(routePath, routePaint);
			routePath.offset(x, y); // To reset path
			break; 
		case 2:
			// Icons and texts
			canvas.save();
			canvas.scale(1/zoom, 1/zoom);
			for (Track track:tracks){
				for (PuntoInteresMapa mp:track.wayPoints) {
					canvas.translate(zoom*(mp.x-x), zoom*(mp.y-y));
					canvas.rotate(angulo);
					if (status.soloPuntoWpt) canvas.drawBitmap(soloPunto, -xyMarker, -xyMarker, null);
					else {
						// Creates the icon on first draw when it is missing.
						if (mp.icono == null) mp.setIcono(true);
						canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);
					}
					if (mp.nombre!=null) {
						// The name is drawn 4 px right of the point, after the rotation, so it
						// turns with the marker.
						canvas.drawText(mp.nombre, 4, 0, letterPaint);
					}
					canvas.rotate(-angulo);
					canvas.translate(-zoom*(mp.x-x), -zoom*(mp.y-y));
				}
			}
			canvas.restore();
			break;
		}
	}
	@Override
	public void setPintate(boolean p) {
		pintate = p;
		if (p) {
			// searching blocks a second load while one is pending.
			if (tracks==null && !searching) {
				searching = true;
				new OverlayLayerManager().getAllTracks(handler);
			}
		} else {
			tracks = null;
		}
	}
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after drawing was disabled is discarded, so tracks stays null.
			searching = false;
			if (pintate) {
				tracks = (ArrayList<Track>) msg.obj;
				if ((tracks!=null) && (traductor!=null)) actualizaPosicionamiento();
			}
		}
	};
}
