/*
 * Lets the user pick an offline or online map from folder trees drawn as nested buttons in two
 * action-bar tabs, and hands the choice back to the caller through result code 99. Each tab is a
 * MapOptionsFragment whose view comes from createListView, which fills a container through
 * populateButtons. clickListener opens folders or picks maps; longClickListener opens per-map
 * dialogs or loads and unloads a whole offline folder. Slow work (database rebuilds, deletions,
 * folder loads) runs on the app executor behind a progress dialog, then redraws the visible list
 * on the UI thread. The listeners share busy, online, selectedMap, the saved folder paths and the
 * buttons list, whose indexes are stored as each node's depth.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import unnamed.BackgroundTask;
import unnamed.Callback;
import unnamed.BuildFlags;
import unnamed.ConfirmDialog;
import unnamed.ActionBarHelper;
import unnamed.DialogHelper;
import unnamed.DonateDialog;
import unnamed.Event2;
import unnamed.MapDatabase;
import unnamed.MapParams;
import unnamed.MapSource;
import unnamed.PreferenceProfiles;
import unnamed.ProgressEvent;
import unnamed.TrackShareHelper;
import unnamed.TrailMapManager;
import unnamed.TreeNode;

public class ActivityMapSelector extends MiSherlockFragmentActivity {
    /**
     * Static, and reassigned in every onCreate from the theme and resources; populateButtons draws
     * nodes whose isExpanded() is true in grayColor with the locked-folder icon.
     */
    public static int textColor = 0xffbbbbbb, grayColor;
    /**
     * Every button populateButtons has created, in creation order, so a node's depth is its index
     * here. Clearing a layout does not trim this list; only onDestroy does, so indexes keep
     * growing across redraws.
     */
    public final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Containers filled by createListView; each stays null until its tab's view has been created,
     * which mapsChangedListener and MapDbBuildTask check for offlineLayout.
     */
    public LinearLayout offlineLayout, onlineLayout;
    /**
     * Description of the last folder opened in each tab. clickListener updates them,
     * createListView seeds them from the profile, and the back key saves them.
     */
    public String offlinePath, onlinePath;
    /**
     * busy is set by runInBackground and cleared on the UI thread when a folder load or unload
     * finishes; both listeners ignore input meanwhile. online mirrors the selected tab and is set
     * by TabListener.onTabSelected.
     */
    public boolean busy, online;
    /**
     * Map picked by a long click, kept while its dialog is open; deletion and the edit choices
     * clear it.
     */
    public MapSource selectedMap;
    /**
     * Build started by startDbBuild, kept so the progress dialog's cancel action can reach it.
     */
    public BackgroundTask mapDbTask;
    /**
     * Vertical button padding in pixels: 7 dp times display density, e.g. 14 px at density 2.0.
     */
    public int buttonPadding;

    /**
     * Map nodes: WMS, WMTS and composite maps get a dialog chosen by type; online MapParams maps
     * are only disabled; other offline maps get a delete confirmation. Folder nodes on the offline
     * tab toggle whether their maps are loaded; on the online tab a folder's long press is
     * consumed and does nothing.
     */
    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            if (busy)
                return true;
            final TreeNode ps = (TreeNode) v.getTag();
            final MapSource mapSource = (MapSource) ps.getValue();
            if (mapSource != null) {
                if (mapSource.getType().equals(MapSource.MapType.WMS)) {
                    selectedMap = mapSource;
                    showMapDialog(23332);

                } else if (mapSource.getType().equals(MapSource.MapType.WMTS)) {
                    selectedMap = mapSource;
                    showMapDialog(23532);
                } else if (mapSource.getType().equals(MapSource.MapType.MULTI_OFFLINE) || mapSource.getType().equals(MapSource.MapType.MULTI_ONLINE)) {
                    selectedMap = mapSource;
                    showMapDialog(23333);
                } else {
                    // Disabling appends the id to the comma-separated "__onlinedeleted" list:
                    // stored "a,b" plus id c gives "a,b,c", while a null or empty value gives just
                    // "c". The refresh menu item in online mode clears the whole list.
                    if (mapSource instanceof MapParams) {
                        //es online no borrable pulsacion larga solo desactiva
                        final SharedPreferences sp = PreferenceProfiles.getProfilePrefs(null);
                        final String deleted = sp.getString("__onlinedeleted", null);
                        final StringBuilder sb = new StringBuilder();
                        if (deleted != null && deleted.length() > 0) {
                            sb.append(deleted);
                            sb.append(",");
                        }
                        sb.append(mapSource.getMapId());
                        sp.edit().putString("__onlinedeleted", sb.toString()).apply();
                        // Reloading the online index is what takes the disabled map out of the
                        // list.
                        rebuildMapDbInBackground();
                        showToastResIdAsync(R.string.no_mapa_desactivo);

                    } else {
                        //mapa offlne borrable

                        selectedMap = mapSource;
                        showMapDialog(2442);
                    }
                }
                return true;
            } else {
                if (!online) {
                    // si no es online, es una carpeta
                    if (ps.isExpanded()) {
                        if (ps.getParent().isExpanded())
                            showToastResIdAsync(R.string.no_activo);
                        else {
                            ((Button) v).setTextColor(textColor);
                            // runInBackground sets busy first; expandFolderUi clears it once the
                            // maps are loaded and the folder is redrawn.
                            runInBackground(() -> expandFolderInBackground(ps, v));
                        }
                    } else {
                        ((Button) v).setTextColor(grayColor);
                        runInBackground(() -> collapseFolderInBackground(ps, v));
                    }
                }
                return true;
            }
        }

        // Runs on the executor thread: drops the folder's maps from mapManager, then hands the
        // view changes to the UI thread.
        private void collapseFolderInBackground(final TreeNode ps, final View v) {
            app.mapManager.removeFolder(ps, true, null, null);
            runOnUiThread(() -> collapseFolderUi(v));
        }

        // If the folder's container is open (tag true), the synthetic click takes clickListener's
        // closing branch, which removes the children and sets the tag back to false.
        private void collapseFolderUi(final View v) {
            if (isFinishing())
                return;
            busy = false;
            final LinearLayout l = (LinearLayout) v.getParent();
            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Aplicacion.instance.settings.altIcons ? R.drawable.carpeta_bloqx : R.drawable.carpeta_bloq), null, null, null);
            if ((Boolean) l.getTag())
                clickListener.onClick(v);
            dismissDialogSafely();

            showToastResIdAsync(R.string.folder_dis);
        }

        // The third argument to loadMaps is true only when the folder's description starts with
        // the app's private files directory path.
        private void expandFolderInBackground(final TreeNode ps, final View v) {

            app.mapManager.loadMaps(ps, true, ps.getDescription().startsWith(getFilesDir().getAbsolutePath()));

            runOnUiThread(() -> expandFolderUi(v, ps));
        }

        // Rebuilds the folder's children under its button and marks the container open, so the
        // next plain click closes it; busy is cleared last, after the views are in place.
        private void expandFolderUi(final View v, final TreeNode ps) {
            if (isFinishing())
                return;
            final LinearLayout l = (LinearLayout) v.getParent();
            // Child 0 of a folder container is the folder button itself, so with 4 children this
            // removes the 3 below it.
            l.removeViews(1, l.getChildCount() - 1);

            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Aplicacion.instance.settings.altIcons ? R.drawable.carpeta_abiertax : R.drawable.carpeta_abierta), null, null, null);

            populateButtons(l, ps);
            l.setTag(true);
            dismissDialogSafely();
            showToastResIdAsync(R.string.folder_en);
            busy = false;
        }


    };

    /**
     * A map button saves its parent folder as the starting folder, returns "mapaName" (node name)
     * when online or "mapaId" (map timestamp) when offline, and finishes. commit() writes
     * synchronously before the activity closes. A folder button toggles its container, whose tag
     * records whether it is open.
     */
    public final View.OnClickListener clickListener = v -> {
        if (busy)
            return;
        final TreeNode ps = (TreeNode) v.getTag();
        final MapSource mapSource = (MapSource) ps.getValue();
        if (mapSource != null) {
            final SharedPreferences.Editor preferencesEditor = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
            preferencesEditor.putString(online ? "directorioMapasOnline" : "directorioMapas", ps.getParent().getDescription());
            preferencesEditor.commit();
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(online ? "mapaName" : "mapaId", online ? (Serializable) ps.getName() : (Serializable) mapSource.getTimestamp());
            setResult(99, resultIntent);
            ActivityMapSelector.this.finish();
        } else {
            // el boton es de carpeta
            final LinearLayout l = (LinearLayout) v.getParent();
            // A node whose isExpanded() is true never opens by click: only views below its button
            // are removed, and it keeps the locked icon instead of the closed one.
            if (ps.isExpanded() || (Boolean) l.getTag()) {
                l.removeViews(1, l.getChildCount() - 1);
                if (!ps.isExpanded())
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Aplicacion.instance.settings.altIcons ? R.drawable.carpeta_cerradax : R.drawable.carpeta_cerrada), null, null, null);
                l.setTag(false);
            } else {
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Aplicacion.instance.settings.altIcons ? R.drawable.carpeta_abiertax : R.drawable.carpeta_abierta), null, null, null);

                populateButtons(l, ps);
                l.setTag(true);
                // The opened folder becomes the path restored on the next visit or redraw of this
                // tab.
                if (online)
                    onlinePath = ps.getDescription();
                else
                    offlinePath = ps.getDescription();
            }

        }

    };

    /**
     * Active only between onResume and onPause. On MAP_CHANGED it redraws the offline tree from
     * the root and reopens the saved folder; it does nothing while the online tab is showing or
     * before the offline view exists.
     */
    public final Callback mapsChangedListener = new Callback() {
        @Override
        public void onResult(final Event2 event) {
            if (isFinishing() || online || offlineLayout == null) return;
            final TreeNode<MapSource> parent = app.mapManager.getRootNode();
            offlineLayout.removeAllViews();
            populateButtons(offlineLayout, parent);
            if (offlinePath != null)
                selectFolderByPath(offlinePath, parent);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any setup when finishIfNotStarted reports that the activity is finishing.
        if (finishIfNotStarted()) return;
        grayColor = app.getResources().getColor(R.color.gray_r2);
        final TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.myTextColor, typedValue, true);
        textColor = getResources().getColor(typedValue.resourceId);
        final float scale = getResources().getDisplayMetrics().density;
        buttonPadding = (int) (7 * scale);
        Intent intent = getIntent();
        boolean initOnline = intent.getBooleanExtra("online", false);
        boolean onlyOffline = intent.getBooleanExtra("onlyOffline", false);
        boolean onlyOnline = intent.getBooleanExtra("onlyOnline", false);
        // Mode 2 is the action bar's tab navigation mode, needed before tabs are added.
        getSupportActionBar().setNavigationMode(2);
        ActionBar.Tab activeTab = null;
        ActionBar.Tab tab;
        Bundle args;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        // The online tab is added unless "onlyOffline" is set, the offline tab unless "onlyOnline"
        // is set; activeTab is the online tab when "online" is true and present, otherwise the
        // offline tab.
        if (!onlyOffline) {
            tab = getSupportActionBar().newTab();
            tab.setText("online");
            tab.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.maps_onlinex : R.drawable.maps_online);
            args = new Bundle();
            args.putBoolean("online", true);
            // The text "online" must stay as is: TabListener.onTabSelected sets the activity's online flag
            // only when the tab text equals "online". The offline tab's text may be localized and
            // then never matches.
            tab.setTabListener(new TabListener<>(this, "online", MapOptionsFragment.class, args));
            if (initOnline) activeTab = tab;
            getSupportActionBar().addTab(tab);
        }

        if (!onlyOnline) {
            tab = getSupportActionBar().newTab();
            tab.setText(BuildFlags.lite ? getString(R.string.lt_maps) : "offline");
            tab.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.botones_mapasx : R.drawable.botones_mapas);
            args = new Bundle();
            args.putBoolean("online", false);
            tab.setTabListener(new TabListener<>(this, "offline", MapOptionsFragment.class, args));
            if (!initOnline) activeTab = tab;
            getSupportActionBar().addTab(tab);
        }
        if (activeTab != null)
            getSupportActionBar().selectTab(activeTab);
        // Orientation is locked, so the activity is not recreated by rotation while a background
        // task is running.
        ActionBarHelper.lockOrientation(this);
        // A launching intent that carries a data URI starts a download; onNewIntent does the same
        // for later intents.
        Uri data = getIntent().getData();
        if (data != null) {
            startDownload(data.toString(), intent.getBooleanExtra("istheme", false));
        }
    }

    @Override
    public void onActivityResult(final int requestCodeAr, final int resultCode, final Intent data) {
        // Requests started from a fragment come back with the fragment's index in the upper 16
        // bits; masking recovers the code MapOptionsFragment passed, e.g. 3 for the provider list.
        int requestCode = requestCodeAr & 0xFFFF;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Codes 1 to 5 come from the WMS, WMTS, provider and composite-online screens and
                // only need the online index reloaded; code 6, composite offline creation,
                // rebuilds the offline database with progress. Code 7 is not handled.
                case 3:
                case 5:
                case 1:
                case 2:
                case 4:
                    rebuildMapDbInBackground();
                    break;
                case 6:
                    startDbBuild();
            }
        }
        // Request 888 shuts down the billing client and closes the selector whatever the result
        // code was.
        if (BuildFlags.premium && requestCode == 888) {
            app.getBillingClient().shutdown();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        buttons.clear();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back saves both tabs' current folders before closing; apply() writes asynchronously.
        // Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (offlinePath != null) {
                final SharedPreferences.Editor preferenciasEditor = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
                preferenciasEditor.putString("directorioMapas", offlinePath);
                preferenciasEditor.apply();
            }
            if (onlinePath != null) {
                final SharedPreferences.Editor preferenciasEditor = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
                preferenciasEditor.putString("directorioMapasOnline", onlinePath);
                preferenciasEditor.apply();
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            startDownload(data.toString(), intent.getBooleanExtra("istheme", false));
        }
    }

    @Override
    public void onPause() {
        app.initNotifier.unregister(Event2.MAP_CHANGED, mapsChangedListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registration is paired with onPause. If the offline map manager has not finished
        // loading, a progress dialog is shown until both managers are ready.
        app.initNotifier.register(Event2.MAP_CHANGED, mapsChangedListener);
        super.onResume();
        if (!app.mapManager.isLoaded())
            startMapDbInit();
    }

    /**
     * Called from MapOptionsFragment.onCreateView each time a tab's view is created; both tabs
     * inflate the same layout and fill its Ll_container. The offline tree comes from mapManager's
     * root, the online tree from storageManager's index only once it is loaded; with no tree the
     * container stays empty. The saved folder is reopened after filling.
     */
    public final View createListView(boolean isOnline) {
        final View baseView = View.inflate(this, R.layout.mapselector, null);
        if (!isOnline) {
            final TreeNode<MapSource> parent = app.mapManager.getRootNode();
            offlineLayout = baseView.findViewById(R.id.Ll_container);
            if (parent != null) {
                populateButtons(offlineLayout, parent);
                offlinePath = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("directorioMapas", null);
                if (offlinePath != null)
                    selectFolderByPath(offlinePath, parent);
            }
        } else {
            onlineLayout = baseView.findViewById(R.id.Ll_container);
            if (app.storageManager.isLoaded()) {
                final TreeNode<MapSource> node = app.storageManager.getIndex();
                if (node != null) {
                    populateButtons(onlineLayout, node);
                    onlinePath = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("directorioMapasOnline", null);
                    if (onlinePath != null)
                        selectFolderByPath(onlinePath, node);
                }
            }
        }
        return baseView;
    }

    /**
     * busy is set before submitting, so both button listeners ignore input until the task's UI
     * step clears it.
     */
    public final void runInBackground(Runnable runnable) {
        busy = true;
        showProgressDialog(getString(R.string.generando_mapdb), null, false);
        app.getExecutor().submit(runnable);
    }

    /**
     * OK action of dialog type 2442, run on the UI thread: starts deleting the map's data, removes
     * it from mapManager and redraws the offline list.
     */
    private void deleteOfflineMap() {
        if (selectedMap != null) {
            selectedMap.deleteInBackground();
            app.mapManager.removeMap(selectedMap);
            app.showResourceMessage(R.string.mapa_del, Toast.LENGTH_SHORT);
            refreshOfflineList();
            selectedMap = null;
        }
    }

    /**
     * Runs on the executor thread. Removes the database record of a composite, WMS or WMTS map by
     * its timestamp; any other type, or any exception, leaves deleted false and shows mapa_del_ko.
     * The database is closed in every case.
     */
    private void deleteSelectedMapNow() {
        boolean deleted = false;

        if (selectedMap != null) {
            MapDatabase mapDatabase = MapDatabase.getInstance();
            try {
                mapDatabase.open();
                if (selectedMap.getType().equals(MapSource.MapType.MULTI_OFFLINE)) {
                    deleted = mapDatabase.deleteMulti(selectedMap.getTimestamp());
                } else if (selectedMap.getType().equals(MapSource.MapType.MULTI_ONLINE)) {
                    deleted = mapDatabase.deleteMulti(selectedMap.getTimestamp());
                } else if (selectedMap.getType().equals(MapSource.MapType.WMS)) {
                    deleted = mapDatabase.deleteWms(selectedMap.getTimestamp());
                } else if (selectedMap.getType().equals(MapSource.MapType.WMTS)) {
                    deleted = mapDatabase.deleteWmts(selectedMap.getTimestamp());
                }
            } catch (final Exception ignore) {
            } finally {
                mapDatabase.close();
            }
        }
        // On success the online index is reloaded, or the offline map removed from mapManager,
        // before the current list is redrawn on the UI thread.
        if (deleted) {
            if (online)
                app.storageManager.reload();
            else
                app.mapManager.removeMap(selectedMap);
            if (!isFinishing())
                runOnUiThread(this::refreshCurrentList);
            app.showResourceMessage(R.string.mapa_del, Toast.LENGTH_SHORT);
        } else
            app.showResourceMessage(R.string.mapa_del_ko, Toast.LENGTH_SHORT);
        dismissDialogSafely();
        selectedMap = null;
    }

    public final void startDbBuild() {
        // Progress events from the build arrive on the build thread and are re-posted to the UI
        // thread to update the progress dialog's text.
        MapDbBuildTask mapDbBuildTask = new MapDbBuildTask(this, progress -> runOnUiThread(() -> updateProgressMessage(progress)));
        // Stored before the task is submitted, so the dialog's cancel action always finds it.
        mapDbTask = mapDbBuildTask;
        showProgressDialog(getString(R.string.generando_mapdb), this::onMapDbCancel, false);
        app.getExecutor().submit(mapDbBuildTask);
    }

    private void startDeleteMap() {
        if (selectedMap != null) {
            showProgressDialog(getString(R.string.generando_mapdb), null, false);
            app.getExecutor().submit(this::deleteSelectedMapNow);
        }
    }

    /**
     * From API 26 the download is enqueued on a job-intent service; older versions send it as a
     * broadcast to the receiver. Both get the same extras: notification 33, "istheme" and "url".
     */
    public final void startDownload(String originalUrl, boolean isThemed) {
        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= 26 ? SimpleJobIntentServiceDownload.class : MyWakefulReceiver.class);
        intent.putExtra("notification", 33);
        intent.putExtra("istheme", isThemed);
        intent.putExtra("url", originalUrl);
        if (Build.VERSION.SDK_INT >= 26) {
            SimpleJobIntentServiceDownload.enqueue(intent);
        } else {
            Aplicacion.instance.sendBroadcast(intent);
        }
    }

    /**
     * Cancelling closes the dialog at once; MapDbBuildTask checks its cancelled flag and then
     * skips redrawing the list.
     */
    private void onMapDbCancel(DialogInterface di) {
        mapDbTask.cancel();
        showToastResIdAsync(R.string.mapdbinit);
    }

    /**
     * id indexes entries_wms_select2: 0 asks to delete the record, 1 and 2 open the WMS editor
     * with "modo" true only for 1, and 3 shares the layer read from the database. Only 1 and 2
     * clear selectedMap; the delete confirmation still needs it.
     */
    private void onWmsChoice(DialogInterface dialog, int id) {
        if (selectedMap == null)
            return;
        if (id == 0) {
            showMapDialog(23333);
        } else if (id == 1 || id == 2) {
            Intent intent = new Intent(this, ActivityWmsCreation.class);
            intent.putExtra("idWms", selectedMap.getTimestamp());
            intent.putExtra("modo", id == 1);
            // Request code 1 comes back through onActivityResult and reloads the online index.
            startActivityForResult(intent, 1);
            selectedMap = null;
        } else if (id == 3) {
            MapDatabase mapDb = MapDatabase.getInstance();
            try {
                mapDb.open();
                TrackShareHelper.shareWmsLayer(mapDb.getWms(selectedMap.getTimestamp() - 18000), "");
            } catch (Exception e) {
            } finally {
                mapDb.close();
            }
        }
    }

    /**
     * Types: 23333 confirms deleting a database record (startDeleteMap), 23332 and 23532 show the
     * WMS and WMTS choice lists, 2442 confirms deleting an offline map. Any other value shows
     * nothing.
     */
    public final void showMapDialog(int dialogType) {
        if (dialogType == 23333) {
            ConfirmDialog builder = ConfirmDialog.newInstance(
                    getString(R.string.confirma_borrado), true);
            builder.setOkListener(this::startDeleteMap);
            builder.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

        } else if (dialogType == 23332) {
            new DialogHelper().createDialogFromResource(this, (di, which) -> onWmsChoice(di, which), R.array.entries_wms_select2).show();
        } else if (dialogType == 23532) {
            new DialogHelper().createDialogFromResource(this, (di, which) -> onWmtsChoice(di, which), R.array.entries_wmts_select2).show();
        } else if (dialogType == 2442) {
            ConfirmDialog builder = ConfirmDialog.newInstance(
                    getString(R.string.confirma_borrado), true);
            builder.setOkListener(this::deleteOfflineMap);
            builder.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

        }

    }

    /**
     * Same choices as onWmsChoice without the share entry; ids above 2 do nothing.
     */
    private void onWmtsChoice(DialogInterface dialog, int id) {
        if (selectedMap == null)
            return;
        if (id == 0) {
            showMapDialog(23333);
        } else if (id == 1 || id == 2) {
            // edit
            Intent intent = new Intent(this, ActivityWmtsCreation.class);
            intent.putExtra("idWms", selectedMap.getTimestamp());
            intent.putExtra("modo", id == 1);
            startActivityForResult(intent, 1);
            selectedMap = null;
        }
    }

    /**
     * Reloads the online index on the executor, then redraws the online list if the activity is
     * still open.
     */
    public final void rebuildMapDbInBackground() {
        showProgressDialog(getString(R.string.generando_mapdb), null, false);
        app.getExecutor().submit(this::rebuildMapDbTask);
    }

    /**
     * Runs on the executor, polling every 250 ms until both managers report loaded, so the UI
     * thread never blocks. An interrupt is swallowed and polling goes on.
     */
    private void waitForMapDb() {
        for (; ; ) {
            if (app.mapManager.isLoaded() && app.storageManager.isLoaded()) break;
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        dismissDialogSafely();
        if (!isFinishing())
            runOnUiThread(this::refreshCurrentListAgain);
    }

    private void rebuildMapDbTask() {
        app.storageManager.reload();
        runOnUiThread(this::refreshOnlineListIfAlive);
        dismissDialogSafely();
    }

    public final void startMapDbInit() {
        showProgressDialog(getString(R.string.generando_mapdb), null, false);
        app.getExecutor().submit(this::waitForMapDb);
    }

    /**
     * Must run on the UI thread after the offline view exists; a null root leaves the current
     * buttons in place.
     */
    public final void refreshOfflineList() {
        final TreeNode<MapSource> node = app.mapManager.getRootNode();
        if (node != null) {
            offlineLayout.removeAllViews();
            populateButtons(offlineLayout, node);
            if (offlinePath != null) selectFolderByPath(offlinePath, node);
        }
    }

    /**
     * Writes the event's message into the open progress dialog's msg view; with no dialog or no
     * such view it does nothing.
     */
    private void updateProgressMessage(ProgressEvent progress) {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            TextView p = dialog.findViewById(R.id.msg);
            if (p != null)
                p.setText(progress.message);
        }
    }

    private void refreshOnlineListIfAlive() {
        if (!isFinishing()) refreshOnlineList();
    }

    /**
     * Redraws only while the online tab is selected and the activity is still open.
     */
    public final void refreshOnlineList() {
        TreeNode<MapSource> pt = app.storageManager.getIndex();
        if (pt != null && online && !isFinishing()) {
            onlineLayout.removeAllViews();
            populateButtons(onlineLayout, pt);
            if (onlinePath != null) selectFolderByPath(onlinePath, pt);
        }
    }

    /**
     * Appends one button per child of ps to l. Folder buttons are wrapped in their own vertical
     * LinearLayout tagged false (closed), so opening a folder can add its children below the
     * button; map buttons go straight into l.
     */
    public final void populateButtons(final LinearLayout l, final TreeNode<MapSource> ps) {
        for (final TreeNode<MapSource> child : ps.getChildren()) {
            final Button button = new Button(this);
            button.setTransformationMethod(null);// para que no pase a
            // mayusculas
            button.setBackgroundResource(R.drawable.fondo_boton_select3);
            button.setMaxLines(2);
            button.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            final String name = child.getName();
            // Left padding grows with the node's child count, times the text multiplier: a folder
            // with 3 children at multiplier 1.0 gets (16 + 48) = 64 px, a map with none gets 16
            // px.
            button.setPadding((int) ((16 + 16 * child.getChildCount()) * Aplicacion.instance.settings.textMultiplier), buttonPadding, 8, buttonPadding);
            button.setTag(child);

            // posicion de los botones
            child.setDepth(buttons.size());
            buttons.add(button);
            button.setOnClickListener(clickListener);
            button.setOnLongClickListener(longClickListener);
            // Three styles: nodes with isExpanded() true get gray bold text and the locked icon,
            // maps normal 17 dip text, other folders bold 20 dip text with the closed icon.
            if (child.isExpanded()) {
                button.setTextColor(grayColor);
                button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Aplicacion.instance.settings.altIcons ? R.drawable.carpeta_bloqx : R.drawable.carpeta_bloq), null, null, null);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            } else if (child.getValue() != null) {
                button.setTextColor(textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            } else {
                button.setTextColor(textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Aplicacion.instance.settings.altIcons ? R.drawable.carpeta_cerradax : R.drawable.carpeta_cerrada), null, null, null);
            }

            if (child.getValue() == null) {
                // isFolder
                LinearLayout lc = new LinearLayout(this);
                lc.setOrientation(LinearLayout.VERTICAL);
                lc.addView(button);
                lc.setTag(false);
                l.addView(lc);
                button.setText(name);
            } else {
                final MapSource mapSource = child.getValue();
                // Offline map labels append the map type, as "name (type)"; online maps and NO_MAP
                // entries show the name alone.
                if (online || mapSource.getType() == MapSource.MapType.NO_MAP)
                    button.setText(name);
                else
                    button.setText(String.format("%s (%s)", name, mapSource.getType()));

                l.addView(button);
            }

        }
    }

    /**
     * Reopens a saved folder path level by level. At each level every folder whose description is
     * path itself or one of its parent folders is tapped open and becomes the next parent; the loop ends when a
     * level has no match. For "/sd/maps/topo", "/sd/maps" opens first, then "/sd/maps/topo". The
     * taps also rewrite onlinePath or offlinePath.
     */
    public final void selectFolderByPath(String path, TreeNode<MapSource> parent) {
        boolean selected;
        do {
            selected = false;
            for (final TreeNode<MapSource> child : parent.getChildren()) {
                if (child.getValue() == null) {
                    final String childPath = child.getDescription();
                    // Matches whole path segments only: a folder "/sd/map" does not match "/sd/maps/topo".
                    if (path.equals(childPath) || path.startsWith(childPath.endsWith("/") ? childPath : childPath + "/")) {
                        int pos = child.getDepth();
                        // The click is skipped when the stored index is outside the button list.
                        if (buttons.size() > pos) {
                            Button bt = buttons.get(pos);
                            clickListener.onClick(bt);
                        }
                        // Descent continues from the matching child even if no button was clicked,
                        // so deeper levels are still searched.
                        parent = child;
                        selected = true;
                    }
                }
            }
        } while (selected);
    }

    private void refreshCurrentList() {
        if (online)
            refreshOnlineList();
        else
            refreshOfflineList();
    }

    private void refreshCurrentListAgain() {
        if (online)
            refreshOnlineList();
        else
            refreshOfflineList();
    }

    /**
     * Creates its tab's fragment on first selection and afterwards only attaches and detaches it,
     * so createListView runs again each time the tab's view is recreated.
     */
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
        public Fragment fragment;
        public final FragmentActivity activity;
        public final String tag;
        public final Class<T> fragmentClass;
        public final Bundle args;

        public TabListener(FragmentActivity act, String tag, Class<T> clz, Bundle args) {
            activity = act;
            this.tag = tag;
            this.fragmentClass = clz;
            this.args = args;
            // a fragment already registered under this tag is taken over
            fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && !fragment.isDetached()) {
                android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.detach(fragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
            String tabText = tab.getText().toString();
            ((ActivityMapSelector) activity).online = "online".equals(tabText);
            if (fragment == null) {
                fragment = Fragment.instantiate(activity, fragmentClass.getName(), args);
                ft.replace(android.R.id.content, fragment, tag);
            } else {
                ft.attach(fragment);
            }

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
            if (fragment != null) {
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        }
    }

    /**
     * Reads the "online" argument into showOnline and asks the activity for that tab's list view.
     */
    public static class MapOptionsFragment extends Fragment {
        public boolean showOnline;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ActivityMapSelector activity = (ActivityMapSelector) getActivity();
            return activity.createListView(showOnline);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                showOnline = args.getBoolean("online", false);
            }
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Lite builds show menu_anyadir_lt, all others menu_anyadir; the buy item stays only
            // in premium or donation builds.
            inflater.inflate(Aplicacion.instance.settings.altIcons ? R.menu.selection_map_on : R.menu.selection_map_on_l, menu);
            if (!BuildFlags.lite)
                menu.findItem(R.id.menu_anyadir_lt).setVisible(false);
            else
                menu.findItem(R.id.menu_anyadir).setVisible(false);
            if (!BuildFlags.premium && !BuildFlags.donationsEnabled) {
                menu.findItem(R.id.menu_comprar).setVisible(false);
            }
        }

        /**
         * Request codes started here come back masked through the activity's onActivityResult,
         * which maps them to a rebuild.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            final ActivityMapSelector activity = (ActivityMapSelector) getActivity();
            int itemId = item.getItemId();
            if (itemId == R.id.menu_anyadir_lt) {
                // Lite builds go straight to the vector-map download screen with the base map URL.
                String url = TrailMapManager.mapBaseUrl;
                Intent intentMD = new Intent(getActivity(), ActivityMapsforgeDown.class);
                intentMD.putExtra("url", url);
                startActivityForResult(intentMD, 7);
                return true;
            } else if (itemId == R.id.menu_anyadir) {
                if (BuildFlags.externalDataPage) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://data.example/maps/data.html"));
                    // Opening the page fails silently when no app can handle it.
                    try {
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                    return true;
                }
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme);

                ViewGroup vi = (ViewGroup) View.inflate(getActivity(), R.layout.new_map_opts, null);
                builder.setView(vi);
                builder.setPositiveButton(R.string.cancel, null);
                builder.setCancelable(true);
                final Dialog alert = builder.create();
                // Each option starts its creation screen with the request code that
                // onActivityResult expects, then closes the dialog.
                final View.OnClickListener ls = view -> {

                    switch (view.getId()) {
                        case R.id.b_other:
                            if ((BuildFlags.externalDataPage)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://data.example/maps/data.html"));
                                try {

                                    startActivity(intent);
                                } catch (Exception ignore) {
                                }
                            } else if (BuildFlags.nationalDownloadCenter || BuildFlags.nationalDownloadCenterAlt) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://centrodedescargas.cnig.es/CentroDescargas/loadMapasMoviles.do"));
                                try {

                                    startActivity(intent);
                                } catch (Exception ignore) {
                                }
                            } else
                                startActivityForResult(new Intent(activity, ActivityProveedoresMapas.class), 3);
                            break;
                        case R.id.b_comp_off:
                            startActivityForResult(new Intent(getActivity(), ActivityCompositeOfflineCreation.class), 6);
                            break;
                        case R.id.b_v_maps:
                            startActivityForResult(new Intent(getActivity(), ActivityMapsforgeDown.class), 7);
                            break;
                        case R.id.b_comp_on:
                            startActivityForResult(new Intent(getActivity(), ActivityCompositeOnlineCreation.class), 5);
                            break;
                        case R.id.b_wms:
                            startActivityForResult(new Intent(getActivity(), ActivityWmsCreation.class), 2);
                            break;
                        case R.id.b_wmts:
                            startActivityForResult(new Intent(getActivity(), ActivityWmtsCreation.class), 4);
                            break;
                    }
                    alert.dismiss();
                };
                vi.findViewById(R.id.b_other).setOnClickListener(ls);
                vi.findViewById(R.id.b_v_maps).setOnClickListener(ls);
                vi.findViewById(R.id.b_comp_off).setOnClickListener(ls);
                vi.findViewById(R.id.b_comp_on).setOnClickListener(ls);
                vi.findViewById(R.id.b_wms).setOnClickListener(ls);
                vi.findViewById(R.id.b_wmts).setOnClickListener(ls);
                alert.show();
            } else if (itemId == R.id.menu_refresh_map) {
                    // Online refresh clears "__onlinedeleted", re-enabling every disabled online
                    // map, before reloading; offline refresh rebuilds the whole map database.
                    if (showOnline) {
                        final SharedPreferences sp = PreferenceProfiles.getProfilePrefs(null);
                        sp.edit().putString("__onlinedeleted", null).apply();
                        activity.rebuildMapDbInBackground();
                    } else
                        activity.startDbBuild();

            } else if (itemId == R.id.menu_help) {
                showTutorial();
            } else if (itemId == R.id.menu_comprar) {
                DonateDialog.show(getActivity(), null, false, getString(R.string.only_donate2));
            } else if (itemId == android.R.id.home) {
                // Up closes the selector without saving the current folders, unlike the back key.
                activity.finish();

            } else {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }

        /**
         * Builds a showcase sequence over the menu bar: an intro step and a refresh-button step,
         * plus an add-maps step only when that item's view exists.
         */
        public final void showTutorial() {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(100L);
            config.setMaskColor(Color.argb(200, 20, 20, 20));
            config.setContentTextColor(getResources().getColor(R.color.gray_r));
            config.setDismissTextColor(Color.WHITE);
            Activity app = getActivity();
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(app);
            sequence.setConfig(config);
            String exit = getString(R.string.exit2);
            String next = getString(R.string.next);

            String title = getString(R.string.title_upper_wpt);
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(app)
                    .setTarget(app.findViewById(R.id.menu_refresh_map))
                    .withRectangleShape()
                    .setMaskColour(Color.argb(200, 20, 20, 20))
                    .setContentTextColor(getResources().getColor(R.color.gray_r))
                    .setDismissTextColor(Color.WHITE)
                    .setDismissText(next)
                    .setSkipText(exit)
                    .setDismissStyle(Typeface.DEFAULT_BOLD)
                    .setSkipStyle(Typeface.DEFAULT_BOLD)
                    .setContentText(getString(showOnline ? R.string.maps_info_on2 : R.string.maps_info_off2))
                    .build());

            sequence.addSequenceItem(
                    app.findViewById(R.id.menu_refresh_map),
                    title, getString(R.string.h_refresh_maps), next, exit);

            if (app.findViewById(R.id.menu_anyadir) != null)
                sequence.addSequenceItem(
                        app.findViewById(R.id.menu_anyadir),
                        title, getString(R.string.h_more_maps), next, exit);

            sequence.start();
        }

    }

}
