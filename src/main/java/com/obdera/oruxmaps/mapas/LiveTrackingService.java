/*
 * Streams the points the track logger records to a remote tracking server and draws a marker at
 * the last point the server acknowledged. After start(), a Runnable posted on a Handler calls
 * sendData() every status.delay milliseconds. sendData() copies the unsent slice of the current
 * segment under the track's read lock, then either starts or updates the remote activity. Server
 * replies come back to the same Handler, which advances currPoint and recomputes
 * lastSendPuntoMapa, the point pintate() draws on layer 2. stop() sends a last batch, closes the
 * remote activity and resets the counters.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksMessageHandler;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksResponse;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksStart;
import com.obdera.oruxmaps.mapmytracks.ServidorMapMyTracks;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveTrackingService implements Pintable, ITrackLoggerService{
	private AppStatus status = AppStatus.getInstance();
	private TrackLogger trackLogger = TrackLogger.getTrackLogger();
	private boolean pintate =true;
	private MapMyTracksMessageHandler msgHandler; 
	/**
	 * currPoint is the index of the first point the server has not yet confirmed; currPointTemp is
	 * the end of the batch last sent, and it is copied into currPoint when a success reply
	 * arrives.
	 */
	public int currPoint, currPointTemp;
	public boolean liveTracking;
	/**
	 * -1 means no remote activity exists yet, so the next batch starts one instead of updating.
	 */
	public long idMyTrack=-1;
	private Handler handler;
	private ServidorMapMyTracks server;
	private String userMMT, passMMT, tipoMMT, tagsMMT, modoMMT, titleMMT;
	private PuntoMapa lastSendPuntoMapa;	
	private Paint letterPaint = new Paint(); 
	private float zoom = 1.0f;
	private double shiftLat, shiftLon;
	private static LiveTrackingService instance;
	private boolean started;
	
	public static LiveTrackingService getTrackingService(){
		if(instance==null) instance = new LiveTrackingService();
		return instance;
	}
	
	public static boolean capable(){ 
		return true;
	}
	
	private LiveTrackingService(){
		restauraPreferencias();
	}

	public void pause(){}
	public void resume(){}
	public void restauraPreferencias(){
		letterPaint.setColor(Color.BLACK);
	}
	
	/**
	 * With fewer than two params the visibility and activity type come from AppStatus; a failing
	 * cast is swallowed, keeping whatever was assigned before it.
	 */
	public void start(Object...params){
		started = true;
		String pripub = status.mmtpripub;
		String tipo = status.mmtact;
		if(params!=null&&params.length>=2){
			try{
				pripub = (String) params[0];
				tipo = (String) params[1];
			}catch(Exception e){}
		}
		startLiveTracking(pripub,null,tipo);
	}
	public void stop(){
		started = false;
		stopLiveTracking(true);
	}
	public boolean isPintate() { return pintate; }
	/**
	 * Reprojects the last confirmed point into map pixels with the current shifts; does nothing
	 * before start() or before any point is confirmed.
	 */
	public void actualizaPosicionamiento() {
		if(!started) return;
		int[] xy = new int[2];
		if(trackLogger.traductor != null && lastSendPuntoMapa != null){
			trackLogger.traductor.LatLonToXY(lastSendPuntoMapa.lat+shiftLat, lastSendPuntoMapa.lon+shiftLon, xy);
			lastSendPuntoMapa.x=xy[0];
			lastSendPuntoMapa.y=xy[1];
		}		
	}
	public void setShifts(double shiftLat, double shiftLon){
		this.shiftLat = shiftLat;
		this.shiftLon = shiftLon;
	}
	
	/**
	 * yMarker is the icon width and xMarker half of it, so drawing at (-xMarker, -yMarker) centres
	 * the icon horizontally on the point with its top one width above it.
	 */
	private Bitmap soloPunto= BitmapFactory.decodeResource(status.getResources(), R.drawable.network_s);				
	private int yMarker = soloPunto.getWidth();
	private int xMarker = yMarker/2; 

	public void pintate(Canvas canvas, int capa, float xvp, float yvp, float rotation) {
		if(!started || !pintate) return;
		switch(capa){ 
		
		case 2:
			if(liveTracking && lastSendPuntoMapa != null){
				canvas.save();
					// Scale 1/zoom keeps the icon at its native size while the translation,
					// multiplied back by zoom, still lands on the point: zoom 2 and offset 100
					// give translate(200) under scale 0.5, which is 100 units.
					canvas.scale(1f/zoom,1f/zoom);
					canvas.translate(zoom*(lastSendPuntoMapa.x-xvp), zoom*(lastSendPuntoMapa.y-yvp));
					canvas.rotate(rotation); // present rotated
					canvas.drawBitmap(soloPunto, -xMarker, -yMarker, null);
				canvas.restore();
			}
			break;
		}		
	}
	
	public void setNivelZoom(float zoom){
		this.zoom = zoom;
	}
	public void setPintate(boolean b) {  pintate = b;	}	
	
	/**
	 * Re-posts itself every status.delay ms; once liveTracking is false or the handler is gone,
	 * the chain ends at the next tick.
	 */
	private Runnable run = new Runnable() {
		public void run() {
			if(handler != null && liveTracking){ 
				sendData();
				handler.postDelayed(this, status.delay);
			}
		}
	};	
	
	private boolean startLiveTracking(String tipo, String tags, String modo){
		boolean result = true;;
		liveTracking = true;
		tipoMMT = tipo;
		tagsMMT = tags;
		modoMMT = modo;
		String[] userPass = PrefManager.getMMTUserPass();
		userMMT = userPass[0];
		passMMT = userPass[1];
		titleMMT = trackLogger.track.nombre+StringUtilities.fecha_hora.format(new Date(System.currentTimeMillis()));
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// looper thread; it receives server replies and runs the periodic Runnable.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String resp = msg.getData().getString("RESPONSE");
				MapMyTracksResponse evt;
				try {
					evt = msgHandler.trataMensaje(resp);
					if (evt == null) return;
				} catch (Exception e) {					return;}

				// Type 0 carries the new activity id; types 0, 1 and 3 confirm the batch, moving
				// currPoint to its end; type 4 only shows an error, so the same points are resent
				// next tick.
				switch (evt.getTipo()) { 
					case 0:
						idMyTrack = ((MapMyTracksStart) evt).id;
						currPoint = currPointTemp;
						break;
					case 1:
					case 3:
						currPoint = currPointTemp;
						break;
					case 4:
						Toast.makeText(status, "MapMyTracks error: "+evt.toString(), Toast.LENGTH_LONG).show();
				}
				int[] coord = new int[2];
				// para el caso STOP los puntos recogidos hasta parar el trackLogger
				int maxTemp = trackLogger.track.trkActual.trackPoints.size();
				// currPoint is clamped in case the segment shrank, then the last confirmed point
				// is read (currPoint 10 gives index 9) under the read lock.
				if(currPoint>0&&maxTemp>0){
					PuntoTrack ptr;				
					try{
						trackLogger.track.cierreSegementos.readLock().lock();
						currPoint = currPoint>maxTemp?maxTemp:currPoint;
						ptr = trackLogger.track.trkActual.trackPoints.get(currPoint-1);
					}finally{
						trackLogger.track.cierreSegementos.readLock().unlock();								
					}
					if (ptr != null && trackLogger.traductor != null) {
						trackLogger.traductor.LatLonToXY(ptr.lat+shiftLat, ptr.lon+shiftLon, coord);
						lastSendPuntoMapa = new PuntoMapa(coord[0], coord[1], ptr.lon, ptr.lat, ptr.alt);
					}
				}
			}
		};
		server = new ServidorMapMyTracks(handler);
		try {
			msgHandler = new MapMyTracksMessageHandler();
		} catch (Exception e) { return false;}
		// Points already logged when tracking starts are skipped; only later points are sent.
		currPoint=trackLogger.track.trkActual.trackPoints.size();
		sendData();
		
		handler.postDelayed(run, status.delay);
		return result;
	}
		
	/**
	 * The pending tick is removed and unsent points flushed before closing, and the remote
	 * activity is closed before idMyTrack is reset, since cierraTrack uses that id.
	 */
	private void stopLiveTracking(boolean cierraTrack){
		if(handler!=null) {
			handler.removeCallbacks(run);
			sendData();
			liveTracking = false;
			if(cierraTrack) cierraTrack();
			currPoint=0;
			currPointTemp=0;
			lastSendPuntoMapa = null;
			idMyTrack=-1l;
		}
	}
	
	/**
	 * Clamping currPoint keeps subList's start within the list; the slice is copied under the read
	 * lock so sending works on a snapshot while logging continues.
	 */
	private void sendData(){
		if(currPoint>trackLogger.track.trkActual.trackPoints.size())
			currPoint=trackLogger.track.trkActual.trackPoints.size();
		List<PuntoTrack> points;
		try{
			trackLogger.track.cierreSegementos.readLock().lock();
			currPointTemp = trackLogger.track.trkActual.trackPoints.size();
			points = new ArrayList<PuntoTrack>(trackLogger.track.trkActual.trackPoints.subList(currPoint,
					currPointTemp));
		}finally{
			trackLogger.track.cierreSegementos.readLock().unlock();		
		}
		if (points.size() > 0) {
			// Heart-rate readings are matched to each point by its time and only positive values
			// kept; hbs stays null when there is no heart log.
			HeartLogger.HeartBeatLog hbl = trackLogger.track.getCurrentHeartLog();
			List<TrackLogger.Hb> hbs = null;
			if(hbl!=null){
				hbs = new ArrayList<TrackLogger.Hb>(points.size());
				for(PuntoTrack pt:points){
					int val = hbl.mejorPulso(pt.time);
					if(val>0)hbs.add(new TrackLogger.Hb(val, pt.time));
				}
			}	
			// With no activity id yet, the batch starts a new activity titled with the track name
			// plus current date and time; otherwise it is appended to the existing one.
			if(idMyTrack==-1){
				server.startActivity(userMMT, passMMT,
						titleMMT, 
						tipoMMT, tagsMMT, modoMMT, points, hbs,"OruxMaps",status.versionCode+"");
			}else{
				server.updateActivity(userMMT, passMMT, idMyTrack+"", points,hbs);
			}
		}
	}
	
 	private void cierraTrack(){
		server.stopActivity(userMMT, passMMT, idMyTrack+"");
	}
	
	public boolean isLiveTracking(){ return liveTracking; }
	public int getCurrPointLiveTracking() { return currPoint; }
	public void setCurrPointLiveTracking(int punto) { currPoint = punto; }
	public long getIdMyTrackLiveTracking() { return idMyTrack; }
}
