/*
 * Singleton logger that gathers ANT+ readings (heart rate, stride or bike speed and cadence,
 * temperature), keeps running min/max/average figures in a SensorStats shared with the current
 * track, and formats them into SensorField views that it pushes to the SensorPanelManager. start
 * connects the AntConnector with the chosen sensor flags and attaches the AntDataListener, whose
 * readings reach the private handlers through the static dispatch methods. Each handler drops
 * readings that arrive sooner than minInterval after the last accepted one. loadPreferences sets
 * minInterval, the heart-rate zones and the calorie calculator that the handlers use. saveState
 * and restoreState persist the active sensors so a restarted app can reconnect and resume its
 * statistics.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import unnamed.SensorStats;
import unnamed.Track;
import unnamed.AntLoggerListener;
import unnamed.AntLoggerHandler;
import unnamed.NotificationType;
import unnamed.CalorieCalculator;
import unnamed.Vo2MaxCalorieCalculator;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.SensorPanelManager;
import unnamed.SensorFieldType;
import unnamed.SensorField;
import unnamed.SensorGroup;
import unnamed.PreferenceUtils;
import unnamed.SoundPlayer;
import unnamed.TextToSpeechManager;
import unnamed.TextToSpeechListener;
import unnamed.AntSupport;
import unnamed.AntConnector;
import unnamed.AntDataListener;

public class AntLogger extends AbstractLogger implements TextToSpeechListener {

	// Variables de uso Frecuente y Cache
	private boolean hrmActive, sdmActive, bikActive, tempActive, bik2Active, bik3Active;
	/**
	 * Latest raw readings, stored before the throttle check so views, saveState and reconnects see
	 * the newest values even when a reading is not shown.
	 */
	private float speed, distance, cadence, temperature;
	private long strides;
	/**
	 * Shared with the current Track in start; min, max and average fields are updated
	 * incrementally as readings are accepted.
	 */
	private SensorStats heartStats=new SensorStats();
	private AntDataListener listener;
	/**
	 * Index 0 is 1 when zone alerts are on; indexes 1 and 2 are the lower and upper bpm limits,
	 * filled by loadPreferences.
	 */
	private int[] hrZones = new int[]{//on/off,min,max
		0,0,250
	};
	/**
	 * Time of the last accepted reading of each kind; starting at 0 lets the first reading always
	 * pass the minInterval check.
	 */
	private long lastPulseTs=0,lastSpeedTs=0,lastTemperatureTs=0;
	/**
	 * Time of the last out-of-zone alert, used to keep alerts more than 12 seconds apart.
	 */
	private long alertTs=0;


	private CalorieCalculator calorieCalculator;
	private Handler handler;
	private TextToSpeechManager tts;
	private static AntLogger instance;
	/**
	 * Milliseconds that must pass between accepted readings of one kind.
	 */
	private long minInterval;
	private boolean showTotals;
	private AntConnector helper;
	private SensorPanelManager sensorManager=SensorPanelManager.getInstance();
	private String alertRingtone=PreferenceUtils.getString("app_ringtone_hrm");


	/**
	 * Pads the fractional digits to two places, e.g. 5 becomes "05".
	 */
	private final DecimalFormat twoDecimal = new DecimalFormat("00");
	
	// VISTAS
	private SensorField vPulso;
	private SensorField vPulsoMin;
	private SensorField vPulsoMax;
	private SensorField vPulsoMed;
	private SensorField vCalorias;
	private SensorField vVelocidad;
	private SensorField vDistance;
	private SensorField vStrides;
	private SensorField vCadence;
	private SensorField vTemperatura;
	
	{
		vPulso=new SensorField(SensorFieldType.PULSO);
		vPulsoMin=new SensorField(SensorFieldType.PULSO_MIN);
		vPulsoMax=new SensorField(SensorFieldType.PULSO_MAX);
		vPulsoMed=new SensorField(SensorFieldType.PULSO_MED);
		vCalorias=new SensorField(SensorFieldType.CALORIAS);
		vVelocidad=new SensorField(SensorFieldType.ANTVELO);
		vDistance=new SensorField(SensorFieldType.ANTDIST);
		vStrides=new SensorField(SensorFieldType.ANTSTRIDES);
		vCadence=new SensorField(SensorFieldType.ANTCADENCE);
		vTemperatura=new SensorField(SensorFieldType.TEMPERATURA_ANT);
	}
	
	
	private String noValue="--";
	private final String calUnit=" cal",bpmUnit=" bpm";
	private String calorieText=noValue;
	/**
	 * Cached for announceTts so spoken values match what the panel shows.
	 */
	private String lastPulseText="";
	private String avgPulseText="";
	
	// CONSTRUCTOR
	private AntLogger() {
		// initialization
		listener=new AntLoggerListener(this);
	}

	//BASE
	// ------------------------------
	@Override
	public void loadPreferences() {
		// Values are read from the active profile's preferences; numeric ones are stored as
		// strings and parsed here.
		SharedPreferences sp = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

		hrZones[0] = sp.getBoolean("heartMonitor_minmax", false) ? 1 : 0;
		hrZones[1] = Integer
				.parseInt(sp.getString("heartMonitor_min", "80"));
		hrZones[2] = Integer
				.parseInt(sp.getString("heartMonitor_max", "160"));
		double edad = Double.parseDouble(sp.getString(
				"heartMonitor_edad", "0"));
		double peso = Double.parseDouble(sp.getString(
				"heartMonitor_peso", "0"));
		// Weight is converted to kilograms unless the unit is "kg", e.g. 150 lb × 0.45359237 ≈
		// 68.04 kg.
		peso = "kg".equals(sp.getString("peso_units", "kg")) ? peso * 1
				: peso * 0.45359237;
		double pulsoMax = Double.parseDouble(sp.getString(
				"heartMonitor_max_pulso", "0"));
		// true only when the stored value is "0".
		boolean sexo = "0".equals(sp.getString("heartMonitor_sexo", "0"));
		double vo2Max = Double.parseDouble(sp.getString(
				"heartMonitor_vo2max", "0"));

		// A positive VO2max selects Vo2MaxCalorieCalculator; 0 or a negative value falls back to
		// the base calculator.
		if (vo2Max > 0) {// si conoce vo2Max puede usarse una fórmula más precisa
			calorieCalculator = new Vo2MaxCalorieCalculator(edad, peso, pulsoMax, sexo, vo2Max);
		} else {
			calorieCalculator = new CalorieCalculator(edad, peso, pulsoMax, sexo);
		}

		// locucion
		if (app.config.ttsEnabled) {// tts
			// Registers for speech events; when speech is turned off the listener is removed and
			// tts cleared, so alertHeartRate falls back to the ringtone and announceTts stays
			// silent.
			tts = TextToSpeechManager.getInstance();
			tts.addListener(this);
		} else {// desactivando
			if (tts != null) {
				tts.removeListener(this);
				tts = null;
			}
		}

		// Stored in seconds, e.g. "2" gives 2000 ms.
		minInterval = Long.parseLong(sp.getString("heartMonitor_mintime",
				"2")) * 1000;
		// Decides whether calories use the track's total duration or only its moving time.
		showTotals = sp.getBoolean(
				"dashboard_totales", true);
		
		
		vCalorias.unit=calUnit;
		vPulso.unit=bpmUnit;
		vPulsoMax.unit=bpmUnit;
		vPulsoMin.unit=bpmUnit;
		vPulsoMed.unit=bpmUnit;
		vVelocidad.unit=app.config.speedUnit;
		vDistance.unit=app.config.distanceUnit;
		vTemperatura.unit="°";
	}
	// ---------------------------------------

	public SensorStats getStats() {
		return heartStats;
	}
	
	/**
	 * Static accessors expose this instance's private state to other classes.
	 */
	public static boolean isHrmActive(AntLogger s) {
		return s.hrmActive;
	}
	public static boolean isSdmActive(AntLogger s) {
		return s.sdmActive;
	}
	public static boolean isBikActive(AntLogger s) {
		return s.bikActive;
	}
	public static boolean isBik2Active(AntLogger s) {
		return s.bik2Active;
	}
	public static boolean isBik3Active(AntLogger s) {
		return s.bik3Active;
	}
	public static boolean isTempActive(AntLogger s) {
		return s.tempActive;
	}
	public static float getDistance(AntLogger s) {
		return s.distance;
	}
	public static long getStrides(AntLogger s) {
		return s.strides;
	}
	public static AntConnector getConnector(AntLogger s) {
		return s.helper;
	}
	public static AntDataListener getListener(AntLogger s) {
		return s.listener;
	}
	
	

	/**
	 * Adopts existing statistics, e.g. from a track, then refreshes every heart-rate view and
	 * pushes the group in one update.
	 */
	public void setStats(SensorStats stat) {
		heartStats = stat;
		actualizaPulso();
		actualizaPulsoMax();
		actualizaPulsoMin();
		actualizaPulsoMed();
		actualizaCalorias();
		// sensor manager
		sensorManager.update(SensorGroup.PULSOMETRO,vPulso,vCalorias,vPulsoMax,vPulsoMed,vPulsoMin);
	}

	/**
	 * Same refresh as setStats, but starting from empty statistics.
	 */
	public void resetStats() {
		heartStats = new SensorStats();
		actualizaPulso();
		actualizaPulsoMax();
		actualizaPulsoMin();
		actualizaPulsoMed();
		actualizaCalorias();
		// sensor manager
		sensorManager.update(SensorGroup.PULSOMETRO,vPulso,vCalorias,vPulsoMax,vPulsoMed,vPulsoMin);
	}
	
	public void refreshAntViews() {
		actualizaVelocidades();
		actualizaTemperatura();
		sensorManager.update(SensorGroup.TEMPERATURA_ANT,vTemperatura);
		sensorManager.update(SensorGroup.CADENCIA, vDistance,vStrides, vVelocidad, vCadence);
	}

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static AbstractLogger getInstance() {
		if (instance == null) {
			instance = new AntLogger();
		}
		return instance;
	}

	public static boolean isAntAvailable() {
		// ANT+ is available?
		return AntSupport.isAvailable(Aplicacion.instance);
	}
	
	public static void notifyConnectionLost(final AntLogger s){
		s.onConnectionLost();
	}
	// avisa de la pérdida de conexión como mucho una vez cada 20 segundos
	private void onConnectionLost(){
		// A pending message 1 acts as the 20-second rate limiter; with no handler, which happens
		// before start, the loss is ignored.
		if(handler==null || handler.hasMessages(1))return;
		SoundPlayer.play(PreferenceUtils.getString("app_ringtone"));
		Aplicacion.instance.showMessage(R.string.bt_con_lost_antplus, 1);
		handler.sendEmptyMessageDelayed(1,20000);
	}

	private void createHandler(){
		// Runs on the main looper so delayed messages are handled on the UI thread.
		handler=new AntLoggerHandler(this,Aplicacion.instance.mainLooper);
	}

	public static void dispatchPulse(final AntLogger s, final int pulse,final int rawData){
		s.onPulse(pulse,rawData);
	}
	//int computed pulse, int rawData
	private void onPulse(int pulse, int rawData) {
		long now = System.currentTimeMillis();
		// A throttled pulse is dropped entirely, not just hidden: with minInterval 2000 and
		// readings every 500 ms, only every fourth reaches the stats.
		if ((now - lastPulseTs) < minInterval) {// no mostrarlo en demasía
			return;
		}
		lastPulseTs = now;
		
		
		if (heartStats != null) {
			if (pulse > heartStats.maxPulse) heartStats.maxPulse = pulse;
			if (pulse < heartStats.minPulse) heartStats.minPulse = pulse;
			int total = heartStats.pulses.size();
			// Running mean: an average of 100 over 3 pulses plus a new 120 gives (300+120)/4 =
			// 105, computed before the new pulse is added so total is the old count.
			heartStats.avgPulse = (heartStats.avgPulse * total + pulse) / (total + 1);
			heartStats.pulses.add(pulse);// pulses
			heartStats.pulseTimes.add(now);// when
			heartStats.lastRawValue=rawData;
		}
		actualizaPulso();
		actualizaPulsoMax();
		actualizaPulsoMin();
		actualizaPulsoMed();
		actualizaCalorias();
		// sensor manager
		sensorManager.update(SensorGroup.PULSOMETRO,vPulso,vCalorias,vPulsoMax,vPulsoMed,vPulsoMin);
		// The alert check comes after the views update, so the panel already shows the value that
		// triggered it.
		alertHeartRate(pulse);


	}
	public static void dispatchSpeedData(final AntLogger s, final float speed, final float distance,final long strides,final float cadence){
		s.onSpeedData(speed,distance,strides,cadence);
	}
	private void onSpeedData(final float speed,final float distance,final long strides,final float cadence){
		this.speed=speed;
		this.distance=distance;
		this.cadence=cadence;
		this.strides=strides;
		long now = System.currentTimeMillis();
		if ((now - lastSpeedTs) < minInterval) {// no mostrarlo en demasía
			return;
		}
		lastSpeedTs = now;

		// Cadence statistics cover only the stride and the first two bike sensors, while the views
		// below also refresh for bik3.
		if( (sdmActive ||bikActive ||bik2Active) && heartStats != null) {
			int total;
			if (cadence>heartStats.maxCadence)heartStats.maxCadence=cadence;//rpm
			if (cadence<heartStats.minCadence)heartStats.minCadence=cadence;//rpm
			total = heartStats.cadences.size();
			heartStats.avgCadence = (heartStats.avgCadence * total + cadence) / (total + 1);
			heartStats.cadences.add(cadence);// cadenceRpm
			heartStats.cadenceTimes.add(now);// when
		}
		actualizaVelocidades();
		if(sdmActive ||bik2Active ||bikActive ||bik3Active)sensorManager.update(SensorGroup.CADENCIA, vDistance,vStrides,vVelocidad,vCadence);
	}
	
	public static void dispatchTemperature(final AntLogger s, final float temperature){
		s.onTemperature(temperature);
	}
	
	private void onTemperature(final float temperature){
		this.temperature=temperature;
		long now = System.currentTimeMillis();
		if ((now - lastTemperatureTs) < minInterval) {// no mostrarlo en demasía
			return;
		}
		lastTemperatureTs = now;

		actualizaTemperatura();
		// Without an active temperature sensor the method returns here, so the statistics below
		// are never touched.
		if(tempActive) sensorManager.update(SensorGroup.TEMPERATURA_ANT,vTemperatura);
		else return;

		if (heartStats != null) {
			int total;
			if (temperature>heartStats.maxTemperature)heartStats.maxTemperature=temperature;
			if (temperature<heartStats.minTemperature)heartStats.minTemperature=temperature;
			total = heartStats.temperatures.size();
			heartStats.avgTemperature = (heartStats.avgTemperature * total + temperature) / (total + 1);
			heartStats.temperatures.add(temperature);
			heartStats.temperatureTimes.add(now);
		}
	}
	private void alertHeartRate(int heartRate){
		long now = System.currentTimeMillis();
		// Any alert within 12 seconds of the previous one suppresses the next.
		if ((now - alertTs) <= 12000) return;

		// Boundary values do not alert: with limits 80 and 160, 160 is silent and 161 alerts.
		if(hrZones[0]==1 && (heartRate>hrZones[2] || heartRate<hrZones[1])){
			alertTs=now;
			// Speaks the high or low message when speech is available; otherwise plays the
			// configured heart-rate ringtone.
			if(app.config.ttsEnabled && tts!=null){
				String msg=heartRate>hrZones[2]?String.format(app.getString(R.string.tts_hrm_max), heartRate):String.format(app.getString(R.string.tts_hrm_min), heartRate);
				tts.speak(msg, 1);
			}else{
				SoundPlayer.play(alertRingtone);
			}
			
		}
	}
	
	// LOCUCION
	// -----------------------------------------
	@Override
	public void announceTts() {
		// Speaks the cached last and average pulse texts, in that order.
		if (hrmActive && tts != null) {
			String msg = String.format(app.getString(R.string.tts_hrm),
					lastPulseText);
			tts.speak(msg, 1);
			msg = String.format(app.getString(R.string.tts_hrm_avg),
					avgPulseText);
			tts.speak(msg, 1);
		}

	}

	@Override
	public void onPause() {
		// Disconnects only when leaving STARTED and background running is off; otherwise the
		// connection stays live while paused.
		LoggerConstants.State oldStatus = state;
		state = LoggerConstants.State.PAUSED;
		if (oldStatus == LoggerConstants.State.STARTED && !app.config.runInBackground) {
			helper.disconnect(app);
			helper.setListener(null);
		}
		saveState();
	}

	@Override
	public void onResume() {
		// Reconnects with the stored distance and strides so sensor totals continue; a failed
		// connect triggers the rate-limited loss warning.
		if (state == LoggerConstants.State.PAUSED && !app.config.runInBackground) {
			helper.setListener(listener);
			if(!helper.connect(app,
					hrmActive, sdmActive, bikActive, bik2Active, bik3Active,tempActive, distance, strides)){
				onConnectionLost();
			}else{
				helper.setListener(listener);
			}

		}
		// Set to STARTED whether or not the reconnect succeeded.
		state = LoggerConstants.State.STARTED;
	}

	@Override
	public void start(Object... params) {
		// params holds six Booleans (hrm, sdm, bik, bik2, bik3, temp) and optionally a Float
		// distance and a Long stride count; a false flag never clears a sensor that is already
		// active.
		super.start(params);
		if (handler==null){
			createHandler();
		}
		if(helper==null)helper=AntConnector.getInstance();
		if ((Boolean) params[0]	 && !hrmActive) {
			hrmActive = true;
			app.config.antHrmActive=true;
		}
		if ((Boolean) params[1]	 && !sdmActive) {
			sdmActive = true;
			app.config.antSdmActive=true;
		}
		if ((Boolean) params[2]	 && !bikActive) {
			bikActive = true;
			app.config.antBikeActive=true;
		}
		if ((Boolean) params[3]	 && !bik2Active) {
			bik2Active = true;
			app.config.antBike2Active=true;
		}
		if ((Boolean) params[4]	 && !bik3Active) {
			bik3Active = true;
			app.config.antBike3Active=true;
		}
		if ((Boolean) params[5]	 && !tempActive) {
			tempActive = true;
			app.config.antTempActive=true;
		}
		float td=0;
		long ts=0;
		// Both extra values must be present together, since index 7 is read whenever index 6
		// exists.
		if(params.length>6){
			td=(Float) params[6]	;
			ts=(Long) params[7]	;
		}
		// Connects with the accumulated flags and the starting totals, e.g. a distance and stride
		// count restored from saved state.
		if(helper.connect(app,
				hrmActive, sdmActive, bikActive, bik2Active,bik3Active,tempActive,
				td, ts)){
			helper.setListener(listener);
			if(hrmActive||bikActive||bik2Active||bik3Active|| sdmActive){
				// Reuses statistics already attached to the current track, otherwise attaches
				// fresh ones so track and logger share one object.
				TrackLogger trackLogger=(TrackLogger)TrackLogger.getInstance();
				Track track=trackLogger.getTrack();
				SensorStats stats=track.getObserver();
				if(stats==null){
					resetStats();
					track.setSensorStats(getStats());
				}else{
					setStats(stats);
				}
			}
			notifier.setStatus(NotificationType.HEARTLOGGER, 1);
		}else{
			onConnectionLost();
		}
		saveState();
	}

	@Override
	public void stop() {
		// Flags are cleared before resetStats and refreshAntViews, so every view falls back to
		// "--".
		super.stop();
		hrmActive = false;
		sdmActive = false;
		bikActive = false;
		bik2Active = false;
		bik3Active = false;
		tempActive = false;
		if(helper!=null){
			helper.disconnect(app);
			helper.setListener(null);
		}
		app.config.antHrmActive=false;
		app.config.antSdmActive=false;
		app.config.antBikeActive=false;
		app.config.antBike2Active=false;
		app.config.antBike3Active=false;
		app.config.antTempActive=false;
		// Only statistics tied to a track (trackId above -1) are finished.
		if(heartStats!=null && heartStats.trackId>-1){
			heartStats.finish();

		}
		resetStats();
		refreshAntViews();
		// Chained assignment zeroes all readings, so a later start begins from zero totals.
		speed=distance=cadence=temperature=strides=0;
		notifier.setStatus(NotificationType.HEARTLOGGER, 0);
		saveState();
		Log.d("oruxmaps","stoped ok!!!!!!!!!!!!!!!!!!!");
	}

	@Override
	public void restoreState(boolean restart) {
		// A restart discards saved state; otherwise an active record with any sensor restarts them
		// and leaves the logger PAUSED until onResume.
		if(restart)
			stateStore.clear("ESTADO_AntLogger");
		else{
			Bundle b = stateStore.load("ESTADO_AntLogger");
			if (b == null	|| !b.getBoolean("activo", false))
				return;
			long trackId=b.getLong("trackId",-1);
			boolean hrm=b.getBoolean("hrm");
			boolean sdm=b.getBoolean("sdm");
			boolean bik=b.getBoolean("bik");
			boolean bik2=b.getBoolean("bik2");
			boolean bik3=b.getBoolean("bik3");
			boolean temp=b.getBoolean("temp");
			if(hrm||sdm||temp||bik||bik2||bik3){
				if(trackId>-1){
					// Statistics are reloaded by track id; start may still replace them with
					// statistics already attached to the current track.
					SensorStats s =SensorStats.load(trackId);

					heartStats =s==null? new SensorStats():s;
				}
				start(hrm,sdm,bik,bik2,bik3,temp,b.getFloat("bik_dist"),b.getLong("bik_st"));
				onPause();
			}
		}
	}

	@Override
	public void saveState() {
		// Inside this branch "activo" is always true; the track id is saved only when above -1.
		if (state != LoggerConstants.State.CREATED) {
			Bundle b = new Bundle();
			b.putBoolean("activo", state != LoggerConstants.State.CREATED);
			b.putBoolean("hrm", hrmActive);
			b.putBoolean("sdm", sdmActive);
			b.putBoolean("bik", bikActive);
			b.putBoolean("bik2", bik2Active);
			b.putBoolean("bik3", bik3Active);
			b.putBoolean("temp", tempActive);
			b.putLong("bik_st",strides);
			b.putFloat("bik_dist",distance);
			long trackId=heartStats.trackId;
			if(trackId>-1)
			b.putLong("trackId",trackId);

			
			stateStore.save(b, "ESTADO_AntLogger");
		} else
			stateStore.clear("ESTADO_AntLogger");
			
	}


	/**
	 * Splits each value into an integer part and a two-digit fraction for display.
	 */
	private void actualizaVelocidades() {

		if(!sdmActive && !bikActive && !bik2Active && !bik3Active){
			vVelocidad.value=noValue;
			vVelocidad.decimals="";
			vDistance.value=noValue;
			vDistance.decimals="";
			vCadence.value=noValue;
			vCadence.decimals="";
			vStrides.value=noValue;
		}else{
			double s=app.config.speedConverter.convert(speed);
			vVelocidad.value=String.valueOf((int)s);

			// With a conversion factor above 10 the fraction is shown in sixtieths: 5.5 becomes
			// "5" and ":30"; otherwise 12.345 becomes "12" and ".34".
			if(app.config.speedConverter.getFactor()>10)
				vVelocidad.decimals=":"+ twoDecimal .format((int)((s-(int)s)*60));
			else
				vVelocidad.decimals="."+ twoDecimal .format((int)((s-(int)s)*100));

			double dist=distance*app.config.distanceFactor;
			vDistance.value=String.valueOf((int)dist);
			// Math.abs keeps the fraction of a negative distance from printing a minus sign.
			vDistance.decimals="."+ twoDecimal.format(Math.abs((int)((dist-(int)dist)*100)));
			
			vStrides.value=String.valueOf(strides);
			vCadence.value=String.valueOf((int)cadence);
			vCadence.decimals="."+ twoDecimal .format(((int)((cadence-(int)cadence)*100)));
		}

	}


	/**
	 * Duration comes from the track when it has points (total or moving time per showTotals), else
	 * from the first stored pulse, e.g. 600000 ms if that was ten minutes ago.
	 */
	private void actualizaCalorias() {
		long millis = 0;
		if (hrmActive) {
			if (heartStats.pulses.size() > 0) {


				TrackLogger trackLogger = (TrackLogger) TrackLogger.getInstance();
				if(trackLogger.hasPoints()) {//puede que hay puntos del receiver
					Track t = trackLogger.getTrack();
					if (showTotals) {
						millis = t.totalDuration;
					} else {
						millis = t.observer.movingTime;
					}
				} else {
					ArrayList<Long> al = heartStats.pulseTimes;
					millis = System.currentTimeMillis() - al.get(0);
				}
				// Calories are computed from the average pulse and truncated to whole units.
				calorieText = String.valueOf((int) calorieCalculator.calculate(millis, heartStats.avgPulse));
			} else {
				calorieText = noValue;
			}
			vCalorias.value = calorieText;
		} else {
			vCalorias.value = noValue;
		}
	}

	private void actualizaTemperatura() {
		if(tempActive){
			// Casting -0.5 to int gives 0, so a "-" is prefixed: -0.5 shows as "-0" and ".50".
			vTemperatura.value=(temperature<0&&(int)temperature==0?"-":"")+(int)temperature;
			vTemperatura.decimals="." + twoDecimal.format(Math.abs((int)((temperature-(int)temperature)*100)));
		}else{
			vTemperatura.value=noValue;
			vTemperatura.decimals="";
		}
	}
	
	
	private void actualizaPulso() {
		if (hrmActive) {
			int total = heartStats.pulses.size();
			lastPulseText = total > 0 ? String.valueOf(heartStats.pulses
					.get(total - 1)) : noValue;
			vPulso.value = lastPulseText;
		} else {
			vPulso.value = noValue;
		}
	}

	private void actualizaPulsoMax() {
		if (hrmActive) {
			String val = String.valueOf(heartStats.maxPulse);
			vPulsoMax.value = val;
		} else {
			vPulsoMax.value = noValue;
		}

	}

	private void actualizaPulsoMin() {
		if (hrmActive) {
			// A minimum of 1000 or more means no real pulse has been recorded yet.
			String val = heartStats.minPulse < 1000 ? String.valueOf(heartStats.minPulse)
					: noValue;
			vPulsoMin.value = val;
		} else {
			vPulsoMin.value = noValue;
		}
	}

	private void actualizaPulsoMed() {
		if (hrmActive) {
			// Average is truncated, e.g. 105.8 shows as 105.
			avgPulseText = String.valueOf((int) heartStats.avgPulse);
			vPulsoMed.value = avgPulseText;
		} else {
			vPulsoMed.value = noValue;
		}
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.ANTLOGGER;
	}
}
