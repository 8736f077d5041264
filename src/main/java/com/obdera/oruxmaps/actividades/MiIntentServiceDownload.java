/*
 * Queues and runs downloads of maps, tracks, KMZ overlays, themes, cursors, help files and
 * GraphHopper routing data, and copies local map files into the calibration folder. onStartCommand
 * runs on the main thread: an ENQUEUE_ID intent adds a DownloadTask to the shared tasks list
 * unless its url is already there, and a CANCEL_ID intent sets cancelled, marks waiting or
 * downloading tasks CANCELLED and cancels the live downloader and unzipper. Every intent then
 * reaches onHandleIntent on the worker thread, which looks up the task by url, dispatches it to
 * one per-kind method, and that method records the outcome in the task's state. updateNotification
 * draws the whole task list into one notification and keeps the service in the foreground while
 * work remains. The tasks list is guarded by locking on itself, and cancelled is volatile because
 * both threads use it.
 */
package com.obdera.oruxmaps.actividades;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.StorageFiles;
import unnamed.MapRepository;
import unnamed.AppSettings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;
import unnamed.BuildFlags;
import unnamed.KmzArchiver;
import unnamed.PreferenceProfiles;
import unnamed.MapSource;
import unnamed.LicenseCheck;
import unnamed.GraphHopperRouter;
import unnamed.FileDownloader;
import unnamed.Event2;

/**
 * Registers itself as the FileDownloader progress listener, so each download's percentage feeds
 * the shared notification.
 */
public class MiIntentServiceDownload extends IntentService implements FileDownloader.ProgressListener {
    /**
     * One id for every notify and startForeground call, so all updates replace the same
     * notification.
     */
    private static final int NOTI_ID = 55;
    /**
     * Used both as the "notification" extra value and as the PendingIntent request code of the
     * tap-to-cancel intent.
     */
    private static final int CANCEL_ID = 11;
    /**
     * Value of the "notification" extra that makes onStartCommand add a new task.
     */
    private static final int ENQUEUE_ID = 33;

    @Override
    public void onProgress(int progress) {
        if (notificationBuilder == null) return;
        notificationBuilder.setProgress(100, progress, false);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());
    }

    /**
     * A new instance is made for each download. onStartCommand reads this field from the main
     * thread to cancel it.
     */
    public FileDownloader downloader;
    /**
     * Shared extractor. onStartCommand cancels it, and it is replaced on the next enqueue so that
     * a cancelled instance is not reused.
     */
    public KmzArchiver unzipper = new KmzArchiver();

    public NotificationCompat.Builder notificationBuilder;
    public volatile boolean cancelled;

    public final List<DownloadTask> tasks = new ArrayList<>();
    /**
     * Set only by onHandleIntent while a task runs, and null between intents. updateNotification
     * uses null to choose the summary view.
     */
    public DownloadTask currentTask;

    /**
     * The labels are resolved from Aplicacion.instance when the enum class is first loaded, so the
     * application object must exist by then. The label text appears in each notification line.
     */
    public enum DownloadState {
        INIT(Aplicacion.instance.getString(R.string.pending)),
        DOWNLOADING(Aplicacion.instance.getString(R.string.downloading)),
        MOVING(Aplicacion.instance.getString(R.string.moving)),
        UNZIP(Aplicacion.instance.getString(R.string.unzip)),
        ERROR(Aplicacion.instance.getString(R.string.error)),
        DOWNLOADED(Aplicacion.instance.getString(R.string.done)),
        CANCELLED(Aplicacion.instance.getString(R.string.cancelled_5));

        public final String label;

        DownloadState(String label) {
            this.label = label;
        }

        /**
         * Returns a new array in declaration order on each call.
         */
        public static DownloadState[] allStates() {
            return new DownloadState[]{INIT, DOWNLOADING, MOVING, UNZIP, ERROR, DOWNLOADED, CANCELLED};
        }

    }

    public MiIntentServiceDownload() {
        // The name only labels the worker thread.
        super("MiIntentService");
        // If the process dies before onHandleIntent returns, the intent is delivered again with
        // its extras, so onStartCommand re-adds the task.
        setIntentRedelivery(true);
    }

    /**
     * Rescans the map folders and then posts Event2 so listeners reload. It is run through
     * scheduleRefresh, off the thread that finished the work.
     */
    public static void refreshAfterDownload() {
        Aplicacion.instance.mapManager.initialize(true, new MapRepository.ScanResult2());
        Aplicacion.instance.initNotifier.post(new Event2());
    }

    /**
     * Builds an ongoing, alert-once notification with a determinate bar at 0. Tapping it sends an
     * intent carrying CANCEL_ID back to this service, which cancels all pending work.
     */
    public final void createNotification() {
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notificacion);

        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(100, 0, false);

        Intent cancelIntent
                = new Intent(this, MiIntentServiceDownload.class);
        cancelIntent.putExtra("notification", CANCEL_ID);
        PendingIntent pendingintentCancel
                = PendingIntent.getService(this, CANCEL_ID, cancelIntent, 0);

        notificationBuilder.setContentIntent(pendingintentCancel);
    }

    /**
     * The url is a file: URL and is turned into a File through URL and then URI. The method copies
     * that file into dirCalibration under the same name and rescans maps on success. Any parse
     * failure, missing source or exception leaves the task in ERROR.
     */
    public final void moveMapFile(String url) {

        Aplicacion.instance.showResourceMessage(R.string.ini_mueve_mapa, Toast.LENGTH_LONG);
        // The copy reports no progress, so the bar is switched to indeterminate.
        notificationBuilder.setProgress(0, 0, true);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());

        File filemapa = null;
        try {
            filemapa = new File(new URL(url).toURI());
        } catch (MalformedURLException e1) {
            currentTask.state = DownloadState.ERROR;
        } catch (URISyntaxException e) {
            currentTask.state = DownloadState.ERROR;
        }
        // filemapa is still null when either parse step failed.
        if (filemapa == null || !filemapa.exists()) {
            currentTask.state = DownloadState.ERROR;
            return;
        }
        File fileRes = new File(Aplicacion.instance.settings.dirCalibration, filemapa.getName());
        try {
            // Copies rather than moves, so the source file remains in place. A failed copy leaves
            // no partial file behind.
            if (!StorageFiles.copyFile(filemapa, fileRes))
                StorageFiles.deleteFile(fileRes);
        } catch (Exception e) {
            currentTask.state = DownloadState.ERROR;
        }
        // The final state depends only on whether the destination exists after the copy attempt.
        if (fileRes.exists()) {
            Aplicacion.instance.mapManager.initialize(true, new MapRepository.ScanResult2());
            Aplicacion.instance.showResourceMessage(R.string.fin_mueve_mapa, Toast.LENGTH_LONG);
            currentTask.state = DownloadState.DOWNLOADED;
        } else {
            currentTask.state = DownloadState.ERROR;
        }
    }

    /**
     * Returns true when no task is INIT, MOVING, DOWNLOADING or UNZIP, and also when the list is
     * empty.
     */
    public final boolean isAllFinished() {
        synchronized (tasks) {
            for (DownloadTask next : tasks) {
                if (next.state == DownloadState.INIT || next.state == DownloadState.MOVING || next.state == DownloadState.DOWNLOADING || next.state == DownloadState.UNZIP)
                    return false;
            }
        }
        return true;
    }

    /**
     * Downloads into a temporary file, then moves it into the routes folder, the overlays folder,
     * or the app-private .tracks folder when internal is set. On success the map activity opens
     * the file, except for internal downloads. A missing temp file after download means failure,
     * or cancellation when cancelled is set.
     */
    public final void downloadTrackOrKmz(String url, boolean istrack, boolean internal) {

        // desacargar el archivo de destino
        String fpath = null;
        if (internal) {
            fpath = new File(Aplicacion.instance.getFilesDir(), ".tracks").getAbsolutePath();
        } else {
            AppSettings settings = Aplicacion.instance.settings;
            if (istrack) {
                fpath = settings.dirRoutes;
            } else {
                fpath = settings.dirOverlays;
            }
        }

        File fOverlay = new File(fpath);
        if (!StorageFiles.isWritableDir(fOverlay)) {
            Aplicacion.instance.showResourceMessage(R.string.err_no_writable, Toast.LENGTH_LONG);
            currentTask.state = DownloadState.ERROR;
            return;
        }
        if (istrack)
            Aplicacion.instance.showResourceMessage(R.string.downloading_track, Toast.LENGTH_LONG);
        else
            Aplicacion.instance.showResourceMessage(BuildFlags.altFlavor ? R.string.downloading_kmz2 : R.string.downloading_kmz, Toast.LENGTH_LONG);
        downloader = new FileDownloader();
        notificationBuilder.setProgress(100, 0, false);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());
        downloader.setListener(this);
        // The temp file sits beside the target folder, not inside it: a folder of /sdcard/tracks
        // gives /sdcard/tracks.temp.mp.
        File tempFile = new File(fpath + ".temp.mp");
        if (tempFile.exists()) StorageFiles.deleteFile(tempFile);
        // Blocks until the download finishes or is cancelled. The outcome is judged only by
        // whether the temp file exists afterwards.
        downloader.download(url, tempFile.getAbsolutePath());
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setContentText(getString(R.string.unzipping));
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());

        if (tempFile.exists()) {
            String name = url;

            int ipos = url.lastIndexOf("/");
            if (ipos > -1) {
                name = url.substring(ipos + 1);
                // Overlay urls without a known extension get a generated name. For example,
                // ".../get?id=5" becomes Overlay_<millis>.kmz. A track url like that keeps
                // "get?id=5" and is rejected by the next check. The (?si) flags make ".GPX" match
                // as well.
                if (!istrack && !name.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$")) {
                    name = "Overlay_" + System.currentTimeMillis() + ".kmz";
                }
            }
            // This also covers a url with no slash, where the whole url is the name and must still
            // end in kml, fit, gpx, kmz or tcx.
            if (name.length() == 0 || !name.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$")) {
                currentTask.state = DownloadState.ERROR;
                Aplicacion.instance.showResourceMessage(R.string.msg_down_track_ko, Toast.LENGTH_LONG);
                return;
            }
            File filedes = new File(fpath, name);

            StorageFiles.moveFile(tempFile, filedes);
            if (istrack)
                Aplicacion.instance.showResourceMessage(R.string.msg_down_tk_ok, Toast.LENGTH_LONG);
            else
                Aplicacion.instance.showResourceMessage(R.string.msg_down_kmz_ok, Toast.LENGTH_LONG);

            currentTask.state = DownloadState.DOWNLOADED;

            // The intent carries a file Uri plus overlay and istrack flags. FLAG_ACTIVITY_NEW_TASK
            // is needed because the activity is started from the application context, not from an
            // activity.
            Intent mapIntent = new Intent(Aplicacion.instance, ActivityMap2.class);
            mapIntent.setAction(Intent.ACTION_VIEW);
            mapIntent.setData(Uri.fromFile(new File(fpath, name)));

            mapIntent.putExtra("overlay", !istrack);
            mapIntent.putExtra("istrack", istrack);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // abrir la actividad del mapa
            if (!internal)
                Aplicacion.instance.startActivity(mapIntent);
        } else {
            // On cancellation no message is shown and the state is left for onHandleIntent to set
            // to CANCELLED.
            if (!cancelled) {
                if (istrack)
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_track_ko, Toast.LENGTH_LONG);
                else
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_kmz_ko, Toast.LENGTH_LONG);
                currentTask.state = DownloadState.ERROR;
            }
        }
    }

    /**
     * When the wifi-only setting is on, wifi must be connected. The file downloads to .temp.mp
     * inside the target folder. A url ending in .zip is extracted and its contents moved into the
     * folder. Any other url is moved as one file named after the last url segment.
     */
    public final void downloadMap(String url, String internalFolder) {

        if (Aplicacion.instance.settings.mapWifi && !LicenseCheck.isWifiConnected()) {
            Aplicacion.instance.showMessage(getString(R.string.err_no_wifi), Toast.LENGTH_LONG);
            currentTask.state = DownloadState.ERROR;
            return;
        }
        File DestinoFolder = new File(internalFolder);

        if (!StorageFiles.isWritableDir(DestinoFolder)) {
            Aplicacion.instance.showResourceMessage(R.string.err_no_writable, Toast.LENGTH_LONG);
            currentTask.state = DownloadState.ERROR;
            return;
        }
        notificationBuilder.setProgress(100, 0, false);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());
        downloader = new FileDownloader();
        downloader.setListener(this);
        File tempFile = new File(internalFolder, ".temp.mp");
        if (tempFile.exists()) StorageFiles.deleteFile(tempFile);
        // A null result or a missing file means the download failed or was cancelled.
        File fileRes = downloader.download(url, tempFile.getAbsolutePath());
        if (notificationBuilder != null) {
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setContentText(getString(R.string.unzipping));
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTI_ID, notificationBuilder.build());
        }

        if (fileRes != null && fileRes.exists()) {
            // The check is case-sensitive, so a url ending in ".ZIP" takes the single-file branch.
            if (url.endsWith(".zip")) {
                currentTask.state = DownloadState.UNZIP;
                updateNotification();

                // The scratch folder lives inside the target folder and is emptied first, so
                // leftovers from an earlier run cannot be mistaken for new content.
                File tempDest = new File(internalFolder, "temfolder" + File.separator);
                if (tempDest.exists()) StorageFiles.deleteRecursive(tempDest, true);
                if (StorageFiles.makeDirs(tempDest)) {
                    unzipper.unzip(fileRes.getAbsolutePath(), tempDest.getAbsolutePath());
                    File[] subItems = tempDest.listFiles();
                    if (subItems != null) {
                        boolean maptype = false;
                        boolean themetype = false;
                        // For each top-level entry: a directory is moved whole; the first file
                        // whose name contains "orux" and ends in .zip is unpacked into the styles
                        // folder as a theme; every other file is moved and then probed with
                        // MapSource.detectType.
                        for (File item : subItems) {
                            String absPath = item.getAbsolutePath();
                            String name = item.getName();
                            if (item.isDirectory()) {
                                File itemDest = new File(internalFolder, name);
                                if (itemDest.exists())
                                    StorageFiles.deleteRecursive(itemDest, true);
                                // maptype is assigned here, not combined with the earlier value,
                                // so the latest directory move sets it. A later file probe only
                                // runs while it is false.
                                maptype = StorageFiles.moveFile(item, itemDest);

                                continue;
                            }
                            // themetype limits theme extraction to one archive. Any later matching
                            // archives are moved like ordinary files.
                            if (!themetype && name.contains("orux") && absPath.endsWith(".zip")) {
                                unzipper.unzip(absPath, Aplicacion.instance.settings.dirStyles);
                                themetype = true;
                                continue;
                            }
                            try {
                                File itemDest = new File(internalFolder, name);
                                if (itemDest.exists()) StorageFiles.deleteFile(itemDest);
                                StorageFiles.moveFile(item, itemDest);
                                if (!maptype)
                                    maptype = MapSource.detectType(itemDest, true) != MapSource.MapType.NO_MAP;
                            } catch (Exception e) {
                                // An item that throws is skipped, and the loop goes on with the
                                // rest.
                                continue;
                            }
                        }
                        if (maptype) {
                            currentTask.state = DownloadState.DOWNLOADED;
                            Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ok, Toast.LENGTH_LONG);
                        } else {
                            currentTask.state = DownloadState.ERROR;
                            Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
                        }
                        // A theme overrides an ERROR result. An archive holding only a theme ends
                        // DOWNLOADED, after both the map-failure and theme-ok messages are shown.
                        if (themetype) {
                            currentTask.state = DownloadState.DOWNLOADED;
                            Aplicacion.instance.showResourceMessage(R.string.msg_down_theme_ok2, Toast.LENGTH_LONG);

                        }
                    }
                    // The scratch folder is removed here and the downloaded archive right after,
                    // whether extraction succeeded or not.
                    StorageFiles.deleteRecursive(tempDest, true);
                } else {
                    currentTask.state = DownloadState.ERROR;
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
                }
                StorageFiles.deleteFile(fileRes);
            } else {
                // No comprimido, mover directamente
                String name = url;
                int ipos = url.lastIndexOf("/");
                if (ipos > -1) name = url.substring(ipos + 1);
                // A url ending in "/" yields an empty name and is rejected.
                if (name.length() == 0) {
                    currentTask.state = DownloadState.ERROR;
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
                    return;
                }
                // mover el archivo a la carpeta de mapas
                File filedes = new File(internalFolder, name);
                // An existing map with the same name is replaced.
                if (filedes.exists()) StorageFiles.deleteFile(filedes);
                StorageFiles.moveFile(fileRes, filedes);
                Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ok, Toast.LENGTH_LONG);
                currentTask.state = DownloadState.DOWNLOADED;
            }
        } else {
            // On cancellation no message is shown and the state is not changed.
            if (!cancelled) {
                currentTask.state = DownloadState.ERROR;
                Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
            }
        }

    }


    /**
     * Used for GraphHopper data, cursors, help and themes. It creates destRes if needed, downloads
     * into destRes/.temp.mp, extracts the archive into destRes itself, then deletes the archive.
     */
    public final void downloadResource(String url, File destRes) {
        {
            if (!destRes.exists()) StorageFiles.makeDirs(destRes);

            File fOverlay = destRes;
            if (!StorageFiles.isWritableDir(fOverlay)) {
                Aplicacion.instance.showResourceMessage(R.string.err_no_writable, Toast.LENGTH_LONG);
                currentTask.state = DownloadState.ERROR;
                return;
            }
            Aplicacion.instance.showResourceMessage(R.string.downloading_resource, Toast.LENGTH_LONG);
            downloader = new FileDownloader();
            notificationBuilder.setProgress(100, 0, false);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());
            downloader.setListener(this);
            File tempFile = new File(destRes, ".temp.mp");
            if (tempFile.exists()) StorageFiles.deleteFile(tempFile);
            downloader.download(url, tempFile.getAbsolutePath());

            // onStartCommand marks a DOWNLOADING task CANCELLED, so this check catches a cancel
            // that arrives during the download and discards the partial file.
            if (currentTask.state == DownloadState.CANCELLED) {
                StorageFiles.deleteFile(tempFile);
                return;
            }

            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setContentText(getString(R.string.unzipping));
            mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTI_ID, notificationBuilder.build());

            if (tempFile.exists()) {
                currentTask.state = DownloadState.UNZIP;
                updateNotification();
                // A new extractor is made so that a cancel() on the shared one does not abort this
                // extraction.
                unzipper = new KmzArchiver();
                // The extractor's return value alone decides between DOWNLOADED and ERROR.
                if (unzipper.unzip(tempFile.getAbsolutePath(), tempFile.getParent())) {
                    currentTask.state = DownloadState.DOWNLOADED;
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_res_ok, Toast.LENGTH_LONG);
                } else {
                    currentTask.state = DownloadState.ERROR;
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG);
                }
                StorageFiles.deleteFile(tempFile);
            } else {
                if (currentTask.state != DownloadState.CANCELLED) {
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG);
                    currentTask.state = DownloadState.ERROR;
                }
            }
        }
    }


    /**
     * There are three views: cancelled; a task running, titled by its kind; and no current task,
     * showing "working" while tasks remain or a "done" summary that may schedule a map rescan.
     * Each case then lists every task as "name ->label message". The service stays in the
     * foreground only while work continues.
     */
    public final void updateNotification() {

        // The builder is created lazily, so the first call enables onProgress updates.
        if (notificationBuilder == null) createNotification();


        NotificationCompat.InboxStyle notiStyle = new NotificationCompat.InboxStyle();
        boolean foreground = true;
        if (cancelled) {
            notificationBuilder.setContentTitle(getString(R.string.canceled_op));
            notificationBuilder.setTicker(getString(R.string.canceled_op));
            notificationBuilder.setContentText("");
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentIntent(null);
            notiStyle.setBigContentTitle(getString(R.string.canceled_op));
            foreground = false;
        } else if (currentTask != null) {

            // The title is chosen in priority order: kmz, track, local, theme. Cursor, help,
            // GraphHopper and map tasks all fall to the map title.
            int texto = 0;
            if (currentTask.kmz) texto = BuildFlags.altFlavor ? R.string.downloading_kmz2 : R.string.downloading_kmz;
            else if (currentTask.track) texto = R.string.downloading_track;
            else if (currentTask.local) texto = R.string.moving_map;
            else if (currentTask.theme) texto = R.string.downloading_theme;
            else
                texto = R.string.downloading_map;
            notiStyle.setBigContentTitle(getString(R.string.stop_op));
            notificationBuilder.setContentText(getString(R.string.stop_op));
            notificationBuilder.setContentTitle(getString(texto));

        } else {
            // No task is running, but some are still queued behind the current intent.
            if (!isAllFinished()) {
                notificationBuilder.setContentTitle(getString(R.string.working));
                notificationBuilder.setContentText(getString(R.string.stop_op));
                notiStyle.setBigContentTitle(getString(R.string.stop_op));
            } else {// todas las tareas finalizadas o errores
                boolean refresh = false;
                synchronized (tasks) {
                    for (DownloadTask next : tasks) {
                        // The rescan is triggered by any DOWNLOADED task that is not a track, kmz
                        // or theme. That includes local moves, cursor, help and GraphHopper tasks.
                        if (!next.track && !next.kmz && !next.theme && next.state == DownloadState.DOWNLOADED) {
                            refresh = true;
                            break;
                        }
                    }
                }
                if (refresh) {
                    // The rescan is sent to the app executor, because this can run on the main
                    // thread from onStartCommand.
                    scheduleRefresh();
                }
                notificationBuilder.setContentTitle(getString(R.string.done_op));
                notificationBuilder.setTicker(getString(R.string.done_op));
                notiStyle.setBigContentTitle(getString(R.string.done_op));
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText("");
                notificationBuilder.setContentIntent(null);
                notificationBuilder.setOngoing(false);
                foreground = false;

                if (BuildFlags.altFlavor) {
                    boolean pendingInternal = false;
                    synchronized (tasks) {
                        for (DownloadTask next : tasks) {
                            if (next.internal && next.state != DownloadState.DOWNLOADED) {
                                pendingInternal = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The lines are rebuilt from the full list on each call. Tasks are never removed here, so
        // finished ones keep appearing.
        synchronized (tasks) {
            for (DownloadTask next : tasks) {
                notiStyle.addLine(next.name + " ->" + next.state.label + next.message);
            }
        }
        notificationBuilder.setStyle(notiStyle);

        // stopForeground(false) leaves the final notification visible. Because setOngoing(false)
        // was set above, the user can dismiss it.
        if (foreground)
            startForeground(NOTI_ID, notificationBuilder.build());
        else
            stopForeground(false);
    }

    /**
     * An inner class, so every instance holds a reference to the service. The url is the identity
     * key for lookup and de-duplication. state and message change across threads.
     */
    public class DownloadTask {
        public DownloadState state = DownloadState.INIT;
        public String message = "";
        public final String name;
        public final boolean internal;
        public final String url;
        public final boolean theme, local, kmz, track, cursor, help, map, graphhopper;


        public DownloadTask(String name, String url, boolean theme, boolean local, boolean kmz, boolean track, boolean internal, boolean help, boolean cursor, boolean graphhopper) {
            this.name = name;
            this.internal = internal;
            this.url = url;
            this.theme = theme;
            this.local = local;
            this.kmz = kmz;
            this.track = track;
            this.cursor = cursor;
            this.help = help;
            this.graphhopper = graphhopper;
            // A task with none of the kind flags is a map: an enqueue with no flags, from a
            // non-file url, downloads a map.
            this.map = !cursor && !help && !kmz && !theme && !track && !local && !graphhopper;
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // While cancelled is set, queued intents are skipped. A later enqueue clears the flag in
        // onStartCommand before its intent gets here.
        if (!cancelled) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                currentTask = null;
                synchronized (tasks) {
                    for (DownloadTask next : tasks) {
                        if (url.equals(next.url)) {
                            // Local tasks start in MOVING so that onStartCommand's cancel, which
                            // only touches INIT and DOWNLOADING, leaves them alone.
                            next.state = next.local ? DownloadState.MOVING : DownloadState.DOWNLOADING;
                            currentTask = next;
                            break;
                        }
                    }
                }
                if (currentTask != null) {
                    updateNotification();
                    if (currentTask.local) {
                        moveMapFile(url);
                    } else if (currentTask.graphhopper) {
                        // The folder name is the last url segment without its extension plus
                        // "-gh": ".../germany.zip" gives "germany-gh".
                        String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')) + "-gh";
                        File baseFolder;
                        // New routing data goes beside the current routing folder when that folder
                        // exists and its parent is writable. Otherwise it goes to
                        // oruxmaps/graphhopper on external storage.
                        if (Aplicacion.instance.settings.dirRoutePath != null && new File(Aplicacion.instance.settings.dirRoutePath).exists() && StorageFiles.isWritableDir(new File(Aplicacion.instance.settings.dirRoutePath).getParentFile())) {
                            baseFolder = new File(Aplicacion.instance.settings.dirRoutePath).getParentFile();
                        } else {
                            baseFolder = new File(Aplicacion.instance.externalStoragePath, "oruxmaps/graphhopper/");
                        }
                        File dest = new File(baseFolder, name);
                        downloadResource(url, dest);
                        // The route path is switched and stored under "dir_r_pa" in the current
                        // profile only when a routing profile can be read from the extracted
                        // folder.
                        GraphHopperRouter.RoutingProfile routingProfile = GraphHopperRouter.readProfileFromDir(dest.getAbsolutePath());
                        if (routingProfile != null) {
                            GraphHopperRouter.saveRoutingProfile(routingProfile);
                            Aplicacion.instance.settings.dirRoutePath = dest.getAbsolutePath();
                            PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString("dir_r_pa", Aplicacion.instance.settings.dirRoutePath).apply();
                        }
                    } else if (currentTask.cursor) {
                        downloadResource(url, new File(Aplicacion.instance.settings.dirCursor));
                    } else if (currentTask.help) {
                        downloadResource(url, new File(Aplicacion.instance.getFilesDir(), ".help"));
                    } else if (currentTask.theme) {
                        downloadResource(url, new File(Aplicacion.instance.settings.dirStyles));
                    } else if (currentTask.kmz || currentTask.track) {
                        downloadTrackOrKmz(url, currentTask.track, currentTask.internal);
                    } else if (currentTask.map) {
                        // An explicit target folder in the intent overrides the calibration
                        // folder.
                        String internalFolder = intent.getStringExtra("internalFolder");
                        if (internalFolder == null) {
                            internalFolder = Aplicacion.instance.settings.dirCalibration;
                        }
                        downloadMap(url, internalFolder);
                    }
                    // A cancel that arrived during the work overrides whatever state the handler
                    // set.
                    if (cancelled) {
                        currentTask.state = DownloadState.CANCELLED;
                    }
                }
            }
        }
        currentTask = null;
        updateNotification();
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // With -1 as the default, intents with neither id only refresh the notification before
            // being queued.
            int notiValue = intent.getIntExtra("notification", -1);
            if (notiValue == CANCEL_ID) {

                cancelled = true;
                synchronized (tasks) {
                    for (DownloadTask next : tasks) {
                        // Tasks in MOVING or UNZIP are not marked here. They get CANCELLED through
                        // onHandleIntent's final check.
                        if (next.state == DownloadState.INIT || next.state == DownloadState.DOWNLOADING)
                            next.state = DownloadState.CANCELLED;
                    }
                }
                // The field is copied first because the worker thread reassigns it for each
                // download.
                FileDownloader down = downloader;
                unzipper.cancel();
                if (down != null)
                    down.cancel();
            } else if (notiValue == ENQUEUE_ID) {
                cancelled = false;
                // Replaces an extractor left cancelled by an earlier cancel, so the new task can
                // extract.
                if (unzipper.isCancelled())
                    unzipper = new KmzArchiver();
                String url = intent.getStringExtra("url");
                if (url != null) {
                    // existe la url ya en la lista
                    boolean exists = false;
                    synchronized (tasks) {
                        for (DownloadTask next : tasks) {
                            if (next.url.equals(url)) {
                                // For a repeated url, the extra is removed so that this intent
                                // does nothing in onHandleIntent. The existing task is not run
                                // again, even if it has finished.
                                intent.removeExtra("url");
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            // The display name is the text between the last separator and the last
                            // dot: ".../maps/alps.zip" gives "alps". Without a dot after the
                            // separator, the whole url is used.
                            int itmp1 = url.lastIndexOf(File.separator);
                            int itmp2 = url.lastIndexOf('.');
                            String name = itmp1 < 0 || itmp2 < 0 || itmp2 <= itmp1 ? url : url.substring(itmp1 + 1, itmp2);
                            // The argument order follows the constructor: theme, local, kmz,
                            // track, internal, help, cursor, graphhopper. A url starting with
                            // "file" marks a local copy.
                            tasks.add(new DownloadTask(name, url, intent.getBooleanExtra("istheme", false), url.startsWith("file"), intent.getBooleanExtra("iskmz", false), intent.getBooleanExtra("istrack", false), intent.getBooleanExtra("internal", false), intent.getBooleanExtra("ishelp", false), intent.getBooleanExtra("incursor", false), intent.getBooleanExtra("isgraphhopper", false)));
                        }
                    }
                }
            }
        }
        updateNotification();
        // The superclass queues the intent for onHandleIntent and returns the redelivery mode set
        // in the constructor.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Runs refreshAfterDownload on the application executor instead of the calling thread.
     */
    public final void scheduleRefresh() {
        Aplicacion.instance.getExecutor().submit(() -> {
            refreshAfterDownload();
        });
    }

}
