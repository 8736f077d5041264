/*
 * Lists stored waypoints in a checkable, sortable, filterable list and acts on the checked ones:
 * it can delete, export, correct altitudes, bulk edit, import from files, or hand their ids back
 * to the caller as the activity result. loadWaypoints fetches waypoints and track names on the app
 * executor and posts the result to the UI thread. There it fills allWaypoints, which holds
 * everything loaded, and waypoints, the folder-, distance- and track-filtered, sorted view the
 * adapter draws. Later actions read or replace waypoints, and folder changes, reloads and
 * deletions rebuild it from allWaypoints. Bottom-bar button tags and options-menu ids both route
 * through onMenuAction, which opens dialogs via showActionDialog; long work runs on the executor
 * or an AsyncTask and returns through handler or runOnUiThread.
 */
package com.obdera.oruxmaps.actividades;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AltitudeCalculator;
import unnamed.MenuPopup;
import unnamed.BuildFlags;
import unnamed.BackgroundTask;
import unnamed.ChoiceDialogFragment;
import unnamed.ConfirmDialog;
import unnamed.DashboardViews;
import unnamed.DialogHelper;
import unnamed.GeoMath;
import unnamed.GpxExporter;
import unnamed.TrackExportWriter;
import unnamed.LayoutDialogFragment;
import unnamed.MapMarker;
import unnamed.PreferenceProfiles;
import unnamed.TrackDatabase;
import unnamed.TimeFormat;
import unnamed.Toast2;
import unnamed.Track;
import unnamed.TrackLoader;
import unnamed.TrackPoint2;
import unnamed.TrackShareHelper;
import unnamed.UpdateChecker;
import unnamed.WaypointCsvExporter;
import unnamed.Waypoint3;
import unnamed.WaypointRowFactory;
import unnamed.WptFolders;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ActivityWaypoints extends MiSherlockFragmentActivity implements AdapterView.OnItemClickListener {
   /**
    * ready is false from the start of each loadWaypoints until its UI-thread step installs the
    * adapter; showActionDialog, onMenuAction and openFolderManager do nothing while it is false.
    * cancelled is set when the filter progress dialog is cancelled, makes every filterBy method
    * return its input unchanged, and is cleared again in applyFilterResult.
    */
   public boolean ready, cancelled;
   public ListView listView;
   /**
    * Every waypoint the last load or import produced. waypoints is the filtered, sorted subset the
    * adapter shows; positions, selectedIndex, drag moves and handler messages all refer to that
    * subset, not to this list.
    */
   public final ArrayList<WaypointItem> allWaypoints = new ArrayList<>();
   public ArrayList<WaypointItem> waypoints;
   public View progressView;
   /**
    * Reference point from the launching intent. It is NaN when absent, and then no distance is
    * computed: every WaypointItem keeps distance 0 and an empty distanceText.
    */
   public double lat, lon;
   /**
    * -1 unless the caller asks for one track's waypoints; then loading reads that track and
    * filterByTrackId keeps only its waypoints.
    */
   public Long trackId;
   public long[] poiIds;
   public int sortMode;
   /**
    * Carries background results to the UI thread; onHandleMessage receives the messages sent to
    * it.
    */
   public final Handler handler = new ActivityHandler(this);
   /**
    * The running load, kept so onDestroy can cancel it.
    */
   public BackgroundTask loadTask;
   /**
    * Double.MAX_VALUE means no limit. A smaller value from the "dist" extra keeps only waypoints
    * closer than it, forces distance sorting and stops sort choices from being saved to
    * preferences.
    */
   public double distLimit = Double.MAX_VALUE;
   public Button folderButton;
   /**
    * Folder shown on folderButton and passed to filterByFolder; it is persisted as def_folder.
    */
   public String currentFolder;
   public MenuPopup actionMenu;
   /**
    * Position in waypoints of the row last tapped, or -1. Every use checks it against
    * waypoints.size() because the list can shrink after the tap.
    */
   public int selectedIndex = -1;
   /**
    * Track dbId to track name, truncated to 25 characters during loading; it feeds
    * WaypointItem.trackName and the track picker in the filter dialog.
    */
   public HashMap<Long, String> trackNames = new HashMap<>();
   /**
    * Tracks from the last load, with their names truncated in place; filterByTrackName looks names
    * up here.
    */
   public ArrayList<Track> tracks;
   /**
    * Long-pressing a bottom-bar button shows a short hint, chosen by the same tag code that a
    * click passes to onMenuAction.
    */
   public final View.OnLongClickListener longClickListener = this::onButtonLongClick;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent myIntent = getIntent();
      // A missing lat or lon gives NaN, which disables distances. A missing "track" gives -1,
      // meaning all waypoints, a missing "poiss" gives null, meaning no fixed id set, and a
      // missing "dist" gives no limit.
      lat = myIntent.getDoubleExtra("lat", Double.NaN);
      lon = myIntent.getDoubleExtra("lon", Double.NaN);
      trackId = myIntent.getLongExtra("track", -1L);
      poiIds = myIntent.getLongArrayExtra("poiss");
      distLimit = myIntent.getDoubleExtra("dist", Double.MAX_VALUE);
      setContentView(R.layout.music_picker22);
      setActionBarHome();
      progressView = findViewById(R.id.progressContainer);
      listView = findViewById(android.R.id.list);
      listView.setOnItemClickListener(this);
      listView.setFastScrollEnabled(true);
      listView.setItemsCanFocus(false);
      listView.setTextFilterEnabled(false);
      listView.setSaveEnabled(false);
      TextView tv = findViewById(R.id.Tv_nombre);
      tv.setText(R.string.waypoints);
      folderButton = findViewById(R.id.folder);
      ViewGroup barra = findViewById(R.id.bottombar);
      // The alternative layout is chosen by altIcons; both layouts must contain every bt_ id
      // looked up below.
      View botones = View.inflate(this, Aplicacion.instance.settings.altIcons ? R.layout.botones_wptlistx :
            R.layout.botones_wptlist, null);
      barra.addView(botones);
      // the tags are the action codes handled in onMenuAction
      ImageView button;
      button = barra.findViewById(R.id.bt_eliminar);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(3);
      button = barra.findViewById(R.id.bt_ver_mapa);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(5);
      button = barra.findViewById(R.id.bt_ver_mapa_ruta);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(4);
      button = barra.findViewById(R.id.bt_exportar);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(2);
      button = barra.findViewById(R.id.bt_misc);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(6);
      button = barra.findViewById(R.id.bt_mod_alt);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(16);
      button = barra.findViewById(R.id.bt_mass_mod);
      button.setOnClickListener(clickListener);
      button.setOnLongClickListener(longClickListener);
      button.setTag(1);
      button = barra.findViewById(R.id.bt_import);
      // Import is offered only for the full waypoint list. With a track id or an id set, the
      // button is removed from the layout, and showTutorial checks that visibility before adding
      // its import step.
      if (trackId != -1L || poiIds != null) {
         button.setVisibility(View.GONE);
      } else {
         button.setOnClickListener(clickListener);
         button.setOnLongClickListener(longClickListener);
         button.setTag(14);
      }
      ImageButton bi = findViewById(R.id.bt_midata);
      bi.setTag(10);
      bi.setVisibility(View.VISIBLE);
      bi.setOnClickListener(clickListener);
      if (Aplicacion.instance.settings.altIcons) {
         Drawable dr = getResources().getDrawable(R.drawable.carpeta_abiertax);
         bi.setImageResource(R.drawable.botones_bar_wptx);
         // Setting the bounds to half the intrinsic size draws the folder icon at half its natural
         // size, e.g. a 48×48 drawable becomes 24×24. sd.getDrawable() hands back the same dr with
         // those bounds.
         double imageWidth = (dr.getIntrinsicWidth() * 0.5);
         double imageHeight = (dr.getIntrinsicHeight() * 0.5);
         dr.setBounds(0, 0, (int) imageWidth, (int) imageHeight);
         ScaleDrawable sd = new ScaleDrawable(dr, 0, 0.5f, 0.5f);
         folderButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
      } else {
         bi.setImageResource(R.drawable.botones_bar_wpt);
         Drawable dr = getResources().getDrawable(R.drawable.carpeta_abierta);
         double imageWidth = (dr.getIntrinsicWidth() * 0.5);
         double imageHeight = (dr.getIntrinsicHeight() * 0.5);
         dr.setBounds(0, 0, (int) imageWidth, (int) imageHeight);
         ScaleDrawable sd = new ScaleDrawable(dr, 0, 0.5f, 0.5f);
         folderButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
      }
      folderButton.setOnClickListener(v -> onFolderButtonClick(v));
      // The default folder and the sort mode are read from the profile given by null, while the
      // type and track filter choices use the current profile (savePrefs, loadFilterPrefs).
      SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(null);
      currentFolder = prefs.getString("def_folder", getString(R.string.defaultt));
      folderButton.setText(currentFolder);
      Button newFolder = findViewById(R.id.new_folder);
      newFolder.setOnClickListener(v -> openFolderManager(v));
      // Drag reordering and its auto-scroll exist only when the layout supplies a
      // DragSortListView; a plain ListView skips both.
      if (listView instanceof DragSortListView) {
         ((DragSortListView) listView).setDropListener(dropListener);
         ((DragSortListView) listView).setDragScrollProfile(dragProfile);
      }
      // Passing the saved state lets the load restore selectedIndex after the activity is
      // recreated.
      loadWaypoints(savedInstanceState);
      if (BuildFlags.isUpdateEnabled && !BuildFlags.isPlayBuild) {
         UpdateChecker.checkInstallSource(this);
      }
   }

   private void onFolderButtonClick(View v) {
      // 117 opens the folder chooser; picking an entry calls onFolderSelected.
      showActionDialog(117, null);
   }

   private void openFolderManager(View v) {
      if (!ready) {
         return;
      }
      Intent myIntent = new Intent(this, ActivityFoldersManager.class);
      // Request 777: onActivityResult reloads the whole list when the folder manager returns.
      startActivityForResult(myIntent, 777);
   }

   public final View.OnClickListener clickListener = this::onButtonClick;

   private void onButtonClick(View v) {
      // Views without a tag are ignored; each tagged view's tag is an Integer action code for
      // onMenuAction.
      final Object o = v.getTag();
      if (o == null) {
         return;
      }
      onMenuAction((Integer) o);
   }

   private boolean onButtonLongClick(View v) {
      final Object o = v.getTag();
      if (o == null) {
         return false;
      }
      // Hints for 12, 13 and 15 match the filter, sort and search entries reached through the misc
      // dialog. An unknown tag returns false so the long press is not consumed.
      switch ((Integer) o) {
         case 3:
            app.showResourceMessage(R.string.h_delete_wpts, Toast.LENGTH_SHORT);
            return true;
         case 2:
            app.showResourceMessage(R.string.h_export_wpts, Toast.LENGTH_SHORT);
            return true;
         case 14:
            app.showResourceMessage(R.string.h_wpt_import, Toast.LENGTH_SHORT);
            return true;
         case 1:
            app.showResourceMessage(R.string.h_mass_mod, Toast.LENGTH_SHORT);
            return true;
         case 5:
            app.showResourceMessage(R.string.h_load_wpts, Toast.LENGTH_SHORT);
            return true;
         case 4:
            app.showResourceMessage(R.string.h_ver_wpts, Toast.LENGTH_SHORT);
            return true;
         case 6:
            app.showResourceMessage(R.string.h_misc_wpts, Toast.LENGTH_SHORT);
            return true;
         case 12:
            app.showResourceMessage(R.string.h_filter_wpts, Toast.LENGTH_SHORT);
            return true;
         case 13:
            app.showResourceMessage(R.string.h_sort_wpts, Toast.LENGTH_SHORT);
            return true;
         case 16:
            app.showResourceMessage(R.string.h_mod_alts, Toast.LENGTH_SHORT);
            return true;
         case 15:
            app.showResourceMessage(R.string.h_search_wpts, Toast.LENGTH_SHORT);
            return true;
      }
      return false;
   }

   private void onPopupItemClick(View v) {
      // The tapped row may be gone if the list was filtered or items were deleted since the popup
      // opened.
      if (selectedIndex == -1 || selectedIndex >= waypoints.size()) {
         return;
      }
      MapMarker itemSelected = (MapMarker) v.getTag();
      // The tag is the entry's index in entries_list_wpt_select2, set in onItemClick. Index 0
      // shows details and 1 opens the editor, whose result returns as request 9. Index 2 returns
      // the single id under "wpts" with result 636, and index 3 returns it under "ruta" with
      // result 575.
      final int item = (Integer) itemSelected.getTag();
      switch (item) {
         case 0: {
            dismissActionMenu();
            showWaypointDetail();
            break;
         }
         case 1: {
            dismissActionMenu();
            Intent myIntent = new Intent(this, ActivityWptCreation.class);
            final long[] id = {waypoints.get(selectedIndex).point.dbId};
            myIntent.putExtra("poi_id", id[0]);
            startActivityForResult(myIntent, 9);
            break;
         }
         case 2: {
            dismissActionMenu();
            final long[] id = {waypoints.get(selectedIndex).point.dbId};
            getIntent().putExtra("wpts", id);
            setResult(636, getIntent());
            finish();
            break;
         }
         case 3: {
            dismissActionMenu();
            final long[] id = {waypoints.get(selectedIndex).point.dbId};
            getIntent().putExtra("ruta", id);
            setResult(575, getIntent());
            finish();
            break;
         }

         default: {
            dismissActionMenu();
            break;
         }
      }
   }

   /**
    * Dismissal errors are only logged. The finally block clears the reference so later calls, such
    * as the one from onPause, do nothing.
    */
   public final void dismissActionMenu() {
      if (actionMenu != null) {
         try {
            actionMenu.dismiss();
         } catch (Exception e) {
            Log.e("oruxmaps-->", "error dismiss Qa");
         } finally {
            actionMenu = null;
         }
      }
   }

   /**
    * Reads the full waypoint from the database on the executor, then builds a one-row dialog on
    * the UI thread. The progress dialog opened here is closed in showWaypointDialog.
    */
   public final void showWaypointDetail() {
      WaypointRowFactory wvf = new WaypointRowFactory();
      View prompt = View.inflate(this, R.layout.lista_wpt, null);
      final LinearLayout ll = prompt.findViewById(R.id.LinearLayout_lista_wpt_track);
      if (selectedIndex >= 0 && selectedIndex < waypoints.size()) {
         WaypointItem item = waypoints.get(selectedIndex);
         showProgressDialog(getString(R.string.proceso_largo), null, false);
         // item, wvf, ll and prompt are captured now, so both steps work on the row chosen here
         // even if selectedIndex changes meanwhile.
         final Runnable asyncTask = () -> showWaypointInfo(item, wvf, ll, prompt);
         app.getExecutor().execute(asyncTask);
      }
   }


   private void showWaypointInfo(WaypointItem item, WaypointRowFactory wvf, LinearLayout ll, View prompt) {
      // Runs on the executor; the database read stays off the UI thread and its result is handed
      // back through runOnUiThread.
      final Waypoint3 realWpt = TrackDatabase.getInstance().getPoiById(item.point.dbId, false);
      runOnUiThread(() -> showWaypointDialog(realWpt, wvf, item, ll, prompt));
   }

   private void showWaypointDialog(Waypoint3 realWpt, WaypointRowFactory wvf, WaypointItem item, LinearLayout ll, View prompt) {
      // The activity may close while the read runs, and then nothing is shown. The progress dialog
      // is dismissed before the null check, so a missing waypoint still clears it.
      if (isFinishing()) {
         return;
      }
      dismissDialogSafely();
      if (realWpt != null) {
         // The detail row reuses the distanceText already computed for the list item.
         View v = wvf.createRow(this, realWpt, 0, item.distanceText, null);
         ll.addView(v);
         ViewGroup cDial = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
         cDial.addView(prompt);
         android.support.v7.app.AlertDialog dialogo = new android.support.v7.app.AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
               .setView(cDial)
               .setTitle(null)
               .setPositiveButton(R.string.ok, null)
               .create();
         dialogo.show();
      }
   }

   /**
    * Removes only the tapped waypoint (action 111); the database removal is started with
    * removeAsync.
    */
   private void deleteSelected() {
      if (selectedIndex >= 0 && selectedIndex < waypoints.size()) {
         waypoints.get(selectedIndex).point.removeAsync();
         // The item must leave allWaypoints before its index is removed from waypoints, because
         // waypoints.get(selectedIndex) has to return it here.
         allWaypoints.remove(waypoints.get(selectedIndex));
         waypoints.remove(selectedIndex);
         // The title changes to no_wpts only when nothing at all is left, not when just the
         // filtered view is empty.
         if (allWaypoints.size() == 0) {
            setTitle(getString(R.string.no_wpts));
         }
         listView.invalidateViews();
      }
   }

   /**
    * Checks only the visible, filtered list. Items checked earlier but now filtered out do not
    * count, so actions that need a selection show nada_selec.
    */
   public final boolean hasSelection() {
      for (WaypointItem item : waypoints) {
         if (item.selected) {
            return true;
         }
      }
      return false;
   }

   /**
    * Keeps items whose date falls strictly between date1 and date2 (milliseconds), and drops
    * undated items. If cancelled turns true at any point, the original list is returned instead of
    * a partial result, as in every filterBy method here.
    */
   public final ArrayList<WaypointItem> filterByDate(ArrayList<WaypointItem> In, long date1, long date2) {
      if (cancelled) {
         return In;
      }
      ArrayList<WaypointItem> out = new ArrayList<>();
      for (WaypointItem item : In) {
         if (item.point.date != null && item.point.date.getTime() > date1 && item.point.date.getTime() < date2) {
            out.add(item);
         }
         if (cancelled) {
            return In;
         }
      }
      return out;
   }

   public final ArrayList<WaypointItem> filterByType(ArrayList<WaypointItem> In, String type) {
      if (cancelled) {
         return In;
      }
      String[] tipos;
      if (type == null || type.length() <= 0) {
         return In;
      }
      // The regex is a backslash followed by a newline, an escaped newline, so the text splits on
      // newlines; e.g. "Cafe\nPeak" yields two types.
      tipos = type.split("\\\n");
      ArrayList<WaypointItem> out = new ArrayList<>();
      // The outer loop runs over types, so the result is grouped in the order the types appear in
      // the string, not in input order.
      for (String tip : tipos) {
         for (WaypointItem item : In) {
            if (item.type.equals(tip)) {
               out.add(item);
            }
            if (cancelled) {
               return In;
            }
         }
      }
      return out;
   }

   /**
    * Folder membership is stored in the waypoint's color field. A null folder or a null list
    * returns the input unchanged.
    */
   public final ArrayList<WaypointItem> filterByFolder(ArrayList<WaypointItem> In, String folder) {
      if (cancelled) {
         return In;
      }
      if (folder == null || In == null) {
         return In;
      } else {
         ArrayList<WaypointItem> out = new ArrayList<>();
         for (WaypointItem item : In) {
            if (folder.equals(item.point.color)) {
               out.add(item);
            }
            if (cancelled) {
               return In;
            }
         }
         return out;
      }
   }

   /**
    * trackName is the newline-joined text of the track picker. For each name, only the first entry
    * in tracks with exactly that name is used (break), and its waypoints are matched by trackId.
    * Names match because loadWaypoints truncated both the Track names and trackNames to the same
    * 25 characters.
    */
   public final ArrayList<WaypointItem> filterByTrackName(ArrayList<WaypointItem> In, String trackName) {
      if (cancelled) {
         return In;
      }
      if (trackName == null || trackName.length() <= 0) {
         return In;
      }
      String[] tracks = trackName.split("\\\n");
      ArrayList<WaypointItem> out = new ArrayList<>();
      for (String trck : tracks) {
         for (Track tr : this.tracks) {
            if (trck.equals(tr.name)) {
               for (WaypointItem item : In) {
                  if (item.point.trackId == tr.dbId) {
                     out.add(item);
                  }
                  if (cancelled) {
                     return In;
                  }
               }
               break;
            }
         }
      }
      return out;
   }

   /**
    * Keeps waypoints whose own trackId equals track or whose childIds contain it; -1 keeps
    * everything. The break adds an item only once even if its childIds repeat track.
    */
   public final ArrayList<WaypointItem> filterByTrackId(ArrayList<WaypointItem> In, long track) {
      if (cancelled) {
         return In;
      }
      if (track == -1L) {
         return In;
      }
      ArrayList<WaypointItem> out = new ArrayList<>();
      for (WaypointItem item : In) {
         if (track == item.point.trackId) {
            out.add(item);
            if (cancelled) {
               return In;
            }
         } else {
            for (long id : item.point.childIds) {
               if (id == track) {
                  out.add(item);
                  if (cancelled) {
                     return In;
                  }
                  break;
               }
            }
         }
      }
      return out;
   }

   /**
    * Uses the half-open range dist1 ≤ distance < dist2, in the units GeoMath.distance returns;
    * loadWaypoints calls it with 0 and distLimit.
    */
   public final ArrayList<WaypointItem> filterByDistance(ArrayList<WaypointItem> In, double dist1, double dist2) {
      if (cancelled) {
         return In;
      }
      ArrayList<WaypointItem> out = new ArrayList<>();
      for (WaypointItem item : In) {
         if (item.distance >= dist1 && item.distance < dist2) {
            out.add(item);
         }
         if (cancelled) {
            return In;
         }
      }
      return out;
   }

   /**
    * Case-insensitive substring match on the name, lower-cased with the default locale; e.g. "pe"
    * keeps "Peak" and "Upper". It is applied to the current list, so a search narrows whatever
    * filter is already in place.
    */
   public final ArrayList<WaypointItem> filterByQuery(ArrayList<WaypointItem> In, String query) {
      if (cancelled) {
         return In;
      }
      Locale loc = Locale.getDefault();
      if (query == null || In == null) {
         return In;
      } else {
         ArrayList<WaypointItem> out = new ArrayList<>();
         query = query.toLowerCase(loc);
         for (WaypointItem item : In) {
            if (item.point.getName().toLowerCase(loc).contains(query)) {
               out.add(item);
            }
            if (cancelled) {
               return In;
            }
         }
         return out;
      }
   }

   /**
    * Keeps only checked items; it is used by the checked-only option of the filter dialog.
    */
   public final ArrayList<WaypointItem> filterSelected(ArrayList<WaypointItem> In) {
      if (cancelled) {
         return In;
      }
      ArrayList<WaypointItem> out = new ArrayList<>();
      for (WaypointItem item : In) {
         if (item.selected) {
            out.add(item);
         }
         if (cancelled) {
            return In;
         }
      }
      return out;
   }

   /**
    * Single entry point for dialogs, keyed by internal codes; nothing opens before the first load
    * completes. Confirm and layout dialogs take their OK action as a lambda, and item dialogs pass
    * the chosen index to an on…Choice handler.
    */
   public final void showActionDialog(int accion, Object args) {
      if (!ready) {
         return;
      }
      if (accion == 111) {
         // 111 deletes only the tapped row, while 112 below deletes every checked one.
         final ConfirmDialog cFragment = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
         cFragment.setOkListener(() -> deleteSelected());
         cFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_confirm_delete", true);
      } else if (accion == 120) {
         final ConfirmDialog cFragment = ConfirmDialog.newInstance(getString(R.string.share_wpts), true);
         // args is the Track just exported, passed on from afterExport.
         cFragment.setOkListener(() -> shareWaypoints(args));
         cFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_share", true);
      } else if (accion == 116) {
         final LayoutDialogFragment cFragment = LayoutDialogFragment.newInstanceWithTitle(getString(R.string.corr_alt),
               R.layout.dialog_altitude, true, true, true);
         cFragment.setOkListener(() -> applyAltitudes(cFragment));
         // The content listener presets the dialog before it is shown; OK reads the chosen radio
         // button in applyAltitudes.
         cFragment.setContentInflatedListener(v -> initAltitudeDialog(cFragment, v));
         cFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_alts", true);
      } else if (accion == 112) {
         final ConfirmDialog cFragment = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
         cFragment.setOkListener(() -> deleteSelectedWaypoints());
         cFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_confir_del", true);
      } else if (accion == 118) {
         // The order here must match onActionChoice: 0 sort, 1 search, 2 filter.
         String a[] = {getString(R.string.sort_wpts), getString(R.string.search_wpts), getString(R.string.filter_wpts)};
         new DialogHelper().createItemsDialog(ActivityWaypoints.this, (dialog, item) -> {
            onActionChoice(dialog, item);
         }, a).show();
      } else if (accion == 113) {
         // The chosen index becomes the sort mode directly, so the array order must match the
         // modes in sortWaypoints.
         String a[] = getResources().getStringArray(R.array.entries_list_wpt_sort);
         new DialogHelper().createItemsDialog(ActivityWaypoints.this, (dialog, item) -> {
            onSortChoice(dialog, item);
         }, a).show();
      } else if (accion == 121) {
         // onLoadChoice treats index 1 as loading the waypoints as an overlay.
         String a[] = getResources().getStringArray(R.array.entries_list_wpt_load);
         new DialogHelper().createItemsDialog(ActivityWaypoints.this, (dialog, item) -> {
            onLoadChoice(dialog, item);
         }, a).show();
      } else if (accion == 122) {
         final ConfirmDialog cFragment = ConfirmDialog.newInstance(getString(R.string.wpt_large), true);
         cFragment.setOkListener(() -> acceptLargeWarning());
         cFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_largo", true);
      } else if (accion == 117) {
         // The folder names are captured so onFolderSelected can turn the chosen index back into a
         // name.
         final String[] sea = WptFolders.loadFolders(false);
         new DialogHelper().createDialog(ActivityWaypoints.this, (dialog, item) -> {
            onFolderSelected(sea, dialog, item);
         }, sea, getString(R.string.select_folder)).show();
      } else if (accion == 115) {
         // The index becomes the export option in exportWaypoints: 0 GPX, 1 and 2 two KML
         // variants, 3 save as a new track, 4 CSV.
         String a[] = getResources().getStringArray(R.array.entries_list_export);
         new DialogHelper().createDialog(ActivityWaypoints.this, (dialog, item) -> {
            onExportChoice(dialog, item);
         }, a, getString(R.string.export_wpts)).show();
      } else if (accion == 114) {
         final LayoutDialogFragment cFragment = LayoutDialogFragment.newInstance(R.layout.select_wpt, true, true, true);
         // OK starts the filtering in the background; setupFilterView fills the dialog when its
         // content is inflated.
         cFragment.setOkListener(() -> showTrackPickerFilter(cFragment));
         cFragment.setContentInflatedListener(v -> setupFilterView(v));
         cFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_filter", true);

      }
   }

   // invertBox, checkedOnlyBox and resetBox exclude each other and all the other filters
   public static void updateExclusiveChecks(CheckBox invertBox, CheckBox checkedOnlyBox, CheckBox resetBox, CheckBox trackBox, CheckBox typeBox, CheckBox dateBox, CheckBox distanceBox, final CompoundButton buttonView, boolean isChecked) {
      // Unchecking does nothing. This also ends the re-entry when the setChecked(false) calls
      // below fire this same listener again.
      if (!isChecked) {
         return;
      }
      // Checking one of trackBox..distanceBox clears invertBox..resetBox but leaves the rest of trackBox..distanceBox alone, so those four
      // can stack.
      if (buttonView != invertBox && buttonView != checkedOnlyBox && buttonView != resetBox) {
         invertBox.setChecked(false);
         checkedOnlyBox.setChecked(false);
         resetBox.setChecked(false);
      } else {
         trackBox.setChecked(false);
         typeBox.setChecked(false);
         dateBox.setChecked(false);
         distanceBox.setChecked(false);
         // Example: checking resetBox clears trackBox, typeBox, dateBox, distanceBox, invertBox
         // and checkedOnlyBox, leaving resetBox as the only checked box.
         if (buttonView != invertBox) {
            invertBox.setChecked(false);
         }
         if (buttonView != checkedOnlyBox) {
            checkedOnlyBox.setChecked(false);
         }
         if (buttonView != resetBox) {
            resetBox.setChecked(false);
         }
      }

   }

   /**
    * Runs on the UI thread after the database deletion. The visible list is rebuilt from
    * allWaypoints with only the folder filter and the current sort, so any search or dialog filter
    * in effect is dropped.
    */
   private void removeWaypoints(ArrayList<WaypointItem> toDelete) {
      if (isFinishing()) {
         return;
      }
      allWaypoints.removeAll(toDelete);
      if (allWaypoints.size() == 0) {
         setTitle(getString(R.string.no_wpts));
      }
      waypoints = (ArrayList<WaypointItem>) allWaypoints.clone();
      waypoints = filterByFolder(allWaypoints, currentFolder);
      sortWaypoints(sortMode);
      listView.invalidateViews();
   }

   /**
    * Runs on the executor; the list update is posted to handler so both lists change only on the
    * UI thread.
    */
   private void deleteInBackground(ArrayList<Waypoint3> toDeleteShape, ArrayList<WaypointItem> toDelete) {
      TrackDatabase.getInstance().deletePois(toDeleteShape);
      handler.post(() -> removeWaypoints(toDelete));
   }

   /**
    * Collects checked items from the visible list only, into two parallel lists: the waypoints for
    * the database and the list items to drop from allWaypoints.
    */
   private void deleteSelectedWaypoints() {
      ArrayList<Waypoint3> toDeleteShape = new ArrayList<>();
      ArrayList<WaypointItem> toDelete = new ArrayList<>();
      for (WaypointItem item : waypoints) {
         if (item.selected) {
            toDeleteShape.add(item.point);
            toDelete.add(item);
         }
      }
      Toast2.makeText(this, R.string.proceso_largo, Toast.LENGTH_LONG).show();
      final Runnable asyncTask = () -> deleteInBackground(toDeleteShape, toDelete);
      app.getExecutor().submit(asyncTask);
   }


   @Override
   public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
      // Remembered for onPopupItemClick; the popup opens just below the tapped row.
      selectedIndex = position;
      actionMenu = new MenuPopup(v);
      final View.OnClickListener mDropClickListener = v2 -> onPopupItemClick(v2);
      String[] items;
      items = this.getResources().getStringArray(R.array.entries_list_wpt_select2);
      // Each popup entry's tag is its index, read back in onPopupItemClick.
      for (int i = 0; i < items.length; i++) {
         String sat = items[i];
         MapMarker qai = new MapMarker();
         qai.setTitle(sat);
         qai.setClickListener(mDropClickListener);
         qai.setTag(i);
         actionMenu.addItem(qai);
         actionMenu.setMode(3);
      }
      actionMenu.showAt(0, v.getHeight());
   }

   @Override
   public void onNewIntent(Intent intent) {
      // Search results narrow the currently visible list rather than allWaypoints.
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         String query = intent.getStringExtra(SearchManager.QUERY);
         waypoints = filterByQuery(waypoints, query);
         listView.invalidateViews();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      int res = Aplicacion.instance.settings.altIcons ? R.menu.selection_wpt : R.menu.selection_wpt_l;
      MenuInflater mi = getMenuInflater();
      mi.inflate(res, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Menu selections are consumed but ignored until loading ends.
      if (!ready) {
         return true;
      }
      return onMenuAction(item.getItemId());
   }

   /**
    * Shared by bottom-bar tags, misc-dialog choices and options-menu ids. It returns true when a
    * code is handled or blocked by ready, and false for unknown codes so the framework may handle
    * them.
    */
   public final boolean onMenuAction(int action) {
      if (!ready) {
         return true;
      }
      switch (action) {
         case 10:
            startActivity(new Intent(this, ActivityWptTiposManager.class));
            return true;
         case android.R.id.home:
            finish();
            return true;
         case R.id.menu_sel_all:
            // Select all, deselect all and invert act on the visible list only.
            for (WaypointItem item : waypoints) {
               item.selected = true;
            }
            listView.invalidateViews();
            return true;

         case R.id.menu_unsel_all:
            for (WaypointItem item : waypoints) {
               item.selected = false;
            }
            listView.invalidateViews();
            return true;
         case R.id.menu_invert:
            for (WaypointItem item : waypoints) {
               item.selected = !item.selected;
            }
            listView.invalidateViews();
            return true;

         case R.id.menu_help:
            showTutorial();
            return true;
         case 3:
            // Actions on checked waypoints first call hasSelection and otherwise show nada_selec.
            if (hasSelection()) {
               showActionDialog(112, null);
            } else {
               Toast2.makeText(this, R.string.nada_selec, Toast.LENGTH_LONG).show();
            }
            return true;

         case 2:
            if (hasSelection()) {
               showActionDialog(115, null);
            } else {
               Toast2.makeText(this, R.string.nada_selec, Toast.LENGTH_LONG).show();
            }
            return true;

         case 14: {
            Intent fileExplorerIntent = new Intent(this, FileChooserActivity.class);
            // Opens a multi-selection file chooser rooted at the routes directory. The regex
            // accepts names ending in .kml, .gpx, .kmz or .txt in any letter case, and the results
            // come back as request 29.
            fileExplorerIntent.putExtra("multi_selection", true);
            LocalFile rootDir = new LocalFile(app.settings.dirRoutes);
            fileExplorerIntent.putExtra("rootpath", (Parcelable) rootDir);
            fileExplorerIntent.putExtra("regex_filename_filter", "(?si).*\\.(kml|gpx|kmz|txt)$");
            startActivityForResult(fileExplorerIntent, 29);
            return true;
         }

         case 12:
            showActionDialog(114, null);
            return true;

         case 1:
            if (hasSelection()) {
               Intent myIntent = new Intent(this, ActivityWptMassMod.class);
               ArrayList<WaypointItem> aux = new ArrayList<>();
               for (WaypointItem item : waypoints) {
                  if (item.selected) {
                     aux.add(item);
                  }
               }
               // Ids are sent in visible-list order. On return (request 19) the whole list is
               // reloaded so the edits show.
               long[] ids = new long[aux.size()];
               for (int i = 0; i < ids.length; i++) {
                  ids[i] = (aux.get(i)).point.dbId;
               }
               myIntent.putExtra("ids", ids);
               startActivityForResult(myIntent, 19);
            } else {
               Toast2.makeText(this, R.string.nada_selec, Toast.LENGTH_LONG).show();
            }
            return true;
         case 16:
            if (hasSelection()) {
               showActionDialog(116, null);
            } else {
               Toast2.makeText(this, R.string.nada_selec, Toast.LENGTH_LONG).show();
            }
            return true;
         case 15:
            onSearchRequested();
            return true;
         case 13:
            showActionDialog(113, null);
            return true;

         case 4:
            returnSelectedRoute();
            return true;

         case 5:
            showActionDialog(121, null);
            return true;

         case 6:
            showActionDialog(118, null);
            return true;

         default:
            return false;
      }
   }

   /**
    * Returns the checked waypoint ids in current list order, so sorting or dragging changes the
    * order the caller receives. They go under "ruta" with result 686; with nothing checked the
    * activity stays open.
    */
   public final void returnSelectedRoute() {
      ArrayList<Long> aux = new ArrayList<>();
      for (WaypointItem item : waypoints) {
         if (item.selected) {
            aux.add(item.point.dbId);
         }
      }
      if (aux.size() > 0) {
         long[] ids = new long[aux.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = aux.get(i);
         }
         getIntent().putExtra("ruta", ids);
         setResult(686, getIntent());
         finish();
      } else {
         Toast2.makeText(this, R.string.nada_selec, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Collects ids the same way as returnSelectedRoute, but returns them under "wpts" with result
    * 636 together with the asOverlay flag.
    */
   public final void returnWaypointsForOverlay(boolean asOverlay) {
      ArrayList<Long> aux = new ArrayList<>();
      for (WaypointItem item : waypoints) {
         if (item.selected) {
            aux.add(item.point.dbId);
         }
      }
      if (aux.size() > 0) {
         long[] ids = new long[aux.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = aux.get(i);
         }
         getIntent().putExtra("wpts", ids);
         getIntent().putExtra("asoverlay", asOverlay);
         setResult(636, getIntent());
         finish();
      } else {
         Toast2.makeText(this, R.string.nada_selec, Toast.LENGTH_LONG).show();
      }
   }

   public final void showTutorial() {
      ShowcaseConfig config = new ShowcaseConfig();
      config.setDelay(100L);
      config.setMaskColor(Color.argb(200, 20, 20, 20));
      config.setContentTextColor(getResources().getColor(R.color.gray_r));
      config.setDismissTextColor(Color.WHITE);
      MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
      sequence.setConfig(config);
      String exit = getString(R.string.exit2);
      String next = getString(R.string.next);
      String tit1 = getString(R.string.title_button_wpt);
      String tit2 = getString(R.string.title_upper_wpt);
      sequence.addSequenceItem(findViewById(R.id.bt_ver_mapa), tit1, getString(R.string.h_load_wpts1), next, exit);
      sequence.addSequenceItem(findViewById(R.id.bt_ver_mapa_ruta), tit1, getString(R.string.h_ver_wpts1), next, exit);
      sequence.addSequenceItem(findViewById(R.id.bt_exportar), tit1, getString(R.string.h_export_wpts1), next, exit);
      sequence.addSequenceItem(findViewById(R.id.bt_eliminar), tit1, getString(R.string.h_delete_wpts1), next, exit);
      sequence.addSequenceItem(findViewById(R.id.bt_mod_alt), tit1, getString(R.string.h_mod_alts1), next, exit);
      sequence.addSequenceItem(findViewById(R.id.bt_mass_mod), tit1, getString(R.string.h_mass_mod1), next, exit);
      // The import step is added only when its button was left visible in onCreate.
      if (findViewById(R.id.bt_import).getVisibility() == View.VISIBLE) {
         sequence.addSequenceItem(findViewById(R.id.bt_import), tit1, getString(R.string.h_wpt_import1), next, exit);
      }
      sequence.addSequenceItem(findViewById(R.id.bt_misc), tit1, getString(R.string.h_misc_wpts) + ":\n" + getString(R.string.h_search_wpts) + "\n" + getString(R.string.h_sort_wpts) + "\n" + getString(R.string.h_filter_wpts), next, exit);
      sequence.addSequenceItem(findViewById(R.id.menu_sel_all), tit2, getString(R.string.h_check_all), next, exit);
      sequence.addSequenceItem(findViewById(R.id.menu_unsel_all), tit2, getString(R.string.h_uncheck_all), next, exit);
      sequence.addSequenceItem(findViewById(R.id.menu_invert), tit2, getString(R.string.h_invert_sel), next, exit);
      sequence.addSequenceItem(findViewById(R.id.bt_midata), getString(R.string.h_custom_types), next, exit);
      sequence.addSequenceItem(folderButton, getString(R.string.h_select_folder), next, exit);
      sequence.addSequenceItem(findViewById(R.id.new_folder), getString(R.string.h_new_folder), next, exit);
      sequence.start();
   }

   public final void exportInBackground(final int opcion) {
      Toast2.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
      // Shallow clone: the background export iterates a fixed list even if waypoints is replaced,
      // but it still reads each shared item's current selected flag.
      final ArrayList<WaypointItem> aux = (ArrayList<WaypointItem>) waypoints.clone();
      final Runnable asyncTask = () -> exportWaypoints(aux, opcion);
      app.getExecutor().submit(asyncTask);
   }

   /**
    * Runs on the executor. Each checked waypoint is re-read from the database so the export uses
    * stored data, and ones no longer found are skipped.
    */
   private void exportWaypoints(ArrayList<WaypointItem> In, int wichButton) {
      Track exp = new Track();
      ArrayList<Waypoint3> aux = new ArrayList<>();
      for (WaypointItem item : In) {
         if (item.selected) {
            Waypoint3 disk = TrackDatabase.getInstance().getPoiById(item.point.dbId, false);
            if (disk != null) {
               aux.add(disk);
               if (wichButton == 3) {
                  // Option 3 also strings the waypoints into a track line in list order, with time
                  // 0 on every point.
                  TrackPoint2 tp = new TrackPoint2(disk.longitude, disk.latitude, disk.elevation, 0L);
                  exp.getLastSegment().appendPoint(tp, true);
               }
            }
         }
      }
      exp.setWaypoints(aux);
      // The "__yyyyMMdd_HHmm" time suffix is appended unless includeTimestamp is set and the
      // option is not 3; option 3 always gets it.
      String name = "Waypoints" + ((Aplicacion.instance.settings.includeTimestamp && wichButton != 3) ? "" : DateFormat.format("__yyyyMMdd'_'HHmm", new Date()).toString());
      exp.name = name;
      boolean vOk = false;
      String root = app.settings.dirRoutes;
      if (wichButton == 3) {
         // Statistics are computed only for the track stored by option 3.
         exp.recomputeStats(true, false);
      }
      if (wichButton == 0) {
         vOk = GpxExporter.exportGpx(root, exp);
      } else if (wichButton == 1) {
         vOk = TrackExportWriter.exportTrackKml(root, exp, false, null,
               false, false, false);
      } else if (wichButton == 2) {
         vOk = TrackExportWriter.exportTrackKml(root, exp, true, null,
               true, false, true);
      } else if (wichButton == 3) {
         // The track is saved without waypoints, and they are then linked to its new dbId in the
         // database. A dbId of -1 or below means saving failed, and vOk stays false.
         ArrayList<Waypoint3> wypAux = exp.getWaypoints();
         exp.setWaypoints(new ArrayList<Waypoint3>(0));
         exp.dbId = exp.saveNew();
         if (exp.dbId > -1L) {
            vOk = true;
            ArrayList<Long> ids = new ArrayList<>(1);
            ids.add(exp.dbId);
            TrackDatabase.getInstance().linkWaypointsToTracks(wypAux, ids);
         }
      } else if (wichButton == 4) {
         // Any other option leaves vOk false, which reports an error below.
         vOk = WaypointCsvExporter.exportWaypoints(exp, root);
      }
      // On success, the follow-up dialog runs on the UI thread unless the activity is closing.
      if (vOk) {
         Aplicacion.instance.showResourceMessage(R.string.file_create, Toast.LENGTH_SHORT);
         if (isFinishing()) {
            return;
         }
         runOnUiThread(() -> afterExport(wichButton, exp));
      } else {
         // Above API 18 a formatted message built from the track strings is shown; otherwise the
         // plain resource message is used.
         if (Build.VERSION.SDK_INT > 18) {
            Aplicacion.instance.showMessage(getString(R.string.error_file_create4, getString(R.string.err_track), getString(R.string.err_tracks)), Toast.LENGTH_LONG);
         } else {
            Aplicacion.instance.showResourceMessage(R.string.error_file_create, Toast.LENGTH_LONG);
         }
      }
   }

   /**
    * Option 3 stored a track rather than a file, so no share offer follows it; for the other
    * options the user is asked whether to share exp.
    */
   private void afterExport(int op, Track exp) {
      if (isFinishing() || op == 3) {
         return;
      }
      showActionDialog(120, exp);

   }

   /**
    * Null args send nothing.
    */
   public static void shareWaypoints(Object args) {
      if (args != null) {
         TrackShareHelper.sendTrackByEmail((Track) args);
      }
   }

   /**
    * Modes are 1 name, 2 date newest first, 3 type, 4 track id, 5 distance and 6 reverse of the
    * current order; 0 and any other value keep the order. The mode is written to preferences only
    * when it changed and no distance limit applies. Callers that re-apply sortMode repeat the same
    * step, so mode 6 flips the list each time it is re-applied.
    */
   public final void sortWaypoints(int metodo) {
      Comparator<WaypointItem> comp = null;
      if (metodo == 1) {
         comp = (lhs, rhs) -> compareByName(lhs, rhs);
      } else if (metodo == 2) {
         comp = (lhs, rhs) -> compareByDate(lhs, rhs);
      } else if (metodo == 5) {
         comp = (lhs, rhs) -> compareByDistance(lhs, rhs);
      } else if (metodo == 3) {
         comp = (lhs, rhs) -> compareByType(lhs, rhs);
      } else if (metodo == 4) {
         comp = (lhs, rhs) -> compareByTrackId(lhs, rhs);
      }
      if (comp != null) {
         // Collections.sort is stable, so items that compare equal keep their prior order; e.g.
         // without a reference point all distances are 0.
         Collections.sort(waypoints, comp);
      }
      if (metodo == 6) {
         Collections.reverse(waypoints);
      }
      if (distLimit == Double.MAX_VALUE && sortMode != metodo) {
         PreferenceProfiles.getProfilePrefs(null).edit().putInt("_wptsortmode", metodo).apply();
      }
      sortMode = metodo;
      listView.invalidateViews();
   }

   public static int compareByName(WaypointItem lhs, WaypointItem rhs) {
      return lhs.point.getName().compareToIgnoreCase(rhs.point.getName());

   }

   public static int compareByDate(WaypointItem lhs, WaypointItem rhs) {
      // The arguments are swapped for descending order. dateText built in loadWaypoints uses
      // "yyyy-MM-dd kk:mm", which sorts chronologically as text, and undated items (empty text)
      // sort last.
      return rhs.dateText.compareToIgnoreCase(lhs.dateText);

   }

   public static int compareByDistance(WaypointItem lhs, WaypointItem rhs) {
      // Compares the doubles directly and returns -1, 0 or 1.
      return lhs.distance > rhs.distance ? 1 : lhs.distance < rhs.distance ? -1 : 0;

   }

   public static int compareByType(WaypointItem lhs, WaypointItem rhs) {
      return lhs.type.compareToIgnoreCase(rhs.type);
   }

   public static int compareByTrackId(WaypointItem lhs, WaypointItem rhs) {
      return lhs.point.trackId > rhs.point.trackId ? 1 : lhs.point.trackId < rhs.point.trackId ? -1 : 0;
   }

   /**
    * Moves the dragged item within waypoints and carries its check state along. The order of
    * allWaypoints is untouched, so any later rebuild from it discards the manual order.
    */
   public DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
      @Override
      public void drop(int from, int to) {
         if (from != to) {
            WaypointItem item = waypoints.get(from);
            waypoints.remove(from);
            waypoints.add(to, item);
            ((DragSortListView) listView).moveCheckState(from, to);
            listView.invalidateViews();
         }
      }
   };

   public DragSortListView.DragScrollProfile dragProfile = new DragSortListView.DragScrollProfile() {

      // Above 0.8 the speed is the list size times 1000, e.g. 50 waypoints give 50000; otherwise
      // it is linear, e.g. 0.5 gives 5.
      @Override
      public float getSpeed(float w, long t) {
         if (w > 0.8f) {
            return waypoints.size() / 0.001f;
         } else {
            return 10.0f * w;
         }
      }
   };

   @Override
   public void onPause() {
      // Closes the row popup before the activity leaves the foreground.
      dismissActionMenu();
      super.onPause();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request codes: 9 is an edited waypoint, 19 mass modification, 777 the folder manager and
      // 29 the file chooser; each is started from this activity.
      switch (requestCode) {
         case 9:
            if (ready && waypoints != null && data != null) {
               // Only the edited waypoint is re-read, on the executor, and then merged in by
               // updateWaypoint.
               long id = data.getLongExtra("wpt_id", -1L);
               if (id > -1L) {
                  showProgressDialog(getString(R.string.proceso_largo), null, false);
                  final Runnable asyncTask = () -> reloadWaypoint(id);
                  app.getExecutor().execute(asyncTask);
               }
            }

            break;
         case 19:
         case 777:
            loadWaypoints(null);
            break;
         case 29:
            // data carries the chosen files as a List of LocalFile under "results"; an empty
            // selection imports nothing.
            if (resultCode == RESULT_OK) {
               List<LocalFile> sea;
               sea = (List<LocalFile>) data.getSerializableExtra("results");
               final String[] files = new String[sea.size()];
               for (int i = 0; i < files.length; i++) {
                  files[i] = sea.get(i).getAbsolutePath();
               }
               if (files.length > 0) {
                  showToastResIdAsync(R.string.proceso_largo);
                  loadFilesAsync(files);
               }
            }
            break;
      }
   }

   /**
    * Wraps the checked waypoints in a temporary track so AltitudeCalculator can process them, then
    * stores the changed waypoints. The branches are: DEM, computeAltitudes with a true first flag
    * for the alternative source, or computeAltitudes with a false first flag.
    */
   private void applyAltitudes(LayoutDialogFragment ld) {
      final RadioButton rbDem = (RadioButton) ld.getContentViewById(R.id.rb_dem);
      final RadioButton rbAlternative = (RadioButton) ld.getContentViewById(R.id.rb_alternative);
      Track trkAux = new Track();
      ArrayList<Waypoint3> aux = new ArrayList<>();
      for (WaypointItem item : waypoints) {
         if (item.selected) {
            aux.add(item.point);
         }
      }
      trkAux.setWaypoints(aux);

      // The radio states are read here on the UI thread, before the AsyncTask starts; the
      // background method uses only these copies.
      final boolean demChecked = rbDem.isChecked();
      final boolean alternativeChecked = rbAlternative.isChecked();
      AsyncTask<Track, Void, Boolean> asyncTask = new AsyncTask<Track, Void, Boolean>() {
         @Override
         public Boolean doInBackground(Track... params) {
            Track trk = params[0];

            boolean res = false;
            if (trk != null) {
               if (demChecked) {
                  res = AltitudeCalculator.applyDem(trk, true, true);
               } else if (alternativeChecked) {
                  res = AltitudeCalculator.computeAltitudes(trk, true, true, true);
               } else {
                  res = AltitudeCalculator.computeAltitudes(trk, false, true, true);
               }
            }
            // A cancelled task keeps its computed values out of the database.
            if (res && !isCancelled()) {
               TrackDatabase.getInstance().updatePois(params[0].getWaypoints());
               return true;
            }
            return false;
         }

         @Override
         public void onPostExecute(Boolean result) {
            dismissDialogSafely();
            if (result) {
               Toast2.makeText(app, R.string.altitude_ok, Toast.LENGTH_LONG).show();
               if (isFinishing()) {
                  return;
               }
               // The progress view shows while the full list reloads, so the new altitudes appear
               // in the rows.
               progressView.setVisibility(View.VISIBLE);
               listView.setVisibility(View.GONE);
               loadWaypoints(null);
            } else {
               Toast2.makeText(app, R.string.err_altitude, Toast.LENGTH_LONG).show();
            }
         }
      };
      asyncTask.execute(trkAux);
      // Cancelling the progress dialog calls cancel(true) on the task, which makes isCancelled
      // true and skips the database update.
      showProgressDialog(getString(R.string.proceso_largo), (dialog) -> cancelTask(asyncTask, dialog), false);
   }


   public final void loadFilesAsync(final String[] files) {
      final Runnable asyncTask = () -> loadWaypointFiles(files);
      app.getExecutor().submit(asyncTask);
   }

   /**
    * Runs on the executor. Each file's type comes from its last three characters lower-cased, e.g.
    * "a.GPX" gives "gpx", which fits the chooser's four extensions. Files that fail to load are
    * reported by name and skipped. Loaded waypoints go into the current folder (stored in color)
    * and are saved in one batch per file.
    */
   private void loadWaypointFiles(final String[] files) {

      ArrayList<WaypointItem> wiList = new ArrayList<>();
      for (String name : files) {
         String ext = name.substring(name.length() - 3, name.length()).toLowerCase();
         Track trk = TrackLoader.load(name, null, ext, false);
         if (trk == null) {
            Aplicacion.instance.showMessage(getString(R.string.msg_wpts_ko) + " " + name, Toast.LENGTH_LONG);
            continue;
         }
         for (Waypoint3 wpt : trk.getWaypoints()) {
            wpt.color = currentFolder;
            final WaypointItem item = new WaypointItem();
            item.point = wpt;
            if (!Double.isNaN(lat)) {
               double dist = GeoMath.distance(lat, lon, wpt.latitude, wpt.longitude);
               item.distanceText = TimeFormat.formatDistance(dist);
               item.distance = dist;
            } else {
               item.distanceText = "";
            }
            if (wpt.date != null) {
               // dateText here comes from TimeFormat.formatDate rather than the pattern used in
               // loadWaypoints.
               item.dateText = TimeFormat.formatDate(wpt.date);
            } else {
               item.dateText = "";
            }
            // The type name comes from the shared type cache by the waypoint's index. null becomes
            // empty text, so compareByType and filterByType can call methods on it.
            item.type = Waypoint3.getCache().findById(wpt.index).name;
            if (item.type == null) {
               item.type = "";
            }
            item.trackName = trackNames.get(wpt.trackId);
            if (item.trackName == null) {
               item.trackName = "";
            }
            wiList.add(item);
         }
         TrackDatabase.getInstance().savePoisBatch(trk.getWaypoints());
      }

      if (isFinishing()) {
         return;
      }
      handler.post(() -> addLoadedWaypoints(wiList));
   }

   private void addLoadedWaypoints(ArrayList<WaypointItem> wiList) {
      if (!ready || isFinishing()) {
         return;
      }
      // New items go to the front of allWaypoints; the visible list is then rebuilt with only the
      // folder filter and the current sort.
      allWaypoints.addAll(0, wiList);
      Toast2.makeText(getApplicationContext(), R.string.msg_wpts_ok, Toast.LENGTH_SHORT).show();
      waypoints = (ArrayList<WaypointItem>) allWaypoints.clone();
      waypoints = filterByFolder(allWaypoints, currentFolder);
      sortWaypoints(sortMode);
      if (waypoints.size() > 0) {
         setTitle(R.string.waypoints_title);
      }
      listView.invalidateViews();
   }

   /**
    * Runs on the executor and works on a copy of the visible list, in a fixed order. The steps are
    * invert (all waypoints minus the visible ones), checked only, track names, reset, type, date
    * and distance. Reset replaces the result with all waypoints in the current folder. Example:
    * with 40 loaded and 10 visible, invert gives 30. The result reaches the UI thread through
    * handler.
    */
   private void applyFilters(final CheckBox invertBox, CheckBox checkedOnlyBox, CheckBox trackBox, Button trackButton, CheckBox resetBox, CheckBox typeBox, Button typeButton, CheckBox dateBox, DatePicker menor, DatePicker mayor, CheckBox distanceBox, EditText menorD, EditText mayorD) {
      boolean changed = false;
      boolean reset = false;
      ArrayList<WaypointItem> wf = (ArrayList<WaypointItem>) waypoints.clone();
      if (invertBox.isChecked()) {
         ArrayList<WaypointItem> nW = (ArrayList<WaypointItem>) allWaypoints.clone();
         for (WaypointItem item : wf) {
            nW.remove(item);
         }
         wf = nW;
      }
      if (checkedOnlyBox.isChecked()) {
         wf = filterSelected(wf);
      }
      if (trackBox.isChecked()) {
         changed = true;
         wf = filterByTrackName(wf, trackButton.getText().toString());
      }
      if (resetBox.isChecked()) {
         wf = filterByFolder((ArrayList<WaypointItem>) allWaypoints.clone(), currentFolder);
         reset = true;
      }
      if (typeBox.isChecked()) {
         changed = true;
         wf = filterByType(wf, typeButton.getText().toString());
      }
      // Type and track selections are saved only when one of those two filters was used.
      if (changed) {
         savePrefs(typeButton.getText().toString(), trackButton.getText().toString());
      }
      if (dateBox.isChecked()) {
         Calendar datini = Calendar.getInstance();
         datini.set(menor.getYear(), menor.getMonth(), menor.getDayOfMonth());
         Calendar datfin = Calendar.getInstance();
         // One day is added to the end date so waypoints on that day pass the strict upper bound.
         // Both Calendars keep the current time of day, and a day past the month's end rolls into
         // the next month.
         datfin.set(mayor.getYear(), mayor.getMonth(), mayor.getDayOfMonth() + 1);
         wf = filterByDate(wf, datini.getTimeInMillis(), datfin.getTimeInMillis());
      }
      if (distanceBox.isChecked()) {
         try {
            // Entered values are divided by distanceFactor to convert display units into the units
            // of item.distance. An empty or unparsable field skips the distance filter.
            double menorDm = Double.parseDouble(menorD.getText().toString()) / app.settings.distanceFactor;
            double mayorDm = Double.parseDouble(mayorD.getText().toString()) / app.settings.distanceFactor;
            wf = filterByDistance(wf, menorDm, mayorDm);
         } catch (Exception ex) {
            // invalid distances: no distance filter
         }
      }
      final ArrayList<WaypointItem> fwf = wf;
      final boolean wasReset = reset;
      handler.post(() -> applyFilterResult(fwf, wasReset, invertBox));
   }

   /**
    * Runs on the UI thread and clears cancelled for the next run.
    */
   private void applyFilterResult(final ArrayList<WaypointItem> wf, boolean reset, CheckBox invert) {
      if (isFinishing()) {
         return;
      }
      waypoints = wf;
      cancelled = false;
      dismissDialogSafely();
      // A reset list was rebuilt from allWaypoints, so it is sorted again; otherwise the filtered
      // list keeps its order.
      if (reset) {
         sortWaypoints(sortMode);
      } else {
         listView.invalidateViews();
      }
      // When listing a fixed id set, an inverted filter ends the activity.
      if (poiIds != null && invert.isChecked()) {
         finish();
      }
   }

   /**
    * Replaces the edited waypoint's point and recomputes its distance and type; dateText and
    * trackName keep their old values. The view is then rebuilt with the folder filter and sort,
    * dropping other filters.
    */
   private void updateWaypoint(Waypoint3 realWpt) {
      if (isFinishing()) {
         return;
      }
      dismissDialogSafely();
      if (realWpt == null) {
         return;
      }
      for (WaypointItem item : allWaypoints) {
         if (item.point.dbId != realWpt.dbId) {
            continue;
         }
         item.point = realWpt;
         if (!Double.isNaN(lat)) {
            double dist = GeoMath.distance(lat, lon, realWpt.latitude, realWpt.longitude);
            item.distanceText = TimeFormat.formatDistance(dist);
            item.distance = dist;
         }

         item.type = Waypoint3.getCache().findById(realWpt.index).name;
         if (item.type == null) {
            item.type = "";
         }
         break;
      }
      waypoints = filterByFolder(allWaypoints, currentFolder);
      sortWaypoints(sortMode);
      if (listView.getAdapter() != null) {
         listView.invalidateViews();
      }
   }

   private void reloadWaypoint(final long id) {
      final Waypoint3 realWpt = TrackDatabase.getInstance().getPoiById(id, false);
      runOnUiThread(() -> updateWaypoint(realWpt));
   }

   /**
    * Fills the filter dialog from saved preferences. The distance hints get the unit label, and
    * the track and type buttons show the last newline-joined choices. The boolean arrays preselect
    * matching names and are passed to each picker opening.
    */
   private void setupFilterView(View v) {
      EditText menorD = v.findViewById(R.id.EditTextDesdeDist);
      EditText mayorD = v.findViewById(R.id.EditTextHastaDist);
      String units = app.settings.distanceUnitLabel;
      menorD.setHint(menorD.getHint() + " (" + units + ")");
      mayorD.setHint(mayorD.getHint() + " (" + units + ")");
      String[] filtros = loadFilterPrefs();
      Button trackButton = v.findViewById(R.id.SpinnerTrack);
      Button typeButton = v.findViewById(R.id.SpinnerTipo);
      trackButton.setText(filtros[1]);
      typeButton.setText(filtros[0]);

      final boolean[] checkedTracks = new boolean[trackNames.size()];
      // Track names are sorted alphabetically, so checkedTracks indexes line up with this sorted
      // array, not with trackNames order.
      String[] trackStrings = trackNames.values().toArray(new String[0]);
      Arrays.sort(trackStrings);
      selectMatching(checkedTracks, trackStrings, filtros[1]);
      trackButton.setOnClickListener(view -> {
         showTrackPicker(trackStrings, checkedTracks, trackButton, view);
      });
      String[] tiposStrings = Waypoint3.getCache().getTypeNames();
      Arrays.sort(tiposStrings);
      final boolean[] checkedTypes = new boolean[tiposStrings.length];
      selectMatching(checkedTypes, tiposStrings, filtros[0]);
      typeButton.setOnClickListener(view -> {

         showTypePicker(tiposStrings, checkedTypes, typeButton, view);
      });
      CheckBox trackBox = v.findViewById(R.id.CheckBoxTrack);
      CheckBox typeBox = v.findViewById(R.id.CheckBoxTipo);
      CheckBox dateBox = v.findViewById(R.id.CheckBoxFecha);
      CheckBox distanceBox = v.findViewById(R.id.CheckBoxDistancia);
      CheckBox invertBox = v.findViewById(R.id.CheckBoxInv);
      CheckBox checkedOnlyBox = v.findViewById(R.id.CheckBoxChecked);
      CheckBox resetBox = v.findViewById(R.id.CheckResetFilter);
      // Inv, Checked and ResetFilter go in as invertBox..resetBox, so those three exclude each other and the
      // other four. Track, Tipo, Fecha and Distancia can be combined freely.
      CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) ->
            updateExclusiveChecks(invertBox, checkedOnlyBox, resetBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
      trackBox.setOnCheckedChangeListener(listener);
      typeBox.setOnCheckedChangeListener(listener);
      dateBox.setOnCheckedChangeListener(listener);
      distanceBox.setOnCheckedChangeListener(listener);
      invertBox.setOnCheckedChangeListener(listener);
      checkedOnlyBox.setOnCheckedChangeListener(listener);
      resetBox.setOnCheckedChangeListener(listener);
   }


   /**
    * Cancels a running load so its posted UI step returns early, then empties the lists.
    */
   @Override
   public void onDestroy() {
      if (loadTask != null) {
         loadTask.cancel();
      }
      loadTask = null;
      allWaypoints.clear();
      if (waypoints != null) {
         waypoints.clear();
      }
      if (tracks != null) {
         tracks.clear();
      }
      if (trackNames != null) {
         trackNames.clear();
      }
      super.onDestroy();
   }

   /**
    * Only the tapped row index is saved; loadWaypoints re-reads the list and clamps the index.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("wptSelected", selectedIndex);
   }

   /**
    * For each newline-separated name, marks the first equal entry of items; names not found are
    * ignored. Example: items {"A","B","C"} with matching "C\nA" gives {true,false,true}.
    */
   public final void selectMatching(boolean[] array, String[] items, String matching) {
      String[] aux = matching.split("\\\n");
      for (String s : aux) {
         for (int j = 0; j < array.length; j++) {
            if (s.equals(items[j])) {
               array[j] = true;
               break;
            }
         }
      }
   }

   /**
    * Saved in the current profile under wpts_tipos and wpts_tracks; loadFilterPrefs reads them
    * back as index 0 types and index 1 tracks, empty when unset.
    */
   public final void savePrefs(String types, String tracks) {
      SharedPreferences.Editor ed = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
      ed.putString("wpts_tipos", types);
      ed.putString("wpts_tracks", tracks);
      ed.apply();
   }

   public static String[] loadFilterPrefs() {
      SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
      String[] salida = new String[2];
      salida[0] = prefs.getString("wpts_tipos", "");
      salida[1] = prefs.getString("wpts_tracks", "");
      return salida;
   }

   /**
    * On accept, joins the checked type names with newlines and drops the final one, e.g. checked B
    * and D give "B\nD". The button text is later split by filterByType and saved by savePrefs.
    */
   private void showTypePicker(final String[] tiposStrings, final boolean[] aCItems, final Button typeButton, View view) {
      final ChoiceDialogFragment newDialog = ChoiceDialogFragment.newInstance("mch", null, tiposStrings, aCItems, true, true, true);
      ChoiceDialogFragment.Callback callback = new ChoiceDialogFragment.Callback() {
         @Override
         public void onAccept(String id, String[] entries, boolean[] checked) {
            StringBuilder aux = new StringBuilder();
            for (int i = 0; i < checked.length; i++) {
               if (checked[i]) {
                  aux.append(tiposStrings[i]).append("\n");
               }
            }
            if (aux.length() > 0) {
               aux.deleteCharAt(aux.length() - 1);
            }
            typeButton.setText(aux.toString());
         }

         @Override
         public void onCancel(String id) {
         }

         @Override
         public void onDismiss(String id) {
         }
      };
      newDialog.setCallback(callback);
      newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dm", true);
   }

   /**
    * Joins names the same way as showTypePicker, taking the flags from aCItems.
    */
   private void showTrackPicker(final String[] items, final boolean[] aCItems, final Button trackButton, View view) {
      final ChoiceDialogFragment newDialog = ChoiceDialogFragment.newInstance("mch", null, items, aCItems, true, true, true);
      ChoiceDialogFragment.Callback callback = new ChoiceDialogFragment.Callback() {
         @Override
         public void onAccept(String id, String[] entries, boolean[] checked) {
            StringBuilder aux = new StringBuilder();
            for (int i = 0; i < aCItems.length; i++) {
               if (aCItems[i]) {
                  aux.append(items[i]).append("\n");
               }
            }
            if (aux.length() > 0) {
               aux.deleteCharAt(aux.length() - 1);
            }
            trackButton.setText(aux.toString());
         }

         @Override
         public void onCancel(String id) {
         }

         @Override
         public void onDismiss(String id) {

         }
      };
      newDialog.setCallback(callback);
      newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dm2", true);
   }

   /**
    * Loads in a BackgroundTask on the executor, then finishes on the UI thread through handler.
    * Inside it, this refers to the task, so this.cancelled is the task's own flag set by cancel()
    * in onDestroy. That flag is checked between stages and again in the posted step.
    */
   public final void loadWaypoints(final Bundle savedInstanceState) {
      ready = false;
      loadTask = new BackgroundTask() {
         @Override
         public void run() {
            List<Waypoint3> val = new ArrayList<>();
            final HashMap<Long, String> loadedTrackNames = new HashMap<>();
            // Waits in 100 ms steps until the application leaves INICIANDO or the task is
            // cancelled.
            while (!this.cancelled && app.getState() == Aplicacion.InitState.INICIANDO) {
               try {
                  Thread.sleep(100);
               } catch (InterruptedException e) {
               }
            }
            if (this.cancelled) {
               return;
            }
            final long t0 = System.currentTimeMillis();
            // Source: one track's waypoints, the given id set, or all stored waypoints.
            if (trackId > -1L) {
               Track t = TrackDatabase.getInstance().loadTrack(trackId, true, false, true, false);
               if (t != null) {
                  val = t.getWaypoints();
               }
            } else if (poiIds != null) {
               Track newTrk = new Track();
               newTrk.assignCategories(poiIds, false);
               val = newTrk.getWaypoints();
            } else {
               val = new ArrayList<>(TrackDatabase.getInstance().loadPois(-1, true));
            }

            if (this.cancelled) {
               return;
            }

            ArrayList<Track> trks = TrackDatabase.getInstance().loadAllTracks(true, false, false);

            if (this.cancelled) {
               return;
            }
            for (Track look : trks) {
               if (look.name == null) {
                  continue;
               }
               // Names are cut to 25 characters in the Track objects themselves, which
               // filterByTrackName relies on to match trackNames.
               if (look.name.length() > 25) {
                  look.name = look.name.substring(0, 25);
               }
               loadedTrackNames.put(look.dbId, look.name);
            }

            final ArrayList<WaypointItem> wpts = new ArrayList<WaypointItem>(val.size());
            if (val.size() != 0) {

               for (Waypoint3 wpt : val) {
                  final WaypointItem item = new WaypointItem();
                  item.point = wpt;
                  if (!Double.isNaN(lat)) {
                     double dist = GeoMath.distance(lat, lon, wpt.latitude, wpt.longitude);
                     item.distanceText = TimeFormat.formatDistance(dist);
                     item.distance = dist;
                  } else {
                     item.distanceText = "";
                  }
                  if (wpt.date != null) {
                     item.dateText = DateFormat.format("yyyy-MM-dd kk:mm", wpt.date).toString();
                  } else {
                     item.dateText = "";
                  }
                  item.type = Waypoint3.getCache().findById(wpt.index).name;
                  if (item.type == null) {
                     item.type = "";
                  }
                  item.trackName = loadedTrackNames.get(wpt.trackId);
                  if (item.trackName == null) {
                     item.trackName = "";
                  }
                  wpts.add(item);
                  if (this.cancelled) {
                     return;
                  }
               }
            }
            // The built list is reversed before display; this is the order shown when the sort
            // mode keeps the order.
            Collections.reverse(wpts);
            // Loading that took over 12 seconds triggers the large-list warning (code 122) once
            // the list appears.
            final boolean slow = (System.currentTimeMillis() - t0) > 12000;
            final ArrayList<Track> loadedTracks = trks;
            handler.post(() -> {
               if (this.cancelled) {
                  return;
               }
               tracks = loadedTracks;
               trackNames = loadedTrackNames;
               allWaypoints.clear();
               allWaypoints.addAll(wpts);
               waypoints = (ArrayList<WaypointItem>) allWaypoints.clone();
               // The empty title is set only on a fresh start, not after a configuration change or
               // a restore.
               if (getLastNonConfigurationInstance() == null && savedInstanceState == null &&
                  allWaypoints.size() == 0) {
                  setTitle(getString(R.string.no_wpts));
               }

               // The folder, distance-limit and track filters apply in that order to the freshly
               // loaded copy.
               waypoints = filterByFolder(waypoints, currentFolder);

               if (distLimit < Double.MAX_VALUE) {
                  waypoints = filterByDistance(waypoints, 0, distLimit);

               }
               if (trackId != -1L) {
                  waypoints = filterByTrackId(waypoints, trackId);
               }

               // A retained non-configuration instance replaces the list entirely: ary[0] is
               // selectedIndex and ary[1] the previous waypoints list.
               final Object data = getLastNonConfigurationInstance();
               if (data != null) {
                  final Object[] ary = (Object[]) data;
                  selectedIndex = (Integer) ary[0];
                  waypoints = (ArrayList<WaypointItem>) ary[1];

               } else if (savedInstanceState != null) {
                  selectedIndex = savedInstanceState.getInt("wptSelected");
               }
               // A restored index past the end of the new list is dropped.
               if (selectedIndex >= waypoints.size()) {
                  selectedIndex = -1;
               }
               // ready is set before the adapter and sort, so sortWaypoints and later actions see
               // a usable list.
               ready = true;
               listView.setAdapter(new WaypointAdapter());
               // With a distance limit, mode 5 is applied and, because distLimit is set, not saved
               // as the preferred mode.
               if (distLimit < Double.MAX_VALUE) {
                  sortWaypoints(5);  // by distance
               } else {
                  sortMode = PreferenceProfiles.getProfilePrefs(null).getInt("_wptsortmode",
                     app.settings.defaultSortMode);
                  sortWaypoints(sortMode);
               }
               progressView.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this, android.R.anim.fade_out));
               progressView.setVisibility(View.GONE);
               listView.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this, android.R.anim.fade_in));
               listView.setVisibility(View.VISIBLE);
               if (slow) {
                  showActionDialog(122, null);
               }
            });
         }
      };
      app.getExecutor().submit(loadTask);
   }

   /**
    * Stores the chosen folder as def_folder, then rebuilds the view from allWaypoints with the
    * folder filter and current sort, dropping other filters.
    */
   private void onFolderSelected(final String[] sea, DialogInterface dia, int item) {
      folderButton.setText(sea[item]);
      currentFolder = sea[item];
      String perfil = null;
      SharedPreferences.Editor ed = PreferenceProfiles.getProfileEditor(perfil);
      ed.putString("def_folder", currentFolder).apply();
      waypoints = filterByFolder(allWaypoints, currentFolder);
      sortWaypoints(sortMode);
      listView.invalidateViews();
   }

   private void acceptLargeWarning() {
      app.settings.largeWarningAccepted = true;
   }

   private void onLoadChoice(DialogInterface dialog, int item) {
      // Index 1 returns the checked waypoints as an overlay; any other index returns them as plain
      // waypoints.
      boolean all = (item == 1);
      returnWaypointsForOverlay(all);
   }

   private void onSortChoice(DialogInterface dialog, int item) {
      sortWaypoints(item);
   }

   private void onExportChoice(DialogInterface dialog, int item) {
      exportInBackground(item);
   }

   private void onActionChoice(DialogInterface dialog, int item) {
      if (item == 0) {
         onMenuAction(13);
      } else if (item == 1) {
         onMenuAction(15);
      } else if (item == 2) {
         onMenuAction(12);
      }
   }

   /**
    * Draws waypoints by position. getItem returns the position, not the item, so callers read
    * waypoints directly.
    */
   public class WaypointAdapter extends BaseAdapter {
      public final String dateFormat, trackFormat, distanceFormat;

      WaypointAdapter() {
         dateFormat = getString(R.string.date2) + " %s";
         trackFormat = getString(R.string.track) + ": %s";
         distanceFormat = getString(R.string.distancia_to) + " %s";
      }

      @Override
      public int getCount() {
         return waypoints.size();
      }

      @Override
      public Object getItem(int position) {
         return position;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      public final View.OnClickListener checkClickListener = v -> onCheckClick(v);

      /**
       * Toggles both the row's check view and the model's selected flag, and swaps the background
       * drawable to match. Views without a WaypointItem tag, or with another id, are ignored.
       */
      public void onCheckClick(View v) {
         WaypointItem item = (WaypointItem) v.getTag();

         if (item != null && v.getId() == R.id.checkBox) {

            CheckedTextView cb = (CheckedTextView) v;
            boolean isChecked = cb.isChecked();
            isChecked = !isChecked;
            cb.setChecked(isChecked);
            item.selected = isChecked;
            if (isChecked) {
               v.setBackgroundResource(R.drawable.btn_check_on);
            } else {
               v.setBackgroundResource(R.drawable.btn_check_off);
            }
         }

      }


      @Override
      public View getView(int position, View v, ViewGroup parent) {
         // Recycled rows are reused; every field and the check state are set again below, so
         // nothing from a previous row remains.
         if (v == null) {
            v = getLayoutInflater().inflate(R.layout.wptlist, null);
         }
         TextView tv = (TextView) v.findViewById(R.id.NombreTrack);
         tv.setTypeface(DashboardViews.boldTypeface);
         TextView tv2T = (TextView) v.findViewById(R.id.TipoTrack);
         TextView tv3D = (TextView) v.findViewById(R.id.FechaTrack);
         TextView tv4T = (TextView) v.findViewById(R.id.DistTrack);
         TextView tv5T = (TextView) v.findViewById(R.id.TimeTrack);
         CheckedTextView checkT = (CheckedTextView) v.findViewById(R.id.checkBox);
         ImageView iv6 = (ImageView) v.findViewById(R.id.IV_1);
         WaypointItem item = waypoints.get(position);

         tv.setText(item.point.getName());
         tv2T.setText(item.type);
         tv3D.setText(String.format(dateFormat, item.dateText));
         tv5T.setText(String.format(trackFormat, item.trackName));
         tv4T.setText(String.format(distanceFormat, item.distanceText));
         checkT.setOnClickListener(checkClickListener);
         checkT.setChecked(item.selected);

         // The waypoint icon is loaded on first display and kept on the Waypoint3.
         if (item.point.bitmap == null) {
            item.point.loadBitmap(true);
         }
         iv6.setImageBitmap(item.point.bitmap);

         if (item.selected) {
            checkT.setBackgroundResource(R.drawable.btn_check_on);
         } else {
            checkT.setBackgroundResource(R.drawable.btn_check_off);
         }
         // The item is tagged on the check view so onCheckClick can find it.
         checkT.setTag(item);
         v.setTag(item);


         return v;
      }

   }

   /**
    * Collects the filter dialog's views and shows a cancellable progress dialog whose cancel sets
    * cancelled. It then runs applyFilters on the executor.
    */
   private void showTrackPickerFilter(LayoutDialogFragment ld) {
      final View v = ld.getContentView();
      final Button trackButton = v.findViewById(R.id.SpinnerTrack);
      final Button typeButton = v.findViewById(R.id.SpinnerTipo);
      final CheckBox trackBox = v.findViewById(R.id.CheckBoxTrack);
      final CheckBox typeBox = v.findViewById(R.id.CheckBoxTipo);
      final CheckBox dateBox = v.findViewById(R.id.CheckBoxFecha);
      final CheckBox distanceBox = v.findViewById(R.id.CheckBoxDistancia);
      final CheckBox invertBox = v.findViewById(R.id.CheckBoxInv);
      final CheckBox checkedOnlyBox = v.findViewById(R.id.CheckBoxChecked);
      final CheckBox resetBox = v.findViewById(R.id.CheckResetFilter);
      final DatePicker menor = v.findViewById(R.id.DatePickerDesde);
      final DatePicker mayor = v.findViewById(R.id.DatePickerHasta);
      final EditText menorD = v.findViewById(R.id.EditTextDesdeDist);
      final EditText mayorD = v.findViewById(R.id.EditTextHastaDist);
      showProgressDialog(getString(R.string.proceso_largo), (dialog) -> onFilterCancelled(dialog), false);
      Runnable ft = () -> applyFilters(invertBox, checkedOnlyBox, trackBox, trackButton, resetBox, typeBox, typeButton, dateBox, menor, mayor, distanceBox, menorD, mayorD);
      app.getExecutor().submit(ft);
   }

   private void onFilterCancelled(DialogInterface dialog) {
      cancelled = true;
   }

   /**
    * Preselects DEM and hides the filter controls of the shared altitude layout.
    */
   public static void initAltitudeDialog(final LayoutDialogFragment ld, View v) {
      final RadioButton rbDem = (RadioButton) ld.getContentViewById(R.id.rb_dem);
      rbDem.setChecked(true);
      ld.getContentViewById(R.id.checkBox1).setVisibility(View.GONE);
      ld.getContentViewById(R.id.rb_filter).setVisibility(View.GONE);
      ld.getContentViewById(R.id.ll_filter).setVisibility(View.GONE);
   }

   public static void cancelTask(AsyncTask asyncTask, DialogInterface dialog) {
      asyncTask.cancel(true);
   }

   /**
    * One list row: the waypoint plus text precomputed at load, which getView, the filters and the
    * comparators read. distance is 0 when no reference point was given.
    */
   public class WaypointItem {
      public Waypoint3 point;
      public String type;
      public String dateText, distanceText, trackName;
      public double distance;
      public boolean selected;
   }

   /**
    * Handles messages sent to handler. what 0 swaps row arg1 with the one above, 1 swaps it with
    * the one below, and 2 removes it. After a swap the list scrolls one row to follow, and only
    * the visible list changes.
    */
   @Override
   public void onHandleMessage(Message msg, MiSherlockFragmentActivity acti) {
      ActivityWaypoints us = (ActivityWaypoints) acti;
      switch (msg.what) {
         case 0:
            int posi = msg.arg1;
            if (posi < waypoints.size()) {
               WaypointItem item = waypoints.get(posi - 1);
               waypoints.set(posi - 1, waypoints.get(posi));
               waypoints.set(posi, item);
               listView.invalidateViews();
               int firstV = us.listView.getFirstVisiblePosition();
               us.listView.setSelectionFromTop(firstV - 1, 0);
            }
            break;
         case 1:
            int posi2 = msg.arg1;
            if (posi2 < waypoints.size() - 1) {
               WaypointItem item = waypoints.get(posi2 + 1);
               waypoints.set(posi2 + 1, waypoints.get(posi2));
               waypoints.set(posi2, item);
               listView.invalidateViews();
               int firstV = us.listView.getFirstVisiblePosition();
               us.listView.setSelectionFromTop(firstV + 1, 0);
            }
            break;
         case 2:
            int posi3 = msg.arg1;
            if (posi3 < waypoints.size()) {
               waypoints.remove(posi3);
               listView.invalidateViews();
            }
            break;
      }
   }

}
