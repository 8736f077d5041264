/*
 * Shows a list screen for searching tracks on a remote track service and starting an import.
 * onCreate reads the origin coordinates and saved credentials, builds a TrackSyncClient that
 * reports to a handler, shows a cancellable "connecting" progress dialog and then opens the search
 * dialog (id 2244). The search dialog switches between a "mine" panel and an "others" panel, and
 * its buttons parse the form, discard the dialog and show the progress dialog again. Cancelling
 * the progress dialog resets the client and closes the screen, and an instance recreated from
 * saved state closes itself at once.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

import unnamed.PreferenceProfiles;
import unnamed.TrackSyncClient;
import unnamed.ViewUnbinder;
import unnamed.Toast2;

public class ActivityOpenxploraTracks extends ListActivity {
	
	/**
	 * Dialog id shared by onListItemClick, which requests it, and onCreateDialog, which builds the
	 * import options list for it.
	 */
	static final int DIALOG_SELECION = 99;

	/**
	 * Created in onCreate and shown again by both search buttons and by the first import option;
	 * cancelling it runs onCancelConnect.
	 */
	private ProgressDialog dialogConnecting;
	
	private final Handler mensajeEveryTrail = new MensajeEveryTrailHandler(this);

	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a closed
	 * activity in memory; messages that arrive after the activity is collected or while it is
	 * finishing are dropped.
	 */
	static class MensajeEveryTrailHandler extends Handler {
		private final WeakReference<ActivityOpenxploraTracks> mActivity;

		MensajeEveryTrailHandler(ActivityOpenxploraTracks activity) {
			mActivity = new WeakReference<ActivityOpenxploraTracks>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			ActivityOpenxploraTracks act = mActivity.get();
			if (act == null || act.isFinishing()) {
				return;
			}
		}
	}

	private TrackSyncClient downloader;
	private String openxploraUser;
	private String openxploraPass;

	/**
	 * Filled from the "lat" and "lon" intent extras, both of which default to 0.0 when absent.
	 */
	private double originLat;

	private double originLon;
	/**
	 * Prints at most two decimals and drops trailing zeros, e.g. 3.14159 gives "3.14" and 2.0
	 * gives "2".
	 */
	private final DecimalFormat df = new DecimalFormat("#.##");

	private final ArrayList<String> contentUids = new ArrayList<String>();
	private String distUnit;
	/**
	 * Multiplier from metres to the unit in distUnit, set by loadPreferences; e.g. 2500 m * 0.001
	 * = 2.5 km.
	 */
	private double distanceFactor = 1.0;

	private int gpxSeleccionado = -1;
	
	/**
	 * Shows a toast, resets the client and finishes, so the user is not left on an empty list with
	 * no connection.
	 */
	private void onCancelConnect(DialogInterface dialog) {
		Toast2.makeText(getApplicationContext(),
				R.string.noconectandoET, Toast.LENGTH_LONG).show();
		downloader.reset();
		finish();
	}


	/**
	 * Only index 0 of R.array.everytrail_import reacts, by showing the connecting dialog again;
	 * every other index only closes the options list.
	 */
	private void onImportChoice(DialogInterface dialog, int which) {
		if (which == 0) {
			dialogConnecting.show();
		}
	}

	/**
	 * removeDialog, unlike dismiss, drops the cached dialog, so the next showDialog(2244) calls
	 * onCreateDialog again and gets fresh fields that reflect the current credentials.
	 */
	private void onSearchDismissed(DialogInterface dialog) {
		removeDialog(2244);
	}

	/**
	 * Integer.parseInt is not guarded here, so the spinner entries must be integer strings or the
	 * click throws NumberFormatException.
	 */
	private void searchMine(Spinner spNombres, View v) {
		spNombres.getSelectedItemPosition();
		Integer.parseInt(spNombres.getSelectedItem().toString());
		removeDialog(2244);
		dialogConnecting.show();
	}

	private void searchOthers(Spinner spNombres, EditText etNombres,
			EditText etDist, EditText etMinDistTrk, EditText etMaxDistTrk, 
			EditText etMinDuration,	EditText etMaxDuration, View v) {
		// the input is only parsed; no search request is sent
		spNombres.getSelectedItemPosition();
		Integer.parseInt(spNombres.getSelectedItem().toString());
		etNombres.getText().toString();
		String distText = etDist.getText().toString();
		// Empty fields are skipped. Any other non-numeric text leaves the dialog open.
		try {
			if (distText.length() > 0) {
				Double.parseDouble(distText);
			}
			String minDistTrkText = etMinDistTrk.getText().toString();
			if (minDistTrkText.length() > 0) {
				Double.parseDouble(minDistTrkText);
			}
			String maxDistTrkText = etMaxDistTrk.getText().toString();
			if (maxDistTrkText.length() > 0) {
				Double.parseDouble(maxDistTrkText);
			}
			String minDurationText = etMinDuration.getText().toString();
			if (minDurationText.length() > 0) {
				Double.parseDouble(minDurationText);
			}
			String maxDurationText = etMaxDuration.getText().toString();
			if (maxDurationText.length() > 0) {
				Double.parseDouble(maxDurationText);
			}
		} catch (NumberFormatException e) {
			return;
		}
		// Boxed ids are copied into a primitive int array of the same length; an empty list gives
		// an array of length 0.
		ArrayList<Integer> activityIds = new ArrayList<Integer>();
		for (String uid : contentUids) {
		}
		int size = activityIds.size();
		int[] activityArray = new int[size];
		for (int i = 0; i < size; i++) {
			activityArray[i] = activityIds.get(i);
		}
		// The form is discarded before the progress dialog appears, so reopening search builds a
		// new one.
		removeDialog(2244);
		dialogConnecting.show();
	}

	/**
	 * Shows or hides the panel and copies the new state onto the checkbox; GONE also frees the
	 * panel's space in the layout. Setting the state the checkbox already has does not fire its
	 * listener again, so there is no loop.
	 */
	public static void setMineVisibility(LinearLayout llMios, CheckBox rbMios, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			llMios.setVisibility(View.VISIBLE);
		} else {
			llMios.setVisibility(View.GONE);
		}
		rbMios.setChecked(isChecked);
	}
	
	public static void setOtherVisibility(RelativeLayout rlOtros, CheckBox rbOtros, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			rlOtros.setVisibility(View.VISIBLE);
		} else {
			rlOtros.setVisibility(View.GONE);
		}
		rbOtros.setChecked(isChecked);
	}
	
	private void showActivitiesDialog(View v) {
		showDialog(3322);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		originLat = this.getIntent().getDoubleExtra("lat", 0.0);
		originLon = this.getIntent().getDoubleExtra("lon", 0.0);
		setTitle(R.string.everytrail_down);
		// Preferences come from the profile that is current when the screen opens.
		final SharedPreferences mPrefs =  PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		loadPreferences(mPrefs);
		// Missing credentials only warn and the screen carries on; the search dialog then limits
		// the user to searching others.
		if (openxploraUser.equals("") || openxploraPass.equals("")) {
			Toast2.makeText(this.getApplicationContext(),
					R.string.no_everytrail_user2, Toast.LENGTH_LONG).show();
			Toast2.makeText(this.getApplicationContext(),
					R.string.no_everytrail_user2, Toast.LENGTH_LONG).show();
		}
		downloader = new TrackSyncClient(this.mensajeEveryTrail);
		// The last two arguments make the dialog indeterminate and cancelable, so the Back key
		// triggers the cancel listener set on the next line.
		dialogConnecting = ProgressDialog.show(this, getText(R.string.conectando),
				getText(R.string.conectandoET), true, true);

		// When the user cancels connecting, we want to close the service.
		dialogConnecting.setOnCancelListener(this::onCancelConnect);
		// A recreated instance does not restore its state: it resets the client, removes the
		// progress dialog and closes.
		if (savedInstanceState != null) {
			downloader.reset();
			dialogConnecting.dismiss();
			finish();
			return;
		}
		setListAdapter(new TrackAdapter());
		showDialog(2244);
	}
	
	@Override
	public  void attachBaseContext(Context base) {
	     // The context passed up is the one returned by Aplicacion.applyLocale, so every later
	     // resource lookup goes through it.
	     super.attachBaseContext(Aplicacion.applyLocale(base));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 499 is matched in onOptionsItemSelected, which reopens the search dialog.
		menu.addSubMenu(Menu.NONE, 499, Menu.NONE,
				getString(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 499:
			showDialog(2244);
			return true;
		}
		// Returning false leaves items this class does not know to the default handling.
		return false;
	}

	@Override
	public void onDestroy() {
		// Views are unbound before the superclass tears the activity down.
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		showDialog(DIALOG_SELECION);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_SELECION) {
			return new AlertDialog.Builder(ActivityOpenxploraTracks.this, Aplicacion.instance.settings.dialogTheme)
					.setTitle(R.string.select_opt)
					.setItems(R.array.everytrail_import,
							this::onImportChoice)
					.create();

		}

		if (id == 2244) {
			// The units label reads, e.g., the track length string followed by " km" when distUnit
			// is "km".
			final View dialog_search_trk = getLayoutInflater().inflate(R.layout.main_everytrail_search, null);
			final EditText entry_text = (EditText) dialog_search_trk
					.findViewById(R.id.entry_text);
			((TextView) dialog_search_trk.findViewById(R.id.Tv_units_dist))
					.setText(getString(R.string.trk_length) + " " + distUnit);

			final LinearLayout ll_mios = (LinearLayout) dialog_search_trk
					.findViewById(R.id.Ll_mios);
			final RelativeLayout rl_otros = (RelativeLayout) dialog_search_trk
					.findViewById(R.id.Rl_otros);
			final CheckBox rb_mios = (CheckBox) dialog_search_trk
					.findViewById(R.id.Rb_mios);
			final CheckBox rb_otros = (CheckBox) dialog_search_trk
					.findViewById(R.id.Rb_otros);

			// The listeners are attached before the forced states below, so setChecked(true) on
			// rb_otros fires setOtherVisibility and makes its panel visible.
			rb_mios.setOnCheckedChangeListener((button, checked) -> setMineVisibility(ll_mios, rb_mios, button, checked));
			rb_otros.setOnCheckedChangeListener((button, checked) -> setOtherVisibility(rl_otros, rb_otros, button, checked));

			// With no user name or password the "mine" option is disabled and the form starts on
			// "others".
			if (openxploraUser.equals("") || openxploraPass.equals("")) {
				rb_mios.setEnabled(false);
				rb_mios.setChecked(false);
				rb_otros.setChecked(true);
			}
			final EditText entry_text_max_dist = (EditText) dialog_search_trk
					.findViewById(R.id.entry_text_max_dist);
			final EditText entry_text_min_dist_trk = (EditText) dialog_search_trk
					.findViewById(R.id.entry_text_min_dist_trk);
			final EditText entry_max_dist_trk = (EditText) dialog_search_trk
					.findViewById(R.id.entry_text_max_dist_trk);
			final EditText entry_min_time = (EditText) dialog_search_trk
					.findViewById(R.id.entry_text_min_time);
			final EditText entry_max_time = (EditText) dialog_search_trk
					.findViewById(R.id.entry_text_max_time);
			final Spinner spinnerMine = (Spinner) dialog_search_trk
					.findViewById(R.id.Sp_maxnum_mine);
			final Spinner spinnerOthers = (Spinner) dialog_search_trk
					.findViewById(R.id.Sp_maxnum_other);
			final Button btSearchMine = (Button) dialog_search_trk
					.findViewById(R.id.Bt_busca_mios);
			final Button btSearchOthers = (Button) dialog_search_trk
					.findViewById(R.id.Bt_busca_otros);
			// Each button reads its own count spinner: spinnerMine for own tracks and
			// spinnerOthers for everyone else's.
			btSearchMine.setOnClickListener(v -> searchMine(spinnerMine, v));
			btSearchOthers.setOnClickListener(v -> searchOthers(spinnerOthers, entry_text, entry_text_max_dist,
					entry_text_min_dist_trk, entry_max_dist_trk,
					entry_min_time, entry_max_time, v));
			((Button) dialog_search_trk.findViewById(R.id.Bt_actividades)).setOnClickListener(this::showActivitiesDialog);
			// The dismiss listener removes the dialog, so each opening starts from a fresh form.
			return new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
					.setView(dialog_search_trk)
					.setOnDismissListener(this::onSearchDismissed)
					.create();
		}
		// Any id not handled above yields no dialog.
		return null;
	}

	/**
	 * Feeds the list: getCount returns 0, so the list shows no rows, and getItem and getItemId
	 * both return the position itself.
	 */
	public class TrackAdapter extends BaseAdapter {

		public int getCount() {
			return 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		/**
		 * Row labels are read once when the adapter is created, each with a trailing space so a
		 * value can follow directly.
		 */
		public final String votos = getString(R.string.votos)+" ";
		public final String descripcion= getString(R.string.descripcion)+" ";
		public final String autor = getString(R.string.autor)+" ";
		public final String lugar = getString(R.string.lugar)+" ";
		public final String tips = getString(R.string.tips)+" ";
		public final String duracion=getString(R.string.duration)+" ";
		public final String ahorista=getString(R.string.dist_here)+" ";
		// create a new View for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// if it's not recycled, initialize some attributes
			if (convertView == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.everytrailtracklist, null);
			} else {
				v = convertView;
			}

			TextView tv = (TextView) v.findViewById(R.id.NombreTrack);
			TextView tvtype = (TextView) v.findViewById(R.id.TipoTrack);
			TextView tvdate = (TextView) v.findViewById(R.id.FechaTrack);
			TextView tvdist = (TextView) v.findViewById(R.id.DistTrack);
			TextView tvtime = (TextView) v.findViewById(R.id.TimeTrack);
			TextView tips_here = (TextView) v.findViewById(R.id.Tips);
			TextView votos_here = (TextView) v.findViewById(R.id.Votos);
			TextView location_here = (TextView) v.findViewById(R.id.Location);
			TextView desc_here = (TextView) v.findViewById(R.id.Descripcion);
			TextView autor_here = (TextView) v.findViewById(R.id.NombreAutor);
			TextView dist_here = (TextView) v.findViewById(R.id.Dist_here);
			// no track list is ever loaded, so there is no item data to bind
			throw new NullPointerException();
		}
	}

	/**
	 * The user name and password default to empty strings and the unit to "km". Known units pick a
	 * metres factor, e.g. 1000 m gives 1 km or about 0.621 mi; any other stored unit string falls
	 * to the default factor.
	 */
	public final void loadPreferences(SharedPreferences mPrefs) {
		openxploraUser = mPrefs.getString("openxplora_user", "");
		openxploraPass = mPrefs.getString("openxplora_pass", "");

		distUnit = mPrefs.getString("units_dist", "km");
		switch (distUnit) {
		case "km":
			distanceFactor = 0.001;
			break;
		case "mi":
			distanceFactor = 0.000621371192;
			break;
		default:
			distanceFactor = 0.000539956803;
		}
	}
}
