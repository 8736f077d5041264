/*
 * Static factories that return anonymous ViewPanel subclasses for three map modes: setting a
 * calibration point, choosing an area to download and measuring a route. Each attach override puts
 * its own layout in place of the resource id passed in and wires the buttons to private handlers.
 * Most handlers end by detaching the panel and resetting the activity's mode flags. The
 * calibration panel casts its layer to CalibrationLayer and the other two cast the overlay to
 * AbstractOverlay, so callers must pass layers of those types.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.CalibrationLayer;
import unnamed.CanvasRenderer;
import unnamed.MapController;
import unnamed.MapLayer2;
import unnamed.RenderDoneEvent;
import unnamed.AbstractOverlay;

public class MapPanelFactory {

    /**
     * fixed changes the first prompt text and whether GPS is toggled after a point is set; the
     * listener receives true on OK and false on cancel.
     */
    public static ViewPanel createCalibratorPanel(ActivityMap2 activity, MapController mapController, final ViewPanel.ToggleListener listener, final boolean fixed, MapLayer2 drawer) {
        return new ViewPanel(mapController, drawer) {

            private void setCalibrationPoint(final TextView infoText, final ActivityMap2 activity, final TextView infoText2, MapLayer2 drawer, final ImageButton addButton, boolean fixed, View v) {
                infoText.setText(activity.getString(R.string.map_calibrator3));
                infoText2.setText(activity.getString(R.string.map_calibrator4));
                // Calibration is prepared before the location and map offset are read for the new
                // point.
                mapController.prepareCalibration();
                Location mapLoc = mapController.getLastLocation();
                // The two-element offset array is filled with the map's pixel offset, and the
                // point pairs these pixels with the last location's longitude and latitude.
                int[] offset = mapController.getMapOffset(new int[2]);
                ((CalibrationLayer) drawer).addCalibrationPoint(new CanvasRenderer(offset[0], offset[1], mapLoc.getLongitude(), mapLoc.getLatitude(), 0));
                // Hiding the button means only one point can be set while this view is shown.
                addButton.setVisibility(View.GONE);
                // In fixed mode, the GPS is toggled after the point is set.
                if (fixed) {
                    activity.toggleGpsAndUpdateButtons();
                }
                // Posts a render-done event on the application's notifier once the point is added.
                Aplicacion.instance.initNotifier.post(new RenderDoneEvent());
            }

            private void onCalibrationOk(ActivityMap2 activity, ToggleListener toggleListener, View v) {
                // The toast depends on whether calibration took effect; either way the panel
                // closes and the listener receives true.
                if (mapController.isCalibrated())
                    activity.showToastResIdAsync(R.string.map_calibrated2);
                else
                    activity.showToastResIdAsync(R.string.map_calibr_reseted);
                detach();
                activity.resetModeFlags();
                toggleListener.onToggle(true);
            }

            private void onCalibrationCancel(ActivityMap2 activity, ToggleListener toggleListener, View v) {
                // Cancel drops the calibration, then closes the panel and reports false.
                mapController.resetCalibration();
                activity.showToastResIdAsync(R.string.map_calibr_reseted);
                detach();
                activity.resetModeFlags();
                toggleListener.onToggle(false);
            }

            @Override
            public void attach(ViewGroup parentView, int layoutResourceId, int orientation) {
                // The layoutResourceId argument is ignored in favour of the calibrator layout.
                super.attach(parentView, R.layout.map_calibrator, orientation);

                final TextView infoText = (TextView) view.findViewById(R.id.info_downloader1);
                final TextView infoText2 = (TextView) view.findViewById(R.id.info_downloader2);
                // In non-fixed mode the first info line shows a different prompt.
                if (!fixed)
                    infoText.setText(activity.getString(R.string.map_calibrator33));
                //add (set an Spot)
                final ImageButton addButton = (ImageButton) view.findViewById(R.id.Bt_add);
                addButton.setOnClickListener(c -> setCalibrationPoint(infoText, activity, infoText2, drawer, addButton, fixed, c));

                //ok
                final ImageButton okButton = (ImageButton) view.findViewById(R.id.Bt_ok);
                okButton.setOnClickListener(c -> onCalibrationOk(activity, listener, c));

                //cancel
                final ImageButton closeButton = (ImageButton) view.findViewById(R.id.Bt_cancel);
                closeButton.setOnClickListener(c -> onCalibrationCancel(activity, listener, c));
            }
        };
    }

    public static ViewPanel createMapCreatorPanel(ActivityMap2 activity, MapController mapController, MapLayer2 drawer) {
        return new ViewPanel(mapController, drawer) {

            // Launches the map downloader with the current map's name and a box built from the two
            // corner renderers.
            private void onAddClick(ActivityMap2 activity, View v) {
                Intent dl = new Intent(activity, ActivityMapDownloader.class);
                // The current map is passed to the downloader by its name.
                dl.putExtra("mapa", mapController.getCurrentMap().getName());

                CanvasRenderer corner1 = ((AbstractOverlay) overlay).getFirstRenderer();
                CanvasRenderer corner2 = ((AbstractOverlay) overlay).getSecondRenderer();
                // Both corners must exist and differ in both pixel x and pixel y. Otherwise a
                // "nothing to download" toast appears, but the panel still closes.
                if (corner1 == null || corner2 == null || corner1.pixelX == corner2.pixelX || corner1.pixelY == corner2.pixelY) {
                    activity.showToastResIdAsync(R.string.nada_que_bajar);
                } else {
                    // Corners are sorted by pixel position. With corner1 at (100,400) and corner2
                    // at (300,200), lat0 comes from corner2, lon0 from corner1, lat1 from corner1
                    // and lon1 from corner2. Corners picked in any order therefore give the same
                    // box.
                    dl.putExtra("lat0", corner1.pixelY < corner2.pixelY ? corner1.latitude : corner2.latitude);
                    dl.putExtra("lon0", corner1.pixelX < corner2.pixelX ? corner1.longitude : corner2.longitude);
                    dl.putExtra("lat1", corner1.pixelY > corner2.pixelY ? corner1.latitude : corner2.latitude);
                    dl.putExtra("lon1", corner1.pixelX > corner2.pixelX ? corner1.longitude : corner2.longitude);
                    // Request code 7 identifies this download in the activity's result handling.
                    activity.startActivityForResult(dl, 7);
                }
                // The panel closes whether or not the downloader was started.
                detach();
                activity.resetModeFlags();
            }

            private void onDeleteClick(ActivityMap2 activity, View v) {
                detach();
                activity.resetModeFlags();
            }

            // Clear removes the chosen corners and redraws the map, leaving the panel open.
            private void onClearClick(View v) {
                ((AbstractOverlay) overlay).clearRenderers();
                mapController.refreshView();
            }

            @Override
            public void attach(ViewGroup parentView, int layoutResourceId, int orientation) {
                super.attach(parentView, R.layout.map_creator, orientation);
                //add
                final ImageButton addButton = (ImageButton) view.findViewById(R.id.Bt_add);
                addButton.setOnClickListener(c -> onAddClick(activity, c));

                //exit
                final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.Bt_del);
                deleteButton.setOnClickListener((c) -> onDeleteClick(activity, c));

                //clear
                final ImageButton clearButton = (ImageButton) view.findViewById(R.id.Bt_clear);
                clearButton.setOnClickListener((c) -> onClearClick(c));
            }
        };
    }

    /**
     * Both add and exit only close the panel; clear empties the overlay's renderers as in the
     * map-creator panel.
     */
    public static ViewPanel createMeasureRoutePanel(ActivityMap2 activity, MapController mapController, MapLayer2 drawer) {
        return new ViewPanel(mapController, drawer) {

            private void onAddClick(ActivityMap2 activity, View v) {
                detach();
                activity.resetModeFlags();
            }

            private void onDeleteClick(ActivityMap2 activity, View v) {
                detach();
                activity.resetModeFlags();
            }

            private void onClearClick(View v) {
                ((AbstractOverlay) overlay).clearRenderers();
                mapController.refreshView();
            }

            @Override
            public void attach(ViewGroup parentView, int layoutResourceId, int orientation) {
                // The layoutResourceId argument is replaced by the measure-route layout.
                super.attach(parentView, R.layout.map_measure_route, orientation);
                //add
                final ImageButton addButton = (ImageButton) view.findViewById(R.id.Bt_add);
                addButton.setOnClickListener(c -> onAddClick(activity, c));

                //exit
                final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.Bt_del);
                deleteButton.setOnClickListener((c) -> onDeleteClick(activity, c));

                //clear
                final ImageButton clearButton = (ImageButton) view.findViewById(R.id.Bt_clear);
                clearButton.setOnClickListener((c) -> onClearClick(c));
            }
        };
    }
}
