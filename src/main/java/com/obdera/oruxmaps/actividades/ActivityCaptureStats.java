/*
 * Shows a shareable summary of one track: its statistics, the owner's nickname and photo, and a
 * map fitted to the track, which can be captured as a screenshot. The track is chosen by intent
 * extras (the logger's current session, the followed route or a stored track id) and is loaded on
 * a background thread behind a progress dialog. The loaded track is then handed to the UI thread,
 * which fills the text views and fits the map. Map fitting runs from either showStats or
 * loadMapLayers once the map has a size; routeFitted stops loadMapLayers from repeating it.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import unnamed.BitmapUtils;
import unnamed.BuildFlags;
import unnamed.MapLayer;
import unnamed.LinkMovementHelper;
import unnamed.TrackLogger;
import unnamed.MapSource;
import unnamed.MultitrackUser;
import unnamed.OnlineMapSource;
import unnamed.Projection2;
import unnamed.RouteTracker;
import unnamed.ScreenCapture;
import unnamed.Packet;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.TrackPathOverlay;
import unnamed.TrackPoint2;
import unnamed.TrackDatabase;
import unnamed.TimeFormat;

public class ActivityCaptureStats extends ActivityAbstractMap {
    /**
     * Set on the UI thread once loading succeeds and cleared in onDestroy; null until then, so map
     * code must check it before use.
     */
    public Track track;
    /**
     * Background loader; the worker clears it itself when it ends, and cancel and destroy also
     * clear it.
     */
    public StoppableThread loadTask;
    /**
     * Draws the track on the map; it gets the track only inside fitMapToTrack.
     */
    public final TrackPathOverlay mapOverlay = new TrackPathOverlay();
    /**
     * Set at the start of fitMapToTrack so loadMapLayers does not fit the map again.
     */
    public boolean routeFitted;

    @Override
    public int getLayoutId() {
        return R.layout.informe_track_ruta_capture;
    }

    @Override
    public void initMapController() {
        final Intent intent = getIntent();
        final boolean mainTrack = intent.getBooleanExtra("mainTrack", false);
        final boolean mainRoute = intent.getBooleanExtra("mainRoute", false);
        final long trackId = intent.getLongExtra("track", -1);

        // Touch is turned off, so the map stays at the fitted view the screenshot shows.
        touchEnabled = false;

        setActionBarHome();

        if (BuildFlags.whiteLabel || BuildFlags.partnerBuild || BuildFlags.whiteLabel) {
            findViewById(R.id.logo).setVisibility(View.INVISIBLE);
        }

        mapController.addOverlay(mapOverlay);
        mapOverlay.setPintate(true);

        final ImageView foto = findViewById(R.id.Foto);
        final TextView nick = findViewById(R.id.nick);

        // The photo is decoded at 82 px times screen density per side, and is hidden when there is
        // no path or the file no longer exists.
        final MultitrackUser multiTrackUser = app.getProfile();
        nick.setText(multiTrackUser.nick);
        if (multiTrackUser.url != null) {
            if (new File(multiTrackUser.url).exists()) {
                foto.setImageBitmap(BitmapUtils.decodeScaled(multiTrackUser.url, 82 * app.settings.screenDensity, 82 * app.settings.screenDensity));
            } else {
                foto.setVisibility(View.GONE);
            }
        } else {
            foto.setVisibility(View.GONE);
        }


        // Must run last, after the overlay is attached, because the loaded track goes to
        // mapOverlay in fitMapToTrack.
        loadStatsInBackground(mainTrack, mainRoute, trackId);
    }

    @Override
    public MapSource getCurrentMap() {
        // If no offline map can be resolved the activity finishes, but null is still returned, so
        // callers must handle it.
        final MapSource currentMap = mapController.resolveOfflineMap();
        if (currentMap == null) {
            finish();
        }
        return currentMap;
    }

    @Override
    public void loadMapLayers() {
        // Fits only once, and only when the map view has a size, the track has loaded and a map is
        // present; until all four hold, the work is left to a later call or to showStats.
        if (!routeFitted && mapWidth > 0 && track != null && mapController.hasMap()) {
            fitMapToTrack();
        }
    }

    /**
     * Chooses the zoom layer at which the track's bounding box fits in 92% of the visible map,
     * then centres on the box. The track is attached to the overlay and the scale bar is refreshed
     * even when the box has no latitude extent.
     */
    public final void fitMapToTrack() {
        routeFitted = true;
        // A box whose bounds[1] is not above bounds[0] skips zoom fitting, which covers single
        // points and empty bounds.
        if (track.bounds[1] > track.bounds[0] && mapWidth > 0) {
            final float zoom = mapController.getZoom();
            // The available space is divided by the current image zoom, so the pixel spans of each
            // layer are compared in unzoomed map pixels.
            final int w = (int) (mapWidth * .92f / zoom);
            final int h = (int) (mapHeight * .92f / zoom);

            final double lat = (track.bounds[0] + track.bounds[1]) / 2d;
            final double lon = (track.bounds[2] + track.bounds[3]) / 2d;

            final MapSource ms = mapController.getCurrentMap();

            final int[] p1 = {0, 0};
            final int[] p2 = {0, 0};
            final int[] p3 = {0, 0};
            int layer = 0;
            // highest layer on which the track's bounding box still fits on screen
            for (int i = 0; i < ms.layers.length; i++) {
                final Projection2 prj = ms.layers[i].getProjection();

                // p1 and p2 differ only in the second coordinate, giving the width; p1 and p3
                // differ only in the first, giving the height.
                prj.metersToPixels(track.bounds[1], track.bounds[2], p1);
                prj.metersToPixels(track.bounds[1], track.bounds[3], p2);
                prj.metersToPixels(track.bounds[0], track.bounds[2], p3);
                // The loop stops at the first layer that does not fit, so the layer used is the
                // last one in an unbroken run from index 0; if even layer 0 does not fit, layer 0
                // is used.
                if (Math.abs(p1[0] - p2[0]) < w && Math.abs(p1[1] - p3[1]) < h) {
                    layer = i;
                } else {
                    break;
                }
            }

            final Location locArea = new Location("");
            locArea.setLatitude(lat);
            locArea.setLongitude(lon);
            mapController.switchMap(ms, layer, 1f, true, true, locArea);
            mapController.centerOn(lat, lon);

        }
        // The overlay must get the new level's tile through onTileLoaded, or it would draw against
        // the old projection.
        mapOverlay.setTrack(track);
        mapOverlay.onTileLoaded(mapController.getCurrentMap(), mapController.getLevelIndex());
        updateScaleBar();
        mapController.refreshView();
    }

    public final void loadStatsInBackground(final boolean mainTrack, final boolean mainRoute, final long trackId) {
        // Cancelling the dialog calls onLoadCancelled, which stops the worker and closes the
        // activity.
        showProgressDialog(getString(R.string.proceso_largo), this::onLoadCancelled, false);

        loadTask = new StoppableThread() {
            @Override
            public void run() {
                final TrackLogger logger = TrackLogger.getInstance();
                final Track track;
                // mainTrack takes priority over mainRoute; the database id is used only when
                // neither flag is set.
                if (mainTrack) {
                    track = logger.getTrackSessionInstance();
                } else if (mainRoute) {
                    track = RouteTracker.getInstance().getCurrentRoute();
                } else {
                    track = TrackDatabase.getInstance().loadTrack(trackId, true, true, true, false);
                }
                if (track != null) {
                    // Bounds are computed here, off the UI thread, because fitMapToTrack reads
                    // track.bounds.
                    track.updateBounds(true);
                }
                // If the user cancelled during the load, nothing is posted and the activity is
                // already finishing.
                if (!stopRequested) {
                    runOnUiThread(() -> onTrackLoaded(track));
                }
                loadTask = null;
            }

            private void onTrackLoaded(final Track final_track) {
                dismissDialogSafely();
                // Checked again on the UI thread, because a cancel or destroy can happen between
                // posting and running.
                if (stopRequested || isFinishing()) {
                    return;
                }
                track = final_track;
                // A missing track and a track with no points are treated alike: the screen closes
                // and a "no stats" toast is shown.
                if (track == null || track.countPoints() == 0) {
                    finish();
                    showToastResIdAsync(R.string.no_stats);
                } else {
                    try {
                        showStats();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            finish();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        };
        loadTask.start();
    }

    private void onLoadCancelled(final DialogInterface dialogInterface) {
        if (loadTask != null) {
            loadTask.requestStop();
        }
        finish();
        loadTask = null;
    }

    /**
     * Rounds to one significant digit, rounding up from half a step. Example: 347 gives magnitude
     * 100, nice 300, tolerance 50, diff 47, so 300; 380 gives diff 80, so 400. For 0.5, log10 is
     * truncated to 0, magnitude 1, nice 0, tolerance 0, so the result is 1.
     */
    public final int roundToNiceScale(final double scaleMts) {
        final int magnitude = (int) Math.pow(10, (int) Math.log10(scaleMts));
        final int nice = (int) (scaleMts / magnitude) * magnitude;
        final int tolerance = magnitude / 2;
        final double diff = scaleMts - nice;
        if (diff < tolerance) {
            return nice;
        } else {
            return nice + magnitude;
        }
    }

    /**
     * Works out how far 100 density-scaled pixels reach on the ground at the map centre, in
     * display units, rounds that to a nice value, and sizes the bar to match. It also shows the
     * online map's attribution, or clears it.
     */
    public final void updateScaleBar() {
        final MapLayer coordinate = mapController.currentLevel();
        final float zoomimg = mapView.getImageZoom();
        if (coordinate != null) {
            final Location locCenter = mapController.getLocation();
            final double distanceInPixels = coordinate.getMetersPerPixel(locCenter.getLatitude(), locCenter.getLongitude()) * app.settings.screenDensity;
            // Metres per screen pixel times 100, converted by distanceFactor and divided by the
            // image zoom, since zooming the image shrinks the ground each pixel covers.
            double metrosReales = distanceInPixels * 100 * app.settings.distanceFactor / zoomimg;
            String measure = app.settings.distanceUnitLabel;
            boolean doAdjustScaleSize = false;
            // Under one display unit, the value is moved to a smaller unit so the rounding still
            // has whole digits to work with.
            if (metrosReales < 1) {
                if (app.settings.distanceFactor == 0.001) {
                    // Mts
                    metrosReales *= 1000;
                    measure = " m";
                } else if (app.settings.distanceFactor == 0.000621371192) {
                    // Feet
                    metrosReales *= 3.2808399;
                    metrosReales /= app.settings.distanceFactor;
                    measure = " ft";
                } else {
                    // Other units: shown with three decimals
                    metrosReales *= 1000;
                    doAdjustScaleSize = true;
                }
            }
            final int scale = roundToNiceScale(metrosReales);
            final ViewGroup.LayoutParams params = findViewById(R.id.scaleView).getLayoutParams();
            // The bar is scaled from 100 dp to the rounded value. Example: 347 rounds to 300,
            // giving a width of 300 × 100 × density / 347, about 86.5 dp.
            params.width = (int) (scale * 100 * app.settings.screenDensity / metrosReales);
            final TextView scaleText = findViewById(R.id.TextViewScale);
            final TextView copyright = findViewById(R.id.map_website);
            if (doAdjustScaleSize) {
                // The value was multiplied by 1000 above, so it is divided back and shown with
                // three decimals in the original unit.
                scaleText.setText(String.format(Locale.getDefault(), "%.3f%s", scale / 1000d, measure));
            } else {
                scaleText.setText(String.format(Locale.getDefault(), "%d%s", scale, measure));
            }
            MapSource map = mapController.getCurrentMap();
            // Attribution text is HTML, so it is parsed and its links are made clickable.
            if (map != null && map instanceof OnlineMapSource && ((OnlineMapSource) map).getAttribution() != null) {
                copyright.setText(Html.fromHtml(((OnlineMapSource) map).getAttribution()));
                copyright.setMovementMethod(LinkMovementHelper.getInstance());
            } else {
                copyright.setText("");
            }
        }
    }

    /**
     * Fills every statistic view from the track's totals, converted with the user's unit factors
     * and formatters, and then fits the map if the view already has a size.
     */
    public final void showStats() {
        TextView tv;
        Packet statsHolder;

        tv = (TextView) this.findViewById(R.id.Tv_nombre);
        TextView tv_hora_ini = (TextView) this.findViewById(R.id.Tv_hora_ini);
        TextView tv_hora_fin = (TextView) this.findViewById(R.id.Tv_hora_fin);
        TextView tv_dist = (TextView) this.findViewById(R.id.Tv_dist);
        TextView tv_avgspeed = (TextView) this.findViewById(R.id.Tv_avgspeed);
        TextView tv_maxspeed = (TextView) this.findViewById(R.id.Tv_maxspeed);
        TextView tv_avgpace = (TextView) this.findViewById(R.id.Tv_avgpace);
        TextView tv_maxpace = (TextView) this.findViewById(R.id.Tv_maxpace);
        TextView tv_maxalt = (TextView) this.findViewById(R.id.Tv_maxalt);
        TextView tv_minalt = (TextView) this.findViewById(R.id.Tv_minalt);
        TextView tv_speedup = (TextView) this.findViewById(R.id.Tv_speedup);
        TextView tv_speeddown = (TextView) this.findViewById(R.id.Tv_speeddown);
        TextView tv_altup = (TextView) this.findViewById(R.id.Tv_upalt);
        TextView tv_altdown = (TextView) this.findViewById(R.id.Tv_downalt);
        TextView tv_timeup = (TextView) this.findViewById(R.id.Tv_timeup);
        TextView tv_timedown = (TextView) this.findViewById(R.id.Tv_timedown);

        TextView tv_avgspeedMov = (TextView) this.findViewById(R.id.Tv_avgspeedMov);
        TextView tv_timeMov = (TextView) this.findViewById(R.id.Tv_timeMov);
        TextView tvMinHrm = this.findViewById(R.id.Tv_min_hrm);
        TextView tvMaxHrm = this.findViewById(R.id.Tv_max_hrm);
        TextView tvMedHrm = this.findViewById(R.id.Tv_med_hrm);
        TextView tv_calories = this.findViewById(R.id.Tv_calories);


        String name = track.name;
        if (name != null) tv.setText(name);
        TrackPoint2 tpIni = track.firstTrackPoint();
        if (tpIni != null) tv_hora_ini.setText(TimeFormat.formatDate(new Date(tpIni.time)));
        TrackPoint2 tpEnd = track.lastPoint();
        if (tpEnd != null) tv_hora_fin.setText(TimeFormat.formatDate(new Date(tpEnd.time)));

        tv_dist.setText(String.format(Locale.getDefault(), "%.2f %s (%s)", track.totalDistance * app.settings.distanceFactor, app.settings.distanceUnitLabel, TimeFormat.formatDuration(track.totalDuration)));
        // Moving time is total minus paused time, clamped at zero in case paused time is larger.
        long timeMov = track.totalDuration - track.pausedTime;
        if (timeMov < 0) {
            timeMov = 0;
        }
        tv_timeMov.setText(TimeFormat.formatDuration(timeMov));

        tv_avgspeed.setText(String.format(Locale.getDefault(), "%s %s", app.settings.speedConverter.format(track.averageSpeed), app.settings.speedUnitLabel));
        tv_avgspeedMov.setText(String.format(Locale.getDefault(), "%s %s", app.settings.speedConverter.format(track.movingSpeed), app.settings.speedUnitLabel));

        tv_maxspeed.setText(String.format(Locale.getDefault(), "%s %s", app.settings.speedConverter.format(track.maxSpeed), app.settings.speedUnitLabel));
        tv_avgpace.setText(String.format(Locale.getDefault(), "%s %s", app.settings.paceConverter.format(track.averageSpeed), app.settings.paceUnits));

        tv_maxpace.setText(String.format(Locale.getDefault(), "%s %s", app.settings.paceConverter.format(track.maxSpeed), app.settings.paceUnits));
        // Altitude views stay blank while min and max are still at their Integer sentinels, which
        // means no altitude was recorded.
        if (track.minAltitude < Integer.MAX_VALUE)
            tv_minalt.setText(String.format(Locale.getDefault(), "%d %s", (int) (track.minAltitude * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));
        if (track.maxAltitude > Integer.MIN_VALUE)
            tv_maxalt.setText(String.format(Locale.getDefault(), "%d %s", (int) (track.maxAltitude * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));

        // Both times must be positive to avoid dividing by zero. Climb rate is gain over ascent
        // time in ms times 3600000; for example, 300 m in 1,800,000 ms is 600 m/h.
        if (track.totalDescentTime > 0 && track.totalAscentTime > 0) {
            tv_speedup.setText(String.format(Locale.getDefault(), "%.2f %s/h", track.totalElevationGain * app.settings.altitudeFactor * 3600000d / track.totalAscentTime, app.settings.altitudeUnitLabel));
            tv_speeddown.setText(String.format(Locale.getDefault(), "%.2f %s/h", track.totalElevationLoss * app.settings.altitudeFactor * 3600000d / track.totalDescentTime, app.settings.altitudeUnitLabel));
        }
        tv_altup.setText(String.format(Locale.getDefault(), "%d %s", (int) (track.totalElevationGain * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));
        tv_altdown.setText(String.format(Locale.getDefault(), "%d %s", (int) (track.totalElevationLoss * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));

        tv_timeup.setText(TimeFormat.formatDuration(track.totalAscentTime));
        tv_timedown.setText(TimeFormat.formatDuration(track.totalDescentTime));

        statsHolder = track.getObserver();
        long sportTime = track.totalDuration - track.pausedTime;
        if (sportTime < 0) sportTime = 0L;

        // Heart-rate fields are filled only when the track has heart-rate data; calories are
        // always shown, using an average heart rate of 0 when none exists.
        if (statsHolder != null && statsHolder.heartRate.hasData()) {
            final Packet.Stats stats = statsHolder.heartRate;
            tvMinHrm.setText(String.valueOf((int) stats.min));
            tvMaxHrm.setText(String.valueOf((int) stats.max));
            tvMedHrm.setText(String.valueOf((int) stats.avg));
            tv_calories.setText(String.valueOf((int) app.settings.fitnessModel.calories(sportTime, stats.avg, track.scale)));
        } else {
            tvMinHrm.setText("");
            tvMaxHrm.setText("");
            tvMedHrm.setText("");
            tv_calories.setText(String.valueOf((int) app.settings.fitnessModel.calories(sportTime, 0f, track.scale)));
        }

        // Covers the case where the map was ready before loading finished, so loadMapLayers had
        // nothing to fit.
        if (mapWidth > 0 && mapController.hasMap()) {
            fitMapToTrack();
        }
    }


    //----------------------------
    // Menu
    //----------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (app.settings.altIcons) {
            // Both branches add the same share action with id 30022; only the icon set differs,
            // following the altIcons setting.
            menu.add(0, 30022, 0, null).setIcon(R.drawable.botones_mail_attachmentx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, 30022, 0, null).setIcon(R.drawable.botones_mail_attachment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // requestStop keeps the worker from posting results to a destroyed activity.
        track = null;
        if (loadTask != null) {
            loadTask.requestStop();
        }
        loadTask = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            case 30022:
                // Captures only the view with id capturable, so the action bar and menu are left
                // out of the image.
                ScreenCapture.takeScreenshot(findViewById(R.id.capturable), null, false);
                return true;
        }
        return false;
    }
}
