/*
 * Singleton that periodically sends the track logger's latest point to an OkMap connector and
 * draws a marker at the last point that was sent successfully. start takes the current track name,
 * builds the connector and starts a HandlerThread whose handler reschedules itself every delay
 * milliseconds. stop ends that loop and clears the sent-point state. The connection settings are
 * read at construction and again whenever restauraPreferencias is called. actualizaPosicionamiento
 * reprojects the stored point to map XY, and pintate draws it on layer 2.
 */
package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.OkMapConnector;
import com.obdera.oruxmaps.utilidades.PrefManager;

public class OkMapLiveTrackingService implements Pintable, ITrackLoggerService{
	
	private HandlerThread recolocador;
	private Handler handler;
    
	private OkMapConnector okmap;
	
	private int color, ancho, puerto;
	private String url;
	private boolean liveTracking;
	private AppStatus status = AppStatus.getInstance();
	private TrackLogger trackLogger = TrackLogger.getTrackLogger();  
	private PuntoMapa lastSendPuntoMapa;
	private PuntoTrack lastPuntotrack;	
	private boolean pintate = true;
	private Paint letterPaint = new Paint();
	/**
	 * Interval between sends in milliseconds. restauraPreferencias never lets it fall below 15000.
	 */
	private long delay = 60*1000;
	private boolean started;
	private String nombre = ""; 
	private static OkMapLiveTrackingService instance;
	private float zoom = 1;
	private Bitmap soloPunto  = BitmapFactory.decodeResource(status.getResources(), R.drawable.network_s);
	/**
	 * The marker is drawn xMarker pixels to the left of the point and yMarker pixels above it;
	 * yMarker takes the bitmap's width.
	 */
	private int yMarker = soloPunto.getWidth()  , xMarker = yMarker / 2;	
	/**
	 * Added to each point's latitude and longitude before every LatLonToXY projection, both when
	 * sending and when reprojecting.
	 */
	private double shiftLat, shiftLon;
	
	private OkMapLiveTrackingService() {
		super();		
		restauraPreferencias();
	}
	
	public static OkMapLiveTrackingService getTrackingService() {
		if(instance==null) instance = new OkMapLiveTrackingService();
		return instance;
	}
	
	public static boolean capable() {
		return true;
	}
	@Override
	public void pause() {}
	@Override
	public void resume() {}
	@Override
	public void restauraPreferencias() {
        final SharedPreferences settings = PrefManager.getSettings(status.perfilActual);
        color = settings.getInt("okmap_color", Color.RED);
        url = settings.getString("okmap_url", "127.0.0.1");
        // The port, width and delay are stored as strings, so a non-numeric value makes parseInt
        // or parseLong throw.
        puerto = Integer.parseInt(settings.getString("okmap_puerto", "10001"));
        ancho = Integer.parseInt(settings.getString("okmap_ancho", "3"));
        // The delay is stored in seconds. For example, "5" becomes 5000 ms and is then raised to
        // 15000.
        delay  = Long.parseLong(settings.getString("okmap_delay", "60")) *1000;
        if (delay<15000) delay = 15000;
        letterPaint.setColor(color);	
	}
	@Override
	public void start(Object... params) {
        started = true;
		nombre = trackLogger.track.nombre;
        okmap = new OkMapConnector(url , nombre, puerto, color, ancho );	
        startLiveTracking();
	}
	@Override
	public void stop() {
        started = false;
        stopLiveTracking();
        okmap = null;
	}
	@Override
	public boolean isPintate() {
		return pintate ;
	}
	
	public void setShifts(double lat,double lon) {
		shiftLat = lat;
		shiftLon = lon;
	} 
	
	@Override
	public void pintate (Canvas canvas, int capa, float x, float y, float angulo) {
		if(!started) return;
		if(!pintate) return;
		
		switch(capa) {
		case 2:
			if(liveTracking && lastSendPuntoMapa!=null ) {
				canvas.save();
				canvas.scale(1/zoom,1/zoom);
				canvas.translate((lastSendPuntoMapa.x-x)*zoom,(lastSendPuntoMapa.y-y)*zoom);
    			canvas.rotate(angulo);
    			canvas.drawBitmap(soloPunto, -xMarker, -yMarker, null);
				canvas.restore();
			}			
			break;
		}
		
	}
	
	@Override
	public void setNivelZoom(float z) {
		zoom = z;
	}
	
	@Override
	public void setPintate(boolean b) {
		pintate = b;
	}
	
	
	@Override
	public void actualizaPosicionamiento() {
        if(!started) return;
        int[] xy = new int[2];
        
        if (trackLogger.traductor != null) {
        	if (lastSendPuntoMapa!=null) {
                trackLogger.traductor.LatLonToXY(lastSendPuntoMapa.lat+shiftLat, lastSendPuntoMapa.lon+shiftLon, xy);
                lastSendPuntoMapa.x = xy[0];
                lastSendPuntoMapa.y = xy[1];
        	}
        }
	}
	
	/**
	 * The first send happens one delay after start, not immediately.
	 */
	private boolean startLiveTracking() {
			liveTracking = true;
			recolocador = new HandlerThread("recolocador");
			recolocador.start();
			handler = new Handler(recolocador.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						PuntoTrack ptr = trackLogger.track.ultimoPunto();
						//si el ultimo punto no tiene coordenadas o 
						//el ultimo punto es el mismo que no hemos podido enviar antes
						//no repetimos. Esperamos hasta enviar los datos
						if (ptr != null && lastPuntotrack != ptr && trackLogger.traductor!=null) {
							int[] coord = new int[2];
							trackLogger.traductor.LatLonToXY(ptr.lat+shiftLat, ptr.lon+shiftLon, coord);
							
							// okmap is copied to a local because stop can set it to null from
							// another thread.
							final OkMapConnector conector = okmap;
							if (conector != null && conector.send(ptr) ) {
								lastSendPuntoMapa = new PuntoMapa(coord[0], coord[1], ptr.lon,ptr.lat,ptr.alt) ;
								lastPuntotrack = ptr;
							}
						}
						// Rescheduling stops once liveTracking is cleared.
						if(liveTracking) sendEmptyMessageDelayed(0, delay);
					}
			};
			handler.sendEmptyMessageDelayed(0, delay);		
			
		return true;
	}
	
	/**
	 * Quitting the looper also discards the pending delayed message, so no further send runs.
	 */
	private void stopLiveTracking() {
		liveTracking = false;
		lastSendPuntoMapa = null;
		lastPuntotrack = null;
		if(recolocador!=null && recolocador.isAlive() && recolocador.getLooper()!=null ) {
			try {
				recolocador.getLooper().quit();
			} catch (Exception e) {}
    		handler=null;
		}			
	}
	
	public boolean isLiveTracking() {
		return liveTracking;
	}
	
}
