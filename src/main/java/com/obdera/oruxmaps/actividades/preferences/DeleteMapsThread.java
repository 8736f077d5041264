/*
 * Background thread that wipes everything with deleteAll inside a DbTransaction and reports
 * success or failure as a long toast. end runs in finally, so the transaction closes either way.
 * FragmentPreferencesMaps starts it from the delete-all confirmation.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.DbTransaction;

public class DeleteMapsThread extends Thread {
    private final FragmentPreferencesMaps maps;

    DeleteMapsThread(final FragmentPreferencesMaps maps) {
        this.maps = maps;
    }

    public void run() {
        DbTransaction m = DbTransaction.getInstance();
        try {
            m.begin();
            m.deleteAll();
            // The success message is shown inside the try, before end runs in finally.
            Aplicacion.instance.showResourceMessage(R.string.success_delete, Toast.LENGTH_LONG);
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.unsuccess_delete, Toast.LENGTH_LONG);
        } finally {
            m.end();
        }
    }
}
