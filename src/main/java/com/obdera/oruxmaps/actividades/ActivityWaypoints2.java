/*
 * Lists the stored waypoints of one folder in a ListView fed by a CursorLoader. The user can check
 * rows and then export, delete, correct altitudes, mass-edit, import, filter, sort or search them,
 * or hand the selection back to the caller as an activity result. Every change of folder, sort
 * order, search text, filter or data ends in reloadList, which builds one SQL selection from the
 * folder, searchClause, filterClause, trackId and the caller's box, then restarts loader 0;
 * onLoadFinished swaps the new cursor into WaypointAdapter. checkedItems, keyed by waypoint dbId,
 * holds the selection across reloads, and bindView reads it to redraw each check. Slow database
 * and file work runs on the app executor or an AsyncTask and comes back through runOnUiThread or
 * the handler, checking isFinishing before it touches views.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.MenuPopup;
import unnamed.BackgroundTask;
import unnamed.MediaItem;
import unnamed.ChoiceDialogFragment;
import unnamed.ConfirmDialog;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.content.CursorLoader;
import unnamed.DashboardViews;
import unnamed.DialogHelper;
import unnamed.GeoMath;
import unnamed.GpxExporter;
import unnamed.TrackExportWriter;
import unnamed.LayoutDialogFragment;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import unnamed.MapMarker;
import unnamed.PreferenceProfiles;
import unnamed.TrackDatabase;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.TrackLoader;
import unnamed.TrackPoint2;
import unnamed.TrackShareHelper;
import unnamed.WaypointCsvExporter;
import unnamed.WaypointDatabase;
import unnamed.WaypointRowFactory;
import unnamed.WptFolders;
import unnamed.Waypoint3;

/**
 * Besides the activity itself, it serves as the loader callback for the waypoint cursor and as the
 * row click listener that opens the popup menu for one waypoint.
 */
public class ActivityWaypoints2 extends MiSherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Progress container shown while the list is empty; setupListAdapter fades it out and fades
     * the list in.
     */
    public View progressView;
    public ListView listView;
    public WaypointDatabase database;
    /**
     * Reference position from the "lat" and "lon" extras; both stay NaN when the caller sends
     * none, and bindView then leaves the distance text empty.
     */
    public double latitude;
    public double longitude;
    /**
     * Half-height and half-width, in degrees, of a box around latitude/longitude; onCreate derives
     * them from the "dist" extra and they stay 0 when that extra or the position is missing.
     */
    public double latitudeSpan, longitudeSpan;
    /**
     * Extra SQL fragment beginning with AND, set by onNewIntent from a search query; null means no
     * search term.
     */
    public String searchClause;
    /**
     * Column to sort by, set by setSortMode; while it is null reloadList puts no "orderby" in the
     * bundle, so the loader gets a null order.
     */
    public String orderBy;
    /**
     * Concatenated AND groups from the filter dialog; applyFilter empties it before rebuilding,
     * and each add*Filter method appends one group to it.
     */
    public String filterClause = "";
    /**
     * Selection keyed by waypoint dbId. bindView makes a fresh WaypointItem for every row it
     * binds, so this map, not the items, is what keeps the check state across cursor swaps.
     */
    public LongSparseArray<WaypointItem> checkedItems = new LongSparseArray<WaypointItem>();
    /**
     * Track dbId to name, each name cut to 25 characters, filled by loadTrackNames and read by
     * bindView and the track part of the filter dialog.
     */
    public LongSparseArray<String> trackNames = new LongSparseArray<>();
    /**
     * Background work posts its follow-up reloads and toasts through this handler so they run on
     * the UI thread.
     */
    public final Handler handler = new ActivityHandler(this);
    /**
     * Double.MAX_VALUE means the caller gave no radius, and reloadList then adds no box.
     */
    public double maxDistance = Double.MAX_VALUE;
    /**
     * -1 lists waypoints of every track; a value from the "track" extra limits the list to that
     * track and hides the import button.
     */
    public long trackId = -1;
    public WaypointAdapter adapter;
    /**
     * Sort direction for orderBy; setSortMode with index 4 flips it.
     */
    public boolean ascending = true;
    /**
     * Folder whose waypoints are shown; the string R.string.defaultt is the one folder name that
     * also matches an empty or NULL poifolder.
     */
    public String folder;
    public Button folderButton;
    /**
     * Cancelled and cleared in onDestroy when it is set.
     */
    public BackgroundTask backgroundTask;
    /**
     * Row last clicked; the popup actions, the detail dialog and single delete all act on it.
     */
    public WaypointItem selectedItem;
    /**
     * Open popup for a clicked row; dismissMenu closes it and sets it back to null.
     */
    public MenuPopup popupMenu;

    public ActivityWaypoints2() {
        super();
    }

    /**
     * Shows a short hint toast; the long-press listener uses it for the bottom-bar buttons.
     */
    private void showHelp(int stringResId) {
        app.showResourceMessage(stringResId, Toast.LENGTH_SHORT);
    }

    /**
     * Central dispatcher shared by the options menu, the bottom bar (each button's tag is its
     * action id), the misc dialog, the list dialog and the filter. It returns false only for ids
     * it does not know, so onOptionsItemSelected reports such menu items as unhandled.
     */
    public final boolean onActionSelected(int itemId) {
        switch (itemId) {
            // Opens the waypoint types manager; no result is expected.
            case 10: {
                Intent intent = new Intent(ActivityWaypoints2.this, ActivityWptTiposManager.class);
                startActivity(intent);
            }
            break;
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_help:
                showTutorial();
                break;
            case R.id.menu_lista_wpts:
                new DialogHelper().createDialogFromResource(this, (d, i) -> onSelectListClick(d, i), R.array.entries_list_select_wpts).show();
                break;
            // Only entries whose checked flag is set go out, as a long[] under "ids"; the result
            // arrives with request code 19 and reloads the list.
            case 1:
                if (hasSelection()) {
                    Intent intent = new Intent(ActivityWaypoints2.this, ActivityWptMassMod.class);
                    ArrayList<WaypointItem> selectedItems = new ArrayList<WaypointItem>();
                    for (int j = 0; j < checkedItems.size(); j++) {
                        WaypointItem tmp = checkedItems.valueAt(j);
                        if (tmp.checked) {
                            selectedItems.add(tmp);
                        }
                    }
                    // The ids are copied into a primitive array because the intent extra is a
                    // long[].
                    long dbId[] = new long[selectedItems.size()];
                    for (int j = 0; j < dbId.length; j++) {
                        WaypointItem tmp = selectedItems.get(j);
                        dbId[j] = (tmp.waypoint.dbId);
                    }
                    intent.putExtra("ids", dbId);
                    startActivityForResult(intent, 19);
                } else {
                    showToastResIdAsync(R.string.nada_selec);
                }
                break;
            // Export and delete only open a dialog through runAction, and only when something is
            // checked; otherwise a "nothing selected" toast is shown.
            case 2:
                if (hasSelection()) {
                    runAction(115, null);
                } else {
                    showToastResIdAsync(R.string.nada_selec);
                }
                break;
            case 3:
                if (hasSelection()) {
                    runAction(112, null);
                } else {
                    showToastResIdAsync(R.string.nada_selec);
                }
                break;
            // Returns the checked ids to the caller as a route result (686).
            case 4:
                returnRouteSelection();
                break;
            case 5:
                runAction(121, null);
                break;
            case 6:
                runAction(118, null);
                break;
            case 12:
                runAction(114, null);
                break;
            case 13:
                runAction(113, null);
                break;
            // Multi-file picker rooted at the routes folder; the regex keeps kml, gpx, kmz and txt
            // names in any letter case, and the chosen paths come back under request code 29.
            case 14: {
                Intent intent = new Intent(this, FileChooserActivity.class);
                intent.putExtra("multi_selection", true);
                intent.putExtra("rootpath", (Parcelable) new LocalFile(app.settings.dirRoutes));
                intent.putExtra("regex_filename_filter", "(?si).*\\.(kml|gpx|kmz|txt)$");
                startActivityForResult(intent, 29);
            }
            break;
            case 15:
                onSearchRequested();
                break;
            case 16:
                if (hasSelection()) {
                    runAction(116, null);
                } else {
                    showToastResIdAsync(R.string.nada_selec);
                }
                break;
            // Sends every row in the current cursor, not just the checked ones; collectAndOpenMap
            // reads the ids on the executor behind a progress dialog that it dismisses itself.
            case 17:
                if (adapter != null && adapter.getCount() != 0) {
                    showProgressDialog(getString(R.string.proceso_largo), null, false);
                    Runnable runnable = () -> collectAndOpenMap();
                    app.getExecutor().submit(runnable);
                } else {
                    showToastResIdAsync(R.string.nada_selec);
                }
                break;
            // Sends every id in checkedItems to ActivityWaypoints under "poiss" with the reference
            // position; a result under request code 33 can be forwarded straight to this
            // activity's caller.
            case 18:
                if (hasSelection()) {
                    Intent intent = new Intent(ActivityWaypoints2.this, ActivityWaypoints.class);
                    intent.putExtra("lat", latitude);
                    intent.putExtra("lon", longitude);
                    long dbId[] = new long[checkedItems.size()];
                    for (int j = 0; j < dbId.length; j++) {
                        dbId[j] = checkedItems.valueAt(j).waypoint.dbId;
                    }
                    intent.putExtra("poiss", dbId);
                    startActivityForResult(intent, 33);
                } else {
                    showToastResIdAsync(R.string.nada_selec);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Unchecking a row removes its entry from checkedItems, so the map's size alone tells whether
     * anything is selected.
     */
    public final boolean hasSelection() {
        return checkedItems.size() > 0;
    }

    /**
     * type is the index picked in the export dialog: 0 GPX, 1 and 2 the two exportTrackKml
     * variants, 3 a new track saved to the database, 4 CSV. The checked items are copied here on
     * the UI thread, so the executor works on its own list while the user keeps changing checks.
     */
    public final void exportSelected(int type) {
        showToastResIdAsync(R.string.proceso_largo);
        ArrayList<WaypointItem> selectedItems = new ArrayList<WaypointItem>();
        for (int j = 0; j < checkedItems.size(); j++) {
            WaypointItem tmp = checkedItems.valueAt(j);
            if (tmp.checked) {
                selectedItems.add(tmp);
            }
        }
        Runnable runnable = () -> exportWaypoints(selectedItems, type);
        app.getExecutor().submit(runnable);
    }

    /**
     * Runs on the executor. Each waypoint is re-read from the database by dbId, so the export uses
     * the stored record, and ids that no longer resolve are skipped. For type 3 each point also
     * becomes a track point in the last segment, so the new track visits the waypoints in list
     * order, which LongSparseArray keeps sorted by dbId.
     */
    private void exportWaypoints(final ArrayList<WaypointItem> selected, int type) {

        Track track = new Track();
        ArrayList<Waypoint3> points = new ArrayList<Waypoint3>();
        for (WaypointItem tmp : selected) {
            if (tmp.checked) {
                Waypoint3 resolved = TrackDatabase.getInstance().getPoiById(tmp.waypoint.dbId, false);
                if (resolved != null) {
                    points.add(resolved);
                    if (type == 3) {
                        TrackPoint2 trackPoint2 = new TrackPoint2(resolved.longitude, resolved.latitude, resolved.elevation, 0L);
                        track.getLastSegment().appendPoint(trackPoint2, true);
                    }
                }
            }
        }

        track.setWaypoints(points);
        // With plainFileNames off, the name gets a "__" plus yyyyMMdd_HHmm suffix, so repeated
        // exports do not reuse one name.
        track.name = "Waypoints" + (Aplicacion.instance.settings.plainFileNames ? "" : DateFormat.format("__yyyyMMdd'_'HHmm", new Date()).toString());
        if (type == 3) {
            // Only the type 3 track has track points, so only it needs its statistics recomputed.
            track.recomputeStats(true, false);
        }
        boolean done = false;
        if (type == 0) {
            done = GpxExporter.exportGpx(app.settings.dirRoutes, track);
        } else if (type == 1) {
            done = TrackExportWriter.exportTrackKml(app.settings.dirRoutes, track, false, null, false, false, false);
        } else if (type == 2) {
            done = TrackExportWriter.exportTrackKml(app.settings.dirRoutes, track, true, null, true, false, true);
        } else if (type == 3) {
            // the waypoints are linked to the new track after it has been saved without them
            ArrayList<Waypoint3> trackWaypoints = track.getWaypoints();
            track.setWaypoints(new ArrayList<Waypoint3>(0));

            // saveNew returns the new track's dbId; a value below zero leaves done false and no
            // waypoints are linked.
            track.dbId = track.saveNew();
            if (track.dbId > -1) {
                done = true;
                ArrayList<Long> newRtes = new ArrayList<Long>(1);
                newRtes.add(track.dbId);
                // The waypoints saved aside above are now linked to the one new track id.
                TrackDatabase.getInstance().linkWaypointsToTracks(trackWaypoints, newRtes);
            }
        } else if (type == 4) {
            done = WaypointCsvExporter.exportWaypoints(track, app.settings.dirRoutes);
        }

        // On success the file types go on to the share prompt via onFileCreated; on failure a
        // longer error message is used from SDK 19 up and a plain one below it.
        if (done) {
            Aplicacion.instance.showResourceMessage(R.string.file_create, Toast.LENGTH_SHORT);
            if (!isFinishing()) {
                runOnUiThread(() -> onFileCreated(type, track));
            }

        } else {
            if (Build.VERSION.SDK_INT > 18) {
                Aplicacion.instance.showMessage(getString(R.string.error_file_create4, getString(R.string.err_track), getString(R.string.err_tracks)),
                                                Toast.LENGTH_LONG);

            } else {
                Aplicacion.instance.showResourceMessage(R.string.error_file_create, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Type 3 saved a database track rather than a file, so only the file exports lead to the share
     * prompt (action 120), which receives the exported Track.
     */
    private void onFileCreated(int type, Track track) {
        if (!isFinishing()) {
            if (type != 3) {
                runAction(120, track);
            }
        }
    }

    /**
     * Shared by collectAndOpenMap; the isFinishing check matters because it runs after executor
     * work that may outlive the activity.
     */
    private void startWaypointsActivity(long[] tmpIds) {
        if (!isFinishing()) {
            Intent intent = new Intent(ActivityWaypoints2.this, ActivityWaypoints.class);
            intent.putExtra("lat", latitude);
            intent.putExtra("lon", longitude);
            intent.putExtra("poiss", tmpIds);
            startActivityForResult(intent, 33);
        }
    }

    /**
     * Hands the paths to the executor; importFiles then posts the result back through the handler.
     */
    public final void importFilesAsync(final String[] files) {
        Runnable runnable = () -> importFiles(files);
        app.getExecutor().submit(runnable);

    }

    /**
     * Runs on the executor. The format passed to TrackLoader is the last three characters of each
     * path, lowercased, so "walk.GPX" gives "gpx". A file that fails to load only shows a message
     * and the rest still import; each loaded track's waypoints are saved in one batch.
     */
    private void importFiles(String[] files) {
        String suffix = "";
        for (int j = 0; j < files.length; j++) {
            suffix = files[j].substring(files[j].length() - 3, files[j].length()).toLowerCase();
            Track track = TrackLoader.load(files[j], null, suffix, false);
            if (track == null) {
                Aplicacion.instance.showMessage(getString(R.string.msg_wpts_ko) + " " + files[j], Toast.LENGTH_LONG);
            } else {
                TrackDatabase.getInstance().savePoisBatch(track.getWaypoints());
            }
        }
        // The toast and reload are posted once after all files, not once per file.
        if (!isFinishing()) {
            handler.post(() -> showImportSuccess());
        }
    }

    /**
     * Runs on the UI thread from the handler; it reloads so the new waypoints appear.
     */
    private void showImportSuccess() {
        if (!isFinishing()) {
            showToastResIdAsync(R.string.msg_wpts_ok);
            reloadList();
        }
    }

    /**
     * Checked waypoints are gathered and unchecked on the UI thread, deleted on the executor, and
     * the list is reloaded through the handler.
     */
    private void deleteSelected() {

        ArrayList<Waypoint3> selectedPois = new ArrayList<Waypoint3>();
        ArrayList<WaypointItem> selectedItems = new ArrayList<WaypointItem>();
        for (int j = 0; j < checkedItems.size(); j++) {
            WaypointItem tmp = checkedItems.valueAt(j);
            if (tmp.checked) {
                selectedPois.add(tmp.waypoint);
                selectedItems.add(tmp);
            }
        }
        // Entries are removed in a second pass because the first loop indexes checkedItems by
        // position and removing inside it would skip entries.
        for (WaypointItem tmp : selectedItems) {
            checkedItems.remove(tmp.waypoint.dbId);
        }
        showToastResIdAsync(R.string.proceso_largo);
        Runnable runnable = () -> deleteWaypoints(selectedPois);
        app.getExecutor().submit(runnable);
    }

    /**
     * Runs on the executor; the reload is posted back to the UI thread once the delete call
     * returns.
     */
    private void deleteWaypoints(ArrayList<Waypoint3> selectedPois) {
        TrackDatabase.getInstance().deletePois(selectedPois);
        handler.post(() -> reloadIfAlive());
    }

    /**
     * Handler target that skips the reload when the activity is already finishing.
     */
    private void reloadIfAlive() {
        if (!isFinishing()) {
            reloadList();
        }
    }

    /**
     * Confirm action of id 111. It also drops the id from checkedItems, so a later bulk action
     * cannot include the removed waypoint.
     */
    private void deleteSelectedItem() {
        WaypointItem item = selectedItem;
        if (item != null) {
            item.waypoint.removeAsync();
            checkedItems.remove(item.waypoint.dbId);
            reloadList();
        }
    }

    /**
     * The layout is inflated on the UI thread, the waypoint is re-read on the executor, and the
     * dialog is built back on the UI thread. With no selectedItem nothing happens and no progress
     * dialog appears.
     */
    public final void showWaypointDetails() {
        WaypointRowFactory factory = new WaypointRowFactory();
        View dialogView = View.inflate(this, R.layout.lista_wpt, null);
        final LinearLayout trackAndAlt = (LinearLayout) dialogView.findViewById(R.id.LinearLayout_lista_wpt_track);
        if (selectedItem != null) {
            showProgressDialog(getString(R.string.proceso_largo), null, false);
            Runnable runnable = () -> loadWaypointDialog(factory, trackAndAlt, dialogView);
            app.getExecutor().execute(runnable);
        }
    }

    /**
     * Reads selectedItem on the executor; the full record replaces the list copy held by the row.
     */
    private void loadWaypointDialog(WaypointRowFactory factory, final LinearLayout trackAndAlt, View dialogView) {
        final Waypoint3 loaded = TrackDatabase.getInstance().getPoiById(selectedItem.waypoint.dbId, false);
        runOnUiThread(() -> showWaypointDialog(loaded, factory, trackAndAlt, dialogView));
    }

    /**
     * The progress dialog is dismissed first in every case; when the waypoint no longer exists in
     * the database, no detail dialog follows.
     */
    private void showWaypointDialog(Waypoint3 loaded, WaypointRowFactory factory, LinearLayout trackAndAlt, View dialogView) {
        if (!isFinishing()) {
            dismissDialogSafely();
            if (loaded != null) {
                // The detail row reuses the distance text already formatted by bindView instead of
                // computing it again.
                trackAndAlt.addView(factory.createRow(this, loaded, 0, selectedItem.distanceText, null));
                ViewGroup viewGroup = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
                viewGroup.addView(dialogView);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setView(viewGroup).setOnCancelListener(null).setPositiveButton(R.string.ok, null);
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * popupMenu is cleared in finally, so a dismiss that throws is logged and not attempted again.
     */
    public final void dismissMenu() {
        if (popupMenu != null) {
            try {
                popupMenu.dismiss();
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error dismiss Qa");
            } finally {
                popupMenu = null;
            }
        }
    }

    @Override
    public void onPause() {
        // The popup is closed before pausing so it does not stay attached to a window that is
        // going away.
        dismissMenu();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return onActionSelected(item.getItemId());
    }

    /**
     * options must be the bundle built by reloadList; "orderby" is absent when no sort column is
     * set, which gives a null order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle options) {
        final String selection = options.getString("selection");
        final String order = options.getString("orderby");
        return new WaypointLoader(this, obtainDatabase(), selection, order);
    }

    /**
     * The adapter starts without a cursor and rows appear once the loader delivers. loadTrackNames
     * is started last; it ends in another reload so the rows pick up track names.
     */
    public final void setupListAdapter() {
        adapter = new WaypointAdapter(this, null, true);
        progressView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        progressView.setVisibility(View.GONE);
        listView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        loadTrackNames();
    }

    /**
     * Maps the misc dialog order (sort, search, filter) to the action ids 13, 15 and 12.
     */
    private void onMiscClick(DialogInterface dialog, int which) {
        if (which == 0) {
            onActionSelected(13);
        } else if (which == 1) {
            onActionSelected(15);
        } else if (which == 2) {
            onActionSelected(12);
        }
    }

    private void onSortModeClick(DialogInterface dialog, int which) {
        setSortMode(which);
    }

    /**
     * Runs on the executor behind a cancelable progress dialog. Cancelling sets the task's
     * cancelled flag; the check after loadAllTracks then skips filling the names and the reload.
     * Names longer than 25 characters are cut to their first 25, and tracks with a null name are
     * left out.
     */
    public final void loadTrackNames() {
        BackgroundTask task = new BackgroundTask() {

            @Override
            public void run() {

                ArrayList<Track> tracks = TrackDatabase.getInstance().loadAllTracks(true, false, false);
                if (cancelled) {
                    return;
                }
                for (Track track : tracks) {
                    if (track.name != null) {
                        if (track.name.length() > 25) {
                            track.name = track.name.substring(0, 25);
                        }
                        trackNames.put(track.dbId, track.name);
                    }
                }
                // The progress dialog is dismissed and the list reloaded on the UI thread, so the
                // rows show the freshly loaded track names.
                runOnUiThread(() -> onLoadDone());
            }

            private void onLoadDone() {
                ActivityWaypoints2.this.dismissDialogSafely();
                if (!ActivityWaypoints2.this.isFinishing()) {
                    reloadList();
                }
            }
        };
        showProgressDialog(getString(R.string.proceso_largo), (d) -> cancelTask(task, d), false);
        app.getExecutor().submit(task);

    }

    /**
     * which follows the sort dialog: 0 name, 1 time, 2 type, 3 track, 4 flips the direction and
     * keeps the column. Any other value, such as the default 10 that onCreate reads when nothing
     * is stored, changes nothing but still reloads. The index is stored as "__wptsortmode" for the
     * next start.
     */
    public final void setSortMode(int which) {
        switch (which) {
            case 0:
                orderBy = "poiname";
                break;
            case 1:
                orderBy = "poitime";
                break;
            case 2:
                orderBy = "poitipo";
                break;
            case 3:
                orderBy = "poitrack";
                break;
            case 4:
                ascending = !ascending;
                break;
        }
        reloadList();
        PreferenceProfiles.getProfilePrefs(null).edit().putInt("__wptsortmode", which).apply();
    }

    /**
     * Index 1 of the load dialog returns the checked waypoints as an overlay; any other index
     * returns them without.
     */
    private void onListTypeClick(DialogInterface dialog, int which) {
        returnWaypointSelection(which == 1);
    }

    /**
     * The choice is shown on the button, saved as "def_folder" for the next start, and applied by
     * a reload.
     */
    private void onFolderSelected(String[] entries, DialogInterface dialog, int which) {
        folderButton.setText(entries[which]);
        folder = entries[which];
        PreferenceProfiles.getProfileEditor(null).putString("def_folder", folder).apply();
        reloadList();
    }

    /**
     * Opens the folder list (action 117).
     */
    private void onFolderClick(View view) {
        runAction(117, null);
    }

    /**
     * The instance is fetched once and kept until onDestroy releases it; bindView relies on this
     * field being set by the time a cursor arrives.
     */
    public final WaypointDatabase obtainDatabase() {
        if (database == null) {
            database = WaypointDatabase.getInstance(this);
        }
        return database;
    }

    /**
     * Dismiss handler for the altitude progress dialog; cancel(true) also asks the worker thread
     * to stop.
     */
    public static void cancelTaskOnDismiss(AsyncTask task, DialogInterface dialog) {
        task.cancel(true);
    }

    /**
     * The folders manager returns under request code 777, which always reloads the list.
     */
    private void openFoldersManager(View view) {
        startActivityForResult(new Intent(ActivityWaypoints2.this, ActivityFoldersManager.class), 777);
    }

    /**
     * Dismiss handler for the track-name progress dialog.
     */
    public static void cancelTask(BackgroundTask task, DialogInterface dialog) {
        task.cancel();
    }

    /**
     * Builds the selection for loader 0. Example: folder O'Hara gives poifolder='O''Hara'. Only
     * for the default folder name do rows with an empty or NULL poifolder also match. The folder
     * term always comes first and each later fragment begins with AND, so they chain onto it. The
     * sort column is compared without regard to case.
     */
    public final void reloadList() {
        Bundle bundle = new Bundle();
        if (orderBy != null) {
            bundle.putString("orderby", orderBy + " COLLATE NOCASE" + (ascending ? " ASC" : " DESC"));
        }
        // quotes are doubled so the folder name stays a literal in the clause
        String escapedFolder = String.valueOf(folder).replace("'", "''");
        StringBuilder sb = new StringBuilder();
        if (getString(R.string.defaultt).equals(folder)) {
            sb.append("(").append("poifolder").append("='").append(escapedFolder).append("'");
            sb.append(" OR ").append("poifolder").append("='").append("'");
            sb.append(" OR ").append("poifolder").append(" IS NULL)");
        } else {
            sb.append("poifolder").append("='").append(escapedFolder).append("' ");
        }
        if (searchClause != null) {
            sb.append(searchClause);
        }
        if (filterClause != null) {
            sb.append(filterClause);
        }
        // The track id comes from the caller's "track" extra and is never changed here.
        if (trackId > -1) {
            sb.append(" AND ").append("poitrack").append("='").append(trackId).append("'");
        }
        // The box uses the spans computed once in onCreate: lat ± latitudeSpan and lon ±
        // longitudeSpan, with strict bounds on all four sides.
        if (maxDistance < Double.MAX_VALUE) {
            sb.append(" AND ").append("poilat").append(">'").append(latitude - latitudeSpan).append("' ").append(" AND ").append("poilat").append("<'").append(latitude + latitudeSpan).append("' ").append(" AND ").append("poilon").append(">'").append(longitude - longitudeSpan).append("' ").append(" AND ").append("poilon").append("<'").append(longitude + longitudeSpan).append("' ");
        }
        bundle.putString("selection", sb.toString());
        // Every reload restarts the one loader, so a query still running is dropped, not delivered.
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    /**
     * Binds each cursor row to the wptlist2 layout. Every bind builds a new WaypointItem and sets
     * it as the tag of both the row and its check box, where onItemClick and onCheckClick read it
     * back.
     */
    public final class WaypointAdapter extends CursorAdapter {

        /**
         * Label formats; each %s takes the matching text worked out in bindView.
         */
        public String dateFormat = getString(R.string.date2) + " %s";
        public String trackFormat = getString(R.string.track) + ": %s";
        public String distanceFormat = getString(R.string.distancia_to) + " %s";
        /**
         * Kept so newView can inflate with the activity's context.
         */
        public Context context;

        public WaypointAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            this.context = context;
        }

        /**
         * The item is rebuilt from the cursor on every bind, so nothing carried over from a
         * recycled view leaks into the new row.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView name = (TextView) view.findViewById(R.id.NombreTrack);
            name.setTypeface(DashboardViews.boldTypeface);
            TextView type = (TextView) view.findViewById(R.id.TipoTrack);
            TextView date = (TextView) view.findViewById(R.id.FechaTrack);
            TextView distance = (TextView) view.findViewById(R.id.DistTrack);
            TextView trackTV = (TextView) view.findViewById(R.id.TimeTrack);
            CheckedTextView checkBox = (CheckedTextView) view.findViewById(R.id.checkBox);
            ImageView image = (ImageView) view.findViewById(R.id.IV_1);
            WaypointItem item = new WaypointItem();
            // database was set by obtainDatabase in onCreateLoader, which runs before any cursor
            // reaches this adapter.
            Waypoint3 tmp = database.readWaypoint(cursor);
            item.waypoint = tmp;
            // Distance from the reference position, stored both as text for display and as a
            // number on the item.
            if (!Double.isNaN(latitude)) {
                double dist = GeoMath.distance(latitude, longitude, tmp.latitude, tmp.longitude);
                item.distanceText = TimeFormat.formatDistance(dist);
                item.distance = dist;
            } else {
                item.distanceText = "";
            }
            if (tmp.date != null) {
                item.dateText = TimeFormat.formatDate(tmp.date);
            } else {
                item.dateText = "";
            }
            // The type is looked up in the waypoint type cache by the waypoint's index; a null
            // name is shown as an empty string.
            MediaItem typeItem = Waypoint3.getCache().findById(tmp.index);
            item.typeName = typeItem.name;
            if (item.typeName == null) {
                item.typeName = "";
            }
            // trackNames may still be loading on the first bind; the row then shows an empty track
            // until the reload that loadTrackNames triggers.
            item.trackName = trackNames.get(tmp.trackId);
            if (item.trackName == null) {
                item.trackName = "";
            }
            // Check state comes only from membership in checkedItems, keyed by dbId.
            item.checked = checkedItems.get(tmp.dbId) != null;

            view.setTag(item);
            name.setText(item.waypoint.getName());
            type.setText(item.typeName);
            date.setText(String.format(dateFormat, item.dateText));
            trackTV.setText(String.format(trackFormat, item.trackName));
            distance.setText(String.format(distanceFormat, item.distanceText));

            // One shared listener serves every row; it finds its row's item through the box's tag.
            checkBox.setOnClickListener(checkClickListener);
            checkBox.setChecked(item.checked);
            // The bitmap is loaded on first bind and kept on the waypoint object, so later binds
            // of that object skip the load.
            if (tmp.bitmap == null) {
                tmp.loadBitmap(true);
            }
            image.setImageBitmap(item.waypoint.bitmap);
            // The background drawable mirrors the check state, so both have to be updated together
            // here and in onCheckClick.
            if (item.checked) {
                checkBox.setBackgroundResource(R.drawable.btn_check_on);
            } else {
                checkBox.setBackgroundResource(R.drawable.btn_check_off);
            }
            checkBox.setTag(item);
        }

        /**
         * Toggles the box itself, then adds the item to checkedItems or removes it by dbId, so the
         * choice survives cursor swaps and rebinds. A view with no item tag is ignored.
         */
        private void onCheckClick(View view) {
            WaypointItem itemSelected = (WaypointItem) view.getTag();
            if (itemSelected != null) {
                switch (view.getId()) {
                    case R.id.checkBox:
                        CheckedTextView check = (CheckedTextView) view;
                        check.setChecked(!check.isChecked());
                        itemSelected.checked = check.isChecked();
                        if (itemSelected.checked) {
                            checkedItems.put(itemSelected.waypoint.dbId, itemSelected);
                            view.setBackgroundResource(R.drawable.btn_check_on);
                        } else {
                            checkedItems.remove(itemSelected.waypoint.dbId);
                            view.setBackgroundResource(R.drawable.btn_check_off);
                        }

                        break;
                }
            }
        }

        public final View.OnClickListener checkClickListener = (view) -> onCheckClick(view);

        /**
         * The row is inflated against parent for its layout params but not attached; the ListView
         * attaches it.
         */
        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(this.context).inflate(R.layout.wptlist2, parent, false);
        }

    }

    /**
     * Stops any background task and empties the shared maps. WaypointDatabase.release is called
     * only when this activity actually fetched the instance.
     */
    @Override
    public void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        backgroundTask = null;
        if (checkedItems != null) {
            checkedItems.clear();
        }
        if (trackNames != null) {
            trackNames.clear();
        }
        if (database != null) {
            WaypointDatabase.release();
            database = null;
        }

        super.onDestroy();
    }

    /**
     * changeCursor closes the previous cursor, so each reload frees the one it replaces.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    /**
     * Drops the cursor before the loader closes it, so the list never reads a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);

    }

    /**
     * Dialog launcher by action id: 111 single delete, 112 bulk delete, 113 sort list, 114 filter,
     * 115 export format, 116 altitude, 117 folder list, 118 misc, 120 share (params is the
     * exported Track), 121 load mode. Each dialog's OK or item callback does the actual work.
     */
    public final void runAction(int id, Object params) {
        if (id == 111) {
            ConfirmDialog confirm = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
            confirm.setOkListener(() -> deleteSelectedItem());
            confirm.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_confirm_delete", true);
        } else if (id == 120) {
            ConfirmDialog confirm = ConfirmDialog.newInstance(getString(R.string.share_wpts), true);
            confirm.setOkListener(() -> shareTrack(params));
            confirm.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_share", true);
        } else if (id == 116) {
            LayoutDialogFragment dialog = LayoutDialogFragment.newInstanceWithTitle(getString(R.string.corr_alt), R.layout.dialog_altitude, true, true, true);
            dialog.setOkListener(() -> applyAltitudeCorrection(dialog));

            dialog.setContentInflatedListener((v) -> {
                setupAltitudeDialog(dialog, v);
            });
            dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_alts", true);
        } else if (id == 112) {
            ConfirmDialog confirm = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
            confirm.setOkListener(() -> deleteSelected());
            confirm.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_confir_del", true);

        } else if (id == 118) {
            String[] misc = new String[]{getString(R.string.sort_wpts), getString(R.string.search_wpts), getString(R.string.filter_wpts)};
            new DialogHelper().createItemsDialog(this, (d, i) -> onMiscClick(d, i), misc).show();
        } else if (id == 113) {
            String[] sort = getResources().getStringArray(R.array.entries_list_wpt_sort3);
            new DialogHelper().createItemsDialog(this, (d, i) -> onSortModeClick(d, i), sort).show();
        } else if (id == 121) {
            String[] tmp = getResources().getStringArray(R.array.entries_list_wpt_load);
            new DialogHelper().createItemsDialog(this, (d, i) -> onListTypeClick(d, i), tmp).show();
        } else if (id == 117) {
            final String[] folders = WptFolders.loadFolders(false);
            new DialogHelper().createDialog(this, (d, i) -> onFolderSelected(folders, d, i), folders, getString(R.string.select_folder)).show();
        } else if (id == 115) {
            String[] export = getResources().getStringArray(R.array.entries_list_export);
            new DialogHelper().createDialog(this, (dialog, which) -> onExportClick(dialog, which), export, getString(R.string.export_wpts)).show();
        } else if (id == 114) {
            // ids and names are parallel arrays in trackNames order, so index j in the picker maps
            // to track ids[j].
            LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.select_wpt2, true, true, true);
            boolean[] tracksSelected = new boolean[trackNames.size()];
            long[] ids = new long[trackNames.size()];
            String[] names = new String[trackNames.size()];
            for (int j = 0; j < trackNames.size(); j++) {
                long trackDbId = trackNames.keyAt(j);
                String value = trackNames.get(trackDbId);
                ids[j] = trackDbId;
                names[j] = value;
            }
            // prefs[0] holds the saved type names and prefs[1] the saved track names, each joined
            // by newlines; they re-tick the matching picker entries.
            String[] prefs = loadFilterPrefs();
            restoreTrackChecks(tracksSelected, names, prefs[1]);
            ArrayList<MediaItem> tipos = Waypoint3.getCache().getTypes();
            boolean[] typesSelected = new boolean[tipos.size()];
            restoreTypeChecks(typesSelected, tipos, prefs[0]);

            // The same boolean arrays are handed to the picker dialogs and then read by
            // applyFilter when OK is pressed.
            dialog.setOkListener(() -> applyFilter(dialog, tracksSelected, ids, typesSelected, tipos));

            dialog.setContentInflatedListener((v) -> {
                setupFilterDialog(prefs, names, tracksSelected, typesSelected, tipos, v);
            });

            dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dialog_filter", true);
        }
    }

    /**
     * The distance hint gets the unit label appended, and the picker buttons start with the saved
     * selections. Every check box shares onFilterCheckChanged, so its exclusion rules apply
     * whichever box is touched.
     */
    private void setupFilterDialog(String[] prefs, String[] names, final boolean[] tracksSelected, final boolean[] typesSelected, final ArrayList<MediaItem> tipos, View v) {
        ((EditText) v.findViewById(R.id.EditTextHastaDist)).setHint(
                ((EditText) v.findViewById(R.id.EditTextHastaDist)).getHint() + " (" + app.settings.distanceUnitLabel + ")");
        Button tracksFilterBt = (Button) v.findViewById(R.id.SpinnerTrack);
        Button typesFilterBt = (Button) v.findViewById(R.id.SpinnerTipo);
        tracksFilterBt.setText(prefs[1]);
        typesFilterBt.setText(prefs[0]);
        tracksFilterBt.setOnClickListener((view) -> showTrackPicker(names, tracksSelected, tracksFilterBt, view));
        typesFilterBt.setOnClickListener((view) -> showTypePicker(typesSelected, tipos, typesFilterBt, view));
        CheckBox trackBox = (CheckBox) v.findViewById(R.id.CheckBoxTrack);
        CheckBox typeBox = (CheckBox) v.findViewById(R.id.CheckBoxTipo);
        CheckBox dateBox = (CheckBox) v.findViewById(R.id.CheckBoxFecha);
        CheckBox distanceBox = (CheckBox) v.findViewById(R.id.CheckBoxDistancia);
        CheckBox checkedOnlyBox = (CheckBox) v.findViewById(R.id.CheckBoxChecked);
        CheckBox reset = (CheckBox) v.findViewById(R.id.CheckResetFilter);
        reset.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterCheckChanged(reset, checkedOnlyBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
        });
        trackBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterCheckChanged(reset, checkedOnlyBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
        });
        typeBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterCheckChanged(reset, checkedOnlyBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
        });
        dateBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterCheckChanged(reset, checkedOnlyBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
        });
        distanceBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterCheckChanged(reset, checkedOnlyBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
        });
        checkedOnlyBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterCheckChanged(reset, checkedOnlyBox, trackBox, typeBox, dateBox, distanceBox, buttonView, isChecked);
        });
    }

    /**
     * requestCode pairs with the startActivityForResult calls: 777 folders manager, 9 waypoint
     * edit, 19 mass edit, 29 file chooser, 33 ActivityWaypoints. For 33, result 636 with a
     * non-empty "wpts" array, or 686 or 575 with a non-empty "ruta" array, is passed unchanged to
     * this activity's caller and the activity finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 777) {
            reloadList();
        } else if (requestCode == 9) {
            // After an edit the list reloads only once the adapter is in place.
            if (listView.getAdapter() != null) {
                reloadList();
            }
        } else if (requestCode == 19) {
            reloadList();
        } else if (requestCode == 29) {
            if (resultCode == Activity.RESULT_OK) {
                // The chooser returns LocalFile objects under "results"; they become absolute
                // paths, and an empty choice starts no import.
                List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
                String[] tmp = new String[files.size()];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = files.get(i).getAbsolutePath();
                }
                if (tmp.length > 0) {
                    showToastResIdAsync(R.string.proceso_largo);
                    importFilesAsync(tmp);
                }
            }
        } else if (requestCode == 33) {
            if (resultCode == 636 && data != null) {
                long[] tmp = data.getLongArrayExtra("wpts");
                if (tmp != null && tmp.length > 0) {
                    setResult(636, data);
                    finish();
                }
            } else if ((resultCode == 686 || resultCode == 575) && data != null) {
                long[] tmp = data.getLongArrayExtra("ruta");
                if (tmp != null && tmp.length > 0) {
                    setResult(resultCode, data);
                    finish();
                }
            }
        }

    }

    // reset and "checked only" exclude each other and all the other filters
    public static void onFilterCheckChanged(CheckBox reset, CheckBox checkedOnlyBox, CheckBox trackBox, CheckBox typeBox, CheckBox dateBox, CheckBox distanceBox, CompoundButton buttonView,
                                            boolean isChecked) {
        // Only checking a box changes the others. The setChecked(false) calls below re-enter this
        // method with isChecked false and stop here, so the calls do not cascade.
        if (isChecked) {
            if (buttonView == reset || buttonView == checkedOnlyBox) {
                trackBox.setChecked(false);
                typeBox.setChecked(false);
                dateBox.setChecked(false);
                distanceBox.setChecked(false);
                if (buttonView == reset) {
                    checkedOnlyBox.setChecked(false);
                }
                if (buttonView == checkedOnlyBox) {
                    reset.setChecked(false);
                }
            } else {
                reset.setChecked(false);
                checkedOnlyBox.setChecked(false);
            }
        }
    }

    /**
     * Pre-selects the DEM option and hides checkBox1, rb_filter and ll_filter of the shared
     * altitude layout.
     */
    public static void setupAltitudeDialog(LayoutDialogFragment dialog, View v) {
        ((RadioButton) dialog.getContentViewById(R.id.rb_dem)).setChecked(true);
        dialog.getContentViewById(R.id.checkBox1).setVisibility(View.GONE);
        dialog.getContentViewById(R.id.rb_filter).setVisibility(View.GONE);
        dialog.getContentViewById(R.id.ll_filter).setVisibility(View.GONE);
    }

    /**
     * The checked waypoints are wrapped in a new Track because WaypointAltitudeTask takes a Track.
     * Cancelling the progress dialog cancels the task, and the task dismisses the dialog when it
     * finishes.
     */
    private void applyAltitudeCorrection(LayoutDialogFragment dialog) {
        RadioButton rbDem = (RadioButton) dialog.getContentViewById(R.id.rb_dem);
        RadioButton rbAlternative = (RadioButton) dialog.getContentViewById(R.id.rb_alternative);
        Track track = new Track();
        ArrayList<Waypoint3> selector = new ArrayList<Waypoint3>();
        for (int j = 0; j < checkedItems.size(); j++) {
            WaypointItem tmp = checkedItems.valueAt(j);
            if (tmp.checked) {
                selector.add(tmp.waypoint);
            }
        }
        track.setWaypoints(selector);
        boolean useDem = rbDem.isChecked();
        boolean useAltServices = rbAlternative.isChecked();
        AsyncTask task = new WaypointAltitudeTask(this, useDem, useAltServices).execute(new Track[]{track});
        showProgressDialog(getString(R.string.proceso_largo), (d) -> cancelTaskOnDismiss(task, d), false);
    }

    /**
     * filterClause is emptied first, so each OK replaces the previous filter. Reset leaves it
     * empty; "checked only" leaves it empty and shows the checked set through action 18 instead;
     * otherwise each ticked criterion appends one AND group and the picker texts are saved. The
     * list reloads in every case.
     */
    private void applyFilter(LayoutDialogFragment dialog, final boolean[] tracksSelected, final long[] ids, final boolean[] typesSelected, final ArrayList<MediaItem> tipos) {
        View view = dialog.getContentView();
        Button tracksFilterBt = (Button) view.findViewById(R.id.SpinnerTrack);
        Button typesFilterBt = (Button) view.findViewById(R.id.SpinnerTipo);
        CheckBox trackBox = (CheckBox) view.findViewById(R.id.CheckBoxTrack);
        CheckBox typeBox = (CheckBox) view.findViewById(R.id.CheckBoxTipo);
        CheckBox dateBox = (CheckBox) view.findViewById(R.id.CheckBoxFecha);
        CheckBox distanceBox = (CheckBox) view.findViewById(R.id.CheckBoxDistancia);
        CheckBox checkedOnlyBox = (CheckBox) view.findViewById(R.id.CheckBoxChecked);
        CheckBox reset = (CheckBox) view.findViewById(R.id.CheckResetFilter);
        DatePicker desde = (DatePicker) view.findViewById(R.id.DatePickerDesde);
        DatePicker hasta = (DatePicker) view.findViewById(R.id.DatePickerHasta);
        EditText distText = (EditText) view.findViewById(R.id.EditTextHastaDist);
        int j = 0;
        filterClause = "";
        if (!reset.isChecked()) {
            if (checkedOnlyBox.isChecked()) {
                onActionSelected(18);
            } else {
                if (trackBox.isChecked()) {
                    ArrayList<Long> selectedTracks = new ArrayList<Long>();
                    for (j = 0; j < tracksSelected.length; j++) {
                        if (tracksSelected[j]) {
                            selectedTracks.add(ids[j]);
                        }
                    }
                    addTrackFilter(selectedTracks);
                }
                if (typeBox.isChecked()) {
                    ArrayList<Integer> selectedTypes = new ArrayList<Integer>();
                    for (j = 0; j < typesSelected.length; j++) {
                        if (typesSelected[j]) {
                            selectedTypes.add(tipos.get(j).id);
                        }
                    }
                    addTypeFilter(selectedTypes);
                }
                if (distanceBox.isChecked()) {
                    try {
                        // The typed value is divided by app.settings.distanceFactor before use;
                        // text that does not parse leaves the distance group out and the other
                        // groups still apply.
                        double distFilter = Double.parseDouble(distText.getText().toString()) / app.settings.distanceFactor;
                        addDistanceFilter(distFilter);
                    } catch (Exception e) {
                    }
                }
                if (dateBox.isChecked()) {
                    // The bounds run from the first millisecond of the start day to the last one
                    // of the end day.
                    Calendar cal_init = Calendar.getInstance();
                    cal_init.set(desde.getYear(), desde.getMonth(), desde.getDayOfMonth(), 0, 0, 0);
                    cal_init.set(Calendar.MILLISECOND, 0);
                    Calendar cal_end = Calendar.getInstance();
                    cal_end.set(hasta.getYear(), hasta.getMonth(), hasta.getDayOfMonth(), 23, 59, 59);
                    cal_end.set(Calendar.MILLISECOND, 999);
                    addDateFilter(cal_init, cal_end);
                }
                // The visible button texts are saved, so the next dialog restores choices by name,
                // not by position.
                String tipoSort = typesFilterBt.getText().toString();
                String trackSort = tracksFilterBt.getText().toString();
                saveFilterPrefs(tipoSort, trackSort);
            }
        }

        reloadList();
    }

    /**
     * Saved under the current profile, the same one loadFilterPrefs reads.
     */
    public final void saveFilterPrefs(String types, String tracks) {
        SharedPreferences.Editor editor = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
        editor.putString("wpts_tipos2", types);
        editor.putString("wpts_tracks2", tracks);
        editor.apply();
    }

    /**
     * Returns {types, tracks}, each an empty string when nothing has been saved yet.
     */
    public final String[] loadFilterPrefs() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        String strSort = prefs.getString("wpts_tipos2", "");
        String strTrackSort = prefs.getString("wpts_tracks2", "");
        return new String[]{strSort, strTrackSort};
    }

    /**
     * The checks array is shared with applyFilter, and the callback writes the chosen names onto
     * the filter button.
     */
    private void showTypePicker(boolean[] checks, ArrayList<MediaItem> tipos, Button typesFilterBt, View v) {
        ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance("mch", null, Waypoint3.getCache().getTypeNames(), checks, true, true, true);
        dialog.setCallback(new TypePickerCallback(this, tipos, typesFilterBt));
        dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dm", true);

    }

    /**
     * Same pattern as showTypePicker, with the track names and a TrackPickerCallback.
     */
    private void showTrackPicker(String[] names, boolean[] checks, Button tracksFilterBt, View v) {
        ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance("mch", null, names, checks, true, true, true);
        dialog.setCallback(new TrackPickerCallback(this, checks, names, tracksFilterBt));
        dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dm2", true);

    }

    /**
     * string holds names joined by newlines. Each saved name ticks the first type with exactly
     * that name; names no longer present are ignored. An empty string splits into one empty entry,
     * which ticks only a type with an empty name. Flags are only ever set, never cleared.
     */
    public final void restoreTypeChecks(boolean[] typesSelected, ArrayList<MediaItem> tipos, String string) {
        String[] arraux = string.split("\\\n");
        for (int j = 0; j < arraux.length; j++) {
            for (int k = 0; k < typesSelected.length; k++) {
                if (arraux[j].equals(tipos.get(k).name)) {
                    typesSelected[k] = true;
                    break;
                }
            }
        }

    }

    /**
     * Same matching as restoreTypeChecks, against the track names: "Ridge\nCoast" ticks the first
     * track named Ridge and the first named Coast.
     */
    public final void restoreTrackChecks(boolean[] tracksSelected, String[] names, String string) {
        String[] arraux = string.split("\\\n");
        for (int j = 0; j < arraux.length; j++) {
            for (int k = 0; k < tracksSelected.length; k++) {
                if (arraux[j].equals(names[k])) {
                    tracksSelected[k] = true;
                    break;
                }
            }
        }

    }

    /**
     * Runs on the executor. Column 0 of every row in the adapter's cursor becomes the id list for
     * ActivityWaypoints. The progress dialog is dismissed at the end even when the cursor was null
     * or empty.
     */
    private void collectAndOpenMap() {
        Cursor c = adapter.getCursor();
        if (c != null) {
            final int count = c.getCount();
            if (count > 0) {
                int position = c.getPosition();
                long ids[] = new long[count];
                c.moveToFirst();
                for (int j = 0; j < count; j++) {

                    ids[j] = c.getLong(0);
                    c.moveToNext();

                }
                c.move(position);

                runOnUiThread(() -> {
                    startWaypointsActivity(ids);

                });
            }
        }
        dismissDialogSafely();
    }

    /**
     * Tracks 4 and 7 give " AND (poitrack='4' OR poitrack='7')": each id adds "... OR ", and the
     * last four characters, the trailing " OR ", are deleted. An empty list leaves filterClause
     * unchanged.
     */
    public final void addTrackFilter(ArrayList<Long> selectedTracks) {
        if (selectedTracks.size() > 0) {
            StringBuilder sb = new StringBuilder(filterClause);
            sb.append(" AND (");
            for (long tmp : selectedTracks) {
                sb.append("poitrack").append("='").append(tmp).append("' OR ");
            }
            int len = sb.length();
            sb.delete(len - 4, len);
            sb.append(")");
            filterClause = sb.toString();
        }
    }

    /**
     * Same shape as addTrackFilter on poitipo; each Integer is unboxed and widened to long, which
     * prints the same digits.
     */
    public final void addTypeFilter(ArrayList<Integer> selectedTypes) {
        if (selectedTypes.size() > 0) {
            StringBuilder sb = new StringBuilder(filterClause);
            sb.append(" AND (");
            for (long tmp : selectedTypes) {
                sb.append("poitipo").append("='").append(tmp).append("' OR ");
            }
            int len = sb.length();
            sb.delete(len - 4, len);
            sb.append(")");
            filterClause = sb.toString();
        }
    }

    /**
     * The half-height comes from the point due north and the half-width from the point due east.
     * Both longitudes are moved into 0..360 before subtracting, so lon 179.9 with an east point at
     * -179.9 gives 180.1 - 179.9 = 0.2 rather than 359.8. A difference over 180 is taken the other
     * way round, so lon -0.01 with an east point at 0.01 gives 360 - 359.98 = 0.02.
     */
    public final void addDistanceFilter(double distFilter) {
        StringBuilder sb = new StringBuilder(filterClause);
        sb.append(" AND (");

        double nextPoint[];
        double deltaLat, deltaLng;

        nextPoint = GeoMath.destinationPoint(latitude, longitude, 0.0, distFilter);
        // deltaLat is how many degrees of latitude the point distFilter due north lies from the
        // reference.
        deltaLat = Math.abs(nextPoint[0] - latitude);

        nextPoint = GeoMath.destinationPoint(latitude, longitude, 90.0, distFilter);
        double tmpBr = nextPoint[1];
        if (tmpBr < 0.0) {
            tmpBr += 360.0;
        }
        double julibre = longitude;
        if (julibre < 0.0) {
            julibre += 360.0;
        }
        deltaLng = Math.abs(tmpBr - julibre);
        if (deltaLng > 180.0) deltaLng = 360.0 - deltaLng;
        sb.append("poilat").append(">'").append(latitude - deltaLat).append("' ").append(" AND ").append("poilat").append("<'").append(latitude + deltaLat).append("' ").append(" AND ").append("poilon").append(">'").append(longitude - deltaLng).append("' ").append(" AND ").append("poilon").append("<'").append(longitude + deltaLng).append("' ");

        sb.append(")");
        filterClause = sb.toString();
    }

    /**
     * poitime is compared with epoch milliseconds, inclusive at both ends, so a waypoint stamped
     * at the first or last millisecond of the range still matches.
     */
    public final void addDateFilter(Calendar cal_init, Calendar cal_end) {
        StringBuilder sb = new StringBuilder(filterClause);
        sb.append(" AND (");
        sb.append("poitime").append(">='").append(cal_init.getTimeInMillis()).append("'");
        sb.append(" AND ");
        sb.append("poitime").append("<='").append(cal_end.getTimeInMillis()).append("'");
        sb.append(")");
        filterClause = sb.toString();
    }

    /**
     * The checked ids go into the launching intent as "wpts" together with "asoverlay" and return
     * with result 636, then the activity finishes. With nothing checked it only shows a toast and
     * stays open.
     */
    public final void returnWaypointSelection(boolean asOverlay) {
        ArrayList<Long> selected = new ArrayList<Long>();
        for (int j = 0; j < checkedItems.size(); j++) {
            WaypointItem tmp = checkedItems.valueAt(j);
            if (tmp.checked) {
                selected.add(tmp.waypoint.dbId);
            }
        }
        if (selected.size() > 0) {
            long[] tmpIds = new long[selected.size()];
            for (int j = 0; j < tmpIds.length; j++) {
                tmpIds[j] = (selected.get(j));
            }
            getIntent().putExtra("wpts", tmpIds);
            getIntent().putExtra("asoverlay", asOverlay);
            setResult(636, getIntent());
            finish();
        } else {
            showToastResIdAsync(R.string.nada_selec);
        }

    }

    /**
     * Like returnWaypointSelection, but the ids go under "ruta" with result 686 and no overlay
     * flag.
     */
    public final void returnRouteSelection() {
        ArrayList<Long> selected = new ArrayList<Long>();
        for (int j = 0; j < checkedItems.size(); j++) {
            WaypointItem tmp = checkedItems.valueAt(j);
            if (tmp.checked) {
                selected.add(tmp.waypoint.dbId);
            }
        }
        if (selected.size() > 0) {
            long[] tmpIds = new long[selected.size()];
            for (int j = 0; j < tmpIds.length; j++) {
                tmpIds[j] = (selected.get(j));
            }
            getIntent().putExtra("ruta", tmpIds);
            setResult(686, getIntent());
            finish();
        } else {
            showToastResIdAsync(R.string.nada_selec);
        }
    }

    /**
     * Adds nothing to the bundle, so a recreated activity starts over with no filter, search or
     * checks.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the caller's position, radius and track, builds the bottom bar with tagged buttons,
     * restores the saved folder and sort mode, and starts the first loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init variables
        latitude = getIntent().getDoubleExtra("lat", Double.NaN);
        longitude = getIntent().getDoubleExtra("lon", Double.NaN);
        maxDistance = getIntent().getDoubleExtra("dist", Double.MAX_VALUE);
        // Same box computation as addDistanceFilter, done once for the caller's "dist" and kept in
        // latitudeSpan and longitudeSpan for reloadList. When the position or the distance is
        // missing, the spans stay 0.
        if (!Double.isNaN(longitude) && !Double.isNaN(latitude) && maxDistance < Double.MAX_VALUE) {
            double nextPoint[] = GeoMath.destinationPoint(latitude, longitude, 0.0, maxDistance);
            double deltaLat = Math.abs(nextPoint[0] - latitude);
            nextPoint = GeoMath.destinationPoint(latitude, longitude, 90.0, maxDistance);
            double tmpBr = nextPoint[1];
            if (tmpBr < 0) {
                tmpBr += 360;
            }
            double julibre = longitude;
            if (julibre < 0) {
                julibre += 360;
            }
            double deltaLng = Math.abs(tmpBr - julibre);
            if (deltaLng > 180) deltaLng = 360 - deltaLng;
            latitudeSpan = deltaLat;
            longitudeSpan = deltaLng;
        }
        // -1 when the caller names no track; see trackId.
        trackId = getIntent().getLongExtra("track", -1);

        setContentView(R.layout.music_picker33);
        setActionBarHome();

        progressView = findViewById(R.id.progressContainer);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(false);
        listView.setSaveEnabled(false);
        ((TextView) findViewById(R.id.Tv_nombre)).setText(R.string.waypoints);
        folderButton = (Button) findViewById(R.id.folder);
        // Each button's tag is the action id that clickListener passes to onActionSelected and the
        // key that longClickListener uses to pick its hint.
        ViewGroup bottomBar = (ViewGroup) findViewById(R.id.bottombar);
        View buttons = View.inflate(this, Aplicacion.instance.settings.altIcons ? R.layout.botones_wptlistx : R.layout.botones_wptlist, null);
        bottomBar.addView(buttons);
        ImageView delete = ((ImageView) bottomBar.findViewById(R.id.bt_eliminar));
        delete.setOnClickListener(clickListener);
        delete.setOnLongClickListener(longClickListener);
        delete.setTag(3);
        View map = ((ImageView) bottomBar.findViewById(R.id.bt_ver_mapa));
        map.setOnClickListener(clickListener);
        map.setOnLongClickListener(longClickListener);
        map.setTag(5);
        View route = ((ImageView) bottomBar.findViewById(R.id.bt_ver_mapa_ruta));
        route.setOnClickListener(clickListener);
        route.setOnLongClickListener(longClickListener);
        route.setTag(4);
        View export = ((ImageView) bottomBar.findViewById(R.id.bt_exportar));
        export.setOnClickListener(clickListener);
        export.setOnLongClickListener(longClickListener);
        export.setTag(2);
        View misc = ((ImageView) bottomBar.findViewById(R.id.bt_misc));
        misc.setOnClickListener(clickListener);
        misc.setOnLongClickListener(longClickListener);
        misc.setTag(6);
        View altTool = ((ImageView) bottomBar.findViewById(R.id.bt_mod_alt));
        altTool.setOnClickListener(clickListener);
        altTool.setOnLongClickListener(longClickListener);
        altTool.setTag(16);
        View tool = ((ImageView) bottomBar.findViewById(R.id.bt_mass_mod));
        tool.setOnClickListener(clickListener);
        tool.setOnLongClickListener(longClickListener);
        tool.setTag(1);
        ImageView importWpt = ((ImageView) bottomBar.findViewById(R.id.bt_import));
        // When the list is limited to one track, import is hidden and gets neither listener nor
        // tag.
        if (trackId > -1) {
            importWpt.setVisibility(View.GONE);
        } else {
            importWpt.setOnClickListener(clickListener);
            importWpt.setOnLongClickListener(longClickListener);
            importWpt.setTag(14);
        }

        ImageButton misTipos = (ImageButton) findViewById(R.id.bt_midata);
        misTipos.setTag(10);
        misTipos.setVisibility(View.VISIBLE);
        misTipos.setOnClickListener(clickListener);
        Drawable folderImage;
        if (Aplicacion.instance.settings.altIcons) {
            folderImage = getResources().getDrawable(R.drawable.carpeta_abiertax);
            misTipos.setImageResource(R.drawable.botones_bar_wptx);
        } else {
            folderImage = getResources().getDrawable(R.drawable.carpeta_abierta);
            misTipos.setImageResource(R.drawable.botones_bar_wpt);
        }

        // The folder icon's bounds are set to half its intrinsic size, so a 48×48 icon draws at
        // 24×24; sd.getDrawable returns that same resized drawable, which goes on the button's
        // left.
        double factor = 0.5;
        folderImage.setBounds(0, 0, (int) (folderImage.getIntrinsicWidth() * factor), (int) (folderImage.getIntrinsicHeight() * factor));
        ScaleDrawable sd = new ScaleDrawable(folderImage, 0, (float) factor, (float) factor);
        folderButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
        folderButton.setOnClickListener(v -> onFolderClick(v));
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(null);
        // Defaults to R.string.defaultt, the folder name that reloadList also matches against
        // empty and NULL folders.
        folder = prefs.getString("def_folder", getString(R.string.defaultt));
        folderButton.setText(folder);
        Button but = ((Button) findViewById(R.id.new_folder));
        but.setOnClickListener(v -> openFoldersManager(v));
        // setupListAdapter starts the track-name load on the executor; setSortMode then reloads
        // right away, and the track-name task reloads once more when it finishes.
        setupListAdapter();
        setSortMode(PreferenceProfiles.getProfilePrefs(null).getInt("__wptsortmode", 10));

    }

    /**
     * Confirm action of the share prompt; params is the Track built by exportWaypoints and is
     * handed to TrackShareHelper.sendTrackByEmail.
     */
    public static void shareTrack(Object params) {
        if (params != null) {
            TrackShareHelper.sendTrackByEmail((Track) params);
        }

    }

    /**
     * Bottom-bar click: the view's tag is the action id.
     */
    public final View.OnClickListener clickListener = (view) -> onBottomBarClick(view);
    /**
     * Shows the hint for a button's action id. Tags without a hint, and views without a tag,
     * return false so the long press is not consumed.
     */
    public final View.OnLongClickListener longClickListener = (view) -> {
        Object tag = view.getTag();
        if (tag != null) {
            int resId = 0;
            int u = (Integer) tag;
            switch (u) {
                case 1:
                    resId = R.string.h_mass_mod;
                    break;
                case 2:
                    resId = R.string.h_export_wpts;
                    break;
                case 3:
                    resId = R.string.h_delete_wpts;
                    break;
                case 4:
                    resId = R.string.h_ver_wpts;
                    break;
                case 5:
                    resId = R.string.h_load_wpts;
                    break;
                case 6:
                    resId = R.string.h_misc_wpts;
                    break;
                case 12:
                    resId = R.string.h_filter_wpts;
                    break;
                case 13:
                    resId = R.string.h_sort_wpts;
                    break;
                case 14:
                    resId = R.string.h_wpt_import;
                    break;
                case 15:
                    resId = R.string.h_search_wpts;
                    break;
                case 16:
                    resId = R.string.h_mod_alts;
                    break;
            }
            if (resId != 0) {
                showHelp(resId);
                return true;
            }

        }
        return false;

    };

    /**
     * Views without a tag are ignored instead of being cast.
     */
    private void onBottomBarClick(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            onActionSelected((Integer) tag);
        }
    }

    /**
     * which is the export type index that exportWaypoints switches on.
     */
    private void onExportClick(DialogInterface dialog, int which) {
        exportSelected(which);

    }

    /**
     * Walks the bottom-bar buttons, then the list menu item, the types button, the folder button
     * and the new-folder button; the import step is included only when that button is visible.
     */
    public final void showTutorial() {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(100);

        config.setMaskColor(Color.argb(200, 20, 20, 20));
        config.setContentTextColor(getResources().getColor(R.color.gray_r));
        config.setDismissTextColor(Color.WHITE);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);

        sequence.setConfig(config);
        String exitText = getString(R.string.exit2);
        String nextText = getString(R.string.next);
        String buttonTitle = getString(R.string.title_button_wpt);
        String menuTitle = getString(R.string.title_upper_wpt);
        sequence.addSequenceItem(findViewById(R.id.bt_ver_mapa), buttonTitle, getString(R.string.h_load_wpts1), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.bt_ver_mapa_ruta), buttonTitle, getString(R.string.h_ver_wpts1), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.bt_exportar), buttonTitle, getString(R.string.h_export_wpts1), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.bt_eliminar), buttonTitle, getString(R.string.h_delete_wpts1), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.bt_mod_alt), buttonTitle, getString(R.string.h_mod_alts1), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.bt_mass_mod), buttonTitle, getString(R.string.h_mass_mod1), nextText, exitText);
        if (findViewById(R.id.bt_import).getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(findViewById(R.id.bt_import), buttonTitle, getString(R.string.h_wpt_import1), nextText, exitText);
        }
        sequence.addSequenceItem(findViewById(R.id.bt_misc), buttonTitle, getString(R.string.h_misc_wpts) + ":\n" + getString(R.string.h_search_wpts) + "\n" + getString(R.string.h_sort_wpts) + "\n" + getString(R.string.h_filter_wpts), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.menu_lista_wpts), menuTitle, getString(R.string.h_selected_wpts), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.bt_midata), getString(R.string.h_custom_types), nextText, exitText);
        sequence.addSequenceItem(folderButton, getString(R.string.h_select_folder), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.new_folder), getString(R.string.h_new_folder), nextText, exitText);
        sequence.start();
    }

    /**
     * Entry 0 opens every listed waypoint (17); any other entry opens the checked ones (18).
     */
    private void onSelectListClick(DialogInterface dialog, int which) {
        if (which == 0) {
            onActionSelected(17);
        } else {
            onActionSelected(18);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource follows the same altIcons setting as the bottom bar.
        getMenuInflater().inflate(Aplicacion.instance.settings.altIcons ? R.menu.selection_wpt2 : R.menu.selection_wpt2_l, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The row's tag is the WaypointItem set in bindView; a row without one is ignored. Popup
     * entries are tagged with their index in entries_list_wpt_select2, which onPopupItemClick
     * switches on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        selectedItem = (WaypointItem) view.getTag();
        if (selectedItem == null) {
            return;
        }
        popupMenu = new MenuPopup(view);
        final View.OnClickListener popupClickListener = (clickedView) -> onPopupItemClick(clickedView);
        String[] elements = getResources().getStringArray(R.array.entries_list_wpt_select2);
        for (int j = 0; j < elements.length; j++) {
            MapMarker marker = new MapMarker();
            marker.setTitle(elements[j]);
            marker.setClickListener(popupClickListener);
            marker.setTag(j);
            popupMenu.addItem(marker);
            popupMenu.setMode(3);
        }
        popupMenu.showAt(0, view.getHeight());

    }

    /**
     * 0 details, 1 edit (request 9), 2 return this one waypoint as "wpts" with result 636, 3
     * return it as "ruta" with result 575. Every branch closes the popup first.
     */
    private void onPopupItemClick(View itemSelected) {
        MapMarker tmp = (MapMarker) itemSelected.getTag();
        switch ((Integer) tmp.getTag()) {
            case 1:
                dismissMenu();

                Intent intent = new Intent(this, ActivityWptCreation.class);
                intent.putExtra("poi_id", selectedItem.waypoint.dbId);
                startActivityForResult(intent, 9);

                break;
            case 0:
                dismissMenu();
                showWaypointDetails();
                break;
            case 3:
                dismissMenu();
                long[] trackIds = new long[]{selectedItem.waypoint.dbId};
                getIntent().putExtra("ruta", trackIds);
                setResult(575, getIntent());
                finish();
                break;
            case 2:
                dismissMenu();
                long[] dbId = new long[]{selectedItem.waypoint.dbId};
                getIntent().putExtra("wpts", dbId);
                setResult(636, getIntent());
                finish();
                break;
            default:
                dismissMenu();
                break;
        }

    }

    /**
     * Search queries arrive here. The query is uppercased and matched with LIKE against the
     * uppercased name and description, and an empty query clears the search.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null && query.length() > 0) {
                // quotes are doubled so the search text stays a literal in the clause
                query = query.toUpperCase().replace("'", "''");
                // "o'k" becomes like '%O''K%', matching any name or description containing O'K in
                // any letter case.
                searchClause = "AND (" + "UPPER(" + "poiname" + ") like '%" + query + "%' OR UPPER(" + "poidescr" + ") like '%" + query + "%'" + ")";
            } else {
                searchClause = null;
            }
            reloadList();

        }
    }

    /**
     * Runs database.query on the loader's background thread. An SQLException is printed and gives
     * a null cursor, which the adapter shows as an empty list.
     */
    public static final class WaypointLoader extends CursorLoader {

        public WaypointDatabase database;
        public String selection;
        public String orderBy;

        public WaypointLoader(Context context, WaypointDatabase database, String selection, String orderBy) {
            super(context);
            this.database = database;
            this.selection = selection;
            this.orderBy = orderBy;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            try {
                cursor = database.query(selection, orderBy);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                // Asking for the count here, as CursorLoader itself does, makes the cursor run its
                // query on this background thread rather than on the UI thread at first use.
                cursor.getCount();
            }
            return cursor;
        }
    }

    /**
     * Per-row holder built by bindView; checked mirrors whether the waypoint's dbId is in
     * checkedItems when the row was bound.
     */
    public class WaypointItem {
        public Waypoint3 waypoint;
        public String dateText;
        public String distanceText;
        /**
         * Set only when a reference position is known; otherwise it stays 0 and distanceText is
         * empty.
         */
        public double distance;
        public String typeName;
        public String trackName;
        public boolean checked;
    }


}
