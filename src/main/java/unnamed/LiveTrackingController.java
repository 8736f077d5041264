/*
 * Sends the points of the current track session's last segment to a MapMyTracks server while
 * recording, and marks the last point the server confirmed on the map. startTrack reads the
 * credentials, builds a title, creates a main-looper Handler that parses server replies, sends
 * once and then posts refreshTask every 20 seconds. Each sendPoints call sends the points from
 * currentPoint up to the segment size captured in tempPoint, and a success reply moves
 * currentPoint up to tempPoint. The first reply of type 0 supplies trackId, after which sends
 * update that remote activity instead of starting a new one. saveState and restoreState keep this
 * progress in StateStore under one key, so a restarted process can resume.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksMessageHandler;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksResponse;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksStart;
import com.obdera.oruxmaps.mapmytracks.ServidorMapMyTracks;
import com.obdera.oruxmaps.mapas.PuntoTrack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LiveTrackingController extends AbstractLogger {

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	public static LiveTrackingController instance = null;
	
	// Utilidades
	
	public static String[] getCredentials() {
		// Both values come from the current profile's preferences, and a missing key gives an
		// empty string.
		SharedPreferences pref = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		String mmtUser = pref.getString("mapmytracks_user", "");
		String mmtPass = pref.getString("mapmytracks_pass", "");
		return new String[] {mmtUser, mmtPass};
	}
	
	/**
	 * The null check is repeated under the class lock, so two threads that both pass the first
	 * check still create only one instance.
	 */
	public static AbstractLogger getInstance() {
		if (instance == null) {
			synchronized (LiveTrackingController.class) {
				if (instance == null) {
					instance = new LiveTrackingController();
				}
			}
		}
		return instance;
	}
	
	// Estado
	public CanvasRenderer lastPoint;
	/**
	 * True from startTrack until stopTracking or a failed start; refreshTask and the map marker
	 * act only while it is set.
	 */
	public boolean active;
	public Handler handler;
	/**
	 * Appended to the track name to build the title: eight date digits, an underscore, then four
	 * time digits.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.US);
	public ServidorMapMyTracks trackSender;
	public MapMyTracksMessageHandler mmtClient;
	
	public String user;
	public String password;
	public String privacy;
	public String trackType;
	
	// Persistencia 
	public int currentPoint;
	/**
	 * Segment size captured at the last send; a success reply copies it into currentPoint, so
	 * confirmed points are not sent again.
	 */
	public int tempPoint;
	/**
	 * -1 means no remote activity exists yet, so sendPoints starts one instead of updating.
	 */
	public long trackId;
	
	// Default
	public String defaultPrivacy;
	public String defaultActivity;
		
	/**
	 * Builds the map overlay that draws the upload icon at lastPoint.
	 */
	public LiveTrackingController() {
		trackId = -1;
		overlay = new MapOverlay2() {
			public Bitmap icon;
			public int halfWidth;
			public int halfHeight;
			public float nivelZoom;
			public boolean visible;
			public int priority;
			
			@Override
			public void initialize() {
				nivelZoom = 1;
				priority = 800;
				icon = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.status_envio_track);
				halfWidth = icon.getWidth()/2;
				halfHeight = icon.getHeight()/2;
			}
			
			@Override
			public void draw(Canvas canvas, int mode, int TLx, int TLy, int mapWidth, int mapHeight, float rotation) {
				
				// Nothing is drawn while the logger is still CREATED or before setPintate(true)
				// has been called by start or onResume.
				if (LiveTrackingController.this.state==LoggerConstants.State.CREATED || !visible) return;
				
				// Only drawing mode 2 shows the marker.
				if (mode == 2) {
					if (!active) return;
					if (lastPoint == null) return;

					canvas.save();
					canvas.scale(1/nivelZoom, 1/nivelZoom);
					// The canvas is first scaled by 1/zoom, so the offset is multiplied by zoom to
					// land on screen: at zoom 2 and a 50 px offset, translate(100) in the halved
					// space moves 50 px.
					canvas.translate(nivelZoom*(lastPoint.pixelX-TLx), nivelZoom*(lastPoint.pixelY-TLy));
					canvas.rotate(rotation);

					//dibuja
					canvas.drawBitmap(icon, -halfWidth, -halfHeight, null);
					canvas.restore();
				}				
			}
			
			@Override
			public void onTileLoaded(MapSource mapSource, int idTile) {
				super.onTileLoaded(mapSource, idTile);
				if (LiveTrackingController.this.state==LoggerConstants.State.CREATED) return;
				// After a tile loads, lastPoint's pixel position is recomputed with the current
				// projection.
				if (projection!=null && lastPoint!=null) {
					int[] XY=new int[2]; 
					lastPoint.update(projection, XY);
				}
			}
			
			@Override
			public List<Waypoint3> filterVisible(List<Waypoint3> waypoints,
					int minZoom, int maxZoom, float nivelZoom, float matrixRotation) {
				// No filtering: every waypoint passed in is returned.
				return waypoints;
			}
			
			@Override
			public int compareTo(MapLayer2 another) {
				// Layers sort by ascending priority.
				return priority-another.getPrioridadPintado();
			}
			
			
			@Override
			public int getPrioridadPintado() {
				return priority;
			}
			
			@Override
			public void setNivelZoom(float nivelZoom) {
				this.nivelZoom = nivelZoom;
			}

			@Override
			public void setXYMapa(Location location, int[] XY) {
			}

			@Override
			public void setPintate(boolean pintate) {
				visible = pintate;
			}

			@Override
			public void invalidate() {
			}
			
		};
		
	}
	


	
	// Envío de datos
	
	
	public final long refreshInterval = 20000L;
	public final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Reads handler once, so the check and the repost use the same reference; clearing
			// active or handler ends the repeating chain.
			Handler _handler = handler;
			if (_handler != null && active) {
				sendPoints();
				_handler.postDelayed(this, refreshInterval);				
			}
		}
	};
	
	
	public final void sendPoints() {
		
		Track trackObj = TrackLogger.getInstance().getTrackSessionInstance();
			
		// If the segment shrank, currentPoint is clamped so subList stays within bounds.
		if (currentPoint > trackObj.getLastSegment().size()) {
			// Clamp if the segment now has fewer points
			currentPoint = trackObj.getLastSegment().size();
		}
		tempPoint = trackObj.getLastSegment().size();
		List<TrackPoint2> points;
		try {
			// For example, with currentPoint 10 and a size of 14 this copies points 10 to 13, and
			// the copy keeps them after the read lock is released.
			points = new ArrayList<>(trackObj.getLastSegment().pointList().subList(currentPoint, tempPoint));
		} finally {
			// pointList() takes the segment's read lock; while it is held the recorder adds no point
			trackObj.getLastSegment().unlockRead();
		}
					
		// Check for track points
		if (points.size() > 0) {
			
			// Start a session if necessary and send points
			if (trackId==-1) {
				// With no trackId a new remote activity is started with the title, tags and
				// category; otherwise the points go to the existing trackId. Replies come back
				// later through handler, and only a reply advances currentPoint.
				String version = app.settings.versionCode+"";
				trackSender.startActivity(user,  password, trackTitle, trackDescription, trackTags, trackCategory, toTrackPoints(points), "OruxMaps", version);					
			}
			else {
				trackSender.updateActivity(user,  password, trackId+"", toTrackPoints(points));					
			}
		}
	
	}
	
	


	/** The points as the MapMyTracks client sends them. */
	private static List<PuntoTrack> toTrackPoints(List<TrackPoint2> points) {
		// Each point is copied as longitude, latitude, elevation and time, in that order.
		List<PuntoTrack> list = new ArrayList<>(points.size());
		for (TrackPoint2 p : points) list.add(new PuntoTrack(p.longitude, p.latitude, p.elevation, p.time));
		return list;
	}

	public String trackTitle;
	public String trackDescription;
	public String trackTags;
	public String trackCategory;
	
	public final boolean startTrack(String privacity, String description, String category) {
		
		active = true;
		trackDescription = privacity;
		trackTags = description;
		trackCategory = category;
		
		String[] credentials = getCredentials();
		user = credentials[0];
		password = credentials[1];

		Track trackObj = TrackLogger.getInstance().getTrackSessionInstance();
		
		// Title is the session's track name followed by the current time in dateFormat.
		trackTitle = trackObj.name + dateFormat.format(new Date(System.currentTimeMillis())); 

		// Handler para leer respuesta
		handler = new Handler(Aplicacion.instance.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A reply that fails to parse, or parses to null, is ignored.
				String response = msg.getData().getString("RESPONSE");
				MapMyTracksResponse trackResponse;
				try {
					trackResponse = mmtClient.trataMensaje(response);
					if (trackResponse==null) return;
				} catch (Exception e) {
					return;
				}
				
				Track trackObj = TrackLogger.getInstance().getTrackSessionInstance();
				
				// Type 0 answers a start: it stores trackId and confirms the sent points, and if
				// tracking was stopped while the start was pending, the remote activity is closed
				// at once. Types 1 and 3 only confirm points, type 4 shows the error, and any
				// other type only reaches the marker update below.
				switch(trackResponse.getTipo()) {
					case 0: 
						trackId = ((MapMyTracksStart)trackResponse).id;
						currentPoint = tempPoint;
						if (!active && trackId>=0) pushTrackUpdate(); 
						break;
					case 1:
					case 3:
						currentPoint = tempPoint;
						break;
					case 4:
						app.showMessage("MapMyTracks error: "+trackResponse.toString(), Toast.LENGTH_LONG);
						break;
				}		

				// The marker goes to the last confirmed point, at index currentPoint-1: with
				// currentPoint 14 that is point 13. Without a projection, lastPoint keeps its old
				// value.
				int count = trackObj.getLastSegment().size();
				if (currentPoint>0 && count>0) {
					currentPoint = currentPoint<=count?currentPoint:count;
					GeoPoint punto = trackObj.getLastSegment().pointAt(currentPoint-1);
					if (punto!=null) {
						Projection2 proyeccion = overlay.projection;
						if (proyeccion!=null) {
							int XY[] = new int[] {0,0};
							proyeccion.metersToPixels(punto.latitude, punto.longitude, XY);
							lastPoint = new CanvasRenderer(XY[0], XY[1], punto.longitude, punto.latitude, punto.elevation);
						}
					}
				}
			}
		};
		
		// Clase de conexión
		trackSender = new ServidorMapMyTracks(handler);
		
		// If the reply parser cannot be created, tracking is left inactive and false is returned
		// before anything is sent.
		try {
			mmtClient = new MapMyTracksMessageHandler();
		} catch (Exception e) {
			active = false;
			return false;
		}
		
		// Indica desde dónde hay que empezar a enviar
		currentPoint = trackObj.getLastSegment().size();

		// Envía lo primero
		sendPoints();

		// Publica el runnable para que se repita
		handler.postDelayed(refreshTask, refreshInterval);
		
		return true;
	}

	public final void stopTracking(boolean sendUpdate) {
		// A null handler means tracking never started or was already stopped, so repeated calls do
		// nothing.
		if (handler == null) return;
		
		// Stop repeating tasks and delete handler
		handler.removeCallbacks(refreshTask);
		
		// Flushes the unsent points only when a remote activity exists; with trackId -1,
		// sendPoints would start a new activity instead.
		if (trackId>=0) sendPoints();

		// Cleared after the flush. If a start reply arrives later, case 0 sees active false and
		// closes the activity itself.
		active = false;
		if(sendUpdate) {
			if (trackId>=0) pushTrackUpdate();
		}
		
		// Reset so the next startTrack starts from scratch; a null handler marks the controller as
		// stopped.
		currentPoint = 0;
		tempPoint = 0;
		lastPoint = null;
		trackId = -1;
		
		handler = null;
	}

	@Override
	public void onDestroy() {		
	}

	@Override
	public void loadPreferences() {
		SharedPreferences pref = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);		
		// Defaults are "private" and "running" when the profile has no value.
		defaultPrivacy = pref.getString("mapmytracks_pripub", "private");
		defaultActivity = pref.getString("mapmytracks_act", "running");
	}

	@Override
	public void onResume() {
		state = LoggerConstants.State.STARTED;
		overlay.setPintate(true);
	}
	@Override
	public void saveState(){
		// Only non-CREATED states are stored; in CREATED the saved bundle is removed, so
		// restoreState finds nothing to resume.
		if (state != LoggerConstants.State.CREATED) {
			Bundle bu = new Bundle();
			bu.putBoolean("activo", state!=LoggerConstants.State.CREATED);
			bu.putInt("currPoint", currentPoint);
			bu.putInt("currPointTemp", tempPoint);
			bu.putLong("idMyTrack", trackId);
			bu.putString("pripub", privacy);
			bu.putString("tipo", trackType);
			StateStore.put(bu,"ESTADO_LiveTrackingService");
		} else {
			StateStore.remove("ESTADO_LiveTrackingService");
		}		
	}
	@Override
	public void onPause() {
		// Hides the marker and persists progress, so the session can be resumed after the process
		// ends.
		state = LoggerConstants.State.PAUSED;
		overlay.setPintate(false);

		saveState();
	}
	@Override
	public void restoreState(boolean clear){
		// Resumes only when the bundle is flagged active; a missing privacy or type falls back to
		// the profile defaults. startTrack later resets currentPoint to the segment size, so the
		// restored trackId decides whether the first send updates the earlier remote activity.
		if (clear)
			StateStore.remove("ESTADO_LiveTrackingService");
		else {
			Bundle bu = StateStore.get("ESTADO_LiveTrackingService", null);
			if (bu!=null)  {
				if (bu.getBoolean("activo", false)) {
					loadPreferences();
					currentPoint = bu.getInt("currPoint");
					tempPoint = bu.getInt("currPointTemp");
					trackId = bu.getLong("idMyTrack");
					// Recupera privacidad y tipo
					privacy = bu.getString("pripub");
					if (privacy==null) privacy = defaultPrivacy;
					trackType = bu.getString("tipo");
					if (trackType==null) trackType = defaultActivity;				
					app.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							resumeTracking();
						}
					});
					
				}
			}			
		}
	}
		
	private void resumeTracking() {
		// Registers the controller, restarts sending, records the outcome in the settings and
		// leaves the state PAUSED before saving and publishing it.
		app.services.register(this);
		app.settings.liveTrackingActive = startTrack(privacy, null, trackType);
		state = LoggerConstants.State.PAUSED;
		saveState();
		publishState();
	}
	
	
	public final void pushTrackUpdate() {
		
		// Closes the remote activity trackId; this needs the trackSender created by startTrack.
		trackSender.stopActivity(user, password, trackId+"");

	}
	
	
	@Override
	public void start(Object... objects){
		super.start(objects);

		// Calculate privacity and track type
		privacy = defaultPrivacy;
		trackType = defaultActivity;
		// The first two arguments override the defaults. If objects[0] is a String but objects[1]
		// is not, the cast fails after privacy is set, so trackType keeps the default.
		if (objects!=null && objects.length>=2) {
			try {
				privacy = (String) objects[0];
				trackType = (String) objects[1];
			} catch (Exception e) {}
		}
		overlay.setPintate(true);		
				
		app.settings.liveTrackingActive = startTrack(privacy, null, trackType);
		
		// Save state
		saveState();
		
		
	}

	
	@Override
	public void stop() {
		super.stop();
		overlay.setPintate(false);
		// Flushes the remaining points, closes the remote activity and then marks live tracking as
		// off in the settings.
		stopTracking(true);
		app.settings.liveTrackingActive = false;

		saveState();
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.LIVETRACKING;
	}

	public MapOverlay2 overlay;

	@Override
	public MapLayer2 getOverlay() {
		return overlay;
	}

}
