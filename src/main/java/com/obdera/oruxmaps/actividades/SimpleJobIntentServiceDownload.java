/*
 * Queues and runs background download jobs for maps, tracks and KMZ overlays, themes, cursors,
 * help data and routing graphs, and reports progress in one foreground notification. The static
 * enqueue records a DownloadTask in the shared downloads list, skipping URLs already listed, then
 * hands the intent to JobIntentService. onHandleWork finds the matching INIT task, makes it
 * currentTask and dispatches on its flags to moveMap, downloadResource, downloadTrack or
 * downloadMap. Each of these writes a ".temp.mp" file, then moves or unzips it and sets the task's
 * final status. updateNotification rebuilds the notification from the list after each step; once
 * nothing is pending or running it leaves foreground, prunes finished tasks and may rescan the map
 * library. Tapping the notification broadcasts a stop that marks unfinished tasks CANCELLED and
 * cancels the active downloader or extractor; the workers check for CANCELLED after those blocking
 * calls return.
 */
package com.obdera.oruxmaps.actividades;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.BuildFlags;
import unnamed.Event2;
import unnamed.FileDownloader;
import unnamed.GraphHopperRouter;
import unnamed.KmzArchiver;
import unnamed.LicenseCheck;
import unnamed.MapRepository;
import unnamed.MapSource;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;
import unnamed.PreferenceProfiles;
import unnamed.StorageFiles;

/**
 * JobIntentService hands each enqueued intent to onHandleWork on a background thread, one at a
 * time. As a ProgressListener the service receives percent updates from the FileDownloader it
 * creates for each job.
 */
public class SimpleJobIntentServiceDownload extends JobIntentService implements FileDownloader.ProgressListener {
    /**
     * Shared by callers of the static enqueue and by the worker thread. Code that iterates or
     * changes it synchronizes on the list itself. Tasks stay here after they finish until
     * updateNotification prunes them.
     */
    public static final List<DownloadTask> downloads = new ArrayList<>();
    /**
     * Kept in fields so that stopReceiver can cancel whichever transfer or extraction is running
     * at the moment.
     */
    public FileDownloader downloader;
    public KmzArchiver extractor;
    /**
     * Null until the first updateNotification, and set back to null when a batch ends, so the next
     * batch builds a fresh ongoing notification with its stop action.
     */
    public NotificationCompat.Builder notificationBuilder;
    /**
     * The task onHandleWork is processing. It is null between jobs, and updateNotification uses
     * that to choose between the idle or done view and the per-task title.
     */
    public DownloadTask currentTask;
    /**
     * Size of the list at the last notification rebuild. onProgress compares it with the current
     * size to notice tasks enqueued during a download.
     */
    public int lastCount;
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // DOWNLOADED tasks keep their status. Every other task becomes CANCELLED, INIT and
            // ERROR included, so later queued jobs find no INIT task and do nothing.
            synchronized (downloads) {
                for (DownloadTask tk : downloads) {
                    if (tk.status != DownloadState.DOWNLOADED)
                        tk.status = DownloadState.CANCELLED;
                }
                // Cancelling makes the blocking download or unzip return early. The worker then
                // sees CANCELLED and removes its temporary files.
                if (downloader != null)
                    downloader.cancel();
                if (extractor != null)
                    extractor.cancel();
            }
            updateNotification();
        }
    };

    /**
     * The task is added before the work is enqueued so the notification can list it as pending at
     * once. Job id 1001 is used for all work of this service, and a null intent is ignored.
     */
    public static void enqueue(final Intent intent) {
        if (intent != null) {
            addDownloadFromIntent(intent);
            JobIntentService.enqueueWork(Aplicacion.instance, SimpleJobIntentServiceDownload.class, 1001, intent);
        }
    }

    /**
     * Rescans the map repository and then posts an Event2 on the application's initNotifier. It is
     * run off the worker thread through refreshAsync.
     */
    public static void refreshLibrary() {
        Aplicacion.instance.mapManager.initialize(true, new MapRepository.ScanResult2());
        Aplicacion.instance.initNotifier.post(new Event2());
    }

    /**
     * Only action code 33 with a "url" extra creates a task. A URL already in the list, including
     * one whose task has finished but not yet been pruned, is not added again. Instead the "url"
     * extra is removed, so the queued job only refreshes the notification.
     */
    public static void addDownloadFromIntent(final Intent intent) {
        final int accion = intent.getIntExtra("notification", -1);
        final String url = intent.getStringExtra("url");
        if (accion == 33 && url != null) {
            synchronized (downloads) {
                boolean enque = true;
                for (DownloadTask tk : downloads) {
                    if (tk.url.equals(url)) {
                        intent.removeExtra("url");
                        enque = false;
                        break;
                    }
                }
                if (enque) {
                    String name = url;
                    int slashpos = url.lastIndexOf(File.separator);
                    int pointpos = url.lastIndexOf('.');
                    if (slashpos >= 0 && pointpos >= 0 && pointpos > slashpos) {
                        name = url.substring(slashpos + 1, pointpos);
                    }
                    // A URL starting with "file" marks a local copy, which onHandleWork routes to
                    // moveMap ahead of any other flag.
                    DownloadTask task = new DownloadTask(name, url, intent.getBooleanExtra("istheme", false), url.startsWith("file"), intent.getBooleanExtra("iskmz", false), intent.getBooleanExtra("istrack", false), intent.getBooleanExtra("internal", false), intent.getBooleanExtra("ishelp", false), intent.getBooleanExtra("incursor", false), intent.getBooleanExtra("isgraphhopper", false));
                    downloads.add(task);
                }
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        // progress is a percentage on a scale of 100. Id 55 is the one notification id used for
        // every update and for startForeground.
        if (notificationBuilder != null) {
            notificationBuilder.setProgress(100, progress, false);
            ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
            // New tasks arrived during this download, so the inbox lines are rebuilt to show them.
            if (downloads.size() != lastCount)
                updateNotification();
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to reschedule this work if the system stops it.
        return true;
    }


    @Override
    public void onHandleWork(final Intent intent) {
        // The stop receiver is registered only while a job runs and is unregistered at the end of
        // this method.
        registerReceiver(stopReceiver, new IntentFilter("SimpleJobIntentServiceDownload_end"));
        final String url = intent.getStringExtra("url");
        // A null url is what a duplicate enqueue leaves behind; such a job only refreshes the
        // notification.
        if (url != null) {
            updateNotification();
            currentTask = null;
            synchronized (downloads) {
                for (DownloadTask tk : downloads) {
                    // Claims the first still-pending task with this URL. File tasks show MOVING
                    // and all others show DOWNLOADING. A cancelled task is not INIT, so it is
                    // skipped and currentTask stays null.
                    if (tk.status == DownloadState.INIT && url.equals(tk.url)) {
                        tk.status = tk.file ? DownloadState.MOVING : DownloadState.DOWNLOADING;
                        currentTask = tk;
                        break;
                    }
                }
            }
            if (currentTask != null) {
                updateNotification();
                // Flags are tested in this order: file, graphhopper, cursor, help, theme, kmz or
                // track, then map. A task carrying several flags is handled by the first that
                // matches.
                if (currentTask.file) {
                    moveMap(url);
                } else if (currentTask.graphhopper) {
                    // Routing folder name is the last URL segment without its extension plus
                    // "-gh", e.g. ".../germany.zip" gives "germany-gh".
                    String nombreDirRouting = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')) + "-gh";
                    File fDirRoutingDir;
                    // Puts new graphs beside the configured routing folder when that folder exists
                    // and its parent is writable. Otherwise they go to a default folder under
                    // external storage.
                    if (Aplicacion.instance.settings.dirRoutePath != null && new File(Aplicacion.instance.settings.dirRoutePath).exists() && StorageFiles.isWritableDir(new File(Aplicacion.instance.settings.dirRoutePath).getParentFile()))
                        fDirRoutingDir = new File(Aplicacion.instance.settings.dirRoutePath).getParentFile();
                    else
                        fDirRoutingDir = new File(Aplicacion.instance.externalStoragePath, "oruxmaps/graphhopper/");
                    File routinguRLas = new File(fDirRoutingDir, nombreDirRouting);
                    downloadResource(url, routinguRLas);
                    // If the extracted folder holds a readable profile, it is saved and becomes
                    // the active routing folder. The folder is also stored under "dir_r_pa" in the
                    // current preference profile so the choice persists.
                    GraphHopperRouter.RoutingProfile rPr = GraphHopperRouter.readProfileFromDir(routinguRLas.getAbsolutePath());
                    if (rPr != null) {
                        GraphHopperRouter.saveRoutingProfile(rPr);
                        Aplicacion.instance.settings.dirRoutePath = routinguRLas.getAbsolutePath();
                        PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString("dir_r_pa", Aplicacion.instance.settings.dirRoutePath).apply();
                    }
                } else if (currentTask.cursor) {
                    downloadResource(url, new File(Aplicacion.instance.settings.dirCursor));
                } else if (currentTask.help) {
                    downloadResource(url, new File(Aplicacion.instance.getFilesDir(), ".help"));
                } else if (currentTask.theme) {
                    downloadResource(url, new File(Aplicacion.instance.settings.dirStyles));
                } else if (currentTask.kmz || currentTask.track) {
                    downloadTrack(url, currentTask.track, currentTask.internal);
                } else if (currentTask.isMap) {
                    // An "internalFolder" extra overrides the configured calibration folder as the
                    // map destination.
                    String pathName = intent.getStringExtra("internalFolder");
                    if (pathName == null)
                        pathName = Aplicacion.instance.settings.dirCalibration;
                    downloadMap(url, pathName);
                }
            }
        }
        // Cleared before the last rebuild so updateNotification can tell whether the whole batch
        // is finished and end the foreground state.
        currentTask = null;
        updateNotification();
        unregisterReceiver(stopReceiver);
    }

    /**
     * Tapping the notification sends the "SimpleJobIntentServiceDownload_end" broadcast that
     * stopReceiver handles. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     * On API 26 and later the "channel_03" channel, with no sound, must exist before anything can
     * be posted to it.
     */
    public final void createNotificationBuilder() {
        notificationBuilder = new NotificationCompat.Builder(this, "channel_03");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notificacion);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(100, 0, false);
        Intent intent = new Intent("SimpleJobIntentServiceDownload_end");
        intent.putExtra("notification", 11);
        PendingIntent pending = PendingIntent.getBroadcast(this, 11, intent, 0);
        notificationBuilder.setContentIntent(pending);
        if (Build.VERSION.SDK_INT >= 26) {
            String description = getString(R.string.working);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("channel_03",
                    getString(R.string.app_name), importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Copies a local file given by a file: URL into the calibration folder; the source is left in
     * place. The progress bar is indeterminate because the copy reports no progress.
     */
    public final void moveMap(final String url) {
        Aplicacion.instance.showResourceMessage(R.string.ini_mueve_mapa, Toast.LENGTH_LONG);
        notificationBuilder.setProgress(0, 0, true);
        ((NotificationManager) this.getSystemService("notification")).notify(55, notificationBuilder.build());
        File origin = null, destination = null;
        try {
            // Converts the URL to a URI and then to a File. A malformed value sets ERROR, and
            // origin stays null, so the else branch below also reports ERROR.
            origin = new File(new URL(url).toURI());
        } catch (MalformedURLException | URISyntaxException e) {
            currentTask.status = DownloadState.ERROR;
        }
        if (origin != null && origin.exists()) {
            destination = new File(Aplicacion.instance.settings.dirCalibration, origin.getName());
            try {
                // A failed copy deletes the partial destination, so the exists() check below
                // reports ERROR.
                if (!StorageFiles.copyFile(origin, destination))
                    StorageFiles.deleteFile(destination);
            } catch (Exception e) {
                currentTask.status = DownloadState.ERROR;
            }
            // Success is judged only by whether the destination exists. On success the map list is
            // rescanned here, before the notification logic runs.
            if (destination.exists()) {
                Aplicacion.instance.mapManager.initialize(true, new MapRepository.ScanResult2());
                Aplicacion.instance.showResourceMessage(R.string.fin_mueve_mapa, Toast.LENGTH_LONG);
                currentTask.status = DownloadState.DOWNLOADED;
            } else
                currentTask.status = DownloadState.ERROR;

        } else {
            currentTask.status = DownloadState.ERROR;
        }
    }

    /**
     * INIT, MOVING, DOWNLOADING and UNZIP count as active, while ERROR, DOWNLOADED and CANCELLED
     * are final. An empty list counts as finished.
     */
    public final boolean allFinished() {
        synchronized (downloads) {
            for (DownloadTask tk : downloads) {
                if (tk.status == DownloadState.INIT || tk.status == DownloadState.MOVING || tk.status == DownloadState.DOWNLOADING || tk.status == DownloadState.UNZIP)
                    return false;
            }
            return true;
        }
    }

    /**
     * isSinHistoria sends the file to the app's private ".tracks" folder and suppresses opening
     * the map viewer. Otherwise tracks go to the routes folder and KMZ overlays to the overlays
     * folder.
     */
    public final void downloadTrack(String url, final boolean isTrack, final boolean isSinHistoria) {
        String dirName;
        if (isSinHistoria)
            dirName = new File(Aplicacion.instance.getFilesDir(), ".tracks").getAbsolutePath();
        else
            dirName = (isTrack ? Aplicacion.instance.settings.dirRoutes : Aplicacion.instance.settings.dirOverlays);
        File dir = new File(dirName);
        if (!StorageFiles.isWritableDir(dir)) {
            Aplicacion.instance.showResourceMessage(R.string.err_no_writable, Toast.LENGTH_LONG);
            currentTask.status = DownloadState.ERROR;
            return;
        }
        if (isTrack)
            Aplicacion.instance.showResourceMessage(R.string.downloading_track, Toast.LENGTH_LONG);
        else
            Aplicacion.instance.showResourceMessage(BuildFlags.alternateTexts ? R.string.downloading_kmz2 : R.string.downloading_kmz, Toast.LENGTH_LONG);
        downloader = new FileDownloader();
        notificationBuilder.setProgress(100, 0, false);
        ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
        downloader.setListener(this);
        // The temp name is fixed per folder, so a leftover from an earlier run is removed before
        // downloading.
        File temp = new File(dir, ".temp.mp");
        if (temp.exists())
            StorageFiles.deleteFile(temp);
        // Blocks until the transfer ends or is cancelled, calling onProgress along the way.
        downloader.download(url, temp.getAbsolutePath());
        if (currentTask.status == DownloadState.CANCELLED) {
            StorageFiles.deleteFile(temp);
            return;
        }
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setContentText(getString(R.string.unzipping));
        ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
        if (temp.exists()) {
            // The name comes from the last URL segment with "%20" turned into spaces. For overlays
            // only, an unrecognised extension is replaced by "Overlay_" plus the current
            // milliseconds and ".kmz". A track keeps its name, so an unknown extension fails the
            // check below.
            int pos = url.lastIndexOf("/");
            String fileNameOnly = url;
            if (pos > -1) {
                fileNameOnly = fileNameOnly.substring(pos + 1).replaceAll("%20", " ");
                if (!isTrack && !fileNameOnly.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$")) {
                    fileNameOnly = "Overlay_" + System.currentTimeMillis() + ".kmz";
                }
            }
            // Accepts only kml, fit, gpx, kmz or tcx, in any case, and only a name whose canonical
            // parent is dir itself. Anything else leaves the temp file in place and reports ERROR.
            if (fileNameOnly.length() == 0 || !fileNameOnly.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$") || !isDirectChild(dir, new File(dir, fileNameOnly))) {
                currentTask.status = DownloadState.ERROR;
                Aplicacion.instance.showResourceMessage(R.string.msg_down_track_ko, Toast.LENGTH_LONG);
            } else {
                File destFile = new File(dir, fileNameOnly);
                if (destFile.exists())
                    StorageFiles.deleteFile(destFile);
                StorageFiles.moveFile(temp, new File(dir, fileNameOnly));
                if (isTrack)
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_tk_ok, Toast.LENGTH_LONG);
                else
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_kmz_ok, Toast.LENGTH_LONG);
                currentTask.status = DownloadState.DOWNLOADED;
                // Opens the new file in ActivityMap2, flagged as an overlay or a track.
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context, not from an activity.
                Intent intent = new Intent(Aplicacion.instance, ActivityMap2.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.fromFile(new File(dir, fileNameOnly)));
                intent.putExtra("overlay", !isTrack);
                intent.putExtra("istrack", isTrack);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!isSinHistoria)
                    Aplicacion.instance.startActivity(intent);
            }

        } else if (currentTask.status != DownloadState.CANCELLED) {
            if (isTrack)
                Aplicacion.instance.showResourceMessage(R.string.msg_down_track_ko, Toast.LENGTH_LONG);
            else
                Aplicacion.instance.showResourceMessage(R.string.msg_down_kmz_ko, Toast.LENGTH_LONG);
            currentTask.status = DownloadState.ERROR;
        }

    }

    public final void downloadMap(final String url, final String pathName) {
        // Honours the wifi-only map setting by refusing to start without wifi.
        if (Aplicacion.instance.settings.mapWifi && !LicenseCheck.isWifiConnected()) {
            Aplicacion.instance.showMessage(getString(R.string.err_no_wifi), Toast.LENGTH_LONG);
            currentTask.status = DownloadState.ERROR;
            return;
        }
        File dir = new File(pathName);
        if (!StorageFiles.isWritableDir(dir)) {
            Aplicacion.instance.showResourceMessage(R.string.err_no_writable, Toast.LENGTH_LONG);
            currentTask.status = DownloadState.ERROR;
            return;
        }
        notificationBuilder.setProgress(100, 0, false);
        ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
        downloader = new FileDownloader();
        downloader.setListener(this);
        File temp = new File(pathName, ".temp.mp");
        if (temp.exists())
            StorageFiles.deleteFile(temp);
        // Returns the downloaded file, or null on failure, which the check below treats as an
        // error.
        File origin = downloader.download(url, temp.getAbsolutePath());
        // Progress switches to indeterminate because the unzip or move that follows reports no
        // percentage.
        if (notificationBuilder != null) {
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setContentText(getString(R.string.unzipping));
            ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
        }
        if (origin != null && origin.exists() && currentTask.status != DownloadState.CANCELLED) {
            if (url.endsWith(".zip")) {
                currentTask.status = DownloadState.UNZIP;
                updateNotification();
                // A zip is extracted into a "temfolder" subfolder, cleared first, and its entries
                // are then moved up into pathName.
                File extractFolder = new File(pathName, "temfolder" + File.separator);
                if (extractFolder.exists())
                    StorageFiles.deleteRecursive(extractFolder, true);
                // descomprimido first records whether the folder could be made. It is then reset
                // to mean that something usable has been placed in pathName.
                boolean descomprimido = StorageFiles.makeDirs(extractFolder);
                if (descomprimido) {
                    descomprimido = false;
                    extractor = new KmzArchiver();
                    boolean themefound = false;
                    extractor.unzip(origin.getAbsolutePath(), extractFolder.getAbsolutePath());
                    if (currentTask.status == DownloadState.CANCELLED) {
                        StorageFiles.deleteFile(origin);
                        StorageFiles.deleteRecursive(extractFolder, true);
                        return;
                    }
                    File[] filesDescomprimidos = extractFolder.listFiles();
                    if (filesDescomprimidos != null) {
                        // Directories are moved whole, replacing any same-named folder, and count
                        // as success through moveFile's result. The first file with "orux" in its
                        // name and a .zip ending is unzipped into the styles folder as a theme.
                        // Every other file is moved to pathName.
                        for (File file : filesDescomprimidos) {
                            String filePath = file.getAbsolutePath();
                            String name = file.getName();
                            if (file.isDirectory()) {
                                File destiFolder = new File(pathName, name);
                                if (destiFolder.exists())
                                    StorageFiles.deleteRecursive(destiFolder, true);
                                descomprimido = StorageFiles.moveFile(file, destiFolder);
                            } else {

                                if (!themefound && name.contains("orux") && filePath.endsWith(".zip")) {
                                    extractor.unzip(filePath, Aplicacion.instance.settings.dirStyles);
                                    themefound = true;

                                } else {
                                    try {
                                        File destFile = new File(pathName, name);
                                        if (destFile.exists())
                                            StorageFiles.deleteFile(destFile);
                                        StorageFiles.moveFile(file, new File(pathName, name));
                                        // Only a moved file that MapSource recognises as a map
                                        // marks success. A failure on one file leaves the
                                        // remaining entries to be processed.
                                        if (!descomprimido && MapSource.detectType(destFile, true) != MapSource.MapType.NO_MAP) {
                                            descomprimido = true;
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                            }
                        }
                        // A map found gives DOWNLOADED, otherwise ERROR. A theme then overrides
                        // this, so a zip holding only a theme shows the map-failed message, then
                        // the theme message, and ends DOWNLOADED.
                        if (descomprimido) {
                            currentTask.status = DownloadState.DOWNLOADED;
                            Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ok, Toast.LENGTH_LONG);
                        } else {
                            currentTask.status = DownloadState.ERROR;
                            Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
                        }
                        if (themefound) {
                            currentTask.status = DownloadState.DOWNLOADED;
                            Aplicacion.instance.showResourceMessage(R.string.msg_down_theme_ok2, Toast.LENGTH_LONG);
                        }
                    }
                    // The extraction folder is removed here, and the downloaded zip just below,
                    // whatever the outcome.
                    StorageFiles.deleteRecursive(extractFolder, true);
                } else {
                    currentTask.status = DownloadState.ERROR;
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
                }
                StorageFiles.deleteFile(origin);
            } else {
                // A file that is not a zip is moved as is, under its last URL segment. Unlike
                // downloadTrack, "%20" is not decoded here.
                int pos = url.lastIndexOf("/");
                String fileNameOnly = url;
                if (pos > -1) {
                    fileNameOnly = fileNameOnly.substring(pos + 1);
                }
                // The name must resolve directly inside the target folder, checked on canonical
                // paths, or the task is reported as ERROR.
                if (fileNameOnly.length() == 0 || !isDirectChild(dir, new File(pathName, fileNameOnly))) {
                    currentTask.status = DownloadState.ERROR;
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);
                } else {
                    File destFile = new File(pathName, fileNameOnly);
                    if (destFile.exists())
                        StorageFiles.deleteFile(destFile);
                    StorageFiles.moveFile(origin, new File(pathName, fileNameOnly));
                    Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ok, Toast.LENGTH_LONG);
                    currentTask.status = DownloadState.DOWNLOADED;
                }
            }
        } else if (currentTask.status != DownloadState.CANCELLED) {
            currentTask.status = DownloadState.ERROR;
            Aplicacion.instance.showResourceMessage(R.string.msg_down_map_ko, Toast.LENGTH_LONG);

        }


    }

    /**
     * Downloads a zip into the destination folder and extracts it in place, because temp's parent
     * is that folder, then deletes the zip. Used for routing graphs, cursors, help data and
     * themes. Success comes only from the unzip result.
     */
    public final void downloadResource(final String url, final File destinationFolder) {
        if (!destinationFolder.exists())
            StorageFiles.makeDirs(destinationFolder);
        if (!StorageFiles.isWritableDir(destinationFolder)) {
            Aplicacion.instance.showResourceMessage(R.string.err_no_writable, Toast.LENGTH_LONG);
            currentTask.status = DownloadState.ERROR;
            return;
        }
        Aplicacion.instance.showResourceMessage(R.string.downloading_resource, Toast.LENGTH_LONG);
        downloader = new FileDownloader();
        notificationBuilder.setProgress(100, 0, false);
        ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
        downloader.setListener(this);
        File temp = new File(destinationFolder, ".temp.mp");
        // Same fixed temp name as the other workers, so a leftover from an earlier run is removed
        // first.
        if (temp.exists())
            StorageFiles.deleteFile(temp);
        downloader.download(url, temp.getAbsolutePath());
        if (currentTask.status == DownloadState.CANCELLED) {
            StorageFiles.deleteFile(temp);
            return;
        }
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setContentText(getString(R.string.unzipping));
        ((NotificationManager) getSystemService("notification")).notify(55, notificationBuilder.build());
        if (temp.exists()) {
            currentTask.status = DownloadState.UNZIP;
            updateNotification();
            boolean descomprimido = false;
            extractor = new KmzArchiver();
            // A cancel during extraction reaches this point with unzip's result, and that result
            // then sets the final status.
            descomprimido = extractor.unzip(temp.getAbsolutePath(), temp.getParent());
            if (descomprimido) {
                currentTask.status = DownloadState.DOWNLOADED;
                Aplicacion.instance.showResourceMessage(R.string.msg_down_res_ok, Toast.LENGTH_LONG);
            } else {
                currentTask.status = DownloadState.ERROR;
                Aplicacion.instance.showResourceMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG);
            }
            StorageFiles.deleteFile(temp);
        } else if (currentTask.status != DownloadState.CANCELLED) {
            Aplicacion.instance.showResourceMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG);
            currentTask.status = DownloadState.ERROR;
        }
    }

    /**
     * Has three views. With no task and nothing pending it shows the done view. With no task but
     * work still queued it shows "working". During a task its title reflects the task type. The
     * builder is created lazily because a finished batch leaves it null.
     */
    public final void updateNotification() {
        if (notificationBuilder == null)
            createNotificationBuilder();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        boolean inprogress = true;
        if (currentTask == null) {
            if (allFinished()) {
                inprogress = false;
                boolean refreshLib = false;
                synchronized (downloads) {
                    for (DownloadTask tk : downloads) {
                        // Only a downloaded map triggers a rescan; moveMap has already rescanned
                        // for copied files.
                        if (tk.isMap && tk.status == DownloadState.DOWNLOADED) {
                            refreshLib = true;
                            break;
                        }
                    }
                }
                // The rescan runs on the application's executor so this method returns without
                // waiting for it.
                if (refreshLib)
                    refreshAsync();
                notificationBuilder.setContentTitle(getString(R.string.done_op));
                notificationBuilder.setTicker(getString(R.string.done_op));
                style.setBigContentTitle(getString(R.string.done_op));
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText("");
                // Removing the content intent and the ongoing flag makes the finished notification
                // dismissable and no longer a stop button.
                notificationBuilder.setContentIntent(null);
                notificationBuilder.setOngoing(false);
            } else {
                notificationBuilder.setContentTitle(getString(R.string.working));
                notificationBuilder.setContentText(getString(R.string.stop_op));
                style.setBigContentTitle(getString(R.string.stop_op));
            }
        } else {
            style.setBigContentTitle(getString(R.string.stop_op));
            notificationBuilder.setContentText(getString(R.string.stop_op));
            // Title priority is kmz, then track, file, theme, cursor or help, and otherwise map. A
            // graphhopper task has none of the earlier flags, so it gets the map title.
            String title = getString(currentTask.kmz ? (BuildFlags.alternateTexts ? R.string.downloading_kmz2 : R.string.downloading_kmz) :
                    currentTask.track ? R.string.downloading_track :
                            currentTask.file ? R.string.moving_map :
                                    currentTask.theme ? R.string.downloading_theme :
                                            currentTask.cursor || currentTask.help ? R.string.downloading_data : R.string.downloading_map);
            notificationBuilder.setContentTitle(title);
        }
        synchronized (downloads) {
            lastCount = downloads.size();
            for (DownloadTask tk : downloads) {
                // One inbox line per task, e.g. "alps ->" followed by the state label and then the
                // suffix, which starts empty.
                style.addLine(tk.name + " ->" + tk.status.label + tk.suffix);
            }
        }
        notificationBuilder.setStyle(style);
        // Calling startForeground on each rebuild while active keeps the service in the foreground
        // and refreshes notification 55.
        if (inprogress)
            startForeground(55, notificationBuilder.build());
        else {
            // false leaves the final summary visible after the service leaves the foreground.
            stopForeground(false);
            synchronized (downloads) {
                for (Iterator<DownloadTask> it = downloads.iterator(); it.hasNext(); ) {
                    // allFinished found no INIT task, so the tasks kept here can only be ones
                    // enqueued since that check; they still await their own job.
                    if (it.next().status != DownloadState.INIT)
                        it.remove();
                }
            }
            // Forces a new builder, with the ongoing flag and stop action, for the next batch.
            notificationBuilder = null;
        }
    }

    public final void refreshAsync() {
        Aplicacion.instance.getExecutor().submit(() -> {
            refreshLibrary();
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the parents are compared. An
     * IOException counts as not a child, so the caller rejects the name.
     */
    private static boolean isDirectChild(final File dir, final File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Labels are read from string resources once, when the enum is first used. They keep the
     * language that was active at that moment.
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
    }

    /**
     * The type flags are fixed at creation. status is changed by the worker thread and by
     * stopReceiver, and suffix is appended to the label in the notification line.
     */
    public static class DownloadTask {
        public final String name, url;
        public final boolean internal;
        public final boolean help;
        public final boolean cursor;
        public final boolean isMap;
        public final boolean graphhopper;
        public final boolean track;
        public final boolean theme;
        public final boolean file;
        public final boolean kmz;
        public DownloadState status = DownloadState.INIT;
        public String suffix = "";

        public DownloadTask(String name, String url, boolean isTheme, boolean isFile, boolean isKMZ, boolean isTrack, boolean isInternal, boolean isHelp, boolean isCursor, boolean isGraphHopper) {
            this.name = name;
            this.internal = isInternal;
            this.url = url;
            this.theme = isTheme;
            this.file = isFile;
            this.kmz = isKMZ;
            this.track = isTrack;
            this.cursor = isCursor;
            this.help = isHelp;
            this.graphhopper = isGraphHopper;
            // A task counts as a map only when no other type flag is set; internal is not
            // considered. For example, an intent with every flag false becomes a map handled by
            // downloadMap.
            this.isMap = !cursor && !help && !kmz && !theme && !track && !file && !graphhopper;

        }
    }


}
