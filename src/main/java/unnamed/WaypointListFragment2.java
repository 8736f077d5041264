/*
 * Shows the waypoints of the tracker's current route as a drag-sortable list whose rows give
 * bearing, distance and time either from the previous waypoint or to the active navigation target.
 * onCreate reads the display toggles and the time format from the current preference profile
 * before onCreateView uses them for the header labels, and onPause writes the toggles back.
 * Location and track events are registered only between onResume and onPause; they update the
 * shared lastLocation, speed and waypoint copy and then redraw the rows. Taps, drops and track
 * events compare the tracker's route with currentRoute and rebuild the list when it has changed.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WaypointListFragment2 extends Fragment implements ActionMenuHelper, AdapterView.OnItemClickListener {
    /**
     * Shared tracker that supplies the current route, the navigation target, heading, distance
     * travelled and time left used by the rows.
     */
    public final RouteTracker trackManager = RouteTracker.getInstance();
    /**
     * Local copy of the route's waypoints that backs the adapter; the drop listener reorders it,
     * and it starts out empty.
     */
    public ArrayList<Waypoint3> waypoints = new ArrayList<Waypoint3>(0);
    /**
     * Route the list was built from, compared by reference with the tracker's route to detect a
     * stale list.
     */
    public Track currentRoute;
    public ListView listView;
    public WaypointAdapter adapter;
    /**
     * Replaced in loadPreferences with a 12- or 24-hour pattern and a time zone; used for ETA
     * clock times.
     */
    public DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * Zero-padded three-digit bearing, e.g. 7.6 formats as "008".
     */
    public final DecimalFormat bearingFormat = new DecimalFormat("000");
    /**
     * Pads each time part to two digits; values of 100 or more keep all their digits.
     */
    public final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * At most one decimal, e.g. 2.0 shows "2" and 2.46 shows "2.5".
     */
    public final DecimalFormat distanceFormat = new DecimalFormat("#.#");
    /**
     * The three toggles are read from the profile keys wpt_mag, wpt_leg and wpt_eta, and saved
     * back in onPause.
     */
    public boolean magneticBearings;
    public boolean showLegs;
    public boolean etaMode;
    /**
     * Reused for every fix; null until the first location event, and while it is null the target
     * row stays blank.
     */
    public Location lastLocation;
    /**
     * Speed of the last fix, used for time estimates when the average-speed setting does not
     * apply.
     */
    public double speed;
    public DragSortListView.DragScrollProfile dragScrollProfile;

    {
        // Assigned in an instance initializer so the lambda can call the private dragScrollSpeed.
        dragScrollProfile = (position, duration) -> dragScrollSpeed(position, duration);
    }

    // Stops the listeners and stores the list options.
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so events stop updating fields and redrawing
        // rows while the fragment is paused.
        Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, positionListener);
        Aplicacion.instance.initNotifier.unregister(FnVisitorAdapter.KEY, trackListener);
        // Written to the active profile, so each profile keeps its own list options; apply writes
        // in the background.
        SharedPreferences.Editor editPrefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit();
        editPrefs.putBoolean("wpt_leg", showLegs);
        editPrefs.putBoolean("wpt_eta", etaMode);
        editPrefs.putBoolean("wpt_mag", magneticBearings);
        editPrefs.apply();
    }

    // Starts the position and track listeners.
    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, positionListener);
        Aplicacion.instance.initNotifier.register(FnVisitorAdapter.KEY, trackListener);

    }

    /**
     * Called from onCreate, so the flags are set before onCreateView picks the header labels from
     * them.
     */
    public final void loadPreferences() {
        SharedPreferences myPrefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        boolean uso_cero_hora_local = myPrefs.getBoolean("units_hora", false);
        boolean uso_formato_24 = myPrefs.getBoolean("units_hora_24", false);
        // The offset is stored as a string; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        int units_utc_number = Integer.parseInt(myPrefs.getString("units_utc", "0"));

        // The 12-hour pattern hh has no AM/PM marker, so 15:04:05 shows as 03:04:05.
        if (uso_formato_24)
            timeFormat = new SimpleDateFormat(
                    "HH:mm:ss", Locale.getDefault());
        else
            timeFormat = new SimpleDateFormat(
                    "hh:mm:ss", Locale.getDefault());

        if (uso_cero_hora_local) {
            // Hours become milliseconds, e.g. 2 gives 7,200,000, and the first zone with that raw
            // offset is used; when no zone matches, the device zone is used.
            String[] utc_string_ids = TimeZone.getAvailableIDs(units_utc_number * 3600 * 1000);
            if (utc_string_ids != null && utc_string_ids.length > 0) timeFormat.setTimeZone(TimeZone.getTimeZone(utc_string_ids[0]));
            else timeFormat.setTimeZone(TimeZone.getDefault());
        } else {
            timeFormat.setTimeZone(TimeZone.getDefault());
        }
        showLegs = myPrefs.getBoolean("wpt_leg", false);
        etaMode = myPrefs.getBoolean("wpt_eta", false);
        magneticBearings = myPrefs.getBoolean("wpt_mag", false);
    }

    /**
     * Requires the adapter, so it can only run after onCreateView has created it.
     */
    public final void reloadWaypoints() {
        // Takes the route from the tracker again, so later identity checks compare against the
        // newest route.
        currentRoute = trackManager.getCurrentRoute();
        // Without a route, the existing list is emptied in place rather than replaced.
        if (currentRoute != null)
            waypoints = (ArrayList<Waypoint3>) currentRoute.getWaypoints().clone();
            else waypoints.clear();
        adapter.replaceAll(waypoints);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item has nothing to act on, so the tap is ignored.
        final Waypoint3 wpt = adapter.getItem(position);
        if (wpt == null)
            return;
        // If the tracker has switched routes, or the waypoint belongs to another track, the rows
        // are out of date: the list is rebuilt and no dialog is shown.
        if (trackManager.getCurrentRoute() != currentRoute || wpt.track != currentRoute) {
            reloadWaypoints();
            return;
        }
        // The index of the chosen entry in entries_wpt_sel is passed as which to handleWptAction.
        new DialogHelper().createItemsDialog(getActivity(), (dialog, which) -> handleWptAction(wpt, dialog, which), getResources().getStringArray(R.array.entries_wpt_sel)).show();
    }

    private void handleWptAction(Waypoint3 wpt, DialogInterface dialog, int which) {
        // Entry 0 opens the map at this waypoint by its database and track ids, entry 1 starts
        // navigation to it, and any other choice does nothing.
        switch (which) {
            case 0: //view on map
                Intent i = new Intent("com.oruxmaps.VIEW_MAP_WPT");
                i.putExtra("poiid", wpt.dbId);
                i.putExtra("poiidtrack", wpt.trackId);
                // getActivity returns null once the fragment is detached, so the intent is dropped
                // in that case.
                if(getActivity() != null) getActivity().startActivity(i);
                break;
            case 1: //nav
                trackManager.goToWpt(wpt);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_fragment, null);
        adapter = new WaypointAdapter(getActivity());
        // Fills the list the way reloadWaypoints does, except that without a route the field keeps
        // its current contents, which are empty on first creation.
        currentRoute = trackManager.getCurrentRoute();
        if (currentRoute != null)
            waypoints = (ArrayList<Waypoint3>) currentRoute.getWaypoints().clone();
        adapter.replaceAll(waypoints);
        // The empty-list view is hidden only when there is something to show.
        if (waypoints.size() > 0) v.findViewById(android.R.id.empty).setVisibility(View.GONE);
        // The layout's list must be a DragSortListView; the casts below throw ClassCastException
        // otherwise.
        listView = (ListView) v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(false);
        // The framework does not save or restore the list's state; the list is rebuilt from the
        // tracker each time.
        listView.setSaveEnabled(false);
        ((DragSortListView) listView).setDropListener(dropListener);
        ((DragSortListView) listView).setDragScrollProfile(dragScrollProfile);

        // The four buttons act as column headers and as toggles, all handled by clickListener.
        final Button bt0 = (Button) v.findViewById(R.id.bt0_n);
        bt0.setOnClickListener(clickListener);
        bt0.setText(R.string.tp_name);

        final Button bt1 = (Button) v.findViewById(R.id.bt1_n);
        bt1.setOnClickListener(clickListener);
        // The labels reflect the flags loaded in onCreate; the toggles swap them later.
        bt1.setText(magneticBearings ? R.string.tp_trk2: R.string.tp_trk);
        LinearLayout.LayoutParams layoutParams0 = (LinearLayout.LayoutParams) bt1.getLayoutParams();
        // Fixed width of 64 dp scaled by screen density, e.g. 128 px at density 2.0; weight 0
        // stops the layout from stretching the button.
        layoutParams0.width = (int) (64 * Aplicacion.instance.settings.screenDensity);
        layoutParams0.weight = 0f;
        bt1.setLayoutParams(layoutParams0);

        final Button bt2 = (Button) v.findViewById(R.id.bt2_n);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bt2.getLayoutParams();
        layoutParams.width = (int) (64 * Aplicacion.instance.settings.screenDensity);
        layoutParams.weight = 0f;
        bt2.setLayoutParams(layoutParams);
        bt2.setOnClickListener(clickListener);
        bt2.setText(showLegs ? R.string.tp_leg : R.string.tp_tot);

        final Button bt3 = (Button) v.findViewById(R.id.bt3_n);
        bt3.setOnClickListener(clickListener);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) bt3.getLayoutParams();
        // The time column gets 88 dp, e.g. 176 px at density 2.0.
        layoutParams3.width = (int) (88 * Aplicacion.instance.settings.screenDensity);
        layoutParams3.weight = 0f;
        bt3.setLayoutParams(layoutParams3);
        // ETA shows arrival clock times and ETE shows the remaining duration.
        bt3.setText(etaMode ? "ETA" : "ETE");
        return v;
    }

    @Override
    public void onDestroyView() {
        View v = getView();
        // Runs before super.onDestroyView, while getView() still returns the root view.
        if(v != null) ViewUnbinder.unbind(v);
        super.onDestroyView();
    }

    /**
     * Dispatches header taps by view id; each toggle flips one flag and redraws the rows, and the
     * new value is stored only when the fragment pauses.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt0_n:
                    onNameClick(v);
                    break;
                case R.id.bt1_n:
                    toggleBearings(v);
                    break;
                case R.id.bt2_n:
                    toggleLegs(v);
                    break;
                case R.id.bt3_n:
                    toggleEta(v);
                    break;
            }
        }

        private void toggleEta(View view) {
            ((Button) view).setText(etaMode ? "ETE" : "ETA"); // label of the new mode
            etaMode = !etaMode;
            // invalidateViews makes getView run again for the visible rows, so they are drawn in
            // the new mode.
            listView.invalidateViews();
        }

        private void onNameClick(View view) {
        }

        private void toggleBearings(View view) {
            // The label and the message describe the mode being switched to; the flag flips
            // afterwards.
            if (magneticBearings) {
                ((Button) view).setText(R.string.tp_trk);
                Aplicacion.instance.showMessage(getString(R.string.tp_to_true_n), Toast.LENGTH_SHORT);
            } else {
                ((Button) view).setText(R.string.tp_trk2);
                Aplicacion.instance.showMessage(getString(R.string.tp_to_mag_n), Toast.LENGTH_SHORT);
            }
            magneticBearings = !magneticBearings;
            listView.invalidateViews();
        }

        private void toggleLegs(View view) {
            if (showLegs) {
                ((Button) view).setText(R.string.tp_tot);
                Aplicacion.instance.showMessage(getString(R.string.tp_to_tot), Toast.LENGTH_SHORT);
            } else {
                ((Button) view).setText(R.string.tp_leg);
                Aplicacion.instance.showMessage(getString(R.string.tp_to_leg), Toast.LENGTH_SHORT);
            }
            showLegs = !showLegs;
            listView.invalidateViews();
        }
    };

    public final TrackHandle trackListener = new TrackHandle() {

        // Track events rebuild the list only once onCreateView has created the adapter, and
        // redraws are skipped while the fragment is not added.
        @Override
        public void onTrackEvent(FnVisitorAdapter event) {
            // Notify any updates to the list of waypoints
            if (adapter != null)
                reloadWaypoints();
            if (isAdded())
                listView.invalidateViews();
        }
    };

    public final LocationListener2 positionListener = new LocationListener2() {
        @Override
        public void onEvent(LocationEvent event) {
            // The Location is created once and then overwritten with set, so the field does not
            // keep a reference to the event's own Location.
            if (lastLocation == null)
                lastLocation = new Location("gps");
            lastLocation.set(event.location);
             // The new speed and position feed the time and target-row estimates on the redraw
             // below.
             speed = lastLocation.getSpeed();
            if (isAdded()) {
                listView.invalidateViews();
            }
        }
    };

    public DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop is applied only if the route is unchanged since the list was built; otherwise
            // the drag is discarded and the list is rebuilt.
            if (trackManager.getCurrentRoute() == currentRoute) {
                if (from != to) {
                    // The tracker is told of the move first, then the local copy is reordered the
                    // same way: with A,B,C,D,E and a move from 1 to 3, removing B gives A,C,D,E
                    // and inserting at 3 gives A,C,D,B,E.
                    trackManager.onScroll(from, to);
                    final Waypoint3 wpt = waypoints.get(from);
                    waypoints.remove(from);
                    waypoints.add(to, wpt);
                    // Refilling the adapter from the reordered copy keeps the rows in step with
                    // it.
                    adapter.replaceAll(waypoints);
                    listView.invalidateViews();
                }
            } else {
                reloadWaypoints();
            }
        }
    };

    /**
     * Above 0.8 the speed scales with list length, e.g. 20 waypoints give 20/0.001 = 20000; below
     * that it is linear, e.g. 0.5 gives 5.
     */
    private float dragScrollSpeed(float position, long duration) {
        // Very fast scrolling close to the edge.
        if (position > 0.8f) {
            return waypoints.size() / 0.001f;
        }
        // Otherwise the speed grows with the position.
        return 10.0f * position;
    }

    @Override
    public void setCallback(ActionMenuHelper.CompassToggleCallback event) {
    }

    @Override
    public void setListener(ActionMenuHelper.NavigationListener listener) {
    }

    @Override
    public void applyArguments(Bundle outState) {
    }

    /**
     * Row adapter that reads the fragment's flags, lastLocation and speed directly, so a toggle
     * takes effect on the next invalidateViews.
     */
    public class WaypointAdapter extends ArrayAdapter<Waypoint3> {
        public final LayoutInflater inflater;
        /**
         * Black on the light theme and white otherwise; used for the names of every row except the
         * navigation target.
         */
        public final int highlightColor;

        public WaypointAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            highlightColor = (Aplicacion.instance.settings.activityTheme == R.style.ThemeAndroidDevelopersLight) ? Color.BLACK : Color.WHITE;
        }

        /**
         * Clears and re-adds each item, and a null list leaves the adapter empty; ArrayAdapter
         * notifies its observers on each change by default.
         */
        public void replaceAll(List<Waypoint3> objects) {
            this.clear();
            if (objects != null) {
                for (Waypoint3 object : objects) {
                    this.add(object);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Offered rows are reused, and a new row is inflated only when none is offered.
            if (v == null) {
                v = inflater.inflate(R.layout.lista_wpt5, parent, false);
            }
            String nombre;
            Waypoint3 o = getItem(position);
            if (o != null) {
                nombre = o.getName();
            } else
                nombre = "";
            // The target is looked up only while waypoint navigation is active; when navigation is
            // off, or the target is not in the list, the index is -1, so every row counts as
            // following the target.
            Waypoint3 current = Aplicacion.instance.settings.wptNavActive ? trackManager.getCurrentWpt() : null;
            int currentIndex = current != null ? getPosition(current) : -1;
            String direccion;
            String time;
            String distance;
            // Rows after the target show the leg from the previous waypoint, rows before it are
            // blank, and the target row shows live values from the tracker.
            if (currentIndex < position) { //followings
                // bearing and distance from the previous waypoint
                distance = "";
                time = "";
                direccion = "";
                // The first row has no predecessor, so it stays blank.
                if (position > 0 ) {
                    Waypoint3 lastWpt, currentWpt;
                    lastWpt = getItem(position - 1);
                    currentWpt = getItem(position);
                    double bearing = 0;
                    double totalDistance = 0;
                    if (lastWpt != null && currentWpt != null) {
                        // Initial bearing from the previous waypoint to this one; it stays 0 if
                        // either waypoint is missing.
                        bearing = Ellipsoid3.initialBearing(lastWpt.latitude, lastWpt.longitude, currentWpt.latitude, currentWpt.longitude);
                    }
                    // Converts true to magnetic by subtracting the declination, truncating to int
                    // and wrapping: a bearing of 5.7 with declination 10 gives (int)(-4.3) = -4,
                    // which wraps to 356.
                    if (magneticBearings) bearing = ((int) (bearing - Compass.getInstance().getDeclination()) + 360) % 360;
                    direccion = bearingFormat.format(bearing);
                    // Cumulative mode walks back from the previous row adding each row's scale; on
                    // reaching the target row it adds the tracker's distance travelled and stops.
                    // With the target at 2, row 4 shows scale3 + scale2 + distanceTravelled; with
                    // no target, every earlier row is summed.
                    if (!showLegs) {
                        float acum = 0;
                        for (int i = position - 1; i > -1; i--) { // get all points to current point
                            Waypoint3 aux = getItem(i);
                            if (aux != null)
                                acum += aux.scale; // add all distances
                            if (i == currentIndex) { //final point is current position
                                acum += trackManager.getDistanceTravelled();
                                break;
                            }
                        }
                        totalDistance = acum;
                        distance = distanceFormat.format(totalDistance * Aplicacion.instance.settings.distanceFactor);
                    } else if (lastWpt != null) {
                        // Leg mode shows only the previous row's scale.
                        totalDistance = lastWpt.scale;
                        distance = distanceFormat.format(lastWpt.scale * Aplicacion.instance.settings.distanceFactor);
                    }

                    long timeSeconds = 0L;
                    // Uses the average-speed setting when it is enabled and positive, otherwise
                    // the last fix's speed, truncated to whole seconds: 1500 / 2.5 gives 600,
                    // shown as 00:10:00. With neither speed available, the time stays blank.
                    if (Aplicacion.instance.settings.useAvgSpeed && Aplicacion.instance.settings.avgSpeed > 0) timeSeconds = (long) (totalDistance / Aplicacion.instance.settings.avgSpeed);
                    else if (speed > 0) timeSeconds = (long) (totalDistance / speed);
                    if (timeSeconds > 0) { // calculate time
                        final long hours, minutes, seconds;
                        if (etaMode) {
                            // Arrival instant in milliseconds; if computing the day difference
                            // fails, the day count stays 0.
                            long now = System.currentTimeMillis() + timeSeconds * 1000;
                            int ndays = 0;
                            try {
                                ndays = Days.daysBetween(new LocalDate(), new LocalDate(now)).getDays();
                            } catch (Exception e) {
                            }
                            // An arrival on a later day gets a day count plus the first six
                            // characters of the clock time, e.g. arriving the next day at 14:05:09
                            // shows "1+14:05:".
                            if (ndays > 0)
                                time = String.valueOf(ndays) + "+"
                                        + timeFormat.format(new Date(now)).substring(0, 6);
                            else
                                time = timeFormat.format(new Date(now));
                        } else {
                            // Split into parts, e.g. 3725 gives 1 h, 2 min, 5 s, shown as
                            // 01:02:05.
                            hours = timeSeconds / 3600;
                            timeSeconds -= hours * 3600;
                            minutes = timeSeconds / 60;
                            seconds = timeSeconds - minutes * 60;
                            time = twoDigitFormat.format(hours) + ":"
                                    + twoDigitFormat.format(minutes) + ":"
                                    + twoDigitFormat.format(seconds);
                        }
                    }
                }
                ((TextView) v.findViewById(R.id.Tv_nombre)).setTextColor(highlightColor);
            } else if (currentIndex > position) {// to preceding
                // Rows before the target show no values.
                distance = "";
                time = "";
                direccion = "";
                ((TextView) v.findViewById(R.id.Tv_nombre)).setTextColor(highlightColor);
            } else { // to current point
                distance = "";
                time = "";
                direccion = "";
                // The row stays blank until the first fix arrives; after that, bearing and
                // distance come from the tracker, and a fixed colour constant marks the name.
                if (lastLocation != null) {
                    float bearing = trackManager.getHeading();
                    if (magneticBearings) bearing = ((int) (bearing - Compass.getInstance().getDeclination()) + 360) % 360;
                    direccion = bearingFormat.format(bearing);
                    distance = distanceFormat.format(trackManager.getDistanceTravelled() * Aplicacion.instance.settings.distanceFactor);
                    // Time left comes from the tracker rather than from distance and speed, and
                    // the ETA here has no day prefix.
                    final long timeSeconds = trackManager.getTimeLeft();
                    if (timeSeconds > 0) { // calculate time
                        final long hours, minutes, seconds;
                        if (etaMode) {
                            long now = System.currentTimeMillis() + timeSeconds * 1000;
                            time = timeFormat.format(new Date(now));
                        } else {
                            hours = timeSeconds / 3600;
                            long currentTimeSeconds = timeSeconds - hours * 3600;
                            minutes = currentTimeSeconds / 60;
                            seconds = currentTimeSeconds - minutes * 60;
                            time = twoDigitFormat.format(hours) + ":"
                                    + twoDigitFormat.format(minutes) + ":"
                                    + twoDigitFormat.format(seconds);
                        }
                    }
                }
                ((TextView) v.findViewById(R.id.Tv_nombre)).setTextColor(0xFFBE0A26);
            }

            ((TextView) v.findViewById(R.id.Tv_nombre)).setText(nombre);
            ((TextView) v.findViewById(R.id.Tv_rumbo)).setText(direccion);
            ((TextView) v.findViewById(R.id.Tv_dist)).setText(distance);
            ((TextView) v.findViewById(R.id.Tv_time)).setText(time);

            return v;
        }
    }
}
