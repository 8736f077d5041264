/*
 * Builds a route from user-supplied waypoints and starts a routing calculation on it. attach
 * points the RouteTracker at this panel's own Track and switches the tracker's pending flag off,
 * remembering the old value. It then wires the OK, close and add buttons. OK and close both
 * restore that flag and the current route before detaching and notifying the ToggleListener.
 * Waypoints enter through addPoint, either from the PointListener callback or from addPoi after
 * the POI dialog. The single spinner position is kept under "_sp1_val" in the current profile's
 * preferences.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.Date;
import java.util.List;

import unnamed.LicenseManager;
import unnamed.WaypointRowFactory;
import unnamed.PointListener;
import unnamed.PreferenceProfiles;
import unnamed.RouteTracker;
import unnamed.RoutingTask;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.Waypoint3;
import unnamed.GeoMath;
import unnamed.MapController;
import unnamed.MapLayer2;
import unnamed.TrackPoint2;

public class AllTerrainRouteBuilderPanel extends ViewPanel implements PointListener {
    /**
     * Owned by this panel and set as the RouteTracker's current route on attach; its waypoint list
     * is what gets sent for routing.
     */
    public final Track route = new Track();
    public ActivityMap2 map;
    public ToggleListener listener;

    public AllTerrainRouteBuilderPanel(ActivityMap2 map, MapController mapController, MapLayer2 overlay, ToggleListener listener) {
        super(mapController, overlay);
        this.map = map;
        this.listener = listener;
    }

    @Override
    public void attach(ViewGroup viewGroup, int width, int height) {
        // The incoming width is not used; the layout resource goes in that slot of the parent's
        // attach.
        super.attach(viewGroup, R.layout.route_builder_allterrain, height);

        boolean rcb;
        final SharedPreferences sharedPref =
                PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

        RouteTracker.getInstance().setCurrentRoute(route);
        // The previous pending flag is captured before being cleared, so the OK and close paths
        // can put it back.
        rcb = RouteTracker.getInstance().isPendingEnabled();
        RouteTracker.getInstance().setPendingEnabled(false);

        final Button okButton = (Button) view.findViewById(R.id.Bt_ok);

        final Spinner spOnlVeh = (Spinner) view.findViewById(R.id.sp_tipo);
        // Restores the last saved choice, defaulting to the first entry.
        spOnlVeh.setSelection(sharedPref.getInt("_sp1_val", 0));

        final String[] modOnVeh = map.getResources().getStringArray(R.array.entries_route_mod_no_broute);
        final String[] modOnType = map.getResources().getStringArray(R.array.entries_route_mod2_no_broute);
        // Maps each spinner position to {index into modOnVeh, index into modOnType}; e.g. position
        // 3 gives {1,1}, and position 4 gives modOnVeh[2] with modOnType[0]. A position of 5 or
        // more would overrun this table.
        final int modOnTypeArr[][] = new int[][]{
                {0, 0},
                {0, 1},
                {1, 0},
                {1, 1},
                {2, 0}};


        // A null license only shows the install prompt; the panel still attaches and stays usable.
        if (LicenseManager.getLicense() == null)
            buildInstallAllTerrainDialog(map).show();

        // Routing needs at least two waypoints; with fewer, only a toast is shown.
        okButton.setOnClickListener(v -> {
            //si salimos y no hay un mínimo de puntos, No podemos calcular nada
            if (route.getWaypoints().size() > 1) {
                final RoutingTask task = new LicenseManager();

                // Cancelling the progress dialog cancels the task and clears the activity's route
                // modes.
                map.showProgressDialog(map.getString(R.string.calculando_ruta),
                        dialog -> cancelCalculation(task, dialog), true);

                try {
                    // Results go back through the activity's handler; the type string and then the
                    // vehicle string are both picked through modOnTypeArr.
                    task.route(
                            route.getWaypoints(),
                            ActivityMap2.handlerOf(map),
                            false,
                            modOnType[modOnTypeArr[spOnlVeh.getSelectedItemPosition()][1]],
                            modOnVeh[modOnTypeArr[spOnlVeh.getSelectedItemPosition()][0]]);
                } catch (Exception ex) {
                    // On failure the panel stays attached, and the tracker's pending flag stays
                    // off until close.
                    map.clearRouteModes();
                    // mostrar aviso de que no hay all terrain instalado
                    buildInstallAllTerrainDialog(map).show();
                    return;
                }

                // Only a successfully started task restores the tracker state and closes the
                // panel; this path does not store the spinner position.
                RouteTracker.getInstance().setPendingEnabled(rcb);
                RouteTracker.getInstance().setCurrentRoute(route);
                detach();
                map.resetModeFlags();
                listener.onToggle(true);
            } else {
                map.showToastResIdAsync(R.string.error_puntos);
            }
        });

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.Bt_cancel);
        closeButton.setOnClickListener(v -> {
            // Close stores the spinner choice, restores the tracker, reports false to the listener
            // and redraws the map.
            saveSpinnerState(spOnlVeh);
            RouteTracker.getInstance().setPendingEnabled(rcb);
            RouteTracker.getInstance().setCurrentRoute(route);
            detach();
            map.resetModeFlags();
            listener.onToggle(false);
            host.refreshView();
        });

        final Button addPositionButton = (Button) view.findViewById(R.id.Bt_add);
        addPositionButton.setOnClickListener(v -> addNewPoi(v));
    }

    private void addNewPoi(View v) {
        // The add button does not insert a point itself; it only opens the activity's search.
        map.startSearch();
    }

    private void cancelCalculation(RoutingTask task, DialogInterface dialog) {
        task.cancel();
        map.clearRouteModes();
    }

    /**
     * Any exception from starting the store activity, such as having no handler for market: URIs,
     * is swallowed.
     */
    public static void openAllTerrainMarket(Context context, DialogInterface dialog, int whichButton) {
        try {
            Intent driveIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://search?q=pname:com.allterrainexplorer.directions"));
            context.startActivity(driveIntent);

        } catch (Exception e) {
        }
    }

    /**
     * Only builds the dialog; callers call show() on it.
     */
    public static Dialog buildInstallAllTerrainDialog(Context context) {
        return new AlertDialog.Builder(context, Aplicacion.instance.settings.dialogTheme)
                .setMessage(R.string.install_broute_allterrain)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.go_web, (dialog, whichButton) -> {
                    openAllTerrainMarket(context, dialog, whichButton);
                })
                .create();
    }

    @Override
    public void addPoint(double x, double y, float z, int[] layerTileXY) {
        // Add waypoint

        TrackPoint2 tp = new TrackPoint2(y, x, z, 0L);

        // The waypoint takes its longitude and latitude back from the track point, so both objects
        // carry the same position; layerTileXY supplies its two screen values.
        Waypoint3 wp = new Waypoint3(
                route,
                layerTileXY[0],
                layerTileXY[1],
                tp.longitude,
                tp.latitude,
                z,
                new Date(),
                1,
                "",
                ""
        );
        // Each added point goes both into the waypoint list and onto the last segment, which keeps
        // the two counts in step.
        route.addWaypoint(wp);
        route.getLastSegment().appendPoint(tp, true);
        // Center view on the route
        RouteTracker.getInstance().getOverlay().onTileLoaded(host.getCurrentMap(), host.getLevelIndex());
        // The route overlay is redrawn for the current map and zoom level before the view
        // refreshes.
        host.refreshView();
    }


    public void showAddPoiDialog(List<Waypoint3> pois, ActivityMap2 activityMap2) {
        // Only the first POI in the list is offered; an empty list shows a message instead.
        if (pois.size() > 0) {
            Waypoint3 poi = pois.get(0);
            Location myLoc = activityMap2.getMapController().getLastLocation();
            // The dialog title is the formatted distance from the controller's last location to
            // the POI.
            double dist = GeoMath.distance(myLoc.getLatitude(), myLoc.getLongitude(), poi.latitude, poi.longitude);
            String title = TimeFormat.formatDistance(dist);
            WaypointRowFactory poiInfoPanel = new WaypointRowFactory();
            new AlertDialog.Builder(map, Aplicacion.instance.settings.dialogTheme)
                    .setView(poiInfoPanel.createRow(activityMap2, pois.get(0), 0, title, null))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.add, (dialog, whichButton) -> addPoi(poi, dialog, whichButton))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            Aplicacion.instance.showResourceMessage(R.string.no_poi, Toast.LENGTH_LONG);
        }

    }

    private void addPoi(Waypoint3 poi, DialogInterface dialog, int whichButton) {
        // The POI's latitude goes in as x and its longitude as y, with its screen position used as
        // the layer pair.
        addPoint(poi.latitude, poi.longitude, poi.elevation, new int[]{poi.screenX, poi.screenY});
    }


    /**
     * Writes the key that attach reads back; apply() saves it asynchronously.
     */
    public final void saveSpinnerState(Spinner spOnlVeh) {
        SharedPreferences sharedPref =
                PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("_sp1_val", spOnlVeh.getSelectedItemPosition());

        editor.apply();
    }
}
