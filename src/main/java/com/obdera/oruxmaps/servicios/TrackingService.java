/*
 * Shows other users' positions as markers on the map and plays an alarm when one comes within a
 * set distance. loadPreferences reads the wanted users, credentials, refresh interval and alarm
 * settings from the active profile and builds one marker per enabled user. start registers a
 * location listener and a repeating timer and starts the tracker on a handler bound to the main
 * looper. The map reaches the markers through the overlay field: tile loads reproject them and
 * draw paints them. The running state is saved in StateStore so restoreState can bring the service
 * back paused.
 */
package com.obdera.oruxmaps.servicios;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AlarmHelper;
import unnamed.AbstractLogger;
import unnamed.GeoMath;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.MapLayer2;
import unnamed.MapOverlay2;
import unnamed.MapSource;
import unnamed.MultitrackTracker;
import unnamed.MultitrackUserEntry;
import unnamed.MultitrackingClient;
import unnamed.PlacedWaypoint;
import unnamed.PreferenceProfiles;
import unnamed.Projection2;
import unnamed.LoggerConstants;
import unnamed.StateStore;
import unnamed.TrackingHandler;
import unnamed.TrackingPositionListener;
import unnamed.TrackingTimerTask;
import unnamed.Waypoint3;

/**
 * Single shared logger obtained through getInstance; the static getters below hand its private
 * fields, such as the live markers map, to code that is given the instance.
 */
public class TrackingService extends AbstractLogger {
	/**
	 * Keyed by MultitrackUserEntry, valued by PlacedWaypoint. loadPreferences clears and rebuilds it, so it
	 * only ever holds the enabled users from the last load.
	 */
	private HashMap markers;
	/**
	 * Every entry read by loadDesiredUsers, enabled or not; it is passed to the tracker each time
	 * startTimer runs.
	 */
	private ArrayList tracks;
	private Paint pTexto = new Paint();
	/**
	 * Delay and period of the timer in milliseconds, taken from the profile key multi_time with a
	 * default of 60000.
	 */
	private long interval;
	private String user;
	private String password;
	private String nick;
	private MultitrackingClient client = null;
	private Timer timer;
	private Handler handler;
	private static TrackingService instance;
	private MultitrackTracker tracker;
	private int mapIndex;
	private MapSource currentMap;
	private boolean active;
	/**
	 * Scale set through the overlay; draw scales the canvas by its inverse and multiplies offsets
	 * by it.
	 */
	private float nivelZoom = 1;
	/**
	 * Anchor of the icon in pixels, 16 and 40 units multiplied by screen density, so the marker's
	 * position falls at that point of the bitmap.
	 */
	private int offsetX, offsetY;// Corrección para la imagen
	/**
	 * Alarm radius already divided by distanceFactor; zero or less turns the proximity alarm off.
	 */
	private float distAlarm;
	private String alarma;
	/**
	 * Time of the last proximity check that passed its guard; checks less than 60000 ms after it
	 * return early.
	 */
	private long lastAlarma;
	/**
	 * Seeded in the constructor from the last known location and left empty if none is found.
	 */
	private Location myLoc = new Location("");

	/**
	 * Creates the handler and tracker once; start calls this before startTimer so the tracker
	 * exists when startTimer starts it.
	 */
	private void initHandler() {
		if (handler == null) {
			handler = new TrackingHandler(this, Aplicacion.instance.getMainLooper());
			tracker = new MultitrackTracker(handler);
		}
	}

	@Override
	public void loadPreferences() {
		tracks = TrackingService.loadDesiredUsers();
		// Rebuilt from scratch so removed or disabled users lose their marker; new markers carry
		// zero coordinates, which draw skips.
		markers.clear();
		for (@SuppressWarnings("rawtypes")
		Iterator it = tracks.iterator(); it.hasNext();) {
			MultitrackUserEntry track = (MultitrackUserEntry) it.next();
			if (track.enabled)

				markers.put(track, new PlacedWaypoint(null, 0, 0, 0, 0, 0, new Date(),track.type, track.nick, track.email));
		}
		// Long.parseLong throws on a non-numeric value, so a bad multi_time aborts the rest of
		// this method.
		interval = Long.parseLong(PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getString("multi_time", "60000"));

		String[] user_pass = TrackingService.loadCredentials();
		user = user_pass[0];
		password = user_pass[1];
		// The nick sent to the tracker is the default locale string, for example en_US; the third
		// element of loadCredentials is not read here.
		nick = Locale.getDefault().toString();
		pTexto.setColor(app.settings.colorLetter);
		pTexto.setTextSize(app.settings.wptTextSize);

		SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		// Example: a stored "500" with a distanceFactor of 1 gives a 500 unit radius; a missing
		// key gives 0, which disables the alarm.
		distAlarm = (float) (Float.parseFloat(preferences.getString("multitrack_distAlarm", "0")) / app.settings.distanceFactor);
		alarma = preferences.getString("multitrack_alarma", null);
	}
	
	/**
	 * The map is stored even while CREATED, but markers are only reprojected once the logger has
	 * been started.
	 */
	public void setMapSource(MapSource mapSource, int mapIndex) {
		if (mapSource == null)
			return;
		currentMap = mapSource;
		this.mapIndex = mapIndex;
		if (state == LoggerConstants.State.CREATED)
			return;
		Projection2 proyeccion = currentMap.layers[mapIndex].getProjection();
		int[] p = new int[2];
		for (Iterator it = markers.values().iterator(); it.hasNext();) {
			PlacedWaypoint marker = (PlacedWaypoint) it.next();
			// Each marker projects itself with the layer's projection; draw later reads its
			// screenX and screenY.
			marker.project(proyeccion, p);
		}

	}
    
	/**
	 * Only pass 2 paints anything, and only while started and active.
	 */
	public void draw(Canvas canvas, int mapIndex, int lonTopLeft, int latTopLeft, int width, int height, float iconRotation) {
		if (state == LoggerConstants.State.CREATED || active==false)
			return;
		switch (mapIndex) {
		case 2:
			canvas.save();
			canvas.scale(1/nivelZoom, 1/nivelZoom);
			long ahora = System.currentTimeMillis();
			for (Iterator it = markers.values().iterator(); it.hasNext();) {
				PlacedWaypoint marker = (PlacedWaypoint) it.next();
				// Any marker whose latitude and longitude sum to zero is skipped, which covers the
				// 0,0 placeholder set in loadPreferences.
				if (marker.latitude + marker.longitude == 0) // Sin coordenadas
					continue;
				// Multiplying by nivelZoom cancels the 1/nivelZoom scale: with zoom 2 and screenX
				// 100 past lonTopLeft, the shift is 200 scaled units, which is 100 in the caller's
				// units.
				canvas.translate(nivelZoom * (marker.screenX - lonTopLeft),nivelZoom * (marker.screenY - latTopLeft));
				canvas.rotate(iconRotation);
				if (marker.bitmap == null)
					marker.loadBitmap(true);
				canvas.drawBitmap(marker.bitmap, -offsetX, -offsetY, null);
				if (marker.getName() != null) {
					// Despite the name this is an age in milliseconds; past 120000 it is shown in
					// whole minutes, so 300000 ms gives "name (5 min.)".
					long minutes = ahora - marker.date.getTime();
					String sMarker = minutes > 120000 ? marker.getName()+ " ("	+ minutes / 60000 + " min.)" : marker.getName();
					canvas.drawText(sMarker, 4, 0, pTexto);
				}
				// Rotation and translation are undone in reverse order so each marker starts from
				// the same base; restore then removes the scale.
				canvas.rotate(-iconRotation);
				canvas.translate(-nivelZoom * (marker.screenX - lonTopLeft),-nivelZoom * (marker.screenY - latTopLeft));
			}
			canvas.restore();
			break;
		}
	}
	
	public void setNivelZoom(float zoomLevel) {
		this.nivelZoom = zoomLevel;
	}

	public void setXYMapa(Location myLoc, int[] xy) {
	}


	/**
	 * inicio true discards the saved state; otherwise a saved active flag starts the service and
	 * pauses it at once, so it returns paused.
	 */
	@Override
	public void restoreState(boolean inicio) {
		if (inicio) {
			StateStore.remove("ESTADO_TrackingService");
		} else {
			Bundle bundle = StateStore.get("ESTADO_TrackingService", null);
			if (bundle != null && bundle.getBoolean("activo", false)) {
				start();
				onPause();
			}
		}
	}
	
	@Override
	public void start(Object... params) {
		super.start(params);
		initHandler();
		active = true;
		app.initNotifier.register(LocationEvent.TYPE, listener);
		startTimer();
		app.settings.multiTracking = true;
		saveState();
	}

	@Override
	public void stop() {
		super.stop();
		active = false;
		app.initNotifier.unregister(LocationEvent.TYPE, listener);
		stopTimer();
		app.settings.multiTracking = false;
		saveState();
	}

	/**
	 * The timer keeps running while paused only when runInBackground is set.
	 */
	@Override
	public void onPause() {
		active = false;
		state = LoggerConstants.State.PAUSED;
		saveState();
		if (!Aplicacion.instance.settings.runInBackground)
			stopTimer();
	}

	@Override
	public void onResume() {
		active = true;
		startTimer();
		state = LoggerConstants.State.STARTED;
		saveState();
	}
	
	@Override
	public void saveState() {
		// Inside this branch the stored activo flag is always true; a CREATED state removes the
		// key instead.
		if (state != LoggerConstants.State.CREATED) {
			Bundle b = new Bundle();
			b.putBoolean("activo", state != LoggerConstants.State.CREATED);
			StateStore.put(b, "ESTADO_TrackingService");
		} else {
			StateStore.remove("ESTADO_TrackingService");
		}
	}

	/**
	 * loadCredentials defaults missing values to "", so this is true only when both user and
	 * password are non-empty.
	 */
	public static boolean hasCredentials() {
		String[] user_pass = loadCredentials();
		return (user_pass != null && user_pass[0].length() != 0 && user_pass[1].length() != 0);
	}

	private final LocationListener2 listener = new TrackingPositionListener(this);

	/**
	 * Any running timer is cancelled first so two timers never run; the first task runs one
	 * interval after scheduling.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		TimerTask pos = new TrackingTimerTask(this);
		if (tracker != null)
			tracker.start(user, password, tracks, nick);
		timer.schedule(pos, interval, interval);
	}

	/**
	 * The cancelled timer is kept in the field; startTimer replaces it with a new one.
	 */
	private void stopTimer() {
		if (timer != null)
			timer.cancel();
		if (timer != null)
			timer.purge();
	}

	/**
	 * lastAlarma is updated before the loop, so the next check waits 60 s even when no marker is
	 * close. Each marker inside the radius plays the alarm, so two close users play it twice.
	 */
	private void checkProximity() {
		long now = System.currentTimeMillis();
		if (state == LoggerConstants.State.CREATED || distAlarm <= 0 || markers.size() == 0 || now-lastAlarma <= 60000)
			return;
		lastAlarma = now;
		double lat = myLoc.getLatitude();
		double lon = myLoc.getLongitude();
		for (Iterator it = markers.values().iterator(); it.hasNext();) {
			PlacedWaypoint marker = (PlacedWaypoint) it.next();
			double dist = GeoMath.distance(lat, lon, marker.latitude, marker.longitude);
			if (dist < distAlarm)
				AlarmHelper.play(alarma);
		}
	}

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static AbstractLogger getInstance() {
		if (instance == null)
			instance = new TrackingService();
		return instance;
	}

	/**
	 * A failure building the client is swallowed and leaves client null. The network provider's
	 * last fix is tried first, then GPS; any exception, such as a missing location permission,
	 * leaves myLoc empty.
	 */
	private TrackingService() {
		try {
			client = new MultitrackingClient(null);
		} catch (Exception e) {
		}
		markers = new HashMap();
		offsetX = (int) (16 * app.settings.screenDensity);
		offsetY = (int) (40 * app.settings.screenDensity);

		pTexto.setTypeface(Typeface.DEFAULT_BOLD);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null)
				loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null)
				myLoc.set(loc);
		} catch (Exception e) {
		}
	}

	public static void saveCredentials(String user, String pass, String nick) {
		SharedPreferences.Editor config = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit();
		config.putString("multitrack_user", user);
		config.putString("multitrack_pass", pass);
		config.putString("multitrack_nick", nick);
		config.commit();
	}

	/**
	 * Four pipe-separated lists read in parallel by index. Example: users "a|b", nicks "x|y",
	 * enabled "1|0" gives two entries with only a enabled. An entry missing from nicks or enabled
	 * throws inside the try and is dropped; type is set only when present.
	 */
	public static ArrayList loadDesiredUsers() {

		SharedPreferences settings = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		String users = settings.getString("multitrack_users_des2", "");
		String nicks = settings.getString("multitrack_nicks_des2", "");
		String enabled = settings.getString("multitrack_enabled_des2", "");
		String tipos = settings.getString("multitrack_tipos_des2", "");

		String userA[] = users.split("\\|");
		String nicksA[] = nicks.split("\\|");
		String enableA[] = enabled.split("\\|");
		String tiposA[] = tipos.split("\\|");
		ArrayList tracks;
		// Splitting "" yields one empty element, so the length of the raw string is what detects
		// an empty list.
		if (users.length() == 0 || userA == null || userA.length <= 0) {
			tracks = new ArrayList(0);
			return tracks;
		}
		tracks = new ArrayList(userA.length);
		for (int j = 0; j < userA.length; j++) {
			MultitrackUserEntry track = new MultitrackUserEntry();
			try {
				track.email = userA[j];
				track.nick = nicksA[j];
				track.enabled = enableA[j].equals("1");
				track.listType = MultitrackUserEntry.ListType.DESEADOS;
				if (tiposA.length > j) track.type = Integer.parseInt(tiposA[j]);
				tracks.add(track);
			} catch (Exception e) {
			}
		}

		return tracks;
	}

	/**
	 * Same parallel-list layout as loadDesiredUsers, without types, marking entries as shared.
	 */
	public static ArrayList loadSharedUsers() {
		SharedPreferences settings = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		String users = settings.getString("multitrack_users_com", "");
		String nicks = settings.getString("multitrack_nicks_com", "");
		String enabled = settings.getString("multitrack_enabled_com", "");

		String userA[] = users.split("\\|");
		String nicksA[] = nicks.split("\\|");
		String enableA[] = enabled.split("\\|");
		ArrayList tracks;
		if (users.length() == 0 || userA == null || userA.length <= 0) {
			tracks = new ArrayList(0);
			return tracks;
		}
		tracks = new ArrayList(userA.length);
		for (int j = 0; j < userA.length; j++) {
			MultitrackUserEntry track = new MultitrackUserEntry();
			try {
				track.email = userA[j];
				track.nick = nicksA[j];
				track.enabled = enableA[j].equals("1");
				track.listType = MultitrackUserEntry.ListType.COMPARTIDOS;
				tracks.add(track);
			} catch (Exception e) {
			}
		}
		return tracks;
	}

	/**
	 * Joins each field with "|" and removes the trailing separator; an empty list writes empty
	 * strings. Values containing "|" would split into extra entries when read back.
	 */
	public static void saveDesiredUsers(ArrayList tracks) {
		SharedPreferences.Editor config = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit();
		StringBuilder users = new StringBuilder();
		StringBuilder nicks = new StringBuilder();
		StringBuilder enabled = new StringBuilder();
		StringBuilder tipos = new StringBuilder();
		for (Iterator it = tracks.iterator(); it.hasNext();) {
			MultitrackUserEntry track = (MultitrackUserEntry) it.next();
			users.append(track.email).append("|");
			nicks.append(track.nick).append("|");
			enabled.append(track.enabled ? "1|" : "0|");
			tipos.append(track.type).append("|");
		}
		if (users.length() > 0) {
			users.deleteCharAt(users.length() - 1);
			nicks.deleteCharAt(nicks.length() - 1);
			enabled.deleteCharAt(enabled.length() - 1);
			tipos.deleteCharAt(tipos.length() - 1);
		}
		config.putString("multitrack_users_des", users.toString());
		config.putString("multitrack_nicks_des", nicks.toString());
		config.putString("multitrack_enabled_des", enabled.toString());
		config.putString("multitrack_tipos_des", tipos.toString());
		config.commit();
	}

	public static void saveSharedUsers(ArrayList tracks) {
		SharedPreferences.Editor config = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit();
		StringBuilder users = new StringBuilder();
		StringBuilder nicks = new StringBuilder();
		StringBuilder enabled = new StringBuilder();
		for (Iterator it = tracks.iterator(); it.hasNext();) {
			MultitrackUserEntry track = (MultitrackUserEntry) it.next();
			users.append(track.email).append("|");
			nicks.append(track.nick).append("|");
			enabled.append(track.enabled ? "1|" : "0|");
		}
		if (users.length() > 0) {
			users.deleteCharAt(users.length() - 1);
			nicks.deleteCharAt(nicks.length() - 1);
			enabled.deleteCharAt(enabled.length() - 1);
		}

		config.putString("multitrack_users_com", users.toString());
		config.putString("multitrack_nicks_com", nicks.toString());
		config.putString("multitrack_enabled_com", enabled.toString());
		config.commit();
	}

	/**
	 * Always returns three elements, each "" when its key is missing.
	 */
	public static String[] loadCredentials() {
		SharedPreferences settings = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		return new String[] { settings.getString("multitrack_user", ""),
				settings.getString("multitrack_pass", ""),
				settings.getString("multitrack_nick", "") };
	}
    

	public void reset() {

	}

	/**
	 * Negative when the other layer's priority is above 300, positive when below.
	 */
	public int compareToPriority(MapLayer2 another) {
		return 300 - another.getPrioridadPintado();
	}

	public int getPriority() {
		return 300;
	}
	
	public int compareTo(Object another) {
		return compareToPriority((MapLayer2)another);
	}
	
	/**
	 * Appends every marker hit at x,y to the caller's list and returns that same list.
	 */
	public List getPointsAt(List trkPointList,int x, int y, float nivelZoom) {
		float escala = 1/nivelZoom;
		for (Iterator it = markers.values().iterator(); it.hasNext();) {
			PlacedWaypoint tp = (PlacedWaypoint)it.next();
			if (tp.isHit(x,y,escala, 1f, 0f))
				trkPointList.add(tp);
		}
		return trkPointList;
	}

	public static MultitrackingClient getClient(TrackingService service) {
		return service.client;
	}

	public static ArrayList getTracks(TrackingService service) {
		return service.tracks;
	}

	public static Location getMyLocation(TrackingService service) {
		return service.myLoc;
	}

	public static MultitrackTracker getTracker(TrackingService service) {
		return service.tracker;
	}

	public static String getUser(TrackingService service) {
		return service.user;
	}

	public static String getPassword(TrackingService service) {
		return service.password;
	}

	public static String getNick(TrackingService service) {
		return service.nick;
	}

	public static MapSource getCurrentMap(TrackingService service) {
		return service.currentMap;
	}

	public static int getMapIndex(TrackingService service) {
		return service.mapIndex;
	}

	public static HashMap getMarkers(TrackingService service) {
		return service.markers;
	}

	public static void checkProximityOf(TrackingService service) {
		service.checkProximity();
	}

	public static void stopTimerOf(TrackingService service) {
		service.stopTimer();
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.MULTITRACKING;
	}

	/** The friends' markers on the map: the map hands its projection, zoom and passes to this logger. */
	public final MapOverlay2 overlay = new MapOverlay2() {
		@Override
		public void onTileLoaded(MapSource mapa, int mapaIndex) {
			super.onTileLoaded(mapa, mapaIndex);
			// Every tile load reprojects all markers against the map and layer it reports.
			setMapSource(mapa, mapaIndex);
		}

		@Override
		public void draw(Canvas canvas, int pass, int left, int top, int width, int height, float rotation) {
			TrackingService.this.draw(canvas, pass, left, top, width, height, rotation);
		}

		@Override
		public List<Waypoint3> filterVisible(List<Waypoint3> points, int x, int y, float zoom, float rotation) {
			return getPointsAt(points, x, y, zoom);
		}

		@Override
		public void invalidate() {
		}

		@Override
		public void setXYMapa(Location location, int[] xy) {
		}

		@Override
		public void setPintate(boolean painted) {
		}

		@Override
		public void setNivelZoom(float zoomLevel) {
			TrackingService.this.setNivelZoom(zoomLevel);
		}

		@Override
		public int getPrioridadPintado() {
			return getPriority();
		}

		@Override
		public int compareTo(MapLayer2 another) {
			return compareToPriority(another);
		}
	};

	@Override
	public MapLayer2 getOverlay() {
		return overlay;
	}
}
