/*
 * Uploads the recorded track's last segment live through a MapMyTracks client and draws a status
 * icon at the current position on the map. start calls startTracking, which builds the handler,
 * uploader and session, sends once and schedules updateTask on the handler after updateIntervalMs.
 * sendPoints sends the points between currPoint and the segment's current size, plus the pulse and
 * cadence found at each point's time. It starts a remote activity while trackId is -1 and updates
 * that activity afterwards. currPoint, currPointTemp, trackId and currentPosition are changed from
 * outside through the static accessors, and stop flushes the remaining points and closes the
 * remote activity.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import unnamed.MapProjection;
import unnamed.TrackingSession;
import unnamed.MapMyTracksClient;
import unnamed.WaypointLayer;
import unnamed.TimedValue;
import unnamed.HRMData;
import unnamed.MapSource;
import unnamed.EstadoActual;
import unnamed.PortionData;
import unnamed.Track;
import unnamed.ServiceType;
import unnamed.LoggerConstants;
import unnamed.LiveTrackingTask;
import unnamed.LiveTrackingHandler;
import unnamed.AbstractLogger;
import unnamed.PreferenceUtils;

public class LiveTrackingService extends AbstractLogger implements WaypointLayer {
	@Override
	public int compareTo(Object paramObject) {
		return compareOrder((WaypointLayer) paramObject);
	}

	private static LiveTrackingService instance;

	public static TrackLogger getTrackLogger(LiveTrackingService srv) {
		return srv.trackLogger;
	}

	public static Handler getHandler(LiveTrackingService srv) {
		return srv.handler;
	}

	/**
	 * Suffix added to the recorder's track name to build the uploaded track name, for example name
	 * plus "20240101_1230" for that minute.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd'_'HHmm");

	public static MapProjection getMapLayer(LiveTrackingService srv) {
		return srv.mapLayer;
	}

	public static long getUpdateInterval(LiveTrackingService srv) {
		return srv.updateIntervalMs;
	}

	public static boolean isTracking(LiveTrackingService srv) {
		return srv.tracking;
	}

	public static void setCurrPoint(LiveTrackingService srv, int paramInt) {
		srv.currPoint = paramInt;
	}

	public static int getCurrPointTemp(LiveTrackingService srv) {
		return srv.currPointTemp;
	}

	public static int getCurrPoint(LiveTrackingService srv) {
		return srv.currPoint;
	}

	public static void setCurrentPosition(LiveTrackingService srv,
			EstadoActual paramEstadoActual) {
		srv.currentPosition = paramEstadoActual;
	}

	public static void setTrackId(LiveTrackingService srv, long paramLong) {
		srv.trackId = paramLong;
	}

	public static TrackingSession getClient(LiveTrackingService srv) {
		return	srv.client;
	}

	private TrackLogger trackLogger;
	private Paint paint;
	private MapMyTracksClient uploader;
	private TrackingSession client;
	private Handler handler;

	private long updateIntervalMs;
	private long trackId;

	private MapProjection mapLayer;
	private boolean overlayActive;
	private boolean tracking;

	private String trackName;
	private String userName;
	private String password;
	private String trackTitle;
	private String trackDescription;
	private String trackActivity;

	private int currPoint;
	private int currPointTemp;
	private String activityType;
	private String privacy;
	private EstadoActual currentPosition;
	private String defaultActivity;
	private String defaultPrivacy;
	private float zoomLevel;
	private Runnable updateTask;
	private Bitmap icon;
	private int iconOffsetX;
	private int iconOffsetY;

	private LiveTrackingService() {
		this.trackLogger = ((TrackLogger) TrackLogger.getInstance());

		this.paint = new Paint();
		// Update period of 120 s, used for the first delayed run of updateTask.
		this.updateIntervalMs = 120000L;
		this.trackId = -1L;
		this.zoomLevel = 1.0F;
		this.updateTask = new LiveTrackingTask(this);
		this.icon = BitmapFactory.decodeResource(
				this.app.getResources(),
				R.drawable.status_envio_track);
		// Half the icon size, so the bitmap can be drawn centred on the position.
		this.iconOffsetX = (this.icon.getWidth() / 2);
		this.iconOffsetY = (this.icon.getHeight() / 2);
	}

	public static AbstractLogger getInstance() {
		if (instance == null)
			instance = new LiveTrackingService();
		return instance;
	}

	public static boolean isSupported() {
		return true;
	}

	@Override
	public void setMapSource(MapSource mapSource, int mapSourceId) {
		if (this.state == LoggerConstants.State.CREATED)
			return;
		if (mapSource == null)
			return;
		int[] xy = new int[2];
		this.mapLayer = mapSource.maps[mapSourceId]
				.getProjection();
		if ((this.mapLayer != null) && (this.currentPosition != null)) {
			this.mapLayer.toPixels(this.currentPosition.longitude,
					this.currentPosition.latitude, xy);
			this.currentPosition.x = xy[0];
			this.currentPosition.y = xy[1];
		}
	}

	@Override
	public void setXYMapa(Location paramLocation, int[] paramArrayOfInt) {
	}

	@Override
	public void draw(Canvas paramCanvas, int paramInt1, float paramFloat1,
			float paramFloat2, float paramFloat3, float paramFloat4,
			float paramFloat5) {
		if (this.state == LoggerConstants.State.CREATED)
			return;
		if (!this.overlayActive)
			return;
		// Only drawing pass 2 paints, and only while tracking with a known position.
		switch (paramInt1) {
		case 2:
			if (this.tracking && (this.currentPosition != null)) {
				paramCanvas.save();
				paramCanvas.scale(1.0F / this.zoomLevel, 1.0F / this.zoomLevel);
				// The translation is multiplied by zoomLevel to cancel the 1/zoomLevel scale just
				// applied, so the icon lands at (x - paramFloat1, y - paramFloat2) in the canvas's
				// original units while the bitmap itself is drawn at 1/zoomLevel size, rotated by
				// paramFloat5.
				paramCanvas.translate(this.zoomLevel
						* (this.currentPosition.x - paramFloat1),
						this.zoomLevel
								* (this.currentPosition.y - paramFloat2));
				paramCanvas.rotate(paramFloat5);
				paramCanvas
						.drawBitmap(this.icon, -this.iconOffsetX,
								-this.iconOffsetY, null);
				paramCanvas.restore();
			}
			break;
		}
	}

	@Override
	public List select(List paramList, int paramInt1, int paramInt2,
			float paramFloat) {
		return paramList;
	}

	@Override
	public void release() {
	}

	@Override
	public void setNivelZoom(float paramFloat) {
		this.zoomLevel = paramFloat;
	}

	public int compareOrder(WaypointLayer paramWaypointLayer) {
		// Returns a negative value when the other layer's order is above 304, a positive one when
		// it is below, and 0 when the order is equal.
		return 304 - paramWaypointLayer.getOrder();
	}

	@Override
	public int getOrder() {
		return 304;
	}

	private static String[] getCredentials() {
		SharedPreferences localSharedPreferences = PreferenceUtils
				.getPreferences(Aplicacion.instance.settings.currentProfile);
		return new String[] {
				localSharedPreferences.getString("mapmytracks_user", ""),
				localSharedPreferences.getString("mapmytracks_pass", "") };
	}

	/**
	 * The first argument becomes the track title and the third the activity. If creating the
	 * TrackingSession throws, tracking is reset and false is returned, although the handler and
	 * uploader have already been replaced.
	 */
	private boolean startTracking(String paramString1, String paramString2,
			String paramString3) {
		Track recorder = this.trackLogger.getTrack();
		this.tracking = true;
		this.trackTitle = paramString1;
		this.trackDescription = paramString2;
		this.trackActivity = paramString3;
		String[] credentials = getCredentials();
		this.userName = credentials[0];
		this.password = credentials[1];
		this.trackName = (recorder.name + this.dateFormat.format(new Date(
				System.currentTimeMillis())));
		this.handler = new LiveTrackingHandler(this,
				Aplicacion.instance.looper);
		this.uploader = new MapMyTracksClient(this.handler);
		try {
			this.client = new TrackingSession();
		} catch (Exception localException) {
			this.tracking = false;
			return false;
		}
		// Starts sending after the points already in the segment. For example, with 40 points
		// present, currPoint becomes 40, the first sendPoints finds nothing new and uploads
		// nothing.
		this.currPoint = recorder.lastSegment.points
				.size();
		sendPoints();
		this.handler.postDelayed(this.updateTask, this.updateIntervalMs);
		return true;
	}

	/**
	 * Runs only if tracking was started. It cancels the pending update, flushes the unsent points,
	 * closes the remote activity when asked and resets the counters so that a later start begins a
	 * new remote activity.
	 */
	private void stopTracking(boolean paramBoolean) {
		if (this.handler != null) {
			this.handler.removeCallbacks(this.updateTask);
			sendPoints();
			this.tracking = false;
			if (paramBoolean) {
				closeTrack();
			}
			this.currPoint = 0;
			this.currPointTemp = 0;
			this.currentPosition = null;
			this.trackId = -1L;
		}
		this.handler = null;
	}

	public static void pushPoints(LiveTrackingService service) {
		service.sendPoints();
	}
	
	/**
	 * sendPoints does not advance currPoint itself; it records the end of the batch in
	 * currPointTemp.
	 */
	private void sendPoints() {
		List localList1 = null;
		List<TimedValue> localList2 = null;
		List<TimedValue> localList3 = null;
		Track recorder = this.trackLogger.getTrack();
		// Clamps currPoint when the segment has fewer points than were already sent. For example,
		// currPoint 50 with a segment of 10 points becomes 10, which keeps subList within range.
		if (this.currPoint > recorder.lastSegment.points
				.size())
			this.currPoint = recorder.lastSegment.points
					.size();
		try {
			// The segment size is taken and the sublist copied under the read lock so both see the
			// same point list.
			recorder.lock.readLock().lock();
			this.currPointTemp = recorder.lastSegment.points
					.size();
			localList1 = new ArrayList(recorder.lastSegment.points.subList(this.currPoint,
					this.currPointTemp));
		} finally {
			recorder.lock.readLock().unlock();
		}
		// Pulse and cadence lists exist only when the track has an HRMData observer. Points with a
		// zero value are skipped, so these lists can be shorter than the point list, and they are
		// passed as null without an observer.
		if (localList1.size() > 0) {
			HRMData localHRMData = recorder.getObserver();
			if (localHRMData != null) {
				localList2 = new ArrayList<TimedValue>(localList1.size());
				localList3 = new ArrayList<TimedValue>(localList1.size());
				Iterator localIterator = localList1.iterator();
				while (localIterator.hasNext()) {
					PortionData localPortionData = (PortionData) localIterator
							.next();
					int i = localHRMData
							.getPulseAt(localPortionData.time);
					if (i > 0)
						localList2
								.add(new TimedValue(i,
										localPortionData.time));
					i = (int) localHRMData
							.getCadenceAt(localPortionData.time);
					if (i > 0)
						localList3.add(new TimedValue(i,
								localPortionData.time));
				}
			}
			Object localObject1;
			// A trackId of -1 means no remote activity is known yet, so the batch opens one with
			// the full metadata; otherwise it is appended to that id.
			if (this.trackId == -1L) {
				MapMyTracksClient uploader = this.uploader;
				String userName = this.userName;
				String password = this.password;
				String trackName = this.trackName;
				String trackTitle = this.trackTitle;
				String trackDescription = this.trackDescription;
				String trackActivity = this.trackActivity;
				localObject1 = "OruxMaps";
				String str = String.valueOf(this.app.settings.versionCode);

				uploader.startActivity(userName, password, trackName, trackTitle,
						trackDescription, trackActivity,
						localList1, localList2, localList3, (String) localObject1,
						str);
			} else {
				MapMyTracksClient uploader = this.uploader;
				String userName = this.userName;
				String password = this.password;
				String str = "" + this.trackId;
				uploader.updateActivity(userName, password, str,
						localList1, localList2,
						localList3);
			}
		}
	}

	private void closeTrack() {
		MapMyTracksClient uploader = this.uploader;
		String userName = this.userName;
		String password = this.password;
		String str = "" + this.trackId;
		uploader.stopActivity(userName, password, str);
	}

	@Override
	public void restoreState(boolean paramBoolean) {
		// true discards the saved state. Otherwise an active session is restarted with its saved
		// privacy and activity, using the defaults if they are missing, and then paused.
		if (paramBoolean) {
			stateStore.clear("ESTADO_LiveTrackingService");
		} else {
			Bundle localBundle = this.stateStore.load("ESTADO_LiveTrackingService");
			if (localBundle == null)
				return;
			if (!localBundle.getBoolean("activo", false))
				return;
			this.currPoint = localBundle.getInt("currPoint");
			this.currPointTemp = localBundle.getInt("currPointTemp");
			// Restored before start, and startTracking keeps it, so the next send updates the
			// existing remote activity instead of opening a new one.
			this.trackId = localBundle.getLong("idMyTrack");
			this.privacy = localBundle.getString("pripub");
			if (this.privacy == null)
				this.privacy = this.defaultPrivacy;
			this.activityType = localBundle.getString("tipo");
			if (this.activityType == null)
				this.activityType = this.defaultActivity;
			start(this.privacy, this.activityType);
			// Set again after start, because startTracking overwrote currPoint with the current
			// segment size. This way, points recorded since the saved position are sent on the
			// next upload.
			this.currPoint = localBundle.getInt("currPoint");
			onPause();
		}
	}

	@Override
	public void saveState() {
		if (this.state != LoggerConstants.State.CREATED) {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("activo", this.state != LoggerConstants.State.CREATED);
			localBundle.putInt("currPoint", this.currPoint);
			localBundle.putInt("currPointTemp", this.currPointTemp);
			localBundle.putLong("idMyTrack", this.trackId);
			localBundle.putString("pripub", this.privacy);
			localBundle.putString("tipo", this.activityType);
			stateStore.save(localBundle,
					"ESTADO_LiveTrackingService");
		} else {
			stateStore.clear("ESTADO_LiveTrackingService");
		}
	}

	@Override
	public void onPause() {
		this.state = LoggerConstants.State.PAUSED;
		this.overlayActive = false;
		saveState();
	}

	@Override
	public void onResume() {
		this.state = LoggerConstants.State.STARTED;
		this.overlayActive = true;
	}

	@Override
	public void loadPreferences() {
		SharedPreferences localSharedPreferences = PreferenceProfiles.getProfilePrefs(this.app.settings.currentProfile);
		this.defaultPrivacy = localSharedPreferences.getString("mapmytracks_pripub",
				"private");
		this.defaultActivity = localSharedPreferences.getString("mapmytracks_act",
				"running");
		this.paint.setColor(-16777216);
	}

	@Override
	public void start(Object... paramArrayOfObject) {
		super.start(paramArrayOfObject);
		this.privacy = this.defaultPrivacy;
		this.activityType = this.defaultActivity;
		// Arguments 0 and 1 override privacy and activity. A non-String element ends the overrides
		// through the caught exception, but an assignment already made is kept.
		if ((paramArrayOfObject != null) && (paramArrayOfObject.length >= 2))
			try {
				this.privacy = ((String) paramArrayOfObject[0]);
				this.activityType = ((String) paramArrayOfObject[1]);
			} catch (Exception localException) {
			}
		this.overlayActive = true;
		this.notifier.setStatus(ServiceType.LIVETRACKING, 1);
		// Privacy is passed in the title position and the description is null. The flag stores
		// whether the session could be created.
		this.app.settings.liveTrackingActive = startTracking(this.privacy, null, this.activityType);
		saveState();
	}

	@Override
	public void stop() {
		super.stop();
		this.overlayActive = false;
		stopTracking(true);
		this.notifier.setStatus(ServiceType.LIVETRACKING, 0);
		this.app.settings.liveTrackingActive = false;
		saveState();
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.LIVETRACKING;
	}
}
