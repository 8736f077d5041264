/*
 * Edits one stored track on a map: the id in the intent's "track" extra is loaded on a
 * StoppableThread, the result is applied on the UI thread, and fitTrackToView then zooms to the
 * track and hands it to the selection overlay. The selection overlay picks, drags, inserts and
 * moves single points and waypoints, while routeLayer records a freehand path whose area drives
 * bulk deletion. Deletes, splits and edits change the track in memory and set the modified flag.
 * Saving then runs on the app executor and returns the stored id as "tk_id" before finishing.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

import unnamed.AlarmHelper;
import unnamed.ConfirmDialog;
import unnamed.GeoPoint;
import unnamed.GotoPointDialog;
import unnamed.LinkMovementHelper;
import unnamed.MapLayer;
import unnamed.MapParams;
import unnamed.MapSource;
import unnamed.Projection2;
import unnamed.RouteEditorOverlay;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackOverlay;
import unnamed.TrackPoint2;
import unnamed.Waypoint3;

public class ActivityRouteEditor extends ActivityAbstractMap  implements GotoPointDialog.CoordinatesListener{

    /**
     * Null until the background load posts its result, which is why the map handlers check it
     * before doing anything.
     */
    public Track track;
    public final RouteEditorOverlay selection = new RouteEditorOverlay();
    /**
     * Freehand path drawn while not in viewing mode; its track is the area that
     * findSelectionTargets and deletePoints test with containsPoint.
     */
    public final TrackOverlay routeLayer = new TrackOverlay();
    /**
     * Set by a long press that lands on an existing point and cleared on touch up; while it is
     * true, scroll events move that point instead of the map.
     */
    public boolean dragging;
    /**
     * The loading thread; it is kept so that cancelLoad and onDestroy can request it to stop.
     */
    public StoppableThread loadTask;
    /**
     * True lets the map pan and pinch zoom; false turns one-finger drags into path drawing. It
     * holds the inverse of the rb_tap checkbox.
     */
    public boolean viewing = true;
    /**
     * Set by fitTrackToView; loadMapLayers only fits the track while it is still false.
     */
    public boolean fitting;
    /**
     * Any edit sets this flag; when it is false the save button finishes without writing anything.
     */
    public boolean modified;

    @Override
    public int getLayoutId() {
        return R.layout.route_editor;
    }

    @Override
    public void initMapController() {
        // Runs before the overlays are added, and it shows nothing after the preference flag has
        // been set once.
        showTutorialFor();
        mapController.addOverlay(selection);
        selection.setPintate(true);
        mapController.addOverlay(routeLayer);
        routeLayer.setPintate(true);
        routeLayer.setAutoAdd(true);
        // Fill is 0x80 alpha, so the drawn area is half-transparent grey over the map.
        routeLayer.setFillColor(0x80A0A0A0);
        routeLayer.setStrokeColor(Color.BLACK);
        // Stroke width is three density units, so it looks the same on any screen density.
        routeLayer.setWidth(app.settings.screenDensity *3);

        Intent int_ = getIntent();
        // The id defaults to -1 when the extra is absent; any load that yields no track finishes
        // the activity with a toast.
        long id = int_.getLongExtra( "track", -1);
        loadTrack(id);

        CheckBox rbTap =  findViewById(R.id.rb_tap);
        // A checked box means editing: setViewMode stores the negation in viewing.
        rbTap.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> setViewMode(isChecked));

        ImageButton bt = findViewById(R.id.Bt_clear);
        if (app.settings.altIcons) bt.setImageResource(R.drawable.botones_refreshx);
        bt.setOnClickListener((View view) -> clearSelection());
        bt = findViewById(R.id.Bt_del);
        if (app.settings.altIcons) bt.setImageResource(R.drawable.botones_papelerax);
        bt.setOnClickListener((View view) -> deleteSelection());
        bt = findViewById(R.id.Bt_split);
        if (app.settings.altIcons) bt.setImageResource(R.drawable.botones_new_segx);
        bt.setOnClickListener((View view) -> splitAtSelection());
        bt = findViewById(R.id.Bt_add);
        if (app.settings.altIcons) bt.setImageResource(R.drawable.botones_editx);
        bt.setOnClickListener((View view) -> editSelection());



    }

    /** The first time the editor opens: what its mode box and buttons do. */
    private void showTutorialFor() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written before the sequence starts, so leaving the tutorial early still
        // keeps it from coming back.
        if (prefs.getBoolean("tutorial_route_editor", false)) return;
        prefs.edit().putBoolean("tutorial_route_editor", true).apply();
        ShowcaseConfig options = new ShowcaseConfig();
        options.setDelay(100L);
        options.setMaskColor(Color.argb(200, 20, 20, 20));
        options.setDismissTextColor(Color.WHITE);
        options.setShape(new RectangleShape(10, 10));
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(options);
        String exitString = getString(R.string.exit2);
        String nextString = getString(R.string.next);
        // The five steps follow the order of the controls: mode box, then the clear, delete, split
        // and add buttons.
        sequence.addSequenceItem(findViewById(R.id.rb_tap), getString(R.string.h_route_tap), nextString, exitString);
        sequence.addSequenceItem(findViewById(R.id.Bt_clear), getString(R.string.h_route_clear), nextString, exitString);
        sequence.addSequenceItem(findViewById(R.id.Bt_del), getString(R.string.h_route_del), nextString, exitString);
        sequence.addSequenceItem(findViewById(R.id.Bt_split), getString(R.string.h_route_split), nextString, exitString);
        sequence.addSequenceItem(findViewById(R.id.Bt_add), getString(R.string.h_route_add), nextString, exitString);
        sequence.start();
    }

    /* map events*/

    @Override
    public boolean canPinchZoom() {
        // Pinch zoom is off while drawing, so a second finger cannot disturb the path.
        return viewing;
    }

    @Override
    public boolean onMapSingleTap(float x, float y) {
        if (track != null){

            // Earlier selections are dropped first, so each tap starts from nothing selected.
            selection.clearSelectedPoint();
            selection.clearSelectedWaypoint();

            int x_ = (int) x;
            int y_ = (int) y;


            // The overlay works in map pixels, not screen pixels, so the tap is converted before
            // the search.
            int[] xy = mapController.screenToMapPixel(x_, y_);
            boolean needRefresh = selection.findClosestPoint(xy[0], xy[1]);
            // A true result leads to a dialog that keeps one kind of selection: the positive
            // button clears the waypoint and the negative button clears the point.
            if (needRefresh) {
                new android.support.v7.app.AlertDialog.Builder(this,Aplicacion.instance.settings.dialogTheme)
                        .setMessage(R.string.select_wpt_point)
                        .setPositiveButton(R.string.only_points, (final DialogInterface dialog, final int which) -> selection.clearSelectedWaypoint())
                        .setNegativeButton(R.string.only_wpt, (final DialogInterface dialog, final int which) -> { selection.clearSelectedPoint();} )
                        .create()
                        .show();

            }
            // The map is redrawn even when nothing was found, so the cleared selection disappears.
            mapView.invalidate();
        }
        return true;
    }



    @Override
    public boolean onMapDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public void onMapLongPress(float x, float y) {
        if (track != null) {

            int x_ = (int) x;
            int y_ = (int) y;

            int xy[] = mapController.screenToMapPixel(x_, y_);

            // A press on an existing point starts a drag that canScrollMap and onMapTouchUp carry
            // on; otherwise the press adds a new point.
            if (selection.selectPointAt(xy[0], xy[1])){
                AlarmHelper.alert(null, true);
                dragging = true;
                mapView.invalidate();
                modified = true;
            } else {
                double[] xyLatLon = {0,0};
                // The map pixel is turned into coordinates, and the two outputs are passed to
                // insertPointNear in reverse order; modified only changes when the insertion
                // succeeds.
                mapController.currentProjection().pixelsToCoords(xy[0],xy[1],xyLatLon);
                boolean ok = selection.insertPointNear(xyLatLon[1],xyLatLon[0]);
                if (ok) modified = true;
            }

        }
    }

    @Override
    public void onMapTouchUp() {
        // Ending a drag releases the point and clears both selections, so the next tap starts
        // fresh.
        if (dragging) {
            dragging = false;
            selection.releaseDrag();
            selection.clearSelectedPoint();
            selection.clearSelectedWaypoint();
            mapView.invalidate();
            modified = true;
        } else {
            // In drawing mode the lift closes the current path piece. The scale bar is refreshed
            // here because a pan or zoom may have changed the scale.
            if (!viewing) routeLayer.finishPoint();
            updateScaleBar();
        }
    }

    @Override
    public boolean onMapTouchDown(float x, float y) {
        // While dragging, and in drawing mode, this returns false; only viewing mode returns true.
        if (dragging) return false;
        if (viewing) return true;
        int x_ = (int) x;
        int y_ = (int) y;
        // Starts a new path at the touch point, in map pixels, and turns off filtering on the map
        // view while drawing.
        routeLayer.beginPath(mapController.screenToMapPixel(x_,y_));
        mapView.setFiltering(false);
        return false;
    }

    @Override
    public boolean canScrollMap(float orgX, float orgY, float newX, float newY, int nPointers) {
        if (dragging){
            // The dragged point follows the raw screen position, and returning false keeps the map
            // still beneath it.
            selection.moveDragged(newX,newY);
            mapView.invalidate();
            return false;
        }

        // Only one-finger moves draw; with two or more pointers the map still scrolls in drawing
        // mode. The path is extended with the move's origin coordinates.
        if (!viewing && nPointers <= 1 ) {
            int x_ = (int) orgX;
            int y_ = (int) orgY;
            routeLayer.extendPath(mapController.screenToMapPixel(x_, y_));
            mapController.redrawView();
            return false;
        }
        return true;
    }

    @Override
    public MapSource getCurrentMap() {
        MapSource webMap = mapController.defaultMap();
        // With no default map the editor cannot show anything, so it finishes and returns null.
        if (webMap == null) {
            finish();
            return null;
        } else if (webMap instanceof MapParams) {
            //noinspection UnnecessaryLocalVariable
            MapSource currentMap = webMap;
            return currentMap;
        } else {
            double lat = getIntent().getDoubleExtra("lat",0d);
            double lon = getIntent().getDoubleExtra("lon",0d);
            //noinspection UnnecessaryLocalVariable
            MapSource currentMap = webMap;
            // The intent's "lat" and "lon" (0,0 when absent) must lie inside the map's last layer;
            // if they do not, a map is asked from defaultMap again, and the activity finishes if
            // that call returns null.
            MapLayer lastLayer = currentMap.layers[currentMap.layers.length - 1];
            if (lastLayer.contains(lat, lon, false, false)) {
                return currentMap;
            } else {
                MapSource fallbackMap = mapController.defaultMap();
                if (fallbackMap == null)  {
                    finish();
                    return null;
                } else{
                    return fallbackMap;
                }

            }
        }

    }

    public final void loadTrack(final long id) {
            // The dialog's cancel action stops the thread and closes the editor through
            // cancelLoad.
            showProgressDialog(getString(R.string.proceso_largo), di -> cancelLoad(di), false);
            loadTask = new StoppableThread() {
                @Override
                public void run() {
                    final Track loadedTrack = TrackDatabase.getInstance().loadTrack(id, true ,true,true,false);
                    if (loadedTrack != null) {
                        // Bounds are computed here on the worker thread because fitTrackToView
                        // reads track.bounds.
                        loadedTrack.updateBounds(true);
                    }
                    // A stop requested during the database read leaves before any UI work is
                    // posted.
                    if (this.stopRequested) return;
                    runOnUiThread(()-> {
                        dismissDialogSafely();
                        // The check is repeated because a cancel or finish can happen between
                        // posting and running; track is only assigned after it passes.
                        if (stopRequested || isFinishing()) return;
                        track = loadedTrack;
                        if (loadedTrack == null){
                            finish();
                            showToastResIdAsync(R.string.no_stats);
                        } else {
                            try {
                                // Exceptions while fitting are dropped, so a map that is not ready
                                // cannot crash the load; loadMapLayers can fit later.
                                fitIfVisible();
                            } catch (Exception ignored) {}
                        }
                    });

                    // This runs on the worker thread right after posting, so it can clear the
                    // field before the UI runnable has run.
                    loadTask = null;
                }
            };
            loadTask.start();
    }

    private void cancelLoad(DialogInterface di) {
        if (loadTask != null) loadTask.requestStop();
        finish();
        loadTask = null;
    }

    public final void setViewMode(boolean isViewMode) {
        // Changing mode clears both selections, so a selection made in one mode is not carried
        // into the other.
        viewing = !isViewMode;
        selection.clearSelectedPoint();
        selection.clearSelectedWaypoint();
        mapView.invalidate();
    }

    public final void fitIfVisible(){
        // The fit needs a laid-out view (mapWidth above 0) and a loaded map; otherwise it waits
        // for loadMapLayers.
        if (mapWidth > 0 && mapController.hasMap()) fitTrackToView( );
    }
    @Override
    public void loadMapLayers() {
        // This may run before the track has loaded, hence the null check. It fits only until
        // fitting has been set.
        if (!fitting && mapWidth > 0 && track != null) if (mapController.hasMap()) fitTrackToView( );
    }

    public final void fitTrackToView() {
        fitting = true;
        // bounds[0] and bounds[1] are the latitude limits, and bounds[2] and bounds[3] the
        // longitude limits. A track with no latitude span skips the zoom but still reaches
        // setRoute below.
        if (track.bounds[1] > track.bounds[0] && mapWidth > 0) {
            float resolution = mapController.getZoom();
            int maxLayer = 0;
            // Usable space is 92% of the view divided by the zoom: with mapWidth 1000 and zoom 2
            // it is 460 pixels.
            int alturaM = (int) (mapWidth *.92f / resolution);
            int anchoM = (int) (mapHeight *.92f / resolution);
            double cLat = (track.bounds[0] + track.bounds[1]) / 2d;
            double cLon = (track.bounds[2] + track.bounds[3]) / 2d;
            MapSource map = mapController.getCurrentMap();
            int[] sizTrack = new int[]{0,0};
            int[] sizTrack2 = new int[]{0,0};
            int[] sizTrack3 = new int[]{0,0};

            // keep the deepest layer in which the whole track still fits on screen
            for (int i = 0; i < map.layers.length; i++) {
                Projection2 proj = map.layers[i].getProjection();
                proj.metersToPixels(track.bounds[1], track.bounds[2], sizTrack);
                proj.metersToPixels(track.bounds[1], track.bounds[3], sizTrack2);
                proj.metersToPixels(track.bounds[0], track.bounds[2], sizTrack3);
                // The x spread comes from the two longitude corners and the y spread from the two
                // latitude corners. The loop stops at the first layer that overflows; if layer 0
                // already overflows, maxLayer stays 0.
                if (Math.abs(sizTrack[0] - sizTrack2[0]) < alturaM && Math.abs(sizTrack[1] - sizTrack3[1]) < anchoM) {
                    maxLayer = i;
                } else break;
            }
            Location lastGoodLocation = new Location("");
            lastGoodLocation.setLatitude(cLat);
            lastGoodLocation.setLongitude(cLon);

            mapController.switchMap(map, maxLayer, 1, true, true, lastGoodLocation);
            mapController.centerOn(cLat, cLon);
        }
        // This is where the selection overlay first gets the track, so point picking only works
        // after a fit has run; onTileLoaded projects the points for the current level.
        selection.setRoute(track);
        selection.onTileLoaded(mapController.getCurrentMap(),mapController.getLevelIndex());
        updateScaleBar();
        mapController.redrawView();
    }

    @Override
    public void onCoordinatesPicked(double[] coords) {
        // Callback of the GotoPointDialog opened by editSelection; coords hold longitude, latitude
        // and elevation in that order.
        RouteEditorOverlay.PointRef sel = selection.getSelectedPoint();
        if (sel == null ) return;

        // The selected point object is edited in place; no copy is made.
        GeoPoint p = track.getSegments().get(sel.segmentIndex).pointAt(sel.pointIndex);
        p.longitude = coords[0];
        p.latitude = coords[1];
        p.elevation = (float)coords[2];
        selection.clearSelectedPoint();
        selection.clearSelectedWaypoint();
        // Re-projecting the overlay is what makes the moved point appear at its new place.
        selection.onTileLoaded(mapController.getCurrentMap(),mapController.getLevelIndex());
        modified = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Four icon-only submenus are added; their ids (4 help, 3 map choice, 0 cancel, 1 save)
        // are the cases in onOptionsItemSelected.
        SubMenu helpMenu = menu.addSubMenu(4,4,0,"");
        MenuItem helpItem = helpMenu.getItem();
        helpItem.setIcon(app.settings.altIcons ? R.drawable.botones_ayudax: R.drawable.botones_ayuda);
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu siteMenu = menu.addSubMenu(3,3,0,"");
        MenuItem siteItem = siteMenu.getItem();
        siteItem.setIcon(app.settings.altIcons ? R.drawable.botones_sitex : R.drawable.botones_site);
        siteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        SubMenu cancelMenu = menu.addSubMenu(0,0,0,"");
        MenuItem cancelItem = cancelMenu.getItem();
        cancelItem.setIcon(app.settings.altIcons ? R.drawable.botones_kox : R.drawable.botones_ko);
        cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu saveMenu = menu.addSubMenu(1,1,0,"");
        MenuItem saveItem = saveMenu.getItem();
        saveItem.setIcon(app.settings.altIcons ? R.drawable.botones_okx : R.drawable.botones_ok);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return true;
    }



    @Override
    public void onDestroy() {
        // Asking for a stop makes the pending UI callback return early instead of touching a
        // destroyed activity.
        if (loadTask!=null) loadTask.requestStop();
        loadTask = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
            // Home and the cancel icon both leave with RESULT_CANCELED and discard the edits.
            case 0:
                setResult(RESULT_CANCELED);
                finish();
                return true; //consumimos el evento.

            case 1:
                // Unsaved edits need a confirmation, and saving only starts from its OK button.
                if (modified) {
                    new android.support.v7.app.AlertDialog.Builder(this,Aplicacion.instance.settings.dialogTheme)
                            .setMessage(R.string.save_exit )

                            .setPositiveButton(R.string.ok, (final DialogInterface dialog, final int which) -> {
                                saveInBackground();

                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    // With nothing changed nothing is written, and the caller is told the result
                    // was cancelled.
                    setResult(RESULT_CANCELED);
                    finish();

                }


                return true;


            case 3:
                openMapSelector();
                return true;

            case 4:
                ConfirmDialog.newInstance(getString(R.string.editor_info, getString(R.string.select_mode)), false).requestWithFlag(getSupportFragmentManager().beginTransaction(), "info", true);
                return true;
        }

        return false;
    }

    public final void clearSelection() {
        // Erases the drawn path as well as both selections.
        routeLayer.clearTrack();
        selection.clearSelectedPoint();
        selection.clearSelectedWaypoint();
        mapView.invalidate();
    }

    public final void splitAtSelection() {
        final RouteEditorOverlay.PointRef sel = selection.getSelectedPoint();
        if (sel == null){
           showToastResIdAsync(R.string.tap_point);
           return;
        }
        // The segment and index are read before the dialog opens, and the OK handler uses them.
        final Track.Segment seg = track.getSegments().get(sel.segmentIndex);
        final int npts = seg.size();
        final int pointIndex = sel.pointIndex;
        // A split at the first or last point would leave one piece with a single point: with npts
        // 5, indexes 0 and 4 are refused.
        if (pointIndex ==0 || pointIndex >= npts-1){
            showToastResIdAsync(R.string.err_new_seg);
            return;
        }

        new android.support.v7.app.AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                .setMessage(R.string.ask_split)
                .setPositiveButton(R.string.ok, (final DialogInterface dialog, final int which) -> {
                    modified = true;
                    Track.Segment newSeg = track.ensureOpenSegment();
                    // The copy is taken before either segment is rewritten, and the selected point
                    // ends up in both. With npts 5 and pointIndex 2, newSeg gets points 2 to 4 and
                    // seg keeps 0 to 2.
                    ArrayList<TrackPoint2> oldPoints = seg.copyPoints();
                    newSeg.replacePoints(new ArrayList<>(oldPoints.subList(sel.pointIndex,npts)));
                    seg.replacePoints(new ArrayList<>(oldPoints.subList(0,sel.pointIndex+1)));
                    showToastResIdAsync(R.string.done);
                    // The overlay is re-projected so both pieces are drawn.
                    selection.onTileLoaded(mapController.getCurrentMap(), mapController.getLevelIndex());
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    public final void deleteSelection() {

        // Element 0 tells whether any track points are targeted and element 1 whether any
        // waypoints are; both can be set by a selection or by the drawn area.
        final boolean [] opts = findSelectionTargets();
        final boolean delPoint = opts[0];
        // When both kinds are targeted, a three-way dialog picks points, waypoints or both.
        if (delPoint && opts[1]){
            new android.support.v7.app.AlertDialog.Builder(this,Aplicacion.instance.settings.dialogTheme)
                    .setMessage(R.string.delete_all)
                    .setPositiveButton(R.string.only_points, (final DialogInterface dialog, final int which) -> {
                        deleteSelected(true,false);
                    })
                    .setNegativeButton(R.string.only_wpt, (final DialogInterface dialog, final int which) -> {
                        deleteSelected(false,true);
                    } )
                    .setNeutralButton(R.string.only_both, (final DialogInterface dialog, final int which) -> {
                        deleteSelected(true,true);
                    })
                    .create()
                    .show();

        } else {
            deleteSelected(opts[0], opts[1]);
        }

    }

    public final boolean [] findSelectionTargets(){
        boolean [] ret = {false, false};
        // A direct selection counts first; the drawn area is only searched for a kind not yet
        // found.
        ret[0] = selection.getSelectedPoint() != null;
        ret[1] = selection.getSelectedWaypoint()!= null;

        final Track selectedTrack = routeLayer.getTrack();
        final TrackPoint2 selectedFirstPoint = selectedTrack.firstTrackPoint();
        // Scanning needs a drawn path with at least one point, and it stops at the first track
        // point inside the area.
        if (selectedFirstPoint != null  && ret[0] == false) {
            for (Track.Segment seg: track.getSegments()) {
                Iterator<TrackPoint2> iter = seg.pointIterator();
                while (iter.hasNext()) {
                    TrackPoint2 p = iter.next();
                    if (selectedTrack.containsPoint(p.longitude, p.latitude)) {
                        ret[0] = true;
                        break;
                    }
                }

                // The break only leaves the while loop, so unlockRead is still reached for each
                // segment that was iterated.
                seg.unlockRead();
                if (ret[0] == true) break;
            }
        }

        if (selectedFirstPoint != null && ret[1] == false) {
            for (Waypoint3 wpt : track.getWaypoints()) {
                if (selectedTrack.containsPoint(wpt.longitude, wpt.latitude)) {
                    ret[1] = true;
                    break;
                }
            }
        }
        return ret;
    }

    public final void deleteSelected(boolean deletePoints, boolean deleteWaypoints) {
        final Track selectedTrack = routeLayer.getTrack();
        boolean needRedraw = false;
        if (deletePoints) {
            final RouteEditorOverlay.PointRef sel = selection.getSelectedPoint();
            if (track != null && sel != null) {
                // The single selected point is removed by its index.
                track.getSegments().get(sel.segmentIndex).removePoint(sel.pointIndex);

                needRedraw = true;
                modified = true;
            }
        }

        if (deleteWaypoints) {
            final Waypoint3 wpt = selection.getSelectedWaypoint();
            if (wpt != null){
                // Waypoints are removed from a cloned list that is then set on the track, which
                // matches by equals.
                ArrayList<Waypoint3> newWaypoints = (ArrayList<Waypoint3>)track.getWaypoints().clone();
                newWaypoints.remove(wpt);
                track.setWaypoints(newWaypoints);
                needRedraw = true;
                modified = true;
            }
        }

        // When a path has been drawn and both tracks have points, the area deletion also runs, on
        // the executor, and deletePoints refreshes the overlays when it finishes.
        if (track != null  && selectedTrack != null && track.firstTrackPoint() != null && selectedTrack.firstTrackPoint() != null) {

            showProgressDialog(getString(R.string.proceso_largo), null, false);
            Runnable r = () -> deletePoints(deletePoints, selectedTrack, deleteWaypoints);
            app.getExecutor().execute(r);
        } else {
            // Without an area pass, the path is cleared and the route is set again so the overlay
            // drops the removed items.
            if (needRedraw) {
                routeLayer.clearTrack();
                selection.setRoute(track);
            }
        }


    }

    /**
     * Runs on the app executor. Points inside the drawn area are removed through the segment's own
     * iterator, and segments left empty are removed from the track.
     */
    private void deletePoints(boolean deletePoints, Track selectedTrack, boolean deleteWaypoints) {
        if (deletePoints) {
            for (final Iterator<Track.Segment> segIter = track.getSegments().iterator();segIter.hasNext();) {
                Track.Segment seg = segIter.next();
                final Iterator<TrackPoint2> iter = seg.pointIterator();
                while (iter.hasNext()) {
                    final TrackPoint2 p = iter.next();
                    if (selectedTrack.containsPoint(p.longitude, p.latitude)) {
                        modified = true;
                        iter.remove();
                    }
                }
                // The unlock follows the point iteration and comes before the emptiness check on
                // the same segment.
                seg.unlockRead();

                if (seg.firstPoint() == null) {
                    modified = true;
                    segIter.remove();
                }
            }
        }

        if (deleteWaypoints) {
            // Unlike deleteSelected, this removes waypoints from the track's list in place.
            Iterator<Waypoint3> iter = track.getWaypoints().iterator();
            while (iter.hasNext()) {
                final Waypoint3 wpt = iter.next();
                if (selectedTrack.containsPoint(wpt.longitude, wpt.latitude)) {
                    modified = true;
                    iter.remove();
                }
            }
        }
        // Overlay work is posted to the UI thread: the dialog closes and the route is set again
        // from the edited track.
        runOnUiThread(() -> {
            dismissDialogSafely();
            routeLayer.clearTrack();
            selection.setRoute(track);
        });

    }

    public final void editSelection() {
        final RouteEditorOverlay.PointRef sel = selection.getSelectedPoint();
        if (sel == null){
            final Waypoint3 wpt = selection.getSelectedWaypoint();
            if (wpt == null) {
                showToastResIdAsync(R.string.nothing_to_edit);
            } else {
                // A waypoint is edited in ActivityWptCreation with "notsave", and the answer comes
                // back under request code 99.
                Intent clientIntent = new Intent(this, ActivityWptCreation.class);
                clientIntent.putExtra("notsave", true);
                // The waypoint goes through the application object rather than the intent, and
                // onActivityResult reads the answer the same way under "wpt_mod".
                app.putExtra("wpt_to_edit",wpt);
                startActivityForResult(clientIntent, 99);
            }
        } else {
            GeoPoint p = track.getSegments().get(sel.segmentIndex).pointAt(sel.pointIndex);
            // A selected point opens a coordinate dialog, and its answer arrives in
            // onCoordinatesPicked.
            GotoPointDialog.newInstance(p.longitude, p.latitude,
                    p.elevation, true).requestWithFlag(getSupportFragmentManager().beginTransaction(),"",true);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                     Intent resultado){

        // Only an OK answer to request 99 with a track loaded is handled here; anything else goes
        // to the superclass.
        if (track == null || requestCode != 99 || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, resultado);
            return;
        }

        Waypoint3 oldWpt = selection.getSelectedWaypoint();
        Object val = app.removeExtra("wpt_mod");
        if (val instanceof Waypoint3 && oldWpt != null){
            ArrayList<Waypoint3> newWpt = (ArrayList<Waypoint3>)track.getWaypoints().clone();
            // The edited waypoint replaces the old one at the same index: [A,B,C] with B edited
            // gives [A,B',C]. If the old one is not found, idx is -1 and the new one is put first.
            int idx = newWpt.indexOf(oldWpt);
            newWpt.remove(oldWpt);
            newWpt.add(idx >= 0 ? idx : 0, (Waypoint3) val);
            this.track.setWaypoints(newWpt);

            selection.onTileLoaded(mapController.getCurrentMap(),mapController.getLevelIndex());
            modified = true;
        }


    }

    public final void saveInBackground() {
        // The progress dialog stays open until returnTrack closes it on the UI thread.
        showProgressDialog(getString(R.string.proceso_largo), null, false);
        Runnable r = () -> saveTrack();
        app.getExecutor().execute(r);

    }

    private void saveTrack() {
        // Stats are recomputed before the synchronous save, which deletes the stored track and saves
        // the edited one under a new id, so removed segments and waypoints stay removed and edited
        // waypoints keep their edits. This runs on the executor and finishes on the UI thread.
        track.recomputeStats(true,false);
        TrackDatabase.getInstance().deleteTrack(track, true);
        TrackDatabase.getInstance().saveTrack(track);
        // The result is built on the UI thread after the database work has ended.
        runOnUiThread(()->returnTrack());
    }

    private void returnTrack() {
        dismissDialogSafely();

        Intent returnIntent = new Intent();
        // dbId is read after saveTrack, so the caller receives the id under which the edited track
        // was stored.
        returnIntent.putExtra("tk_id", track.dbId);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public final void updateScaleBar(){
        MapLayer currentLayer = mapController.currentLevel();
        double screenMeters;
        Location loc;
        if (currentLayer != null) {
            double zoom = mapView.getImageZoom();
            loc = mapController.getLocation();
            // Meters per pixel at the map's current location; the scale is only right near that
            // latitude.
            double metersP = currentLayer.getMetersPerPixel(loc.getLatitude(), loc.getLongitude());
            // screenMeters is first the ground length of 100 density units, then it is turned into
            // the display unit and divided by the image zoom.
            screenMeters = 100 * metersP * app.settings.screenDensity;
            screenMeters = screenMeters * app.settings.distanceFactor / zoom;

            String unit = app.settings.distanceUnitLabel;
            boolean isKm = false;
            // Lengths under one unit are shown in a smaller unit. With factor 0.001, metersP 2,
            // density 2 and zoom 1 the value is 0.4, which becomes 400 m.
            if (screenMeters < 1.0D) {
                if (app.settings.distanceFactor == 0.001d) {//es disntancia normal
                    screenMeters *= 1000;
                    isKm = false;
                    unit = " m";
                } else if (app.settings.distanceFactor == 0.000621371192d) { //es millas
                    // Dividing the miles value by the factor gives meters, and multiplying by
                    // 3.2808399 gives feet: 0.1 mile gives about 528 ft.
                    screenMeters *= 3.2808399;
                    screenMeters /= app.settings.distanceFactor;
                    unit = " ft";
                    isKm = false;
                } else {
                    // Other units are scaled by 1000 and then shown divided by 1000 with three
                    // decimals.
                    screenMeters *= 1000;
                    isKm = true;
                }
            }
            int useM = niceScaleStep(screenMeters);
            View scaleView = findViewById(R.id.scaleView);

            ViewGroup.LayoutParams lp = scaleView.getLayoutParams();
            double finalM = 100 * useM * app.settings.screenDensity;
            // The bar is 100 density units times useM over screenMeters: 400 m rounded to 400
            // keeps 200 px at density 2, and 347 rounded to 300 gives about 172 px.
            lp.width = (int) (finalM / screenMeters);
            TextView scaleText = findViewById(R.id.TextViewScale);
            TextView websiteText = findViewById(R.id.map_website);
            if (isKm) {
                scaleText.setText(String.format(Locale.getDefault(), "%.3f%s", useM / 1000d, unit));
            } else {
                scaleText.setText(String.format(Locale.getDefault(), "%d%s", useM, unit));
            }

            MapSource currentMap = mapController.getCurrentMap();
            // Only map sources with an attribution show one, as HTML with clickable links; any
            // other map clears the text.
            if (currentMap instanceof MapParams && ((MapParams) currentMap).getAttribution() != null) {
                MapParams mapParams = (MapParams) currentMap;
                websiteText.setText(Html.fromHtml(mapParams.getAttribution()));
                websiteText.setMovementMethod(LinkMovementHelper.getInstance());
            } else {
                websiteText.setText("");
            }

        }
    }

    // rounds the scale length to its leading digit, rounding half up
    public final int niceScaleStep(double p){
        int ret;
        // nd is the power of ten of p's integer digit count less one: log10 of 347 is about 2.54,
        // truncated to 2.
        int nd =  (int)Math.pow(10,(int)Math.log10(p));
        ret = ( ((int)(p / nd)) * nd);
        double f = 0.5;
        // With 347, nd is 100 and ret is 300. The remainder 47 is under 50, so 300 is returned,
        // while 372 returns 400. When nd is 1 the threshold is 0.5, so 3.0 and 3.2 give 3 while
        // 3.5 gives 4.
        if (p - ret < nd * f) return ret;
        else return ret + nd;
    }
}
