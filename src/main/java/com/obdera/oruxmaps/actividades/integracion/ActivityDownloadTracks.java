/*
 * Lists tracks returned by a multitracking search service and lets the user open a track's
 * details, hand it back to the map, or download and import it. onCreate reads Intent extras to
 * pick how to start: the user's own stats, a friend's tracks, a single route, or an interactive
 * criteria dialog. Search and stats requests go through MultitrackingClient, and replies are
 * handled in onHandleMessage. The `mode` field records which reply is expected: a MYDATA reply
 * shows a stats card and then starts a TRACKS search, and a TRACKS reply refills the shared
 * `tracks` list that TrackAdapter draws. Tapping a row stores selectedTrack and opens a menu. A
 * download runs through requestTrackDownload, then onTrackFileReady, then startTrackDownload,
 * which copies, loads and saves the file on a background thread.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityRutaDetall;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler.SearchResult;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler.TrackSearched;
import com.obdera.oruxmaps.modelo.Friend;
import com.obdera.oruxmaps.utilidades.MensajesConstantes;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.DialogHelper;
import unnamed.FriendStore;
import unnamed.GpsLocationTracker;
import unnamed.HttpDownloader;
import unnamed.MultitrackUser;
import unnamed.MultitrackingClient;
import unnamed.RenderDoneEvent;
import unnamed.RenderDoneListener;
import unnamed.StorageFiles;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.TrackLoader;
import unnamed.TrackTypeMap;
import unnamed.UserDataParser;
import unnamed.Waypoint3;
import unnamed.BitmapUtils;

/**
 * Most state lives in public fields shared by the adapter, the dialog callbacks and the download
 * thread. selectedTrack is set by itemClickListener and then read by the menu callbacks,
 * requestTrackDownload and startTrackDownload.
 */
public class ActivityDownloadTracks extends MiSherlockFragmentActivity {
	/**
	 * Draws one row for each entry of the outer `tracks` list. Positions index straight into that
	 * list, and onHandleMessage calls notifyDataSetChanged after it replaces the contents.
	 */
	public class TrackAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public Object getItem(final int position) {
			// Returns the position itself rather than the track; each row carries its
			// TrackSearched in the view tag instead.
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are recycled, so the online icon and the preview image set their visibility in
			// both branches below; otherwise a reused row could keep an earlier track's state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.aw_down_tracklist, null);
			}
			final TextView tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			final TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			final TextView tv_dur = (TextView) convertView.findViewById(R.id.tv_dur);
			final TextView tv_dif = (TextView) convertView.findViewById(R.id.tv_dificultad);
			final TextView tv_rate = (TextView) convertView.findViewById(R.id.tv_rate);
			final TextView tv_type = (TextView) convertView.findViewById(R.id.tv_tipo);
			final TextView tv_asc_up = (TextView) convertView.findViewById(R.id.tv_desnivel_up);
			final TextView tv_date = (TextView) convertView.findViewById(R.id.tv_creada);
			final TextView tv_dist = (TextView) convertView.findViewById(R.id.tv_dist);
			final TextView tv_cia = (TextView) convertView.findViewById(R.id.tv_ciudad);
			final TextView tv_sit = (TextView) convertView.findViewById(R.id.tv_sitios);
			final ImageView imgFoto = (ImageView) convertView.findViewById(R.id.im_mapa);
			final ImageView imgOnline = (ImageView) convertView.findViewById(R.id.im_social);
			final TrackSearched track = tracks.get(position);
			// In friend mode the search was filtered by that friend's name, so the user column is
			// hidden.
			if (friendName == null) {
				tv_user.setText(track.user);
			} else {
				tv_user.setVisibility(View.GONE);
			}
			tv_name.setText(track.name);

			// `downloaded` is set when the track id appears in the trackIds extra, or after a
			// successful import in startTrackDownload.
			if (track.downloaded) {
				imgOnline.setVisibility(View.VISIBLE);
				imgOnline.setImageResource(Aplicacion.instance.settings.altIcons ? R.drawable.maps_onlinex : R.drawable.maps_online);
			} else {
				imgOnline.setVisibility(View.GONE);
			}

			// Duration is in seconds and is split into hours and the remaining minutes, with
			// leftover seconds dropped. For example, 5430 gives h=1 and m=(5430-3600)/60=30, shown
			// as "01:30 h:m".
			final long dur = track.duration;
			final long h = dur / 3600;
			final long m = (dur - h * 3600) / 60;
			tv_dur.setText(String.format("%02d:%02d h:m", h, m));
			// The difficulty value is used directly as an index into the string array.
			tv_dif.setText(getResources().getStringArray(R.array.entries_list_difficult)[track.difficulty]);
			tv_rate.setText(distanceFormat.format(track.rating) + " (" + track.comments + " " + getString(R.string.om_comentarios) + ")");
			tv_type.setText((CharSequence) TrackTypeMap.getValueToName().get(track.activityType));
			// `created` holds seconds, so it is multiplied by 1000 to get the milliseconds that
			// Date expects.
			tv_date.setText(dateFormat.format(new Date(track.created * 1000)));
			// Distance and ascent are stored in base units and scaled by the display factors.
			// "#.##" keeps at most two decimals, so 12.3456 becomes "12.35".
			tv_dist.setText(distanceFormat.format(track.distance * Aplicacion.instance.settings.distanceFactor)
					+ " " + Aplicacion.instance.settings.distanceUnitLabel);
			tv_asc_up.setText(distanceFormat.format(track.ascent * Aplicacion.instance.settings.altitudeFactor)
					+ " " + Aplicacion.instance.settings.altitudeUnitLabel);
			tv_cia.setText(track.city);
			tv_sit.setText(String.valueOf(track.waypointCount));

			// The preview bitmap is loaded the first time a row is drawn. If it is still null
			// afterwards, the image is hidden. The list is redrawn whenever a RenderDoneEvent
			// arrives (see dataObserver), and this check then runs again.
			if (track.mapPreview != null) {
				if (track.mapPreview.bitmap == null) {
					track.mapPreview.loadBitmap(true);
				}
				if (track.mapPreview.bitmap != null) {
					imgFoto.setVisibility(View.VISIBLE);
					imgFoto.setImageBitmap(track.mapPreview.bitmap);
				} else {
					imgFoto.setVisibility(View.GONE);
				}
			} else {
				imgFoto.setVisibility(View.GONE);
			}
			// Every row shares one listener, which gets the track back from the tag set next.
			convertView.setOnClickListener(itemClickListener);
			convertView.setTag(track);

			return convertView;
		}
	}

	/**
	 * Sorts newest first: created 200 against 100 returns -1, so 200 comes first, and equal values
	 * return 0. Explicit comparisons avoid the overflow that subtracting long values into an int
	 * could cause.
	 */
	public static int compareByDateDesc(final TrackSearched lhs, final TrackSearched rhs) {
		return lhs.created > rhs.created ? -1 : lhs.created < rhs.created ? 1 : 0;
	}

	/**
	 * Used only in getView, which runs on the UI thread; SimpleDateFormat instances are not
	 * thread-safe.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Shared formatter for distances, altitudes and ratings in the rows and in both stats cards.
	 */
	public final DecimalFormat distanceFormat = new DecimalFormat("#.##");
	/**
	 * A value of 0,0 is treated as "no center": onCreate then falls back to the last GPS fix, and
	 * the search dialog hides the radius field.
	 */
	public double latitude, longitude; // latitud y longitud del centro
	/**
	 * Given to MultitrackingClient in onCreate so its replies come back to this activity's
	 * handler.
	 */
	public final Handler handler = new ActivityHandler(this);
	public UserDataParser responseParser;
	public final ArrayList<TrackSearched> tracks = new ArrayList<TrackSearched>();
	public String friendName;
	public SearchTracksMessageHandler searchHandler;
	/**
	 * Tells onHandleMessage how to parse the next reply. It is reset to NONE after a reply is
	 * handled or the connection is cancelled, so a reply that arrives in NONE matches neither
	 * branch and is ignored.
	 */
	public RequestMode mode = RequestMode.NONE;
	/**
	 * Comes from the URI's "route" query parameter or from trackId. When it is non-null, an empty
	 * search result finishes the activity instead of reopening the dialog.
	 */
	public String routeId;
	/**
	 * -1 when the extra is missing. Any larger value searches that single id and opens the first
	 * result's detail screen directly.
	 */
	public long trackId;

	/**
	 * Parallel with trackDbIds: onHandleMessage uses the index of a match here to read trackDbIds,
	 * so that array must be at least as long.
	 */
	public long[] trackIds;

	public long[] trackDbIds;

	/**
	 * The row last tapped. Menu choices and downloads act on this track.
	 */
	public TrackSearched selectedTrack;

	/**
	 * When true, tapping a downloaded track offers the route menu (return it to the caller)
	 * instead of the track menu.
	 */
	public boolean fromMap;

	/**
	 * Only the latest download thread is kept. Starting a new one, cancelling the connection
	 * dialog, or destroying the activity asks the current one to stop.
	 */
	public StoppableThread downloadTask;

	public ListView lv;

	public MultitrackingClient requester;

	/**
	 * Registered in onResume and unregistered in onPause, so render events refresh the list only
	 * while the activity is in the foreground.
	 */
	public final RenderDoneListener dataObserver = new RenderDoneListener() {
		@Override
		public void onRenderDone(final RenderDoneEvent event) {
			((TrackAdapter) lv.getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * A track not yet downloaded gets menu 99. A downloaded track gets menu 100 when opened from
	 * the map, and menu 99 otherwise.
	 */
	public final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			selectedTrack = (TrackSearched) v.getTag();
			if (!selectedTrack.downloaded) {
				showSearchDialog(99);
			} else if (fromMap) {
				showSearchDialog(100);
			} else {
				showSearchDialog(99);
			}

		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result with no extras and code 666 re-downloads and imports the selected track. A
		// result that has extras is forwarded with its code to ActivityMap2, and this activity
		// finishes first so it is not left on the back stack.
		if (data == null || data.getExtras() == null || data.getExtras().isEmpty()) {
			if (resultCode == 666 && selectedTrack != null) {
				requestTrackDownload("1", true);
			}
		} else {
			final Intent rr = new Intent(this, ActivityMap2.class);
			rr.putExtras(data.getExtras());
			rr.putExtra("resultCode", resultCode);
			finish();
			startActivity(rr);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		latitude = getIntent().getDoubleExtra("lat", 0);
		longitude = getIntent().getDoubleExtra("lon", 0);
		trackIds = getIntent().getLongArrayExtra("tracks_id");
		trackDbIds = getIntent().getLongArrayExtra("tracks_database");
		fromMap = getIntent().getBooleanExtra("fromMap", false);
		// Without explicit coordinates, the last known GPS fix becomes the search center; if there
		// is none, the center stays 0,0.
		if ((latitude == 0 && longitude == 0)) {
			final Location loc = GpsLocationTracker.getInstance().getLastKnownLocation(true);
			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		}
		// These three must exist before any request below is sent or any reply is parsed.
		requester = new MultitrackingClient(handler);
		searchHandler = new SearchTracksMessageHandler();
		responseParser = new UserDataParser();
		setContentView(R.layout.friend_tracks_picker);
		lv = (ListView) findViewById(android.R.id.list);
		setActionBarHome();
		lv.setAdapter(new TrackAdapter());
		friendName = getIntent().getStringExtra("friend");
		final boolean miData = getIntent().getBooleanExtra("midata", false);
		trackId = getIntent().getLongExtra("idTrack", -1);

		final Uri uri = getIntent().getData();
		if (uri != null) {
			routeId = uri.getQueryParameter("route");
		}
		// An explicit track id takes precedence over the route parameter from the URI.
		if (trackId > -1) {
			routeId = String.valueOf(trackId);
		}
		final MultitrackUser user = Aplicacion.instance.getProfile();
		// The start modes are checked in priority order: own stats, then a friend's tracks, then a
		// single route, and only when none applies the criteria dialog.
		if (miData) {
			showConnecting();
			mode = RequestMode.MYDATA;
			// The MYDATA reply branch in onHandleMessage parses these stats and then chains the
			// track search.
			requester.myStats(user.user, user.password, Locale.getDefault().getLanguage());
		} else if (friendName != null) {
			showFriendCard();
			showConnecting();
			mode = RequestMode.TRACKS;
			// The arguments are positional. The fourteenth is the slot that runSearchFromDialog
			// fills with numTracks, so the friend search passes "20000" and the route search below
			// passes "1".
			requester.searchTracks(user.user, user.password, "", "", friendName, "", "", "", "", "", "", "", "", "20000", Locale.getDefault().getLanguage());
		} else if (routeId != null) {
			showConnecting();
			mode = RequestMode.TRACKS;
			requester.searchTracks(user.user, user.password, routeId, "", "", "", "", "", "", "", "", "", "", "1",
					Locale.getDefault().getLanguage());
		} else {
			// With no criteria to start from, the user must fill in the dialog; cancelling it
			// finishes the activity.
			showSearchDialog(2244);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The search button is left out in friend mode. Its id 499 reopens the criteria dialog in
		// onOptionsItemSelected.
		if (friendName == null) {
			final MenuItem sub = menu.addSubMenu(0, 499, 0, "").getItem();
			sub.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.botones_buscar_geocodingx : R.drawable.botones_buscar_geocoding);
			sub.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// The thread checks stopRequested only after its file work, so a stop prevents the
		// database save and the UI updates but not the file copy.
		if (downloadTask != null) {
			downloadTask.requestStop();
		}
		downloadTask = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case 499:
				showSearchDialog(2244);
				return true;
		}// switch
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Aplicacion.instance.initNotifier.unregister(RenderDoneEvent.TYPE, dataObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		((TrackAdapter) lv.getAdapter()).notifyDataSetChanged();
		Aplicacion.instance.initNotifier.register(RenderDoneEvent.TYPE, dataObserver);
	}

	/**
	 * Cancels any pending request and sets mode to NONE so a late reply is ignored. The thread is
	 * read into a local first because downloadTask can be reassigned.
	 */
	private void onConnectCancelled(final DialogInterface dialog) {
		Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
		requester.cancel();
		final StoppableThread task = downloadTask;
		mode = RequestMode.NONE;
		if (task != null) {
			task.requestStop();
		}
	}

	private void onCriteriaCancelled(final DialogInterface dialog, final int which) {
		finish();
	}

	/**
	 * Only item 0 is handled: the selected track's database id is returned to the caller under
	 * "route" with result code 364, and the activity finishes.
	 */
	private void onRouteMenuChosen(final DialogInterface dialog, final int which) {
		if (selectedTrack != null) {
			switch (which) {
				case 0: // cargar en el mapa
					final Intent intent = new Intent();
					intent.putExtra("route", selectedTrack.dbId);
					setResult(364, intent);
					finish();
					break;
			}
		}
	}

	/**
	 * Hides the keyboard before finishing so it does not stay open over the previous screen.
	 */
	private void onSearchDialogCancel(final AlertDialog dialog, final DialogInterface dialog1) {
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		finish();
	}

	/**
	 * Called by HttpDownloader when the transfer ends. A missing file shows the failure toast. A
	 * present file is imported when importTrack is set; otherwise only the progress dialog is
	 * closed.
	 */
	private void onTrackFileReady(final boolean importTrack, final File outFile) {
		if (outFile != null && outFile.exists()) {
			if (importTrack) {
				startTrackDownload(outFile);
			} else {
				dismissDialogSafely();
			}
		} else {
			dismissDialogSafely();
			showToastResIdAsync(R.string.msg_trck_ko);
		}
	}

	/**
	 * Item 0 opens the detail screen with request code 333, and any other item downloads and
	 * imports the track. Which menu array is shown depends on the track's dbId (see
	 * showSearchDialog).
	 */
	private void onTrackMenuChosen(final DialogInterface dialog, final int which) {
		if (selectedTrack != null) {
			switch (which) {
				case 0: // mostrar detalle
					final Intent intent = new Intent(this, ActivityRutaDetall.class);
					intent.putExtra("ruta", selectedTrack);
					startActivityForResult(intent, 333);
					break;

				default: // descargar e importar
					requestTrackDownload("1", true);
					break;
			}
		}
	}

	/**
	 * Builds each criterion as a "min,max" string, left empty when unused. A pair is sent only
	 * when min+max is positive, and a missing maximum is replaced with an open upper bound. At
	 * least one criterion, including the radius or any text field, must be present or an error
	 * message is shown instead.
	 */
	private void runSearchFromDialog(final View view, final EditText tv_radioKm2, final Button tv_numTracks, final SimpleDateFormat sdf,
			final SimpleDateFormat sdftr, final DialogInterface dialog, final int which) {
		String total = ""; // "90,10.1,5"
		String numTracks = "10";
		String fechas = ""; // fechas de creacion con formato fini,ffin
		String rating = ""; // valoracion con formato vmin,vmax
		String dificultad = "";
		String tiempo = ""; // tiempo en segundos con formato tini,tfin
		String distancia = ""; // distancia con formato dini,dfin

		boolean isValid = false;
		final EditText entry_text_users = (EditText) view.findViewById(R.id.et_usuarios);
		final EditText entry_text_city = (EditText) view.findViewById(R.id.et_ciudades);
		final EditText entry_text_contain = (EditText) view.findViewById(R.id.et_text);
		final EditText entry_text_min_dist_trk = (EditText) view.findViewById(R.id.entry_text_min_dist_trk);
		final EditText entry_text_max_dist_trk = (EditText) view.findViewById(R.id.entry_text_max_dist_trk);
		final EditText entry_text_min_time = (EditText) view.findViewById(R.id.entry_text_min_time);
		final EditText entry_text_max_time = (EditText) view.findViewById(R.id.entry_text_max_time);
		final EditText entry_text_min_created = (EditText) view.findViewById(R.id.entry_text_min_created);
		final EditText entry_text_max_created = (EditText) view.findViewById(R.id.entry_text_max_created);
		final EditText entry_text_min_rate = (EditText) view.findViewById(R.id.entry_text_min_rate);
		final EditText entry_text_max_rate = (EditText) view.findViewById(R.id.entry_text_max_rate);
		final EditText entry_text_min_diff = (EditText) view.findViewById(R.id.entry_text_min_diff);
		final EditText entry_text_max_diff = (EditText) view.findViewById(R.id.entry_text_max_diff);

		try {
			// The radius is entered in display units and divided back to base units. With factor
			// 1, "5" gives "lat,lon,5.00". Locale.US keeps a dot as the decimal point, so the
			// commas stay field separators.
			final double km = Double.parseDouble(tv_radioKm2.getText().toString()) / Aplicacion.instance.settings.distanceFactor;
			total = latitude + "," + longitude + "," + String.format(Locale.US, "%.2f", Double.valueOf(km));
			isValid = true;
		} catch (final NumberFormatException e) {
			// An empty or non-numeric radius leaves `total` empty and does not count toward
			// isValid.
			total = "";
		}

		try {
			// Parsing and then formatting normalizes the input, so "007" is sent as "7".
			// Unparsable input keeps the default "10".
			numTracks = String.valueOf(Integer.parseInt(tv_numTracks.getText().toString()));
		} catch (final NumberFormatException e) {
		}

		long tiempomin = 0;
		long tiempomax = 0;
		long fechamin = 0;
		long fechamax = 0;

		// fechas
		final String fminstr = entry_text_min_created.getText().toString();
		final String fmaxstr = entry_text_max_created.getText().toString();

		// Each date is tried with the dotted pattern first and then with the compact one; if both
		// fail, it stays 0, meaning unset.
		try {
			fechamin = sdf.parse(fminstr).getTime();
		} catch (final ParseException e) {
			try {// si falla, probar el otro formato
				fechamin = sdftr.parse(fminstr).getTime();
			} catch (final ParseException e1) {
			}
		}
		try {
			fechamax = sdf.parse(fmaxstr).getTime();
		} catch (final ParseException e) {
			try {// si falla, probar el otro formato
				fechamax = sdftr.parse(fmaxstr).getTime();
			} catch (final ParseException e1) {
			}
		}

		// Converts milliseconds to seconds to match the track `created` field, which the adapter
		// multiplies by 1000.
		fechamin = fechamin / 1000;
		fechamax = fechamax / 1000;

		// If only the minimum date is given, the maximum becomes Long.MAX_VALUE. If only the
		// maximum is given, the minimum stays 0, so "0,max" is sent.
		if (fechamin + fechamax > 0) {
			isValid = true;
			if (fechamax <= 0) {
				fechamax = Long.MAX_VALUE;
			}

			fechas = fechamin + "," + fechamax;

		}

		// rating

		final String ratingminstr = entry_text_min_rate.getText().toString();
		final String ratingmaxstr = entry_text_max_rate.getText().toString();

		float ratingmin = 0;
		float ratingmax = 0;

		try {
			ratingmin = Float.parseFloat(ratingminstr);
		} catch (final NumberFormatException e) {
		}
		try {
			ratingmax = Float.parseFloat(ratingmaxstr);
		} catch (final NumberFormatException e) {
		}

		// A rating with only a minimum of 3 is sent as "3.0,5.0", because Float's string form
		// always includes a decimal.
		if (ratingmin + ratingmax > 0) {
			isValid = true;
			if (ratingmax <= 0) {
				ratingmax = 5f;
			}

			rating = ratingmin + "," + ratingmax;

		}

		// dificultad

		final String difmin = entry_text_min_diff.getText().toString();
		final String difmax = entry_text_max_diff.getText().toString();

		int difminint = 0;
		int difmaxint = 0;

		try {
			difminint = Integer.parseInt(difmin);
		} catch (final NumberFormatException e) {
		}
		try {
			difmaxint = Integer.parseInt(difmax);
		} catch (final NumberFormatException e) {
		}

		// Difficulty "2" with no maximum is sent as "2,5".
		if (difminint + difmaxint > 0) {
			isValid = true;
			if (difmaxint <= 0) {
				difmaxint = 5;
			}

			dificultad = difminint + "," + difmaxint;

		}

		// tiempo

		final String tminstr = entry_text_min_time.getText().toString();
		final String tmaxstr = entry_text_max_time.getText().toString();

		try {
			// Minutes become seconds, so 90 is sent as 5400. A missing maximum becomes
			// Integer.MAX_VALUE seconds.
			tiempomin = Long.parseLong(tminstr) * 60;
		} catch (final NumberFormatException e) {
		}
		try {
			tiempomax = Long.parseLong(tmaxstr) * 60;
		} catch (final NumberFormatException e) {
		}

		if (tiempomin + tiempomax > 0) {
			isValid = true;
			if (tiempomax <= 0) {
				tiempomax = Integer.MAX_VALUE;
			}

			tiempo = tiempomin + "," + tiempomax;

		}

		// distancia

		final String dminstr = entry_text_min_dist_trk.getText().toString();
		final String dmaxstr = entry_text_max_dist_trk.getText().toString();

		float distmin = 0;
		float distmax = 0;

		try {
			// Like the radius, track lengths are converted from display units back to base units.
			// A missing maximum becomes 40000000.
			distmin = (float) (Float.parseFloat(dminstr) / Aplicacion.instance.settings.distanceFactor);
		} catch (final NumberFormatException e) {
		}
		try {
			distmax = (float) (Float.parseFloat(dmaxstr) / Aplicacion.instance.settings.distanceFactor);
		} catch (final NumberFormatException e) {
		}

		if (distmin + distmax > 0) {
			isValid = true;
			if (distmax <= 0) {
				distmax = 40000000f;
			}

			distancia = distmin + "," + distmax;

		}

		// Runs of whitespace and semicolons both become commas, so "a  b;c" is sent as "a,b,c".
		String users = entry_text_users.getText().toString().trim().replaceAll("\\s+", ",");
		users = users.replaceAll(";", ",");
		final String contain = entry_text_contain.getText().toString();
		final String city = entry_text_city.getText().toString();

		if (users.length() > 0 || contain.length() > 0 || city.length() > 0) {
			isValid = true;
		}

		// mode is set before the request so the reply is parsed as a track list.
		if (isValid) {
			showConnecting();
			final MultitrackUser profile = Aplicacion.instance.getProfile();
			mode = RequestMode.TRACKS;
			requester.searchTracks(profile.user, profile.password, "", "", users, contain, city, fechas, rating, distancia,
					dificultad, tiempo, total, numTracks, Locale.getDefault().getLanguage());
		} else {
			Aplicacion.instance.showResourceMessage(R.string.om_err_1_criterio, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Offers fixed counts and writes the choice into the button text, which runSearchFromDialog
	 * later parses as the number of tracks.
	 */
	private void showCountPicker(final Button tv_numTracks, final View dialogTrail) {
		final String[] result = { "1", "5", "10", "20", "50" };
		final DialogHelper dh = new DialogHelper();
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final String choice = result[which];
				if (choice != null) {
					tv_numTracks.setText(choice);
				}
			}

		};
		dh.createItemsDialog(ActivityDownloadTracks.this, dialogClickListener, result).show();
	}

	/**
	 * 2244 builds the criteria dialog, 99 shows the track menu, and 100 shows the route menu; any
	 * other value does nothing. Both menus read selectedTrack, so it must be set before 99 or 100
	 * is passed.
	 */
	public final void showSearchDialog(final int feature) {

		if (feature == 2244) {
			final View view = getLayoutInflater().inflate(R.layout.aw_trail_search, null);
			final Button tv_numTracks = (Button) view.findViewById(R.id.tv_numtracks);
			final EditText tv_radioKm2 = (EditText) view.findViewById(R.id.entry_text_max_dist);

			// Without a center point, a radius filter has no meaning, so the field is hidden.
			if (latitude == 0 && longitude == 0) {// No permitir filtro de distancia si no hay punto de georeferencia
				tv_radioKm2.setVisibility(View.GONE);
			}

			final TextView tv_dist_units = (TextView) view.findViewById(R.id.tv_dist_units);
			tv_dist_units.setText(getString(R.string.om_dist_units, Aplicacion.instance.settings.distanceUnitLabel));
			// The two date patterns the search tries in order, dotted then compact.
			final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
			final SimpleDateFormat sdftr = new SimpleDateFormat("ddMMyyyy", Locale.US);

			tv_numTracks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					showCountPicker(tv_numTracks, view);
				}
			});
			final ViewGroup parent = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
			parent.addView(view);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
					.setView(parent).setTitle(null).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							runSearchFromDialog(view, tv_radioKm2, tv_numTracks, sdf, sdftr, dialog, which);
						}
					});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					onCriteriaCancelled(dialog, which);
				}
			});
			final AlertDialog dialog = builder.create();
			// Touching outside is ignored, so the dialog closes only through its buttons or Back.
			// Cancel and Back both finish the activity, while Accept only starts a search.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog1) {
					onSearchDialogCancel(dialog, dialog1);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog1) {
					ActivityDownloadTracks.onSearchDialogDismissed(dialog, dialog1);
				}
			});
			// The keyboard starts hidden even though the dialog contains text fields.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dialog.show();
		} else {
			if (feature == 99) { // show dialog
				final DialogHelper dh = new DialogHelper();
				dh.createDialogFromResource(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onTrackMenuChosen(dialog, which);
					}
				}, selectedTrack.dbId == -1 ? R.array.entries_list_search_tracks : R.array.entries_list_search_tracks2).show();
			} else if (feature == 100) {
				final DialogHelper dh = new DialogHelper();
				dh.createDialogFromResource(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onRouteMenuChosen(dialog, which);
					}
				}, R.array.entries_list_search_tracks3).show();
			}
		}
	}

	/**
	 * Progress dialog shown during every request. Cancelling it routes to onConnectCancelled.
	 */
	public final void showConnecting() {
		showProgressDialog(getString(R.string.conectando_), new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				onConnectCancelled(dialog);
			}
		}, false);
	}

	/**
	 * Fills the header card from FriendStore, keyed by friendName. The card is made visible before
	 * the lookup, so an unknown friend leaves it shown with default content. The fields estado,
	 * prioridad and ultimaVez are shown as routes, sites and an h:m duration.
	 */
	public final void showFriendCard() {
		final View v = findViewById(R.id.amigo);
		v.setVisibility(View.VISIBLE);
		final TextView nombre = (TextView) v.findViewById(R.id.tv_nombre);
		final TextView email = (TextView) v.findViewById(R.id.tv_email);
		final TextView ruta = (TextView) v.findViewById(R.id.tv_rutas);
		final TextView sitio = (TextView) v.findViewById(R.id.tv_sitios);
		final TextView dist = (TextView) v.findViewById(R.id.tv_dist);
		final TextView dur = (TextView) v.findViewById(R.id.tv_dur);
		final ImageView Foto = (ImageView) v.findViewById(R.id.Foto);
		final Friend f = FriendStore.friends.get(friendName);
		if (f == null) {
			return;
		}
		nombre.setText(f.nombre);
		email.setText(f.nota);
		final ViewGroup buttons = (ViewGroup) v.findViewById(R.id.botones);
		final ViewGroup texts = (ViewGroup) v.findViewById(R.id.textos);
		texts.setVisibility(View.VISIBLE);
		buttons.setVisibility(View.GONE);
		ruta.setText(String.valueOf(f.estado));
		sitio.setText(String.valueOf(f.prioridad));
		dist.setText(distanceFormat.format(f.distancia * Aplicacion.instance.settings.distanceFactor) + " " + Aplicacion.instance.settings.distanceUnitLabel);
		final long h = f.ultimaVez / 3600;
		final long m = (f.ultimaVez - h * 3600) / 60;
		dur.setText(String.format("%02d:%02d h:m", h, m));
		final Bitmap bm = f.getFoto();
		if (bm != null) {
			Foto.setImageBitmap(bm);
		}

	}

	/**
	 * Same card, filled from the user's profile and the parsed stats. The photo is decoded from
	 * the local path in url at 82 times the screen density on each side, and only if that file
	 * exists.
	 */
	public final void showMyCard(final UserDataParser.UserDataResult r) {
		final View v = findViewById(R.id.amigo);
		v.setVisibility(View.VISIBLE);
		final TextView nombre = (TextView) v.findViewById(R.id.tv_nombre);
		final TextView email = (TextView) v.findViewById(R.id.tv_email);
		final TextView ruta = (TextView) v.findViewById(R.id.tv_rutas);
		final TextView sitio = (TextView) v.findViewById(R.id.tv_sitios);
		final TextView dist = (TextView) v.findViewById(R.id.tv_dist);
		final TextView dur = (TextView) v.findViewById(R.id.tv_dur);
		final ImageView Foto = (ImageView) v.findViewById(R.id.Foto);
		final MultitrackUser f = Aplicacion.instance.getProfile();
		nombre.setText(f.nick);
		email.setText(f.user);
		final ViewGroup buttons = (ViewGroup) v.findViewById(R.id.botones);
		final ViewGroup texts = (ViewGroup) v.findViewById(R.id.textos);
		texts.setVisibility(View.VISIBLE);
		buttons.setVisibility(View.GONE);
		ruta.setText(String.valueOf(r.stats.routeCount));
		sitio.setText(String.valueOf(r.stats.siteCount));
		dist.setText(distanceFormat.format(r.stats.distance * Aplicacion.instance.settings.distanceFactor) + " " + Aplicacion.instance.settings.distanceUnitLabel);
		final long h = r.stats.duration / 3600;
		final long m = (r.stats.duration - h * 3600) / 60;
		dur.setText(String.format("%02d:%02d h:m", h, m));
		if (f.url != null) {
			final File fot = new File(f.url);
			if (fot.exists()) {
				Foto.setImageBitmap(BitmapUtils.decodeScaled(f.url, 82 * Aplicacion.instance.settings.screenDensity, 82 * Aplicacion.instance.settings.screenDensity));
			}
		}
	}

	/**
	 * Replaces any running download with a new thread. The selected track is captured in a local
	 * variable so that later taps cannot change which search result the thread updates.
	 */
	public final void startTrackDownload(final File outFile) {
		if (downloadTask != null) {
			downloadTask.requestStop();
		}
		final TrackSearched finalSearch = selectedTrack;
		downloadTask = new StoppableThread() {
			private void refreshList() {
				if (!isFinishing()) {
					if (lv.getAdapter() != null) {
						((TrackAdapter) lv.getAdapter()).notifyDataSetChanged();
					}
				}
			}

			@Override
			public void run() {
				// The temporary file is copied to the routes folder under a time-based name. If
				// the copy fails, the temporary file is loaded in place.
				final File f = new File(app.settings.dirRoutes, "Track_" + System.currentTimeMillis() + ".kmz");
				String absPath = f.getAbsolutePath();
				final boolean copyFailed;
				if (StorageFiles.copyFile(outFile, f)) {
					copyFailed = false;
				} else {
					copyFailed = true;
					absPath = outFile.getAbsolutePath();
				}
				// The loader's format comes from the last three characters of the path, so "x.kmz"
				// gives "kmz".
				final String ext = absPath.substring(absPath.length() - 3, absPath.length()).toLowerCase(Locale.getDefault());
				boolean fail = false;
				Track trackRec = null;
				final Track loaded = TrackLoader.load(absPath, null, ext, false);
				// trackRec stays null only when loading returned null, or when the track has media
				// but the copy failed; both cases lead to the failure toast below. Whenever fail
				// is set, the temporary file is deleted.
				if (loaded != null && loaded.hasMedia()) {
					if (!copyFailed) {
						trackRec = loaded;
					} else {
						fail = true;
					}
				} else {
					trackRec = loaded;
					fail = true;
					if (!copyFailed) {
						f.delete();
					}
				}
				if (fail) {
					outFile.delete();
				}
				// Checked after the file work and before any database save or UI update.
				if (stopRequested) {
					return;
				}
				final TrackSearched search = finalSearch;
				// Copies the search result's metadata onto the loaded track and each of its
				// waypoints before saving.
				if (trackRec != null) {
					trackRec.city = search.city;
					trackRec.userName = search.user;
					trackRec.lastSaveTime = search.lastSaveTime;
					trackRec.serverId = search.id;
					trackRec.difficulty = search.difficulty;
					trackRec.groupId = search.groupId;
					trackRec.iconType = search.activityType;
					for (final Waypoint3 wp : trackRec.getWaypoints()) {
						wp.note = search.city;
						wp.label = search.label;
						wp.path = search.groupId;
					}
				}
				// A saveNew result of -1 or lower counts as failure. On success, setResult(1)
				// tells the caller that something changed.
				if (trackRec == null || trackRec.saveNew() <= -1) {
					showToastResIdAsync(R.string.msg_trck_ko);
				} else {
					showToastResIdAsync(R.string.msg_trck_ok);
					setResult(1);
					// Marking the result as downloaded switches its icon and click menu. The
					// redraw is posted to the UI thread because this code runs on the worker.
					if (!isFinishing()) {
						search.dbId = trackRec.dbId;
						search.downloaded = true;
						Aplicacion.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshList();
							}
						});
					}
				}
				// Reached on every path that was not stopped, so the progress dialog opened in
				// requestTrackDownload is closed here.
				dismissDialogSafely();
			}
		};
		downloadTask.start();
	}

	/**
	 * Downloads the selected track into a temporary file in app-private storage. webPoints is sent
	 * as the photo parameter.
	 */
	public final void requestTrackDownload(final String webPoints, final boolean importTrack) {
		showConnecting();
		final String urlStr = "https://multitrack.example/multitracking4/service__/";
		final Map<String, String> params = new HashMap<String, String>();
		params.put("do", "download_track");
		params.put("key", "YOUR_API_KEY");
		final MultitrackUser user = Aplicacion.instance.getProfile();
		params.put("email", user.user);
		params.put("password", user.password);
		params.put("id", String.valueOf(selectedTrack.id));
		params.put("wp", "1");
		params.put("photo", webPoints);
		params.put("lang", Locale.getDefault().getLanguage());
		final File outFile = new File(getFilesDir(), ".temp.kmz");
		// A file left from an earlier download is removed first, because onTrackFileReady treats
		// an existing file as success.
		if (outFile.exists()) {
			outFile.delete();
		}
		HttpDownloader.download(urlStr, outFile.getAbsolutePath(), params, downloaded -> onTrackFileReady(importTrack, downloaded));
	}

	/**
	 * Two fixed message codes show a result toast. Any other message carries a "RESPONSE" string
	 * that is parsed according to mode.
	 */
	@Override
	public void onHandleMessage(final Message msg, final MiSherlockFragmentActivity activity) {
		if (msg.what == MensajesConstantes.MSG_TRACK_UPDATED_KO) {
			showToastResIdAsync(R.string.msg_trck_ko);
			dismissDialogSafely();
		} else if (msg.what == MensajesConstantes.MSG_TRACK_UPDATED_OK) {
			showToastResIdAsync(R.string.msg_trck_ok);
			dismissDialogSafely();
		} else {
			final String resp = msg.getData().getString("RESPONSE");
			// A parse exception, a null result, a positive error code, or missing stats each ends
			// the activity. Known error codes index the mt_errors array: code 3 with five entries
			// shows entry 3, while code 7 shows the generic error.
			if (mode == RequestMode.MYDATA) {
				final MultitrackUser profile = Aplicacion.instance.getProfile();
				UserDataParser.UserDataResult r;
				try {
					r = responseParser.parse(resp);
				} catch (final Exception e) {
					showToastResIdAsync(R.string.error_irrecuperable2);
					dismissDialogSafely();
					mode = RequestMode.NONE;
					finish();
					return;
				}
				if (r == null) {
					showToastResIdAsync(R.string.error_irrecuperable2);
					dismissDialogSafely();
					mode = RequestMode.NONE;
					finish();
				} else if (r.errorCode > 0) {
					final String[] errores = getResources().getStringArray(R.array.mt_errors);
					if (r.errorCode < errores.length) {
						Aplicacion.instance.showMessage(errores[r.errorCode], Toast.LENGTH_LONG);
					} else {
						showToastResIdAsync(R.string.error_irrecuperable2);
					}
					dismissDialogSafely();
					mode = RequestMode.NONE;
					finish();
				} else {
					// On success the card is shown and a track search is chained with stats.id in
					// the second slot. The progress dialog stays open until that reply arrives.
					if (r.stats != null) {
						showMyCard(r);
						mode = RequestMode.TRACKS;
						requester.searchTracks(profile.user, profile.password, "", String.valueOf(r.stats.id), "", "", "", "", "", "", "", "", "", "20000",
								Locale.getDefault().getLanguage());
					} else {
						showToastResIdAsync(R.string.error_irrecuperable2);
						dismissDialogSafely();
						mode = RequestMode.NONE;
						finish();
					}
				}
			} else if (mode == RequestMode.TRACKS) {
				// The progress dialog is closed before parsing, so every outcome below leaves it
				// closed.
				dismissDialogSafely();
				SearchResult r;
				try {
					r = searchHandler.parse(resp);
				} catch (final Exception e) {
					showToastResIdAsync(R.string.error_irrecuperable2);
					finish();
					return;
				}
				if (r == null) {
					showToastResIdAsync(R.string.error_irrecuperable2);
					finish();
					return;
				}
				// The list is replaced in full and sorted newest first, so index 0 is the most
				// recent track.
				tracks.clear();
				tracks.addAll(r.tracks);
				Collections.sort(tracks, new Comparator<TrackSearched>() {
					@Override
					public int compare(final TrackSearched lhs, final TrackSearched rhs) {
						return compareByDateDesc(lhs, rhs);
					}
				});
				mode = RequestMode.NONE;
				// Marks tracks that the caller already holds locally. c tracks the position in
				// trackIds, and the first matching id supplies the database id.
				if (trackIds != null) {
					for (final TrackSearched trk : tracks) {
						int c = 0;
						for (final long id : trackIds) {
							if (id == trk.id) {
								trk.downloaded = true;
								trk.dbId = trackDbIds[c];
								break;
							}
							c++;
						}
					}
				}
				// In single-track mode, the newest result opens straight in the detail screen and
				// this activity finishes.
				if (trackId > -1 && tracks.size() > 0) {
					// cargar el primero
					final Intent intent = new Intent(this, ActivityRutaDetall.class);
					intent.putExtra("ruta", tracks.get(0));
					startActivityForResult(intent, 333);
					finish();
				} else {
					((TrackAdapter) lv.getAdapter()).notifyDataSetChanged();
					// An empty result finishes a route search, reopens the criteria dialog for a
					// free search, and leaves friend mode on an empty list.
					if (tracks.size() == 0) {
						showToastResIdAsync(R.string.om_no_data_found);
						if (routeId != null) {
							finish();
						} else if (friendName == null) {
							showSearchDialog(2244);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs when the criteria dialog closes for any reason and keeps the keyboard hidden
	 * afterwards.
	 */
	public static void onSearchDialogDismissed(final AlertDialog dialog, final DialogInterface dialog1) {
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Which reply onHandleMessage expects next; NONE means no reply is awaited.
	 */
	public enum RequestMode {
		MYDATA, TRACKS, NONE;
	}

}
