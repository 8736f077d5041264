/*
 * Saves a waypoint into the track database off the UI thread, on the executor ActivitySearch
 * submits it to. Then, on the UI thread, it puts the waypoint's database id in the caller's intent
 * as wpt_id, sets result 0 and finishes the search activity.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;

import unnamed.BackgroundTask;
import unnamed.TrackDatabase;
import unnamed.Waypoint3;

public class SaveWaypointTask extends BackgroundTask {
    public final ActivitySearch search;
    public final Waypoint3 waypoint;
    public final Intent intent;

    private void returnWaypointResult(Intent intent, Waypoint3 wpt) {
        intent.putExtra("wpt_id", wpt.dbId);
        search.setResult(0, intent);
        search.finish();
    }

    @Override
    public void run() {
        TrackDatabase.getInstance().savePoi(waypoint);
        search.dismissDialogSafely();
        search.runOnUiThread(() -> returnWaypointResult(intent, waypoint));
    }

    public SaveWaypointTask(ActivitySearch search, Waypoint3 waypoint, Intent intent) {
        this.search = search;
        this.waypoint = waypoint;
        this.intent = intent;
    }
}
