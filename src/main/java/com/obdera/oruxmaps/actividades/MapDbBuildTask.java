/*
 * Rebuilds the offline map database on an executor thread and reports the result. run registers
 * the progress callback on the app's event bus for the length of mapManager.initialize, and closes
 * the progress dialog and unregisters in finally. It then posts showBuildResult to the UI thread,
 * which redraws the offline list, lists unreadable map paths in a dialog and opens the datum
 * dialog, whose OK starts a new build.
 */
package com.obdera.oruxmaps.actividades;

import com.obdera.oruxmaps.R;

import unnamed.BackgroundTask;
import unnamed.ConfirmDialog;
import unnamed.EventBus;
import unnamed.LayoutDialogFragment;
import unnamed.MapRepository;
import unnamed.MapSource;
import unnamed.ProgressCallback;
import unnamed.ProgressEvent;
import unnamed.TreeNode;

public class MapDbBuildTask extends BackgroundTask {
    /**
     * Package-visible so DatumDialogHandler can reach the activity for strings and toasts.
     */
    final ActivityMapSelector selector;
    private final ProgressCallback callback;

    public MapDbBuildTask(ActivityMapSelector selector, ProgressCallback callback) {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public void run() {
        MapRepository.ScanResult2 result = new MapRepository.ScanResult2();
        EventBus bus = selector.app.initNotifier;
        bus.register(ProgressEvent.PROGRESS, callback);
        try {
            selector.app.mapManager.initialize(true, result);
        } catch (Exception ignore) {
            selector.showToastResIdAsync(R.string.err_mapdbinit);
            return;
        } finally {
            selector.dismissDialogSafely();
            bus.unregister(ProgressEvent.PROGRESS, callback);
        }

        // An empty result is reported with a toast, but the list is still redrawn.
        if (selector.app.mapManager.getMaps().size() == 0) {
            selector.showToastResIdAsync(R.string.no_mapas_db);
        }
        selector.runOnUiThread(() -> showBuildResult(result));
    }

    private void showBuildResult(MapRepository.ScanResult2 result) {
        // A cancelled task leaves the list and shows no dialogs.
        if (cancelled) return;
        if (!selector.isFinishing() && selector.offlineLayout != null) {
            final TreeNode<MapSource> parent = selector.app.mapManager.getRootNode();
            selector.offlineLayout.removeAllViews();
            selector.populateButtons(selector.offlineLayout, parent);
            if (selector.offlinePath != null)
                selector.selectFolderByPath(selector.offlinePath, parent);
            if (result.missingDatums.size() > 0 || result.failedPaths.size() > 0) {
                if (result.failedPaths.size() > 0) {
                    StringBuilder mps = new StringBuilder();
                    mps.append(selector.getString(R.string.problems_maps));
                    // Each failed path is followed by a blank line in the message.
                    for (String route : result.failedPaths) {
                        mps.append(route);
                        mps.append("\n\n");
                    }
                    ConfirmDialog b = ConfirmDialog.newInstance(mps.toString(),
                            false);
                    b.requestWithFlag(selector.getSupportFragmentManager().beginTransaction(), "creator", true);
                }
                if (result.missingDatums.size() > 0) {
                    LayoutDialogFragment builder = LayoutDialogFragment.newInstance(R.layout.dialog_datum, true, true, true);
                    builder.setOkListener(() -> selector.startDbBuild());
                    builder.setContentInflatedListener(new DatumDialogHandler(this, result));
                    builder.requestWithFlag(selector.getSupportFragmentManager().beginTransaction(), "creator", true);
                }
            }
        }
    }

}
