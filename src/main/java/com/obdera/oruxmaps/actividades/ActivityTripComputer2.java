/*
 * Runs a four-tab trip computer. Each tab has an upper area and a lower grid of data fields: two
 * fields on tab 0, a compass on tab 1, a track graph image on tab 2 and a vario compass on tab 3.
 * The grid slots come from AppStatus.tripComputerViewsDown. Fields are refreshed from three
 * sources: location callbacks from TrackLogger (cm), handler messages that call updateViews, and
 * orientation callbacks from MySensorManager into notifica. Starting or stopping a log goes
 * through activaLogging and desactivaLogging, which also start, bind and stop GpsService and post
 * or cancel the status notification. onPause may write a parcelled Bundle to a private file,
 * onCreate reads it back to rebind to the service, and onResume deletes it.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.CompassView;
import com.obdera.oruxmaps.misviews.CompassViewVario;
import com.obdera.oruxmaps.misviews.DashboardManager2;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.Analyzator;
import com.obdera.oruxmaps.utilidades.DisplayUtil;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the content factory for its own tabs and as an Observable for the fields that show
 * heading, pitch or roll. It is also a sensor listener, so notifica receives orientation updates
 * while it is registered with msm.
 */
public class ActivityTripComputer2 extends TabActivity implements TabHost.TabContentFactory, Observable, MySensorManager.MySensorListener {

	protected static final int DIALOG_GRAFICA = 0;
	/**
	 * Dialog id for the chooser that replaces the data shown in a long-pressed dashboard slot.
	 */
	protected static final int DIALOG_TIPO_DATO = -1111;
	private Dialog dialogoWpts;
	private TrackLogger tl;
	private RutaTracker rt;
	private TabHost tabHost;
	private ProgressDialog progressDialog;
	private boolean logging;
	private boolean liveTracking;
	private boolean wptNav;
	private HeartLogger hb;
	private boolean pulsometroActivo;
	/**
	 * Name of the file in app-private storage that holds the Bundle written by saveState.
	 */
	public static String STATE_ = "state_2";

	private boolean origenMapa;

	/**
	 * Read from the profile setting "vario_maxvel" (default 6.0) and handed to
	 * CompassViewVario.setvVeloMax on tab 3.
	 */
	private double maxVelo;
	/**
	 * Read from the profile setting "gps_veloMax" (default 100.0) and handed to
	 * CompassViewVario.setveloMax on tab 3.
	 */
	private double veloMax;
	/**
	 * The dashboard view that was long-pressed last. Its tag is a Duo that tells the chooser
	 * dialog which slot to rewrite.
	 */
	private View touched;

	private PowerManager.WakeLock lockPantallaSiempreON;

	/**
	 * Tells whether the activity counts itself as registered with msm. onResume registers again
	 * only when this is set, and the tab listener uses it to decide between add and remove.
	 */
	private boolean hayBrujula; // tiene dashboard brujula
	/**
	 * Zero offsets for pitch (defIncl) and roll (defInclLat). A click on the tab-1 compass sets
	 * them and a long click resets them. notifica and the dame* methods subtract them.
	 */
	private float defIncl;
	private float defInclLat;
	private ImageView imageView;

	private CompassView compassView;
	

	private CompassViewVario compassView2;
	
	/**
	 * Latest orientation from notifica, read back by dameValor and dameValorPelon.
	 */
	private float rumbo;
	private float pitch;
	private float roll;
	/**
	 * Index of the tab being shown: TC-1 is 0, TC-2 is 1, TC-3 is 2 and TC-4 is 3. It picks the
	 * lists in tvCompass and dasboard.
	 */
	private int currTab;
	

	/**
	 * One list per tab of the fields whose Observable is this activity. notifica refreshes them on
	 * every sensor callback.
	 */
	private ArrayList<ArrayList<DashboardManager2.DashComponentWrapper>> tvCompass;
	/**
	 * One list per tab of all fields built for that tab. updateViews refreshes them, filtered by
	 * their reacciona bit mask.
	 */
	private ArrayList<ArrayList<DashboardManager2.DashComponentWrapper>> dasboard;
	
	/**
	 * Starts true. onResume and onPause flip it, and updateViews does nothing while it is set.
	 */
	private boolean paused = true;
	
	private Translator traductor;
	private ImgData imgData = new ImgData();
	
	private FrameLayout tabcontent;
	private Location coordActualesGPS;
	/**
	 * Screen width in dp divided by 160, truncated, used to scale every element. For example, 720
	 * px at density 2 is 360 dp, which gives 2.
	 */
	private int factor = 1;
	
	
	/**
	 * Time of the last compass redraw, used by notifica to keep redraws at least 800 ms apart.
	 */
	private long times;
	private MySensorManager msm  = MySensorManager.getMySensorManager();
	/**
	 * Output buffer that the translator fills with x and y for compassView.setCentro.
	 */
	private int[] coord = new int[2];
	private AppStatus aplicacion;
	
	public void onCreate(Bundle icicle) {
		Intent i = getIntent();
		super.onCreate(icicle);
		aplicacion = AppStatus.getInstance();
		MyLogger.getLogger().log(System.currentTimeMillis() + "-->ActivityTripComputer\n");
		// Both per-tab lists must exist before notifica(0, 0, 0) further down, because notifica
		// indexes tvCompass by currTab.
		tvCompass = new ArrayList<ArrayList<DashboardManager2.DashComponentWrapper>>(4);
		tvCompass.add(new ArrayList<DashboardManager2.DashComponentWrapper>(1));
		tvCompass.add(new ArrayList<DashboardManager2.DashComponentWrapper>(1));
		tvCompass.add(new ArrayList<DashboardManager2.DashComponentWrapper>(1));
		tvCompass.add(new ArrayList<DashboardManager2.DashComponentWrapper>(1));
		dasboard	 = new ArrayList<ArrayList<DashboardManager2.DashComponentWrapper>>(4);
		dasboard.add(new ArrayList<DashboardManager2.DashComponentWrapper>());
		dasboard.add(new ArrayList<DashboardManager2.DashComponentWrapper>());
		dasboard.add(new ArrayList<DashboardManager2.DashComponentWrapper>());
		dasboard.add(new ArrayList<DashboardManager2.DashComponentWrapper>());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Window win = getWindow();
		win.setBackgroundDrawable(null);
		setContentView(R.layout.trip_computer);
		// logging is still false here, so this call never acquires the wake lock. It is acquired
		// in onResume or activaLogging.
		restauraPreferencias();
		tl = TrackLogger.getTrackLogger();
		traductor = tl.getTraductor();
		logging = tl.hasActiveTrack();
		liveTracking = tl.isLiveTracking();
		rt = RutaTracker.getRutaTracker();
		wptNav = rt.isGeocaching() || rt.isWptNav();
		// The heart-rate logger is used only on Eclair or later. Otherwise hb stays null, and the
		// chooser dialog and Duo rely on that.
		if (aplicacion.versionAndroid >= Build.VERSION_CODES.ECLAIR) {
			hb = HeartLogger.getHeartLogger();
			pulsometroActivo = hb.isHeartLogging();
		}
		origenMapa = i.getBooleanExtra("fromMap", false);

		// Passes the display rotation to the sensor manager before the first notifica, which
		// clears the stored heading, pitch and roll to 0.
		msm.setAnguloRotacionPantalla(DisplayUtil.getRotation(this));
		notifica(0, 0, 0);
		factor = (int) (getResources().getDisplayMetrics().widthPixels/ getResources().getDisplayMetrics().density/160);
		tabHost = getTabHost();
		tabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);

		// All four tabs use this activity as their TabContentFactory, so createTabContent builds
		// each tab's view the first time it is needed.
		tabHost.addTab(tabHost.newTabSpec("TC-1").setIndicator("TC-1", null).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("TC-2").setIndicator("TC-2", null).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("TC-3").setIndicator("TC-3", null).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("TC-4").setIndicator("TC-4", null).setContent(this));

		// On every tab change this sets currTab and decides sensor registration. TC-2 and TC-4
		// always register because they hold a compass view. TC-1 and TC-3 register only when that
		// tab has compass-fed fields, and unregister otherwise. It then refreshes every field with
		// the mask 0x7F.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("TC-1")) {
					currTab = 0;
					if(tvCompass.get(0).size()>0) {
						if (!hayBrujula) {
							msm.addListener(ActivityTripComputer2.this);
						}
						hayBrujula = true;
					}
					else {
						hayBrujula = false;
						msm.removeListener(ActivityTripComputer2.this);
					}
				} else if (tabId.equals("TC-2")) {
					currTab = 1;
					if (!hayBrujula) {
						hayBrujula = true;
						msm.addListener(ActivityTripComputer2.this);
					}
				}
				else if (tabId.equals("TC-4")) {
					currTab = 3;
					if (!hayBrujula) {
						hayBrujula = true;
						msm.addListener(ActivityTripComputer2.this);
					}
					
				}
				else if (tabId.equals("TC-3")) {
					currTab = 2;
					if(tvCompass.get(2).size()>0) {
						if (!hayBrujula) {
							msm.addListener(ActivityTripComputer2.this);
						}
						hayBrujula = true;
					}
					else {
						hayBrujula = false;
						msm.removeListener(ActivityTripComputer2.this);
					}
					
					// Redraws the graph into the existing imageView each time TC-3 is entered, so
					// it shows the track as it is now.
					grafica(imageView);
				}
				updateViews(0x7F);
			}
		});
		tabHost.setBackgroundDrawable(null);
		tabHost.setCurrentTab(0);
		placeUpButtons();
		// The state file holds a non-empty Bundle only when an earlier onPause saved it while
		// logging from this screen. recuperarEstado then reconnects to the logging service.
		Bundle bun = restoreFromState();
		if (bun != null && !bun.isEmpty()) {
			recuperarEstado(bun);
		}
		
	}

	/**
	 * Detaches drawable callbacks across the whole tab tree and empties the per-tab lists. Views
	 * and bitmaps are then no longer reachable from those lists, the listeners or the fields
	 * nulled here.
	 */
	@Override
	protected void onDestroy() {
		unbindDrawables(tabHost);
		for (ArrayList<DashboardManager2.DashComponentWrapper> currArrCompas:tvCompass) {
			currArrCompas.clear();
		}
		for (ArrayList<DashboardManager2.DashComponentWrapper> currArrCompas:dasboard) {
			currArrCompas.clear();
		}
		
		compassView = null;
		compassView2 = null;
		imageView = null;
		tabcontent = null;
		touched = null;
		imgData = null;
		super.onDestroy();

	}

	/**
	 * Clears the background callback of each view, recurses into the children of each ViewGroup,
	 * then removes them. AdapterView is skipped because it rejects removeAllViews, and any
	 * exception from removeAllViews is ignored.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both speed limits are stored as strings, so a non-numeric value makes parseDouble throw
	 * here. A held wake lock is released before a new one replaces the field, so the old lock is
	 * not left held with no reference.
	 */
	public void restauraPreferencias() {
		SharedPreferences sp = PrefManager.getSettings(PrefManager.getCurrPerfil());
		maxVelo = Double.parseDouble(sp.getString("vario_maxvel","6.0"));
		veloMax = Double.parseDouble(sp.getString("gps_veloMax", "100.0"));
		if (lockPantallaSiempreON != null && lockPantallaSiempreON.isHeld()) {
			lockPantallaSiempreON.release();
		}
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock flags come from aplicacion.wake_screen, and the tag is this activity's
		// toString.
		lockPantallaSiempreON = powerManager.newWakeLock(aplicacion.wake_screen, toString());
		if (logging && aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) {
			lockPantallaSiempreON.acquire();
		}
	}

	/**
	 * Shows a cancellable progress dialog, and cancelling it finishes the activity. The saved
	 * status array holds logging at index 0 and origenMapa at index 1. Only logging is restored,
	 * and origenMapa is forced to false.
	 */
	private void recuperarEstado(Bundle savedInstanceState) {

		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}

		};

		displayProgressDialog(getString(R.string.recuperandose), null, ocl);
		boolean[] arr = savedInstanceState.getBooleanArray("status");
		if (arr == null) {
			Log.e("oruxmaps-->", "recuperado vacio!!");
			dismissDialog();
		} else {
			logging = arr[0];
			origenMapa = false;
			// While logging, the service is started and bound after a 5 s delay, unless the
			// activity is finishing by then. mConnectionRestore dismisses the dialog once the bind
			// connects.
			if (logging) {
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!isFinishing()) {
							restoreFromService();
						}
					}
				}, 5000);
			} else {
				dismissDialog();
			}
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from service callbacks. The field is cleared
	 * even when dismiss throws, so a later call does nothing.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				progressDialog = null;
			}
		});
	}

	private void displayProgressDialog(String msg, String title, DialogInterface.OnCancelListener ocl) {
		// The local dialog shadows the field. Overriding onSearchRequested to return false stops
		// the search key from acting while the dialog is up.
		ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}

		};

		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(ocl);
		// Kept in the field so dismissDialog can find and close it.
		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	private void restoreFromService() {
		Intent i = new Intent(this, GpsService.class);
		// startService keeps GpsService running after the restore connection unbinds. The bind
		// only triggers mConnectionRestore.
		startService(i);
		bindService(new Intent(this, GpsService.class), mConnectionRestore, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Writes nothing unless a log is running and the screen was not opened from the map. The
	 * Bundle holds the track id and the status flags, is marshalled through a Parcel and written
	 * raw. IO errors are ignored, which leaves no state file.
	 */
	private void saveState() {
		if (logging && !origenMapa) {
			Bundle outState = new Bundle();
			outState.putLong("track", tl.track.id);
			boolean[] arr = { logging, origenMapa };
			outState.putBooleanArray("status", arr);
			try {
				FileOutputStream fos = openFileOutput(STATE_, MODE_PRIVATE);
				Parcel p = Parcel.obtain();
				outState.writeToParcel(p, 0);
				fos.write(p.marshall());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Removes the state file if it exists, so a later onCreate finds nothing to recover.
	 */
	private void deleteState() {
		File f = getFilesDir();
		if (f != null && f.exists()) {
			File f2 = new File(f, STATE_);
			if (f2 != null && f2.exists()) {
				f2.delete();
			}
		}
	}

	/**
	 * Reads the whole file into memory, unmarshalls it into a Parcel, rewinds it and reads the
	 * Bundle back. A missing file or an empty Bundle both give null.
	 */
	private Bundle restoreFromState() {
		Bundle bundle = null;

		try {
			FileInputStream img = openFileInput(STATE_);
			BufferedInputStream in = new BufferedInputStream(img, 256);
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream, 256);

			copy(in, out, 256);
			in.close();
			out.flush();
			byte[] data = dataStream.toByteArray();
			Parcel p = Parcel.obtain();
			p.unmarshall(data, 0, data.length);
			p.setDataPosition(0);
			bundle = p.readBundle();
			if (bundle.isEmpty()) {
				bundle = null;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

		return bundle;
	}

	/**
	 * Copies in chunks of the given size until read returns -1. Each write covers only the bytes
	 * read, so a short final chunk is copied exactly.
	 */
	private void copy(InputStream in, OutputStream out, int IO_BUFFER_SIZE) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * One listener serves all four top buttons: track toggles logging, wpt creates a waypoint and
	 * map switches to the map. The orux_n button has no case, so it only vibrates when
	 * aplicacion.vibraBoton is set.
	 */
	private void placeUpButtons() {
		View buttonTrack = findViewById(R.id.track_n);
		View buttonWpt = findViewById(R.id.wpt_n);
		View buttonMap = findViewById(R.id.map_n);
		View buttonOrux = findViewById(R.id.orux_n);

		View.OnClickListener bocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// si vibra
				if (aplicacion.vibraBoton)
					SoundPlayer.vibraBreve();
				switch (v.getId()) {
				case R.id.track_n:
					c_start_stopLogging();
					break;

				case R.id.wpt_n:

					c_wptCreate();

					break;

				case R.id.map_n:
					c_mapNew();
					break;

				default:
					break;
				}
			}

		};

		buttonOrux.setOnClickListener(bocl);

		buttonMap.setOnClickListener(bocl);

		buttonWpt.setOnClickListener(bocl);

		buttonTrack.setOnClickListener(bocl);

	}

	/**
	 * Every tab inflates the same tc_1 layout. Filling waits for a pre-draw pass in which
	 * tabcontent has a measured height, because the lower grid is sized from the height left over.
	 */
	public View createTabContent(final String tag) {
		final View tv = View.inflate(this, R.layout.tc_1, null);

		// se rellena cuando el contenedor ya tiene altura medida
		tv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener removes itself after the first fill, so a tab is filled once here.
				// Later refills come only from the chooser dialog.
				if (tabcontent.getMeasuredHeight() > 0) {
					fillView(tv, tag);
					tv.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				// Returning false cancels the current drawing pass.
				return false;
			}
		});
		return tv;
	}

	/**
	 * Maps the tag to currTab; any tag other than TC-1, TC-2 or TC-4 gives 2. It fills the upper
	 * area, then gives the lower grid the measured container height minus the upper height.
	 */
	private void fillView(final View tv, String tag) {
		if (tag.equals("TC-1")) {
			currTab = 0;

		} else if (tag.equals("TC-2")) {
			currTab = 1;
		} else if (tag.equals("TC-4")) {
			currTab = 3;
		} else {
			currTab = 2;
		}

		int up = rellenaUp(tv);
		rellenaDown(tv, tabcontent.getMeasuredHeight() - up);
		// Registers with the sensor manager when the tab has fields fed by this activity and
		// hayBrujula is still false. It does not change hayBrujula.
		if (!hayBrujula && tvCompass.get(currTab).size()>0) {
			msm.addListener(ActivityTripComputer2.this);
		}
	}

	/**
	 * Clears both lists for currTab before building, so a refill replaces the tab's fields rather
	 * than adding to them. rellenaDown relies on this clearing. It returns factor*104*density
	 * whatever the tab; for example, factor 2 at density 2 gives 416 px.
	 */
	private int rellenaUp(final View v) {
		ArrayList<DashboardManager2.DashComponentWrapper>  currArrCompas = tvCompass.get(currTab);
		ArrayList<DashboardManager2.DashComponentWrapper>  currArrDash = dasboard.get(currTab);
		currArrCompas.clear();
		currArrDash.clear();
		LinearLayout llo = (LinearLayout) v.findViewById(R.id.llo_main);
		llo.removeAllViews();
		if (currTab == 0) {
			DashboardManager2 dbm = new DashboardManager2(this,tl,rt,hb);
			View.OnLongClickListener ocl = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					touched = v;
					showDialog(DIALOG_TIPO_DATO);
					return true;
				}

			};		
			// Only tab 0 reads tripComputerViewsUp, and only its first two entries, one for each
			// upper field.
			int[] val = AppStatus.getInstance().tripComputerViewsUp[0];
			// The Duo records tab 0, upper area and slot index. getInstance turns the stored
			// selection into a data source and a property code for DashboardManager2.
			Duo duo = new Duo(0, true).getInstance(0, val[0]);
			DashboardManager2.DashComponentWrapper d = dbm.dameTextView(duo.propDash, factor, factor);
			d.setTextSizeCoef((float)factor/aplicacion.dips);
			// Fields whose source is this activity also go into tvCompass, so sensor callbacks
			// refresh them.
			if (duo.obs==this) {
				d.setObs(this);
				currArrCompas.add(d);
			} 
			RelativeLayout tvs = (RelativeLayout) d.dash_ll;
			d.actualizate();
			// The Duo tag is what the chooser dialog reads back to know which slot was
			// long-pressed.
			tvs.setTag(duo);
			tvs.setOnLongClickListener(ocl);
			llo.addView(tvs);
			currArrDash.add(d);
	
			duo = new Duo(0, true).getInstance(1, val[1]);
			d = dbm.dameTextView(duo.propDash, factor, factor);
			d.setTextSizeCoef((float)factor/aplicacion.dips);
			if (duo.obs==this) {
				d.setObs(this);
				currArrCompas.add(d);
			}
			RelativeLayout tvs1 = (RelativeLayout) d.dash_ll;
			d.actualizate();
			tvs1.setTag(duo);
			tvs1.setOnLongClickListener(ocl);
			llo.addView(tvs1);
			currArrDash.add(d);

			
		} else if (currTab == 1) {
			// A click stores the current pitch and roll as the new zero. A long click resets both
			// offsets to 0. Each shows a toast.
			compassView = new CompassView(this);
			llo.getLayoutParams().height = (int)(factor*104*getResources().getDisplayMetrics().density);
			llo.addView(compassView);
			compassView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					defIncl = pitch;
					defInclLat = roll;
					compassView.setRollDef(defInclLat);
					Toast.makeText(ActivityTripComputer2.this, getString(R.string.set_compass), Toast.LENGTH_LONG).show();
				}

			});

			compassView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					defIncl = 0;
					defInclLat = 0;
					compassView.setRollDef(defInclLat);
					Toast.makeText(ActivityTripComputer2.this, getString(R.string.reset_compass), Toast.LENGTH_LONG).show();
					return true;
				}
			});
		
		} else if (currTab == 3) {
			// The vario compass receives the waypoint-heading flag and both speed limits read by
			// restauraPreferencias.
			compassView2 = new CompassViewVario(this);
			compassView2.setHeading(wptNav);
			compassView2.setveloMax(veloMax);
			compassView2.setvVeloMax(maxVelo);
			llo.getLayoutParams().height = (int)(factor*104*getResources().getDisplayMetrics().density);
			llo.addView(compassView2);
			compassView2.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
				}

			});

			compassView2.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		} else if (currTab == 2) {
			// grafica(null) creates a new ImageView. A click opens the graph options dialog.
			imageView = grafica(null);
			llo.addView(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_GRAFICA);
				}
			});
			// Starts the self-reposting 60 s refresh. The handler redraws the graph only while tab
			// 2 is shown, and reposts until the activity finishes.
			handler.sendEmptyMessageDelayed(434343, 60000);
		}
		return (int)(factor*104*getResources().getDisplayMetrics().density);
	}

	/**
	 * Lays fields left to right in rows inside llo_secun. resta is the height still free, and each
	 * new row costs spacing = factor*52*density/2; for example, factor 2 at density 2 gives 104
	 * px. Once resta drops below 0 the remaining slots are not built.
	 */
	private void rellenaDown(final View v, int resta) {
		int spacing = (int)(factor*52*getResources().getDisplayMetrics().density/2);
		LinearLayout llo = (LinearLayout) v.findViewById(R.id.llo_secun);
		ArrayList<DashboardManager2.DashComponentWrapper>  currArrCompas = tvCompass.get(currTab);
		ArrayList<DashboardManager2.DashComponentWrapper>  currArrDash = dasboard.get(currTab);
		llo.removeAllViews();
		DashboardManager2 dbm = new DashboardManager2(this,tl,rt,hb);
		View.OnLongClickListener ocl = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				touched = v;
				showDialog(DIALOG_TIPO_DATO);
				return true;
			}

		};
		
		int anchoPantalla = getResources().getDisplayMetrics().widthPixels;
		// Starting at the full screen width makes the first item overflow, which forces the first
		// row to be created before anything is added.
		int llevamos = anchoPantalla;
		int[] val = AppStatus.getInstance().tripComputerViewsDown[currTab];
		LinearLayout lnrLoDB1 = null;
		for (int i = 0; i < val.length; i++) {
			Duo duo = new Duo(currTab, false).getInstance(i, val[i]);
			DashboardManager2.DashComponentWrapper d = dbm.dameTextView(duo.propDash, factor/2,factor/2);
			d.setTextSizeCoef(0.5F*factor/aplicacion.dips);
			if (duo.obs==this) {
				d.setObs(this);
				currArrCompas.add(d);
			}
			RelativeLayout tvs = (RelativeLayout) d.dash_ll;
			// Each item claims 160*dips*factor/2 px of width. With a 720 px screen, dips 2 and
			// factor 2, each item takes 320 px. The first item overflows and starts a row at 320,
			// the second brings it to 640 and fits, and the third reaches 960 and starts a new
			// row, giving two per row.
			llevamos += (160*aplicacion.dips*factor/2);
			
			if (llevamos > anchoPantalla) {
				// crear linearlayout
				resta -= spacing;
				// The row is charged before it is built, so a row that would push resta below zero
				// is never added.
				if (resta < 0)
					break;
				lnrLoDB1 = new LinearLayout(this);
				lnrLoDB1.setOrientation(LinearLayout.HORIZONTAL);
				lnrLoDB1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				llo.addView(lnrLoDB1);
				// The new row already holds the current item, so the counter restarts at one
				// item's width.
				llevamos = (int)(160*aplicacion.dips*factor/2);
			}
			lnrLoDB1.addView(tvs);
			
			d.actualizate();
			tvs.setOnLongClickListener(ocl);
			tvs.setTag(duo);
			currArrDash.add(d);
		}
	}

	/**
	 * Identifies one dashboard slot by tab (tag), area (upDown true for upper) and position
	 * (index). getInstance changes this same object, mapping a chooser position to the Observable
	 * that supplies the data (this activity, tl, rt or hb) and the property code passed to
	 * DashboardManager2.
	 */
	private class Duo {
		public Observable obs;
		public int propDash;
		public boolean upDown;
		public int tag;
		public int index;

		public Duo(int tag, boolean upDown) {
			this.tag = tag;
			this.upDown = upDown;
		}

		/**
		 * Cases 0, 24 and 25 use this activity, cases 26 to 30 and 38 use hb, and the rest use tl
		 * or rt. Case 41 sets only propDash, and values outside 0 to 41 leave both fields as they
		 * were.
		 */
		public Duo getInstance(int index,int i) {
			this.index = index;
			switch (i) {
			case 0:
				obs = ActivityTripComputer2.this;
				propDash = 32;
				break;
			case 1:
				obs = tl;
				propDash = 5;
				break;
			case 2:
				obs = tl;
				propDash = 6;
				break;
			case 3:
				obs = tl;
				propDash = 7;
				break;
			case 4:
				obs = tl;
				propDash = 8;
				break;
			case 5:
				obs = tl;
				propDash = 9;
				break;
			case 6:
				obs = tl;
				propDash = 11;
				break;
			case 7:
				obs = tl;
				propDash = 12;
				break;
			case 8:
				obs = tl;
				propDash = 13;
				break;
			case 9:
				obs = tl;
				propDash = 14;
				break;
			case 10:
				obs = tl;
				propDash = 30;
				break;
			case 11:
				obs = tl;
				propDash = 31;
				break;
			case 12:
				obs = tl;
				propDash = 15;
				break;
			case 13:
				obs = rt;
				propDash = 22;
				break;
			case 14:
				obs = rt;
				propDash = 17;
				break;
			case 15:
				obs = rt;
				propDash = 23;
				break;
			case 16:
				obs = rt;
				propDash = 24;
				break;
			case 17:
				obs = rt;
				propDash = 21;
				break;
			case 18:
				obs = rt;
				propDash = 18;
				break;
			case 19:
				obs = rt;
				propDash = 20;
				break;
			case 20:
				obs = rt;
				propDash = 19;
				break;
			case 21:
				obs = tl;
				propDash = 33;
				break;
			case 22:
				obs = rt;
				propDash = 34;
				break;
			case 23:
				obs = rt;
				propDash = 35;
				break;
			case 24:
				obs = ActivityTripComputer2.this;
				propDash = 36;
				break;
			case 25:
				obs = ActivityTripComputer2.this;
				propDash = 37;
				break;
			case 26:
				obs = hb;
				propDash = 25;
				break;
			case 27:
				obs = hb;
				propDash = 26;
				break;
			case 28:
				obs = hb;
				propDash = 27;
				break;
			case 29:
				obs = hb;
				propDash = 28;
				break;
			case 30:
				obs = hb;
				propDash = 29;
				break;
			case 31:
				obs = tl;
				propDash = 38;
				break;
			case 32:
				obs = tl;
				propDash = 39;
				break;
			case 33:
				obs = tl;
				propDash = 40;
				break;
			case 34:
				obs = tl;
				propDash = 41;
				break;
			case 35:
				obs = tl;
				propDash = 42;
				break;
			case 36:
				obs = rt;
				propDash = 43;
				break;
			case 37:
				obs = rt;
				propDash = 44;
				break;
			case 38:
				obs = hb;
				propDash = 45;
				break;
			case 39:
				obs = tl;
				propDash = 4;
				break;
			case 40:
				obs = tl;
				propDash = 10;
				break;
			case 41:
				propDash = 1000;
				break;
			default:
				break;
			}
			return this;
		}

	}

	/**
	 * Graph options. The defaults are altitude only, an interval of 250, the recorded track rather
	 * than the route, and all segments (segmentSelected -1). The constructor then hands the object
	 * to PrefManager.setImgData for the current profile, and onPause saves it with
	 * PrefManager.saveImgData.
	 */
	public class ImgData {
		public boolean gr_alt;
		public boolean gr_velo;
		public boolean gr_incl;
		public boolean gr_bpm;
		public boolean gr_distTime;
		public double gr_int;
		public int segmentSelected = -1;
		public boolean gr_trackRuta = true;
		
		
		public ImgData() {
			gr_alt = true;
			gr_int = 250;
			PrefManager.setImgData(AppStatus.getInstance().perfilActual,this);
		}
		
	}

	/**
	 * Builds one bitmap by stacking the selected graphs (altitude, speed, incline, heart rate).
	 * Each Analyzator.graficaAlt call receives the bitmap so far and its slot number pos. If no
	 * graph is selected the bitmap stays null.
	 */
	private ImageView grafica(ImageView img) {

		if (img == null) {
			img = new ImageView(this);
		}
		AppStatus st = AppStatus.getInstance();

		Analyzator.Formatter form;
		String unitsX;
		float coefX;
		String titleX;
		int modo; // solo se usa para el cálculo de los valores, donde 0 => distancia
		// modo 0 plots against distance, scaled by the distance units. modo 1 plots against time
		// with no scaling.
		if (imgData.gr_distTime) {
			modo = 0;
			unitsX = st.unitsDist;
			titleX = "d";
			coefX = (float) st.coefUnitsDist;
			form = new Analyzator.Formatter();
		} else {
			modo = 1;
			unitsX = "";
			titleX = "t";
			coefX = 1;
		
			// Formats a millisecond value as hours and minutes joined by a colon. For example,
			// 5,400,000 gives h = 1 and (5,400,000 - 3,600,000) / 60,000 = 30 minutes.
			form = new Analyzator.Formatter() {
				@Override
				public String formatea(float val) {
					int h = (int) (val / 3600000);
					return StringUtilities.formatter00.format(h) + ":"
							+ StringUtilities.formatter00.format((((int) val - 3600000 * h) / 60000));
				}
			};
		}
		// The width is the shorter screen side and the height is the fixed upper-area height. They
		// are swapped if needed, so the width is never smaller than the height.
		int max = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		int ancho = max;
		int alto = (int)(factor*104*getResources().getDisplayMetrics().density);
		if (alto > ancho) {
			int temp = alto;
			alto = ancho;
			ancho = temp;
		}

		float intervalo = (float) (imgData.gr_int/st.coefUnitsAlt);
	
		Track tr;
		tr = tl.track;
		// When the route is chosen, the last point of the recorded track is passed as ptact so the
		// altitude graph can mark the current position along the route.
		if(!imgData.gr_trackRuta)
			tr = rt.getTrack();
		int cont = tr.segmentos.size();
		ArrayList<float[]> xx = new ArrayList<float[]>(cont);
		ArrayList<float[]> yy = new ArrayList<float[]>(cont);
		float maxVal = -Float.MAX_VALUE;
		float minVal = Float.MAX_VALUE;
		Analyzator.Wrapper wp;
		Bitmap bm = null;
		float dips = getResources().getDisplayMetrics().density;
		int pos = 0;
		if (imgData.gr_alt) {
			PuntoTrack ptact = null;
			if(!imgData.gr_trackRuta)
				ptact = tl.track.ultimoPunto();
			float x = 0;
			
			double dist = Double.MAX_VALUE;
			// Only the chosen segment is processed, or every segment when segmentSelected is -1.
			// maxVal and minVal collect the overall range across them.
			for (int j = 0; j < cont; j++) {
				if(imgData.segmentSelected == -1 || j==imgData.segmentSelected) {
					wp = Analyzator.calculaAltGraph(tr.segmentos.get(j).trackPoints,ptact,modo);
					xx.add(wp.x);
					yy.add(wp.y);
					if (wp.maxVal > maxVal) {
						maxVal = wp.maxVal;
					}
					if (wp.minVal < minVal) {
						minVal = wp.minVal;
					}
					// se toma la distancia al punto más cercano y se suman los tramos anteriores
					if (wp.dist < dist) {
						// The marker x is the last x of each earlier collected segment plus the
						// offset within the segment nearest to the current point. For example, if
						// segment 0 ends at 1200 and segment 1 is nearest with currX 300, the
						// marker is at 1500.
						x = 0;
						for (float[] currX:xx) {
							if(currX.length > 0 && currX != wp.x)
								x += currX[currX.length-1];
						}
						x += wp.currX;
						dist = wp.dist;
					}
				}	
			}
			bm = Analyzator.graficaAlt(bm, dips, "Alt", st.unitsAlt, (float)st.coefUnitsAlt, titleX, unitsX, coefX, form, pos++, xx, yy, ancho, alto, maxVal, minVal, x);
		}
		if (imgData.gr_velo) {
			xx.clear();
			yy.clear();
			maxVal = -Float.MAX_VALUE;
			minVal = Float.MAX_VALUE;
			for (int j = 0; j < cont; j++) {
				if(imgData.segmentSelected == -1 || j==imgData.segmentSelected) {
					wp = Analyzator.calculaVelosGraph(tr.segmentos.get(j).trackPoints,modo,(float) (intervalo/st.coefUnitsAlt));
					xx.add(wp.x);
					yy.add(wp.y);
					if (wp.maxVal > maxVal) {
						maxVal = wp.maxVal;
					}
					if (wp.minVal < minVal) {
						minVal = wp.minVal;
					}
				}
			}
			String unitsVelo;
			float coefUnitsVelo;
			// Pace units are swapped for speed units on the graph. min/km becomes km/h using 3.6
			// times m/s, and min/mi becomes mph using 2.2369363. Any other unit keeps its own
			// converter.
			if (st.unitsVelo.equals(" min/km")) {
				unitsVelo = " km/h";
				coefUnitsVelo = (float) 3.6;
			} else if (st.unitsVelo.equals(" min/mi")) {
				unitsVelo = " mph";
				coefUnitsVelo = (float) 2.2369363;
			} else {
				unitsVelo = st.unitsVelo;
				coefUnitsVelo = (float)st.veloConverter.coef();
			}

			// The speed graph's lower bound is fixed at 0 and it has no position marker (-1).
			bm = Analyzator.graficaAlt(bm, dips, "Vel", unitsVelo, coefUnitsVelo, titleX, unitsX, coefX, form, pos++, xx, yy, ancho, alto, maxVal, 0, -1);
		}

		if (imgData.gr_incl) {
			xx.clear();
			yy.clear();
			maxVal = -Float.MAX_VALUE;
			minVal = Float.MAX_VALUE;
			for (int j = 0; j < cont; j++) {
				if(imgData.segmentSelected == -1 || j==imgData.segmentSelected) {
					wp = Analyzator.calculaInclGraph(tr.segmentos.get(j).trackPoints,modo,(float)(intervalo/st.coefUnitsAlt));
					xx.add(wp.x);
					yy.add(wp.y);
					if (wp.maxVal > maxVal) {
						maxVal = wp.maxVal;
					}
					if (wp.minVal < minVal) {
						minVal = wp.minVal;
					}
				}
			}
			// Incline values are multiplied by 100 to show percent.
			bm = Analyzator.graficaAlt(bm, dips, "Incl", " %", 100, titleX, unitsX, coefX, form, pos++, xx, yy, ancho, alto, maxVal, minVal, -1);
		}
		
		// For each chosen segment, the time span from its first point to its last selects
		// heart-rate samples from the track's current heart log.
		if (imgData.gr_bpm) {
			xx.clear();
			yy.clear();
			maxVal = -Float.MAX_VALUE;
			minVal = Float.MAX_VALUE;
			long from = 0;
			long to = 0;
			boolean match = false;
			for (int j = 0; j < cont; j++) {
				if(imgData.segmentSelected == -1 || j==imgData.segmentSelected) {
					int size = tr.segmentos.get(j).trackPoints.size(); 
					if (size>0) {
						from = tr.segmentos.get(j).trackPoints.get(0).time;
						to = tr.segmentos.get(j).trackPoints.get(size-1).time;
					}
					HeartLogger.HeartBeatLog hb = tr.getCurrentHeartLog();
					if (hb != null) {
						wp = Analyzator.calculaBpmGraph(hb,0,from,to);
						if(wp.x != null && wp.x.length>0) {
							xx.add(wp.x);
							yy.add(wp.y);
							if (wp.maxVal > maxVal) {
								maxVal = wp.maxVal;
							}
							if (wp.minVal < minVal) {
								minVal = wp.minVal;
							}
							match = true;
						} 
					} 
					// When showing all segments and a segment has no samples, one point at (to -
					// from, 0) is added, so the x axis still spans that segment.
					if (!match && imgData.segmentSelected == -1) {
						// repintar el eje x
						wp = new Analyzator.Wrapper();
						wp.x = new float[1];
						wp.x[0] = to-from;
						wp.y = new float[1];
						wp.y[0] = 0;
						xx.add(wp.x);
						yy.add(wp.y);
					}
					// Reset per segment, so an empty segment never inherits the previous one's
					// match or time span.
					match = false;
					from = 0;
					to = 0;
				}
			}
			bm = Analyzator.graficaAlt(bm, dips, "Bpm", " ", 1, titleX, unitsX, coefX, form, pos++, xx, yy, ancho, alto, maxVal, minVal, -1);
		}

		// The returned view is the passed-in one when given, so callers can redraw in place.
		img.setBackgroundResource(R.drawable.fondo_stats);
		img.setImageBitmap(bm);
		return img;
	}
	

	
	/**
	 * Activity caches a dialog per id, so this runs once per id and later showDialog calls reuse
	 * it. Ids 5747894 and 1 return their dialogs directly. DIALOG_TIPO_DATO and DIALOG_GRAFICA are
	 * stored in dialogoWpts and returned at the end, and any other id returns whatever dialogoWpts
	 * holds.
	 */
	protected Dialog onCreateDialog(final int id) {
		if (id == 5747894) {
			return new AlertDialog.Builder(this).setMessage(R.string.stop_record)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming the stop first ends live tracking if it is on, then stops
							// logging and writes the full track to the database with handler for
							// replies, and finally drops the heart-rate connection and log.
							if (liveTracking) {
								tl.stopService(TrackLogger.SERVICE.LIVETRACKING);

								liveTracking = false;

								Toast.makeText(getApplicationContext(), R.string.stop_livetracking, Toast.LENGTH_LONG).show();
							}

							desactivaLogging(false);
							tl.track.updateTrackLogCompletoDB(handler);
							if (pulsometroActivo) {
								pulsometroActivo = false;
								hb.disconnect();
								hb.resetHeartBeatLog();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();

		} else if (id == DIALOG_TIPO_DATO) {
			// Without a heart logger, the last five entries of the list are left out of the
			// chooser.
			String[] vals = getResources().getStringArray(R.array.entries_list_control_select);
			if (hb == null) {
				String[] res = new String[vals.length - 5];
				System.arraycopy(vals, 0, res, 0, res.length);
				vals = res;
			}
			dialogoWpts = new AlertDialog.Builder(this).setItems(vals, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen list position is written into the long-pressed slot's entry in
					// tripComputerViewsUp or tripComputerViewsDown. The current tab is then
					// rebuilt and the profile's trip computer settings are saved.
					if (touched != null) {
						Duo duo = (Duo) touched.getTag();
						duo = duo.getInstance(duo.index,which);

						if (duo.upDown) {
							AppStatus.getInstance().tripComputerViewsUp[duo.tag][duo.index] = which;
						} else {
							AppStatus.getInstance().tripComputerViewsDown[duo.tag][duo.index] = which;
						}
						

						// Choices 0 and 24 always register for sensor updates, and choice 25
						// registers only when not yet registered. getInstance shows all three as
						// fed by this activity.
						if (which == 0 || which == 24 || (which == 25 && !hayBrujula)) {
							hayBrujula = true;
							msm.addListener(ActivityTripComputer2.this);
						}
						fillView(tabHost.getCurrentView(), tabHost.getCurrentTabTag());
						PrefManager.saveTripComputerPrefs(aplicacion.perfilActual);
					}
					
				}
			}).create();
			
		} else if (id == DIALOG_GRAFICA) {
			View v = View.inflate(this, R.layout.dialog_stats_tc, null);
			final RadioButton rb_time = (RadioButton) v.findViewById(R.id.Rb_time2);
			rb_time.setChecked(!imgData.gr_distTime);
			RadioButton rb_dist = (RadioButton) v.findViewById(R.id.Rb_dist2);
			rb_dist.setChecked(imgData.gr_distTime);
			final RadioButton rb_track = (RadioButton) v.findViewById(R.id.Rb_track);
			rb_track.setChecked(imgData.gr_trackRuta);
			final RadioButton rb_ruta = (RadioButton) v.findViewById(R.id.Rb_ruta);
			rb_ruta.setChecked(!imgData.gr_trackRuta);
			TextView tv_interval = (TextView) v.findViewById(R.id.Tv_text_sp);
			tv_interval.setText(getString(R.string.tex_interval)+":"+AppStatus.getInstance().unitsAlt);
			final Spinner sp = (Spinner) v.findViewById(R.id.Sp_int);
			// Preselects the spinner entry whose text equals the stored interval truncated to an
			// integer. If none matches, the spinner keeps its default.
			int cont = sp.getAdapter().getCount();
			String ss = String.valueOf((int)imgData.gr_int);
			for (int i=0; i<cont; i++) {
				if (sp.getItemAtPosition(i).equals(ss)) {
					sp.setSelection(i);
					break;
				}
			}
			final Button mControlViewCheckBoxes = (Button) v.findViewById(R.id.Bt_view2);

			mControlViewCheckBoxes.setVisibility(View.GONE);
			final CheckBox rbhea = (CheckBox) v.findViewById(R.id.Rb_hea);
			rbhea.setChecked( imgData.gr_bpm);
			final CheckBox rbalt = (CheckBox) v.findViewById(R.id.Rb_alt);
			rbalt.setChecked(imgData.gr_alt);
			final CheckBox rbvel = (CheckBox) v.findViewById(R.id.Rb_vel);
			rbvel.setChecked(imgData.gr_velo);
			final CheckBox rbinc = (CheckBox) v.findViewById(R.id.Rb_inc);
			rbinc.setChecked(imgData.gr_incl);

			dialogoWpts = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On OK the radio buttons, checkboxes and spinner are copied into imgData and
					// the graph is redrawn at once. The spinner value is divided by coefUnitsAlt
					// before it is stored.
					imgData.gr_distTime = !rb_time.isChecked();
					imgData.gr_alt = rbalt.isChecked();
					imgData.gr_velo = rbvel.isChecked();
					imgData.gr_incl = rbinc.isChecked();
					imgData.gr_bpm = rbhea.isChecked();
					imgData.gr_int = Double.parseDouble(sp.getSelectedItem().toString()) / AppStatus.getInstance().coefUnitsAlt;
					imgData.gr_trackRuta = rb_track.isChecked();
					grafica(imageView);
				}
			}).setView(v).create();
		
				
		} else if (id == 1) {
			// Offered when the tracker already holds data. Continue calls activaLogging(1), new
			// segment calls activaLogging(2), and new track calls activaLogging(0).
			return new AlertDialog.Builder(this).setMessage(R.string.continuar_tracklog).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso).setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activaLogging(1))
						Toast.makeText(getApplicationContext(), R.string.gps_logging, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();

				}
			}).setNeutralButton(getString(R.string.nuevo_seg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activaLogging(2))
						Toast.makeText(getApplicationContext(), R.string.gps_logging, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(getString(R.string.nuevo_trk), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					activaLogging(0);
				}
			}).create();
		}

		return dialogoWpts;
	}

	/**
	 * Refreshes only the current tab's fields whose reacciona mask shares a bit with the argument.
	 * For example, 0x7F matches any field with a bit set among the lowest seven. Nothing happens
	 * while paused.
	 */
	private void updateViews(int reacciona) {
		if (!paused) {
			ArrayList<DashboardManager2.DashComponentWrapper> currArrDash = dasboard.get(currTab);
			for (DashboardManager2.DashComponentWrapper d:currArrDash) {
				if ((d.reacciona & reacciona) != 0)
					d.actualizate();
			}
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the handlers are attached, so updates that arrive from now on reach the
		// views.
		paused = false;
		
		
		tl.setUIHandler(handler);

		
		// The state saved in onPause is only for recovering a killed screen. Once the screen has
		// resumed normally the file is deleted.
		deleteState();

		
		if (hayBrujula) {
			msm.addListener(this);
		}

		// si no está empezado se empieza
		if (!tl.isTracking()) {
			// If tracking cannot start and the result is 1, the screen shows an error and
			// finishes. It opens the main menu unless it came from the map, and returns before the
			// notification, wake lock and callback are set up.
			int res = tl.empiezaTracking(false, 3, cm, 0,0);
			if (res == 1) {
				Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled, Toast.LENGTH_LONG).show();
				finish();
				if (!origenMapa) {
					Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
					i.putExtra("ActivityMap", 0);
					i.putExtra("nomemates", 1);

					startActivity(i);
				}
				return;
			}
		}

		if (logging) {
			sendNotify();
		}
		if (pulsometroActivo)
			hb.setUIHandler(handler);
		
		// Runs only while logging, with aplicacion.alwaysOnOnLogging set and the lock not yet
		// held.
		if (logging && aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) {
			lockPantallaSiempreON.acquire();
		}
		
		// The location callback is added last and removed in onPause, so it is active only while
		// the screen is resumed.
		tl.anyadeCallMe(cm);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;

		// The heart logger keeps its UI handler while logging, so connection messages still arrive
		// in the background.
		tl.setUIHandler(null);
		if (!logging && pulsometroActivo)
			hb.setUIHandler(null);

		// saveState
		saveState();
		// The sensor listener is always removed here. hayBrujula is left as it is, so onResume can
		// register again.
		msm.removeListener(this);
		
		tl.borraCallMe(cm);
		// Tracking that was started only for display stops when the screen leaves and no track is
		// active.
		if (!tl.hasActiveTrack()) {
			tl.terminaTracking(0);
		}
			
		
		if (lockPantallaSiempreON.isHeld()) {
			lockPantallaSiempreON.release();
		}

		// Stores the graph options for the current profile, where the ImgData constructor reads
		// them back through setImgData.
		PrefManager.saveImgData(aplicacion.perfilActual,imgData);

	}

	/**
	 * Posts notification id 1, which desactivaLogging cancels. Tapping it reopens this activity.
	 */
	private void sendNotify() {
		Notification notification = new Notification(R.drawable.logginggrey, getText(R.string.msg_logging), System.currentTimeMillis());

		// The LED blinks 200 ms on and 4000 ms off, only when aplicacion.ledNotify is set.
		if (aplicacion.ledNotify) {
			notification.ledARGB = 0xFF995171;
			notification.ledOnMS = 200;
			notification.ledOffMS = 4000;
			notification.flags = Notification.FLAG_SHOW_LIGHTS;
		}

		Intent notificationIntent = new Intent(this, ActivityTripComputer2.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), "OruxMaps", getText(R.string.msg_logging), contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mNotificationManager.notify(1, notification);
	}

	/**
	 * Sensor callback. It stores the angles and refreshes the current tab's compass-fed fields on
	 * every call. The compass views share one throttle: with callbacks at 1000, 1500 and 1900 ms
	 * after the last redraw time, only those at 1000 and 1900 redraw.
	 */
	@Override
	public void notifica(float rumbo, float pitch, float roll) {
		this.rumbo = rumbo;
		this.roll = roll;
		this.pitch = pitch;
		ArrayList<DashboardManager2.DashComponentWrapper> currArrCompas = tvCompass.get(currTab);
		for (DashboardManager2.DashComponentWrapper d:currArrCompas) {
			d.actualizate();
		}
		
		if (currTab == 1) {
			if (compassView != null ) {
				
				long temp = System.currentTimeMillis();
				if ((temp - times)>=800) {
					times = temp;
					compassView.setBearing(rumbo);
					compassView.setPitch(pitch - defIncl);
					compassView.setRoll(-roll);
					compassView.invalidate();
				}
			}
		}
		else if (currTab == 3) {
			if ( compassView2 != null ) {
				long temp = System.currentTimeMillis();
				if ((temp - times)>=800) {
					times = temp;
					compassView2.setBearing(rumbo);
					// The needle to the next waypoint is the route bearing minus the device
					// heading. For example, a route bearing of 90 and a heading of 30 give 60.
					compassView2.setHeadingNextWpt(rt.rumbo()-rumbo);
					compassView2.setvVelo(tl.vVelocidad);
					compassView2.invalidate();
				}	
			}
		}
	}


	
	
	
	/**
	 * The bind only confirms the service is up after a restore. It unbinds at once and closes the
	 * progress dialog, and startService keeps the service running.
	 */
	private ServiceConnection mConnectionRestore = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				unbindService(mConnectionRestore);
			} catch (Exception e) {

			}
			dismissDialog();
		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When opened from the map, Back keeps its default behaviour. Otherwise Back is refused
		// while logging, and when not logging it finishes this screen and opens the main menu.
		if (!origenMapa) {
			if (keyCode == KeyEvent.KEYCODE_BACK && logging) {
				Toast.makeText(getApplicationContext(), R.string.disable_logging, Toast.LENGTH_LONG).show();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK && !logging) {
				finish();
				Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
				i.putExtra("ActivityMap", 0);
				i.putExtra("nomemates", 1);
				startActivity(i);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Receives messages from the track logger, the heart-rate logger and this activity. 268423170
	 * carries a field mask in arg1 for updateViews, and 434343 is the graph refresh that this
	 * activity posts to itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// ERRORES LOGGING
			case 268431361:
				if (!isFinishing())
					Toast.makeText(getApplicationContext(), R.string.error_log_create, Toast.LENGTH_SHORT).show();
				break;
			case 268431362:
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(), R.string.error_no_log_create, Toast.LENGTH_SHORT).show();

				}
				break;

			// FIN ERRORES LOGGING
			case 268423170:
				// The arg1 mask selects which fields refresh, as in updateViews.
				updateViews(msg.arg1);
				break;

			// pulsómetro conectado
			case 53330:
				// The heart log is attached only while logging. The track's current log is reused
				// when present, otherwise a fresh one is created and added to the track. When not
				// logging, the device is disconnected.
				if (!isFinishing() && logging) {
					Toast.makeText(getApplicationContext(), R.string.connected_to_bt, Toast.LENGTH_LONG).show();

					pulsometroActivo = true;
					if (logging) {
						
						HeartLogger.HeartBeatLog hbb = tl.track.getCurrentHeartLog();
						if (hbb == null) {
							hb.resetHeartBeatLog();
							tl.track.addHeartBeatLog(hb.getHeartBeatLog());
							
						} else {
							hb.setHeartBeatLog(hbb);
						}
					}
				} else {
					pulsometroActivo = false;
					hb.disconnect();

				}
				break;

			// conexión perdida, se reintenta
			case 53331:
				Toast.makeText(getApplicationContext(), R.string.bt_con_lost, Toast.LENGTH_LONG).show();
				// Before reconnecting, the current heart log is saved to the database.
				if (pulsometroActivo && hb.getHeartBeatLog() != null) {
					hb.getHeartBeatLog().updateDB();
					activaHeartRate();

				}
				break;

			// fallo de conexión
			case 53332:

				// While active, a reconnect attempt (53331) is posted 30 s later.
				if (pulsometroActivo) {
					Toast.makeText(getApplicationContext(), R.string.bt_con_lost_plus, Toast.LENGTH_LONG).show();
					handler.sendEmptyMessageDelayed(53331, 30000);
				} else {
					pulsometroActivo = false;
					Toast.makeText(getApplicationContext(), R.string.bt_not_con, Toast.LENGTH_LONG).show();
				}

				break;
			// Stops reposting once the activity is finishing, which ends the periodic refresh.
			case 434343:
				if (!isFinishing() ) {
					if (currTab == 2){
						grafica(imageView);
					}
					handler.sendEmptyMessageDelayed(434343, 60000);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Acts only if logging is still off when the bind completes. It then turns off logging inside
	 * the service, unbinds and stops it.
	 */
	private ServiceConnection mConnectionStop = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (!logging) {
				GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
				mBoundService.desactivaLogging();

				try {
					unbindService(mConnectionStop);
				} catch (Exception e) {

				}
				stopService(new Intent(ActivityTripComputer2.this, GpsService.class));
			}

		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * Turns on logging in the service with the auto-segment time and distance, then unbinds. The
	 * service keeps running because startService started it.
	 */
	private ServiceConnection mConnectionStart = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GpsService mBoundService = ((GpsService.LocalBinder) service).getService();
			mBoundService.activaLogging(false, false, aplicacion.autoTime, aplicacion.autoDist);
			try {
				unbindService(mConnectionStart);
			} catch (Exception e) {

			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * Only property 4 has a description, the heading label. Every other property gives an empty
	 * string.
	 */
	@Override
	public String dameDescr(int propiedad) {
		String string;
		switch (propiedad) {
		case 4:
			string = getString(R.string.rumbo);
			break;
		default:
			string = "";
			break;
		}
		return string;
	}

	/**
	 * Property 4 is the heading, 1001 is pitch minus defIncl and 1002 is roll minus defInclLat,
	 * each truncated and followed by a degree sign. For example, a pitch of 12.7 with an offset of
	 * 5 gives 7. Other properties give an empty string.
	 */
	@Override
	public String dameValor(int propiedad) {
		String value="";
		switch (propiedad) {
		case 4:
			value = "" + (int) rumbo + "\u00BA";
			break;
		case 1001:
			value = "" + (int) (pitch - defIncl) + "\u00BA";
			break;
		case 1002:
			value = "" + (int) (roll - defInclLat) + "\u00BA";
			break;

		}
		return value;
	}
	
	/**
	 * Returns "0" for every property.
	 */
	@Override
	public String dameUnidades(int propiedad) {
		return "0";
	}

	/**
	 * Same values as dameValor without the degree sign.
	 */
	@Override
	public String dameValorPelon(int propiedad) {
		String string;
		switch (propiedad) {
		case 4:
			string = "" + (int) rumbo;
			break;
		case 1001:
			string = "" + (int) (pitch - defIncl);
			break;
		case 1002:
			string = "" + (int) (roll - defInclLat);
			break;
		default:
			string = "";
			break;
		}
		return string;
	}

	/**
	 * Returns an empty string for every property.
	 */
	@Override
	public String dameValorDecimales(int propiedad) {
		return "";
	}

	/**
	 * Location callback registered with the tracker in onResume.
	 */
	private CallMeLocation cm = new CallMeLocation() {

		@Override
		public void callMe(Location coord) {
			// The last fix is kept so the waypoint button can place a waypoint there.
			coordActualesGPS = coord;
			// On tab 1 the fix is converted to x and y through the translator into the coord
			// buffer, which centres the compass.
			if (currTab == 1 && compassView != null) {
				if (traductor != null) {
					tl.getTraductor().LatLonToXY(coord.getLatitude(), coord.getLongitude(), ActivityTripComputer2.this.coord);
				}
				compassView.setCentro(ActivityTripComputer2.this.coord);
			} else if (currTab == 3 && compassView2 != null ) {
				// On tab 3 the GPS speed is converted to display units for the vario compass.
				compassView2.setvelo(aplicacion.veloConverter.convert(coord.getSpeed()));
			}
			// Every fix refreshes the current tab's fields with the mask 0x7F.
			updateViews(0x7F);
	

		}

	};

	/**
	 * nuevo is passed to empiezaTracking: 0 starts a new track, 1 continues and 2 opens a new
	 * segment. It returns false only when the new track cannot be written to the database, and
	 * then logging is not started.
	 */
	private boolean activaLogging(int nuevo) {
		// A new track is reset, gets a fresh heart log if the heart-rate monitor is active, and is
		// written to the database before tracking starts.
		if (nuevo == 0) {
			tl.resetTrack();
			if (pulsometroActivo) {
				hb.resetHeartBeatLog();
				tl.track.addHeartBeatLog(hb.getHeartBeatLog());
			} 
			
			if (!tl.track.updateTrackLogCompletoDB()) {
				Toast.makeText(getApplicationContext(), R.string.error_no_log_create, Toast.LENGTH_SHORT).show();
				return false;
			}

		} else {
			// When continuing, the track's existing heart log is reused, or a new one is added if
			// the track has none.
			if (pulsometroActivo) {
				HeartLogger.HeartBeatLog hbb = tl.track.getCurrentHeartLog();
				if (hbb== null) {
					hb.resetHeartBeatLog();
					tl.track.addHeartBeatLog(hb.getHeartBeatLog());
				} else {
					hb.setHeartBeatLog(hbb);
				}
			}
			
		}
		
		// logging is set after tracking starts. The live tracking service, GpsService and the
		// notification follow.
		tl.empiezaTracking(false, nuevo, cm,aplicacion.autoTime, aplicacion.autoDist);
		logging = true;
		
		if (aplicacion.liveTracking) {
			tl.startService(TrackLogger.SERVICE.LIVETRACKING);
			liveTracking = true;
		}

		startService();
		sendNotify();

		// The toast shows the auto-segment settings only when either is non-zero. Minutes come
		// from milliseconds, so 900000 shows 15, and the distance is shown in display units.
		Toast.makeText(getApplicationContext(),
				getString(R.string.gps_logging) + ((aplicacion.autoTime+aplicacion.autoDist) == 0 ? "" : ("\n" + getString(R.string.autosegment) + ":\n"
						+ getString(R.string.minutos_autosegemt) + ": " + aplicacion.autoTime / 60000 + "\n" + getString(R.string.dist) + "(" + aplicacion.unitsDist + "): "
						+ aplicacion.autoDist * aplicacion.coefUnitsDist)), Toast.LENGTH_LONG).show();
		
		
		if (aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()) {
			lockPantallaSiempreON.acquire();
		}
		return true;
	}

	private void startService() {
		Intent i = new Intent(this, GpsService.class);
		// Started and then bound. mConnectionStart turns on logging in the service and unbinds,
		// and the started service keeps running.
		startService(i);
		bindService(new Intent(this, GpsService.class), mConnectionStart, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The bind result is handled by mConnectionStop.
	 */
	private void stopService() {
		// se conecta al servicio para desactivar el logging antes de pararlo
		bindService(new Intent(this, GpsService.class), mConnectionStop, Context.BIND_AUTO_CREATE);
	}

	private void desactivaLogging(boolean trackingTambien) {
		// Must be cleared before stopService, because mConnectionStop acts only while logging is
		// false.
		logging = false;
		stopService();
		tl.terminaTracking(1);

		if (lockPantallaSiempreON.isHeld()) {
			lockPantallaSiempreON.release();
		}

		// GPX and KML files are written on a background thread. The toast reflects the result of
		// the last export that ran.
		if (aplicacion.exportaGPX || aplicacion.exportaKML) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Track tk = tl.track;
					boolean ok = false;
					if (aplicacion.exportaGPX)
						ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
					if (aplicacion.exportaKML)
						ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk, false);
					if (ok)
						safeToast(R.string.file_create, Toast.LENGTH_LONG);
					else
						safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
				}
			}).start();

		}

		// Removes notification id 1 posted by sendNotify.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
	}

	/**
	 * Reconnects to the stored heart-rate device address. Connection results arrive at handler.
	 */
	private void activaHeartRate() {
		hb = HeartLogger.getHeartLogger();
		hb.connect(aplicacion.heartRateMac, handler);
	}
	
	/**
	 * Lets background threads show a toast by posting it to the UI thread.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}
	
	/**
	 * When opened from the map, finishing returns to it. Otherwise the map is opened with the
	 * offline-view action and the fromRadar flag.
	 */
	private void c_mapNew() {
		if (origenMapa) {
			finish();
		} else {
			Intent i = new Intent(this, ActivityMap.class);
			i.setAction("com.oruxmaps.VIEW_MAP_OFFLINE");
			i.putExtra("fromRadar", true);
			startActivity(i);
			// Set before finish, so the onPause that follows skips saveState.
			origenMapa = true;
			finish();
			
		}
    
	}
	
	/**
	 * A waypoint needs a running log and at least one fix from the location callback. Otherwise an
	 * error toast is shown.
	 */
	private void c_wptCreate() {
		if (logging && coordActualesGPS != null) {
			creaWptThere();
		} else {
			safeToast(R.string.error_creado_wpt, Toast.LENGTH_LONG);
		}

	}
	
	private void creaWptThere() {
		double alt = coordActualesGPS.getAltitude();
		// Named "WPT" plus the waypoint count plus one, through formatter000. For example, with 4
		// waypoints the number is 5. It is created in the database and then added to the tracker.
		PuntoInteresMapa poi = new PuntoInteresMapa(tl.track, 0, 0, coordActualesGPS.getLongitude(), coordActualesGPS.getLatitude(), (float)alt, new Date(), 1, "WPT" + StringUtilities.formatter000.format(tl.track.wayPoints.size() +1), "");
		poi.createInDB();
		tl.anyadeWpt(poi, false);
		safeToast(R.string.creado_wpt, Toast.LENGTH_LONG);
	}
	

	
	/**
	 * When not logging, a started track that already holds segments or waypoints leads to the
	 * continue, new segment or new track dialog. An empty or unstarted track just starts a new
	 * one.
	 */
	private void c_start_stopLogging() {
		if (!logging) {
			if (tl.isTrackStarted()  ) {
				if (tl.track.segmentos.size() > 0 || tl.track.wayPoints.size() > 0 ) {
					showDialog(1);
				} else {
					// resetear el track
					activaLogging(0);
				}
					
			}
			else
				activaLogging(0);

		} else {
			// While logging, the button asks for confirmation before stopping.
			showDialog(5747894);
			

		}

	}
}
