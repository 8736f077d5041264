/*
 * Callback for the filter dialog's track picker. On accept it writes the names flagged in the
 * shared checks array to the filter button, one per line; applyFilter later saves that text and
 * restoreTrackChecks matches it by name. Dismiss and cancel leave the button unchanged.
 */
package com.obdera.oruxmaps.actividades;

import android.widget.Button;

import unnamed.ChoiceDialogFragment;

public class TrackPickerCallback implements ChoiceDialogFragment.Callback {

    public final ActivityWaypoints2 activity;
    public final boolean[] checks;
    public final String[] names;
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
        for (int k = 0; k < checks.length; k++) {
            if (checks[k]) {
                sb.append(names[k]);
                sb.append("\n");
            }
        }
        // Drops the final newline; with nothing selected the button text becomes empty.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        button.setText(sb.toString());
    }

    public TrackPickerCallback(ActivityWaypoints2 activity, final boolean[] checks, String[] names, Button button) {
        this.activity = activity;
        this.checks = checks;
        this.names = names;
        this.button = button;
    }

}
