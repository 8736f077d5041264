/*
 * Shows waypoints around a centre point, in one of two modes held in listMode, which also serves
 * as the loader id. Mode 0 loads database points inside a box built by getBoundsBundle, and mode 1
 * loads the current route's waypoints. Radius, mode and icon style come from profile preferences
 * in onCreate, and onActivityCreated attaches the adapter and starts the loader. While the
 * fragment is resumed, location events move the centre, and ListRefreshHandler restarts the loader
 * only once events have stopped for 3 seconds. Toolbar items either forward navigation to a
 * listener or open dialogs that change the mode or the radius.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaypointListFragment
  extends BaseFragment
  implements ActionMenuHelper, LoaderManager.LoaderCallbacks<List<? extends unnamed.Waypoint3>>
{

  /**
   * Time in milliseconds of the latest location event; it starts at 0, so a refresh requested
   * before any event runs at once.
   */
  public long lastUpdate;
  /**
   * Centre of the search box and reference point for the distances shown in each row; it is set
   * from the "pos" argument and then by location events.
   */
  public double centerLat;
  public boolean transparentBar;
  public unnamed.WaypointListFragment.WaypointAdapter adapter;
  public double centerLon;
  /**
   * Receives the left and right navigation requests; it may be null, and those menu items then do
   * nothing.
   */
  public ActionMenuHelper.NavigationListener listener;
  public int label;

  /**
   * Choice 0 shows the waypoint on the map and choice 1 navigates to it; any other choice returns
   * without sending an intent.
   */
  private void onWaypointActionSelected(Waypoint3 wpt, DialogInterface dialog, int which) {
    Intent i;
    switch (which) {
      case 0:
        i = new Intent("com.oruxmaps.VIEW_MAP_WPT");
        break;
      case 1:
        i = new Intent("com.oruxmaps.NAV_TO_WPT");
        break;
      default:
        return;
    }

    i.putExtra("poiid", wpt.dbId);
    i.putExtra("poiidtrack", wpt.trackId);

    // The fragment may already be detached by the time the dialog is answered.
    if (getActivity() != null) {
      getActivity().startActivity(i);
    }
  }

  /**
   * The old loader is destroyed first because its id is the old mode, so it would otherwise stay
   * registered next to the new one. The reload goes through the handler, so it obeys the same 3
   * second quiet period as location updates.
   */
  private void onModeSelected(DialogInterface dialog, int which) {
    getLoaderManager().destroyLoader(listMode);
    listMode = which;
    SharedPreferences.Editor sp = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
    sp.putInt("wpt_list_mode", which);
    sp.apply();
    handler.sendEmptyMessage(0);
  }

  /**
   * Shows the stored radius in metres converted to display units and truncated to an integer; with
   * a factor of 0.001 the default 100000 shows as 100.
   */
  private void fillRadiusField(LayoutDialogFragment dialog, View view) {
    EditText et = (EditText) dialog.getContentViewById(R.id.et);
    et.setText(String.valueOf((int) (radius * Aplicacion.instance.settings.distanceFactor)));
  }

  /**
   * Converts the typed value back to metres, updates the degree radius, saves it as a float and
   * reloads with a box of the new size.
   */
  private void onRadiusConfirmed(LayoutDialogFragment dialog) {
    EditText rad = (EditText) dialog.getContentViewById(R.id.et);
    try {
      double r = Double.parseDouble(rad.getText().toString());
      radius = r / Aplicacion.instance.settings.distanceFactor;
      // Metres times 180/π divided by the Earth radius of 6371000 m gives degrees of latitude, so
      // 100000 m is about 0.899°.
      radiusDegrees = radius * 57.29577951308232 / 6371000;
      SharedPreferences.Editor sp = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
      sp.putFloat("wpt_rad", (float) radius);
      sp.apply();
      getLoaderManager().restartLoader(listMode, getBoundsBundle(), this);
    } catch (Exception ex) {
      // invalid number: the current radius is kept
    }
  }

  /**
   * The ids match those added in onCreateOptionsMenu; 10000 and 10300 pass true and false to the
   * listener together with this page's label.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 10000:
        if (listener != null) {
          listener.onNavigate(label, true);
        }
        return true;
      case 10100:
        showModeDialog();
        return true;
      case 10200:
        showRadiusDialog();
        return true;
      case 10300:
        if (listener != null) {
          listener.onNavigate(label, false);
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public final void showRadiusDialog() {
    LayoutDialogFragment dialog = LayoutDialogFragment.newInstanceWithTitle(
      getString(R.string.radius),
      R.layout.et_distance,
      true,
      true,
      true);
    dialog.setOkListener(
      () -> onRadiusConfirmed(dialog));

    dialog.setContentInflatedListener(
      view -> fillRadiusField(dialog, view)
    );
    dialog.requestWithFlag(getActivity().getSupportFragmentManager().beginTransaction(), "creator", true);
  }

  /**
   * id is listMode. The bounds loader gets the box as it was built, and getBoundsBundle puts no
   * "tipo" key, so type is -1. The route loader gets the box centre, which equals centerLat and
   * centerLon because the box is symmetric. Any other id yields null.
   */
  @Override
  public Loader<List<? extends Waypoint3>> onCreateLoader(int id, Bundle args) {
    if (id == 0) {
      return new BoundsWaypointLoader(getActivity(),
        args.getDouble("minY", 0),
        args.getDouble("maxY", 0),
        args.getDouble("minX", 0),
        args.getDouble("maxX", 0),
        args.getInt("tipo", -1));
    } else if (id == 1) {
      return new NearbyWaypointLoader(getActivity(),
        (args.getDouble("minY", 0) + args.getDouble("maxY", 0)) / 2,
        (args.getDouble("minX", 0) + args.getDouble("maxX", 0)) / 2);
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<List<? extends Waypoint3>> loader, List<? extends Waypoint3> list) {
    // Larger results are cut to their first 1000 entries, and a toast tells the user the list was
    // trimmed.
    if (list.size() > 1000) {
      list = list.subList(0, 1000);
      Toast2.makeText(getActivity(), R.string.trimmed, Toast.LENGTH_SHORT).show();
    }
    adapter.replaceItems(list);
  }

  @Override
  public void onLoaderReset(Loader<List<? extends Waypoint3>> loader) {
    // Empties the list so that no rows from the discarded loader remain.
    adapter.replaceItems(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.list_fragment2, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.setHasOptionsMenu(true);
    // The adapter must exist before initLoader, which can deliver a cached result straight into
    // onLoadFinished.
    setListAdapter(this.adapter = new WaypointAdapter(this.getActivity()));
    getLoaderManager().initLoader(listMode, getBoundsBundle(), this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Each of the four icons uses its "x" variant when the bar is transparent or alternative icons
    // are enabled.
    menu.add(0, 10000, 10000, null).setIcon(!transparentBar && !Aplicacion.instance.settings.altIcons ? R.drawable.botones_navigate_left : R.drawable.botones_navigate_leftx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(0, 10100, 10100, null).setIcon(!transparentBar && !Aplicacion.instance.settings.altIcons ? R.drawable.botones_gearwheels : R.drawable.botones_gearwheelsx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(0, 10200, 10200, null).setIcon(!transparentBar && !Aplicacion.instance.settings.altIcons ? R.drawable.botones_shape_circle : R.drawable.botones_shape_circlex).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(0, 10300, 10300, null).setIcon(!transparentBar && !Aplicacion.instance.settings.altIcons ? R.drawable.botones_navigate_right : R.drawable.botones_navigate_rightx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Radius in metres, 100 km by default; it is declared before radiusDegrees because that field's
   * initializer reads it, and loadPrefs overwrites both.
   */
  public double radius = (double) 100000;

  // radius expressed as degrees of latitude
  public double radiusDegrees = 57.29577951308232 * radius / 6371000;

  /**
   * Message 0 is the only message used, and it means "reload when quiet".
   */
  public final Handler handler = new ListRefreshHandler(this);

  public int listMode;

  /**
   * Holds the fragment weakly, so delayed messages queued on it do not keep a destroyed fragment
   * reachable.
   */
  public static class ListRefreshHandler extends Handler {

    public final WeakReference<WaypointListFragment> owner;

    public ListRefreshHandler(WaypointListFragment owner) {
      this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      WaypointListFragment o = owner.get();
      // The loader manager is used only while the fragment is attached. For example, an event at
      // t=0 schedules a check at 4000 ms; if another event arrives at 2500 ms, the check at 4000
      // ms sees only 1500 ms of quiet. It then re-posts for 1500 ms and reloads at 5500 ms.
      if (o != null && o.isAdded()) {
        long curTime = System.currentTimeMillis();
        if (curTime - o.lastUpdate >= 3000) {
          o.getLoaderManager().restartLoader(o.listMode, o.getBoundsBundle(), o);
        } else {
          sendEmptyMessageDelayed(0, 3000 - curTime + o.lastUpdate);
        }
      }
    }
  }

  public final LocationListener2 locationListener = new LocationListener2() {
    @Override
    public void onEvent(LocationEvent e) {
      lastUpdate = System.currentTimeMillis();
      centerLat = e.latitude;
      centerLon = e.longitude;
      // Keeps at most one pending refresh message, however often locations arrive.
      if (!handler.hasMessages(0)) {
        handler.sendEmptyMessageDelayed(0, 4000);
      }
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so location events are handled only while the
    // fragment is resumed.
    Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, locationListener);
  }

  /**
   * The latitude half-width is fixed at radiusDegrees, but the longitude half-width grows as
   * 1/cos(latitude) because meridians converge. At 60° the cosine is 0.5, so 100 km spans about
   * 1.8° of longitude against 0.9° of latitude. Near the poles the width becomes very large. Y
   * keys hold latitudes and X keys hold longitudes.
   */
  public final Bundle getBoundsBundle() {
    Bundle bundle = new Bundle();
    // longitude half-width in degrees for the radius at the current latitude
    final double rLonDegrees = Math.abs(57.29577951308232 * radius / (6371000 * Math.cos(Math.toRadians(centerLat))));
    bundle.putDouble("minY", centerLat - radiusDegrees);
    bundle.putDouble("maxY", centerLat + radiusDegrees);
    bundle.putDouble("minX", centerLon - rLonDegrees);
    bundle.putDouble("maxX", centerLon + rLonDegrees);
    return bundle;
  }

  @Override
  public void onListItemClick(ListView lv, View v, int position, long id) {
    final Waypoint3 waypoint3 = (Waypoint3) lv.getAdapter().getItem(position);
    if (waypoint3 == null) {
      return;
    }
    // The index picked from entries_wpt_sel is passed to onWaypointActionSelected for this
    // waypoint.
    new DialogHelper().createDialogFromResource(getActivity(), (dialog, which) ->
      onWaypointActionSelected(waypoint3, dialog, which),
      R.array.entries_wpt_sel).
      show();
  }

  @Override
  public void onResume() {
    super.onResume();
    Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, locationListener);
  }

  public final void showModeDialog() {
    // The index picked from entries_wpt_mod becomes the new list mode.
    new DialogHelper().createDialogFromResource(getActivity(), (dialog, which) ->
      onModeSelected(dialog, which),
      R.array.entries_wpt_mod).
      show();
  }

  @Override
  public void setListener(ActionMenuHelper.NavigationListener l) {
    listener = l;
  }

  /**
   * radiusDegrees is recomputed here because its field initializer saw only the default radius.
   */
  public final void loadPrefs() {
    SharedPreferences sp = PreferenceProfiles.
      getProfilePrefs(Aplicacion.instance.settings.currentProfile);
    radius = sp.getFloat("wpt_rad", 100000f);
    radiusDegrees = 57.29577951308232 * radius / 6371000;
    listMode = sp.getInt("wpt_list_mode", 0);
    transparentBar = sp.getBoolean("trans_bar", false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadPrefs();
    Bundle arg = getArguments();
    applyArguments(arg);
    // "pos" is read as latitude then longitude and must hold at least two values; it overrides the
    // centre only when present.
    if (arg != null) {
      label = arg.getInt("label", 0);
      double[] p = arg.getDoubleArray("pos");
      if (p != null) {
        centerLat = p[0];
        centerLon = p[1];
      }
    }
  }

  @Override
  public void onDestroyView() {
    View view = getView();
    if (view != null) {
      ViewUnbinder.unbind(view);
    }
    super.onDestroyView();
  }

  @Override
  public void applyArguments(Bundle savedInstanceState) {

  }

  /**
   * Loader for mode 0: finds database points inside a latitude and longitude box.
   */
  public static class BoundsWaypointLoader
    extends AsyncTaskLoader<List<? extends Waypoint3>> {
    public List<? extends Waypoint3> results;
    public final double minLat;
    public final double maxLat;
    public final double maxLon;
    public final double minLon;
    public final int type;

    public BoundsWaypointLoader(Context context, double minLat, double maxLat, double minLon, double maxLon, int type) {
      super(context);
      this.maxLat = maxLat;
      this.minLat = minLat;
      this.minLon = minLon;
      this.maxLon = maxLon;
      this.type = type;
    }

    /**
     * Caches the list so onStartLoading can hand it out again, and passes it on only while the
     * loader is started.
     */
    @Override
    public void deliverResult(List<? extends Waypoint3> newResults) {
      if (isReset() && newResults != null) {
        releaseResources(newResults);
      }
      this.results = newResults;
      if (isStarted()) super.deliverResult(newResults);
      if (newResults != null) {
        releaseResources(newResults);
      }
    }

    @Override
    public List<? extends Waypoint3> loadInBackground() {
      // Each point's scale field is overwritten with its distance from the box centre so the list
      // can be sorted. Sorting before the cut keeps the 100 nearest points. Points in the box
      // corners can be up to about √2 times the radius away.
      List<Waypoint3> shapes = TrackDatabase.getInstance().findPoisInBounds(minLat, maxLat, minLon, maxLon, -1);
      final double centerLat = (minLat + maxLat) / 2;
      final double centerLon = (minLon + maxLon) / 2;
      for (Waypoint3 shape : shapes) {
        shape.scale = (float) GeoMath.distance(centerLat, centerLon, shape.latitude, shape.longitude);
      }
      // Sorted ascending by distance from the box centre.
      Collections.sort(shapes, (lhs, rhs) -> Float.compare(lhs.scale, rhs.scale));
      if (shapes.size() > 100) {
        return shapes.subList(0, 100);
      }
      return shapes;
    }

    @Override
    public void onCanceled(List<? extends Waypoint3> waypoint) {
      super.onCanceled(waypoint);
      releaseResources(waypoint);
    }

    @Override
    public void onReset() {
      // Stops any running load and drops the cache, so the next start queries again.
      super.onReset();
      onStopLoading();
      if (results != null) {
        releaseResources(results);
        results = null;
      }
    }

    public void releaseResources(List<? extends Waypoint3> waypoints) {

    }

    @Override
    public void onStartLoading() {
      if (this.results != null) {
        this.deliverResult(this.results);
      }
      if (takeContentChanged() || this.results == null) {
        this.forceLoad();
      }
    }

    @Override
    public void onStopLoading() {
      this.cancelLoad();
    }
  }

  /**
   * Loader for mode 1: lists the waypoints of the route RouteTracker currently holds.
   */
  public static class NearbyWaypointLoader
    extends AsyncTaskLoader<List<? extends Waypoint3>> {

    public List<? extends Waypoint3> results;
    public final double centerLat;
    public final double centerLon;

    public NearbyWaypointLoader(Context context, double centerLat, double centerLon) {
      super(context);
      this.centerLat = centerLat;
      this.centerLon = centerLon;
    }

    @Override
    public void deliverResult(List<? extends Waypoint3> newResults) {
      if (isReset() && newResults != null) {
        releaseResources(newResults);
      }
      this.results = newResults;
      if (isStarted()) super.deliverResult(newResults);
      if (newResults != null) {
        releaseResources(newResults);
      }
    }

    @Override
    public List<? extends Waypoint3> loadInBackground() {
      // With no current route the list is empty; otherwise the first 100 waypoints are kept in
      // route order, not by distance.
      Track route = RouteTracker.getInstance()
        .getCurrentRoute();
      if (route == null) {
        return new ArrayList<>(0);
      }
      List<Waypoint3> wpts = route.getWaypoints();
      if (wpts.size() > 100) {
        return wpts.subList(0, 100);
      }
      return wpts;
    }

    @Override
    public void onCanceled(List<? extends Waypoint3> waypoint) {
      super.onCanceled(waypoint);
      releaseResources(waypoint);
    }

    @Override
    public void onReset() {
      super.onReset();
      onStopLoading();
      if (results != null) {
        releaseResources(results);
        results = null;
      }
    }

    public void releaseResources(List<? extends Waypoint3> waypoints) {

    }

    @Override
    public void onStartLoading() {
      if (this.results != null) {
        this.deliverResult(this.results);
      }
      if (takeContentChanged() || this.results == null) {
        this.forceLoad();
      }
    }

    @Override
    public void onStopLoading() {
      this.cancelLoad();
    }
  }

  /**
   * An inner class because rows measure distance from the fragment's current centerLat and
   * centerLon.
   */
  public class WaypointAdapter extends ArrayAdapter<Waypoint3> {
    public final LayoutInflater inflater;

    public WaypointAdapter(Context context) {
      super(context, android.R.layout.simple_list_item_1);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list just clears the adapter.
     */
    public void replaceItems(List<? extends Waypoint3> items) {
      clear();
      if (items != null) {
        for (Waypoint3 item : items) {
          add(item);
        }
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.lista_wpt3, parent, false);
      }

      Waypoint3 w = getItem(position);
      String name = "";
      double distance = 0;
      if (w != null) {
        // Names longer than 15 characters are shown as their first 14 characters plus "...", so a
        // 20-character name shows as 17 characters. A null item gives an empty name and a distance
        // of 0.
        if (w.getName().length() > 15) {
          name = w.getName().substring(0, 14) + "...";
        } else {
          name = w.getName();
        }
        distance = GeoMath.distance(centerLat, centerLon, w.latitude, w.longitude);
      }

      TextView title = convertView.findViewById(R.id.Tv_1);
      title.setText(name);
      TextView info = convertView.findViewById(R.id.Tv_2);
      info.setText(TimeFormat.formatDistance(distance));
      return convertView;
    }
  }
}
