/*
 * Loads and saves the app's settings through Android SharedPreferences and manages named settings
 * profiles, each stored as its own XML file in the shared_prefs directory. restorePreferences
 * reads the current profile and copies every value into fields of the AppStatus singleton, working
 * out unit coefficients and a speed converter on the way; the save and set methods write
 * individual groups back to the profile. The current profile name and the '@'-joined profile list
 * sit in a separate perfil_OM file, and a null profile name means the platform's default
 * preferences. Export and import copy the raw XML files. Other small files, FIRST_TIME and Datums,
 * hold one-off flags and user datums outside any profile.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmaps.actividades.ActivityTripComputer2;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.misviews.Botonator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class PrefManager {

	/**
	 * Name of a separate preferences file for one-off flags, shared by all profiles, so switching
	 * profile does not reset them.
	 */
	private final static String FIRST_TIME = "Ft";
	/**
	 * Directory prefix that getPreferencesDir tries before the package's own data directory when
	 * looking for shared_prefs.
	 */
	private static final String SAMSUNG = "/dbdata/databases/";
	private static final String TAG = "oruxmaps--" + PrefManager.class.getSimpleName() + "-->";
	/**
	 * Preferences file holding the key "perfil", the current profile or null for default, and the
	 * key "perfiles", the '@'-joined list of user profiles.
	 */
	private static String perfil_OM = "Perfil_OM";
	
	
	/**
	 * Matches the file name the platform uses for PreferenceManager default preferences, so
	 * exportPrefs and createPerfilFrom can find that XML on disk; it is set when the class loads,
	 * so the AppStatus instance must already exist by then.
	 */
	public static String DEF_PREF = AppStatus.getInstance().getPackageName() + "_preferences";

	/**
	 * Reads from the current profile, which getSettings creates from the defaults if its file is
	 * missing; gives "--" when no locale is stored.
	 */
	public static String getLocale() {
		return getSettings(getCurrPerfil()).getString("app_locale", "--");
	}

	/**
	 * Order matters here: perfilActual is set first so every later read uses the same profile,
	 * coefUnitsDist is set before autoDist and ttsDistance divide by it, and the datum is set
	 * before MapaRaiz.initUtm. Many Integer.parseInt calls sit outside any try, so a non-numeric
	 * stored string throws out of the method and leaves the remaining fields unchanged.
	 */
	public static void restorePreferences() {
		AppStatus _st = AppStatus.getInstance();
		_st.perfilActual = getCurrPerfil();
		SharedPreferences settings = getSettings(_st.perfilActual);
		_st.skip_info = settings.getBoolean("skip_info", false);
		_st.skip_info2 = settings.getBoolean("skip_info2", false);

		// Unit labels are stored with a leading space so they can be appended straight after a
		// number; each comparison below must include that space.
		_st.unitsAlt = " " + settings.getString("units_alt", "m");
		// Any unit other than " m" counts as feet: 100 m times 3.2808399 shows as 328.08.
		if (_st.unitsAlt.equals(" m"))
			_st.coefUnitsAlt = 1.0;
		else
			_st.coefUnitsAlt = 3.2808399;

		_st.unitsVelo = " " + settings.getString("units_speed", "km/h");
		_st.unitsDist = " " + settings.getString("units_dist", "km");
		_st.unitsVVelo = " " + settings.getString("units_v_speed", "m/s");
		// Only ft/s uses a conversion coefficient; any other unit uses 1.0.
		if (_st.unitsVVelo.equals(" ft/s"))
			_st.coefUnitsVVelo = 3.2808399;
		else
			_st.coefUnitsVVelo = 1.0;

		// Chooses how a speed in m/s becomes the display unit. Direct units multiply, so 5 m/s
		// times 3.6 is 18 km/h; pace units divide the coefficient by the speed instead. Every unit
		// not matched falls into the last, inverted branch.
		double coefUnitsVelo;
		final boolean invert;
		if (_st.unitsVelo.equals(" km/h")) {
			coefUnitsVelo = 3.6;
			invert = false;
		} else if (_st.unitsVelo.equals(" mph")) {
			coefUnitsVelo = 2.236936291;
			invert = false;
		} else if (_st.unitsVelo.equals(" kn")) {
			coefUnitsVelo = 1.943844492;
			invert = false;
		} else if (_st.unitsVelo.equals(" min/km")) {
			coefUnitsVelo = 16.6666666;
			invert = true;
		} else {
			coefUnitsVelo = 26.82240001;
			invert = true;
		}
		// The anonymous converters capture this final copy, since the non-final local cannot be
		// captured.
		final double finCoef = coefUnitsVelo;
		// For pace the result is coefficient divided by speed: at 5 m/s, 16.6666666 / 5 gives
		// about 3.33 min/km.
		if (invert) {
			_st.veloConverter = new AppStatus.VeloConverter() {
				double coef = finCoef;

				@Override
				public double convert(double val) {
					// A zero speed would divide by zero and give infinity, so a zero pace is
					// returned for a stationary reading.
					return (val != 0) ? (finCoef / val) : 0;
				}

				@Override
				public double coef() {
					return coef;
				}
			};
		} else {
			_st.veloConverter = new AppStatus.VeloConverter() {
				double coef = finCoef;

				@Override
				public double convert(double val) {
					return finCoef * val;
				}

				@Override
				public double coef() {
					return coef;
				}
			};
		}
		// Multiplies metres into the display unit, for example 5000 m times 0.001 gives 5 km. An
		// unit not listed leaves coefUnitsDist at whatever value it held before.
		if (_st.unitsDist.equals(" km"))
			_st.coefUnitsDist = 0.001;
		else if (_st.unitsDist.equals(" mi"))
			_st.coefUnitsDist = 0.000621371192;
		else if (_st.unitsDist.equals(" NM"))
			_st.coefUnitsDist = 0.000539956803;
		else if (_st.unitsDist.equals(" m"))
			_st.coefUnitsDist = 1.0;
		else if (_st.unitsDist.equals(" ft"))
			_st.coefUnitsDist = 3.2808399;
		else if (_st.unitsDist.equals(" yd"))
			_st.coefUnitsDist = 1.093613298;
		// Coordinate format, scroll delay and similar choices are stored as strings by list
		// preferences, so they are parsed here.
		_st.unitsCoord = Integer.parseInt(settings.getString("units_coord", "0"));
		_st.delayGPSScrolling = Integer.parseInt(settings.getString("autoscroll", "10000"));
		_st.muestraEscala = settings.getBoolean("dashboard_scale", true);
		_st.autohide = settings.getBoolean("dashboard_autohide", false);
		_st.hide = settings.getBoolean("dashboard_hide", false);
		_st.autohideUp = settings.getBoolean("dashboard_autohide_up", false);
		// The derived flags are recomputed only when the stored value differs from the one already
		// in AppStatus, so repeated calls with an unchanged setting skip the switch. 1 means
		// autoLoadMap, 2 means autoLoadMapAlways, and any other value clears both.
		int autoLoadMapIntTemp = Integer.parseInt(settings.getString("app_autoloadmap", "1"));
		if (_st.autoLoadMapInt != autoLoadMapIntTemp) {
			_st.autoLoadMapInt = autoLoadMapIntTemp;
			switch (_st.autoLoadMapInt) {
			default: {
				_st.autoLoadMapAlways = false;
				_st.autoLoadMap = false;
			}
				break;
			case 1: {
				_st.autoLoadMapAlways = false;
				_st.autoLoadMap = true;
			}
				break;
			case 2: {
				_st.autoLoadMapAlways = true;
				_st.autoLoadMap = false;
			}
				break;
			}
		}
		_st.minTGPS = Integer.parseInt(settings.getString("gps_time", "0"));
		_st.minDGPS = Integer.parseInt(settings.getString("gps_dist", "20"));
		_st.ledNotify = settings.getBoolean("app_led", false);
		_st.alwaysOnOnLogging = settings.getBoolean("app_alw_lock", false);
		_st.distanciaAlarmaWpt = Integer.parseInt(settings.getString("gps_dist_wpt", "80"));
		_st.distanciaAlarmaRuta = Integer.parseInt(settings.getString("gps_dist_ruta", "160"));
		_st.distanciaAlarmaRutaStop = Integer.parseInt(settings.getString("gps_dist_wpt_end", "160"));
		_st.distanciaPrecisionGPS = Integer.parseInt(settings.getString("gps_precision", "80"));
		// A stored 0 is turned into Integer.MAX_VALUE, so zero acts as the largest possible
		// threshold rather than zero itself.
		if (_st.distanciaPrecisionGPS == 0)
			_st.distanciaPrecisionGPS = Integer.MAX_VALUE;
		_st.autorotation = settings.getBoolean("app_autorotation", true);
		try {
			// The stored value is a percentage: "10" gives 0.1. A zero is raised to 0.01 so the
			// result is never exactly 0, and text that does not parse is reset to "10" in storage
			// as well as in memory.
			_st.brilloPantalla = Float.parseFloat(settings.getString("night_mode", "10")) / 100f;
			if (_st.brilloPantalla == 0)
				_st.brilloPantalla = 0.01f;
		} catch (Exception e) {
			settings.edit().putString("night_mode", "10").commit();
			_st.brilloPantalla = 0.1f;
		}
		// Each directory is forced to end with a separator so callers can append a file name
		// directly; the default is built on _st.sdcard.
		_st.directorioRutas = settings.getString("dir_routes", _st.sdcard + "/oruxmaps/tracklogs/");
		if (!_st.directorioRutas.endsWith(File.separator))
			_st.directorioRutas += File.separator;
		_st.directorioMapas = settings.getString("dir_calibration", _st.sdcard + "/oruxmaps/mapfiles/");
		if (!_st.directorioMapas.endsWith(File.separator))
			_st.directorioMapas += File.separator;
		_st.customCursor = settings.getString("dir_cursor", _st.sdcard + "/oruxmaps/cursors/");
		if (!_st.customCursor.endsWith(File.separator))
			_st.customCursor += File.separator;
		_st.customWpts = settings.getString("dir_customwpts", _st.sdcard + "/oruxmaps/customwpts/");
		if (!_st.customWpts.endsWith(File.separator))
			_st.customWpts += File.separator;
		_st.modoMapa = Integer.parseInt(settings.getString("app_def_map_mode", "3"));
		_st.modoCursor = Integer.parseInt(settings.getString("app_def_cursor_mode", "0"));
		_st.largos = settings.getBoolean("dashboard_largos", false);
		_st.precision = settings.getBoolean("dashboard_precision_circle", true);
		_st.muestra_dash_up = settings.getBoolean("dashboard_upper", false);
		// Three slots, left, centre and right, of the upper dashboard, each read as an integer
		// code with 1000 as the default.
		_st.dash_up[0] = Integer.parseInt(settings.getString("dashboard_upper_left", "1000"));
		_st.dash_up[1] = Integer.parseInt(settings.getString("dashboard_upper_center", "1000"));
		_st.dash_up[2] = Integer.parseInt(settings.getString("dashboard_upper_right", "1000"));
		_st.muestraDistanciaUltimaPosicion = settings.getBoolean("dashboard_show_dist_ult", true);
		_st.autoWpt = settings.getBoolean("app_wpt_auto", false);
		_st.trackBallActivado = settings.getBoolean("app_trackball", true);
		_st.preZoom = Integer.parseInt(settings.getString("app_prezoom", "0"));
		// Rebuilds the datum from the same keys saveDatumPreferences writes; its name and region
		// are set on the object after it is constructed.
		_st.datum = new Datum(settings.getString("datum_ell", "WGS 84"), settings.getFloat("datum_dx", 0),
				settings.getFloat("datum_dy", 0), settings.getFloat("datum_dz", 0), settings
						.getFloat("datum_rx", 0), settings.getFloat("datum_ry", 0), settings.getFloat("datum_rz", 0),
				settings.getFloat("datum_e", 0));
		_st.activaSonidoWpts = settings.getBoolean("app_sonido_wpt", true);
		_st.datum.datum = settings.getString("datum_nombre", "WGS 1984");
		_st.datum.region = settings.getString("datum_region", "Global Definition");
		// MapaRaiz keeps its own static datum, which must be set before initUtm runs so the UTM
		// setup uses the profile's datum.
		MapaRaiz._datum = _st.datum;
		MapaRaiz.initUtm();
		_st.directorioCaches = settings.getString("dir_caches", _st.sdcard + "/oruxmaps/geocaches/");
		if (!_st.directorioCaches.endsWith(File.separator))
			_st.directorioCaches += File.separator;

		_st.modoOrden = Integer.parseInt(settings.getString("app_def_sort_wpt_mode", "-1"));
		_st.pathColor = settings.getInt("color_trk_act_", 0xFFFF0000);
		_st.pathColor2 = settings.getInt("color_trk_act2_", 0xFF00FF00);
		_st.letterColor = settings.getInt("color_letter_", 0xFF000000);
		_st.letterGraphColor = settings.getInt("grap_l_bg", 0xFFFF0000);
		_st.grosorTrack = Integer.parseInt(settings.getString("grueso_path", "4"));
		_st.delay = 60000 * 2 * 1; // cada 2 minutos
		_st.lettersize = Float.parseFloat(settings.getString("dashboard_letersize", "16.0"));
		_st.firstLastWpt = settings.getBoolean("app_wpt_first", false);
		_st.soloPuntoWpt = settings.getBoolean("app_wpt_pin", false);
		_st.routeColor = settings.getInt("color_trk_old_", 0xFF0000FF);
		_st.route2Color = settings.getInt("color_trk_old2_", 0xFFFFF811);
		_st.grosorRoute = Integer.parseInt(settings.getString("grueso_route", "4"));

		try {
			// Values are kept in MB and turned into bytes: 512 becomes 536870912. If either fails
			// to parse, both go back to 512 and 256 and are written back.
			_st.cache_max = Long.parseLong(settings.getString("cache_max", "512")) * 1024 * 1024; // Mb
			_st.cache_min = Long.parseLong(settings.getString("cache_min", "256")) * 1024 * 1024; // Mb
		} catch (Exception ex) {
			_st.cache_max = 512 * 1024 * 1024; // Mb
			_st.cache_min = 256 * 1024 * 1024; // Mb
			settings.edit().putString("cache_max", "512").commit();
			settings.edit().putString("cache_min", "256").commit();
		}
		
		// Read from the FIRST_TIME file, not the profile, so the flag is the same for every
		// profile.
		_st.firstTime = getFirstTime();

		_st.ultimoMapa = settings.getString("ultimoMapa", "Google Maps"); // por
																					// defecto
		_st.ultimoMapa_lat = settings.getInt("ultimoMapa_lat", 422849200);
		_st.ultimoMapa_lon = settings.getInt("ultimoMapa_lon", -81472200);
		_st.ultimoMapa_zoom = settings.getInt("ultimoMapa_zoom", 8);
		_st.externalGpsMac = settings.getString("externalGps", "");
		_st.heartRateMac = settings.getString("heartMonitor", "");
		// Botonator rebuilds the button layout from the same profile settings, presumably from the
		// keys saveButtons writes.
		Botonator.resetButtons(settings);

		_st.vibraBoton = settings.getBoolean("app_vibra", true);
		_st.viewCursor = settings.getBoolean("dashboard_viewer", true);
		_st.noStatusBar = settings.getBoolean("app_nostatusbar", false);
		_st.totales = settings.getBoolean("dashboard_totales", true);
		try {
			// Stored in minutes, kept in milliseconds: "5" becomes 300000. Parse failure resets
			// the stored value to "0".
			_st.autoTime = 60000L * Long.parseLong(settings.getString("app_autotime", "0"));
		} catch (Exception e) {
			_st.autoTime = 0L;
			settings.edit().putString("app_autotime", "0").commit();
		}
		try {
			// Stored in the display distance unit and turned into metres by dividing by
			// coefUnitsDist set above: 2 km / 0.001 gives 2000 m.
			_st.autoDist = (float) (Float.parseFloat(settings.getString("app_autodist", "0")) / AppStatus.getInstance().coefUnitsDist);
		} catch (Exception e) {
			_st.autoDist = 0f;
			settings.edit().putString("app_autodist", "0").commit();
		}
		_st.alwCompass = settings.getBoolean("app_alw_compass", false);
		_st.sknt = settings.getBoolean("sknt", false);
		try {
			_st.autosave = Integer.parseInt(settings.getString("app_autosave", "2"));
		} catch (Exception e) {
			_st.autosave = 2;
			settings.edit().putString("app_autosave", "2").commit();
		}
		try {
			_st.diasBk = Integer.parseInt(settings.getString("app_autobk", "7"));
		} catch (Exception e) { 
			_st.diasBk = 7;
			settings.edit().putString("app_autobk", "7").commit();
		}

		_st.exportaGPX = settings.getBoolean("app_autogpx", false);
		_st.exportaKML = settings.getBoolean("app_autokml", false);
		// obtiene locale
		_st.locale = settings.getString("app_locale", "--");
		_st.mueveCursor = settings.getBoolean("dashboard_mueve_cursor", false);

		// Four trip-computer tabs, each with an upper and a lower list of view ids stored as
		// comma-separated integers. The tab name is the key prefix, and comb gives each tab its
		// own default lower list.
		String[] tabs = new String[] { "TC-1", "TC-2", "TC-3", "TC-4" };
		String comb[] = new String[] { "6,7,4,5,8,9,10,11,12,13,14,15", "24,25,0,3,10,11,8,9,10,11,12,13,14,15",
				"13,14,15,16,19,20,8,9,10,11,12,13,14,15","13,14,15,16,19,20,8,9,10,11,12,13,14,15" };
		int cont = 0;
		for (String s : tabs) {
			String temp = settings.getString(s + "cuadrotripcompUp", "1,2");
			// An empty string gives an empty array. Every token must be an integer, because parse
			// errors are not caught in this loop.
			if (temp.length() > 0) {
				String b[] = temp.split(",");
				_st.tripComputerViewsUp[cont] = new int[b.length];
				for (int i = 0; i < b.length; i++) {
					int j = Integer.parseInt(b[i]);
					_st.tripComputerViewsUp[cont][i] = j;
				}
			} else {
				_st.tripComputerViewsUp[cont] = new int[] {};
			}
			// The lower-list default is taken from comb at the same index as the tab, so tabs and
			// comb must stay the same length and order.
			temp = settings.getString(s + "cuadrotripcompDown", comb[cont]);
			if (temp.length() > 0) {
				String b[] = temp.split(",");
				_st.tripComputerViewsDown[cont] = new int[b.length];
				for (int i = 0; i < b.length; i++) {
					int j = Integer.parseInt(b[i]);
					_st.tripComputerViewsDown[cont][i] = j;
				}
			} else {
				_st.tripComputerViewsDown[cont] = new int[] {};
			}
			cont++;
		}

		// Live tracking counts as possible whenever a non-empty user name is stored; the password
		// is not checked.
		_st.canLiveTracking = settings.getString("mapmytracks_user", "").length() > 0;
		_st.dash2 = settings.getBoolean("dashboard_dash2", true);
		_st.fondoDash = Integer.parseInt(settings.getString("dashboard_fondodash", "0"));
		// The stored colour has no alpha, so the top byte is forced on to make it fully opaque.
		_st.colorDash = Integer.parseInt(settings.getString("dashboard_colordash", "16682261"))
				| 0xFF000000;
		_st.zoomAutoload = settings.getBoolean("app_zoomautoload", true);
		_st.zoom_center = settings.getBoolean("app_zoom_center", false);
		_st.zoom_keys = Integer.parseInt(settings.getString("app_zoom_keys", "0"));
		_st.zoom_pinch = Integer.parseInt(settings.getString("app_zoom_pinch", "1"));
		_st.zoom_vol = Integer.parseInt(settings.getString("app_zoom_vol", "2"));
		// If the package lookup fails, versionCode keeps its previous value.
		try {
			PackageInfo pInfo;
			pInfo = _st.getPackageManager().getPackageInfo(_st.getPackageName(), 0);
			_st.versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		_st.liveTracking = settings.getBoolean("mapmytracks_auto", false);
		_st.mmtpripub = settings.getString("mapmytracks_pripub", "private");
		_st.mmtact = settings.getString("mapmytracks_act", "running");
		// Only a stored 1 selects 6; every other value, including the default 10, gives 10.
		int val = Integer.parseInt(settings.getString("app_wake_screen", String.valueOf(10)));
		if (val == 1)
			_st.wake_screen = 6;
		else
			_st.wake_screen = 10;

		_st.sun = Double.parseDouble(settings.getString("dashboard_sun", "90.833"));
		_st.oldFlavour = settings.getBoolean("dashboard_old", false);
		_st.retryExtGps = settings.getBoolean("gps_extretry", false);
		_st.nemeaOn = settings.getBoolean("gps_nmea", false);
		_st.mapaBlanco = settings.getBoolean("app_nomap", false);
		_st.dropDown = settings.getBoolean("dashboard_dropdown", false);
		// Read from the default preferences through getTracksDBVersion, so the track database
		// version is global rather than per profile.
		_st.tracksDBVersion = getTracksDBVersion();
		_st.ringPrimerGpsOn = settings.getBoolean("gps_aviso1", false);
		// The ringtone is read only when the alarm is on; otherwise ringPrimerGps keeps its
		// earlier value. The no-GPS alarm below follows the same rule.
		if (_st.ringPrimerGpsOn)
			_st.ringPrimerGps = settings.getString("app_ringtone_aviso1", null);
		_st.ringAlarmaNoGpsOn = settings.getBoolean("gps_aviso_nogps", false);
		if (_st.ringAlarmaNoGpsOn)
			_st.ringAlarmaNoGps = settings.getString("app_ringtone_aviso_nogps", null);
		_st.tts = settings.getBoolean("enable_tts", false);
		// Turned from display units into metres and cut to an integer; a result of 0, for example
		// in metre units with "0", is raised to 1.
		_st.ttsDistance = (int) (Integer.parseInt(settings.getString("tts_dist", "1")) / AppStatus.getInstance().coefUnitsDist);
		if(_st.ttsDistance == 0) _st.ttsDistance = 1;
		_st.zoom_vol_en = settings.getBoolean("app_zoom_vol_en", true);
		_st.volume_max = settings.getBoolean("volume_max", true);
		_st.skipDBTest = settings.getBoolean("skip_mapcheck", false);
		_st.maxWptAlarm = Integer.parseInt(settings.getString("max_wptAlarm", "4"));
		// The stored flag picks between the two SERVICE values; getAltitudeService reads this
		// field later.
		_st.alt_serv = settings.getBoolean("alt_serv", false) ? AltitudeTool.SERVICE.GOOGLE : AltitudeTool.SERVICE.MAPQUEST;
		_st.antPlus = settings.getBoolean("ant_plus", false);
		_st.vibraTot = settings.getBoolean("app_vibrate", true);
		_st.updateMultitrack = Long.parseLong(settings.getString("multi_time", "60000"));
		_st.graphBGColor = settings.getInt("grap_bg", 0);
		_st.barometer = settings.getBoolean("gps_barometer", false);
		_st.pstb = Double.parseDouble(settings.getString("gps_pstb", "1013.25"));
		_st.useFixedAvgSpeed = settings.getBoolean("app_use_avgspeed", false);
		try {
			_st.avgSpeed = Double.parseDouble(settings.getString("app_avgspeed", "0")); // m/s
		} catch (Exception e) {
			_st.avgSpeed = 0d;
		}
		// Stored in the display speed unit and turned back into m/s: 18 km/h / 3.6 gives 5 m/s;
		// for pace, 16.6666666 / 3.33 min/km gives about 5 m/s. A zero pace is left at 0 to avoid
		// dividing by it.
		if(invert) {
			if(_st.avgSpeed != 0) _st.avgSpeed  = coefUnitsVelo/_st.avgSpeed;
		} else
			_st.avgSpeed /= coefUnitsVelo;
		
		_st.okmap = settings.getBoolean("okmap_on", false);
		try{
			_st.mapsforge_size = Float.parseFloat(settings.getString("maps_mapsforge_text", "1")); 
		} catch(Exception e){
			_st.mapsforge_size = 1; 
		}
		_st.pideDatosTrack =  settings.getBoolean("track_pidedatos", false);
		
		// The stored value is a track-type name, defaulting to the first name from
		// Track.tiposTrackInv; it maps to a code through Track.tiposTrack, and a name missing from
		// that map falls back to code 0.
		String trackTipo = settings.getString("track_def_track_type",Track.tiposTrackInv().get(0));
		Integer defval = Track.tiposTrack().get(trackTipo);
		if(defval == null)				
			_st.defTrackTipo = 0;
		else
			_st.defTrackTipo = defval;
		
		_st.muestraPrimerPuntoRuta = settings.getBoolean("track_bandera", true);
		_st._3DActivo = settings.getBoolean("3d_activo", false);
		_st.reportarErrores = settings.getBoolean("reportar_errores",true);

	}

	/**
	 * Defaults to true, so the flag reads as first run until saveFirstTime stores false.
	 */
	private static boolean getFirstTime(){
		return AppStatus.getInstance().getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE).getBoolean("first_time4_8_36", true);
	}	
	
	public static void saveFirstTime(boolean val){
		SharedPreferences.Editor editor = AppStatus.getInstance().getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("first_time4_8_36", val);
		editor.commit();
	}
	
	public static boolean getFirstTimeZephyr(){
		return AppStatus.getInstance().getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE).getBoolean("zephyr_1st", true);
	}	
	
	public static void saveFirstTimeZephyr(boolean val){
		SharedPreferences.Editor editor = AppStatus.getInstance().getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("zephyr_1st", val);
		
		editor.commit();
	}
	
	
	
	/**
	 * Uses the default preferences (null profile), so the value is shared by all profiles; stored
	 * as a string because getTracksDBVersion parses it back with Integer.parseInt.
	 */
	public static void saveTracksDBVersion(int val){
		SharedPreferences.Editor editor = getSettingsEditor(null);
		editor.putString("trackDBVersion", String.valueOf(val));
		editor.commit();
	}
	
	/**
	 * Written as a string because restorePreferences reads gps_pstb with Double.parseDouble on a
	 * string.
	 */
	public static void savePstb(double val){
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(_st.perfilActual);
		editor.putString("gps_pstb", String.valueOf(val));
		editor.commit();
	}
	
	/**
	 * Reads the global value written by saveTracksDBVersion; "0" when none is stored.
	 */
	public static int getTracksDBVersion() {
		return Integer.parseInt(getSettings(null).getString("trackDBVersion", "0"));
	}


	public static String getEmail() {
		return getSettings(AppStatus.getInstance().perfilActual).getString("app_email", "");
	}

	public static String getMMTUrl() {
		return getSettings(AppStatus.getInstance().perfilActual).getString("mapmytracks_url",
				"http://www.mapmytracks.com/api/");
	}

	/**
	 * Returns user, password and nick in that order; user and password are null when unset, the
	 * nick is empty.
	 */
	public static String[] getMultitrackUser() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		return new String[] { settings.getString("multitrack_user", null),
				settings.getString("multitrack_pass", null), settings.getString("multitrack_nick", "") };
	}
	
	/**
	 * Stores both filters in the current profile; getWptsFiltro reads them back in the same order,
	 * with empty strings when unset.
	 */
	public static void setWptsFiltro(String tipos,String tracks){
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(_st.perfilActual);
		editor.putString("wpts_tipos", tipos);
		editor.putString("wpts_tracks", tracks);
		editor.commit();
	}
	
	public static String[] getWptsFiltro(){
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		return new String[] {settings.getString("wpts_tipos", ""), settings.getString("wpts_tracks", "")};
	}

	public static void setMultitrackUser(String user, String pass, String nick) {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(_st.perfilActual);
		editor.putString("multitrack_user", user);
		editor.putString("multitrack_pass", pass);
		editor.putString("multitrack_nick", nick);
		editor.commit();

	}

	/**
	 * Rebuilds users from three parallel '|'-separated lists where index i of each belongs to one
	 * user; for example "a|b", "x|y", "1|0" gives a with nick x enabled and b with nick y
	 * disabled.
	 */
	public static ArrayList<ActivityMultitrack.User> getMultitrackDeseados() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		String users = settings.getString("multitrack_users_des", "");
		String nicks = settings.getString("multitrack_nicks_des", "");
		String enabl = settings.getString("multitrack_enabled_des", "");
		ArrayList<ActivityMultitrack.User> res;
		String[] users_ = users.split("\\|");
		// Splitting "" still yields one empty element, so the length check on the raw string is
		// what turns an empty setting into an empty list.
		if (users.length() > 0 && users_ != null && users_.length > 0) {
			String[] nicks_ = nicks.split("\\|");
			String[] enabl_ = enabl.split("\\|");
			res = new ArrayList<ActivityMultitrack.User>(users_.length);
			for (int i = 0; i < users_.length; i++) {
				ActivityMultitrack.User user = new ActivityMultitrack.User();
				// If the nick or enabled list is shorter than the user list, the index error is
				// caught and that user is left out.
				try {
					user.id = users_[i];
					user.nick = nicks_[i];
					user.enable = "1".equals(enabl_[i]);
					user.tipo = ActivityMultitrack.TIPO.DESEADOS;
					res.add(user);
				} catch (Exception e) {
				}
			}
		} else {
			res = new ArrayList<ActivityMultitrack.User>(0);
		}
		return res;
	}

	/**
	 * Same parsing as getMultitrackDeseados, but on the _com keys and tagged COMPARTIDOS.
	 */
	public static ArrayList<ActivityMultitrack.User> getMultitrackCompartidos() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		String users = settings.getString("multitrack_users_com", "");
		String nicks = settings.getString("multitrack_nicks_com", "");
		String enabl = settings.getString("multitrack_enabled_com", "");
		ArrayList<ActivityMultitrack.User> res;
		String[] users_ = users.split("\\|");
		if (users.length() > 0 && users_ != null && users_.length > 0) {
			String[] nicks_ = nicks.split("\\|");
			String[] enabl_ = enabl.split("\\|");
			res = new ArrayList<ActivityMultitrack.User>(users_.length);
			for (int i = 0; i < users_.length; i++) {
				ActivityMultitrack.User user = new ActivityMultitrack.User();
				try {
					user.id = users_[i];
					user.nick = nicks_[i];
					user.enable = "1".equals(enabl_[i]);
					user.tipo = ActivityMultitrack.TIPO.COMPARTIDOS;
					res.add(user);
				} catch (Exception e) {
				}
			}
		} else {
			res = new ArrayList<ActivityMultitrack.User>(0);
		}
		return res;
	}

	/**
	 * Writes the inverse of getMultitrackDeseados: ids, nicks and flags joined by '|' with "1" or
	 * "0" for enabled. Ids and nicks must not contain '|', or they will split differently when
	 * read back.
	 */
	public static void setMultitrackDeseados(ArrayList<ActivityMultitrack.User> users) {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(_st.perfilActual);
		StringBuilder user = new StringBuilder();
		StringBuilder nicks = new StringBuilder();
		StringBuilder enabl = new StringBuilder();
		for (ActivityMultitrack.User us : users) {
			user.append(us.id).append("|");
			nicks.append(us.nick).append("|");
			enabl.append(us.enable ? "1|" : "0|");
		}
		// Removes the trailing '|' from each list; an empty user list leaves all three as empty
		// strings.
		if (user.length() > 0) {
			user.deleteCharAt(user.length() - 1);
			nicks.deleteCharAt(nicks.length() - 1);
			enabl.deleteCharAt(enabl.length() - 1);
		}
		editor.putString("multitrack_users_des", user.toString());
		editor.putString("multitrack_nicks_des", nicks.toString());
		editor.putString("multitrack_enabled_des", enabl.toString());
		editor.commit();
	}

	public static void setMultitrackCompartidos(ArrayList<ActivityMultitrack.User> users) {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(_st.perfilActual);
		StringBuilder user = new StringBuilder();
		StringBuilder nicks = new StringBuilder();
		StringBuilder enabl = new StringBuilder();
		for (ActivityMultitrack.User us : users) {
			user.append(us.id).append("|");
			nicks.append(us.nick).append("|");
			enabl.append(us.enable ? "1|" : "0|");
		}
		if (user.length() > 0) {
			user.deleteCharAt(user.length() - 1);
			nicks.deleteCharAt(nicks.length() - 1);
			enabl.deleteCharAt(enabl.length() - 1);
		}
		editor.putString("multitrack_users_com", user.toString());
		editor.putString("multitrack_nicks_com", nicks.toString());
		editor.putString("multitrack_enabled_com", enabl.toString());
		editor.commit();
	}

	/**
	 * Comma-separated ids; an empty setting gives an empty array instead of the one empty element
	 * split would give.
	 */
	public static String[] getLayars() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		String layars = settings.getString("layars", "");
		String[] uuids_;
		if (layars.equals(""))
			uuids_ = new String[0];
		else
			uuids_ = layars.split(",");
		return uuids_;
	}

	/**
	 * Packs three values: index 0 is the min/max flag as 1 or 0, index 1 the minimum and index 2
	 * the maximum.
	 */
	public static int[] getMinMaxHxm() {
		int[] res = new int[3];
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		res[0] = settings.getBoolean("heartMonitor_minmax", false) ? 1 : 0;
		res[1] = Integer.parseInt(settings.getString("heartMonitor_min", "80"));
		res[2] = Integer.parseInt(settings.getString("heartMonitor_max", "160"));
		return res;
	}

	/**
	 * Returns user then password, empty strings when unset.
	 */
	public static String[] getMMTUserPass() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		return new String[] { settings.getString("mapmytracks_user", ""),
				settings.getString("mapmytracks_pass", "") };
	}

	public static String[] getGpsiesPriAct() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		return new String[] { settings.getString("gpsiestracks_pripub", "private"),
				settings.getString("gpsiestracks_act", "walking") };
	}

	public static String getEverytrailPri() {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		return settings.getString("everytrail_pripub", "private");
	}

	/**
	 * The key is passed in by the caller; returns null when that key is not stored.
	 */
	public static String getAlarma(String alarma) {
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences settings = getSettings(_st.perfilActual);
		return settings.getString(alarma, null);
	}

	/**
	 * Writes the keys restorePreferences reads to rebuild the datum; double parameters are
	 * narrowed to float, so some precision is lost on the round trip.
	 */
	public static void saveDatumPreferences(String perfil) {
		AppStatus st = AppStatus.getInstance();
		Datum _datum = st.datum;
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		editor.putString("datum_nombre", _datum.datum);
		editor.putString("datum_region", _datum.region);
		editor.putString("datum_ell", _datum.ell.getName());
		editor.putFloat("datum_dx", (float) _datum.dX);
		editor.putFloat("datum_dy", (float) _datum.dY);
		editor.putFloat("datum_dz", (float) _datum.dZ);
		editor.putFloat("datum_rx", (float) _datum.Rx);
		editor.putFloat("datum_ry", (float) _datum.Ry);
		editor.putFloat("datum_rz", (float) _datum.Rz);
		editor.putFloat("datum_e", (float) _datum.e);
		editor.commit();
	}

	/**
	 * Inverse of the trip-computer parsing in restorePreferences: each tab's lists are joined by
	 * commas without a trailing one, and an empty array is stored as "".
	 */
	public static void saveTripComputerPrefs(String perfil) {
		AppStatus st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		String[] tabs = new String[] { "TC-1", "TC-2", "TC-3", "TC-4" };
		int cont = 0;
		for (String s : tabs) {
			StringBuilder sb = new StringBuilder();
			for (int val : st.tripComputerViewsUp[cont])
				sb.append(val).append(',');
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			editor.putString(s + "cuadrotripcompUp", sb.toString());
			sb = new StringBuilder();
			for (int val : st.tripComputerViewsDown[cont])
				sb.append(val).append(',');
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			editor.putString(s + "cuadrotripcompDown", sb.toString());
			cont++;
		}
		editor.commit();
	}

	/**
	 * Fills the given ImgData from the profile instead of returning a new object; every graph flag
	 * defaults to true and gr_int to 250.
	 */
	public static void setImgData(String perfil, ActivityTripComputer2.ImgData imgData) {
		SharedPreferences sp = getSettings(perfil);
		imgData.gr_alt = sp.getBoolean("gr_alt", true);
		imgData.gr_bpm = sp.getBoolean("gr_bpm", true);
		imgData.gr_distTime = sp.getBoolean("gr_distTime", true);
		imgData.gr_incl = sp.getBoolean("gr_incl", true);
		imgData.gr_trackRuta = sp.getBoolean("gr_trackRuta", true);
		imgData.gr_velo = sp.getBoolean("gr_velo", true);
		imgData.gr_int = sp.getFloat("gr_int", 250f);
	}

	/**
	 * Writes the same keys setImgData reads; gr_int is cast to float for storage.
	 */
	public static void saveImgData(String perfil, ActivityTripComputer2.ImgData imgData) {
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		editor.putBoolean("gr_alt", imgData.gr_alt);
		editor.putBoolean("gr_bpm", imgData.gr_bpm);
		editor.putBoolean("gr_distTime", imgData.gr_distTime);
		editor.putBoolean("gr_incl", imgData.gr_incl);
		editor.putBoolean("gr_trackRuta", imgData.gr_trackRuta);
		editor.putBoolean("gr_velo", imgData.gr_velo);
		editor.putFloat("gr_int", (float) imgData.gr_int);
		editor.commit();
	}

	/**
	 * Online maps keep the name, zoom and centre in AppStatus and in storage; offline maps keep
	 * only the name under a separate key. A null map does nothing; for an online map the centre
	 * location must not be null.
	 */
	public static void saveLastMapa(MapaRaiz mapaActual, Location coordCentroMapa, int indiceCapaMapaActual) {
		if (mapaActual == null)
			return;
		AppStatus _st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(_st.perfilActual);
		editor.putBoolean("tipo_ult_mapa", mapaActual.online);
		if (mapaActual.online) {
			_st.ultimoMapa = mapaActual.mapName;
			editor.putString("ultimoMapa", _st.ultimoMapa);
			_st.ultimoMapa_zoom = indiceCapaMapaActual;
			editor.putInt("ultimoMapa_zoom", _st.ultimoMapa_zoom);
			// Degrees times 1E7, cut to an int: 40.5 becomes 405000000, the format
			// restorePreferences reads back.
			_st.ultimoMapa_lat = (int) (coordCentroMapa.getLatitude() * 1E7);
			editor.putInt("ultimoMapa_lat", _st.ultimoMapa_lat);
			_st.ultimoMapa_lon = (int) (coordCentroMapa.getLongitude() * 1E7);
			editor.putInt("ultimoMapa_lon", _st.ultimoMapa_lon);
		} else {
			_st.ultimoMapaOff = mapaActual.mapName;
			editor.putString("ultimoMapaOff", mapaActual.mapName);
		}
		editor.commit();
	}

	/**
	 * Each button is stored as its index in Botonator.botones, matched by reference, so a button
	 * not in that array is left out. Four comma-separated lists are written, one for each screen
	 * edge.
	 */
	public static void saveButtons(String perfil) {
		AppStatus st = AppStatus.getInstance();
		SharedPreferences.Editor editor = getSettingsEditor(perfil);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < st.botonesUp.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == st.botonesUp[i])
					sb.append(j).append(',');
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		editor.putString("botonesArriba", sb.toString());

		sb = new StringBuilder();
		for (int i = 0; i < st.botonesDown.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == st.botonesDown[i])
					sb.append(j).append(',');
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		editor.putString("botonesAbajo", sb.toString());
		sb = new StringBuilder();
		for (int i = 0; i < st.botonesLeft.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == st.botonesLeft[i])
					sb.append(j).append(',');
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		editor.putString("botonesIzquierda", sb.toString());

		sb = new StringBuilder();
		for (int i = 0; i < st.botonesRight.length; i++) {
			for (int j = 0; j < Botonator.botones.length; j++) {
				if (Botonator.botones[j] == st.botonesRight[i])
					sb.append(j).append(',');
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		editor.putString("botonesDerecha", sb.toString());
		editor.commit();
	}

	/**
	 * Uses the SAMSUNG path when it exists, otherwise shared_prefs under the app's data directory;
	 * returns null if neither exists or the package lookup fails.
	 */
	private static File getPreferencesDir() {
		File res = null;
		AppStatus app = AppStatus.getInstance();
		String packageName = app.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = app.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		String dirOr = packageInfo.applicationInfo.dataDir;
		File dirPrefs = new File(SAMSUNG + packageName + "/shared_prefs/");
		if (dirPrefs == null || !dirPrefs.exists())
			dirPrefs = new File(dirOr, "/shared_prefs/");
		if (dirPrefs != null && dirPrefs.exists())
			res = dirPrefs;
		return res;
	}

	/**
	 * Copies the default preferences file and each listed profile's XML into dirDest as
	 * "omp_<name>.xml". dirDest is joined without a separator, so it must end with one. Returns
	 * true once the preferences directory is found, even if single copies failed and were only
	 * logged.
	 */
	public static boolean exportPrefs(String dirDest) {
		boolean result = false;
		boolean res = true;
		File ff = new File(dirDest);
		if (!ff.exists())
			res = ff.mkdirs();
		if (res) {
			File dirPrefs = getPreferencesDir();
			if (dirPrefs != null && dirPrefs.exists() && dirPrefs.isDirectory()) {
				File[] prefs = dirPrefs.listFiles();
				ArrayList<String> perfiles = getPerfiles();
				if (prefs != null) {
					for (File f : prefs) {
						String nombre = f.getName();
						// Drops the last four characters, the ".xml" extension, to get the profile
						// name.
						nombre = nombre.substring(0, nombre.length() - 4);
						try {
							if (DEF_PREF.equals(nombre) || perfiles.contains(nombre))
								copyFromFile(f, dirDest + "omp_" + nombre + ".xml");
						} catch (IOException e) {
							Log.e(TAG, "error copiando prefs: " + f.getAbsolutePath());
						}
					}

				}
				result = true;
			}

		}
		return result;
	}

	/**
	 * Copies each "omp_" file from dirOrg over the matching XML in the preferences directory,
	 * first adding names not yet known to the profile list. Returns true once both directories are
	 * found, even if single copies failed.
	 */
	public static boolean importPrefs(String dirOrg) {
		boolean result = false;
		File dirPrefs = getPreferencesDir();
		ArrayList<String> perfiles = getPerfiles();
		if (dirPrefs != null && dirPrefs.exists() && dirPrefs.isDirectory()) {
			File or = new File(dirOrg);
			if (or != null && or.exists() && or.isDirectory()) {
				File[] prefs = or.listFiles();
				if (prefs != null) {
					for (File f : prefs) {
						String nombre = f.getName();
						try {
							if (nombre.startsWith("omp_")) {
								// Strips the four-character "omp_" prefix and the four-character
								// ".xml" suffix.
								nombre = nombre.substring(4, nombre.length() - 4);
								if (!DEF_PREF.equals(nombre) && !perfiles.contains(nombre)) {
									SharedPreferences.Editor ed = AppStatus.getInstance().getSharedPreferences(
											perfil_OM, Context.MODE_PRIVATE).edit();
									ArrayList<String> perfiles2 = getPerfiles();
									// getPerfiles always puts "default" first, so it is removed
									// before the list is written back.
									perfiles2.remove(0);
									perfiles2.add(nombre);
									ed.putString("perfiles", fromArray(perfiles2));
									ed.commit();
								}
								copyFromFile(f, dirPrefs + File.separator + nombre + ".xml");
								// A backup file is overwritten too when it already exists.
								if (new File(dirPrefs + File.separator + nombre + ".xml.bak").exists())
									copyFromFile(f, dirPrefs + File.separator + nombre + ".xml.bak");
							}
						} catch (IOException e) {
							Log.e(TAG, "error copiando prefs: " + f.getAbsolutePath());
						}
					}

				}
				result = true;
			}

		}
		return result;
	}

	// general
	public static String getCurrPerfil() {
		// A null result means no profile is selected and getSettings falls back to the default
		// preferences.
		return AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).getString("perfil",
				null);
	}

	/**
	 * Passing null switches back to the default preferences.
	 */
	public static void setCurrPerfil(String perfil) {
		AppStatus.getInstance().getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).edit()
				.putString("perfil", perfil).commit();
	}

	/**
	 * Deletes the profile's XML and removes it from the stored list; returns false if the file
	 * cannot be deleted. If it was the current profile, the current profile is cleared so later
	 * reads use the defaults.
	 */
	public static boolean deletePerfil(String perfil) {
		boolean result = false;
		File dest = getPreferencesDir();
		if (dest == null)
			return result;
		dest = new File(dest, perfil + ".xml");
		try {
			// delete non default
			if (!dest.delete()) {
				Log.e(TAG, "error borrando perfil: " + dest.getAbsolutePath());
				return result;
			}
			SharedPreferences.Editor ed = AppStatus.getInstance().getSharedPreferences(perfil_OM,
					Context.MODE_PRIVATE).edit();
			ArrayList<String> perfiles = getPerfiles();
			// Drops the "default" entry getPerfiles adds at index 0, so it is never written into
			// the stored list.
			perfiles.remove(0);
			perfiles.remove(perfil);
			ed.putString("perfiles", fromArray(perfiles));
			ed.commit();
		} catch (Exception e) {
			Log.e(TAG, "excepcion borrando perfil: " + dest.getAbsolutePath());
			return result;
		}
		AppStatus st = AppStatus.getInstance();
		if (perfil.equals(st.perfilActual)) {
			setCurrPerfil(null);
		}
		result = true;
		return result;
	}

	/**
	 * Copies the XML of profile from, or of the default preferences when from is null, to a new
	 * file for perfil and adds perfil to the stored list. Returns false if the preferences
	 * directory is missing or the copy fails.
	 */
	public static boolean createPerfilFrom(String from, String perfil) {
		boolean result = false;
		File dirOr = getPreferencesDir();
		if (dirOr == null)
			return result;
		File dest = new File(dirOr, perfil + ".xml");
		File prefs;
		if (from == null)
			prefs = new File(dirOr, DEF_PREF + ".xml");
		else
			prefs = new File(dirOr, from + ".xml");
		try {
			copyFromFile(prefs, dest.getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "excepcion creando perfil" + dirOr);
			return result;
		}
		SharedPreferences.Editor ed = AppStatus.getInstance().getSharedPreferences(perfil_OM,
				Context.MODE_PRIVATE).edit();
		ArrayList<String> perfiles = getPerfiles();
		perfiles.remove(0);
		perfiles.add(perfil);
		ed.putString("perfiles", fromArray(perfiles));
		ed.commit();
		result = true;
		return result;
	}

	/**
	 * A null profile gives the platform default preferences. Because this call may create a file,
	 * getting settings for an unknown name also adds it to the profile list.
	 */
	public static SharedPreferences getSettings(String perfil) {
		SharedPreferences sp;
		if (perfil == null) {
			sp = PreferenceManager.getDefaultSharedPreferences(AppStatus.getInstance());
		} else {
			// create the profile from the default preferences if it does not exist
			File f = new File(getPreferencesDir(), perfil + ".xml");
			if (!f.exists())
				createPerfilFrom(null, perfil);
			sp = AppStatus.getInstance().getSharedPreferences(perfil, Context.MODE_PRIVATE);
		}
		return sp;
	}

	/**
	 * Each call goes through getSettings, so it can create the profile the same way.
	 */
	public static SharedPreferences.Editor getSettingsEditor(String perfil) {
		return getSettings(perfil).edit();
	}

	/**
	 * Overwrites dest with the full content of asset in 1 KB chunks; the finally blocks close both
	 * streams even when a read or write fails.
	 */
	private static void copyFromFile(File asset, String dest) throws IOException {

		InputStream in = new FileInputStream(asset);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The list always starts with "default" and then holds the stored names, so code that writes
	 * it back removes index 0 first.
	 */
	public static ArrayList<String> getPerfiles() {
		ArrayList<String> res = new ArrayList<String>();
		res.add("default");
		String perfiles = AppStatus.getInstance()
				.getSharedPreferences(perfil_OM, Context.MODE_PRIVATE).getString("perfiles", null);
		res.addAll(toArray(perfiles));
		return res;
	}

	/**
	 * Joins with '@'; an empty or null list gives "". Names containing '@' would split into
	 * several names when read back.
	 */
	private static String fromArray(ArrayList<String> from) {
		String res = "";
		if (from == null || from.size() <= 0)
			return res;
		StringBuilder sb = new StringBuilder();
		for (String s : from) {
			sb.append(s).append('@');
		}
		sb.deleteCharAt(sb.length() - 1);
		res = sb.toString();
		return res;
	}

	/**
	 * Inverse of fromArray; null or empty input gives an empty list.
	 */
	private static ArrayList<String> toArray(String from) {
		ArrayList<String> res = new ArrayList<String>();
		if (from == null || from.length() <= 0)
			return res;
		String[] fromS = from.split("@");
		for (String s : fromS)
			res.add(s);
		return res;

	}
	
	/**
	 * Kept in a separate "Datums" file, keyed by datum name, outside any profile.
	 */
	public static void addDatum(String datum, String datumOM){
		AppStatus st = AppStatus.getInstance();
		st.getSharedPreferences("Datums",
				Context.MODE_PRIVATE).edit().putString(datum, datumOM).commit();
	}
	
	/**
	 * Deletes the whole Datums.xml file; returns false if the preferences directory is missing or
	 * the delete fails.
	 */
	public static boolean resetDatums() {
		boolean result = false;
		File dest = getPreferencesDir();
		if (dest == null)
			return result;
		dest = new File(dest, "Datums.xml");
		try {
			if (!dest.delete()) {
				Log.e(TAG, "error reset datums");
				return result;
			}
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "error reset datums");
		}
		
		return result;
	}
	
	/**
	 * Returns every stored datum entry as a map from name to stored value.
	 */
	public static Map<String,?> getDatums(){
		SharedPreferences sp = AppStatus.getInstance().getSharedPreferences("Datums",
				Context.MODE_PRIVATE); 
		return sp.getAll();	
	}

	/**
	 * The GOOGLE setting reads a user-defined URL pattern, separator, altitude tag and batch size
	 * from the profile; the other setting uses fixed values.
	 */
	public static AltitudeTool.ServiceAltitude getAltitudeService(){
		AltitudeTool.ServiceAltitude sa = new AltitudeTool.ServiceAltitude();
		if (AppStatus.getInstance().alt_serv.equals(AltitudeTool.SERVICE.GOOGLE)){
			SharedPreferences sp = getSettings(AppStatus.getInstance().perfilActual);		
			sa.numCoords = Integer.parseInt(sp.getString("alt_serv_num", "256"));
			// A batch size of zero or below is raised to 1.
			if(sa.numCoords <= 0) sa.numCoords = 1;
			sa.pattern = sp.getString("alt_serv_patt", "http://open.mapquestapi.com/elevation/v1/getElevationProfile?outFormat=xml&shapeFormat=raw&latLngCollection=${coord}");
			sa.separator = sp.getString("alt_serv_sep", ",");
			sa.tagAltitude = sp.getString("alt_serv_tag", "height");
		} else {
			sa.numCoords = 256;
			sa.pattern = "http://open.mapquestapi.com/elevation/v1/getElevationProfile?outFormat=xml&shapeFormat=raw&latLngCollection=${coord}";
			sa.separator = ",";
			sa.tagAltitude = "height";
		}
		return sa;
	}
}
