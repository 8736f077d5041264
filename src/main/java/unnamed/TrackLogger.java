/*
 * Records GPS positions into a track. The location listener hands each location to onGpsLocation,
 * which sets its altitude, checks provider and accuracy, refreshes the live dashboard cells and,
 * while recording and not suspended, passes it to processLocation. That method drops points that
 * are too close, measures stops, appends through appendLocation under the segment's write lock,
 * then updates distance, speed, time and climb on both the track and its last segment, and may
 * split the segment or speak progress. startLogging must run before any point is recorded, and
 * stopLogging saves or exports the result; saveState and restoreState carry the flags and track id
 * across restarts.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import com.obdera.oruxmaps.R;

/**
 * The track recorder: takes the GPS fixes, filters them (accuracy, minimum distance, stops),
 * appends them to the current segment, keeps distance, time, climb and speeds and the dashboard
 * values, splits segments automatically, adds waypoints, and saves (and exports) the track when
 * recording stops.
 */
public class TrackLogger extends AbstractLogger {

	/**
	 * Created by getInstance on its first call and returned on every later one.
	 */
	private static TrackLogger instance = null;

	/**
	 * Dashboard cells: each update method below writes a cell's value and decimals, or the dashes
	 * placeholder when GPS or recording is off; loadPreferences sets their units.
	 */
	private DashboardModel.DashboardCell declination = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TMG);
	private DashboardModel.DashboardCell sunset = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PUESTA_SOL);
	private DashboardModel.DashboardCell sunrise = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.SALIDA_SOL);
	private DashboardModel.DashboardCell course = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUMBO_GPS);
	private DashboardModel.DashboardCell altitude = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ALTITUD);
	private DashboardModel.DashboardCell maxSpeed = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.VELOCIDAD_MAXIMA);
	private DashboardModel.DashboardCell speed = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.VELOCIDAD);
	private DashboardModel.DashboardCell recordingTime = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TIEMPO_GRABANDO);
	private DashboardModel.DashboardCell distance = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DISTANCIA_RECORRIDA);
	private DashboardModel.DashboardCell gradient = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.FINEZA);
	private DashboardModel.DashboardCell averageSpeed = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.VELOCIDAD_MEDIA);
	private DashboardModel.DashboardCell climb = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ALTURA_SUBIDA);
	private DashboardModel.DashboardCell descent = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ALTURA_BAJADA);
	private DashboardModel.DashboardCell slope = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PENDIENTE);

	/**
	 * Zero-padded formats: three digits for the course (7 becomes "007"), two for hours, minutes,
	 * seconds and fractional digits.
	 */
	private final DecimalFormat threeDigitFormat = new DecimalFormat("000");
	private final DecimalFormat twoDigitFormat = new DecimalFormat("00");

	/**
	 * 0 applies the preference interval, distance and accuracy; 1 and any other value select the
	 * fixed presets in setGpsMode.
	 */
	private int gpsMode;
	public int bearing;
	public float currentSpeed;
	/**
	 * Holds the bearingTo result from the previous recorded point to the newest one;
	 * updateDeclination shows it as an integer.
	 */
	public float stepDistance;
	/**
	 * Altitude of the latest accepted location after averaging; climb, slope and the altitude
	 * extremes are measured from it.
	 */
	public double accumulatedAltitude;
	/**
	 * Integer slope percent over the last stretch longer than 80 m.
	 */
	public int slopePercent;
	private boolean tracking;
	public double trackDistance;
	/**
	 * When true, the dashboard and the voice announcements use whole-track totals; otherwise they
	 * use the last segment's values.
	 */
	private boolean showTotals;

	/**
	 * Time of the last location moving at 0.25 m/s or more; stop length is measured from it.
	 */
	private long lastGpsTime;
	/**
	 * Set when a long stop closed a segment; until it clears, slow locations do not open the next
	 * segment.
	 */
	private boolean gapDetected;
	/**
	 * Current stop length in ms, kept so that each new location adds only the growth to the paused
	 * time.
	 */
	private long stoppedTime;
	/**
	 * Stop length in ms that closes the segment; Long.MAX_VALUE means no limit.
	 */
	private long maxStillTime = Long.MAX_VALUE;
	/**
	 * Set while locations fail the accuracy limit, so GPS is restarted once on loss and once on
	 * recovery.
	 */
	private boolean gpsLost;

	/**
	 * minGpsTime, minGpsDistance and precisionSetting hold the preference values; minDelay,
	 * distanceMin and precisionLimit are the values in force, copied from them in mode 0 or set by
	 * the presets.
	 */
	private int minGpsTime;
	private int minGpsDistance;
	private int precisionSetting;
	private int precisionLimit;
	private int minDelay;
	private int distanceMin;
	/**
	 * Minimum span of location time, in ms, between periodic saves and segment reductions;
	 * loadPreferences caps it at 15000.
	 */
	private long saveIntervalMs;
	/**
	 * Location time at which the last periodic save ran.
	 */
	private long lastReduceTime;

	/**
	 * Segment period in ms: 0 means off, and startLogging raises any shorter nonzero value to
	 * 45000.
	 */
	private long autoSegmentTime;
	/**
	 * The preference value divided by distanceFactor, so it compares directly with the stored
	 * segment distances.
	 */
	private float autoSegmentDistance;

	private boolean autoKml;
	private boolean autoGpx;
	private boolean noGpsAlert;
	private String noGpsAlertRingtone;
	private boolean gpsAlert;
	private String gpsAlertRingtone;
	private boolean waypointFirst;
	private boolean useNmeaAltitude;
	private boolean autoMapMyTracks;
	private boolean useBarometer;
	private boolean altitudeFromDem;

	/**
	 * Distance covered at the last voice announcement; the next one comes once another ttsDistance
	 * has been covered.
	 */
	private double lastAnnouncedDistance;

	private double sunAngle;
	/**
	 * Time from which the next sun calculation waits a day; 0 forces a calculation on the next
	 * location.
	 */
	private long lastSunCalc;
	private final String emptyValue = "--";
	private final String emptyDecimal = ".00";

	/**
	 * While true, locations still update the dashboard but are not recorded.
	 */
	private boolean suspended;
	private Track track;
	private boolean logging;
	private GeoidUndulationModel elevationModel = new GeoidUndulationModel();
	private boolean externalGps;
	private StoppableThread loggingTask;
	private Timer noGpsTimer;

	private Timer autoSegmentTimer;

	/**
	 * The no-GPS alert interval is minGpsTime times this factor, but never less than
	 * minAutoSaveInterval ms.
	 */
	private int gpsTimeFactor = 4;
	private int minAutoSaveInterval = 60000;
	private int autoSaveInterval;

	/**
	 * Horizontal distance divided by height change over the last slope stretch, negated; 0 on flat
	 * ground.
	 */
	private double currentSlope;
	
	/**
	 * Most recent location of any provider and accuracy; cleared when GPS stops.
	 */
	private Location lastLocation;
	/**
	 * Copy-on-write, so listeners can be added or removed while appendLocation iterates over them.
	 */
	private final java.util.concurrent.CopyOnWriteArrayList<PacketListener> pointListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
	/**
	 * Last recorded point; null means the next accepted location starts a segment.
	 */
	private Location lastTrackPoint;
	/**
	 * The recorded point before lastTrackPoint, used for the step time and the bearing.
	 */
	private Location lastTrackPrevPoint;
	/**
	 * Start of the current slope stretch, moved forward each time a stretch exceeds 80 m.
	 */
	private Location lastSlopePoint;
	/**
	 * Receives platform locations; only location changes are acted on, and provider and status
	 * events are ignored.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onGpsLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * The track is created before loadPreferences, which may read its distance when voice alerts
	 * are on; the dashboard is then filled once.
	 */
	protected TrackLogger() {
		super();
		track = new Track();
		loadPreferences();
		updateAllValues();
	}

	// Accessors used by the helper tasks.
	public static void setLoggingTask(TrackLogger logger, StoppableThread task) {
		logger.loggingTask = task;
	}

	public static Track trackOf(TrackLogger logger) {
		return logger.track;
	}

	public static void setSuspended(TrackLogger logger, boolean value) {
		logger.suspended = value;
	}

	public static boolean isLoggingOf(TrackLogger logger) {
		return logger.logging;
	}

	public static boolean isTrackingOf(TrackLogger logger) {
		return logger.tracking;
	}

	public static boolean isAutoKmlOf(TrackLogger logger) {
		return logger.autoKml;
	}

	public static boolean isAutoGpxOf(TrackLogger logger) {
		return logger.autoGpx;
	}

	public static boolean isNoGpsAlertOf(TrackLogger logger) {
		return logger.noGpsAlert;
	}

	public static String noGpsAlertRingtoneOf(TrackLogger logger) {
		return logger.noGpsAlertRingtone;
	}

	public static boolean isWaypointFirstOf(TrackLogger logger) {
		return logger.waypointFirst;
	}

	public static int minDelayOf(TrackLogger logger) {
		return logger.minDelay;
	}

	public static int autoSaveIntervalOf(TrackLogger logger) {
		return logger.autoSaveInterval;
	}

	public static boolean isGpsLostOf(TrackLogger logger) {
		return logger.gpsLost;
	}

	public static Timer autoSegmentTimerOf(TrackLogger logger) {
		return logger.autoSegmentTimer;
	}

	public static void setNoGpsTimer(TrackLogger logger, Timer timer) {
		logger.noGpsTimer = timer;
	}

	public static Timer noGpsTimerOf(TrackLogger logger) {
		return logger.noGpsTimer;
	}

	public static void setLastTrackPoint(TrackLogger logger, Location location) {
		logger.lastTrackPoint = location;
	}

	public static Location lastTrackPointOf(TrackLogger logger) {
		return logger.lastTrackPoint;
	}

	public static Location lastLocationOf(TrackLogger logger) {
		return logger.lastLocation;
	}

	public static boolean isExternalGpsOf(TrackLogger logger) {
		return logger.externalGps;
	}

	public static LocationListener locationListenerOf(TrackLogger logger) {
		return logger.locationListener;
	}

	/**
	 * Records a location directly, skipping onGpsLocation's altitude handling, accuracy check and
	 * logging test.
	 */
	public static void processLocationOf(TrackLogger logger, Location location) {
		logger.processLocation(location);
	}

	public static void addAutoWaypointOf(TrackLogger logger) {
		logger.addAutoWaypoint();
	}

	public static TrackLogger getInstance() {
		if (instance == null) {
			instance = new TrackLogger();
		}
		return instance;
	}

	public Track getTrack() {
		return track;
	}

	/** The track being recorded, or the last one. */
	public static Track getTrackSessionInstance() {
		return getInstance().track;
	}

	/** The current fix while GPS is tracking, else null. */
	public static Location getCurrentLocation() {
		return getInstance().getGpsLocation();
	}

	/** The last fix received, also when GPS has stopped since. */
	public Location getLastLocation() {
		return lastLocation;
	}

	/** Altitude of the last fix, 0 before the first. */
	public double getAltitude() {
		return lastLocation == null ? 0 : lastLocation.getAltitude();
	}

	public float getBearing() {
		return bearing;
	}

	public DashboardModel.DashboardCell getElapsedCell() {
		return recordingTime;
	}

	public DashboardModel.DashboardCell getDistanceCell() {
		return distance;
	}

	/** True while recording. */
	public boolean hasActiveTrack() {
		return logging;
	}

	/**
	 * Closes the current segment and opens a new one while recording; with addWaypoint (and the
	 * automatic waypoint setting) the end of the segment gets a waypoint, with save the track is
	 * stored first.
	 */
	public void newSegment(boolean addWaypoint, boolean save) {
		// Does nothing unless recording; the end waypoint is only added when the last segment
		// holds at least one point.
		if (!logging) return;
		if (addWaypoint && waypointFirst && track.getLastSegment().size() > 0) {
			addAutoWaypoint();
		}
		if (save) track.updateAsync(null, false);
		resetSegment();
		// With lastTrackPoint cleared, the next accepted location becomes the first point of the
		// new segment and resets the stop and slope references.
		lastTrackPoint = null;
		updateAllValues();
		publishState();
	}

	/** A sensor logger that adds its values to each recorded point. */
	public void addPointListener(PacketListener listener) {
		pointListeners.addIfAbsent(listener);
	}

	public void removePointListener(PacketListener listener) {
		pointListeners.remove(listener);
	}

	/** A waypoint added to the recording track and stored. */
	public void addWaypoint(Waypoint3 wpt) {
		addWaypoint(wpt, true);
	}

	/** Starts recording in the given mode (0 new track, 1 continue, 2 new segment, 3 GPS only). */
	public int startLogging(int mode, Handler handler) {
		return startLogging(false, mode);
	}

	/** As stopLogging(type, handler); stopGps says that the user turned GPS off. */
	public void stopLogging(int type, Handler handler, boolean stopGps) {
		stopLogging(type, handler);
	}

	public boolean isTracking() {
		return tracking;
	}

	/**
	 * Makes sure an open segment ends the track; with per-segment display the announcement mark
	 * restarts from zero.
	 */
	public void resetSegment() {
		track.ensureOpenSegment();
		if (!showTotals) {
			lastAnnouncedDistance = 0;
		}
	}

	public void createTrack() {
		Track track=new Track();
		setTrack(track);
	}
	/**
	 * Adopts a track for recording: its waypoints become editable, the announcement mark is
	 * computed from the distance already covered so announcements continue from it, and the map
	 * layer and dashboard switch to the new track.
	 */
	public void setTrack(Track t) {
		track=t;
		track.ensureOpenSegment();
		for (Iterator<Waypoint3> iterator = track.waypoints.iterator(); iterator.hasNext(); ) {
			Waypoint3 wpt = iterator.next();
			wpt.type = Waypoint3.Type2.EDITABLE;

		}
		lastAnnouncedDistance = (int) (showTotals ? track.totalDistance : track.getLastSegment().totalDistance)/app.settings.ttsDistance * app.settings.ttsDistance;
		// the map's layer draws the new track
		overlay.setTrack(track);
		updateAllValues();
		publishState();
	}

	public boolean hasTrack() {
		return (track.firstTrackPoint() != null || track.firstWaypoint() != null);
	}

	/**
	 * Null when GPS is not tracking, even though a last location may still be kept.
	 */
	public Location getGpsLocation() {
		return (tracking ? lastLocation : null);
	}

	/**
	 * With save, the track adds and reloads the waypoint; otherwise the waypoint is only added in
	 * memory.
	 */
	public void addWaypoint(Waypoint3 wpt, boolean save) {
		if (wpt != null) {
			wpt.type = Waypoint3.Type2.EDITABLE;
			if (save) {
				track.addAndReload(wpt);
			} else {
				track.addWaypoint(wpt);
			}
		}
	}

	/**
	 * Mode 0 takes the preference interval, distance and accuracy; mode 1 uses no delay, 5 m and
	 * no accuracy limit; any other value uses 30000 ms, 80 m and 50. A running GPS restarts with
	 * the new delay, and a recording's no-GPS timer is rescheduled. When the mode is unchanged
	 * nothing is applied, but the mode is still written to the settings.
	 */
	public void setGpsMode(int nuevo) {
		if (gpsMode != nuevo) {
			gpsMode = nuevo;
			if (gpsMode == 0) {
				minDelay = minGpsTime;
				distanceMin = minGpsDistance;
				precisionLimit = precisionSetting;
			} else {
				if (gpsMode == 1) {
					minDelay = 0;
					distanceMin = 5;
					precisionLimit = Integer.MAX_VALUE;
				} else {
					minDelay = 30000;
					distanceMin = 80;
					precisionLimit = 50;
				}
			}
			if (tracking) {
				stopGps();
				startGps(externalGps, false, minDelay);
			}
			// Computed from minGpsTime in every mode: 20000 × 4 gives 80000 ms, while 5000 × 4 =
			// 20000 is raised to 60000.
			autoSaveInterval = minGpsTime * gpsTimeFactor;
			if (autoSaveInterval < minAutoSaveInterval)
				autoSaveInterval = minAutoSaveInterval;
			if (logging) {
				scheduleNoGpsTimer(false);
				scheduleNoGpsTimer(true);
			}
		}
		app.settings.gpsMode = gpsMode;
	}

	/**
	 * Returns 0 on success. Otherwise it returns the startGps code (1 when the GPS provider is
	 * off, 2 or 3 from the external receiver status) and logging stays off, or 2 for an unknown
	 * mode. Modes 0 and 2 open a segment, mode 1 appends to the current one, and mode 3 only turns
	 * GPS on.
	 */
	public int startLogging(boolean habilitaGPS, int continuacion) {
		int ret = 0;
		// GPS is started only when it is not already tracking; on an error the method returns
		// before changing any state.
		if (!tracking) {
			ret = startGps(habilitaGPS, true, minDelay);
			if (ret == 0) {
				app.settings.gpsOn = true;
				tracking = true;
			} else {
				return ret;
			}
		}
		switch (continuacion) {
		case 0:
			logging = true;
			app.settings.loggingActive = true;
			resetSegment();
			scheduleNoGpsTimer(true);
			break;
		case 1:
			logging = true;
			app.settings.loggingActive = true;
			scheduleNoGpsTimer(true);
			break;
		case 2:
			logging = true;
			app.settings.loggingActive = true;
			resetSegment();
			scheduleNoGpsTimer(true);
			break;
		case 3:
			break;
		default:
			return 2;
		}
		// The rest of the setup and the start message apply to the recording modes only.
		if (continuacion < 3) {
			// Warns when both the time filter and the distance filter are zero.
			if (minGpsDistance == 0 && minGpsTime == 0) {
				app.showResourceMessage(com.obdera.oruxmaps.R.string.gps_warning,
						Toast.LENGTH_LONG);
			}
			if (autoMapMyTracks) {
				app.services.start(LoggerConstants.Kind.LIVETRACKING);
			}
			// Only one segment timer runs: any previous timer is cancelled first, and the first
			// split comes one full period after the start.
			if (autoSegmentTime > 0) {
				if (autoSegmentTime < 45000)
					autoSegmentTime = 45000;
				if (autoSegmentTimer != null) {
					autoSegmentTimer.cancel();
					autoSegmentTimer.purge();
				}
				autoSegmentTimer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						// A new segment at each period, while recording, made on the main thread
						// that records the fixes.
						if (logging) app.runOnUiThread(() -> newSegment(true, true));
					}
				};
				autoSegmentTimer.schedule(task, autoSegmentTime,
						autoSegmentTime);
			}
			String tipo = "";
			if (continuacion == 0) {
				tipo = app
						.getString(com.obdera.oruxmaps.R.string.gps_logging);
			} else if (continuacion == 1) {
				tipo = app.getString(
						com.obdera.oruxmaps.R.string.gps_logging_cont);
			} else {
				tipo = app
						.getString(com.obdera.oruxmaps.R.string.gps_logging_newseg);
			}
			// Whole minutes for the message, e.g. 600000 ms gives 10; the distance is converted
			// back to user units, and the block is shown only when either setting is nonzero.
			long tiempoTmp = autoSegmentTime / 60000;
			String flag = (autoSegmentTime + autoSegmentDistance == 0 ? ""
					: "\n" + app.getString(com.obdera.oruxmaps.R.string.autosegment) + ":\n"
							+ app.getString(com.obdera.oruxmaps.R.string.minutos_autosegemt) + ": " + tiempoTmp + "\n"
							+ app.getString(com.obdera.oruxmaps.R.string.dist)
							+ "("
							+ app.settings.distanceUnitLabel + "): "
							+ autoSegmentDistance * app.settings.distanceFactor);

			app.showMessage(tipo + flag, Toast.LENGTH_LONG);
		}
		// Stores the flags so restoreState can resume after a restart.
		saveState();
		publishState();
		app.updateWidgets(true);
		return 0;
	}

	/**
	 * With points, the track is saved; when the settings ask for file exports, this runs on a separate
	 * thread holding the current track. With no points, a stored empty track is removed. Type 0
	 * also stops GPS and tracking; any other type only ends logging.
	 */
	public void stopLogging(int type,final Handler handler) {
		// Storing happens only when recording was active. A track with points or waypoints is
		// saved, or exported when the settings ask for exports. An empty track already in the
		// database (dbId other than -1) is deleted and replaced by a new track.
		if (logging) {
			if (hasTrack()) {
				// Marks the end of the last segment, but only when that segment has points.
				if (waypointFirst
						&& track.getLastSegment().points.size() > 0) {
					addAutoWaypoint();
				}
				final Track final_track=track;
				// The old GPX/KML flags now live in the export list (auto_export).
				if (autoGpx || autoKml || app.settings.autoExport.length() > 0) {
					// Saved, then exported in the formats the settings ask for.
					final_track.exportAsync(handler);
				}else{
					track.updateAsync(handler, false);
				}
			}else{
				if (track.dbId != -1){
					TrackDatabase.getInstance().deleteTrack(track, false);
					track = new Track();
				}
			}
		}
		// These always reset, so calling this while not recording still clears the flags, slope
		// values and timers.
		logging = false;
		app.settings.loggingActive = false;
		gapDetected = false;
		// Type 0 also stops the logging task and GPS and clears the live location, course, speed
		// and altitude.
		if (type == 0) {
			if (loggingTask != null) {
				suspended = false;
				loggingTask.requestStop();
				loggingTask = null;
			}
			stopGps();
			tracking = false;
			app.settings.gpsOn = false;
			lastLocation = null;
			bearing = 0;
			currentSpeed = 0;
			accumulatedAltitude = 0;
		}
		slopePercent = 0;
		currentSlope = 0;
		if (autoSegmentTimer != null) {
			autoSegmentTimer.cancel();
			autoSegmentTimer.purge();
		}
		scheduleNoGpsTimer(false);
		// Makes the next recording open with a fresh first point.
		lastTrackPoint = null;
		updateAllValues();
		saveState();
		publishState();
		app.updateWidgets(true);
	}

	public void restartGps() {
		stopGps();
		startGps(false, false, minDelay);
	}

	/**
	 * Sums 1 while tracking and 2 while recording, plus 4 + 24 = 28 with the external receiver;
	 * e.g. tracking and recording on the internal GPS gives 3.
	 */
	public int getStatusCode() {
		return (tracking ? 1 : 0) + (logging ? 2 : 0) + (externalGps ? 4 : 0)
				+ (externalGps ? 8 | 16 : 0);
	}

	/**
	 * Shifts the current altitude by a; with save, the points recorded since the last call are
	 * shifted too. lastUpdateTime is set afterwards, so each call spreads only the change since
	 * the previous one.
	 */
	public void addAltitude(double a, boolean save) {
		accumulatedAltitude += a;
		if (save)
			applyAltitudeOffset(a);
		if (lastLocation!=null) lastLocation.setAltitude(accumulatedAltitude);
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Restarts GPS with no minimum delay, using the current externalGps value. The logging task is
	 * asked to stop, and lastLocation is cleared so the next location counts as the first.
	 */
	public void startTracking(boolean external) {
		if (loggingTask != null)
			loggingTask.requestStop();
		stopGps();
		suspended = true;
		lastLocation=null;
		startGps(externalGps, false, 0);
		suspended = false;
	}
	/**
	 * While recording, the event carries the segment's average speed, distance and duration
	 * instead of the instant speed.
	 */
	protected void notifyLocation(Location location) {
		double speed = location.getSpeed();
		double distance = 0;
		long time = 0;
		if (logging) {
			speed = track.getLastSegment().averageSpeed;
			distance = track.getLastSegment().totalDistance;
			time = track.getLastSegment().duration;
		}
		
		app.initNotifier.post(new LocationEvent(location, speed, distance, time));
	}


	/**
	 * Handles every location from the listener. Altitude comes from the DEM when it returns a
	 * value above -9999; otherwise it is the GPS altitude plus the geoid height when NMEA altitude
	 * is on. Only "gps" provider locations with accuracy below precisionLimit update speed, course
	 * and altitude and get recorded, while every location updates the sun times and is posted.
	 */
	public void onGpsLocation(Location location) {
		if (altitudeFromDem) {
			float alt = app.elevationData.elevationAt(location.getLatitude(),
					location.getLongitude());
			if (alt > -9999) {
				location.setAltitude(alt);
			} else {
				location.setAltitude(location.getAltitude()
						+ (useNmeaAltitude ? elevationModel.getGeoidHeight(
								location.getLatitude(), location.getLongitude())
								: 0));
			}
		} else {
			location.setAltitude(location.getAltitude()
					+ (useNmeaAltitude ? elevationModel.getGeoidHeight(location.getLatitude(),
							location.getLongitude()) : 0));
		}
		if (lastLocation != null) {
			lastLocation.getAltitude();
		} else {
			location.getAltitude();
			if (gpsAlert && tracking) {
				if (!suspended) {
					playAlert(gpsAlertRingtone);
				}
			}
		}

		if (lastLocation == null && gpsAlert && tracking) {
			if (!suspended) {
				playAlert(gpsAlertRingtone);
			}
		}

		// Average with the previous fix unless the altitude comes from the DEM
		double alt = location.getAltitude();
		// Example: 100 m before and 104 m now give 102 m. DEM altitudes are used as they are.
		if (lastLocation != null && !altitudeFromDem) {
			alt = (lastLocation.getAltitude() + alt) / 2;
		}
		// Stored before the accuracy check, so inaccurate locations also become the last location.
		lastLocation = location;
		if ("gps".equals(location.getProvider())) {
			if (location.getAccuracy() < precisionLimit) {
				// Accuracy has recovered: GPS restarts once with the normal minimum delay.
				if(gpsLost){
					gpsLost=false;
					stopGps();
					startGps(externalGps, false, minDelay);
				}
				currentSpeed = location.getSpeed();
				// Below 0.25 m/s the previous bearing is kept and written back, so a receiver
				// standing still does not turn the course.
				if (currentSpeed > 0.25) {
					bearing = (int) location.getBearing();
				} else {
					location.setBearing(bearing);
				}
				accumulatedAltitude = alt;
				location.setAltitude(accumulatedAltitude);
				updateAltitude();
				updateCourse();
				updateSpeed();

				// Points are recorded only while recording and not suspended.
				if (logging && !suspended) {
					processLocation(location);
				}
			} else {
				// Accuracy lost on the internal GPS: GPS restarts once with no minimum delay, and
				// the flag keeps this from repeating.
				if (!gpsLost && !externalGps) {
					gpsLost = true;
					stopGps();
					startGps(externalGps, false, 0);
				}
			}
		}
		updateSunTimes(lastLocation);
		app.prefsHelper.update(sunrise, sunset, altitude, course, speed);
		notifyLocation(location);
	}

	/**
	 * Builds the point and adds it to the last segment. Returns false without adding when the
	 * segment's write lock is held elsewhere, and processLocation then leaves its totals and
	 * reference points unchanged.
	 */
	private boolean appendLocation(Location location) {
		boolean gravado = false;
		long time = location.getTime();
		double lon = location.getLongitude();
		double lat = location.getLatitude();
		float alt = (float) location.getAltitude();
		TrackPoint2 tkpEnd;
		// Without listeners a plain point is stored. With listeners, each one fills a PacketMeta,
		// and they all share one Packet kept on the track.
		if (pointListeners.isEmpty()) {
			tkpEnd = new TrackPoint2(lon, lat, alt, time);
		} else {
			// The sensor loggers put their current values into the point and the track's stats.
			PacketMeta meta = new PacketMeta(lon, lat, alt, time);
			Packet packet = track.getObserver();
			if (packet == null) {
				packet = new Packet();
				track.setObserver(packet);
			}
			for (PacketListener listener : pointListeners) {
				listener.onPacket(packet, meta);
			}
			tkpEnd = meta;
		}
		if (track.getLastSegment().lock.writeLock().tryLock()) {
			try {
				if (track.getLastSegment().points.size() > 0) {
					addPoint(tkpEnd, false);
				} else {
					// First point of the segment: its start time is the location time, and it also
					// becomes the track date when this is the only segment.
					track.getLastSegment().startTime = location.getTime();
					if (track.getSegments().size() == 1) {
						track.date = new Date(track.getLastSegment().startTime);
					}
					addPoint(tkpEnd, true);
				}
				gravado = true;
			} finally {
				track.getLastSegment().lock.writeLock().unlock();
			}
		}
		// the map's layer takes the new point
		if (gravado) overlay.setTrack(track);
		if (gravado) app.updateWidgets(false);
		return gravado;
	}

	/**
	 * Marks the track's stats as stale; on a segment's first point, with waypointFirst set, a
	 * start waypoint is added without saving.
	 */
	private void addPoint(TrackPoint2 trkp, boolean iniciar) {
		track.getLastSegment().points.add(trkp);
		track.statsValid = false;
		if (iniciar) {
			if (waypointFirst) {
				addWaypoint(new Waypoint3(track, 0, 0, trkp.longitude,trkp.latitude,
						trkp.elevation,new Date(), 38, null, ""),false);
			}
		}
	}

	/**
	 * Filters and records one location, then updates every running total. A location is dropped
	 * when it is closer than distanceMin meters to the last recorded point, or while still
	 * standing after a stop gap; a stop longer than maxStillTime closes the segment.
	 */
	private void processLocation(Location location) {
		double segmentDistance = 0;
		boolean newSegment = false;
		if (lastTrackPoint != null) {
			// Standing still: the stop is measured from the last moving location, and only its
			// growth since the previous location goes into the paused times. Example: stop lengths
			// of 10 s then 15 s add 10 s, then 5 s.
			if (currentSpeed < 0.25) {
				long stillTime = location.getTime() - lastGpsTime;
				long diff = stillTime - stoppedTime;
				stoppedTime = stillTime;
				// The stop closes the segment: the segment is saved, a new one is opened, and this
				// slow location itself is not recorded.
				if (stoppedTime > maxStillTime) {
					gapDetected = true;
					if (waypointFirst) {
						addAutoWaypoint();
					}
					track.updateAsync(null, false);
					resetSegment();
					lastTrackPoint = null;
					return;
				}
				track.getLastSegment().pausedTime += diff;
				track.pausedTime += diff;
			} else {
				stoppedTime = 0;
				lastGpsTime = location.getTime();
			}
			segmentDistance = GeoMath.distance(location.getLatitude(),
					location.getLongitude(), lastTrackPoint.getLatitude(),
					lastTrackPoint.getLongitude());
			// Too close to the last point; the stop time above has still been counted.
			if (segmentDistance < distanceMin) {
				return;
			}
			// Checked before this step is added; the split happens after this location is
			// recorded.
			if (autoSegmentDistance > 0
					&& track.getLastSegment().totalDistance > autoSegmentDistance) {
				newSegment = true;
			}
		} else {
			// First point of a segment: after a stop gap it waits for a speed of at least 0.25
			// m/s, and all reference points start here.
			if (gapDetected) {
				if (currentSpeed < 0.25) {
					return;
				}
			}
			lastTrackPrevPoint = location;
			lastTrackPoint = location;
			lastSlopePoint = location;
			stoppedTime = 0;
			lastGpsTime = location.getTime();
		}
		gapDetected = false;

		// Totals change only when the point was actually stored.
		if (appendLocation(location)) {

			lastTrackPrevPoint = lastTrackPoint;
			lastTrackPoint = location;

			stepDistance = lastTrackPrevPoint.bearingTo(lastTrackPoint);

			// At most once per saveIntervalMs of location time the track is saved, and a last
			// segment over 4000 points is compressed until it fits.
			if (location.getTime() - lastReduceTime > saveIntervalMs) {
				lastReduceTime = location.getTime();
				track.updateAsync(null, false);
				// Halve the segment while it holds too many points
				while (track.getLastSegment().points.size() > 4000) {
					track.compressSegment(track.getLastSegment(), 4000);
					Log.i("oruxmaps-TrackLogger->","track reducido/2");
				}
			}

			long newTime = lastTrackPoint.getTime();
			long diffTime = newTime - lastTrackPrevPoint.getTime();
			// Step speed in m/s, e.g. 50 m in 10000 ms gives 5; it counts toward the maxima only
			// once the segment has lasted over 20000 ms.
			if (diffTime > 0) {
				if (track.getLastSegment().duration > 20000) {
					double speed = segmentDistance * 1000 / diffTime;
					if (speed > track.maxSpeed) {
						track.maxSpeed = speed;
					}
					if (speed > track.getLastSegment().maxSpeedValue) {
						track.getLastSegment().maxSpeedValue = speed;
					}
				}
			}
			// Duration runs from the segment's first point to this one, paused time included.
			track.getLastSegment().duration = newTime - track.getLastSegment().startTime;

			// On a segment's first point both references are this location, so the step adds 0
			// time and 0 distance.
			track.totalDuration += diffTime;
			track.getLastSegment().totalDistance += segmentDistance;
			track.totalDistance += segmentDistance;
			// Averages in m/s over the elapsed time, e.g. 1200 m in 600000 ms gives 2; moving
			// speed leaves out the paused time.
			if (track.getLastSegment().duration > 0) {
				track.getLastSegment().averageSpeed = 1000.0 * track.getLastSegment().totalDistance / track.getLastSegment().duration;
				track.averageSpeed = 1000.0 * track.totalDistance / track.totalDuration;
			}
			if (track.getLastSegment().duration - track.getLastSegment().pausedTime > 0) {
				track.getLastSegment().movingSpeed = 1000.0 * track.getLastSegment().totalDistance
						/ (track.getLastSegment().duration - track.getLastSegment().pausedTime);
				track.movingSpeed = 1000.0 * track.totalDistance
						/ (track.totalDuration - track.pausedTime);
			}
			double slopeSegmentDistance = GeoMath.distance(
					lastSlopePoint.getLatitude(),
					lastSlopePoint.getLongitude(),
					lastTrackPoint.getLatitude(),
					lastTrackPoint.getLongitude());
			// Slope and climb use stretches over 80 m. Example: 100 m at +5 m gives 5 % and a
			// gradient of -100 / 5 = -20. A height change under 1 m in either direction adds no
			// climb or descent.
			if (slopeSegmentDistance > 80) {
				double segmentHeight = accumulatedAltitude
						- lastSlopePoint.getAltitude();
				slopePercent = (int) (100 * segmentHeight / slopeSegmentDistance);
				if (segmentHeight != 0) {
					currentSlope = -slopeSegmentDistance / segmentHeight;
				} else {
					currentSlope = 0;
				}
				long slopeTime = newTime - lastSlopePoint.getTime();
				if (segmentHeight >= 1) {
					track.getLastSegment().elevationGain += segmentHeight;
					track.getLastSegment().ascent += slopeTime;
					track.totalElevationGain += segmentHeight;
					track.totalAscentTime += slopeTime;
				} else if (segmentHeight <= -1) {
					track.getLastSegment().elevationLoss -= segmentHeight;
					track.getLastSegment().descent += slopeTime;
					track.totalElevationLoss -= segmentHeight;
					track.totalDescentTime += slopeTime;
				}
				lastSlopePoint = lastTrackPoint;
				updateGradient();
			}

			// The segment and track altitude extremes use the averaged altitude.
			if (accumulatedAltitude > track.getLastSegment().maxAltitude) {
				track.getLastSegment().maxAltitude =accumulatedAltitude;
			}
			if (accumulatedAltitude < track.getLastSegment().minAltitude) {
				track.getLastSegment().minAltitude =accumulatedAltitude;
			}
			if (accumulatedAltitude > track.maxAltitude) {
				track.maxAltitude = accumulatedAltitude;
			}
			if (accumulatedAltitude < track.minAltitude) {
				track.minAltitude = accumulatedAltitude;
			}

			updateDistance();
			updateAverageSpeed();
			updateDescent();
			updateClimb();
			updateMaxSpeed();
			updateSlope();
			updateDeclination();
			updateRecordingTime();
			app.prefsHelper.update(recordingTime, climb, descent, averageSpeed, distance, slope, declination, maxSpeed);
			// the charts on screen redraw with the new point
			app.initNotifier.post(new ChartEvent());

			// Once the distance since the last announcement reaches the step, it speaks distance,
			// average speed and elapsed time from the freshly updated cells; e.g. 3725000 ms is
			// spoken as 1 h, 2 min and 5 s.
			if (app.settings.ttsDistance > 0 && tts != null) {				
				double actualDistance = (showTotals ? track.totalDistance : track.getLastSegment().totalDistance) ;
				if ((actualDistance-lastAnnouncedDistance)>=app.settings.ttsDistance){
					lastAnnouncedDistance = (int) actualDistance / app.settings.ttsDistance * app.settings.ttsDistance;
					long dur=(showTotals?track.totalDuration:track.getLastSegment().duration);
					long horasM=dur/3600000;
					long minutosM=(dur-horasM*3600000)/60000;
					long segundosM=(dur-horasM*3600000-minutosM*60000)/1000;
					String tiempoT=String.format(app.getString(com.obdera.oruxmaps.R.string.tts_tiempo_t)
							,String.valueOf(horasM)
							,String.valueOf(minutosM)
							,String.valueOf(segundosM)	
							) ; 
					String distanciaS=String.format(app.getString(com.obdera.oruxmaps.R.string.tts_distancia),new StringBuilder(String.valueOf(distance.value)).append(distance.decimals).toString()) + app.settings.distanceUnitLabel;

					String velocidadS=String.format(app.getString(com.obdera.oruxmaps.R.string.tts_velo),new StringBuilder(String.valueOf(averageSpeed.value)).append(averageSpeed.decimals).toString()) + app.settings.speedUnitLabel;
					tts.speak(distanciaS,TextToSpeech.QUEUE_ADD);
					tts.speak(velocidadS,TextToSpeech.QUEUE_ADD);

					tts.speak(String.format(app.getString(com.obdera.oruxmaps.R.string.tts_tiempo),tiempoT),TextToSpeech.QUEUE_ADD);
				}
			}


			// Splitting by distance: the segment is saved and closed, then this same location is
			// processed again as the first point of the new one.
			if (newSegment) {
				if (waypointFirst) {
					addAutoWaypoint();
				}
				track.updateAsync(null, false);
				resetSegment();
				lastTrackPoint = null;
				processLocation(location);
			}

			publishState();
		}
	}

	/**
	 * With activar and the alert on, any old timer is replaced by one that fires every
	 * autoSaveInterval. It sounds the alert when there is no recorded point or the last point's
	 * time is older than the interval; otherwise the timer is cancelled and cleared.
	 */
	private void scheduleNoGpsTimer(boolean activar) {
		if (noGpsAlert && activar) {
			if (noGpsTimer != null) {
				noGpsTimer.cancel();
				noGpsTimer.purge();
			}
			noGpsTimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					// No fix recorded within the interval: sound the alert.
					if (lastTrackPoint == null || System.currentTimeMillis() - lastTrackPoint.getTime() > autoSaveInterval) {
						playAlert(noGpsAlertRingtone);
					}
				}
			};
			noGpsTimer.schedule(task, autoSaveInterval, autoSaveInterval);
		} else {
			if (noGpsTimer != null) {
				noGpsTimer.cancel();
				noGpsTimer.purge();
			}
			noGpsTimer = null;
		}
	}

	/**
	 * Puts a waypoint at the last recorded point, with the last segment's report as its text; it
	 * is added without saving.
	 */
	private void addAutoWaypoint() {

		TrackPoint2 trkp = track.lastPoint();
		if (trkp != null) {
			String waptxt = TrackReportHtml.buildSegmentHtml(track.getLastSegment());
			Waypoint3 wpt = new Waypoint3(track, 0, 0, trkp.longitude,trkp.latitude,
					trkp.elevation,new Date(), 15, null, waptxt);
			addWaypoint(wpt, false);
			
		}
	}

	public static int startGpsOf(TrackLogger tl, boolean useExternal, boolean updateProvider,long minDelay) {
		return tl.startGps(useExternal, updateProvider,minDelay);
	}
	/**
	 * Returns 0 after starting the tracker, 1 when the internal GPS provider is off, or 2 or 3
	 * from the external receiver status; on an error nothing changes. lastSunCalc is cleared so
	 * the sun times are recomputed.
	 */
	private int startGps(boolean useExternal, boolean updateProvider,long minDelay) {
		GpsLocationTracker gpsMan = GpsLocationTracker.getInstance();
		if (useExternal) {
			int statGpsExterno = gpsMan.getExternalGpsStatus();
			if (statGpsExterno == 1) {
				return 2;
			}
			if (statGpsExterno == 2) {
				return 3;
			}
		} else if (!gpsMan.isProviderEnabled("gps")) {
			return 1;
		}
		lastSunCalc = 0;
		externalGps = useExternal;
		app.settings.externalGpsActive = externalGps;
		gpsMan.start(externalGps, false, minDelay, precisionLimit, locationListener);
		return 0;
	}

	public static void stopGpsOf(TrackLogger tl) {
		tl.stopGps();
	}

	private void stopGps() {
		GpsLocationTracker.getInstance().stop();
	}

	/**
	 * Time of the last altitude change, which marks the start of the span applyAltitudeOffset
	 * spreads over.
	 */
	private long lastUpdateTime;

	// Spreads the altitude change over the points recorded since the last update
	private void applyAltitudeOffset(double a) {
		if (track.getLastSegment() == null)
			return;
		// Example: a = 10 m over 100 s, so a point 50 s after lastUpdateTime rises 5 m while older
		// points stay as they are. The segment's extremes shift by the full amount.
		if (track.getLastSegment().points.size() > 0) {
			long now = System.currentTimeMillis();
			long ms = now - lastUpdateTime;
			try {
				track.getLastSegment().lock.writeLock().lock();
				for (TrackPoint2 pt : track.getLastSegment().points) {
					if (pt.time > lastUpdateTime) {
						pt.elevation += a * (pt.time - lastUpdateTime) / ms;
					}
				}
			} finally {
				track.getLastSegment().lock.writeLock().unlock();
			}
			track.getLastSegment().maxAltitude +=a;
			track.getLastSegment().minAltitude +=a;
			track.statsValid = false;
		}
	}



	/**
	 * Refreshes every dashboard cell from the current fields.
	 */
	protected void updateAllValues() {
		updateCourse();
		updateAltitude();
		updateSpeed();
		updateRecordingTime();
		updateDistance();
		updateAverageSpeed();
		updateClimb();
		updateDescent();
		updateSlope();
		updateDeclination();
		updateMaxSpeed();
		updateGradient();
	}

	protected void updateDeclination() {
		if (logging) {
			declination.value = String.valueOf((int) stepDistance);
		} else {
			declination.value = emptyValue;
		}
	}

	protected void resetSunCalc() {
		lastSunCalc = 0;
	}

	/**
	 * Recomputes sunrise and sunset at most once a day. The formatter is set to GMT, and the local
	 * offset in hours goes to the calculator: raw offset plus daylight saving when in effect, e.g.
	 * 1.0 + 1.0 = 2.0. Polar day or night, or a missing rise or set, shows dashes and leaves
	 * lastSunCalc unchanged, so the next location tries again.
	 */
	protected void updateSunTimes(Location location) {
		if (location != null) {
			long now = System.currentTimeMillis();
			if (now - lastSunCalc > 86400000) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				TimeZone tz = TimeZone.getDefault();
				double diff = tz.getRawOffset() / 3600000d;
				if (tz.inDaylightTime(new Date()))
					diff += tz.getDSTSavings() / 3600000d;
				SunTimeCalculator sb = new SunTimeCalculator(location
						.getLatitude(), location.getLongitude(), new Date(), diff,
						sunAngle);

				if (sb.isAlwaysNight() || sb.isAlwaysDay()) {
					sunset.value = emptyValue;
					sunrise.value = emptyValue;
				} else {
					if (sb.hasRise() && sb.hasSet()) {
						Date atemp = sb.getSetTime();
						if (atemp != null) {
							sunset.value = sdf.format(atemp);
						}
						atemp = sb.getRiseTime();
						if (atemp != null) {
							sunrise.value = sdf.format(atemp);
						}

						// Start of the current UTC day minus the raw zone offset; the next
						// calculation comes a day after that.
						lastSunCalc = now - now % 86400000
								- TimeZone.getDefault().getRawOffset();
					} else {
						sunset.value = emptyValue;
						sunrise.value = emptyValue;
					}
				}
			}
		} else {
			sunset.value = emptyValue;
			sunrise.value = emptyValue;
		}
	}

	protected void updateCourse() {
		if (tracking) {
			course.value = threeDigitFormat.format(bearing);
		} else {
			course.value = emptyValue;
		}
	}

	protected void updateAltitude() {
		if (tracking) {
			altitude.value = String.valueOf((int) (accumulatedAltitude * app.settings.altitudeFactor));
		} else {
			altitude.value = emptyValue;
		}
	}

	/**
	 * Converted with the speed converter. A factor above 10 shows the fraction in sixtieths after
	 * a colon, e.g. 5.5 gives "5" and ":30"; otherwise it shows hundredths, ".50".
	 */
	protected void updateMaxSpeed() {
		if (logging) {
			double s = 0;
			if (showTotals) {
				s = app.settings.speedConverter.convert(track.maxSpeed);
			} else {
				s = app.settings.speedConverter.convert(track.getLastSegment().maxSpeedValue);
			}
			maxSpeed.value = String.valueOf((int) s);
			if (app.settings.speedConverter.getFactor() > 10.0) {
				maxSpeed.decimals = ":"
						+ twoDigitFormat.format((int) ((s - (int) s) * 60));
			} else {
				maxSpeed.decimals = "."
						+ twoDigitFormat.format(Math.abs((int) ((s - (int) s) * 100)));
			}
		} else {
			maxSpeed.value = emptyValue;
			maxSpeed.decimals = emptyDecimal;
		}
	}

	/**
	 * Uses the same split as updateMaxSpeed, but from the instant speed, and is shown whenever GPS
	 * is tracking.
	 */
	protected void updateSpeed() {
		if (tracking) {
			double s = app.settings.speedConverter.convert(currentSpeed);
			speed.value = String.valueOf((int) s);
			if (app.settings.speedConverter.getFactor() > 10.0) {
				speed.decimals = ":" + twoDigitFormat.format((int) ((s - (int) s) * 60));
			} else {
				speed.decimals = "." + twoDigitFormat.format((int) ((s - (int) s) * 100));
			}
		} else {
			speed.value = emptyValue;
			speed.decimals = emptyDecimal;
		}
	}

	/**
	 * Example: 3725000 ms shows "01:02" with decimals ":05".
	 */
	protected void updateRecordingTime() {
		if (logging) {
			long rt = 0;
			if (showTotals) {
				rt = track.totalDuration;
			} else {
				rt = track.getLastSegment().duration;
			}
			long horas = rt / 3600000;
			long minutos = (rt - horas * 3600000) / 60000;
			long segundos = (rt - horas * 3600000 - minutos * 60000) / 1000;
			recordingTime.value = new StringBuilder(String
					.valueOf(twoDigitFormat.format(horas)))
					.append(":")
					.append(twoDigitFormat.format(minutos)).toString();
			recordingTime.decimals = ":" + twoDigitFormat.format(segundos);
		} else {
			recordingTime.value = emptyValue;
			recordingTime.decimals = ":00";
		}
	}

	/**
	 * Example: 12.345 in user units shows "12" with decimals ".34".
	 */
	protected void updateDistance() {
		if (logging) {
			double s = 0;
			if (showTotals) {
				s = track.totalDistance * app.settings.distanceFactor;
			} else {
				s = track.getLastSegment().totalDistance * app.settings.distanceFactor;
			}
			distance.value = String.valueOf((int) s);
			distance.decimals = "." + twoDigitFormat.format((int) ((s - (int) s) * 100));
		} else {
			distance.value = emptyValue;
			distance.decimals = emptyDecimal;
		}
	}

	/**
	 * Shown even when not recording; the sign is kept on the value and dropped from the decimals,
	 * so -20.5 gives "-20" and ".50".
	 */
	protected void updateGradient() {
		double g = currentSlope * app.settings.altitudeFactor;
		gradient.value = String.valueOf((int) g);
		gradient.decimals = "." + twoDigitFormat.format(Math.abs((int) ((g - (int) g) * 100)));
	}

	protected void updateAverageSpeed() {
		if (logging) {
			double s = 0;
			if (showTotals) {
				s = app.settings.speedConverter.convert(track.averageSpeed);
			} else {
				s = app.settings.speedConverter.convert(track.getLastSegment().averageSpeed);
			}
			averageSpeed.value = String.valueOf((int) s);
			if (app.settings.speedConverter.getFactor() > 10.0) {
				averageSpeed.decimals = ":"
						+ twoDigitFormat.format((int) ((s - (int) s) * 60));
			} else {
				averageSpeed.decimals = "."
						+ twoDigitFormat.format(Math.abs((int) ((s - (int) s) * 100)));
			}
		} else {
			averageSpeed.value = emptyValue;
			averageSpeed.decimals = emptyDecimal;
		}
	}

	protected void updateClimb() {
		if (logging) {
			if (showTotals) {
				climb.value = String.valueOf((int) (track.totalElevationGain * app.settings.altitudeFactor));
			} else {
				climb.value = String.valueOf((int) (track.getLastSegment().elevationGain * app.settings.altitudeFactor));
			}
		} else {
			climb.value = emptyValue;
		}
	}

	protected void updateDescent() {
		if (logging) {
			if (showTotals) {
				descent.value = String.valueOf((int) (track.totalElevationLoss * app.settings.altitudeFactor));
			} else {
				descent.value = String.valueOf((int) (track.getLastSegment().elevationLoss * app.settings.altitudeFactor));
			}
		} else {
			descent.value = emptyValue;
		}
	}

	protected void updateSlope() {
		if (logging && track.getLastSegment() != null) {
			slope.value = String.valueOf(slopePercent);
		} else {
			slope.value = emptyValue;
		}
	}


	

		/**
		 * Reads the current profile's preferences. Unreadable auto-segment and autosave values
		 * fall back to 0 and 1 and are written back. In mode 0 the active filters follow the new
		 * values and a recording's no-GPS timer is rescheduled; a tracking GPS restarts so the new
		 * delay and accuracy apply.
		 */
		@Override
		public void loadPreferences() {
			SharedPreferences shared = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
			waypointFirst = shared.getBoolean("app_wpt_first", false);
			minGpsTime = Integer.parseInt(shared.getString("gps_time", "0"));
			minGpsDistance = Integer.parseInt(shared.getString("gps_dist", "20"));
			precisionSetting = Integer.parseInt(shared.getString("gps_precision", "80"));

			// 0 in the accuracy preference means no limit.
			if (precisionSetting == 0)
				precisionSetting = Integer.MAX_VALUE;
			try {
				// The preference is in minutes; the value is kept in ms.
				autoSegmentTime = Long.parseLong(shared.getString("app_autotime", "0")) * 60000;
			} catch (Exception e) {
				autoSegmentTime = 0;
				shared.edit().putString("app_autotime", "0").commit();
			}
			try {
				autoSegmentDistance = (float) (Float.parseFloat(shared
						.getString("app_autodist", "0")) / app.settings.distanceFactor);
			} catch (Exception e) {
				autoSegmentDistance = 0;
				shared.edit().putString("app_autodist", "0").commit();
			}
			autoGpx = shared.getBoolean("app_autogpx", false);
			autoKml = shared.getBoolean("app_autokml", false);
			double saveFrag = 1.0;
			try {
				saveFrag = Double.parseDouble(shared
						.getString("app_autosave", "1."));
			} catch (Exception e) {
				saveFrag = 1.0;
				shared.edit().putString("app_autosave", "1").commit();
			}

			gpsAlert = shared.getBoolean("gps_aviso1", false);
			if (gpsAlert) {
				gpsAlertRingtone = shared.getString("app_ringtone_aviso1", null);
			}
			noGpsAlert = shared.getBoolean("gps_aviso_nogps", false);
			if (noGpsAlert) {
				noGpsAlertRingtone = shared.getString("app_ringtone_aviso_nogps", null);
			}

			if (gpsMode == 0) {
				minDelay = minGpsTime;
				distanceMin = minGpsDistance;
				precisionLimit = precisionSetting;
				autoSaveInterval = minGpsTime * gpsTimeFactor;
				if (autoSaveInterval < minAutoSaveInterval)
					autoSaveInterval = minAutoSaveInterval;
				if (logging) {
					scheduleNoGpsTimer(false);
					scheduleNoGpsTimer(true);
				}
			}
			// Example: 1 minute gives 60000, capped to 15000; 0.1 gives 6000.
			saveIntervalMs = (long) (saveFrag * 60000);
			if (saveIntervalMs > 15000)
				saveIntervalMs = 15000;
			resetSunCalc();

			showTotals = shared.getBoolean("dashboard_totales", true);

			// With voice or alerts enabled, they are started and the announcement mark is set from
			// the distance covered so far.
			if (app.settings.ttsEnabled || app.settings.ttsAlerts) {
				startAlerts();
				lastAnnouncedDistance = (int) (showTotals ? track.totalDistance : track.getLastSegment().totalDistance)/app.settings.ttsDistance * app.settings.ttsDistance;
			} else {
				stopAlerts();
			}

			sunAngle = Double.parseDouble(shared
					.getString("dashboard_sun", "90.833"));

			useNmeaAltitude = shared.getBoolean("gps_nmea", true);
			autoMapMyTracks = shared.getBoolean("mapmytracks_auto", false);
			useBarometer = shared.getBoolean("gps_barometer", false);
			altitudeFromDem = shared.getBoolean("gps_fromdem", false);

			// The preference is in seconds. An unparsable value keeps the previous limit, and
			// anything under 15000 ms turns the limit off.
			try {
				maxStillTime = Long.parseLong(shared
						.getString("maxTimeNoMovNewSeg", "0")) * 1000;

			} catch (NumberFormatException ex) {
			}
			if (maxStillTime < 15000)
				maxStillTime = Long.MAX_VALUE;

			if (tracking) {
				stopGps();
				startGps(externalGps, false, minDelay);
			}

			declination.unit = "\u00b0";
			course.unit = declination.unit;
			altitude.unit = app.settings.altitudeUnitLabel;
			maxSpeed.unit = app.settings.speedUnitLabel;
			speed.unit = app.settings.speedUnitLabel;
			recordingTime.unit = "";
			distance.unit = app.settings.distanceUnitLabel;
			gradient.unit = app.settings.altitudeUnitLabel;
			averageSpeed.unit = app.settings.speedUnitLabel;
			climb.unit = app.settings.altitudeUnitLabel;
			descent.unit = app.settings.altitudeUnitLabel;
			slope.unit = " %";
		}

		/**
		 * GPS is stopped in the background only when it is tracking without recording and no
		 * navigation, route or alarm feature holds it.
		 */
		@Override
		public void onPause() {
			state = LoggerConstants.State.PAUSED;
			saveState();
			if (tracking && !logging && !app.settings.gpsHeldByNavigation && !app.settings.gpsHeldByRoute && !app.settings.gpsHeldByAlarms) {
				stopGps();
			}
		}

		/**
		 * Restarts GPS only in the case where onPause stopped it, then pushes the cells to the
		 * display.
		 */
		@Override
		public void onResume() {			
			if (state == LoggerConstants.State.PAUSED && tracking && !logging && !app.settings.gpsHeldByNavigation && !app.settings.gpsHeldByRoute && !app.settings.gpsHeldByAlarms) {
				startGps(externalGps, false, minDelay);
			}
			app.prefsHelper.update(altitude, course, speed, recordingTime, climb, descent, averageSpeed, distance, slope, declination, maxSpeed);
			state = LoggerConstants.State.STARTED;
		}

		@Override
		public void start(Object...objects) {
			state = LoggerConstants.State.STARTED;
			saveState();
		}

		/**
		 * Ends recording and GPS fully; the saved state is then removed because the state is
		 * CREATED.
		 */
		@Override
		public void stop() {
			stopLogging(0, null);
			state = LoggerConstants.State.CREATED;
			saveState();
		}

		/**
		 * With ultVisualizado the saved state is discarded. Otherwise, when the saved state was
		 * active, the logger starts and pauses, reloads the stored track by id, and applies the
		 * GPS mode. If it was tracking, it restarts with mode 1 (continue) when it was recording,
		 * or mode 3 (GPS only) when it was not.
		 */
		@Override
		public synchronized void restoreState(boolean ultVisualizado) {
			if (ultVisualizado){
				StateStore.remove("ESTADO_TrackLogger");
			}else{
				Bundle map = StateStore.get("ESTADO_TrackLogger", null);
				if (map != null && map.getBoolean("activo", false)) {
					start();
					onPause();
					boolean logging = map.getBoolean("logging", false);
					boolean tracking = map.getBoolean("tracking", false);
					boolean externalGps = map.getBoolean("externalGps", false);
					int gpsStatus = map.getInt("gpsStatus", 0);
					long ult_track = map.getLong("track", -1);
					Track savedTrack = TrackDatabase.getInstance().loadTrack(ult_track, true, true, true, false);
					if (savedTrack != null) setTrack(savedTrack);
					setGpsMode(gpsStatus);
					if (tracking) startLogging(externalGps, logging ? 1 : 3);
				}
			}
		}
		
		/**
		 * Stores the flags, GPS mode and track id while the state is not CREATED; otherwise the
		 * stored state is removed.
		 */
		@Override
		public synchronized void saveState() {
			if (state != LoggerConstants.State.CREATED){
				Bundle map = new Bundle();
				map.putBoolean("activo", state != LoggerConstants.State.CREATED);
				map.putBoolean("logging", logging);
				map.putBoolean("tracking", tracking);
				map.putBoolean("externalGps", externalGps);
				map.putInt("gpsStatus", gpsMode);
				map.putLong("track", track.dbId);
				StateStore.put(map, "ESTADO_TrackLogger");
			}else{
				StateStore.remove("ESTADO_TrackLogger");
			}
		}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.TRACKLOGGER;
	}

	/** The track being recorded, drawn on the map: its path, then its waypoints. */
	private final TrackPathOverlay overlay = new TrackPathOverlay();

	@Override
	public MapLayer2 getOverlay() {
		return overlay;
	}

	/** Plays the alert ringtone (a content URI), if one is set. */
	private void playAlert(String ringtone) {
		if (ringtone == null || ringtone.length() == 0) return;
		// Any error while looking up or playing the sound is ignored.
		try {
			Ringtone r = RingtoneManager.getRingtone(app, Uri.parse(ringtone));
			if (r != null) r.play();
		} catch (Exception e) {
		}
	}

	/** Stops the alarm sound of an SOS. */
	public void stopSosAlarm() {
		AlarmHelper.stopAll();
	}

	/** Raises the SOS: the SOS screen counts down, then sends the position. */
	public void startSos() {
		app.openSosActivity();
	}

	/** Ends the SOS: its alarm stops and the next toggle raises it again. */
	public void stopSos() {
		app.settings.sosOn = false;
		stopSosAlarm();
	}
}
