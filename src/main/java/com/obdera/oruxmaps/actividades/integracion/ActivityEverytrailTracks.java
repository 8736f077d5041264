/*
 * Lets the user search the EveryTrail service for trips, shows the results in a list, and turns a
 * chosen trip into a local track. The work is a chain of asynchronous requests. onCreate asks the
 * client for the activity types, and that reply triggers a login. A successful login opens the
 * search dialog, a search fills trackList, and tapping a row and picking the first import option
 * fetches that trip's data. The client and the track update are given handler, and onHandleMessage
 * parses each RESPONSE payload and picks the next step from the parsed object's count. Distances
 * are kept in meters and shown after scaling by unitFactor, which loadPreferences derives from the
 * profile's unit label.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.utilidades.MensajesConstantes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Counter;
import unnamed.DialogHelper;
import unnamed.EveryTrailClient;
import unnamed.GeoMath;
import unnamed.LoginResponse;
import unnamed.NameIdMap;
import unnamed.PreferenceProfiles;
import unnamed.ResponseParser;
import unnamed.Track;
import unnamed.TrackResponse;
import unnamed.TrackTypeMap;
import unnamed.TripListResponse;

public class ActivityEverytrailTracks extends MiSherlockFragmentActivity
    implements AdapterView.OnItemClickListener {

  /**
   * Two-decimal pattern without trailing zeros, so 1500 m shown in km prints as 1.5.
   */
  public final DecimalFormat distanceFormat = new DecimalFormat("#.##");
  /**
   * Given to the client and to Track.updateAsync as the target for their replies.
   */
  public final Handler handler = new ActivityHandler(this);
  /**
   * Holds the names ticked in the activity filter dialog; searchOthers turns them into ids through
   * activityTypes. Only onActivityChecked changes it, so choices carry over between searches.
   */
  public final ArrayList<String> selectedActivities = new ArrayList<String>();

  public ListView listView;

  /**
   * Credentials come from the profile preferences and are empty when unset; they are sent with the
   * login and trip requests.
   */
  public String username;
  public String password;
  /**
   * The label is appended to every displayed distance and also selects unitFactor in
   * loadPreferences.
   */
  public String unitsLabel;
  public double unitFactor = 1.0d; // meters to display units
  /**
   * Stays -1 until a login reply sets it; searchMine sends it to list the user's own trips.
   */
  public int userId = -1;
  /**
   * Taken from the starting intent's lat and lon extras, 0 when absent; serves as the search
   * origin and as the point each trip's distance is measured from.
   */
  public double startLat;
  public double startLon;

  /**
   * Created in onCreate; the error and cancel paths shut it down before finishing.
   */
  public EveryTrailClient client;
  /**
   * If building the parser throws, the activity closes before any request is sent.
   */
  public ResponseParser parser;

  /**
   * Filled from the first reply, before the login request is sent.
   */
  public NameIdMap activityTypes;

  // La lista de tracks que retorna el servicio
  public TripListResponse trackList = new TripListResponse();
  // El track seleccionado de la lista
  public int selectedIndex = -1;

  /**
   * Binds trackList.trips to rows by position. It reads the activity's fields directly, so
   * replacing trackList and calling notifyDataSetChanged is enough to refresh.
   */
  public class TrackAdapter extends BaseAdapter {
    /**
     * Labels are resolved once when the adapter is built in onCreate, each ending in a space so
     * the value follows it.
     */
    public final String votesPrefix = getString(R.string.votos) + " ";
    public final String descriptionPrefix = getString(R.string.descripcion) + " ";
    public final String authorPrefix = getString(R.string.autor) + " ";
    public final String placePrefix = getString(R.string.lugar) + " ";
    public final String tipsPrefix = getString(R.string.tips) + " ";
    public final String durationPrefix = getString(R.string.duration) + " ";
    public final String distancePrefix = getString(R.string.dist_here) + " ";

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows keep their old views, so every field below is set on each call and no text
      // from an earlier trip remains.
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = getLayoutInflater();
        v = vi.inflate(R.layout.everytrailtracklist, null);
      }
      final TextView TvName = v.findViewById(R.id.NombreTrack);
      final TextView TvType = v.findViewById(R.id.TipoTrack);
      final TextView TvDate = v.findViewById(R.id.FechaTrack);
      final TextView TvDistance = v.findViewById(R.id.DistTrack);
      final TextView TvTime = v.findViewById(R.id.TimeTrack);
      final TextView TvTips = v.findViewById(R.id.Tips);
      final TextView TvVotos = v.findViewById(R.id.Votos);
      final TextView TvLoc = v.findViewById(R.id.Location);
      final TextView TvDesc = v.findViewById(R.id.Descripcion);
      final TextView TvAuthor = v.findViewById(R.id.NombreAutor);
      final TextView TvDistHere = v.findViewById(R.id.Dist_here);

      TripListResponse.Trip tc = trackList.trips.get(position);

      TvName.setText(tc.name);
      // The type name comes from TrackTypeMap's id-to-name table, keyed by the trip's activityId.
      TvType.setText(TrackTypeMap.getValueToName().get(tc.activityId));
      // The date text is cleared when the trip has no date.
      if (tc.date != null) {
        TvDate.setText(DateFormat.format("yyyy-MM-dd kk:mm", tc.date));
      } else {
        TvDate.setText("");
      }


      // length is in meters; 1500 with km settings shows as 1.5 km.
      TvDistance.setText(
          distanceFormat.format(tc.length * unitFactor) + " " +
              unitsLabel);
      // Shows hours, then minutes, with duration read as seconds. With integer arithmetic 5400
      // gives 1:30, and minutes are not zero-padded, so 3660 gives 1:1.
      TvTime.setText(durationPrefix +
          (tc.duration / 3600) + ":" + ((tc.duration - (tc.duration / 3600) * 3600) / 60));

      TvTips.setText(tipsPrefix + tc.tips);
      TvLoc.setText(placePrefix + tc.location);
      TvDesc.setText(descriptionPrefix + tc.description);
      TvAuthor.setText(authorPrefix + tc.user);

      TvVotos.setText(votesPrefix + tc.rating);

      // The result is scaled by unitFactor just like length, so it is taken as meters between the
      // start position and the trip's point.
      double distHere = GeoMath.distance(startLat, startLon, tc.latitude, tc.longitude);
      TvDistHere.setText(distancePrefix + distanceFormat.format(distHere * unitFactor) + " " +
          unitsLabel);

      return v;
    }

    @Override
    public int getCount() {
      // The row count follows the current trackList, which is empty until a search reply arrives.
      return trackList.trips.size();
    }

    @Override
    public Object getItem(int p) {
      // Returns the position itself rather than the trip; the trip is looked up later through
      // selectedIndex in trackList.
      return p;
    }

    @Override
    public long getItemId(int p) {
      return p;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A recreated instance is closed rather than restored, and the rest of onCreate is skipped.
    if (savedInstanceState != null) {
      if (client != null) {
        client.shutdown();
      }
      finish();
      return;
    }
    setActionBarHome();

    listView = new ListView(this);
    setContentView(listView);
    listView.setOnItemClickListener(this);

    startLat = getIntent().getDoubleExtra("lat", 0d);
    startLon = getIntent().getDoubleExtra("lon", 0d);

    // Credentials and units must be loaded before the adapter or the search dialog format any
    // distance.
    loadPreferences(
        PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile));
    // Missing credentials only raise a notice; the request chain still starts, and the later login
    // sends the empty values.
    if (username.equals("") || password.equals("")) {
      showToastResIdAsync(R.string.no_everytrail_user2);
      showToastResIdAsync(R.string.no_everytrail_user2);
    }

    client = new EveryTrailClient(handler);
    try {
      parser = new ResponseParser();
    } catch (Exception e) {
      finish();
      return;
    }

    // Cancelling this wait stops the client and closes the activity through onInitCancel.
    showProgressDialog(getString(R.string.conectandoET), this::onInitCancel, false);

    // This is the first request of the chain; its reply (count 0) triggers the login.
    client.listActivities();

    // The adapter is attached empty and is refreshed when a search reply replaces trackList.
    listView.setAdapter(new TrackAdapter());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // onOptionsItemSelected matches item id 499 to reopen the search dialog; the icon depends on
    // the altIcons setting.
    SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, 499, Menu.NONE, getString(R.string.search));
    android.view.MenuItem subMenu1Item = subMenu1.getItem();
    subMenu1Item.setIcon(
        Aplicacion.instance.settings.altIcons ? R.drawable.botones_buscar_geocodingx
            : R.drawable.botones_buscar_geocoding);
    subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    selectedIndex = position;
    openDialog(ENTRYTRK_DIALOG);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case 499:
        openDialog(SEARCHET_DIALOG);
        return true;
      case android.R.id.home:
        finish();
        return true;
    }
    return false;
  }

  @Override
  public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
    // Track update results are recognized by message code before any parsing; both outcomes only
    // show a toast and close the dialog.
    if (msg.what == MensajesConstantes.MSG_TRACK_UPDATED_KO) { // track update failed
      showToastResIdAsync(R.string.msg_trck_ko);
      dismissDialogSafely();
      return;
    } else if (msg.what == MensajesConstantes.MSG_TRACK_UPDATED_OK) { // track update succeeded
      showToastResIdAsync(R.string.msg_trck_ok);
      dismissDialogSafely();
      return;
    }
    // All other messages carry the raw service reply under the RESPONSE key.
    String response = msg.getData().getString("RESPONSE");
    Counter parsedContent = null;
    // A parse exception is treated the same as a null result below.
    try {
      parsedContent = parser.parse(response);
    } catch (Exception e) {
    }
    // An unreadable reply cannot be recovered from, so the activity stops the client and closes.
    if (parsedContent == null) {
      dismissDialogSafely();
      showToastResIdAsync(R.string.error_irrecuperable2);
      client.shutdown();
      finish();
      return;
    }

    // getCount tells which kind of reply was parsed, and the casts below rely on it: 0 is the
    // activity types, 5 the login, 6 the trip list and 7 the trip data. Any other value is
    // ignored.
    switch (parsedContent.getCount()) {
      case 0: {
        activityTypes = (NameIdMap) parsedContent;
        // The login is sent only after the types have arrived, so activityTypes is set before the
        // search dialog first opens.
        client.login(username, password);

        break;
      }
      case 5: {
        final LoginResponse loginResponse = (LoginResponse) parsedContent;
        userId = loginResponse.userId;
        // userId is set before the dialog opens because searchMine sends it.
        openDialog(SEARCHET_DIALOG);
        dismissDialogSafely();

        break;
      }
      case 6: {
        trackList = (TripListResponse) parsedContent;
        // An empty result still refreshes the list, which clears rows from an earlier search.
        if (trackList.trips.size() == 0) {
          showToastResIdAsync(R.string.msg_no_trk_found);
        }
        ((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
        dismissDialogSafely();

        break;
      }
      case 7: {
        Track track = ((TrackResponse) parsedContent).track;
        // Data from the list entry overrides what came with the trip. Name and date are copied
        // only when present, description is always copied even if null, and the activity id
        // becomes the icon type.
        if (selectedIndex != -1) {
          TripListResponse.Trip tripData = trackList.trips.get(selectedIndex);
          if (tripData.name != null) {
            track.name = tripData.name;
          }
          track.description = tripData.description;
          if (tripData.date != null) {
            track.setDate(tripData.date);
          }
          track.iconType = tripData.activityId;
        }

        // The track is handed to updateAsync together with handler; onHandleMessage turns the
        // track-updated OK and KO codes into toasts.
        track.updateAsync(handler, false);
        break;
      }
    }
  }

  /**
   * Local ids that openDialog switches on when it builds each dialog.
   */
  private static final int ENTRYTRK_DIALOG = 99;
  private static final int SEARCHET_DIALOG = 2244;
  private static final int ACTGROUP_DIALOG = 3322;

  // Builds and shows the dialog identified by id
  public final void openDialog(final int id) {

    // The options come from R.array.everytrail_import; onImportOptionSelected acts only on the
    // first one.
    if (id == ENTRYTRK_DIALOG) {
      new DialogHelper().createDialogFromResource(
          this,
          this::onImportOptionSelected,
          R.array.everytrail_import)
          .show();
    } else if (id == SEARCHET_DIALOG) {
      // The dialog has two sections: the user's own trips, shown while Rb_mios is ticked, and
      // other users' trips with text, distance and time filters, shown while Rb_otros is ticked.
      View textEntryView = getLayoutInflater().inflate(R.layout.main_everytrail_search, null);
      final EditText textGroup = textEntryView.findViewById(R.id.entry_text);
      final TextView unitsDist = textEntryView.findViewById(R.id.Tv_units_dist);
      unitsDist.setText(getString(R.string.trk_length) + " " + unitsLabel);
      final LinearLayout ll_mios = textEntryView.findViewById(R.id.Ll_mios);
      final RelativeLayout rl_otros = textEntryView.findViewById(R.id.Rl_otros);
      final CheckBox Rb_mios = textEntryView.findViewById(R.id.Rb_mios);
      final CheckBox Rb_otros = textEntryView.findViewById(R.id.Rb_otros);

      Rb_mios.setOnCheckedChangeListener(
          (button, isChecked) -> toggleMineLayout(ll_mios, Rb_mios, button, isChecked));
      Rb_otros.setOnCheckedChangeListener(
          (button, isChecked) -> toggleOtherLayout(rl_otros, Rb_otros, button, isChecked));

      final EditText maxdist = textEntryView.findViewById(R.id.entry_text_max_dist);
      final EditText mindisttrk = textEntryView.findViewById(R.id.entry_text_min_dist_trk);
      final EditText maxdisttrk = textEntryView.findViewById(R.id.entry_text_max_dist_trk);
      final EditText mintime = textEntryView.findViewById(R.id.entry_text_min_time);
      final EditText maxtime = textEntryView.findViewById(R.id.entry_text_max_time);
      final Spinner spinner_num_mios = textEntryView.findViewById(R.id.Sp_maxnum_mine);
      // Both spinners list R.array.entries_maxnum, whose entries the search handlers parse as
      // integers to limit the number of results.
      ArrayAdapter adapter_mios = new ArrayAdapter(this, R.layout.myspinnertextview,
          getResources().getStringArray(R.array.entries_maxnum));
      adapter_mios.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner_num_mios.setAdapter(adapter_mios);
      final Spinner spinner_num_otros = textEntryView.findViewById(R.id.Sp_maxnum_other);
      ArrayAdapter adapter_otros = new ArrayAdapter(this, R.layout.myspinnertextview,
          getResources().getStringArray(R.array.entries_maxnum));
      adapter_otros.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner_num_otros.setAdapter(adapter_otros);

      Button searchMineButton = textEntryView.findViewById(R.id.Bt_busca_mios);
      // The dialog is built before the button listeners so that each listener can dismiss it
      // before starting its search.
      Dialog d =
          new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setView(textEntryView)
              .create();
      searchMineButton.setOnClickListener(v -> searchMine(d, spinner_num_mios, v));
      Button searchOthersButton = textEntryView.findViewById(R.id.Bt_busca_otros);
      searchOthersButton.setOnClickListener(v -> searchOthers(
          d, spinner_num_otros, textGroup, maxdist, mindisttrk, maxdisttrk, mintime, maxtime, v));
      Button activitiesButton = textEntryView.findViewById(R.id.Bt_actividades);
      activitiesButton.setOnClickListener(v -> onActivityFilterClick(v));

      d.show();

    } else if (id == ACTGROUP_DIALOG) {
      // Names are copied from the map's keys and sorted alphabetically for display.
      final String[] activitiesEntries = new String[activityTypes.nameToId.size()];

      int i = 0;
      for (String clave : activityTypes.nameToId.keySet()) {
        activitiesEntries[i] = clave;
        i++;
      }
      Arrays.sort(activitiesEntries);

      // No item starts ticked; onActivityChecked applies each tick or untick to selectedActivities
      // at once.
      new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
          .setMultiChoiceItems(
              activitiesEntries, null,
              (dialog, which, isChecked) ->
                  onActivityChecked(activitiesEntries, dialog, which, isChecked)
          ).create().show();
    }
  }

  /**
   * Each cancel handler below does the same three steps (notify, stop the client, close), so
   * cancelling any wait ends the activity.
   */
  private void onInitCancel(DialogInterface dialog) {
    showToastResIdAsync(R.string.noconectandoET);
    client.shutdown();
    finish();
  }

  private void onImportCancel(DialogInterface dialog) {
    showToastResIdAsync(R.string.noconectandoET);
    client.shutdown();
    finish();
  }

  private void onOtherSearchCancel(DialogInterface dialog) {
    showToastResIdAsync(R.string.noconectandoET);
    client.shutdown();
    finish();
  }

  private void onSearchCancel(DialogInterface dialog) {
    showToastResIdAsync(R.string.noconectandoET);
    client.shutdown();
    finish();
  }

  private void onImportOptionSelected(DialogInterface dialog, int which) {
    switch (which) {
      // Only the first option downloads anything; the trip id comes from the row stored in
      // selectedIndex.
      case 0:
        showProgressDialog(getString(R.string.conectandoET), this::onImportCancel, false);
        client.getTripData(
            username, password, trackList.trips.get(selectedIndex).id);
        break;
      default:
        break;
    }
  }

  private void onActivityChecked(String[] types, DialogInterface dialog, int which,
      boolean isChecked) {
    // A tick adds the name and an untick removes it; remove drops only the first equal entry.
    if (isChecked) {
      selectedActivities.add(types[which]);
    } else {
      selectedActivities.remove(types[which]);
    }
  }


  /**
   * Shows or hides the own-trips section to match the box; calling setChecked with an unchanged
   * state does not fire the listener again.
   */
  public static void toggleMineLayout(
      final LinearLayout ll_mios,
      final CheckBox Rb_mios,
      CompoundButton button, boolean isChecked) {
    if (isChecked) {
      ll_mios.setVisibility(View.VISIBLE);
    } else {
      ll_mios.setVisibility(View.GONE);
    }
    Rb_mios.setChecked(isChecked);
  }

  /**
   * Works like toggleMineLayout, for the other users' section.
   */
  public static void toggleOtherLayout(
      final RelativeLayout rl_otros,
      final CheckBox Rb_otros,
      CompoundButton button, boolean isChecked) {
    if (isChecked) {
      rl_otros.setVisibility(View.VISIBLE);
    } else {
      rl_otros.setVisibility(View.GONE);
    }
    Rb_otros.setChecked(isChecked);
  }

  /**
   * Closes the search dialog first and ignores any error from dismiss, then requests up to the
   * spinner's count of the user's trips near the start position.
   */
  private void searchMine(Dialog d, Spinner spinner, View v) {
    try {
      d.dismiss();
    } catch (Exception e) {
    }
    // Integer.parseInt throws NumberFormatException if the chosen entry is not a whole number.
    final int max = Integer.parseInt(spinner.getSelectedItem().toString());
    showProgressDialog(getString(R.string.conectandoET), this::onSearchCancel, false);
    client.listUserTrips(username, password, userId, startLat, startLon, max);
  }

  private void searchOthers(Dialog d, Spinner spinner, EditText textGroup, EditText maxdist,
      EditText mindisttrk, EditText maxdisttrk, EditText mintime, EditText maxtime, View v) {
    try {
      d.dismiss();
    } catch (Exception e) {
    }
    final int max = Integer.parseInt(spinner.getSelectedItem().toString());
    final String terms = textGroup.getText().toString();
    // Blank fields keep these defaults: track length from 0 to 5000000 m and duration from 0 to
    // 2400 hours.
    double distfromloc = 5000d; // 5000 miles
    double mintrkvalue = 0d;
    double maxtrkvalue = 5000000d;
    double mint = 0d;
    double maxt = 2400d;
    String distance;
    distance = maxdist.getText().toString();
    // Text that is not a number makes Double.parseDouble throw NumberFormatException, which is not
    // caught here.
    if (distance.length() > 0) {
      // The value is typed in display units and sent in miles: 10 km gives 10 × 0.000621371192 /
      // 0.001 ≈ 6.21 miles, and with mi the factors cancel.
      distfromloc = Double.parseDouble(distance) * 0.000621371192d / unitFactor; // to miles
    }
    distance = mindisttrk.getText().toString();
    if (distance.length() > 0) {
      // Converts display units back to meters: 5 km gives 5 / 0.001 = 5000 m.
      mintrkvalue = Double.parseDouble(distance) / unitFactor; // to meter
    }
    distance = maxdisttrk.getText().toString();
    if (distance.length() > 0) {
      maxtrkvalue = Double.parseDouble(distance) / unitFactor; // to meter
    }
    distance = mintime.getText().toString();
    if (distance.length() > 0) {
      // Times are typed in hours and turned into seconds at the searchTrips call, so 1.5 becomes
      // 5400.
      mint = Double.parseDouble(distance);
    }
    distance = maxtime.getText().toString();
    if (distance.length() > 0) {
      maxt = Double.parseDouble(distance);
    }
    // list of activities indexes selected
    List<Integer> activities = new ArrayList<Integer>();
    // Maps each ticked name to its id and keeps each id once, even if several entries resolve to
    // it, then copies the ids into the int array the client takes.
    for (String activity : selectedActivities) {
      final int id = activityTypes.nameToId.get(activity);
      if (!activities.contains(id)) {
        activities.add(id);
      }
    }
    final int acts[] = new int[activities.size()];
    for (int i = 0; i < acts.length; i++) {
      acts[i] = activities.get(i);
    }
    // Cancelling this wait also ends the activity, through onOtherSearchCancel.
    showProgressDialog(getString(R.string.conectandoET), this::onOtherSearchCancel, false);
    client.searchTrips(
        terms,
        acts,
        startLat, startLon,
        distfromloc, mintrkvalue, maxtrkvalue,
        (int) (mint * 3600), (int) (maxt * 3600),
        max);
  }

  private void onActivityFilterClick(View v) {
    openDialog(ACTGROUP_DIALOG);
  }

  /**
   * Called from onCreate with the current profile's preferences; units must be known before any
   * row or dialog formats a distance.
   */
  public final void loadPreferences(SharedPreferences settings) {
    username = settings.getString("everytrail_user", "");
    password = settings.getString("everytrail_pass", "");

    // Distancia
    unitsLabel = settings.getString("units_dist", "km");
    // Each factor converts meters to the label's unit. km is the default label, and any label
    // other than km or mi uses the third factor.
    switch (unitsLabel) {
      case "km":
        unitFactor = 0.001d;
        break;
      case "mi":
        unitFactor = 0.000621371192d;
        break;
      default:
        unitFactor = 0.000539956803d;
        break;
    }
  }

}
