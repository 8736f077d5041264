/*
 * Shows the details of one Strava activity on a map screen. initMapController reads the "id" extra
 * and the stored token, attaches a track overlay and calls loadActivity. loadActivity fetches the
 * activity on the app executor and passes it to fillFields on the UI thread. fillFields writes the
 * name, dates, elevations, times, distance and speeds, converted to the user's units from
 * app.settings. The no-track message can come from fillFields or from loadMapLayers, whichever
 * runs once both the map and the activity are ready. noTrackShown stops loadMapLayers from
 * repeating it.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityAbstractMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.sweetzpot.stravazpot.Token;
import unnamed.AccessTokenStore;
import com.sweetzpot.stravazpot.ActivityAPI;
import com.sweetzpot.stravazpot.StravaConfig;
import unnamed.BackgroundTask;
import unnamed.MapSource;
import com.sweetzpot.stravazpot.Activity;
import unnamed.TrackPathOverlay;

public class ActivityStravaActivityDetall extends ActivityAbstractMap {

    /**
     * Stays null until loadActivity succeeds. It is written on the background task and read on the
     * UI thread.
     */
    public Activity track;
    /**
     * Set once the no-track message has been shown, so loadMapLayers does not show it again.
     */
    public boolean noTrackShown = false;
    public Token stravaClient;
    public final TrackPathOverlay overlay = new TrackPathOverlay();

    @Override
    public int getLayoutId() {
        return R.layout.main_rutadetall_strava;
    }

    @Override
    public void initMapController() {
        // Disables touch input on the map, so the map only displays the activity.
        touchEnabled=false;
        setActionBarHome();
        // A missing extra gives 0. A non-positive id or a missing token closes the screen before
        // anything is loaded.
        long id = getIntent().getLongExtra("id", 0);
        if(id>0){
            stravaClient=AccessTokenStore.getAccessToken(this);
            if(stravaClient!=null){
                mapController.addOverlay(overlay);
                overlay.setPintate(true);
                loadActivity(id);
        } else {finish();}} else {finish();}
    }

    @Override
    public MapSource getCurrentMap(){
        // When no offline map can be resolved, the screen is finished, but null is still returned
        // to the caller.
        MapSource mapSource = mapController.resolveOfflineMap();
        if(mapSource == null) finish();
        return mapSource;
    }

    @Override
    public void loadMapLayers(){
        // The message is shown only once the view has a measured width, the activity has loaded
        // and a map exists. This covers the case where the map becomes ready after fillFields has
        // already run.
        if (!noTrackShown && mapWidth > 0 && track != null && mapController.hasMap()){
            showNoTrackError();
        }
    }

    public final void showNoTrackError(){
        track.getMap();
        showToastResIdAsync(R.string.err_no_track_strava);
        noTrackShown = true;
    }

    public final void fillFields(final Activity t){
        // Locale.US keeps the formatted digits ASCII whatever the device locale is. The pattern
        // yields year-month-day.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
        TextView tv_name = (TextView) findViewById(R.id.tv_name);
        TextView tv_date = (TextView) findViewById(R.id.tv_date);
        TextView tv_tipo = (TextView) findViewById(R.id.tv_tipo);
        TextView tv_desnivel_up = (TextView) findViewById(R.id.tv_desnivel_up);
        TextView tv_maxalt = (TextView) findViewById(R.id.tv_maxalt);
        TextView tv_minalt = (TextView) findViewById(R.id.tv_minalt);
        TextView tv_dur = (TextView) findViewById(R.id.tv_dur);
        TextView tv_moving_time = (TextView) findViewById(R.id.tv_moving_time);
        TextView tv_dist = (TextView) findViewById(R.id.tv_dist);
        TextView tv_avgspeed = (TextView) findViewById(R.id.tv_avg_speed);
        TextView tv_maxspeed = (TextView) findViewById(R.id.tv_max_speed);
        TextView tv_avghr = (TextView) findViewById(R.id.tv_avg_hr);
        TextView tv_cal = (TextView) findViewById(R.id.tv_cal);

        ImageView im_mapa = (ImageView) findViewById(R.id.im_mapa);

        // Each optional value is set only when present; otherwise the label keeps its layout text.
        // Elevations and distance are in meters and are multiplied by the matching settings factor
        // before the unit label is appended.
        if (t.getName() != null) tv_name.setText(t.getName());
        if (t.getDescription() != null) tv_desc.setText(t.getDescription());
        if (t.getStartDate() != null) tv_date.setText(formatter.format(t.getStartDate()));
        if (t.getType()!=null) tv_tipo.setText(t.getType().toString());
        if (t.getTotalElevationGain() != null) tv_desnivel_up.setText(String.format("%.2f %s", t.getTotalElevationGain().getMeters() * app.settings.altitudeFactor, app.settings.altitudeUnitLabel));
        if (t.getHighestElevation() != null) tv_maxalt.setText(String.format("%.2f %s", t.getHighestElevation().getMeters() * app.settings.altitudeFactor, app.settings.altitudeUnitLabel));
        if (t.getLowestElevation() != null) tv_minalt.setText(String.format("%.2f %s", t.getLowestElevation().getMeters() * app.settings.altitudeFactor, app.settings.altitudeUnitLabel));
        if (t.getElapsedTime() != null){
            // Leftover seconds are dropped. For example, 5000 s gives h=1 and m=(5000-3600)/60=23,
            // shown as "01:23 h:m".
            long dur = t.getElapsedTime().getSeconds();
            long h=dur/3600;
            long m=(dur-h*3600)/60;
            tv_dur.setText(String.format("%02d:%02d h:m", h, m));
        }
        if (t.getMovingTime() != null){
            long dur = t.getMovingTime().getSeconds();
            long h=dur/3600;
            long m=(dur-h*3600)/60;
            tv_moving_time.setText(String.format("%02d:%02d h:m", h, m));
        }
        if (t.getDistance() != null) tv_dist.setText(String.format("%.2f %s", t.getDistance().getMeters() * app.settings.distanceFactor, app.settings.distanceUnitLabel));
        // Speeds come in meters per second and are passed through the settings speed converter
        // before formatting.
        if (t.getMaxSpeed() != null) tv_maxspeed.setText(String.format("%.2f %s", app.settings.speedConverter.convert(t.getMaxSpeed().getMetersPerSecond()), app.settings.speedUnitLabel));
        if (t.getAverageSpeed() != null) tv_avgspeed.setText(String.format("%.2f %s", app.settings.speedConverter.convert(t.getAverageSpeed().getMetersPerSecond()), app.settings.speedUnitLabel));
        // Heart rate and calories are written without a null check and truncated by the int cast,
        // so 142.7 is shown as "142 bpm".
        tv_avghr.setText(String.format("%d bpm", (int)t.getAverageHeartRate()));
        tv_cal.setText(String.format("%d kcal", (int)t.getCalories()));

        t.getMap();
        // If the map is already laid out, the message is shown here; otherwise loadMapLayers shows
        // it later.
        if(mapWidth > 0 && mapController.hasMap()) showNoTrackError();
    }

    /**
     * Runs the fetch on the app executor. Any exception leaves track null, and that null leads to
     * the error toast and finish.
     */
    public final void loadActivity(final long id){
        final BackgroundTask task= new BackgroundTask(){
            public void run(){
                ActivityAPI api = new ActivityAPI(StravaConfig.withToken(stravaClient).build());
                try {
                    track = api.getActivity(id).execute();
                } catch (Exception e){
                }
                // Once the task is cancelled (the progress dialog's cancel listener calls
                // task.cancel), the result is discarded and no UI work is posted.
                if(cancelled) return;
                runOnUiThread(()->{
                    dismissDialogSafely();
                    // The isFinishing guard skips the UI updates when the screen is already
                    // closing.
                    if(!isFinishing()){
                        if(track == null){
                            showToastResIdAsync(R.string.err_strava);
                            finish();
                        } else {
                            fillFields(track);
                        }
                    }
                });

            }};
        // The dialog is shown before the task is queued, so the later dismissDialogSafely has
        // something to close. Cancelling the dialog cancels the task.
        showProgressDialog(getString(R.string.conectando_), (dialog)->{task.cancel();}, false);
        app.getExecutor().execute(task);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returns true without inflating any items, so the menu is shown empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem items){
        // The home button closes the screen. The method returns false for every item.
        switch(items.getItemId()){
            case android.R.id.home:
                finish();
        }
        return false;
    }
}
