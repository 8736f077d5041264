/*
 * Lets the user maintain the list of waypoint folder names. The names are held in folders, which
 * is filled from WptFolders on create and written back in onPause only after an add or a delete
 * has set modified. Tapping a row asks whether to delete that folder. The menu adds a folder or,
 * after a confirmation, rebuilds the list from the track database on the app executor and applies
 * it on the UI thread. The current and default folders can't be deleted; any other deleted folder
 * is renamed to the default name in the track database in the background.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ConfirmDialog;
import unnamed.InputFilters;
import unnamed.LayoutDialogFragment;
import unnamed.PreferenceProfiles;
import unnamed.TrackDatabase;
import unnamed.WptFolders;

public class ActivityFoldersManager extends MiSherlockFragmentActivity {
    /**
     * The adapter's backing list; each change to it is followed by notifyDataSetChanged.
     */
    public final ArrayList<String> folders = new ArrayList<>();
    /**
     * Set to a row's index when it is tapped, and read by deleteSelectedFolder after the user
     * confirms.
     */
    public int selectedPosition;
    public ListView listView;
    /**
     * Read from the profile preference "def_folder", falling back to the default folder's name;
     * this folder can't be deleted.
     */
    public String currentFolder;
    /**
     * Set by an add or a delete so that onPause saves the list.
     */
    public boolean modified;

    public static void renameFolder(String oldName, String newName) {
        TrackDatabase.getInstance().renameFolder(oldName, newName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfNotStarted()) return;
        setContentView(R.layout.music_picker);
        setActionBarHome();
        ((TextView) findViewById(R.id.Tv_nombre)).setText(R.string.wpt_folders_mng);
        currentFolder = PreferenceProfiles.getProfilePrefs(null).getString("def_folder", getString(R.string.defaultt));
        folders.addAll(Arrays.asList(WptFolders.loadFolders(false)));
        View progress = findViewById(R.id.progressContainer);
        listView = findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(false);
        listView.setSaveEnabled(false);
        listView.setAdapter(new FolderAdapter());
        // The list is already loaded synchronously above, so the progress view is faded out and
        // the list faded in at once.
        progress.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        progress.setVisibility(View.GONE);
        listView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        listView.setVisibility(View.VISIBLE);
        ((FolderAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 2 refreshes the list and item 1 adds a folder; altIcons only selects the alternate
        // drawables.
        if (Aplicacion.instance.settings.altIcons) {
            menu.add(0, 2, 0, null).setIcon(R.drawable.botones_refreshx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 1, 0, null).setIcon(R.drawable.carpeta_abierta_masx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, 2, 0, null).setIcon(R.drawable.botones_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 1, 0, null).setIcon(R.drawable.carpeta_abierta_mas).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        folders.clear();
    }

    @Override
    public void onPause() {
        // Saves only after local edits. A refresh writes its own result in applyFolderList and
        // doesn't set this flag.
        if(modified) {
            final String[] folderNames=new String[folders.size()];
            WptFolders.saveFolders(folders.toArray(folderNames));
        }
        super.onPause();
    }

    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // add folder
            case 1:
                showNewFolderDialog();
                break;
            // refresh folder list
            case 2:
                showConfirmDialog(13);
                break;
        }
        return false;
    }

    /**
     * The OK listener adds the typed name, and the content listener installs the character filter
     * once the layout is inflated.
     */
    public final void showNewFolderDialog() {
        final LayoutDialogFragment gb;
        gb = LayoutDialogFragment.newInstanceWithTitle(getString(R.string.new_folder_name), R.layout.edit_text, true, true, true);
        gb.setOkListener(() -> addFolderFromInput(gb));
        gb.setContentInflatedListener(v -> applyNameFilter(gb, v));
        gb.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
    }

    public static void applyNameFilter(LayoutDialogFragment df, View v) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = InputFilters.createAllowedCharsFilter();
        ((EditText) df.getContentViewById(R.id.et)).setFilters(filters);
    }

    /**
     * The name is trimmed and added only if it is non-empty and not already listed; contains() is
     * case-sensitive. For example, "  Trips " adds "Trips", while "   " adds nothing.
     */
    private void addFolderFromInput(LayoutDialogFragment gb) {
        String name = ((EditText) gb.getContentViewById(R.id.et)).getText().toString().trim();
        if (name.length() > 0 && !folders.contains(name)) {
            modified=true;
            folders.add(name);
            ((FolderAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Shows a non-cancellable progress dialog, then reads the folder names from the database off
     * the UI thread.
     */
    public final void refreshFolderList() {
        showProgressDialog(getString(R.string.proceso_largo), null, false);
        Runnable runnable = this::loadFolderList;
        app.getExecutor().submit(runnable);
    }

    private void loadFolderList() {
        String[] folders = TrackDatabase.getInstance().getFolderNames();
        runOnUiThread(() -> applyFolderList(folders));
    }

    private void applyFolderList(String[] folders) {
        // The activity may have finished while the names were loading, and in that case the result
        // is dropped.
        if (isFinishing()) return;
        dismissDialogSafely();
        // The loaded names are saved right away and replace the in-memory list completely.
        WptFolders.saveFolders(folders);
        this.folders.clear();
        this.folders.addAll(Arrays.asList(folders));
        ((FolderAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * 99 confirms deleting the selected folder and 13 confirms a refresh; any other value shows
     * nothing. Both dialogs use the tag "confirm_del".
     */
    public final void showConfirmDialog(int dialog) {
        ConfirmDialog purgeDb;
        if (dialog == 99) {
            purgeDb = ConfirmDialog.newInstance(getString(R.string.confirma_borrado) + getString(R.string.borra_carpeta), true);
            purgeDb.setOkListener(this::deleteSelectedFolder);
            purgeDb.requestWithFlag(getSupportFragmentManager().beginTransaction(), "confirm_del", true);
        } else if (dialog == 13) {
            purgeDb = ConfirmDialog.newInstance(getString(R.string.refresca_folders), true);
            purgeDb.setOkListener(this::refreshFolderList);
            purgeDb.requestWithFlag(getSupportFragmentManager().beginTransaction(), "confirm_del", true);
        }

    }

    final static int MENU_DELETE = 99;

    public class FolderAdapter extends BaseAdapter {
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            TextView tv;
            if (convertView == null) {
                v = View.inflate(ActivityFoldersManager.this, R.layout.pref_item, null);
            } else {
                v = convertView;
            }
            tv = v.findViewById(R.id.tv);
            // Each row's tag holds its position, which the shared click listener reads to select
            // the folder.
            tv.setText((String) getFolders(ActivityFoldersManager.this).get(position));
            v.setTag(position);
            v.setOnClickListener(clickListener);
            return v;
        }

        public int getCount() {
            return getFolders(ActivityFoldersManager.this).size();
        }

        /**
         * Returns the position itself, not the folder name.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public final View.OnClickListener clickListener = v -> {
            setSelectedPosition(ActivityFoldersManager.this, (Integer) v.getTag());
            showConfirmDialogFor(ActivityFoldersManager.this, MENU_DELETE);
        };
    }

    public static int setSelectedPosition(ActivityFoldersManager foldersManager, int i) {
        return foldersManager.selectedPosition = i;
    }

    public static void showConfirmDialogFor(ActivityFoldersManager foldersManager, int i) {
        foldersManager.showConfirmDialog(i);
    }

    public static ArrayList getFolders(ActivityFoldersManager folders) {
        return folders.folders;
    }

    private void deleteSelectedFolder() {
        // The position is checked against the current size before it is used.
        if (selectedPosition<0 || selectedPosition>=folders.size()) return;
        final String defName = getString(R.string.defaultt);
        final String name = folders.get(selectedPosition);
        // For example, if "Trips" is the current folder, tapping "Trips" only shows an error toast
        // and nothing is removed.
        if (currentFolder.equals(name)) {
            //no es posible, estamos en esa carpeta
            showToastResIdAsync(R.string.err_no_cur_folder);
            return;
        }
        if (defName.equals(name)) {
            //no es posible, hay que cambiar default antes
            showToastResIdAsync(R.string.err_no_def_folder);
            return;
        }
        modified=true;
        folders.remove(selectedPosition);
        // The row is removed at once, the database rename runs on the executor, and the new list
        // is saved on pause.
        final Runnable runnable=() -> renameFolder(name, defName);
        app.getExecutor().submit(runnable);
        ((FolderAdapter) listView.getAdapter()).notifyDataSetChanged();

    }
}
