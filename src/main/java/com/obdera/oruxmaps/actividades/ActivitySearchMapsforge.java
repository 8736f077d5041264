/*
 * Searches a Mapsforge map file for points of interest and lets the user turn one result, or the
 * whole list, into a result for the calling screen. onCreate reads the centre point, map file and
 * bounding box from the starting intent, then opens ActivityMapsforgeTree to pick categories and a
 * search text. onActivityResult starts GeocodingTask, which reads matching items off the UI
 * thread, removes duplicates, adds distance and elevation, and sorts by distance. onPostExecute
 * then fills the shared results list that ResultAdapter shows. Tapping a row opens a menu whose
 * choice sets the activity result, and the toolbar action exports every row as overlay data.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.BoundingBox;
import unnamed.BackgroundTask;
import unnamed.CoordinateFormatter;
import unnamed.DialogHelper;
import unnamed.GeoMath;
import unnamed.MapDataManager;
import unnamed.PoiTag;
import unnamed.TileSourceFactory;
import unnamed.TimeFormat;
import unnamed.Toast2;
import unnamed.Waypoint3;

public class ActivitySearchMapsforge extends MiSherlockFragmentActivity
		implements AdapterView.OnItemClickListener {
	/**
	 * Serializable snapshot of one result, built by the overlay export and handed to the
	 * application under "pois_data".
	 */
	static public class PoiData implements Serializable {
		public String name, info;
		public double lat, lon;
		public float elevation;
	}

	/**
	 * Null until a search returns at least one item; the adapter, item clicks and the overlay
	 * export all treat null as an empty list.
	 */
	private List<SearchResult> results;
	private ListView listView;
	private double centerLat;
	private double centerLon;
	public double minLat, maxLat, minLon, maxLon;
	private String mapsforgeFile, searchText;
	/**
	 * Set by onItemClick before the menu opens, so onPoiChosen acts on the row that was tapped.
	 */
	private SearchResult selected;

	protected static class SearchResult {
		TileSourceFactory.MapItem place;
		double distance;
		float elevation;
	}

	/**
	 * Cancels the search with interruption allowed and closes the screen, so onPostExecute's
	 * isFinishing check stops it from touching the views afterwards.
	 */
	private void cancelTask(GeocodingTask task, DialogInterface dialog){
		task.cancel(true);
		finish();
	}

	/**
	 * item is the index in the menu built by showPoiMenu: 0 saves a waypoint, 1 returns
	 * coordinates to show, 2 returns coordinates with directto set; each path sets RESULT_CANCELED
	 * with the extras attached.
	 */
	private void onPoiChosen(DialogInterface d, int item) {
		if (selected != null) {
			Intent intent = new Intent();
			switch (item) {
			case 0: // create waypoint and return id
				// The constructor receives longitude before latitude; the description is the
				// item's text with its lines rebuilt by buildDescription.
				final Waypoint3 uw = new Waypoint3(null, 0, 0,
					selected.place.getLongitude(), selected.place.getLatitude(), selected.elevation, new Date(), 1,
					selected.place.getLabel(),
					buildDescription(selected.place));
				final Intent intento = intent;
				BackgroundTask mt = new BackgroundTask(){
				    public void run(){
						// already off the UI thread: saved here, so that its id is known below
						unnamed.TrackDatabase.getInstance().savePoi(uw);
						// The progress dialog shown before submit is dismissed here, once the save
						// has finished.
						dismissDialogSafely();
						runOnUiThread(()->finishWithWaypoint(intento, uw));
					}
					private void finishWithWaypoint(Intent intent, Waypoint3 uw){
						intent.putExtra("wpt_id", uw.dbId);
				        setResult(RESULT_CANCELED, intent);
						finish();
					}
				};
				// Non-cancelable progress dialog, so the user cannot leave while the waypoint is
				// being written.
				showProgressDialog(getString(R.string.proceso_largo), null, false);
				app.getExecutor().submit(mt);
				break;
			// show on map, return coordinates
			case 1:
				intent.putExtra("lon", selected.place.getLongitude());
				intent.putExtra("lat", selected.place.getLatitude());
				intent.putExtra("directto", false);
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			case 2: // direct to poi
				intent.putExtra("lon", selected.place.getLongitude());
				intent.putExtra("lat", selected.place.getLatitude());
				intent.putExtra("directto", true);
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			}
		}

	}
	
	/**
	 * Splits the item's text on carriage returns and ends each piece with a newline, so "a\rb"
	 * becomes "a\nb\n"; a null item gives an empty string.
	 */
	private String buildDescription(TileSourceFactory.MapItem poi){
		if (poi == null)
			return "";
        StringBuilder tags = new StringBuilder();
        for (String s : poi.toString().split("\r")) {
			tags.append(s).append("\n");
		}
        return tags.toString();
	}

	private void showPoiMenu(int pos) {
		// onItemClick always passes 0, so this test passes for every tapped row.
		if (pos == 0) {
			String[] menu;
			menu = new String[3];
			menu[0] = getString(R.string.crea_wpt);
			menu[1] = getString(R.string.showmap);
			menu[2] = getString(R.string.directto);

			new DialogHelper().createItemsDialog(this, (d,item)->onPoiChosen(d,item), menu).show();
		}
	}

	/**
	 * Any result is handled here without checking requestCode. A cancelled picker, or one that
	 * returns neither categories nor text, closes the screen. Cats must be non-null, and then
	 * either a category or a search text is enough to search.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			int[] cat = data.getIntArrayExtra("cats");
			searchText = data.getStringExtra("cadena");
			if (cat != null && (cat.length > 0 || searchText != null)) {
				int max = data.getIntExtra("max", 9999);
				boolean ignore = data.getBooleanExtra("ignore", false);

				GeocodingTask task = new GeocodingTask(this, cat, 
						 mapsforgeFile, searchText, max, centerLat, centerLon);
				showProgressDialog(getString(R.string.proceso_largo), d-> cancelTask(task,d), false);
				BoundingBox bb;
				// With "ignore" set, the search covers the whole globe; otherwise it uses the box
				// taken from the starting intent.
				if (ignore)	bb = new BoundingBox(-90, -180, 90, 180);
				else bb = new BoundingBox(minLat, minLon, maxLat, maxLon);
				task.execute(bb);
			} else
				finish();			
		} else
			finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the activity's views use it.
		setTheme(Aplicacion.instance.settings.activityTheme );
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		centerLat = CoordinateFormatter.clampLatitude(intent.getDoubleExtra("lat", 0));
		centerLon = CoordinateFormatter.normalizeLongitude(intent.getDoubleExtra("lon", 0));
		mapsforgeFile = intent.getStringExtra("mapsforge_file");
		// Bounding box
		maxLat = CoordinateFormatter.clampLatitude(intent.getDoubleExtra("maxlat", 0));
		maxLon = CoordinateFormatter.normalizeLongitude(intent.getDoubleExtra("maxlon", 0));
		minLat = CoordinateFormatter.clampLatitude(intent.getDoubleExtra("minlat", 0));
		minLon = CoordinateFormatter.normalizeLongitude(intent.getDoubleExtra("minlon", 0));
		// The box corners are put in order so min is never above max, e.g. minlat 10 and maxlat 5
		// become 5 and 10.
		if (maxLat < minLat) {
			double temp = maxLat;
			maxLat = minLat;
			minLat = temp;
		}

		if (maxLon < minLon) {
			double temp = maxLon;
			maxLon = minLon;
			minLon = temp;
		}

		setTitle(getString(R.string.geocoding));

		listView = new ListView(this);
		setContentView(listView);
		ResultAdapter ra = new ResultAdapter();
		listView.setAdapter(ra);
		listView.setOnItemClickListener(this);

		Intent intenta = new Intent(this, ActivityMapsforgeTree.class);
		intenta.putExtra("bb", new double[] { minLat, maxLat, minLon, maxLon });
		intenta.putExtra("mapsforge_file", mapsforgeFile);
		intenta.putExtra("bitmap", intent.getByteArrayExtra("bitmap"));
		// The search only starts when this picker returns, through onActivityResult.
		startActivityForResult(intenta, 55);
	}


	private static class GeocodingTask extends AsyncTask<BoundingBox, Void, List<SearchResult>> {

		/**
		 * Weak reference to the hosting activity, so the task does not keep it alive.
		 */
		private final WeakReference<ActivitySearchMapsforge> activityRef;
		private final int[] categories;
		/**
		 * query holds the map file path and text holds the raw search string, which may be null.
		 */
		private final String query, text;
		private final int maxResults;
		private final double originLat, originLon;

		public GeocodingTask(ActivitySearchMapsforge activity, int[] cat, String file, 
							 String term, int max, double lat, double lon) {
			activityRef = new WeakReference<>(activity);
			categories = cat;
			query = file;
			text = term;
			maxResults = max;
			originLat = lat;
			originLon = lon;
		}

		@Override
		protected List<SearchResult> doInBackground(BoundingBox... p) {
			TileSourceFactory.TileSource tileSource = null;
			List<SearchResult> searchResults = null;
			try {
			// Opened inside the try so the finally block can close it on every path, including a
			// failure part-way.
			tileSource = TileSourceFactory.Opener.open(query,true);
			TileSourceFactory.DefaultDispatcher pd = new TileSourceFactory.DefaultDispatcher(tileSource);
			TileSourceFactory.ReaderAdapter mdf = tileSource.createReader();
			boolean poiCategories = false;
			// Each category whose tile read is non-null is dispatched; if none is, loadTiles gets
			// a null dispatcher and filters only by name.
			for (int c : categories)
				if (mdf.readTile(c) != null) {
					pd.dispatch(mdf.readTile(c));
					poiCategories = true;
				}
			ArrayList<PoiTag> poiTags = new ArrayList<>();
			if (text != null) {
				// Each non-blank word becomes a name tag prefixed with "%"; "cafe, bar" splits
				// into "cafe", "" and "bar", giving two tags.
				for (String f : text.split("[ ,;]"))
					if (f.trim().length() > 0)
						poiTags.add(new PoiTag("name", "%" + f.trim()));
			}
			Collection<TileSourceFactory.MapItem> mp = tileSource.loadTiles(p[0], 
					poiCategories ? pd : null, poiTags, 
					new unnamed.SearchOptions(p[0].getCenterPoint().latitude, p[0].getCenterPoint().longitude),
					maxResults, true, false);

			// searchResults is assigned only from here on, so a failure before this line returns
			// null, which onPostExecute treats like an empty result.
			searchResults = new ArrayList<>(mp.size());
			MapDataManager ml = MapDataManager.getInstance();
			String lang = Locale.getDefault().getLanguage();
			for (TileSourceFactory.MapItem pair : mp) {
				if (pair == null)
					continue;
				// skip items equal to one that comes earlier in the collection
				boolean duplicate = false;
				// The inner scan stops at the current item by identity, so only items that come
				// earlier are compared. For [A, B, A2] with A2 equal to A, both A and B are kept
				// and A2 is dropped. The cost grows with the square of the result count.
				for (TileSourceFactory.MapItem pairi : mp) {
					if (pairi == pair)
						break;
					if (pairi != null && pair.equals(pairi)) {
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					continue;
				SearchResult sr = new SearchResult();
				// If the distance throws, it stays 0 and the item sorts to the top.
				try {
					sr.distance = GeoMath.distance(originLat, originLon,
							pair.getLatitude(), pair.getLongitude());
				} catch (Exception e) {
				}
				try {
					// The elevation field is filled from elevationAt. getView scales it by
					// altitudeFactor, and the overlay export copies it into PoiData.elevation.
					sr.elevation = ml.elevationAt(pair.getLatitude(),
							pair.getLongitude());
				} catch (Exception e) {
				}
				sr.place = pair;
				searchResults.add(sr);
			}

			Collections.sort(searchResults,
					(d1,d2)->compareByDistance(d1,d2)
					);
			} catch (Throwable t) {
				// whatever was collected so far is returned
			} finally{ 
				if (tileSource != null)
					tileSource.close();
			}

			return searchResults;
		}

		@Override
		protected void onPostExecute(List<SearchResult> result) {
			// The activity may have been collected or closed while the task ran; in that case
			// nothing is shown.
			ActivitySearchMapsforge activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			activity.dismissDialogSafely();

			// With nothing found, the category picker opens again with the same file, text and
			// box, so the user can retry without leaving.
			if (result == null || result.size() == 0) {
				Intent intent = new Intent(activity, ActivityMapsforgeTree.class);
				intent.putExtra("mapsforge_file", query);
				intent.putExtra("texto", text);
				intent.putExtra("bb", new double[] { activity.minLat, activity.maxLat,
						activity.minLon, activity.maxLon });
				intent.putExtra("bitmap", activity.getIntent().getByteArrayExtra("bitmap"));
				activity.startActivityForResult(intent, 55);
				Toast2.makeText(activity, R.string.noaddress, Toast.LENGTH_LONG).show();
			} else {
				activity.results = result;
				activity.setActionBarTitle(activity.getString(R.string.found, result.size()));
				// The adapter reads the activity's results field directly, so assigning it and
				// then notifying is enough to redraw the list.
				ResultAdapter ra = (ResultAdapter)activity.listView.getAdapter();

				ra.notifyDataSetChanged();
			}

		}
		private static int compareByDistance(SearchResult s1, SearchResult s2) {
			// Distances are compared exactly, so the ordering stays consistent for sorting.
			return Double.compare(s1.distance, s2.distance);
		}
	}

	private class ResultAdapter extends BaseAdapter {

		/**
		 * Shows elevation with up to two decimals, e.g. 12.345 becomes "12.35".
		 */
		private final DecimalFormat distanceFormat = new DecimalFormat("#.##");

		@Override
		public int getCount() {
			if (results!=null)
				return results.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a SearchResult; nothing here reads this value.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled rows are reused and only inflated when none is supplied.
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.addresslist2, null);
			SearchResult sr = results.get(position);
			TextView nameText = (TextView) v.findViewById(R.id.Tv_nombre);
			TextView distanceText = (TextView) v.findViewById(R.id.Tv_dist);
			TextView descriptionText = (TextView) v.findViewById(R.id.Tv_bund);
			TextView coordsText = (TextView) v.findViewById(R.id.Tv_latlon);

			String name = sr.place.getLocalizedName(Locale.getDefault().getLanguage());
			if (name != null)
				nameText.setText(name);
			else
				nameText.setText("");
			distanceText.setText(TimeFormat.formatDistance(sr.distance));
			descriptionText.setText(buildDescription(sr.place));
			int pAll = app.settings.coordFormat;
			// Locale.US keeps the separators of the combined line fixed. If formatting throws, the
			// coordinates view keeps whatever text it already had.
			try {
					coordsText.setText(String.format(
									Locale.US,
									"%s %s %s %s",
									CoordinateFormatter.formatLatitudeFine(sr.place.getLatitude(), pAll),
									CoordinateFormatter.formatLongitudeFine(sr.place.getLongitude(), pAll),
									distanceFormat.format(sr.elevation
											* app.settings.altitudeFactor),
									app.settings.altitudeUnitLabel));
			} catch (Exception e) {
			}
			return v;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Aplicacion.instance.settings.altIcons)
			menu.add(0, 300, 0, R.string.as_overlay).setIcon(R.drawable.botones_capa_totalx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			menu.add(0, 300, 0, R.string.as_overlay).setIcon(R.drawable.botones_capa_total).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
		// The size check ignores clicks on a position not in the current list.
		if (results != null && results.size() > pos) {
			selected = results.get(pos);
			showPoiMenu(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 300) {
			// add all list as overlay
			// limit result to 10000
			if (results != null && results.size() > 0) {
				Intent intent = new Intent();
				// Export is capped at 10000 items. With 12000 results, len is 10000, and after the
				// 10000th copy i becomes 10000, so the toast shows and the loop stops. With
				// exactly 10000 results the toast also shows after the last one.
				int len = Math.min(10000, results.size());
				int i = 0;
				PoiData array[] = new PoiData[len];
				for (SearchResult sr : results) {
					PoiData pd = new PoiData();
					pd.elevation = sr.elevation;
					pd.name = sr.place.toString();
					pd.info = sr.place.getLabel();
					if (pd.info == null)
						pd.info = "";
					pd.lat = sr.place.getLatitude();
					pd.lon = sr.place.getLongitude();
					array[i]=pd;
					i++;
					if (i > 9999) {
						showToastResIdAsync(R.string.limit_10000);
						break;
					}
				}
				// The array travels through the application object, not the intent; the intent
				// carries only the count under "overlay".
				app.putExtra("pois_data", array);
				intent.putExtra("overlay", len);
				setResult(RESULT_CANCELED, intent);
			}
			finish();
			return true;
		}
		// Any other menu item closes the screen with no data before passing the item to the
		// superclass.
		setResult(RESULT_CANCELED);
		finish();
		return super.onOptionsItemSelected(item);
	}
}
