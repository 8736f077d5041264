/*
 * Background thread that clears the cache of each source the user ticked in the clear-cache
 * dialog. It does this inside one DbTransaction opened with begin and closed with end, then
 * dismisses the progress dialog it was handed.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.ProgressDialog;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.DbTransaction;

public class ClearCacheThread extends Thread {

    private final FragmentPreferencesMaps maps;
    /**
     * selected[i] decides whether nomElem[i] is cleared, so both arrays are read at the same
     * index; the dialog builds selected with nomElem.length.
     */
    private final boolean[] selected;
    private final String[] nomElem;
    private final ProgressDialog progress;

    ClearCacheThread(final FragmentPreferencesMaps maps,
                     final boolean[] selected,
                     final String[] nomElem,
                     final ProgressDialog progress) {
        this.maps = maps;
        this.selected = selected;
        this.nomElem = nomElem;
        this.progress = progress;
    }

    public void run() {
        DbTransaction m = DbTransaction.getInstance();
        try {
            m.begin();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    // The source is looked up by its name, and delete receives that source's
                    // timestamp.
                    m.delete(Aplicacion.instance.storageManager.findSource(nomElem[i]).getTimestamp());
                }
            }
        } catch (Exception e) {
        } finally {
            if (m != null) {
                // end sits in finally, so the transaction is closed even when a lookup or delete
                // throws partway through the loop.
                m.end();
            }
            try {
                // Any exception from dismiss is ignored, so it cannot escape the thread.
                progress.dismiss();
            } catch (Exception e) {
            }
        }
    }


}
