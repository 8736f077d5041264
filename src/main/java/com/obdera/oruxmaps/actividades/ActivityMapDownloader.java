/*
 * Lets the user choose zoom levels for a latitude/longitude box on a map source and download the
 * covering tiles through MapTileExporter, or re-download an offline map picked from
 * ActivityMapSelector. onCreate builds one checkbox per layer, and each toggle recounts tiles with
 * updateTileCount. downloadMap validates the selection, builds one TileRange per layer, shows a
 * progress dialog and runs the download on the app executor. DownloadListener counts each tile
 * result in the activity's shared okCount and failCount fields, refreshes progress through the
 * handler, and posts completion once every tile has reported. On completion, cancellation or
 * error, the activity releases the wake lock, dismisses the progress dialog and shows a result
 * dialog or toast.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ActionBarHelper;
import unnamed.AppPaths;
import unnamed.ConfirmDialog;
import unnamed.LicenseCheck;
import unnamed.MapLayer;
import unnamed.MapParams;
import unnamed.MapSource;
import unnamed.MapTileExporter;
import unnamed.PreferenceProfiles;
import unnamed.StorageFiles;

public class ActivityMapDownloader extends MiSherlockFragmentActivity {
    /**
     * Used to bring work back from executor threads, such as error handling, progress refreshes
     * and the delayed completion step.
     */
    public final Handler handler = new ActivityHandler(this);
    /**
     * Text put in front of the delete-or-keep question in dialog 11; onHandleMessage fills it when
     * too many tiles fail, and it is reset to empty after either choice.
     */
    public String dialogPrefix = "";
    /**
     * Bounds of the area to download, clamped in onCreate from the intent extras lat0, lon0, lat1
     * and lon1.
     */
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    public PowerManager.WakeLock wl;
    public EditText mapNameField;
    /**
     * Sent back as the "newMap" extra when the activity closes with the back key.
     */
    public boolean newMapSaved;
    /**
     * Per-download result counters, reset in downloadMap and incremented in
     * DownloadListener.onResult; their sum is compared with totalTiles to detect the end.
     */
    public int okCount;
    public int failCount;
    /**
     * Pixel edge of one tile, taken from layer 0 and used for the tile index math of every layer.
     */
    public int tileSize;
    /**
     * Format string with three arguments (total, ok, failed) for the progress dialog message.
     */
    public String progressFormat = "";
    public ProgressDialog downloadProgressDialog;
    public long totalTiles;
    /**
     * Set once a cancel starts, so a repeated cancel click or the automatic failure cancel does
     * nothing a second time.
     */
    public boolean cancelled;
    public CheckBox[] zoomCheckBoxes;
    public TextView tilesLabel;
    public TextView sizeLabel;
    public Button downloadButton;
    /**
     * Tiles already downloaded today for this map, read from preferences; counted against the
     * source's daily maximum.
     */
    public int resumedTiles;
    public MapParams mapDefinition;
    /**
     * True when the calibration directory is writable; otherwise tiles go to external storage
     * first and are moved afterwards.
     */
    public boolean saveInAppDir;
    /**
     * From the "no stop" checkbox; disables the automatic cancel after repeated failures.
     */
    public boolean noStop;

    public ActivityMapDownloader() {
    }

    /**
     * Reports that the finished map folder could not be moved. Shows dialog 4334, or a toast when
     * the activity is finishing or the dialog fails. It dismisses the progress dialog and clears
     * newMapSaved, but leaves the activity open.
     */
    private void showFileError(MapTileExporter exporter) {
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        if (!isFinishing()) {
            try {
                showDialogForCode(4334, exporter);
            } catch (Exception e) {
                showToastTextAsync(getString(R.string.err_file3, new File(exporter.getFolder()).getParent(), app.settings.dirCalibration));
            }
        } else {
            showToastTextAsync(getString(R.string.err_file3, new File(exporter.getFolder()).getParent(), app.settings.dirCalibration));
        }

        try {
            if (downloadProgressDialog != null && !isFinishing()) {
                downloadProgressDialog.dismiss();
                downloadProgressDialog = null;
            }
        } catch (Exception ignored) {
        }

        newMapSaved = false;
    }

    private void showNoWifiDialog() {
        // The negative button closes the activity; the positive button just dismisses the dialog
        // so the download screen stays usable without Wi-Fi.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                .setMessage(R.string.err_no_wifi2)
                .setPositiveButton(R.string.continuar, null)
                .setNegativeButton(R.string.exit2, this::exitOnDialog);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * OK branch of dialog 11: removes the partly downloaded map through the exporter.
     */
    private void deleteMapFiles(MapTileExporter exporter) {
        exporter.deleteFiles();
        dialogPrefix = "";
    }

    /**
     * Cancel branch of dialog 11: keeps the partial map, marks it as new and leaves through the
     * back-key path so the caller receives newMap=true.
     */
    private void keepMapFiles() {
        newMapSaved = true;
        dialogPrefix = "";
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Runs on the handler thread after the progress dialog's cancel button. It stops the exporter,
     * re-enables the download button and releases the wake lock. It then asks whether to delete or
     * keep what was downloaded.
     */
    private void cancelDownload(MapTileExporter exporter) {
        if (!cancelled) {
            cancelled = true;
            exporter.closeInBackground();
            downloadButton.setEnabled(true);
            if (wl.isHeld()) {
                wl.release();
            }
            if (!isFinishing()) {
                try {
                    showDialogForCode(11, exporter);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Turns a positive code from startDownload into a message: 1, 2 and 3 have strings, and any
     * other code leaves the message null. The code 1 text depends on the SDK level. It then undoes
     * the download setup: exporter, button, wake lock and progress dialog.
     */
    private void showErrorCode(int errorCode, MapTileExporter exporter) {
        String errorMessage = null;
        switch (errorCode) {
            case 1:
                if (Build.VERSION.SDK_INT > 18) {
                    errorMessage = getString(R.string.error_file_create4, getString(R.string.err_map), getString(R.string.err_maps));
                } else {
                    errorMessage = getString(R.string.err_file);
                }
                break;
            case 2:
                errorMessage = getString(R.string.err_db);
                break;
            case 3:
                errorMessage = getString(R.string.nada_que_bajar);
                break;
        }

        exporter.closeInBackground();
        downloadButton.setEnabled(true);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        showToastTextAsync(errorMessage);
        showToastTextAsync(errorMessage);

        try {
            if (downloadProgressDialog != null && !isFinishing()) {
                downloadProgressDialog.dismiss();
                downloadProgressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on an executor thread. A positive return code means the download did not start, and its
     * handling is posted through handler so the dialogs and views are touched from there.
     */
    private void runDownload(final MapTileExporter exporter, ArrayList<MapTileExporter.TileRange> ranges, String folder, String name, boolean backup) {
        int errorCode = exporter.startDownload(ranges, folder, name, new DownloadListener(this, exporter), backup);
        if (errorCode > 0) {
            handler.post(() -> showErrorCode(errorCode, exporter));
        }
    }

    private void onBoxChecked(CompoundButton view, boolean isChecked) {
        updateTileCount();
    }

    private void onDownloadClick(View v) {
        downloadMap(null);
    }

    private void onResumeClick(View v) {
        selectOfflineMap();
    }

    private void onCancelClick(final MapTileExporter exporter, DialogInterface dialog, int which) {
        handler.post(() -> cancelDownload(exporter));
    }

    /**
     * Sums tiles over the checked layers and shows the count and size estimate. Each layer's two
     * corners are projected to pixels and divided by tileSize. For example, with tileSize 256 and
     * corner pixels 300 and 1000 on x, 1000/256 - 300/256 + 1 = 3 - 1 + 1 = 3 columns. Rows are
     * computed the same way.
     */
    public final long updateTileCount() {
        int[] projectionBuffer = {0, 0};
        final int[] leftTop = {0, 0};
        final int[] bottomRight = {0, 0};
        long totalTileCount = 0;

        for (int i = 0; i < zoomCheckBoxes.length; i++) {
            if (zoomCheckBoxes[i].isChecked()) {
                int[] projection = mapDefinition.layers[i].getProjection().metersToPixels(minLat, minLon, projectionBuffer);
                // Copied out before the second projection call, because that call receives this
                // array as its buffer and could overwrite the first corner.
                leftTop[0] = projection[0];
                leftTop[1] = projection[1];
                projectionBuffer = mapDefinition.layers[i].getProjection().metersToPixels(maxLat, maxLon, projection);
                bottomRight[0] = projectionBuffer[0];
                bottomRight[1] = projectionBuffer[1];
                totalTileCount += (long) ((bottomRight[0] / tileSize - leftTop[0] / tileSize + 1) * (bottomRight[1] / tileSize - leftTop[1] / tileSize + 1));
            }
        }

        // estimate of about 15 KB per tile
        final long totalSizeKB = totalTileCount * 15L / 1000L;
        tilesLabel.setText(String.format(Locale.US, "%s %d", getString(R.string.tiles), totalTileCount));
        sizeLabel.setText(String.format(Locale.US, "%s %d", getString(R.string.mb), totalSizeKB));
        if (totalSizeKB > 1024L) {
            sizeLabel.setTextColor(Color.RED);
        } else {
            sizeLabel.setTextColor(Aplicacion.instance.settings.darkTheme ? Color.BLACK : Color.WHITE);
        }
        return totalTileCount;
    }

    /**
     * Called on the UI thread when all tiles are in, and the map is in its final folder. Shows
     * dialog 44, or a toast with the missed count if the dialog cannot be shown. It marks the map
     * as new and closes the activity through onKeyDown.
     */
    public final void showDownloadFinished(MapTileExporter exporter) {
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        if (!isFinishing()) {
            try {
                showDialogForCode(44, exporter);
            } catch (Exception e) {
                showToastTextAsync(getString(R.string.finalizado) + (failCount > 0
                        ? " " + getString(R.string.missed) + " " + failCount : ""));
            }
        } else {
            showToastTextAsync(getString(R.string.finalizado) + (failCount > 0
                    ? " " + getString(R.string.missed) + " " + failCount : ""));
        }

        try {
            if (downloadProgressDialog != null && !isFinishing()) {
                downloadProgressDialog.dismiss();
                downloadProgressDialog = null;
            }
        } catch (Exception ignored) {
        }

        newMapSaved = true;
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Starts a download. A null source means a new map from the checked zoom levels. A MapSource
     * means re-downloading an existing offline map into its own folder, with the backup flag set.
     * Only the new-map path checks tile count, the daily maximum, the size estimate, the name and
     * a clashing folder.
     */
    public final void downloadMap(MapSource source) {
        final MapTileExporter exporter = new MapTileExporter();
        String folder;
        String mapName;
        boolean isDownloadedMap;

        // Read at start so the automatic failure cancel in onHandleMessage follows the checkbox
        // state at the time of the click.
        noStop = ((CheckBox) findViewById(R.id.Cb_nostop)).isChecked();
        ArrayList<MapTileExporter.TileRange> ranges = new ArrayList<>();
        int[] projectionBuffer = {0, 0};
        final int[] leftTop = {0, 0};
        final int[] bottomRight = {0, 0};

        if (source == null) {
            isDownloadedMap = false;
            final long tileCount = updateTileCount();

            if (tileCount == 0L) {
                showToastResIdAsync(R.string.error_tiles);
                return;
            }
            // Daily limit check. For example, with a maximum of 1000, 800 tiles already used today
            // and 300 requested, 1100 > 1000, so the download is refused and the second toast
            // shows 1000 - 800 = 200 left.
            if (mapDefinition.getMaxTiles() > 0
                    && resumedTiles + tileCount > mapDefinition.getMaxTiles()) {
                showToastTextAsync(getString(R.string.error_tiles_max) + mapDefinition.getMaxTiles());
                showToastTextAsync(getString(R.string.error_tiles_max_down) + (mapDefinition.getMaxTiles() - resumedTiles));
                return;
            }
            final long totalSizeKB = tileCount * 15L / 1000L;
            if (totalSizeKB > 1024L) {
                showToastResIdAsync(R.string.error_mb);
                return;
            }
            mapName = mapNameField.getText().toString().trim();
            if (mapName.length() == 0) {
                showToastResIdAsync(R.string.error_name);
                return;
            }
            // Checks the calibration directory even when the tiles will first be written under
            // external storage, because that is where the folder ends up.
            if (new File(app.settings.dirCalibration + File.separator + mapName).exists()) {
                showToastResIdAsync(R.string.error_file);
                return;
            }
            totalTiles = tileCount;

            for (int i = 0; i < zoomCheckBoxes.length; i++) {
                if (zoomCheckBoxes[i].isChecked()) {
                    int[] projection = mapDefinition.layers[i].getProjection().metersToPixels(minLat, minLon, projectionBuffer);
                    leftTop[0] = projection[0];
                    leftTop[1] = projection[1];
                    projectionBuffer = mapDefinition.layers[i].getProjection().metersToPixels(maxLat, maxLon, projection);
                    bottomRight[0] = projectionBuffer[0];
                    bottomRight[1] = projectionBuffer[1];
                    ranges.add(new MapTileExporter.TileRange(mapDefinition, i, leftTop[0] / tileSize, leftTop[1] / tileSize, bottomRight[0] / tileSize, bottomRight[1] / tileSize));
                }
            }

            // When the calibration directory is not writable, the map is built under external
            // storage and moved there by DownloadListener.moveMapFile on completion.
            String parentFolder = saveInAppDir ? app.settings.dirCalibration : app.externalStoragePath + AppPaths.calibrationDir;
            folder = new File(parentFolder, mapName).getAbsolutePath() + File.separator;
        } else {
            isDownloadedMap = true;
            folder = source.getPath();
            mapName = source.getMapId();
            int tileCount = 0;

            // Matches each source layer to the target layer with the same zoom; source layers with
            // no match are skipped and add no tiles.
            for (MapLayer sourceLayer : source.layers) {
                int targetLayerIndex = -1;
                for (int j = 0; j < mapDefinition.layers.length; j++) {
                    if (mapDefinition.layers[j].zoom == sourceLayer.zoom) {
                        targetLayerIndex = j;
                        break;
                    }
                }
                if (targetLayerIndex < 0) {
                    continue;
                }
                tileCount += sourceLayer.tilesX * sourceLayer.tilesY;
                projectionBuffer = mapDefinition.layers[targetLayerIndex].getProjection().metersToPixels(sourceLayer.getPoint(0).latitude, sourceLayer.getPoint(0).longitude, projectionBuffer);
                // Adding half a tile before dividing rounds the first point's pixel to the nearest
                // tile index. For example, pixel 511 with tileSize 256 gives (511+128)/256 = 2.
                // The range then spans tilesX by tilesY tiles from there.
                leftTop[0] = (projectionBuffer[0] + tileSize / 2) / tileSize;
                leftTop[1] = (projectionBuffer[1] + tileSize / 2) / tileSize;
                bottomRight[0] = leftTop[0] + sourceLayer.tilesX - 1;
                bottomRight[1] = leftTop[1] + sourceLayer.tilesY - 1;
                ranges.add(new MapTileExporter.TileRange(mapDefinition, targetLayerIndex, leftTop[0], leftTop[1], bottomRight[0], bottomRight[1]));
            }
            totalTiles = tileCount;
        }

        // Counters and the cancel flag are reset here, before the executor task starts, so the
        // listener's first results count from zero.
        downloadButton.setEnabled(false);
        wl.acquire();
        okCount = 0;
        failCount = 0;
        progressFormat = getString(R.string.mensajeprogreso);
        cancelled = false;
        downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setTitle(R.string.descargando);
        downloadProgressDialog.setIcon(android.R.drawable.arrow_down_float);
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        String progressMessage = "";
        try {
            progressMessage = String.format(progressFormat, totalTiles, okCount, failCount);
        } catch (Exception ignored) {
        }
        downloadProgressDialog.setMessage(progressMessage);
        downloadProgressDialog.setCancelable(false);
        // The only way out of the progress dialog, since it is not cancelable; onHandleMessage
        // also triggers this button to cancel automatically.
        downloadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), (dialog, which) -> onCancelClick(exporter, dialog, which));
        // The progress maximum is cast to int, and progress is set from okCount + failCount.
        downloadProgressDialog.setMax((int) totalTiles);
        downloadProgressDialog.show();

        final String finalFolder = folder;
        final String finalMapName = mapName;
        final boolean finalIsDownloadedMap = isDownloadedMap;
        app.getExecutor().execute(() -> runDownload(exporter, ranges, finalFolder, finalMapName, finalIsDownloadedMap));
    }

    /**
     * Request code 78 is matched in onActivityResult; the extras ask the selector for offline maps
     * only.
     */
    public final void selectOfflineMap() {
        Intent mapSelectIntent = new Intent(this, ActivityMapSelector.class);
        mapSelectIntent.putExtra("online", false);
        mapSelectIntent.putExtra("onlyOffline", true);
        startActivityForResult(mapSelectIntent, 78);
    }

    /**
     * Only OTRK-type maps can be re-downloaded; any other type just shows an error toast.
     */
    public final void startMapDownload(MapSource selectedSource) {
        if (selectedSource.getType().equals(MapSource.MapType.OTRK)) {
            downloadMap(selectedSource);
        } else {
            showToastResIdAsync(R.string.mapdown_err);
        }
    }

    @Override
    public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
        final ActivityMapDownloader downloader = (ActivityMapDownloader) activity;

        if (downloader.downloadProgressDialog == null || !downloader.downloadProgressDialog.isShowing()) {
            return;
        }

        String progressMessage = "";
        try {
            progressMessage = String.format(downloader.progressFormat, downloader.totalTiles, downloader.okCount, downloader.failCount);
        } catch (Exception ignored) {
        }

        downloader.downloadProgressDialog.setMessage(progressMessage);
        downloader.downloadProgressDialog.setProgress(downloader.okCount + downloader.failCount);

        // too many failed tiles: cancel unless the user asked not to stop
        if (!downloader.noStop && downloader.failCount > 4 && !downloader.cancelled) {
            downloader.dialogPrefix = downloader.getString(R.string.canceled_4);
            downloader.downloadProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent conResultIntent) {
        // Result code 99 from the selector carries the chosen map's timestamp as "mapaId"; the
        // first map with that timestamp is used.
        if (requestCode == 78 && resultCode == 99) {
            long mapId = conResultIntent.getLongExtra("mapaId", -1L);
            if (mapId > -1L) {
                for (MapSource source : app.mapManager.getMaps()) {
                    if (source.getTimestamp() == mapId) {
                        startMapDownload(source);
                        break;
                    }
                }
            }
        }
    }

    // 11: download canceled, 44: download finished, 4334: map folder could not be moved
    public final void showDialogForCode(int dialogCode, final MapTileExporter exporter) {
        if (dialogCode == 11) {
            // OK deletes the partial map and cancel keeps it; either choice clears dialogPrefix.
            final ConfirmDialog dialog = ConfirmDialog.newInstance(dialogPrefix + "\n" + getString(R.string.confirma_borrado_mapa), true, R.string.delete, R.string.keep);
            dialog.setOkListener(() -> deleteMapFiles(exporter));
            dialog.setOnCancel(this::keepMapFiles);
            dialog.show(getSupportFragmentManager().beginTransaction(), "borrar", true);
        } else if (dialogCode == 44) {
            final ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.finalizado) + (this.failCount > 0
                    ? " " + getString(R.string.missed) + " " + this.failCount : ""), false);
            dialog.show(getSupportFragmentManager().beginTransaction(), "info", true);
        } else if (dialogCode == 4334) {
            final ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.err_file3, new File(exporter.getFolder()).getParent(),
                    app.settings.dirCalibration), false);
            dialog.show(getSupportFragmentManager().beginTransaction(), "info", true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfNotStarted()) {
            return;
        }

        saveInAppDir = StorageFiles.isWritableDir(new File(app.settings.dirCalibration));
        downloadProgressDialog = null;
        cancelled = false;
        setContentView(R.layout.mapdownloader);
        setActionBarHome();

        final NumberFormat zoomFormat = new DecimalFormat("00");
        minLat = clampLatitude(getIntent().getDoubleExtra("lat0", 0.0));
        minLon = clampLongitude(getIntent().getDoubleExtra("lon0", 0.0));
        maxLat = clampLatitude(getIntent().getDoubleExtra("lat1", 0.0));
        maxLon = clampLongitude(getIntent().getDoubleExtra("lon1", 0.0));
        final String mapPath = getIntent().getStringExtra("mapa");

        if (mapPath == null) {
            finish();
            return;
        }
        mapDefinition = (MapParams) app.storageManager.findSource(mapPath);
        if (mapDefinition == null) {
            finish();
            return;
        }

        if (Aplicacion.instance.settings.mapWifi && !LicenseCheck.isWifiConnected()) {
            handler.post(this::showNoWifiDialog);
        }

        tileSize = mapDefinition.layers[0].tileSize;
        if (mapDefinition.getMaxTiles() > 0) {
            String savedTileCount = PreferenceProfiles.getProfilePrefs(null).getString("t_li_" + mapDefinition.getName(), "");
            // The stored value is an eight-digit yyyyMMdd date followed by a count; it only counts
            // when the date is today, and a count that fails to parse leaves resumedTiles
            // unchanged.
            if (savedTileCount.length() > 0 && savedTileCount.startsWith(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()))) {
                try {
                    resumedTiles = Integer.parseInt(savedTileCount.substring(8));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        ((TextView) findViewById(R.id.tv_nombre)).setText(mapDefinition.getName());
        mapNameField = findViewById(R.id.Et_map_name);
        tilesLabel = findViewById(R.id.Tv_tiles);
        tilesLabel.setText(String.format("%s 0", getString(R.string.tiles)));
        sizeLabel = findViewById(R.id.Tv_mb);
        sizeLabel.setText(String.format("%s 0.0", getString(R.string.mb)));

        zoomCheckBoxes = new CheckBox[mapDefinition.layers.length];
        final CompoundButton.OnCheckedChangeListener checkListener = (buttonView, isChecked) -> onBoxChecked(buttonView, isChecked);
        LinearLayout basicBorderLayout = findViewById(R.id.Rl_botones);
        // Five checkboxes per row, so rows are n/5 rounded up. For example, 12 layers give 2 + 1 =
        // 3 rows holding 5, 5 and 2 boxes.
        int numberOfRows = zoomCheckBoxes.length / 5 + (zoomCheckBoxes.length % 5 > 0 ? 1 : 0);
        int colorToUse = Aplicacion.instance.settings.darkTheme ? Color.BLACK : Color.WHITE;
        int checkboxIndex = 0;
        for (int row = 0; row < numberOfRows; ++row) {
            LinearLayout horizontalRowLayout = new LinearLayout(this);
            horizontalRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            basicBorderLayout.addView(horizontalRowLayout);
            for (int col = 0; col < 5 && checkboxIndex < zoomCheckBoxes.length; ++col) {
                zoomCheckBoxes[checkboxIndex] = new CheckBox(this);
                zoomCheckBoxes[checkboxIndex].setText(zoomFormat.format(mapDefinition.layers[checkboxIndex].zoom));
                zoomCheckBoxes[checkboxIndex].setTag(checkboxIndex);
                zoomCheckBoxes[checkboxIndex].setOnCheckedChangeListener(checkListener);
                zoomCheckBoxes[checkboxIndex].setTextColor(colorToUse);
                horizontalRowLayout.addView(zoomCheckBoxes[checkboxIndex]);
                ++checkboxIndex;
            }
        }

        downloadButton = findViewById(R.id.Bt_download);
        downloadButton.setOnClickListener(this::onDownloadClick);
        final Button resumeDownloadButton = findViewById(R.id.Bt_resume);
        // With "continuar", the selection area and download button are hidden and only the resume
        // button, which opens the offline map selector, is shown.
        if (getIntent().getBooleanExtra("continuar", false)) {
            findViewById(R.id.Sv_descarga).setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        } else {
            resumeDownloadButton.setVisibility(View.GONE);
        }
        resumeDownloadButton.setOnClickListener(this::onResumeClick);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The partial wake lock keeps the CPU running during a download; downloadMap acquires
            // it and every end path releases it.
            wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
        }
        ActionBarHelper.lockOrientation(this);
    }

    @Override
    public void onDestroy() {
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        try {
            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
                downloadProgressDialog = null;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getIntent().putExtra("newMap", newMapSaved);
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * For example, 95 becomes 90 and -100 becomes -90; values in range pass through.
     */
    public final double clampLatitude(double lat) {
        return lat < -90.0 ? -90.0 : Math.min(lat, 90.0);
    }

    public final double clampLongitude(double lon) {
        return lon < -180.0 ? -180.0 : Math.min(lon, 180.0);
    }

    private void exitOnDialog(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Called from an executor thread by moveMapFile; moves the error report onto the UI thread.
     */
    public final void postFileError(final MapTileExporter exporter) {
        runOnUiThread(() -> showFileError(exporter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Receives per-tile results from the exporter and updates the owning activity's counters,
     * progress and completion handling.
     */
    static class DownloadListener extends MapTileExporter.TileResultCallback {

        private final ActivityMapDownloader owner;
        private final MapTileExporter exporter;

        public DownloadListener(ActivityMapDownloader owner, MapTileExporter exporter) {
            this.owner = owner;
            this.exporter = exporter;
        }

        /**
         * Runs 200 ms after the last result. For limited sources it stores today's date followed
         * by resumedTiles + okCount, so later downloads that day count against the same total.
         * Then it finishes in place or moves the folder in the background.
         */
        private void onDownloadComplete(final MapTileExporter finishedExporter) {
            if (owner.mapDefinition.getMaxTiles() > 0) {
                final SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(null);
                final String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
                preferences.edit().putString("t_li_" + owner.mapDefinition.getName(), currentDate + (owner.resumedTiles + owner.okCount)).apply();
            }
            finishedExporter.closeInBackground();
            owner.downloadButton.setEnabled(true);
            if (owner.saveInAppDir) {
                owner.showDownloadFinished(finishedExporter);
            } else {
                owner.app.getExecutor().execute(() -> moveMapFile(finishedExporter));
            }
        }

        /**
         * Moves the finished folder into the calibration directory under the same name, then
         * reports success or failure back on the UI thread.
         */
        private void moveMapFile(MapTileExporter finishedExporter) {
            final File sourceDir = new File(finishedExporter.getFolder());
            final File targetDir = new File(owner.app.settings.dirCalibration, sourceDir.getName());
            if (StorageFiles.moveFile(sourceDir, targetDir)) {
                owner.runOnUiThread(() -> owner.showDownloadFinished(finishedExporter));
            } else {
                owner.postFileError(finishedExporter);
            }
        }

        @Override
        public synchronized void onResult(Result resultType) {
            switch (resultType) {
                case OK:
                    owner.okCount++;
                    break;
                case FAIL:
                    owner.failCount++;
                    break;
            }
            // The end is detected only when the counters exactly reach totalTiles.
            if (owner.okCount + owner.failCount == owner.totalTiles) {
                owner.handler.postDelayed(() -> onDownloadComplete(exporter), 200);
            } else {
                owner.handler.sendEmptyMessage(0);
            }
        }
    }
}
