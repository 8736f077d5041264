/*
 * Corrects the altitudes of the waypoints carried in a Track off the UI thread, saves them, and
 * reports back to ActivityWaypoints2. doInBackground picks DEM, the alternative computation or the
 * default one, and writes back with updatePois only when that succeeds and the task was not
 * cancelled. onPostExecute dismisses the progress dialog, shows the outcome and reloads the list
 * if the activity is still alive.
 */
package com.obdera.oruxmaps.actividades;

import android.os.AsyncTask;

import com.obdera.oruxmaps.R;

import unnamed.AltitudeCalculator;
import unnamed.TrackDatabase;
import unnamed.Track;

public class WaypointAltitudeTask extends AsyncTask<Track, Void, Boolean> {

    public final ActivityWaypoints2 activity;
    public final boolean useDem;
    public final boolean useAlternative;

    @Override
    public Boolean doInBackground(Track... params) {
        boolean result = false;
        if (params[0] != null) {
            // useDem wins when both flags are set; with neither, computeAltitudes runs with its
            // first flag false.
            if (useDem) {
                result = AltitudeCalculator.applyDem(params[0], true, true);
            } else if (useAlternative) {
                result = AltitudeCalculator.computeAltitudes(params[0], true, true, true);
            } else {
                result = AltitudeCalculator.computeAltitudes(params[0], false, true, true);
            }
        }
        if (result && !isCancelled()) {
            TrackDatabase.getInstance().updatePois(params[0].getWaypoints());
            return true;
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        activity.dismissDialogSafely();
        if (result) {
            activity.showToastResIdAsync(R.string.altitude_ok);
            if (!activity.isFinishing()) {
                activity.reloadList();

            }
        } else {
            activity.showToastResIdAsync(R.string.err_altitude);
        }
    }

    public WaypointAltitudeTask(ActivityWaypoints2 activity, boolean useDem, boolean useAlternative) {
        this.activity = activity;
        this.useDem = useDem;
        this.useAlternative = useAlternative;
    }


}
