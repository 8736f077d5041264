/*
 * Lets the user build a route on the map point by point, from a panel laid over the map. attach
 * inflates the panel, makes route the tracker's current route and wires five buttons. Each added
 * or deleted point updates a running distance, kept as a Float in the label's tag, and rewrites
 * the label with that distance and an area description. OK saves the route on a background
 * executor and then, on the UI thread, hands it back to the tracker. Cancel drops the tracker's
 * current route, asking first if the route has any content, and both paths restore the map
 * controls and report to callback.
 */
package com.obdera.oruxmaps.actividades;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Date;

import unnamed.ConfirmDialog;
import unnamed.GeoMath;
import unnamed.GeoPoint;
import unnamed.MapController;
import unnamed.RouteTracker;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.AreaCalculator;
import unnamed.Waypoint3;
import unnamed.TrackPoint2;

public class RouteCreatorPanel extends ViewPanel {

    /**
     * The route being built; points are always added to and removed from its last segment.
     */
    public final Track route = new Track();
    public ToggleListener callback;
    public ActivityMap2 activity;
    /**
     * Set once OK is pressed or a cancel completes; from then on addPoint ignores further points,
     * even while the save is still running.
     */
    public boolean finished;
    /**
     * Its tag holds the running distance of the last segment as a Float, reset to 0 on that
     * segment's first point; the text shows that distance formatted above the area description.
     */
    public TextView label;
    /**
     * When checked, each added point also gets a waypoint at the same coordinates.
     */
    public CheckBox checkBox;

    public RouteCreatorPanel(ActivityMap2 activity, MapController host, ToggleListener callback) {
        super(host, null);
        this.activity = activity;
        this.callback = callback;
    }

    private void onAddSegmentClick(View v) {
        route.ensureOpenSegment();
        activity.showToastResIdAsync(R.string.segment_added);
    }

    private void onAddPointClick(View v) {
        Location loc = host.getLocation();
        float alt = (float) host.getAltitude();
        int[] pt = host.getMapOffset(null);
        // Altitudes below -1000 are treated as having no valid altitude and are stored as 0.
        if (alt < -1000.0f) {
            alt = 0.0f;
        }
        addPoint(loc.getLatitude(), loc.getLongitude(), alt, pt);
    }

    private void onDeletePointClick(View v) {
        int num = route.getLastSegment().size();
        ArrayList<Waypoint3> waypoints = route.getWaypoints();
        int wps = waypoints.size();
        // Nothing happens on an empty last segment, so deleting never reaches into an earlier
        // segment.
        if (num > 0) {
            Track.Segment seg = route.getLastSegment();
            GeoPoint p0 = seg.pointAt(num - 1);
            GeoPoint lastWp = null;
            if (wps > 0) {
                lastWp = waypoints.get(wps - 1);
            }
            // the waypoint created together with the removed point goes too
            if (lastWp != null && lastWp.longitude == p0.longitude && lastWp.latitude == p0.latitude) {
                // The list is copied and the copy is set back, so the list returned by
                // getWaypoints is not changed in place.
                ArrayList<Waypoint3> newWaypoints = (ArrayList<Waypoint3>) waypoints.clone();
                newWaypoints.remove(wps - 1);
                route.setWaypoints(newWaypoints);
            }
            // With one or two points, at most one point remains after the removal, which has no
            // length, so the total resets to 0.
            if (num <= 2) {
                label.setTag(0.0f);
            } else {
                Track.Segment ls = route.getLastSegment();
                GeoPoint p1 = ls.pointAt(num - 2);
                // Example: points A, B, C with legs A-B 1.0 and B-C 2.0 give a tag of 3.0;
                // deleting C subtracts the C-B distance 2.0, leaving 1.0.
                float dis = (float) GeoMath.distance(p0.latitude, p0.longitude, p1.latitude, p1.longitude);
                float tdis = (Float) label.getTag() - dis;
                label.setTag(tdis);
            }
            // The point is removed only after the distance step, because that step reads the point
            // before it using the count taken before removal.
            route.getLastSegment().removePoint(num - 1);
            String areaText = AreaCalculator.describe(route);
            label.setText(String.format("%s\n%s", TimeFormat.formatDistance((Float) label.getTag()), areaText));
            // Notifies the tracker's overlay for the current map and level, then schedules a map
            // redraw so the shortened route shows.
            RouteTracker.getInstance().getOverlay().onTileLoaded(host.getCurrentMap(), host.getLevelIndex());
            host.invalidateLater();
        }
    }

    private void finishEdit(boolean showHitos) {
        // Runs on the UI thread after the save: it closes the progress dialog, restores the
        // pending flag captured in attach, re-registers the saved route as current, removes the
        // panel and reports true.
        activity.dismissProgress();
        RouteTracker.getInstance().setPendingEnabled(showHitos);
        RouteTracker.getInstance().removeRoute(route);
        RouteTracker.getInstance().setCurrentRoute(route);
        detach();
        activity.restoreMapControls();
        callback.onToggle(true);
    }

    private void runSaveTask(boolean showHitos) {
        // Runs on the executor thread, so computing stats and saving stay off the UI thread; only
        // finishEdit, which touches views, is posted back.
        route.recomputeStats(true, false);
        route.saveNew();
        activity.runOnUiThread(() -> finishEdit(showHitos));
    }

    private void onOkClick(boolean showHitos, View v) {
        // finished is set before the save starts, so no point can be added to a route while it is
        // being saved.
        finished = true;
        activity.showProgressDialog(activity.getString(R.string.proceso_largo), null, false);
        Runnable task = () -> runSaveTask(showHitos);
        Aplicacion.instance.getExecutor().execute(task);
    }

    private void finishAndSave(boolean showHitos) {
        // Used for a confirmed cancel: the tracker's current route is removed rather than saved,
        // and callback gets false.
        finished = true;
        RouteTracker.getInstance().setPendingEnabled(showHitos);
        Track ptrack = RouteTracker.getInstance().getCurrentRoute();
        if (ptrack != null) {
            RouteTracker.getInstance().removeRoute(ptrack);
        }
        host.invalidateLater();
        detach();
        activity.restoreMapControls();
        callback.onToggle(false);
    }

    private void onCancelClick(boolean showHitos, View v) {
        // A route with any track point or waypoint needs confirmation. An empty route closes at
        // once with the same steps, except that no map redraw is scheduled.
        if (route.firstTrackPoint() != null || route.firstWaypoint() != null) {
            ConfirmDialog confirm = ConfirmDialog.newInstance(activity.getString(R.string.clean_route), true);
            confirm.setOkListener(() -> finishAndSave(showHitos));
            confirm.show(activity.getSupportFragmentManager(), "", true);
        } else {
            finished = true;
            RouteTracker.getInstance().setPendingEnabled(showHitos);
            Track ptrack = RouteTracker.getInstance().getCurrentRoute();
            if (ptrack != null) {
                RouteTracker.getInstance().removeRoute(ptrack);
            }
            detach();
            activity.restoreMapControls();
            callback.onToggle(false);
        }
    }

    /**
     * Appends a point to the last segment and adds its leg to the running distance. attach must
     * have run first, since checkBox and label are set there. Example: a tag of 1.5 plus a 0.5 leg
     * from the previous point gives 2.0.
     */
    public void addPoint(double lat, double lon, float alt, int[] pt) {
        if (finished) {
            return;
        }
        // TrackPoint2 takes longitude before latitude, and its time is left at 0.
        TrackPoint2 p = new TrackPoint2(lon, lat, alt, 0L);
        if (checkBox.isChecked()) {
            Waypoint3 wp = new Waypoint3(route, pt[0], pt[1], p.latitude, p.longitude, alt, new Date(), 1, null, "");
            route.addWaypoint(wp);
        }
        route.getLastSegment().appendPoint(p, true);
        int num = route.getLastSegment().size();
        if (num <= 1) {
            label.setTag(0.0f);
        } else {
            GeoPoint pp = route.getLastSegment().pointAt(num - 2);
            double distToLast = GeoMath.distance(p.latitude, p.longitude, pp.latitude, pp.longitude);
            float tdis = (float) ((Float) label.getTag() + distToLast);
            label.setTag(tdis);
        }

        String res12 = AreaCalculator.describe(route);
        label.setText(String.format("%s\n%s", TimeFormat.formatDistance((Float) label.getTag()), res12));
        RouteTracker.getInstance().getOverlay().onTileLoaded(host.getCurrentMap(), host.getLevelIndex());
        host.invalidateLater();
    }

    @Override
    public void attach(ViewGroup parent, int layoutId, int marginBottom) {
        // The layoutId argument is ignored; this panel always inflates route_creator.
        super.attach(parent, R.layout.route_creator, marginBottom);
        RouteTracker.getInstance().setCurrentRoute(route);
        // The tracker's pending flag is read before it is switched off for editing; the OK and
        // Cancel lambdas capture it so they can put it back.
        boolean showHitos = RouteTracker.getInstance().isPendingEnabled();
        RouteTracker.getInstance().setPendingEnabled(false);
        label = this.view.findViewById(R.id.Tv_01);
        checkBox = this.view.findViewById(R.id.checkBox1);
        ImageButton newSeg = this.view.findViewById(R.id.buttonSegment);
        if (Aplicacion.instance.settings.altIcons) {
            newSeg.setImageResource(R.drawable.botones_new_segx);
            checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.botones_crear_wptx, 0, 0, 0);
        }
        newSeg.setOnClickListener(this::onAddSegmentClick);
        ImageButton newWp = this.view.findViewById(R.id.Bt_add);
        newWp.setOnClickListener(this::onAddPointClick);
        ImageButton delPoint = this.view.findViewById(R.id.Bt_del);
        delPoint.setOnClickListener(this::onDeletePointClick);
        ImageButton ok = this.view.findViewById(R.id.Bt_ok);
        ok.setOnClickListener(v -> onOkClick(showHitos, v));
        ImageButton cancel = this.view.findViewById(R.id.Bt_cancel);
        cancel.setOnClickListener(v -> onCancelClick(showHitos, v));
    }
}
