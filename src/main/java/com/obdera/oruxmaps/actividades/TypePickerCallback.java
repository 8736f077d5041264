/*
 * Callback for the filter dialog's type picker. On accept it joins, by newlines, the names of the
 * types flagged in the dialog's which array and shows them on the filter button, the text that
 * applyFilter saves and restoreTypeChecks matches by name.
 */
package com.obdera.oruxmaps.actividades;

import android.widget.Button;

import java.util.ArrayList;

import unnamed.MediaItem;
import unnamed.ChoiceDialogFragment;

public class TypePickerCallback implements ChoiceDialogFragment.Callback {

    public final ActivityWaypoints2 activity;
    public final ArrayList types;
    public final Button button;

    @Override
    public void onDismiss(String tag) {
    }

    @Override
    public void onCancel(String tag) {
    }

    @Override
    public void onAccept(String tag, String[] selection, boolean[] which) {
        StringBuilder sb = new StringBuilder();
        // which is indexed like types, so which[k] refers to types.get(k).
        for (int k = 0; k < which.length; k++) {

            if (which[k]) {
                sb.append(((MediaItem) types.get(k)).name);
                sb.append("\n");
            }

        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        button.setText(sb.toString());
    }

    public TypePickerCallback(ActivityWaypoints2 activity, final ArrayList types, Button button) {
        this.activity = activity;
        this.types = types;
        this.button = button;
    }

}
