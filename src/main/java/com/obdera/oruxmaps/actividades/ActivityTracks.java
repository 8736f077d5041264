/*
 * Shows every stored track as a checkable list and lets the user filter, sort, search, export,
 * delete, merge and import tracks, or hand checked tracks back to the caller through a result
 * code. The field tracks holds every loaded item, and shownTracks is the filtered and sorted
 * subset that TrackAdapter draws; both lists share the same TrackItem objects, so a checked flag
 * set in one is visible in the other. Loading, importing, exporting, deleting and merging run on
 * the app executor, and their results come back through handler or runOnUiThread. The loaded flag
 * stays false until onTracksLoaded runs, and most actions return early until then. Bottom-bar
 * buttons carry Integer tags, and onMenuAction switches on those tags and on options-menu ids to
 * open the dialogs built in showActionDialog.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityGpsiesTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityTracksStrava;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import unnamed.ActivityModes;
import unnamed.AppPaths;
import unnamed.BitmapUtils;
import unnamed.BuildFlags;
import unnamed.ConfirmDialog;
import unnamed.DashboardViews;
import unnamed.DeleteResponseParser;
import unnamed.DialogHelper;
import unnamed.GeoMath;
import unnamed.GpsBabelConverter;
import unnamed.GpxExporter;
import unnamed.TrackExportWriter;
import unnamed.LayoutDialogFragment;
import unnamed.MapMarker;
import unnamed.MultitrackUser;
import unnamed.PreferenceProfiles;
import unnamed.MenuPopup;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import unnamed.StorageFiles;
import unnamed.TcxExporter;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.TrackFileWriter;
import unnamed.TrackLoader;
import unnamed.TrackDatabase;
import unnamed.TrackReportDialog;
import unnamed.TrackTypeMap;
import unnamed.UpdateChecker;
import unnamed.WptFolders;

/**
 * Implements OnItemClickListener so that tapping a row opens the per-track popup. The bottom-bar
 * buttons reach the shared action switch through clickListener and longClickListener instead.
 */
public class ActivityTracks extends MiSherlockFragmentActivity implements AdapterView.OnItemClickListener {
	public ListView listView;
	public View progressView;
	/**
	 * Reference point read from the "lat" and "lon" extras, defaulting to 0.0. It is used to
	 * compute each TrackItem.distance and is forwarded to the download and Gpsies screens.
	 */
	public double latitude, longitude;
	/**
	 * Row most recently tapped, set in onItemClick. The popup actions, single-track export,
	 * request-6 results and the server-response branch of onHandleMessage all act on it.
	 */
	public TrackItem selectedItem;
	public MultitrackUser config;
	/**
	 * Count of checked tracks from the last returnSelectedTracks or group-report run. The too-many
	 * warning in dialog 20 prints it.
	 */
	public int selectedCount;
	/**
	 * Sort code 0–5 used by sortTracks, persisted under "_tkssortmode" with 1 (by date) as the
	 * default.
	 */
	public int sortMode;
	/**
	 * Both lists hold the same TrackItem instances. Clearing or filtering shownTracks never loses
	 * data because tracks still holds everything loaded.
	 */
	public ArrayList<TrackItem> tracks, shownTracks;
	/**
	 * Folder label from the "def_folder" preference. filterByFolder keeps only tracks whose label
	 * equals it exactly.
	 */
	public String folder;
	public Button folderButton;
	/**
	 * Reset to false by reloadTracks and set to true only in onTracksLoaded, so a reload blocks
	 * user actions until the new list is installed.
	 */
	public boolean loaded;
	public MenuPopup contextMenu;
	/**
	 * dbId from the "track" extra, or -1 when absent. deleteTracks refuses to delete the track
	 * with this id.
	 */
	public long currentTrackId;
	/**
	 * Receives the what=1 and what=2 messages from importFiles and any other message codes that
	 * onHandleMessage treats as a server response. It also runs Runnables posted from executor
	 * tasks.
	 */
	public final Handler handler = new MiSherlockFragmentActivity.ActivityHandler(this);

	/**
	 * Wraps a Track with its list-only state. distance stays at positive infinity when the start
	 * position is unknown, which makes compareByDistance place the track last and getView leave
	 * the distance line blank.
	 */
	public class TrackItem {
		public Track track;
		public boolean selected;
		public double distance = Double.POSITIVE_INFINITY;
	}

	/**
	 * Adapter that reads shownTracks at call time. Replacing that field and then calling
	 * notifyDataSetChanged is enough to show a new filter or sort.
	 */
	public class TrackAdapter extends BaseAdapter {
		public String formatDate = "%s %s";

		public TrackAdapter() {
		}

		@Override
		public int getCount() {
			return shownTracks.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the track; the row's TrackItem is reached
			// through the view tag set in getView.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		/**
		 * Toggle handler for the row checkbox. It reads the TrackItem from the tag that getView
		 * stored on the checkbox, so a recycled view always updates the row it currently shows.
		 */
		public final View.OnClickListener checkClickListener = v -> {
			final TrackItem route = (TrackItem) v.getTag();
			if (route == null)
				return;
			final CheckedTextView checkBox = (CheckedTextView) v;
			// The new state is the inverse of what the view shows. It is written to the TrackItem
			// first, so it survives view recycling and is what the selection methods read.
			route.selected = !checkBox.isChecked();
			checkBox.setChecked(route.selected);
			if (route.selected)
				checkBox.setBackgroundResource(R.drawable.btn_check_on);
			else
				checkBox.setBackgroundResource(R.drawable.btn_check_off);
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. Every field below is rewritten, so nothing
			// from the previous row remains visible.
			View vi = convertView;
			if (vi == null)
				vi = getLayoutInflater().inflate(R.layout.tracklist, null);
			TextView tv = null;
			tv = vi.findViewById(R.id.NombreTrack);
			tv.setTypeface(DashboardViews.boldTypeface);
			TextView tipo = vi.findViewById(R.id.TipoTrack);
			TextView fecha = vi.findViewById(R.id.FechaTrack);
			TextView dist = vi.findViewById(R.id.DistTrack);
			TextView time = vi.findViewById(R.id.TimeTrack);
			TextView distTo = vi.findViewById(R.id.DistToTrack);
			TextView elev = vi.findViewById(R.id.ElevationTrack);
			CheckedTextView cb = (CheckedTextView) vi.findViewById(R.id.checkBox);
			cb.setOnClickListener(checkClickListener);
			TrackItem track = shownTracks.get(position); // get current track
			// A serverId above -1 gives the name the online icon. The owner name is added in
			// parentheses when lastSaveTime differs from the current user's id.
			if (track.track.serverId > -1L) {
				if (track.track.lastSaveTime == config.userId)
					tv.setText(track.track.name);
				else
					tv.setText(String.format("%s (%s)", new Object[] { track.track.name, track.track.userName }));
				// A positive stravaActivityId also puts strava_64 on the right side.
				if (track.track.stravaActivityId > 0L) {
					// altIcons picks between the maps_online and maps_onlinex icon sets for the
					// left drawable, in this branch and the two below.
					tv.setCompoundDrawablesWithIntrinsicBounds(!app.settings.altIcons ? R.drawable.maps_online : R.drawable.maps_onlinex, 0,
							R.drawable.strava_64, 0);
				} else if (!app.settings.altIcons) {
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maps_online, 0, 0, 0);
				} else {
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maps_onlinex, 0, 0, 0);
				}
			} else {
				tv.setText(track.track.name);
				if (track.track.stravaActivityId > 0L)
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.strava_64, 0);
				else
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			// With a map source attached, a second line is appended to the name: for example
			// "Loop" becomes "Loop\nIBP index (<mode>): <code>", where the mode name comes from
			// iconType and the code from that name.
			if (track.track.getMapSource() != null) {
				ActivityModes im = track.track.getMapSource();
				String source = im.modeName(track.track.iconType);
				tv.setText(String.format("%s\nIBP index (%s): %d",
						new Object[] { tv.getText(), source, Integer.valueOf(im.modeCode(source)) }));
			}

			// Type label looked up by iconType in the value-to-name table. Each of the other lines
			// uses the "%s %s" pattern: label text, a space, then the formatted value.
			Integer type = Integer.valueOf(track.track.iconType);
			tipo.setText((CharSequence) TrackTypeMap.getValueToName().get(type));
			fecha.setText(String.format(formatDate, new Object[] { getString(R.string.date2),
					TimeFormat.formatDate(track.track.getDate()) }));
			long secs = track.track.totalDuration;
			dist.setText(String.format(formatDate, new Object[] { getString(R.string.length),
					TimeFormat.formatDistance(track.track.totalDistance) }));
			// Infinity marks a track with no known start point, so the distance-to line is left
			// empty instead of showing a number.
			if (track.distance == Double.POSITIVE_INFINITY)
				distTo.setText("");
			else
				distTo.setText(String.format(formatDate, new Object[] { getString(R.string.distancia_to),
						TimeFormat.formatDistance(track.distance) }));

			time.setText(String.format(formatDate, new Object[] { getString(R.string.duration),
					TimeFormat.formatDuration(secs) }));
			elev.setText(String.format(formatDate, new Object[] { getString(R.string.om_desnivel_up2),
					TimeFormat.formatElevation(track.track.totalElevationGain) }));
			// The row and its checkbox carry the same TrackItem: onItemClick reads the row tag and
			// checkClickListener reads the checkbox tag.
			vi.setTag(track);
			cb.setTag(track);
			// The checked state and background are reset from the item because the view may have
			// been recycled from a row with the opposite state.
			cb.setChecked(track.selected);
			if (track.selected)
				cb.setBackgroundResource(R.drawable.btn_check_on);
			else
				cb.setBackgroundResource(R.drawable.btn_check_off);

			return vi;
		}
	}

	/**
	 * Shared by every tagged bottom-bar button. The listener reads the view's Integer tag and
	 * passes it to onMenuAction or to the long-press hint switch.
	 */
	public final View.OnClickListener clickListener = v -> onTagClick(v);

	public final View.OnLongClickListener longClickListener = v -> onTagLongClick(v);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		long trackId = intent.getLongExtra("track", -1L);
		currentTrackId = trackId;
		latitude = intent.getDoubleExtra("lat", 0.0D);
		longitude = intent.getDoubleExtra("lon", 0.0D);
		setContentView(R.layout.music_picker2);
		setActionBarHome();
		config = app.getProfile();
		TextView tv = findViewById(R.id.Tv_nombre);
		tv.setText(R.string.trackss);
		folderButton = findViewById(R.id.folder);
		ViewGroup buttonBar = findViewById(R.id.bottombar);
		// The altIcons setting chooses which button-bar layout is inflated into bottombar.
		View layout = View.inflate(this, !app.settings.altIcons ? R.layout.botones_tracklist : R.layout.botones_tracklistx, null);
		buttonBar.addView(layout);
		// Each tag is the code that onMenuAction switches on: 3 starts the delete confirmation, 1
		// returns the checked tracks, 2 exports, 4 joins, 17 imports, 20 opens the group report,
		// 23 opens server tracks and 21 opens the sort/search/filter menu. A long press shows the
		// hint for the same tag.
		ImageView imageHelper = buttonBar.findViewById(R.id.bt_eliminar);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(3));
		imageHelper = buttonBar.findViewById(R.id.bt_ver_mapa);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(1));
		imageHelper = buttonBar.findViewById(R.id.bt_exportar);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(2));
		imageHelper = buttonBar.findViewById(R.id.bt_unir);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(4));
		imageHelper = buttonBar.findViewById(R.id.bt_import);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(17));
		imageHelper = buttonBar.findViewById(R.id.bt_stats);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(20));
		imageHelper = buttonBar.findViewById(R.id.bt_midata33);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(23));
		// With a valid profile, the bt_midata33 button shows the image decoded from config.url.
		// Any exception thrown while decoding is ignored.
		if (app.hasValidProfile()) {
			try {
				imageHelper.setImageBitmap(android.graphics.BitmapFactory.decodeFile(config.url));
			}
			catch (Exception e) {
			}
		}

		// In these build flavours the button just wired (bt_midata33) and bt_midata2 are hidden,
		// so tag 23 cannot be reached from the bar.
		if (BuildFlags.isLite || BuildFlags.isAmazon || BuildFlags.isChina || BuildFlags.isDemo || BuildFlags.isTrial) {
			imageHelper.setVisibility(View.GONE);
			buttonBar.findViewById(R.id.bt_midata2).setVisibility(View.GONE);
		}

		imageHelper = buttonBar.findViewById(R.id.bt_strava);
		// Strava button: hidden in the same flavours, wired to tag 24 (ActivityTracksStrava) in
		// Play Store and donate builds, and otherwise limited to a donate-only toast.
		if (BuildFlags.isLite || BuildFlags.isAmazon || BuildFlags.isChina || BuildFlags.isDemo || BuildFlags.isTrial) {
			imageHelper.setVisibility(View.GONE);
			buttonBar.findViewById(R.id.sp_strava).setVisibility(View.GONE);
		}
		else if( BuildFlags.isPlayStoreBuild || BuildFlags.isDonateOnly){
			imageHelper.setOnClickListener(clickListener);
			imageHelper.setOnLongClickListener(longClickListener);
			imageHelper.setTag(24);
		}
		else {
			imageHelper.setOnClickListener(v -> onStravaClick(v));
		}

		imageHelper = buttonBar.findViewById(R.id.bt_misc);
		imageHelper.setOnClickListener(clickListener);
		imageHelper.setOnLongClickListener(longClickListener);
		imageHelper.setTag(Integer.valueOf(21));
		Drawable dr;
		if (app.settings.altIcons)
			dr = getResources().getDrawable(R.drawable.carpeta_abiertax);
		else
			dr = getResources().getDrawable(R.drawable.carpeta_abierta);

		// Bounds are set at half the intrinsic size; a 64×64 icon becomes 32×32. getDrawable on
		// the ScaleDrawable returns the wrapped dr, so those half-size bounds are what
		// setCompoundDrawables uses.
		dr.setBounds(0, 0, (int) (dr.getIntrinsicWidth() * 0.5D), (int) (dr.getIntrinsicHeight() * 0.5D));
		ScaleDrawable sd = new ScaleDrawable(dr, 0, 0.5F, 0.5F);
		folderButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
		folderButton.setOnClickListener(v -> onFolderClickInternal(v));
		// Folder restored from "def_folder", falling back to R.string.defaultt. onTracksLoaded
		// filters by it as soon as data arrives.
		folder = PreferenceProfiles.getProfilePrefs(null).getString("def_folder", getString(R.string.defaultt));
		folderButton.setText(folder);
		Button newFolder = (Button) findViewById(R.id.new_folder);
		newFolder.setOnClickListener(v -> onNewFolderClick(v));
		progressView = findViewById(R.id.progressContainer);
		listView = findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
		listView.setItemsCanFocus(false);
		listView.setTextFilterEnabled(false);
		// Framework state saving is turned off for the list, so its contents always come from the
		// fresh load rather than a restored state.
		listView.setSaveEnabled(false);
		sortMode = PreferenceProfiles.getProfilePrefs(null).getInt("_tkssortmode", 1);
		// The load runs on the executor, and the adapter is attached later in onTracksLoaded; code
		// that casts listView.getAdapter() depends on that having happened.
		reloadTracks();

		if (BuildFlags.isPlayStoreBuild && !BuildFlags.isDebugBuild)
			UpdateChecker.checkInstallSource(this);
	}

	/**
	 * Returning true consumes the long press so no click follows. Tags without a hint here, and
	 * views without a tag, return false.
	 */
	private boolean onTagLongClick(final View v) {

		final Integer tag = (Integer) v.getTag();
		if (tag != null) {
			switch (tag) {
				case 1:
					app.showResourceMessage(R.string.h_load_tracks, Toast.LENGTH_SHORT);
					return true;
				case 2:
					app.showResourceMessage(R.string.h_export_tracks, Toast.LENGTH_SHORT);
					return true;
				case 3:
					app.showResourceMessage(R.string.h_delete_tracks, Toast.LENGTH_SHORT);
					return true;
				case 4:
					app.showResourceMessage(R.string.h_join_tracks, Toast.LENGTH_SHORT);
					return true;

				case 15:
					app.showResourceMessage(R.string.h_filter_tracks, Toast.LENGTH_SHORT);
					return true;
				case 16:
					app.showResourceMessage(R.string.h_sort_tracks, Toast.LENGTH_SHORT);
					return true;
				case 17:
					app.showResourceMessage(R.string.h_import_tracks, Toast.LENGTH_SHORT);
					return true;
				case 19:
					app.showResourceMessage(R.string.h_search_tracks, Toast.LENGTH_SHORT);
					return true;
				case 20:
					app.showResourceMessage(R.string.h_stats_tracks, Toast.LENGTH_SHORT);
					return true;
				case 21:
					app.showResourceMessage(R.string.h_misc_wpts, Toast.LENGTH_SHORT);
					return true;
				case 22:
					app.showResourceMessage(R.string.h_om_tracks, Toast.LENGTH_SHORT);
					return true;
				case 23:
					app.showResourceMessage(R.string.h_mistats_tracks, Toast.LENGTH_SHORT);
					return true;
			}
		}
		return false;
	}

	/**
	 * Buttons without an Integer tag are ignored. Every tagged button goes through onMenuAction,
	 * which itself checks loaded.
	 */
	private void onTagClick(final View v) {

		final Integer tag = (Integer) v.getTag();
		if (tag != null)
			onMenuAction(tag);
	}

	/**
	 * The folder button opens dialog 23, which lists the folders and applies the choice in
	 * onFolderSelected.
	 */
	private void onFolderClickInternal(View v) {
		showActionDialog(23);
	}

	/**
	 * Opens the folder manager with request code 4. When it returns, onActivityResult reloads the
	 * list.
	 */
	private void onNewFolderClick(View v) {
		if (!loaded)
			return;
		Intent intent = new Intent(this, ActivityFoldersManager.class);
		startActivityForResult(intent, 4);
	}

	/**
	 * The MapMarker tag is the item's index in entries_list_track_select7. Index 0 opens
	 * ActivityRutaCreation with request 6; indexes 1, 2 and 3 put the dbId under "track", "route"
	 * or "overlay" and finish with result 363, 364 or 365. The popup is dismissed in every case.
	 */
	private void onItemMenuClick(final View v) {

		if (selectedItem != null) {
			MapMarker item = (MapMarker) v.getTag();
			switch ((Integer) item.getTag()) {
				case 0:
					Intent i = new Intent(this, ActivityRutaCreation.class);
					i.putExtra("track_id", selectedItem.track.dbId);
					startActivityForResult(i, 6);
					break;
				case 1:
					// The launching intent is reused, so the caller gets back its own extras plus
					// the new id.
					getIntent().putExtra("track", selectedItem.track.dbId);
					setResult(363, getIntent());
					finish();
					break;
				case 2:
					getIntent().putExtra("route", selectedItem.track.dbId);
					setResult(364, getIntent());
					finish();
					break;
				case 3:
					getIntent().putExtra("overlay", selectedItem.track.dbId);
					setResult(365, getIntent());
					finish();
					break;
			}
		}
		dismissContextMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, final long id) {
		// The row tag set in getView supplies the TrackItem. A null tag means no popup is shown.
		selectedItem = (TrackItem) v.getTag();
		if (selectedItem == null)
			return;
		contextMenu = new MenuPopup(v);
		View.OnClickListener itemClickListener = view -> onItemMenuClick(view);
		final String ale[] = getResources().getStringArray(R.array.entries_list_track_select7);
		for (int i = 0; i < ale.length; i++) {
			MapMarker item = new MapMarker();
			item.setTitle(ale[i]);
			item.setClickListener(itemClickListener);
			item.setTag(Integer.valueOf(i));
			contextMenu.addItem(item);
			contextMenu.setMode(3);
		}
		// Anchors the popup at the row's left edge with a vertical offset equal to the row height,
		// which places it just below the tapped row.
		contextMenu.showAt(0, v.getHeight());
	}

	/**
	 * Positions follow the list built for dialog 118: 0 sort (action 16), 1 search (action 19), 2
	 * filter (action 15).
	 */
	private void onSearchSortFilterSelected(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				onMenuAction(16);
				break;
			case 1:
				onMenuAction(19);
				break;
			case 2:
				onMenuAction(15);
				break;
		}
	}

	/**
	 * Collects the dbIds of checked tracks in shownTracks only, so checked items hidden by a
	 * filter are not returned. An empty selection shows a toast; otherwise the ids go back under
	 * "tracks" with result 33633 and the activity finishes.
	 */
	public final void returnSelectedTracks(final boolean showWarning) {

		final List<Long> dbids = new ArrayList<>();
		for (TrackItem track : this.shownTracks)
			if (track.selected)
				dbids.add(Long.valueOf(track.track.dbId));

		selectedCount = dbids.size();
		if (selectedCount == 0) {
			showToastResIdAsync(R.string.nada_selec);
			return;
		}

		// Example: with showWarning, 9 checked tracks open the confirmation dialog, whose OK calls
		// back here with false; 8 tracks are returned at once.
		if (showWarning && selectedCount > 8) {
			showActionDialog(20);
			return;
		}

		// notificar seleccion

		final long[] longdbids = new long[dbids.size()];
		// The boxed ids are copied into a primitive array because that is the type putExtra stores
		// under "tracks".
		for (int i = 0; i < longdbids.length; i++)
			longdbids[i] = dbids.get(i);

		getIntent().putExtra("tracks", longdbids);
		setResult(33633, getIntent());
		finish();
	}

	private void onTooManyConfirmed() {

		returnSelectedTracks(false);
	}

	/**
	 * Positions follow R.array.track_source2: 0 opens the file chooser (request 3), 1 opens the
	 * download screen (request 2) and 2 opens the Gpsies screen (request 5).
	 */
	private void onImportSourceSelected(DialogInterface dialog, int which) {

		Intent i;
		switch (which) {
			case 0:
				final Intent intent = new Intent(this, FileChooserActivity.class);
				intent.putExtra("multi_selection", true);
				intent.putExtra("rootpath", (Parcelable) new LocalFile(app.settings.dirRoutes));
				// The (?si) flags make the match case-insensitive, so "Ride.GPX" and "a.kmz" pass
				// while "notes.txt" does not.
				intent.putExtra("regex_filename_filter", "(?si).*\\.(kml|fit|gpx|kmz|tcx)$");
				startActivityForResult(intent, 3);
				break;
			case 1:
				i = new Intent(this, ActivityDownloadTracks.class);
				// Coordinates are read from the launching intent again, using the stored fields as
				// the fallback.
				i.putExtra("lat", getIntent().getDoubleExtra("lat", latitude));
				i.putExtra("lon", getIntent().getDoubleExtra("lon", longitude));
				long[] idstracks;
				long[] popps = new long[tracks.size()];
				idstracks = new long[tracks.size()];
				// Both extras get the same serverId of every loaded track, not only the shown ones.
				for (int j = 0; j < idstracks.length; j++) {
					idstracks[j] = (popps[j] = tracks.get(j).track.serverId);
				}
				i.putExtra("tracks_id", idstracks);
				i.putExtra("tracks_database", popps);
				startActivityForResult(i, 2);
				break;
			case 2:
				i = new Intent(this, ActivityGpsiesTracks.class);
				i.putExtra("lat", getIntent().getDoubleExtra("lat", latitude));
				i.putExtra("lon", getIntent().getDoubleExtra("lon", longitude));
				startActivityForResult(i, 5);
				break;
		}
	}

	@SuppressLint("NonConstantResourceId")
	public final boolean onMenuAction(final int action) {
		if (!loaded)
			return true;

		switch (action) {
			case 1:
				returnSelectedTracks(true);
				break;
			// Delete (3), export (2) and join (4) need at least one checked track in shownTracks;
			// otherwise they show the nothing-selected toast.
			case 3:
				if (hasSelection())
					showActionDialog(7);
				else
					showToastResIdAsync(R.string.nada_selec);
				break;
			case 2:
				if (hasSelection())
					showActionDialog(15);
				else
					showToastResIdAsync(R.string.nada_selec);
				break;
			case 4:
				if (hasSelection())
					showActionDialog(21);
				else
					showToastResIdAsync(R.string.nada_selec);
				break;
			case 14:
				// Restores every loaded track, which also drops the folder filter. clone is
				// shallow, so the items stay shared with tracks and keep their checked flags.
				shownTracks = (ArrayList<TrackItem>) tracks.clone();
				((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
				return true;
			case 15:
				showActionDialog(9);
				return true;
			case 16:
				showActionDialog(8);
				return true;
			case 17:
				showActionDialog(11);
				return true;
			case 19:
				onSearchRequested();
				return true;
			case 20:
				showActionDialog(24);
				return true;
			case 21:
				showActionDialog(118);
				return true;
			case 22:
				Intent i = new Intent(this, ActivityDownloadTracks.class);
				i.putExtra("lat", getIntent().getDoubleExtra("lat", latitude));
				i.putExtra("lon", getIntent().getDoubleExtra("lon", longitude));
				long[] idstracks;
				long[] popps = new long[tracks.size()];
				idstracks = new long[tracks.size()];
				// Both arrays get the serverId of every loaded track, not only the shown ones, the
				// same way as import source 1.
				for (int j = 0; j < idstracks.length; j++) {
					idstracks[j] = (popps[j] = tracks.get(j).track.serverId);
				}
				i.putExtra("tracks_id", idstracks);
				i.putExtra("tracks_database", popps);
				startActivityForResult(i, 2);
				return true;

			case 23:
				// Account tracks need a valid profile. The "midata" flag is passed along with the
				// same serverId arrays.
				if (app.hasValidProfile()) {
					i = new Intent(this, ActivityDownloadTracks.class);
					i.putExtra("midata", true);
					long[] idstracks2;
					long[] popps2 = new long[tracks.size()];
					idstracks2 = new long[tracks.size()];
					for (int j2 = 0; j2 < idstracks2.length; j2++) {
						idstracks2[j2] = (popps2[j2] = tracks.get(j2).track.serverId);
					}
					i.putExtra("tracks_id", idstracks2);
					i.putExtra("tracks_database", popps2);
					startActivityForResult(i, 2);
				}
				else {
					showToastResIdAsync(R.string.no_registrado);
				}
				return true;
			case 24:
				startActivityForResult(new Intent(this, ActivityTracksStrava.class), 2);
				return true;
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_help:
				showHelpShowcase();
				break;
			// Select-all, deselect-all and invert touch only shownTracks; items hidden by filters
			// keep their current flags.
			case R.id.menu_sel_all:
				for (TrackItem trk : shownTracks) {
					trk.selected = true;
				}
				((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
				break;
			case R.id.menu_unsel_all:
				for (TrackItem trk : shownTracks) {
					trk.selected = false;
				}
				((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
				break;
			case R.id.menu_invert:
				for (TrackItem trk : shownTracks) {
					trk.selected = !trk.selected;
				}
				((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
				break;
		}

		return false;
	}

	/**
	 * Opens the dialog for an id and does nothing before loading. Ids used: 11 import source, 20
	 * too many, 23 folder, 7 and 13 the two delete steps, 21 join, 8 sort, 118 sort/search/filter,
	 * 16 and 15 export, 9 filter, 24 group report.
	 */
	public final void showActionDialog(final int id) {
		if (!loaded)
			return;
		if (id == 11) {
			DialogInterface.OnClickListener dli = (dialog, i) -> onImportSourceSelected(dialog, i);
			new DialogHelper().createTitledDialogFromResource(this, dli, R.array.track_source2, getString(R.string.import_trks)).show();
		}
		else if (id == 20) {

			// The warning text gets selectedCount, which returnSelectedTracks set just before
			// opening this dialog.
			ConfirmDialog dlg = ConfirmDialog.newInstance(
					String.format(getString(R.string.warning_too_much), String.valueOf(selectedCount)), true);
			dlg.setOkListener(() -> onTooManyConfirmed());
			dlg.show(getSupportFragmentManager().beginTransaction(), "creator", true);
		}
		else if (id == 23) {
			final String[] entradas = WptFolders.loadFolders(false);
			DialogInterface.OnClickListener dli = (dialog, i) -> onFolderSelected(entradas, dialog, i);
			new DialogHelper().createDialog(this, dli, entradas, getString(R.string.select_folder)).show();
		}
		else if (id == 13) {

			// Second delete step, reached from dialog 7's OK. OK here calls deleteTracks(true) and
			// cancel calls deleteTracks(false), so cancelling still deletes the checked tracks.
			ConfirmDialog dlg = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_wpts), true);
			dlg.setOkListener(() -> onDeleteFilesConfirmed());
			dlg.setOnCancel(() -> onDeleteListOnly());
			dlg.show(getSupportFragmentManager().beginTransaction(), "creator");
		}
		else if (id == 7) {

			ConfirmDialog dlg = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			dlg.setOkListener(() -> onDeleteRequested());
			dlg.show(getSupportFragmentManager().beginTransaction(), "creator", true);
		}
		else if (id == 21) {

			// The join layout's checkBox1 is read on OK to decide whether the source tracks are
			// deleted after merging.
			LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.dialog_join, true, true, true);
			dialog.setOkListener(() -> onJoinConfirmed(dialog));
			dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
		}
		else if (id == 8) {

			DialogHelper hlp = new DialogHelper();
			DialogInterface.OnClickListener dli = (dialog, i) -> onSortSelected(dialog, i);
			hlp.createDialogFromResource(this, dli, R.array.entries_list_trk_sort).show();
		}
		else if (id == 118) {

			String[] entradas = new String[] { getString(R.string.sort_tracks), getString(R.string.search_tracks),
					getString(R.string.filter_tracks) };
			DialogInterface.OnClickListener dli = (dialog, i) -> onSearchSortFilterSelected(dialog, i);
			new DialogHelper().createItemsDialog(this, dli, entradas).show();
		}
		else if (id == 16) {

			DialogInterface.OnClickListener dli = (dialog, i) -> onExportCurrentSelected(dialog, i);
			// Export positions from entries_list_export_tracks22 go straight to performTrackAction
			// as the action code. Dialog 16 exports selectedItem and dialog 15 exports the checked
			// tracks.
			new DialogHelper().createTitledDialogFromResource(this, dli, R.array.entries_list_export_tracks22, getString(R.string.export_tracks))
					.show();
		}
		else if (id == 9) {

			// The content-inflated listener sets up the spinner and the checkbox interlocks before
			// the user interacts, and OK applies the chosen filters.
			LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.select_trk, true, true, true);
			dialog.setOkListener(() -> onFilterConfirmed(dialog));
			dialog.setContentInflatedListener(v -> setupFilterDialog(v));
			dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
		}
		else if (id == 15) {

			DialogInterface.OnClickListener dli = (dialog, i) -> onExportCheckedSelected(dialog, i);
			new DialogHelper().createTitledDialogFromResource(this, dli, R.array.entries_list_export_tracks22, getString(R.string.export_tracks))
					.show();
		}
		else if (id == 24) {
			// This local list shadows the tracks field and holds plain Track objects of the
			// checked shown rows for the group report.
			ArrayList<Track> tracks = new ArrayList<>();
			for (TrackItem track : shownTracks)
				if (track.selected)
					tracks.add(track.track);

			selectedCount = tracks.size();
			if (selectedCount == 0) {
				app.showResourceMessage(R.string.nada_selec, Toast.LENGTH_LONG);
				return;
			}
			Dialog trd = TrackReportDialog.createGroupReportDialog(tracks, this);
			trd.show();
		}
	}

	private void onJoinConfirmed(LayoutDialogFragment dialog) {
		CheckBox deleteOldBox = (CheckBox) dialog.getContentViewById(R.id.checkBox1);
		joinSelectedTracks(deleteOldBox.isChecked());
	}

	private void onSortSelected(DialogInterface dialog, int which) {
		sortTracks(which);
	}

	private void onExportCurrentSelected(DialogInterface dialog, int which) {
		exportTracks(which, false);
	}

	private void onExportCheckedSelected(DialogInterface dialog, int which) {
		exportTracks(which, true);
	}

	/**
	 * Filters run in a fixed order, each narrowing shownTracks: invert, checked only, type, then
	 * date. Reset runs last and overrides everything by restoring the full list. The list is
	 * redrawn once at the end.
	 */
	private void onFilterConfirmed(LayoutDialogFragment dialog) {
		DatePicker from = (DatePicker) dialog.getContentViewById(R.id.DatePickerDesde);
		DatePicker to = (DatePicker) dialog.getContentViewById(R.id.DatePickerHasta);
		Spinner cbTipos = (Spinner) dialog.getContentViewById(R.id.SpinnerTipo);
		CheckBox typeBox = (CheckBox) dialog.getContentViewById(R.id.CheckBoxTipo);
		CheckBox dateBox = (CheckBox) dialog.getContentViewById(R.id.CheckBoxFecha);
		CheckBox invertBox = (CheckBox) dialog.getContentViewById(R.id.CheckBoxInv);
		CheckBox checkedOnlyBox = (CheckBox) dialog.getContentViewById(R.id.CheckBoxChecked);
		CheckBox resetBox = (CheckBox) dialog.getContentViewById(R.id.CheckResetFilter);
		if (invertBox.isChecked()) {
			// Inverts against every loaded track: with tracks A, B, C, D and B, C shown, the
			// result is A, D, regardless of folder.
			ArrayList<TrackItem> invertedTracks = (ArrayList<TrackItem>) tracks.clone();
			for (TrackItem trk : shownTracks) {
				invertedTracks.remove(trk);
			}
			shownTracks = invertedTracks;
		}
		if (checkedOnlyBox.isChecked())
			keepSelectedOnly();
		if (typeBox.isChecked())
			filterByType(cbTipos.getSelectedItem().toString());
		if (dateBox.isChecked()) {
			// Calendar.set with three fields keeps the current hour, minute and second, so both
			// bounds carry the time of day at which the filter was applied.
			Calendar calendari = Calendar.getInstance();
			calendari.set(from.getYear(), from.getMonth(), from.getDayOfMonth());
			long desdef = calendari.getTimeInMillis();
			calendari = Calendar.getInstance();
			// Adding one day makes the end date inclusive. The default lenient Calendar rolls
			// overflow over, so "to" 31 Jan becomes 1 Feb.
			calendari.set(to.getYear(), to.getMonth(), to.getDayOfMonth() + 1);
			long hastaf = calendari.getTimeInMillis();
			filterByDateRange(desdef, hastaf);
		}
		if (resetBox.isChecked())
			onMenuAction(14);
		((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Keeps only the checked items of the current view and drops unchecked ones until the list is
	 * rebuilt from tracks.
	 */
	public final void keepSelectedOnly() {
		ArrayList<TrackItem> al = new ArrayList<>();
		for (TrackItem trk : shownTracks) {
			if (trk.selected)
				al.add(trk);
		}
		shownTracks = al;
	}

	/**
	 * Safe to call repeatedly: the field is cleared in finally, so later calls do nothing, and
	 * dismiss errors are only logged.
	 */
	public final void dismissContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			}
			catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			}
			finally {
				contextMenu = null;
			}
		}
	}

	/**
	 * Checking invert, checked-only or reset clears and disables the type and date boxes and the
	 * other two of those three, leaving the ticked one enabled. Unchecking re-enables all five.
	 */
	public static void updateFilterCheckboxes(CheckBox typeBox, CheckBox dateBox, CheckBox invertBox, CheckBox checkedOnlyBox, CheckBox resetBox,
			CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			typeBox.setChecked(false);
			dateBox.setChecked(false);
			if (buttonView != invertBox)
				invertBox.setChecked(false);
			if (buttonView != checkedOnlyBox)
				checkedOnlyBox.setChecked(false);
			if (buttonView != resetBox)
				resetBox.setChecked(false);
			typeBox.setEnabled(false);
			dateBox.setEnabled(false);
			if (buttonView != checkedOnlyBox)
				checkedOnlyBox.setEnabled(false);
			if (buttonView != invertBox)
				invertBox.setEnabled(false);
			if (buttonView != resetBox)
				resetBox.setEnabled(false);
		}
		else {
			typeBox.setEnabled(true);
			dateBox.setEnabled(true);
			checkedOnlyBox.setEnabled(true);
			resetBox.setEnabled(true);
			invertBox.setEnabled(true);
		}
	}

	/**
	 * Runs once the filter layout is inflated. Only reset, invert and checked-only get the
	 * interlock listener; type and date do not.
	 */
	private void setupFilterDialog(View v) {
		Spinner cbTipos = (Spinner) v.findViewById(R.id.SpinnerTipo);
		CheckBox typeBox = (CheckBox) v.findViewById(R.id.CheckBoxTipo);
		CheckBox dateBox = (CheckBox) v.findViewById(R.id.CheckBoxFecha);
		CheckBox invertBox = (CheckBox) v.findViewById(R.id.CheckBoxInv);
		CheckBox checkedOnlyBox = (CheckBox) v.findViewById(R.id.CheckBoxChecked);
		CheckBox resetBox = (CheckBox) v.findViewById(R.id.CheckResetFilter);
		CompoundButton.OnCheckedChangeListener checkBoxListener = (buttonView, isChecked) -> updateFilterCheckboxes(typeBox, dateBox, invertBox, checkedOnlyBox, resetBox,
				buttonView, isChecked);
		resetBox.setOnCheckedChangeListener(checkBoxListener);
		invertBox.setOnCheckedChangeListener(checkBoxListener);
		checkedOnlyBox.setOnCheckedChangeListener(checkBoxListener);
		final String entradas[] = getResources().getStringArray(R.array.entries_tipos_track);
		// The spinner is sorted alphabetically, so its order differs from the resource order.
		// filterByType maps the chosen name back to a code by name, not by position.
		Arrays.sort(entradas);
		ArrayAdapter<CharSequence> adapterTipos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entradas);
		adapterTipos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbTipos.setAdapter(adapterTipos);
	}

	/**
	 * Converts the spinner's type name to its numeric iconType through the name-to-value table,
	 * then keeps the shown tracks whose iconType matches.
	 */
	public final void filterByType(String type) {
		ArrayList<TrackItem> al = new ArrayList<>();
		Map<String, Integer> types = TrackTypeMap.getNameToValue();
		int trackTypeCode = types.get(type);
		for (TrackItem trk : shownTracks) {
			if (trk.track.iconType == trackTypeCode)
				al.add(trk);
		}
		shownTracks = al;
	}

	/**
	 * Both bounds are exclusive; a track dated exactly at desdef or hastaf is dropped.
	 */
	public final void filterByDateRange(long desdef, long hastaf) {
		ArrayList<TrackItem> al = new ArrayList<>();
		long date;
		for (TrackItem trk : shownTracks) {
			date = trk.track.getDate().getTime();
			if ((date > desdef) && (date < hastaf))
				al.add(trk);
		}
		shownTracks = al;
	}

	/**
	 * Case-insensitive substring match on name, then on description, using the default locale. The
	 * else-if adds each track at most once. It filters the current view, so repeated searches
	 * narrow it further.
	 */
	public final void filterBySearch(String query) {
		Locale mylocale = Locale.getDefault();
		String quer = query.toLowerCase(mylocale);
		ArrayList<TrackItem> al = new ArrayList<>();

		for (TrackItem trk : shownTracks) {
			if ((trk.track.name != null) && (trk.track.name.toLowerCase(mylocale).contains(quer)))
				al.add(trk);
			else if ((trk.track.description != null) && (trk.track.description.toLowerCase(mylocale).contains(quer)))
				al.add(trk);
		}
		shownTracks = al;
	}

	/**
	 * A null folder or list returns the given list itself, not a copy. Otherwise it returns a new
	 * list with exact, case-sensitive label matches.
	 */
	public final ArrayList<TrackItem> filterByFolder(ArrayList<TrackItem> tracks, String folderName) {
		if ((folderName == null) || (tracks == null))
			return tracks;
		ArrayList<TrackItem> al = new ArrayList<>();
		for (TrackItem trk : tracks) {
			if (folderName.equals(trk.track.label))
				al.add(trk);
		}
		return al;
	}

	/**
	 * Exports either the checked shown tracks or the popup's selectedItem. The long-process toast
	 * appears first; a missing selectedItem then returns without exporting. The file work runs on
	 * the executor.
	 */
	public final void exportTracks(int type, boolean checked) {
		if (loaded == false) {
			return;
		}
		showToastResIdAsync(R.string.proceso_largo);
		final ArrayList<Long> dbIdsb = new ArrayList<>();
		if (checked) {
			for (TrackItem rb : shownTracks) {
				if (rb.selected)
					dbIdsb.add(Long.valueOf(rb.track.dbId));
			}
		}
		else {
			if (selectedItem == null)
				return;
			dbIdsb.add(Long.valueOf(selectedItem.track.dbId));
		}
		Runnable task = () -> performTrackAction(type, dbIdsb);
		app.getExecutor().submit(task);
	}

	private void onDeleteRequested() {
		showActionDialog(13);
	}

	private void onDeleteFilesConfirmed() {
		deleteTracks(true);
	}

	private void onDeleteListOnly() {
		deleteTracks(false);
	}

	/**
	 * Case 1 shows an import status line. Case 2 adds imported items at the top of both lists. Any
	 * other code is read as a server reply under "RESPONSE" about selectedItem.
	 */
	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity context) {

		ActivityTracks activity = (ActivityTracks) context;
		switch (msg.what) {
			case 1:
				activity.showToastTextAsync((String) msg.obj);
				break;
			case 2:
				if (activity.loaded && activity.shownTracks != null) {
					// The same items are added to both lists so they stay shared. They appear at
					// the top whatever the folder or sort, until the list is next rebuilt.
					activity.shownTracks.addAll(0, (ArrayList<TrackItem>) msg.obj);
					activity.tracks.addAll(0, (ArrayList<TrackItem>) msg.obj);
					activity.setTitle(R.string.tracks);
					((TrackAdapter) activity.listView.getAdapter()).notifyDataSetChanged();
				}
				break;
			default:
				// The reply always applies to selectedItem, so the branch does nothing once
				// loading is reset or no row is selected.
				if (activity.loaded && activity.selectedItem != null) {
					String servResponse = msg.getData().getString("RESPONSE");

					DeleteResponseParser parser = new DeleteResponseParser();
					activity.dismissDialogSafely();
					DeleteResponseParser.Result result = null;
					try {
						result = parser.parse(servResponse);
					}
					catch (Exception e) {
						activity.showToastResIdAsync(R.string.error_irrecuperable2);
						return;
					}

					// Code 0 clears the server link (serverId -1, no owner name), so the row loses
					// its online marking; then the record is saved.
					if ((result != null) && (result.code == 0)) {
						activity.selectedItem.track.serverId = -1;
						activity.selectedItem.track.userName = null;
						activity.selectedItem.track.saveRecordAsync();
						((TrackAdapter) activity.listView.getAdapter()).notifyDataSetChanged();
					}
					else {
						// Nonzero codes index R.array.mt_errors; a code at or beyond the array
						// length shows no message.
						String[] messages = activity.getResources().getStringArray(R.array.mt_errors);
						if (result.code < messages.length)
							activity.showToastTextAsync(messages[result.code]);
					}
				}
				break;
		}
	}

	public final void importInBackground(String[] files) {
		Runnable task = () -> importFiles(files);
		app.getExecutor().submit(task);
	}

	private void onStravaClick(View v) {
		showToastResIdAsync(R.string.only_donate2);
	}

	/**
	 * Saves the folder, then rebuilds shownTracks from all tracks, which discards any earlier
	 * filter or search, and reapplies the saved sort.
	 */
	private void onFolderSelected(String[] entradas, DialogInterface dialog, int which) {
		folderButton.setText(entradas[which]);
		folder = entradas[which];
		PreferenceProfiles.getProfileEditor(null).putString("def_folder", folder).apply();
		shownTracks = filterByFolder(tracks, folder);
		sortTracks(sortMode);
		((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Deletes the checked shown tracks except the one matching currentTrackId, which only triggers
	 * a toast. The database work runs on the executor, and removeTracks then updates the lists on
	 * the handler.
	 */
	public final void deleteTracks(boolean files) {
		showProgressDialog(getString(R.string.proceso_largo), null, false);
		ArrayList<Track> trks = new ArrayList<>();
		ArrayList<TrackItem> trksToDelete = new ArrayList<>();
		for (TrackItem rb : shownTracks) {
			if (rb.selected) {
				if (rb.track.dbId != currentTrackId) {
					trks.add(rb.track);
					trksToDelete.add(rb);
				}
				else {
					app.showResourceMessage(R.string.current_not, Toast.LENGTH_LONG);
				}
			}
		}
		Runnable task = () -> finishDeleteTracks(trks, files, trksToDelete);
		app.getExecutor().submit(task);
	}

	/**
	 * Runs on the executor. The list update is posted back to the handler so both ArrayLists are
	 * changed on the handler's thread.
	 */
	private void finishDeleteTracks(ArrayList<Track> trks, boolean files, ArrayList<TrackItem> trksToDelete) {
		TrackDatabase.getInstance().deleteTracks(trks, files);
		handler.post(() -> removeTracks(trksToDelete));
	}

	/**
	 * Skipped when the activity is finishing, because onDestroy has already cleared the lists.
	 */
	private void removeTracks(ArrayList<TrackItem> trksToDelete) {
		if (isFinishing())
			return;
		// removeAll on both lists keeps them consistent. The title switches to the no-tracks text
		// only when nothing is left.
		shownTracks.removeAll(trksToDelete);
		tracks.removeAll(trksToDelete);
		if (tracks.size() == 0)
			setTitle(R.string.no_tracks);
		((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
		dismissDialogSafely();
	}

	/**
	 * Case-insensitive by name, with tracks that have null names sorted before named ones.
	 */
	public static int compareByName(TrackItem a, TrackItem b) {
		if (a.track.name == null) {
			if (b.track.name == null) {
				return 0;
			}
			else {
				return -1;
			}
		}
		else if (b.track.name == null)
			return 1;
		else {
			return a.track.name.compareToIgnoreCase(b.track.name);
		}
	}

	/**
	 * Newest first: if b is later than a, the result is 1, so a sorts after b. Example: dates 10
	 * and 20 give order 20, 10.
	 */
	public static int compareByDate(TrackItem a, TrackItem b) {
		long date0 = a.track.getDate().getTime(), date1 = b.track.getDate().getTime();
		if (date1 > date0)
			return 1;
		else if (date1 == date0)
			return 0;
		else
			return -1;
	}

	/**
	 * Longest first: distances 3.0 and 7.5 give order 7.5, 3.0.
	 */
	public static int compareByLength(TrackItem a, TrackItem b) {
		if (b.track.totalDistance > a.track.totalDistance)
			return 1;
		else if (b.track.totalDistance < a.track.totalDistance)
			return -1;
		else
			return 0;
	}

	/**
	 * Nearest first. Items with infinite distance compare equal to each other and sort after every
	 * finite one.
	 */
	public static int compareByDistance(TrackItem a, TrackItem b) {
		if (a.distance > b.distance)
			return 1;
		else if (a.distance < b.distance)
			return -1;
		else
			return 0;
	}

	/**
	 * Alphabetical by type name. If a's type has no name, the pair counts as equal.
	 */
	public static int compareByType(TrackItem a, TrackItem b) {
		android.util.SparseArray<String> names = TrackTypeMap.getValueToName();
		String type0 = names.get(a.track.iconType), type1 = names.get(b.track.iconType);
		if (type0 != null)
			return type0.compareToIgnoreCase(type1);
		else
			return 0;
	}

	/**
	 * 0 name, 1 date, 2 type, 3 length, 4 distance, 5 reverse the current order; other values
	 * leave the order as it is. Collections.sort is stable, so ties keep their previous order.
	 */
	public final void sortTracks(int sort) {
		Comparator<TrackItem> comp = null;
		switch (sort) {
			case 0:
				comp = (a, b) -> compareByName(a, b);
				break;
			case 1:
				comp = (a, b) -> compareByDate(a, b);
				break;
			case 2:
				comp = (a, b) -> compareByType(a, b);
				break;
			case 3:
				comp = (a, b) -> compareByLength(a, b);
				break;
			case 4:
				comp = (a, b) -> compareByDistance(a, b);
				break;
		}
		if (comp != null)
			Collections.sort(shownTracks, comp);
		else if (sort == 5)
			Collections.reverse(shownTracks);
		// Code 5 is stored too, so later sortTracks(sortMode) calls, such as after a folder
		// change, reverse whatever order shownTracks has at that moment.
		sortMode = sort;
		PreferenceProfiles.getProfilePrefs(null).edit().putInt("_tkssortmode", sort).apply();
		((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * For each file: parse it, tag it with the current folder, save it, reload it from the
	 * database and send a what=1 status line. One what=2 message then delivers all successes, even
	 * when that list is empty.
	 */
	private void importFiles(String[] files) {
		List<TrackItem> newTracks = new ArrayList<>();

		for (String file : files) {
			// The format is the last three characters lowercased: "a.GPX" gives "gpx" and "b.kmz"
			// gives "kmz".
			Track track = TrackLoader.load(file, null, file.substring(file.length() - 3, file.length()).toLowerCase(),
					false);
			if (track != null) {
				track.label = folder;
			}
			Message msg = handler.obtainMessage(1);
			// saveNew returning -1 or less, or a failed reload, marks the file as failed; only
			// reloaded tracks go into newTracks.
			if (track != null && track.saveNew() > -1) {
				track = TrackDatabase.getInstance().loadTrack(track.dbId, true, false, false, false);
				if (track != null) {
					TrackItem trk = new TrackItem();
					// A start longitude of 999 or more is treated as an unknown start, leaving the
					// distance at infinity.
					if (track.startLongitude < 999)
						trk.distance = GeoMath.distance(latitude, longitude, track.startLatitude, track.startLongitude);
					else
						trk.distance = (Double.POSITIVE_INFINITY);
					trk.track = track;
					newTracks.add(trk);
					msg.obj = file + ": " + getString(R.string.msg_trck_ok);
				} else
					msg.obj = file + ": " + getString(R.string.msg_trck_ko);
			} else
				msg.obj = file + ": " + getString(R.string.msg_trck_ko);
			msg.sendToTarget();
		}

		if (files.length > 0) {
			Message msg = handler.obtainMessage(2);
			msg.obj = newTracks;
			msg.sendToTarget();
		}
	}

	/**
	 * Runs on the executor. The action is the position in entries_list_export_tracks22: 0 GPX, 1
	 * and 2 KML with different flags, 3 TrackFileWriter, 4 TCX, 5 written then converted to CSV.
	 * ok is overwritten by each export, so the final toast reflects the last track processed.
	 */
	private void performTrackAction(int action, ArrayList<Long> dbIdsb) {

		boolean ok = false;
		switch (action) {
			case 0:
				Track trackAction;
				for (final Long dbId : dbIdsb) {
					if ((trackAction = TrackDatabase.getInstance().loadTrack(dbId.longValue(), false, true, true, false)) != null) {
						ok = GpxExporter.exportGpx(app.settings.dirRoutes, trackAction);
					}
				}
				break;
			case 1:
				for (final Long dbId : dbIdsb) {
					Track trk = TrackDatabase.getInstance().loadTrack(dbId.longValue(), false, true, true, false);
					if (trk != null)

						ok = TrackExportWriter.exportTrackKml(app.settings.dirRoutes, trk, false, null, false, false, false);
				}
				break;
			case 2:
				for (final Long dbId : dbIdsb) {
					Track trk = TrackDatabase.getInstance().loadTrack(dbId.longValue(), false, true, true, false);
					if (trk != null)

						ok = TrackExportWriter.exportTrackKml(app.settings.dirRoutes, trk, true, null, true, false, true);
				}
				break;
			case 3:
				for (final Long dbId : dbIdsb) {

					Track trk = TrackDatabase.getInstance().loadTrack(dbId.longValue(), false, true, true, false);
					if (trk != null) {
						String exportDir = app.settings.dirRoutes;
						// When dirRoutes is not writable, the file is written under the app's
						// files directory plus STORAGE_SUBDIR, then moved into dirRoutes, and the
						// track's path is updated.
						boolean useTempFile = !StorageFiles.isWritableDir((new File(exportDir)));
						if (useTempFile) {
							exportDir = app.getFilesDir().getAbsolutePath() + AppPaths.STORAGE_SUBDIR;
						}
						ok = TrackFileWriter.writeTrack(exportDir, trk, null);
						if (useTempFile && ok) {
							File src = new File(trk.getFilePath());
							File target = new File(app.settings.dirRoutes, src.getName());
							ok = StorageFiles.moveFile(src, target);
							trk.setFilePath(target.getAbsolutePath());
						}
					}
				}
				break;
			case 4:
				for (final Long dbId : dbIdsb) {
					Track trk = TrackDatabase.getInstance().loadTrack(dbId.longValue(), false, true, true, false);
					if (trk != null)

						ok = TcxExporter.exportTcx(app.settings.dirRoutes, trk);
				}
				break;
			case 5:
				for (final Long dbId : dbIdsb) {

					Track trk = TrackDatabase.getInstance().loadTrack(dbId.longValue(), false, true, true, false);
					if (trk != null) {
						String exportDir = app.settings.dirRoutes;
						boolean useTempFile = !StorageFiles.isWritableDir((new File(exportDir)));
						if (useTempFile) {
							exportDir = app.getFilesDir().getAbsolutePath() + AppPaths.STORAGE_SUBDIR;
						}
						ok = TrackFileWriter.writeTrack(exportDir, trk, null);
						if (ok) {
							String file = trk.getFilePath();
							// The CSV path replaces the last three characters of the written path:
							// "/r/Walk.ext" becomes "/r/Walk.csv".
							String csvFilePath = file.substring(0, file.length() - 3) + "csv";
							GpsBabelConverter gt = new GpsBabelConverter();
							String arguments[] = new String[3];
							arguments[0] = "-b";
							arguments[1] = file;
							arguments[2] = csvFilePath;
							gt.convert(arguments);
							// The intermediate file is deleted after convert returns and the
							// track's path switches to the CSV; the conversion's outcome is not
							// checked.
							StorageFiles.deleteFile(new File(file));
							trk.setFilePath(csvFilePath);
							if (useTempFile) {
								File src = new File(csvFilePath);
								File target = new File(app.settings.dirRoutes, src.getName());
								ok = StorageFiles.moveFile(src, target);
								trk.setFilePath(target.getAbsolutePath());
							}
						}
					}
				}
				break;
		}
		// On SDK levels above 18 a formatted error naming the track type is shown; lower levels
		// get the plain error text.
		if (ok == true)
			app.showResourceMessage(R.string.file_create, Toast.LENGTH_LONG);
		else if (Build.VERSION.SDK_INT > 18)
			app.showMessage(getString(R.string.error_file_create4,
					new Object[] { getString(R.string.err_track), getString(R.string.err_tracks) }), Toast.LENGTH_LONG);
		else
			app.showResourceMessage(R.string.error_file_create, Toast.LENGTH_LONG);

	}

	/**
	 * Checks shownTracks only; a checked item hidden by a filter does not count.
	 */
	public final boolean hasSelection() {
		for (TrackItem trk : shownTracks) {
			if (trk.selected)
				return true;
		}
		return false;
	}

	/**
	 * Collects the checked shown ids in list order. With deleteOld, the sources leave tracks at
	 * once, but shownTracks keeps them until addTrack or a reload rebuilds it.
	 */
	public final void joinSelectedTracks(final boolean deleteOld) {
		showProgressDialog(getString(R.string.proceso_largo), null, false);
		ArrayList<Long> tracksToJoin = new ArrayList<>();
		for (TrackItem track : shownTracks) {
			if (track.selected) {
				tracksToJoin.add(Long.valueOf(track.track.dbId));
				if (deleteOld)
					tracks.remove(track);
			}
		}
		Runnable task = () -> mergeTracks(tracksToJoin, deleteOld);
		app.getExecutor().submit(task);
	}

	/**
	 * Needs at least two ids; the list is reversed before merging. On success the stats are
	 * recomputed and addTrack runs on the UI thread. Otherwise the progress dialog closes, and
	 * with deleteOld a reload restores the tracks list.
	 */
	private void mergeTracks(ArrayList<Long> tracksToJoin, boolean deleteOld) {
		if (tracksToJoin.size() > 1) {
			Collections.reverse(tracksToJoin);
			Track track = TrackDatabase.getInstance().mergeTracks(tracksToJoin, deleteOld);
			if (track != null) {
				track.recomputeStats(false, false);
				runOnUiThread(() -> addTrack(track));
				return;
			}
		}
		runOnUiThread(() -> {
			dismissDialogSafely();
			if (deleteOld)
				reloadTracks();
		});
	}

	/**
	 * Clearing loaded first blocks actions while the executor reloads. The old adapter stays in
	 * place until onTracksLoaded swaps it.
	 */
	public final void reloadTracks() {
		loaded = false;
		Runnable task = () -> loadTracks();
		app.getExecutor().submit(task);
	}

	/**
	 * Runs on the executor. It polls every 100 ms while the app state is INICIANDO and stops if
	 * the activity is finishing. The database order is reversed before the result is posted to the
	 * handler.
	 */
	private void loadTracks() {
		final List<Track> temp = new ArrayList<>();
		List<TrackItem> theTracks = new ArrayList<TrackItem>();
		while (!isFinishing() && app.getState() == Aplicacion.InitState.INICIANDO) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
		if (isFinishing())
			return;
		temp.addAll(TrackDatabase.getInstance().loadAllTracks(true, false, false));
		for (Track track : temp) {
			TrackItem rb = new TrackItem();
			rb.track = track;
			if (track.startLongitude < 999)
				rb.distance = GeoMath.distance(latitude, longitude, track.startLatitude, track.startLongitude);
			else
				rb.distance = (Double.POSITIVE_INFINITY);
			theTracks.add(rb);
		}
		Collections.reverse(theTracks);
		if (isFinishing())
			return;
		handler.post(() -> onTracksLoaded(theTracks));
	}

	/**
	 * Inserts the merged track, then rebuilds shownTracks from tracks by folder and resorts, so
	 * the new track shows only if its label matches the current folder.
	 */
	private void addTrack(Track track) {
		if (isFinishing())
			return;
		TrackItem rb = new TrackItem();
		rb.track = track;
		if (track.startLongitude < 999)
			rb.distance = GeoMath.distance(latitude, longitude, track.startLatitude, track.startLongitude);
		else
			rb.distance = (Double.POSITIVE_INFINITY);
		tracks.add(0, rb);
		shownTracks.add(0, rb);
		shownTracks = filterByFolder(tracks, folder);
		sortTracks(sortMode);
		((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
		dismissDialogSafely();
	}

	/**
	 * Takes ownership of the loaded list, applies the folder, attaches a fresh adapter, swaps the
	 * progress view for the list with fades, and applies the saved sort.
	 */
	private void onTracksLoaded(List<TrackItem> result) {
		if (isFinishing())
			return;
		tracks = (ArrayList<TrackItem>) result;
		loaded = true;
		if (tracks.size() == 0)
			setTitle(R.string.no_tracks);
		shownTracks = filterByFolder(tracks, folder);
		listView.setAdapter(new TrackAdapter());
		progressView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		progressView.setVisibility(View.GONE);
		listView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		listView.setVisibility(View.VISIBLE);
		sortTracks(sortMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before loading every item is consumed without action; afterwards the result is
		// onMenuAction's return value.
		return !loaded || onMenuAction(item.getItemId());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The altIcons setting picks between the two menu resources; both must define the
		// menu_sel_all, menu_unsel_all and menu_invert ids used in onMenuAction.
		getMenuInflater().inflate(Aplicacion.instance.settings.altIcons ? R.menu.selection_wpt : R.menu.selection_wpt_l, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

		if (requestCode == 2) {
			if (loaded) {
				reloadTracks();
				((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
			return;
		}
		else if (requestCode == 3) {
			if (resultCode != Activity.RESULT_OK)
				return;
			// The chooser returns a list of LocalFile under "results"; their absolute paths are
			// handed to the background import.
			List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
			String[] myStrings = new String[files.size()];
			for (int i = 0; i < myStrings.length; i++)
				myStrings[i] = files.get(i).getAbsolutePath();
			if (myStrings.length > 0) {
				showToastResIdAsync(R.string.proceso_largo);
				importInBackground(myStrings);
			}
			return;

		}
		else if (requestCode == 4) {
			if (loaded) {
				reloadTracks();
				((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
			return;

		}
		else if (requestCode == 6) {
			// Result codes 575 and 686 with a non-empty "ruta", or 636 with a non-empty "wpts",
			// are forwarded unchanged and this activity finishes.
			if (resultCode == 575 || resultCode == 686) {
				if (data == null)
					return;
				long values[] = data.getLongArrayExtra("ruta");
				if (values != null && values.length > 0) {
					setResult(resultCode, data);
					finish();
				}
				return;

			}
			else if (resultCode == 636) {
				if (data == null)
					return;
				long wpts[] = data.getLongArrayExtra("wpts");
				if (wpts != null && wpts.length > 0) {
					setResult(resultCode, data);
					finish();
				}
				return;

			}
			else if (resultCode == 666) {
				// Result 666 with "refresh" reloads everything; without it, selectedItem is
				// removed from both lists.
				if (data != null && data.getBooleanExtra("refresh", false)) {
					if (loaded) {
						reloadTracks();
						((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
					}
					return;
				}
				if (selectedItem != null) {
					tracks.remove(selectedItem);
					shownTracks.remove(selectedItem);
					((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
					if (tracks.size() == 0)
						setTitle(R.string.no_tracks);
					selectedItem = null;
				}
				return;
			}
			else if (resultCode == 222) {
				if (loaded) {
					reloadTracks();
					((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
				}
				return;

			}
			else if (data == null || selectedItem == null || listView.getAdapter() == null)
				return;
			if (data.getBooleanExtra("refresh", false)) {
				if (loaded) {
					reloadTracks();
					((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
				}
				return;
			}
			// Any other result copies the edited fields back into the in-memory Track, then
			// refilters by folder and resorts, so a track moved to another folder disappears from
			// view.
			selectedItem.track.name = data.getStringExtra("nombre");
			selectedItem.track.description = data.getStringExtra("descripcion");
			selectedItem.track.city = data.getStringExtra("ciudad");
			selectedItem.track.serverId = data.getLongExtra("idServer", -1L);
			selectedItem.track.userName = data.getStringExtra("user");
			selectedItem.track.lastSaveTime = data.getLongExtra("userid", -1L);
			selectedItem.track.label = data.getStringExtra("folder");
			selectedItem.track.difficulty = (data.getIntExtra("dificultad", 0));
			selectedItem.track.iconType = (data.getIntExtra("tipo", 0));
			selectedItem.track.setMapSource((ActivityModes) data.getSerializableExtra("ibpdata"));
			shownTracks = filterByFolder(tracks, folder);
			sortTracks(sortMode);
			((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
			return;
		}
		else if (requestCode == 5) {
			if (!loaded)
				return;
			// Result 1 forwards the data URI with result 999. Result 2 imports the file at the
			// URI's path if it exists on disk.
			if (resultCode == 1) {
				Intent locationIntent = new Intent();
				locationIntent.setData(data.getData());
				setResult(999, locationIntent);
				finish();
				return;
			}
			else if (resultCode == 2) {
				if (data != null && data.getData() != null) {
					String file = data.getData().getPath();
					if (new File(file).exists()) {
						showToastResIdAsync(R.string.proceso_largo);
						importInBackground(new String[] { file });
					}
				}
				return;
			}
			return;
		}
	}

	@Override
	public void onPause() {
		// The popup is dismissed so it does not outlive the paused window.
		dismissContextMenu();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Both lists are emptied. Background callbacks check isFinishing before touching them.
		if (tracks != null)
			tracks.clear();
		if (shownTracks != null)
			shownTracks.clear();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Search intents narrow the current shownTracks by the query, name first and then
		// description.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			filterBySearch(query);
			((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Builds a guided tour over the bottom-bar buttons, then the three selection menu items, the
	 * folder button and the new-folder button, in that order, each step with next and exit labels.
	 */
	public final void showHelpShowcase() {
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(100);
		config.setMaskColor(Color.argb(200, 20, 20, 20));
		config.setContentTextColor(getResources().getColor(R.color.gray_r));
		config.setDismissTextColor(Color.WHITE);

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
		sequence.setConfig(config);

		final String dismiss = getString(R.string.exit2);
		final String next = getString(R.string.next);
		final String mainTitle = getString(R.string.title_button_wpt);

		sequence.addSequenceItem(findViewById(R.id.bt_ver_mapa), mainTitle, getString(R.string.h_load_tracks1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_exportar), mainTitle, getString(R.string.h_export_tracks1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_eliminar), mainTitle, getString(R.string.h_delete_wpts1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_unir), mainTitle, getString(R.string.h_join_tracks1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_stats), mainTitle, getString(R.string.h_acum_stats1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_import), mainTitle, getString(R.string.h_wpt_import_tk1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_midata33), mainTitle, getString(R.string.h_user_tracks1), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.bt_misc), mainTitle,
				getString(R.string.h_misc_wpts) + ":\n" + getString(R.string.h_search_tracks) + "\n"
						+ getString(R.string.h_sort_tracks) + "\n" + getString(R.string.h_filter_tracks),
				next, dismiss);

		final String upperMainTitle = getString(R.string.title_upper_wpt);

		sequence.addSequenceItem(findViewById(R.id.menu_sel_all), upperMainTitle, getString(R.string.h_check_all), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.menu_unsel_all), upperMainTitle, getString(R.string.h_uncheck_all), next,
				dismiss);
		sequence.addSequenceItem(findViewById(R.id.menu_invert), upperMainTitle, getString(R.string.h_invert_sel), next, dismiss);
		sequence.addSequenceItem(folderButton, getString(R.string.h_select_folder), next, dismiss);
		sequence.addSequenceItem(findViewById(R.id.new_folder), getString(R.string.h_new_folder), next, dismiss);
		sequence.start();
	}

}
