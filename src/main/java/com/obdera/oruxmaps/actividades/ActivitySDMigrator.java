/*
 * Copies the map, route, style, overlay, cache and elevation data folders onto a removable SD card
 * chosen by the user, then points the matching settings at the new copies. Control runs from the
 * start dialog to checkSdCards, which picks the only card or asks the user. selectSd then either
 * starts migrateData or asks for a folder grant, and onActivityResult retries selectSd once the
 * picker returns. migrateData first sums the file sizes on a background thread, then copies each
 * folder into a fresh folder at the card root and stores the new path. The worker talks to the UI
 * only through handler messages, which onHandleMessage turns into progress updates, an error
 * dialog or finishing. totalBytes and copiedBytes are written by the worker and read when a
 * progress message is handled.
 */
package com.obdera.oruxmaps.actividades;

import android.support.v7.app.AlertDialog;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.List;

import unnamed.AppPaths;
import unnamed.MapRepository;
import unnamed.PreferenceProfiles;
import unnamed.StorageFiles;

public class ActivitySDMigrator extends MiSherlockFragmentActivity {
    /**
     * Remembered so that onActivityResult can call selectSd again with the same card after the
     * user returns from the folder picker.
     */
    public String sdRoot;
    public ProgressDialog migrationProgressDialog;
    /**
     * Total size of the files that will be copied, summed by the worker before any copying starts;
     * together with copiedBytes it gives the percentage shown in the progress bar.
     */
    public long totalBytes;
    public long copiedBytes;
    /**
     * Ids passed to displayDialog to choose which dialog to build.
     */
    private final static int DIALOG_START=0;
    private final static int DIALOG_SDCARDS=1;
    private final static int DIALOG_AUTH=2;
    private final static int DIALOG_ERROR=3;
    /**
     * Message codes the worker thread sends through handler; onHandleMessage switches on them.
     */
    private final static int MSG_SET_PROGRESS = 0;
    private final static int MSG_DISMISS = 1;
    private final static int MSG_ERROR = 2;
    private final static int MSG_SET_PROGRESS_1 = 3;
    private final static int MSG_SET_PROGRESS_2 = 4;
    /**
     * Matches the folder-picker result to this request in onActivityResult.
     */
    private static final int AUTH_REQ_CODE = 42;
    /**
     * Partial wake lock, created in onCreate, acquired in checkSdCards and released in onDestroy
     * if it is still held.
     */
    public PowerManager.WakeLock wl;
    /**
     * The worker thread posts its progress, error and completion messages here, and the switch in
     * onHandleMessage handles them.
     */
    public final Handler handler = new ActivityHandler(this);
    @Override
    public void onDestroy() {
        super.onDestroy();
        // wl is assigned in onCreate on every path, including the restore path that calls
        // finish(), so it is set by the time this check runs.
        if (wl.isHeld()) {
            wl.release();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null is passed up, so no saved state is restored; a recreated instance is finished and
        // gets no start dialog, which means a migration only begins from a fresh launch.
        super.onCreate(null);
        if (savedInstanceState != null) {
            finish();
        }
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
        if (savedInstanceState == null)
            app.runOnUiThread(this::showStartDialog);
    }
    private void onStartClick(DialogInterface dialog, int which){
        checkSdCards();
    }
    private void onCancelClick(DialogInterface dialog, int which) {
        finish();
    }
    /**
     * which is the index of the tapped row, and it lines up with the sdCards array the list was
     * built from.
     */
    private void onSdSelected(String[] sdCards, DialogInterface dialog, int which) {
        selectSd(sdCards[which]);
    }
    private void onSdDialogDismissed(DialogInterface dialog){
        finish();
    }
    private void onAuthCancelClick(DialogInterface dialog,int which) {
        finish();
    }
    private void onErrorDismissed(DialogInterface dialog){
        finish();
    }
    /**
     * data is the String[] of card roots for DIALOG_SDCARDS and the failed directory path for
     * DIALOG_ERROR; the other dialogs ignore it. The start and auth dialogs cannot be cancelled,
     * so the user must press a button, and each cancel button ends the activity.
     */
    public final void displayDialog(int id, Object data) {
        if (id== DIALOG_START){
            new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setMessage(getString(R.string.start_sd))
                    .setPositiveButton(getString(R.string.ok), this::onStartClick)
                    .setNegativeButton(getString(R.string.cancel), this::onCancelClick).setCancelable(false).create().show();
        } else if (id== DIALOG_SDCARDS){
            final String[] sdCards = (String[]) data;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                    .setItems(sdCards, (dialog, which) -> onSdSelected(sdCards, dialog, which));
            builder.setTitle(null);
            // Backing out of the card list ends the activity; tapping a row goes on to selectSd.
            builder.setOnCancelListener(this::onSdDialogDismissed);
            builder.create().show();
        } else if (id== DIALOG_AUTH){
            new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setMessage(getString(R.string.auth_sd4))
                    .setPositiveButton(getString(R.string.auth), this::openDocumentTree)
                    .setNegativeButton(getString(R.string.cancel), this::onAuthCancelClick).setCancelable(false).create().show();
        } else if (id== DIALOG_ERROR){
            // The message ends with the source path that failed, and any dismissal of this dialog
            // finishes the activity.
            new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme).setMessage(getString(R.string.err_migration)+" "+(String)data)
                    .setPositiveButton(getString(R.string.ok), null).setOnDismissListener(this::onErrorDismissed).create().show();
        }
    }
    private void showStartDialog(){
        displayDialog(DIALOG_START, null);
    }
    public final void checkSdCards() {
        // The lock is taken before the copy begins so the work can go on with the screen off; the
        // isHeld check stops a second acquire if this runs again.
        if(!wl.isHeld())
            wl.acquire();
      String[] sdCards= StorageFiles.getSdCardRoots();
        // With no card roots the activity ends, a single root is used without asking, and two or
        // more are offered in a list.
        if (sdCards.length==0) {
            Aplicacion.instance.showResourceMessage(R.string.no_sd,Toast.LENGTH_LONG);
            finish();
        }else if (sdCards.length == 1) {
            selectSd(sdCards[0]);
        } else {
            displayDialog(DIALOG_SDCARDS, sdCards);
        }
    }

    public final void showProgressDialog() {
        // Shows a 0 to 100 percent bar that the user cannot cancel, with a "calculating" message
        // until the worker sends MSG_SET_PROGRESS after sizing.
        migrationProgressDialog = new ProgressDialog(this);
        migrationProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        migrationProgressDialog.setMax(100);
        migrationProgressDialog.setCanceledOnTouchOutside(false);
        migrationProgressDialog.setCancelable(false);
        migrationProgressDialog.setIndeterminate(false);
        migrationProgressDialog.setMessage(getString(R.string.calculating));
        migrationProgressDialog.show();
    }
    @Override
    public void onHandleMessage(Message msg, MiSherlockFragmentActivity act) {
        switch (msg.what) {
            case MSG_SET_PROGRESS_1:
                // The percentage is copiedBytes*100/totalBytes in long arithmetic, e.g. 30 MB
                // copied of 120 MB gives 25. The check skips the update when nothing matched and
                // the total is zero, which would otherwise divide by zero.
                if (totalBytes>0)
                    migrationProgressDialog.setProgress((int) ((copiedBytes * 100) / totalBytes));
                break;
            case MSG_SET_PROGRESS_2:
                // msg.obj is the name of the file that is about to be copied.
                migrationProgressDialog.setMessage(getString(R.string.moving_data, msg.obj));
                break;
            case MSG_SET_PROGRESS:
                // initialising
                migrationProgressDialog.setMessage(getString(R.string.proceso_largo));
                break;
            // Sent only after every flagged folder has been copied and its preference stored.
            case MSG_DISMISS:
                showToastResIdAsync(R.string.success_migration);
                dismissProgress();
                finish();
                break;

            case MSG_ERROR:
                //error while moving data
                dismissProgress();
                displayDialog(DIALOG_ERROR,msg.obj);
                break;
        }
    }

    public final void dismissProgress(){
        try{
            // Any exception from dismiss is ignored, so the finish or error dialog that follows
            // still runs.
            migrationProgressDialog.dismiss();
        }catch (Exception e){

        }
    }
    /**
     * Sums the sizes of files whose lowercased name matches the regex, or of all files when name
     * is null. Files and directories whose names start with "." are skipped. Unreadable
     * directories add 0.
     */
    public final long calculateSize(final File path, final String name) {
        long tam = 0;
        if (path != null) {
            if (path.isDirectory()) {
                if (!path.getName().startsWith(".")) {
                    File items[] = path.listFiles();
                    if (items != null) {
                        for (File item : items)
                            tam += this.calculateSize(item,name);
                    }
                }
            } else {
                // The regex must match the whole lowercased name, e.g. "Track.GPX" becomes
                // "track.gpx", which matches ".*\\.(kml|kmz|csv|gpx|tcx|fit|loc)$".
                if (!path.getName().startsWith(".") && (name == null || path.getName().toLowerCase().matches(name)))
                    tam = path.length();
            }
        }
        return tam;
    }

    /**
     * Returns true when no file anywhere under f passes the filter, and stops at the first match
     * it finds. A null filter counts every file as a match, and an unreadable directory counts as
     * empty. Unlike calculateSize, it does not skip names that start with a dot. copyRecursive
     * uses it so that no empty destination folders are created.
     */
    public final boolean containsNoMatches(File f, String name) {
        if( f.isDirectory()) {
            File[] items = f.listFiles();
            if (items != null) {
                for (File item : items) {
                    if (item.isFile()){
                        if (name==null || item.getName().toLowerCase().matches(name))
                            return false;
                    } else {
                        if (!containsNoMatches(item,name)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            // if no files
            return true;
        }
        // if it is a file
        if (name==null || f.getName().toLowerCase().matches(name))
            return false;
        else return true;
    }

    /**
     * Runs in two phases on a new thread: first it sizes the folders, then it copies them in a
     * fixed order (calibration, routes, styles, overlays, caches, dem). It stops at the first
     * failure, so folders copied before that keep their new stored paths.
     */
    public final void migrateData(final String sdCard) {
        showProgressDialog();
        new Thread() {
            @Override
            public void run() {
                // calculate sizes of the folders that are not on the sd card yet
                boolean cal, routes, styles, over, caches, dem;
                // Each flag marks a folder that is not on the card yet; folders already on the
                // card are skipped in both phases.
                cal=routes=styles=over=caches=dem=false;
                File dir;
                dir=new File(app.settings.dirCalibration);
                if (!StorageFiles.isOnSdCard(dir)){
                    // Each size filter is the same pattern that its copy step uses later, so
                    // copiedBytes can reach totalBytes.
                    totalBytes += calculateSize(dir,"(?si).*(img|map|poi|mbtiles|rmap|ozf2|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$");
                    cal = true;
                }
                dir=new File(app.settings.dirRoutes);
                if (!StorageFiles.isOnSdCard(dir)){
                    totalBytes += calculateSize(dir, "(?si).*\\.(kml|kmz|csv|gpx|tcx|fit|loc)$");
                    routes=true;
                }
                dir=new File(app.settings.dirStyles);
                if (!StorageFiles.isOnSdCard(dir)){
                    totalBytes += calculateSize(dir,null);
                    styles = true;
                }
                dir=new File(app.settings.dirOverlays);
                if (!StorageFiles.isOnSdCard(dir)){
                    totalBytes += calculateSize(dir,"(?si).*\\.(kml|kmz)$");
                    over = true;
                }
                dir=new File(app.settings.dirCaches);
                if (!StorageFiles.isOnSdCard(dir)){
                    totalBytes += calculateSize(dir,"(?si).*\\.(kml|gpx|kmz|loc)$");
                    caches = true;
                }
                dir=new File(app.settings.dirDem);
                if (!StorageFiles.isOnSdCard(dir)){
                    totalBytes += calculateSize(dir,"(?si).*\\.(hdr|dem|hgt)$");
                    dem = true;
                }
                // Sizing is done, so the message changes from "calculating" to the long-process
                // text.
                handler.sendEmptyMessage(MSG_SET_PROGRESS);
                File destDir;
                // each destination gets a folder name not yet used at the sd root
                if (cal) {
                    // cal
                    destDir = new File(sdCard, AppPaths.calibrationDir);
                    // If the name is taken, "_OM" is appended until a free name is found, e.g.
                    // name, then name_OM, then name_OM_OM, so existing folders on the card are
                    // never written into.
                    while (destDir.exists()) {
                        destDir = new File(destDir.getParent(), destDir.getName() + "_OM");
                    }
                    // Only after a full copy are the in-memory setting and the stored preference
                    // switched to the new path, and then the map manager's initialize is called
                    // with that path in place.
                    if (copyContents(new File(app.settings.dirCalibration), destDir, "(?si).*(img|map|poi|mbtiles|rmap|ozf2|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$")) {
                        // update preference
                        app.settings.dirCalibration = destDir.getAbsolutePath();
                        storePreference("dir_calibration", app.settings.dirCalibration);
                        app.mapManager.initialize(true, new MapRepository.ScanResult2());
                    } else {
                        // Reports the source path that is still in settings, and the return leaves
                        // the remaining folders where they are.
                        sendError(app.settings.dirCalibration);
                        return;
                    }
                }

                // routes
                if (routes) {
                    destDir = new File(sdCard, AppPaths.routesDir);
                    while (destDir.exists()) {
                        destDir = new File(destDir.getParent(), destDir.getName() + "_OM");
                    }
                    if (copyContents(new File(app.settings.dirRoutes), destDir, "(?si).*\\.(kml|kmz|csv|gpx|tcx|fit|loc)$")) {
                        //update preference
                        app.settings.dirRoutes = destDir.getAbsolutePath();
                        storePreference("dir_routes", app.settings.dirRoutes);
                    } else {
                        sendError(app.settings.dirRoutes);
                        return;
                    }
                }
                // styles
                if (styles) {
                    destDir = new File(sdCard, AppPaths.stylesDir);
                    while (destDir.exists()) {
                        destDir = new File(destDir.getParent(), destDir.getName() + "_OM");
                    }
                    // The filter is null, so every non-hidden file in the styles folder is copied.
                    if (copyContents(new File(app.settings.dirStyles), destDir, null)) {
                        //update preference
                        app.settings.dirStyles = destDir.getAbsolutePath();
                        storePreference("dir_styles", app.settings.dirStyles);
                    } else {
                        sendError(app.settings.dirStyles);
                        return;
                    }
                }
                // over
                if (over) {
                    destDir = new File(sdCard, AppPaths.overlaysDir);
                    while (destDir.exists()) {
                        destDir = new File(destDir.getParent(), destDir.getName() + "_OM");
                    }
                    if (copyContents(new File(app.settings.dirOverlays), destDir, "(?si).*\\.(kml|kmz)$")) {
                        //update preference
                        app.settings.dirOverlays = destDir.getAbsolutePath();
                        storePreference("dir_over", app.settings.dirOverlays);
                    } else {
                        sendError(app.settings.dirOverlays);
                        return;
                    }
                }
                // cachesDir
                if (caches) {
                    destDir = new File(sdCard, AppPaths.cachesDir);
                    while (destDir.exists()) {
                        destDir = new File(destDir.getParent(), destDir.getName() + "_OM");
                    }
                    if (copyContents(new File(app.settings.dirCaches), destDir, "(?si).*\\.(kml|gpx|kmz|loc)$")) {
                        //update preference
                        app.settings.dirCaches = destDir.getAbsolutePath();
                        storePreference("dir_caches", app.settings.dirCaches);
                    } else {
                        sendError(app.settings.dirCaches);
                        return;
                    }
                }
                // demDir
                if (dem) {
                    destDir = new File(sdCard, AppPaths.demDir);
                    while (destDir.exists()) {
                        destDir = new File(destDir.getParent(), destDir.getName() + "_OM");
                    }
                    if (copyContents(new File(app.settings.dirDem), destDir, "(?si).*\\.(hdr|dem|hgt)$")) {
                        //update preference
                        app.settings.dirDem = destDir.getAbsolutePath();
                        storePreference("dir_dem", app.settings.dirDem);
                    } else {
                        sendError(app.settings.dirDem);
                        return;
                    }
                }
                // Reached only if every flagged folder was copied without error.
                handler.sendEmptyMessage(MSG_DISMISS); // end migration
            }

        }.start();
    }

    public final void sendError(String dir){
        // The path travels as msg.obj to the MSG_ERROR case, which shows it in the error dialog.
        handler.obtainMessage(MSG_ERROR, dir).sendToTarget();
    }

    public final void storePreference(String key, String path) {
        // Writes the new path under the given key in the current profile's preferences, so it is
        // saved for later runs as well as in the in-memory settings.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile)
                .edit().putString(key, path).apply();
    }

    public final void selectSd(String sdCard) {
        // sdRoot is still null if onActivityResult runs before any card was chosen, and in that
        // case the activity simply ends.
        if (sdCard == null) {
            finish();
            return;
        }
        sdRoot = sdCard;
        // is permission needed?
        if (StorageFiles.isWritableDir(new File(sdCard))) {
            migrateData(sdCard);
        } else {
            displayDialog(DIALOG_AUTH, null);
        }
    }

    /**
     * Copies the children of src into dest, not src itself, so dest becomes the new top folder. It
     * returns false if src is missing, dest cannot be made or any child fails. An empty or
     * unlistable src returns true and leaves dest empty.
     */
    public final boolean copyContents(File src, File dest, String filter) {
        if (!src.exists()) return false;
        if (!StorageFiles.makeDirs(dest)) return false;
        File items[] = src.listFiles();
        if (items != null) {
            for (File item : items) {
                if (!copyRecursive(item, dest,filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean copyRecursive(File src, File destPath, String filter) {
        if (!src.exists()) return false;
        // Names that start with a dot are skipped and still count as success, the same rule
        // calculateSize uses, so they never count toward either byte total.
        if (src.getName().startsWith(".")) return true; //skip hidden files
        // is directory
        if (src.isDirectory()) {
            // if it has no filtered files, do nothing
            if (containsNoMatches(src, filter))
                return true;
            // create destination dir
            File dest = new File(destPath, src.getName());
            // The folder is only created once containsNoMatches has found at least one matching
            // file beneath it.
            if (!StorageFiles.makeDirs(dest)) return false;
            // copy contents
            File items[] = src.listFiles();
            if (items != null) {
                for (File item : items) {
                    if (!copyRecursive(item, dest,filter)) {
                        return false;
                    }
                }
            } else {
                // no items
                return true;
            }
        } else {
            // is file
            if (filter!=null && ! src.getName().toLowerCase().matches(filter) ) return true;
            File dest = new File(destPath, src.getName());
            // The file name is posted before the copy begins, so the dialog shows the file in
            // progress.
            handler.obtainMessage(MSG_SET_PROGRESS_2, src.getName()).sendToTarget();
            // copy file
            if (!StorageFiles.copyFile(src, dest)) {
                return false;
            }
            // The destination length is added only after a successful copy, and the progress
            // message that follows recomputes the percentage from it.
            copiedBytes += dest.length();
            handler.sendEmptyMessage(MSG_SET_PROGRESS_1);
        }
        return true;
    }
    @SuppressLint("NewApi")
    private void openDocumentTree(DialogInterface dialog,int which) {
        // Opens the system folder picker and asks for a persistable read and write grant on the
        // chosen tree; if no app can handle the intent, a message is shown instead.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, AUTH_REQ_CODE);
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.no_activity,Toast.LENGTH_LONG);
        }
    }
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // After a successful pick, all grants this app held before are released and the new one is
        // taken. If taking it fails, an error is shown but the code still falls through.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AUTH_REQ_CODE) {
                Uri uri = resultData.getData();
                final List<UriPermission> uris = Aplicacion.instance.getContentResolver().getPersistedUriPermissions();
                for (final UriPermission oneUri : uris)
                    getContentResolver().releasePersistableUriPermission(oneUri.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                    app.showResourceMessage(R.string.err_permission, Toast.LENGTH_LONG);
                }
            }
        }
        // Runs on every result, including a cancelled picker, so selectSd checks again whether the
        // card can be written to and shows the auth dialog again if it still cannot.
        selectSd(sdRoot);
    }

}
