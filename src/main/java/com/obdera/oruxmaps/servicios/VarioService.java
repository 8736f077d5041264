/*
 * Variometer logger: it classifies vertical speed against a sink threshold with hysteresis to
 * detect entering and leaving thermals, sums the height change while in one, and formats vertical
 * speed, average speed and thermal height into DisplayValue objects. startSensor attaches this
 * listener to the sensor and starts a VarioTimerTask; stopSensor detaches it, stops the timer and
 * releases all sounds. Settings come from loadPreferences, and the running state is saved in
 * stateStore so restoreState can bring it back paused. Static getters and setters let code holding
 * the instance read and update its filter state.
 */
package com.obdera.oruxmaps.servicios;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AbstractLogger;
import unnamed.DisplayType;
import unnamed.DisplayValue;
import unnamed.PreferencesHelper;
import unnamed.SensorData;
import unnamed.LoggerConstants;
import unnamed.ServiceType;
import unnamed.SoundCompletionListener;
import unnamed.VarioDisplayUpdater;
import unnamed.VarioSensor;
import unnamed.VarioSensorListener;
import unnamed.VarioTimerTask;

/**
 * Implementación del sonido vario en el mapa.
 * 
 */
public class VarioService extends AbstractLogger implements VarioSensorListener {

	private final String noValueText = "---";
	private final String zeroDecimals = ".00";
	private static VarioService instance;
	/**
	 * Static, so shared by every instance; each player stays referenced here until stopAllPlayers
	 * stops and releases it.
	 */
	private static HashSet<MediaPlayer> players = new HashSet<MediaPlayer>();

	private boolean soundEnabled;
	/**
	 * With the default -1.0 and hysteresis 0.2: above -0.8 counts as climbing, below -1.2 as
	 * sinking, anything between as balance.
	 */
	private double sinkThreshold;
	private int altitudeFilterSize = 4;
	private double hysteresis = 0.2;
	private long lastSoundTime;
	/**
	 * Timer period in milliseconds, 1000 divided by vario_uptime; the default 4 gives 250.
	 */
	private long updateInterval = 250;
	private long lastAltitudeTime;
	private double filteredVelocity;
	private long lastVelocityTime;
	private double velocityFilter = 2.0;
	private double filteredAltitude;
	private long lastUpdate;
	private long lastUpdateTime;
	private int counter;
	private double avgVerticalSpeed;
	private Timer timer;
	private VarioSensor sensor;
	private double climbTotal; // altura térmica
	private double currentAltitude;
	private long climbStartTime;
	private boolean inThermal;
	private long climbEndTime;
	/**
	 * The display texts are rebuilt at most once per this many milliseconds.
	 */
	private long displayInterval = 1000;
	private double maxVelocity = 6.0;
	private long averageWindow = 5000;
	private SensorData sensorData = SensorData.getInstance();
	private DisplayValue verticalSpeedDisplay = new DisplayValue(
			DisplayType.VELOCIDAD_VERTICAL);
	private DisplayValue averageSpeedDisplay = new DisplayValue(
			DisplayType.VELOCIDAD_MEDIA_VERTICAL);
	private double verticalSpeed;
	private DisplayValue thermalDisplay = new DisplayValue(
			DisplayType.ALTURA_TERMICA);
	
	private double baseAltitude;
	private double smoothedVelocity;
	
	
	/**
	 * Placeholders shown until the first display update.
	 */
	private String verticalSpeedDecimals = zeroDecimals;
	private String verticalSpeedInteger = noValueText;

	private String averageSpeedDecimals = zeroDecimals;
	private String averageSpeedInteger = noValueText;
	
	private String thermalInteger = noValueText;
	private String thermalSuffix = zeroDecimals;

	
	private VarioService() {
	}
	
	public static AbstractLogger getInstance() {
		if (instance==null)
			instance = new VarioService();
		return instance;
	}
	
    public static boolean isSensorAvailable() {
    	return VarioSensor.isAvailable();
    }

	public static void processSampleFor(VarioService service, double vel, double alt) {
		service.processSample(vel, alt); 
	}

	/**
	 * The state is decided from the verticalSpeed field, which callers set through
	 * setVerticalSpeed, while alt is compared against currentAltitude.
	 */
	private void processSample(double vel, double alt) {
		long now = System.currentTimeMillis();
		// First detect the state
		if (verticalSpeed>sinkThreshold+hysteresis) {
			// Climbing
			if (inThermal==true) {
				//we are already in a thermal - simply update the climb total
				climbTotal += currentAltitude - alt;
			} else {
				//this is a new thermal - update known variables and reset the total
				inThermal = true;
				// A new thermal resets the total and start time and clears the end time.
				climbTotal = 0;
				climbStartTime = now;
				climbEndTime = 0;
				playResource(Aplicacion.instance, R.raw.sweep1);
			}
		} else if (verticalSpeed<sinkThreshold-hysteresis) {
			// Sinking
			// thermal is over
			if (inThermal==true) {
				// Leaving a thermal records the end time and plays the same sweep sound as
				// entering one.
				inThermal = false;
				climbEndTime = now;
				playResource(Aplicacion.instance, R.raw.sweep1);
			}
		} else {
			// Balance
			//we are at approximately the same altitude as at the last sample
			// only do this if we are actually in a thermal
			if (inThermal==true)
				climbTotal += currentAltitude - alt;
		}
		//update display if necessary
		if (now-lastUpdateTime>displayInterval) {
			// Texts are rebuilt here and posted to the main thread through VarioDisplayUpdater.
			lastUpdateTime = now;
			updateThermalText();
			updateAverageSpeedText();
			updateVerticalSpeedText();
			Aplicacion.instance.post(new VarioDisplayUpdater(this));
		}
	}
	
	private void startTimer() {
		stopTimer();
		timer = new Timer(); // recreo el timer
		TimerTask pos = new VarioTimerTask(this);
		// First run after 2000 ms, then every updateInterval.
		timer.schedule(pos, 2000, updateInterval);
	}

	private void stopTimer() {
		if (timer != null)
			timer.cancel();
		if (timer != null)
			timer.purge();
	}

	/**
	 * The timer starts before the listener is attached; both are undone by stopSensor.
	 */
	private void startSensor() {
		startTimer();
		sensor = VarioSensor.getInstance();
		sensor.addListener(this); 
	}

	private void stopSensor() {
		if (sensor != null) {
			sensor.removeListener(this);
			sensor = null;
		}
		stopTimer();
		stopAllPlayers();
	}

	public static void playSound(Context c, int sound) {
		playResource(c, sound);
	}
	
	/**
	 * The player is added to players before start so it stays referenced while playing.
	 */
	private static void playResource(Context c, int resource) {
		// Sonido de vario
		MediaPlayer player = MediaPlayer.create(c, resource);
		player.setOnCompletionListener(new SoundCompletionListener());
		// Se mantienen referencias hasta liberar el sonido
		players.add(player);
		player.start();
	}

	private static void stopAllPlayers() {
		for (Iterator<MediaPlayer> it = players.iterator(); it.hasNext();) {
			MediaPlayer mp = it.next();
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		}
		players.clear();
	}

	/**
	 * @return the verticalSpeedDisplay
	 */
	public static DisplayValue getVerticalSpeedDisplay(VarioService service) {
		return service.verticalSpeedDisplay;
	}

	/**
	 * Splits the scaled speed into an integer part and one truncated decimal digit. Casting
	 * truncates toward zero, so -0.35 would read "0"; the sign is added for values between -1 and
	 * 0, giving "-0" and ".3". Example: -1.27 gives "-1" and ".2", 2.58 gives "2" and ".5".
	 */
	protected void updateVerticalSpeedText() {
		double verticalSpeedV = verticalSpeed*app.config.verticalSpeedFactor;
		int integer = (int) verticalSpeedV;
		double dec = (verticalSpeedV - integer) * 10;
		verticalSpeedInteger = (verticalSpeedV >= 0 || verticalSpeedV <= -1 ? "" : "-") + integer;
		verticalSpeedDecimals = "." + Math.abs((int) dec);
		verticalSpeedDisplay.value =  verticalSpeedInteger;
		verticalSpeedDisplay.suffix =  verticalSpeedDecimals;
		}

	/**
	 * @return the averageSpeedDisplay
	 */
	public static DisplayValue getAverageSpeedDisplay(VarioService service) {
		return service.averageSpeedDisplay;
	}

	/**
	 * Same split as updateVerticalSpeedText, applied to the average vertical speed.
	 */
	protected void updateAverageSpeedText() {
		double avgVerticalSpeedV = avgVerticalSpeed*app.config.verticalSpeedFactor;
		int integer = (int) avgVerticalSpeedV;
		double dec = (avgVerticalSpeedV - integer) * 10;
		averageSpeedInteger = (avgVerticalSpeedV >= 0 || avgVerticalSpeedV <= -1 ? "" : "-") + integer;
		averageSpeedDecimals = "." + Math.abs((int) dec);
		averageSpeedDisplay.value =  averageSpeedInteger;
		averageSpeedDisplay.suffix =  averageSpeedDecimals;
		}

	/**
	 * @return the thermalDisplay
	 */
	public static DisplayValue getThermalDisplay(VarioService service) {
		return service.thermalDisplay;
	}

	protected void updateThermalText() {
		// The climb total is converted by altitudeFactor and truncated to whole units; " T" is
		// appended while in a thermal.
		thermalInteger = String.valueOf((int)(climbTotal*app.config.altitudeFactor));
		thermalSuffix = inThermal?" T":"";
		thermalDisplay.value =  thermalInteger;
		thermalDisplay.suffix =  thermalSuffix;
	}

	/**
	 * Restaura o descarta el estado guardado del servicio.
	 * @param inicio true para descartar el estado guardado.
	 */
	@Override
	public void restoreState(boolean inicio) {
		if (inicio) {
			stateStore.remove("ESTADO_VarioService");
		} else {
			Bundle b = stateStore.load("ESTADO_VarioService");
			// A saved active flag starts the service and pauses it at once, so it comes back
			// paused.
			if (b!=null && b.getBoolean("activo",false)) {
				start();
				onPause();
			}
		}
	}
	
	@Override
	public void saveState() {
		if (state != LoggerConstants.State.CREATED) {
			Bundle b = new Bundle();
			b.putBoolean("activo", state != LoggerConstants.State.CREATED);
			stateStore.save(b, "ESTADO_VarioService");
		} else {
			stateStore.remove("ESTADO_VarioService");
		}
	}

	@Override
	public void onPause() {
		// Only a STARTED service pauses; saveState runs before the state changes, so the stored
		// flag is true.
		if (state==LoggerConstants.State.STARTED) {
			saveState();
			if (app.config.runInBackground==false)
				stopSensor();
			state = LoggerConstants.State.PAUSED;
		}
			
	}
	
	@Override
	public void onResume() {
		if (state==LoggerConstants.State.PAUSED) {
			// In background mode the sensor was never stopped, so it is only restarted when
			// runInBackground is off.
			if (app.config.runInBackground==false)
				startSensor();
			state = LoggerConstants.State.STARTED;
		}
	}

	@Override
	public void loadPreferences() {
		SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(PreferencesHelper.getPreferencesName());
		sinkThreshold = Double.parseDouble(preferences.getString("vario_tasacaida","-1.0"));
		altitudeFilterSize = Integer.parseInt(preferences.getString("vario_filtroalt","4"));
		velocityFilter = Double.parseDouble(preferences.getString("vario_filtrovel","2"));
		maxVelocity = Double.parseDouble(preferences.getString("vario_maxvel","6.0"));
		soundEnabled = preferences.getBoolean("vario_sonido",false);
		// Example: "4" gives 250 ms and "10" gives 100 ms; "0" throws ArithmeticException from the
		// integer division.
		updateInterval = (int)(1000/Integer.parseInt(preferences.getString("vario_uptime", "4"))); // En milisegundos
		// Seconds stored in preferences become milliseconds: "5" gives 5000.
		averageWindow = 1000*(Long.parseLong(preferences.getString("vario_velmedval", "5"))); // En segundos
		
		verticalSpeedDisplay.style = app.config.varioSpeedStyle;
		averageSpeedDisplay.style = app.config.varioSpeedStyle;
		thermalDisplay.style = app.config.varioThermalStyle;
		
	};
	
	@Override
	public void start(Object... params) {
		super.start(params);
		startSensor();
		app.getStatusManager().setStatus(ServiceType.VARIO, 1);
		app.config.varioActive = true;
		saveState();
	}

	@Override
	public void stop() {
		super.stop();
		// Filter, average and thermal state are cleared so the next start begins from zero before
		// the sensor and sounds are stopped.
		baseAltitude = 0.0;
        counter = 0;
        lastVelocityTime = 0;
        lastAltitudeTime = 0;
        avgVerticalSpeed = 0.0;
        verticalSpeed = 0;
        climbTotal = 0;
        climbStartTime = 0;
        climbEndTime = 0;
        inThermal = false;
		stopSensor();
		app.getStatusManager().setStatus(ServiceType.VARIO, 0);
		app.config.varioActive = false;
		saveState();
	}
	
	public static VarioSensor getSensor(VarioService service) {
		return service.sensor;
	}

	public static double getBaseAltitude(VarioService service) {
		return service.baseAltitude;
	}

	public static void setBaseAltitude(VarioService service, double baseAltitude) {
		service.baseAltitude = baseAltitude;
	}

	public static double getCurrentAltitude(VarioService service) {
		return service.currentAltitude;
	}

	public static void setCurrentAltitude(VarioService service, double currentAltitude) {
		service.currentAltitude = currentAltitude;
	}

	public static double getSmoothedVelocity(VarioService service) {
		return service.smoothedVelocity;
	}

	public static void setSmoothedVelocity(VarioService service, double smoothedVelocity) {
		service.smoothedVelocity = smoothedVelocity;
	}

	public static long getLastSoundTime(VarioService service) {
		return service.lastSoundTime;
	}

	public static void setLastSoundTime(VarioService service, long lastSoundTime) {
		service.lastSoundTime = lastSoundTime;
	}

	public static long getUpdateInterval(VarioService service) {
		return service.updateInterval;
	}

	public static double getFilteredVelocity(VarioService service) {
		return service.filteredVelocity;
	}

	public static void setFilteredVelocity(VarioService service, double filteredVelocity) {
		service.filteredVelocity = filteredVelocity;
	}

	public static long getLastAltitudeTime(VarioService service) {
		return service.lastAltitudeTime;
	}

	public static void setLastAltitudeTime(VarioService service, long lastAltitudeTime) {
		service.lastAltitudeTime = lastAltitudeTime;
	}

	public static long getLastVelocityTime(VarioService service) {
		return service.lastVelocityTime;
	}

	public static void setLastVelocityTime(VarioService service, long lastVelocityTime) {
		service.lastVelocityTime = lastVelocityTime;
	}

	public static double getFilteredAltitude(VarioService service) {
		return service.filteredAltitude;
	}

	public static void setFilteredAltitude(VarioService service, double filteredAltitude) {
		service.filteredAltitude = filteredAltitude;
	}

	public static void setCounter(VarioService service, int counter) {
		service.counter = counter;
	}

	public static int getCounter(VarioService service) {
		return service.counter;
	}

	public static void setAvgVerticalSpeed(VarioService service, double avgVerticalSpeed) {
		service.avgVerticalSpeed = avgVerticalSpeed;
	}

	public static double getVerticalSpeed(VarioService service) {
		return service.verticalSpeed;
	}

	public static void setVerticalSpeed(VarioService service, double verticalSpeed) {
		service.verticalSpeed = verticalSpeed;
	}

	public static boolean isSoundEnabled(VarioService service) {
		return service.soundEnabled;
	}

	public static void setLastUpdate(VarioService service, long lastUpdate) {
		service.lastUpdate = lastUpdate;
	}

	public static long getLastUpdate(VarioService service) {
		return service.lastUpdate;
	}

	public static SensorData getSensorData(VarioService service) {
		return service.sensorData;
	}

	public static int getAltitudeFilterSize(VarioService service) {
		return service.altitudeFilterSize;
	}

	public static double getMaxVelocity(VarioService service) {
		return service.maxVelocity;
	}

	public static double getVelocityFilter(VarioService service) {
		return service.velocityFilter;
	}

	public static long getAverageWindow(VarioService service) {
		return service.averageWindow;
	}

	public static HashSet<MediaPlayer> getPlayers() {
		return players;
	}
	public static void stopTimerOf(VarioService service) {
		service.stopTimer();
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.VARIO;
	}
}
