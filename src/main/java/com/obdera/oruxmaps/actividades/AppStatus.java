/*
 * Holds the app-wide user settings as public fields on the Application object, so any component
 * can read them through the static instance that getInstance returns. onCreate records the
 * platform and package version numbers and publishes the instance. It then loads the stored
 * preferences with restorePreferences and only after that applies the chosen language with
 * setLocale, which reads the locale field that restorePreferences sets. restorePreferences turns
 * stored strings into numbers, unit factors, directory paths, opaque colours and button tables,
 * and hands the datum to MapaRaiz. saveLastMapa and saveDatumPreferences write the last map and
 * the datum back under the keys that restorePreferences reads.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.nullwire.trace.ExceptionHandler;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.misviews.Botonator;

import java.io.File;
import java.util.Locale;

public class AppStatus extends Application {
	/*
	 * PREFERENCIAS DE USUARIO
	 */
	public int[] botonesUp, botonesDown, botonesLeft, botonesRight;
	/**
	 * Factors that multiply a base value into the user's units: metres to feet for altitude;
	 * metres per second to km/h, mph or knots for speed; and metres to km, mi, nmi, m, ft or yd
	 * for distance. They stay 1 until restorePreferences sets them.
	 */
	public double coefUnitsAlt=1d, coefUnitsVelo=1d, coefUnitsDist=1d;
	/**
	 * Unit labels are stored with a leading space, so every comparison against them in
	 * restorePreferences includes that space, as in " km/h".
	 */
	public String unitsAlt, unitsVelo, unitsDist;
	public int unitsCoord;
	public String ultimoMapa;
	public String ultimoMapaOff;
	/**
	 * Centre of the last online map in degrees multiplied by 1e7 and truncated to int, as
	 * saveLastMapa writes it.
	 */
	public int ultimoMapa_lat;
	public int ultimoMapa_lon;
	/**
	 * Zoom layer index of the last online map, as passed to saveLastMapa.
	 */
	public int ultimoMapa_zoom;
	public boolean activaSonidoWpts; // activo el sonido cuando nos acercamos a
										// un wpt
	public boolean trackBallActivado;

	public boolean autoLoadMap;
	public String directorioRutas;
	public String directorioMapas;
	public String customCursor;
	public String directorioCaches;
	public int pathColor;
	public int letterColor;
	public int routeColor;
	public int grosorTrack;
	public int grosorRoute;
	public boolean noStatusBar;
	public boolean precision = true;
	public boolean largos;
	public int distanciaAlarmaWpt;
	public int distanciaAlarmaRuta;
	/**
	 * A stored 0 is replaced by Integer.MAX_VALUE in restorePreferences, so this field is never 0
	 * after loading.
	 */
	public int distanciaPrecisionGPS;
	public boolean autorotation;
	/**
	 * Stored as a percentage string and divided by 100, so the default "10" gives 0.1f.
	 */
	public float brilloPantalla;
	public boolean muestraEscala;
	public boolean autohide;
	public boolean autohideUp;
	public boolean firstLastWpt;

	// ////////////////////////////////
	// AUTOZOOM
	// ////////////////////////////////
	public int preZoom;

	// ////////////////////////////////
	// INTERFACE
	// ////////////////////////////////
	public boolean ledNotify;
	public boolean alwaysOnOnLogging;
	public boolean autoLoadMapAlways;
	public boolean zoomAutoload = true;
	/**
	 * Starts at Integer.MAX_VALUE so that the first restorePreferences call sees a change and sets
	 * autoLoadMap and autoLoadMapAlways for any stored value other than Integer.MAX_VALUE.
	 */
	public int autoLoadMapInt = Integer.MAX_VALUE;
	public int delayGPSScrolling;
	public int modoOrden = -1;
	public float lettersize;
	public boolean muestraDistanciaUltimaPosicion;

	public boolean autoWpt;
	public boolean soloPuntoWpt;
	public boolean volKeys;
	public String locale;
	public boolean jumpCheckSum;
	// fast dashboard
	public boolean muestra_dash_up;
	/**
	 * Item codes for the left, centre and right slots of the upper dashboard; the defaults are 15,
	 * 16 and 17.
	 */
	public int dash_up[] = new int[3];
	public int versionAndroid;
	public int versionCode;

	// dash numeric
	public boolean totales;

	// boton app muestra/oculta mapa
	public int botonera;
	public boolean vibraBoton;
	// boton muestra cursor
	public boolean viewCursor;

	public int modoMapa;
	public int modoCursor;
	public long autoTime;
	/**
	 * Stored in the user's distance unit and divided by coefUnitsDist on load.
	 */
	public float autoDist;
	public boolean alwCompass;
	public boolean sknt;
	public int autosave;
	public int diasBk;
	public boolean exportaGPX;
	public boolean exportaKML;

	/**
	 * Default datum until restorePreferences replaces it with the saved one.
	 */
	public Datum datum = DatumFactory.defaultDatum;
	/**
	 * Read when the instance is constructed; restorePreferences builds every default directory
	 * from it.
	 */
	public String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
	public String userMMT;
	public String passMMT;
	public long delay;
	public boolean firstTime;
	public int minTGPS;
	public int minDGPS;
	public String externalGpsMac;
	public String heartRateMac;
	/**
	 * Byte limits, converted from the megabyte counts stored as strings.
	 */
	public long cache_min, cache_max;

	/**
	 * Control Debug
	 */
	public static final boolean DEBUG_GPS = false;
	public static final boolean DEBUG_GPS2 = false;

	/**
	 * Correccion altitud GPS
	 */
	public double gpsAltCorrection;
	/**
	 * Reference pressure (mb) of BarometerSensor's altitude: the standard atmosphere
	 */
	public double pstb = 1013.25;

	/**
	 * Set in onCreate and null until then. getInstance depends on that assignment, and so does
	 * restorePreferences through status.sdcard.
	 */
	private static AppStatus status;

	@Override
	public void onCreate() {
		super.onCreate();
		ExceptionHandler.register(this, "http://reports.example/tracelogs/server.php");
		// Build.VERSION.SDK holds the API level as a string, so it is parsed here.
		versionAndroid = Integer.parseInt(Build.VERSION.SDK);
		try {
			// If the lookup throws NameNotFoundException, the exception is ignored and versionCode
			// keeps its default of 0.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Must come before restorePreferences, which reads status.sdcard and would throw
		// NullPointerException while status is still null.
		status = this;
		restorePreferences();
		// Runs after restorePreferences because it depends on the locale field, which that method
		// sets last.
		setLocale();
	}

	public void setLocale(){
		// "--" is the stored default and leaves the system language unchanged. Any other value
		// becomes the default Locale and the resources' configuration locale.
		if (!"--".equals(locale)) {
			// The local variable shadows the field, so the field has to be reached as this.locale.
			Locale locale = new Locale(this.locale); 
			Locale.setDefault(locale);   
			Configuration config = new Configuration();
			config.locale = locale;   
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static AppStatus getInstance() {
		return status;
	}

	/**
	 * Restore preferences
	 */
	public void restorePreferences() {

		// Obtain a reference to the SharedPreferences file for this app
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Any stored altitude unit other than "m" selects feet, with a factor of 3.2808399.
		unitsAlt = " " + settings.getString("units_alt", "m");
		if (unitsAlt.equals(" m")) {
			coefUnitsAlt = 1d;
		} else {
			coefUnitsAlt = 3.2808399;
		}

		unitsVelo = " " + settings.getString("units_speed", "km/h");
		unitsDist = " " + settings.getString("units_dist", "km");

		// Any speed label other than km/h or mph falls through to the knots factor.
		if (unitsVelo.equals(" km/h")) {
			coefUnitsVelo = 3.6d;
		} else if (unitsVelo.equals(" mph")) {
			coefUnitsVelo = 2.236936291;
		} else {
			coefUnitsVelo = 1.943844492;
		}

		// An unrecognised distance label leaves coefUnitsDist at its previous value, which is 1 on
		// the first call.
		if (unitsDist.equals(" km")) {
			coefUnitsDist = 0.001d;
		} else if (unitsDist.equals(" mi")) {
			coefUnitsDist = 0.000621371192;
		} else if (unitsDist.equals(" nmi")) {
			coefUnitsDist = 0.000539956803;
		} else if (unitsDist.equals(" m")) {
			coefUnitsDist = 1d;
		} else if (unitsDist.equals(" ft")) {
			coefUnitsDist = 3.2808399;
		} else if (unitsDist.equals(" yd")) {
			coefUnitsDist = 1.093613298;
		}

		// Numeric choices are stored as strings and parsed here. A non-numeric value throws
		// NumberFormatException out of this method, because only some keys are wrapped in
		// try/catch.
		unitsCoord = Integer.parseInt(settings
				.getString("units_coord", "0"));

		delayGPSScrolling = Integer.parseInt(settings
				.getString("autoscroll", "10000"));
		muestraEscala = settings.getBoolean("dashboard_scale", true);
		autohide = settings.getBoolean("dashboard_autohide", false);
		autohideUp = settings.getBoolean("dashboard_autohide_up", false);

		int autoLoadMapIntTemp = Integer.parseInt(settings.getString(
				"app_autoloadmap", "1"));
		// The flags are rewritten only when the stored mode differs from the last one loaded. For
		// example, a stored "2" sets autoLoadMapAlways true and autoLoadMap false, and any value
		// other than 1 or 2 clears both.
		if (autoLoadMapInt != autoLoadMapIntTemp) {
			autoLoadMapInt = autoLoadMapIntTemp;
			switch (autoLoadMapInt) {
			case 1:
				autoLoadMapAlways = false;
				autoLoadMap = true;
				break;
			case 2:
				autoLoadMapAlways = true;
				autoLoadMap = false;
				break;
			default:
				autoLoadMapAlways = false;
				autoLoadMap = false;
			}
		}

		minTGPS = Integer.parseInt(settings
				.getString("gps_time", "2000"));
		minDGPS = Integer.parseInt(settings
				.getString("gps_dist", "20"));
		ledNotify = settings.getBoolean("app_led", false);
		alwaysOnOnLogging = settings.getBoolean("app_alw_lock", false);
		distanciaAlarmaWpt = Integer.parseInt(settings.getString(
				"gps_dist_wpt", "80"));
		distanciaAlarmaRuta = Integer.parseInt(settings.getString(
				"gps_dist_ruta", "160"));
		distanciaPrecisionGPS = Integer.parseInt(settings.getString(
				"gps_precision", "80"));

		if (distanciaPrecisionGPS == 0)
			distanciaPrecisionGPS = Integer.MAX_VALUE;

		autorotation = settings.getBoolean("app_autorotation", true);

		// If the value cannot be parsed, the key is overwritten with "10" and the field set to
		// 0.1f, so the next load succeeds.
		try {
			brilloPantalla = Float.parseFloat(settings.getString(
					"night_mode", "10")) / 100f;
		} catch (Exception e) {
			settings.edit().putString("night_mode", "10").commit();
			brilloPantalla = 0.1f;
		}

		// Each directory setting is given a trailing separator, so "/x/tracks" becomes
		// "/x/tracks/" and file names can be appended directly.
		directorioRutas = settings.getString(
				"dir_routes",
				status.sdcard + "/oruxmaps/tracklogs/");
		if (!directorioRutas.endsWith(File.separator)){
			directorioRutas = directorioRutas + File.separator;
		}

		directorioMapas = settings.getString(
				"dir_calibration",
				status.sdcard + "/oruxmaps/mapfiles/");
		if (!directorioMapas.endsWith(File.separator))
			directorioMapas = directorioMapas + File.separator;
		
		
		customCursor = settings.getString(
				"dir_cursor",
				status.sdcard + "/oruxmaps/cursors/");
		if (!customCursor.endsWith(File.separator))
			customCursor = customCursor + File.separator;
		
		modoMapa = Integer.parseInt(settings.getString(
				"app_def_map_mode", "3"));
		modoCursor = Integer.parseInt(settings.getString(
				"app_def_cursor_mode", "0"));
		largos = settings.getBoolean("dashboard_largos", false);
		precision = settings.getBoolean("dashboard_precision_circle",
				true);
		muestra_dash_up = settings.getBoolean("dashboard_upper", false);
		dash_up[0] = Integer.parseInt(settings.getString(
				"dashboard_upper_left", "15"));
		dash_up[1] = Integer.parseInt(settings.getString(
				"dashboard_upper_center", "16"));
		dash_up[2] = Integer.parseInt(settings.getString(
				"dashboard_upper_right", "17"));
		muestraDistanciaUltimaPosicion = settings.getBoolean(
				"dashboard_show_dist_ult", true);
		autoWpt = settings.getBoolean("app_wpt_auto", false);
		trackBallActivado = settings.getBoolean("app_trackball", true);
		preZoom = Integer.parseInt(settings
				.getString("app_prezoom", "0"));
			volKeys = settings.getBoolean("app_volumekeys", false);
		// Rebuilds the datum from the ellipsoid name and the seven float parameters that
		// saveDatumPreferences writes; each parameter defaults to 0.
		datum = new Datum(settings.getString("datum_ell", "WGS 84"),
				settings.getFloat("datum_dx", 0f),
				settings.getFloat("datum_dy", 0f),
				settings.getFloat("datum_dz", 0f),
				settings.getFloat("datum_rx", 0f),
				settings.getFloat("datum_ry", 0f),
				settings.getFloat("datum_rz", 0f),
				settings.getFloat("datum_e", 0f)
		);
		
		activaSonidoWpts = settings.getBoolean("app_sonido_wpt", true);
						
		datum.datum = settings.getString("datum_nombre", "WGS 1984");
		datum.region = settings.getString("datum_region",
				"Global Definition");
		// MapaRaiz keeps the datum in a static field, so all of its users share the one loaded
		// here, set before initUtm is called.
		MapaRaiz._datum = datum;
		MapaRaiz.initUtm();
		
		directorioCaches = settings.getString("dir_caches", status.sdcard + "/oruxmaps/geocaches/");
		if (!directorioCaches.endsWith(File.separator))
			directorioCaches = directorioCaches + File.separator;
		
		modoOrden = Integer.parseInt(settings.getString("app_def_sort_wpt_mode", "-1"));
		// OR-ing with 0xff000000 forces full opacity whatever value was stored; for example, the
		// letterColor default "0" gives 0xFF000000.
		pathColor = 0xff000000 | Integer.parseInt(settings.getString("color_trk_act", "16711680"));
		letterColor = 0xff000000 | Integer.parseInt(settings.getString("color_letter", "0"));
		grosorTrack = Integer.parseInt(settings.getString("grueso_path", "4"));
		
		userMMT = settings.getString("mapmytracks_user", "");
		passMMT = settings.getString("mapmytracks_pass", "");
		delay = Long.parseLong(settings.getString("mapmytracks_delay", "30000"));
		
		lettersize = Float.parseFloat(settings.getString("dashboard_letersize", "16.0"));
		
		firstLastWpt = settings.getBoolean("app_wpt_first", false);
		soloPuntoWpt = settings.getBoolean("app_wpt_pin", false);
		routeColor = 0xff000000 | Integer.parseInt(settings.getString("color_trk_old", "255"));
		grosorRoute = Integer.parseInt(settings.getString("grueso_route", "4"));
		
		try {
			// Converts megabytes to bytes in long arithmetic, because Long.parseLong makes the
			// product a long; the default 512 gives 536870912.
			cache_max = 1024*1024*Long.parseLong(settings.getString("cache_max", "512"));
			cache_min = 1024*1024*Long.parseLong(settings.getString("cache_min", "256"));
		} catch (Exception e) {
			cache_max = 512*1024*1024;
			cache_min = 256*1024*1024;
			settings.edit().putString("cache_max", "512").commit();
			settings.edit().putString("cache_min", "256").commit();
			
		}
		
		// Cleared by saveDatumPreferences, so it stays true until the datum has been saved once.
		firstTime = settings.getBoolean("first_time3_4_2", true);
		ultimoMapa = settings.getString("ultimoMapa", "Google Maps");
		ultimoMapa_lat = settings.getInt("ultimoMapa_lat",422849200);
		ultimoMapa_lon = settings.getInt("ultimoMapa_lon",-81472200);
		ultimoMapa_zoom = settings.getInt("ultimoMapa_zoom",8);
		try {
			gpsAltCorrection = Double.parseDouble(settings.getString("gpsAltCorrection", "0"));
		} catch (Exception e) {
			gpsAltCorrection = 0d;
			settings.edit().putString("gpsAltCorrection", "0").commit();
		}
		// Corrections beyond ±1000 are discarded before scaling. For example, 20 with feet
		// selected becomes 20 × 3.2808399 ≈ 65.6.
		if(Math.abs(gpsAltCorrection)>1000) gpsAltCorrection = 0d;
		gpsAltCorrection *= coefUnitsAlt;
		
		externalGpsMac = settings.getString("externalGps","");
		heartRateMac = settings.getString("heartMonitor","");
		
		// Each button list is a comma-separated list of indices into Botonator.botones, and an
		// empty string gives an empty array. Only this upper list skips indices at or beyond the
		// table length, leaving 0 in that slot; the other three lists index the table directly.
		String bUp = settings.getString("botonesArriba","0,1,2,3,4,5,6,7,8,9,10,11,12,13");
		if(bUp.length()>0){
			String b[] = bUp.split(",");
			botonesUp = new int[b.length];
			for(int i=0;i<b.length;i++) {
				int j = Integer.parseInt(b[i]);
				if(j<Botonator.botones.length) botonesUp[i] = Botonator.botones[j];
			}
		} else {
			botonesUp = new int[0];
		}
		
		String bDw = settings.getString("botonesAbajo","");
		if(bDw.length()>0){
			String b[] = bDw.split(",");
			botonesDown = new int[b.length];
			for(int i=0;i<b.length;i++) {
				botonesDown[i] = Botonator.botones[Integer.parseInt(b[i])];
			}
		} else {
			botonesDown = new int[0];
			
		}
		
		String bLf = settings.getString("botonesIzquierda","");
		if(bLf.length()>0){
			String b[] = bLf.split(",");
			botonesLeft = new int[b.length];
			for(int i=0;i<b.length;i++) {
				botonesLeft[i] = Botonator.botones[Integer.parseInt(b[i])];
			}
		} else {
			botonesLeft = new int[0];
			
		}
		
		String bRg = settings.getString("botonesDerecha","");
		if(bRg.length()>0){
			String b[] = bRg.split(",");
			botonesRight = new int[b.length];
			for(int i=0;i<b.length;i++) {
				botonesRight[i] = Botonator.botones[Integer.parseInt(b[i])];
			}
		} else {
			botonesRight = new int[0];
			
		}
				
		botonera = Integer.parseInt(settings.getString("skin_botonera", "1"));
		vibraBoton = settings.getBoolean("app_vibra", true);
		
		viewCursor = settings.getBoolean("dashboard_viewer", true);
		noStatusBar = settings.getBoolean("app_nostatusbar", false);
		totales = settings.getBoolean("dashboard_totales", true);
		
		// Each guarded numeric key falls back to its default and writes that default back to the
		// preferences when parsing fails.
		try {
			autoTime = Long.parseLong(settings.getString("app_autotime", "0"));
		} catch (Exception e) {
			autoTime = 0l;
			settings.edit().putString("app_autotime", "0").commit();
		}
				
		try {
			// Relies on coefUnitsDist having been set earlier in this method. With km selected,
			// "1" gives 1 / 0.001 = 1000.
			autoDist = (float) (Float.parseFloat(settings.getString("app_autodist", "0"))/coefUnitsDist);
		} catch (Exception e) {
			autoDist = 0f;
			settings.edit().putString("app_autodist", "0").commit();
		}
		alwCompass = settings.getBoolean("app_alw_compass", false);
		sknt = settings.getBoolean("sknt", false);

		try {
			autosave = Integer.parseInt(settings.getString("app_autosave", "10"));
		} catch (Exception e) {
			autosave = 10;
			settings.edit().putString("app_autosave", "10").commit();
		}

		try {
			diasBk = Integer.parseInt(settings.getString("app_autobk", "7"));
		} catch (Exception e) {
			diasBk = 7;
			settings.edit().putString("app_autobk", "7").commit();
		}
		exportaGPX = settings.getBoolean("app_autogpx", false);
		exportaKML = settings.getBoolean("app_autokml", false);
		// Read last; onCreate passes it to setLocale right after this method returns.
		locale = settings.getString("app_locale", "--");
		
	}

	/**
	 * Does nothing for a null map, and the online flag is saved under tipo_ult_mapa in every other
	 * case. For an online map it saves the name, zoom index and centre, with the centre in degrees
	 * × 1e7 cast to int, so 40.5 becomes 405000000. For an offline map only the name is saved,
	 * into ultimoMapaOff. The fields are updated through the static instance.
	 */
	public void saveLastMapa(MapaRaiz mapaActual,
			Location coordCentroMapa, int indiceCapaMapaActual) {
		if(mapaActual!=null){
			// Obtain a reference to the SharedPreferences file for this app
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			// We need an Editor object to make preference changes.
			// All objects are from android.context.Context
			SharedPreferences.Editor editor = settings.edit();

			// save last state of object mapa
			editor.putBoolean("tipo_ult_mapa", mapaActual.online);
			if (mapaActual.online) {
				status.ultimoMapa = mapaActual.mapName;
				editor.putString("ultimoMapa", status.ultimoMapa);
				status.ultimoMapa_zoom = indiceCapaMapaActual;
				editor.putInt("ultimoMapa_zoom", status.ultimoMapa_zoom);
				status.ultimoMapa_lat = (int) (coordCentroMapa.getLatitude() * 1e7);
				editor.putInt("ultimoMapa_lat", status.ultimoMapa_lat);
				status.ultimoMapa_lon = (int) (coordCentroMapa.getLongitude() * 1e7);
				editor.putInt("ultimoMapa_lon", status.ultimoMapa_lon);
			} else {
				status.ultimoMapaOff = mapaActual.mapName;
				editor.putString("ultimoMapaOff", mapaActual.mapName);
			}
			// Commit the edits!
			editor.commit();
		}
	}
	
	/**
	 * Writes the current datum under the keys that restorePreferences reads, narrowing each double
	 * parameter to float. It also sets first_time3_4_2 to false, so firstTime is false on the next
	 * load.
	 */
	public void saveDatumPreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("datum_nombre", datum.datum);
		editor.putString("datum_region", datum.region);
		editor.putString("datum_ell", datum.ell.getName());
		editor.putFloat("datum_dx", (float) datum.dX);
		editor.putFloat("datum_dy", (float) datum.dY);
		editor.putFloat("datum_dz", (float) datum.dZ);
		editor.putFloat("datum_rx", (float) datum.Rx);
		editor.putFloat("datum_ry", (float) datum.Ry);
		editor.putFloat("datum_rz", (float) datum.Rz);
		editor.putFloat("datum_e", (float) datum.e);
		editor.putBoolean("first_time3_4_2", false);
		editor.commit();
	}
	

}
