/*
 * Shows a summary of one track, a route, or one of their segments, with an optional table of
 * splits and a chart of up to two data series. onCreate builds the views and restores saved
 * choices, then loadStats reads the track on a background executor and hands it to the UI thread.
 * showStats fills the summary from that track. The split table, segment picker, chart and export
 * all read the shared track and selectedSegment fields, so they only have something to show once
 * loading has finished. The checkbox, time-axis and split-distance choices are read back from the
 * profile preferences in setupViews and written again in onPause.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.BackgroundTask;
import unnamed.DialogHelper;
import unnamed.LayoutDialogFragment;
import unnamed.Packet;
import unnamed.PreferenceProfiles;
import unnamed.RouteTracker;
import unnamed.SegmentStats;
import unnamed.StatsExporter;
import unnamed.TimeFormat;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackLogger;
import unnamed.TrackPoint2;

/**
 * Shows the statistics of a track, a route or one of their segments.
 */
public class ActivityStats extends MiSherlockFragmentActivity {
    /**
     * Assigned on the UI thread once loading finishes, and cleared in onDestroy. It stays null
     * until then, so handlers that run earlier must check it.
     */
    public Track track;
    /**
     * Segment index chosen in the segment dialog. -1 means the whole track, and the chart and the
     * export both use it.
     */
    public int selectedSegment = -1;
    /**
     * Kept so that the segment-picker item can be shown or hidden after an asynchronous load that
     * finishes once the menu already exists.
     */
    public Menu menu;
    /**
     * Tracks whether the split table is showing, so the header click alternates between building
     * it and hiding it.
     */
    public boolean partialsVisible;
    /**
     * Split length in the display unit (km, NM or mi), not in metres. It is loaded from and saved
     * to "elapsed_dist", with a default of 1.
     */
    public double elapsedDist = 1.0d;
    /**
     * Running load job. It is cancelled on destroy or when the progress dialog is cancelled, and
     * the job clears it itself when it ends.
     */
    public BackgroundTask loadTask;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When this returns true the activity is going away, so no views are built and no load
        // starts.
        if (finishIfNotStarted()) {
            return;
        }
        // mainTrack wins over mainRoute. If neither is set, the stored track with id trackId is
        // loaded (-1 when the extra is missing).
        Intent intent = getIntent();
        boolean mainTrack = intent.getBooleanExtra("mainTrack", false);
        boolean mainRoute = intent.getBooleanExtra("mainRoute", false);
        long trackId = intent.getLongExtra("track", -1L);
        // Views must exist before loading, because the load callback writes into them through
        // findViewById.
        setupViews();
        setActionBarHome();
        loadStats(mainTrack, mainRoute, trackId);
    }

    /**
     * Label and length in metres of the unit used for the split distances.
     */
    public class DistanceUnit {
        /**
         * Suffix shown after numbers. It starts with a space, for example " km".
         */
        public String label;
        /**
         * Length of one unit in metres, such as 1000 for km. showPartials overwrites it with the
         * split length in metres.
         */
        public double factor;

        public DistanceUnit() {
        }
    }

    public final void setupViews() {
        // The report layout is wrapped in a ScrollView so that the long summary and split table
        // can scroll.
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.informe_track_ruta, null);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(viewGroup);
        setContentView(scrollView);
        // Clicking this header shows or hides the split table.
        viewGroup.findViewById(R.id.Tv_16_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTogglePartials(view);
            }
        });
        Button button = (Button) findViewById(R.id.Tv_16_8);
        DistanceUnit distanceUnit = getDistanceUnit();
        button.setOnClickListener(new ClickDialog(distanceUnit, button));
        // Profile preferences hold every setting restored here, under the same keys that
        // savePreferences writes.
        SharedPreferences profilePrefs = PreferenceProfiles.getProfilePrefs(null);
        this.elapsedDist = profilePrefs.getFloat("elapsed_dist", 1.0f);
        // The button label shows the current split length. For example, 1 km gives the label text
        // followed by "(1.00  km)".
        button.setText(String.format(Locale.getDefault(), "%s (%.2f %s)", getString(R.string.elapse_dist), Double.valueOf(this.elapsedDist), distanceUnit.label));
        Button graphButton = (Button) findViewById(R.id.Bt_view2);
        CheckBox heartBox = (CheckBox) findViewById(R.id.Rb_hea);
        CheckBox altitudeBox = (CheckBox) findViewById(R.id.Rb_alt);
        CheckBox speedBox = (CheckBox) findViewById(R.id.Rb_vel);
        CheckBox slopeBox = (CheckBox) findViewById(R.id.Rb_inc);
        CheckBox cadenceBox = (CheckBox) findViewById(R.id.Rb_cad);
        CheckBox temperatureBox = (CheckBox) findViewById(R.id.Rb_temp);
        // One listener is shared by all six boxes, so checking any of them goes through
        // limitCheckedBoxes.
        CheckedChangeListener checkedChangeListener = new CheckedChangeListener(altitudeBox, speedBox, slopeBox, heartBox, cadenceBox, temperatureBox);
        altitudeBox.setOnCheckedChangeListener(checkedChangeListener);
        speedBox.setOnCheckedChangeListener(checkedChangeListener);
        slopeBox.setOnCheckedChangeListener(checkedChangeListener);
        heartBox.setOnCheckedChangeListener(checkedChangeListener);
        cadenceBox.setOnCheckedChangeListener(checkedChangeListener);
        temperatureBox.setOnCheckedChangeListener(checkedChangeListener);
        RadioButton timeRadio = (RadioButton) findViewById(R.id.Rb_time2);
        RadioButton distanceRadio = (RadioButton) findViewById(R.id.Rb_dist2);
        graphButton.setOnClickListener(new OptionsClickListener(cadenceBox, temperatureBox, heartBox, altitudeBox, speedBox, slopeBox));
        // The boxes are restored after the listener is attached, so restored states also pass
        // through the two-series limit.
        altitudeBox.setChecked(profilePrefs.getBoolean("rbalt", true));
        heartBox.setChecked(profilePrefs.getBoolean("rbhea", false));
        slopeBox.setChecked(profilePrefs.getBoolean("rbinc", false));
        speedBox.setChecked(profilePrefs.getBoolean("rbvel", false));
        cadenceBox.setChecked(profilePrefs.getBoolean("rbcad", false));
        temperatureBox.setChecked(profilePrefs.getBoolean("rbtem", false));
        // "rb_t" true means a time axis. The two radio buttons are set as opposites so that
        // exactly one is checked.
        boolean byTime = profilePrefs.getBoolean("rb_t", false);
        distanceRadio.setChecked(!byTime);
        timeRadio.setChecked(byTime);
    }

    @Override
    public void onDestroy() {
        // The track is dropped and any pending load is cancelled, so a late result finds the task
        // cancelled and does not touch the destroyed views.
        this.track = null;
        BackgroundTask cancellableTask = this.loadTask;
        if (cancellableTask != null) {
            cancellableTask.cancel();
        }
        this.loadTask = null;
        super.onDestroy();
    }

    /**
     * Fills the summary with the whole track when {@code segment} is null, else with that segment.
     */
    public final void showStats(Track.Segment segment) {
        // Whole-track branch. It reads the totals computed on the track, and fields whose data is
        // missing keep their previous text.
        if (segment == null) {
            Track track = this.track;
            updateCheckBoxes();
            String name = track.name;
            if (name != null) {
                ((TextView) findViewById(R.id.Tv_nombre)).setText(name);
            }
            // A track with no points leaves the start and end times unchanged.
            TrackPoint2 firstPoint = track.firstTrackPoint();
            if (firstPoint != null) {
                ((TextView) findViewById(R.id.Tv_hora_ini)).setText(TimeFormat.formatDate(new Date(firstPoint.time)));
            }
            TrackPoint2 lastPoint = track.lastPoint();
            if (lastPoint != null) {
                ((TextView) findViewById(R.id.Tv_hora_fin)).setText(TimeFormat.formatDate(new Date(lastPoint.time)));
            }
            ((TextView) findViewById(R.id.Tv_dist)).setText(String.format(Locale.getDefault(), "%.2f %s (%s)", Double.valueOf(track.totalDistance * app.settings.distanceFactor), app.settings.distanceUnitLabel, TimeFormat.formatDuration(track.totalDuration)));
            // Paused time is taken out of totalDuration, and a negative result shows as zero.
            long moving = track.totalDuration - track.pausedTime;
            ((TextView) findViewById(R.id.Tv_timeMov)).setText(TimeFormat.formatDuration(moving >= 0 ? moving : 0L));
            ((TextView) findViewById(R.id.Tv_avgspeed)).setText(String.format("%s %s", app.settings.speedConverter.format(track.averageSpeed), app.settings.speedUnitLabel));
            ((TextView) findViewById(R.id.Tv_avgspeedMov)).setText(String.format("%s %s", app.settings.speedConverter.format(track.movingSpeed), app.settings.speedUnitLabel));
            ((TextView) findViewById(R.id.Tv_maxspeed)).setText(String.format("%s %s", app.settings.speedConverter.format(track.maxSpeed), app.settings.speedUnitLabel));
            ((TextView) findViewById(R.id.Tv_avgpace)).setText(String.format("%s %s", app.settings.paceConverter.format(track.averageSpeed), app.settings.paceUnits));
            ((TextView) findViewById(R.id.Tv_maxpace)).setText(String.format("%s %s", app.settings.paceConverter.format(track.maxSpeed), app.settings.paceUnits));
            // The extreme integer values act as "no altitude seen" markers, so the field is only
            // written once a real altitude has lowered the minimum or raised the maximum.
            if (track.minAltitude < Integer.MAX_VALUE) {
                ((TextView) findViewById(R.id.Tv_minalt)).setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (track.minAltitude * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
            }
            if (track.maxAltitude > Integer.MIN_VALUE) {
                ((TextView) findViewById(R.id.Tv_maxalt)).setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (track.maxAltitude * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
            }
            // Rate in altitude units per hour: the loss times the factor times 3,600,000 ms per
            // hour, divided by the descent time in ms. For example, 300 m over 1,800,000 ms gives
            // 600.00 m/h. The zero check avoids dividing by zero.
            if (track.totalDescentTime > 0) {
                ((TextView) findViewById(R.id.Tv_speeddown)).setText(String.format(Locale.getDefault(), "%.2f %s/h", Double.valueOf((track.totalElevationLoss * app.settings.altitudeFactor * 3600000.0d) / track.totalDescentTime), app.settings.altitudeUnitLabel));
            }
            if (track.totalAscentTime > 0) {
                ((TextView) findViewById(R.id.Tv_speedup)).setText(String.format(Locale.getDefault(), "%.2f %s/h", Double.valueOf((track.totalElevationGain * app.settings.altitudeFactor * 3600000.0d) / track.totalAscentTime), app.settings.altitudeUnitLabel));
            }
            TextView elevationGainText = (TextView) findViewById(R.id.Tv_upalt);
            elevationGainText.setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (track.totalElevationGain * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
            TextView elevationLossText = (TextView) findViewById(R.id.Tv_downalt);
            elevationLossText.setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (track.totalElevationLoss * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
            ((TextView) findViewById(R.id.Tv_timeup)).setText(TimeFormat.formatDuration(track.totalAscentTime));
            ((TextView) findViewById(R.id.Tv_timedown)).setText(TimeFormat.formatDuration(track.totalDescentTime));
            // Heart-rate statistics come from the track's observer packet, which can be null.
            Packet observer = track.getObserver();
            // Calories use the same moving time as above, clamped at zero.
            long calorieTime = track.totalDuration - track.pausedTime;
            if (calorieTime < 0) {
                calorieTime = 0;
            }
            // With heart-rate data, min, max and average are shown and calories use the average
            // heart rate. Without it, the three fields are blanked and calories are computed with
            // a heart rate of 0.
            if (observer != null && observer.heartRate.hasData()) {
                Packet.Stats stats = observer.heartRate;
                ((TextView) findViewById(R.id.Tv_min_hrm)).setText(String.valueOf((int) stats.min));
                ((TextView) findViewById(R.id.Tv_max_hrm)).setText(String.valueOf((int) stats.max));
                ((TextView) findViewById(R.id.Tv_med_hrm)).setText(String.valueOf((int) stats.avg));
                ((TextView) findViewById(R.id.Tv_calories)).setText(String.valueOf((int) app.settings.fitnessModel.calories(calorieTime, stats.avg, track.scale)));
                return;
            }
            ((TextView) findViewById(R.id.Tv_min_hrm)).setText("");
            ((TextView) findViewById(R.id.Tv_max_hrm)).setText("");
            ((TextView) findViewById(R.id.Tv_med_hrm)).setText("");
            ((TextView) findViewById(R.id.Tv_calories)).setText(String.valueOf((int) app.settings.fitnessModel.calories(calorieTime, 0.0f, track.scale)));
            return;
        }
        // Segment branch. It uses the segment's own fields and blanks heart rate and calories,
        // which are only computed for the whole track.
        updateCheckBoxes();
        String segmentName = segment.name;
        // An unnamed segment is labelled with the receptor string.
        if (segmentName != null) {
            ((TextView) findViewById(R.id.Tv_nombre)).setText(segmentName);
        } else {
            ((TextView) findViewById(R.id.Tv_nombre)).setText(getString(R.string.receptor));
        }
        ((TextView) findViewById(R.id.Tv_hora_ini)).setText(TimeFormat.formatDate(new Date(segment.startTime)));
        ((TextView) findViewById(R.id.Tv_hora_fin)).setText(TimeFormat.formatDate(new Date(segment.startTime + segment.duration)));
        ((TextView) findViewById(R.id.Tv_dist)).setText(String.format(Locale.getDefault(), "%.2f %s (%s)", Double.valueOf(segment.totalDistance * app.settings.distanceFactor), app.settings.distanceUnitLabel, TimeFormat.formatDuration(segment.duration)));
        ((TextView) findViewById(R.id.Tv_avgspeed)).setText(String.format("%s %s", app.settings.speedConverter.format(segment.avgSpeed), app.settings.speedUnitLabel));
        ((TextView) findViewById(R.id.Tv_avgspeedMov)).setText(String.format("%s %s", app.settings.speedConverter.format(segment.averageSpeed), app.settings.speedUnitLabel));
        ((TextView) findViewById(R.id.Tv_maxspeed)).setText(String.format("%s %s", app.settings.speedConverter.format(segment.maxSpeedValue), app.settings.speedUnitLabel));
        ((TextView) findViewById(R.id.Tv_avgpace)).setText(String.format("%s %s", app.settings.paceConverter.format(segment.avgSpeed), app.settings.paceUnits));
        ((TextView) findViewById(R.id.Tv_maxpace)).setText(String.format("%s %s", app.settings.paceConverter.format(segment.maxSpeedValue), app.settings.paceUnits));
        // Same no-data markers as in the whole-track branch.
        if (segment.minAltitude < Integer.MAX_VALUE) {
            ((TextView) findViewById(R.id.Tv_minalt)).setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (segment.minAltitude * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
        }
        if (segment.maxAltitude > Integer.MIN_VALUE) {
            ((TextView) findViewById(R.id.Tv_maxalt)).setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (segment.maxAltitude * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
        }
        // Both climb and descent rates are written only when descentTime and descent are both
        // positive, so neither divisor is zero. Otherwise the previous texts remain.
        if (segment.descentTime > 0 && segment.descent > 0) {
            ((TextView) findViewById(R.id.Tv_speedup)).setText(String.format(Locale.getDefault(), "%.2f %s/h", Double.valueOf((segment.elevationGain * app.settings.altitudeFactor * 3600000.0d) / segment.descent), app.settings.altitudeUnitLabel));
            ((TextView) findViewById(R.id.Tv_speeddown)).setText(String.format(Locale.getDefault(), "%.2f %s/h", Double.valueOf((segment.elevationLoss * app.settings.altitudeFactor * 3600000.0d) / segment.descentTime), app.settings.altitudeUnitLabel));
        }
        // The moving time is clamped at zero, like the track's moving time.
        long segmentMoving = segment.duration - segment.ascent;
        ((TextView) findViewById(R.id.Tv_timeMov)).setText(TimeFormat.formatDuration(segmentMoving < 0 ? 0L : segmentMoving));
        ((TextView) findViewById(R.id.Tv_upalt)).setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (segment.elevationGain * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
        ((TextView) findViewById(R.id.Tv_downalt)).setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf((int) (segment.elevationLoss * app.settings.altitudeFactor)), app.settings.altitudeUnitLabel));
        ((TextView) findViewById(R.id.Tv_timeup)).setText(TimeFormat.formatDuration(segment.descent));
        ((TextView) findViewById(R.id.Tv_timedown)).setText(TimeFormat.formatDuration(segment.descentTime));
        ((TextView) findViewById(R.id.Tv_min_hrm)).setText("");
        ((TextView) findViewById(R.id.Tv_max_hrm)).setText("");
        ((TextView) findViewById(R.id.Tv_med_hrm)).setText("");
        ((TextView) findViewById(R.id.Tv_calories)).setText("");
    }

    /**
     * Enables the heart rate, cadence and temperature boxes only when the track has such data.
     */
    public final void updateCheckBoxes() {
        // Each flag stays false unless the observer packet reports data for that series.
        boolean hasHeart;
        boolean hasCadence;
        boolean hasTemperature;
        Track track = this.track;
        Packet observer;
        if (track != null && (observer = track.getObserver()) != null) {
            hasHeart = observer.heartRate.hasData();
            hasCadence = observer.cadence.hasData();
            hasTemperature = observer.temperature.hasData();
        } else {
            hasTemperature = false;
            hasHeart = false;
            hasCadence = false;
        }
        CheckBox heartBox = (CheckBox) findViewById(R.id.Rb_hea);
        CheckBox cadenceBox = (CheckBox) findViewById(R.id.Rb_cad);
        CheckBox temperatureBox = (CheckBox) findViewById(R.id.Rb_temp);
        // A box is unchecked before it is disabled, so a choice restored from preferences cannot
        // stay selected for a series the track lacks. The uncheck also fires the checked-change
        // listener.
        if (!hasHeart) {
            heartBox.setChecked(false);
        }
        heartBox.setEnabled(hasHeart);
        if (!hasCadence) {
            cadenceBox.setChecked(false);
        }
        cadenceBox.setEnabled(hasCadence);
        if (!hasTemperature) {
            temperatureBox.setChecked(false);
        }
        temperatureBox.setEnabled(hasTemperature);
    }

    /**
     * Builds the table of splits, one row per elapsed distance.
     */
    public final void showPartials() {
        // Scales the split length for long tracks so that the table stays short.
        int multiplier;
        DistanceUnit distanceUnit = getDistanceUnit();
        double unitFactor = distanceUnit.factor;
        // Converts accumulated metres back into display units. For km this is 0.001.
        double inverse = 1.0d / unitFactor;
        // Split length in metres. For example, km with elapsedDist 0.5 gives 500.
        distanceUnit.factor = unitFactor * this.elapsedDist;
        double totalDistance = this.track.totalDistance;
        // The thresholds are in the track's distance units, which are scaled by distanceFactor
        // elsewhere. For example, a 150,000 total with a 1 km split gives multiplier 10, so each
        // row covers 10 km. Above 1,000,000 each row covers 100 splits.
        if (totalDistance > 1000000.0d) {
            multiplier = 100;
        } else {
            multiplier = totalDistance > 100000.0d ? 10 : 1;
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_parciales);
        linearLayout.setVisibility(View.VISIBLE);
        // Six equal columns are taken from the measured width of Tv_1, so the view must already be
        // laid out. This holds when the method runs from a click.
        int width = findViewById(R.id.Tv_1).getWidth() / 6;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, -1);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.include1);
        ((TextView) linearLayout2.findViewById(R.id.textView1)).setLayoutParams(layoutParams);
        ((TextView) linearLayout2.findViewById(R.id.textView2)).setLayoutParams(layoutParams);
        ((TextView) linearLayout2.findViewById(R.id.textView3)).setLayoutParams(layoutParams);
        ((TextView) linearLayout2.findViewById(R.id.textView4)).setLayoutParams(layoutParams);
        ((TextView) linearLayout2.findViewById(R.id.textView5)).setLayoutParams(layoutParams);
        ((TextView) linearLayout2.findViewById(R.id.textView6)).setLayoutParams(layoutParams);
        // Second header row. It shows the unit of each column, while the first row only gets the
        // column widths.
        LinearLayout unitRow = (LinearLayout) findViewById(R.id.include2);
        TextView distanceUnitText = (TextView) unitRow.findViewById(R.id.textView1);
        distanceUnitText.setText(distanceUnit.label);
        distanceUnitText.setLayoutParams(layoutParams);
        TextView timeUnitText = (TextView) unitRow.findViewById(R.id.textView2);
        timeUnitText.setText("mm:ss");
        timeUnitText.setLayoutParams(layoutParams);
        TextView averageSpeedUnitText = (TextView) unitRow.findViewById(R.id.textView3);
        averageSpeedUnitText.setText(app.settings.speedUnitLabel);
        averageSpeedUnitText.setLayoutParams(layoutParams);
        TextView maxSpeedUnitText = (TextView) unitRow.findViewById(R.id.textView4);
        maxSpeedUnitText.setText(app.settings.speedUnitLabel);
        maxSpeedUnitText.setLayoutParams(layoutParams);
        TextView ascentUnitText = (TextView) unitRow.findViewById(R.id.textView5);
        ascentUnitText.setText(app.settings.altitudeUnitLabel);
        ascentUnitText.setLayoutParams(layoutParams);
        TextView descentUnitText = (TextView) unitRow.findViewById(R.id.textView6);
        descentUnitText.setText(app.settings.altitudeUnitLabel);
        descentUnitText.setLayoutParams(layoutParams);
        ViewGroup viewGroup = (LinearLayout) linearLayout.findViewById(R.id.scrollView1);
        // Old rows are removed first, because each call rebuilds the whole table and reopening it
        // would otherwise add the rows twice.
        viewGroup.removeAllViews();
        // Rows are listed segment after segment, with no separator between segments.
        for (Track.Segment segment : this.track.getSegments()) {
            // The cumulative distance starts again at zero in every segment.
            double accumulated = 0.0d;
            // Each split array supplies distance in [0], duration in milliseconds in [2], max
            // speed in [3], ascent in [4] and descent in [5]. [1] is not read here.
            for (double[] split : SegmentStats.computeSplits(segment, distanceUnit.factor * multiplier)) {
                LinearLayout splitRow = (LinearLayout) View.inflate(this, R.layout.itemtabla, null);
                viewGroup.addView(splitRow);
                TextView distanceText = (TextView) splitRow.findViewById(R.id.textView1);
                accumulated += split[0];
                // For example, 1500 accumulated with inverse 0.001 prints "1.50".
                distanceText.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(accumulated * inverse)));
                distanceText.setLayoutParams(layoutParams);
                TextView timeText = (TextView) splitRow.findViewById(R.id.textView2);
                long millis = (long) split[2];
                // Minutes are the whole 60,000 ms blocks and seconds are the remainder divided by
                // 1000. For example, 125,000 ms prints "02:05". Minutes are not wrapped at 60, so
                // 75 minutes prints "75:00".
                timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf((int) split[2] / 60000), Integer.valueOf((int) ((millis - ((millis / 60000) * 60000)) / 1000))));
                timeText.setLayoutParams(layoutParams);
                TextView averageSpeedText = (TextView) splitRow.findViewById(R.id.textView3);
                // The average speed is the split distance over its duration in seconds.
                // speedConverter then formats it in the speed unit in use.
                averageSpeedText.setText(app.settings.speedConverter.format(split[0] / (split[2] / 1000.0d)));
                averageSpeedText.setLayoutParams(layoutParams);
                TextView maxSpeedText = (TextView) splitRow.findViewById(R.id.textView4);
                maxSpeedText.setText(app.settings.speedConverter.format(split[3]));
                maxSpeedText.setLayoutParams(layoutParams);
                TextView ascentText = (TextView) splitRow.findViewById(R.id.textView5);
                ascentText.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(split[4])));
                ascentText.setLayoutParams(layoutParams);
                TextView descentText = (TextView) splitRow.findViewById(R.id.textView6);
                descentText.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(split[5])));
                descentText.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Maps the user's distance unit to the unit used for splits: "m" and "km" give km, "ft", "mi"
     * and "yd" give mi, and "NM" stays NM.
     */
    public final DistanceUnit getDistanceUnit() {
        DistanceUnit distanceUnit = new DistanceUnit();
        String unit = app.settings.distanceUnitLabel;
        switch (unit) {
            case "m":
            case "km":
                distanceUnit.factor = 1000.0d;
                distanceUnit.label = " km";
                break;
            case "NM":
                // Nautical mile in metres.
                distanceUnit.factor = 1852.000001563088d;
                distanceUnit.label = " NM";
                break;
            case "ft":
            case "mi":
            case "yd":
                // Statute mile in metres.
                distanceUnit.factor = 1609.344000614692d;
                distanceUnit.label = " mi";
                break;
            default:
                break;
        }
        return distanceUnit;
    }

    /**
     * Loads the current track, the current route or a stored track in the background.
     */
    public final void loadStats(final boolean isTrack, final boolean isRoute, long trackId) {
        // The progress dialog is cancellable, and cancelling it stops the load and closes the
        // screen.
        showProgressDialog(getString(R.string.proceso_largo), new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                onLoadingCancelled(dialogInterface);
            }
        }, false);
        // run() executes on the executor. onTrackLoaded is posted to the UI thread, because only
        // there can views and fields used by the UI be touched.
        this.loadTask = new BackgroundTask() {
            private void onTrackLoaded(Track loadedTrack) {
                // The dialog is dismissed first, so it also goes away when the result is thrown
                // away.
                ActivityStats.this.dismissDialogSafely();
                // A result that arrives after cancel or while finishing is dropped without
                // touching views.
                if (this.cancelled || ActivityStats.this.isFinishing()) {
                    return;
                }
                ActivityStats.this.track = loadedTrack;
                // A missing track or one with no segments has nothing to show, so the screen
                // closes with a "no stats" message.
                if (loadedTrack == null || loadedTrack.getSegments().size() == 0) {
                    ActivityStats.this.finish();
                    ActivityStats.this.showToastResIdAsync(R.string.no_stats);
                    return;
                }
                // If the menu was already created before the load ended, the segment picker's
                // visibility is fixed here. Otherwise onCreateOptionsMenu checks the loaded track
                // itself.
                if (ActivityStats.this.menu != null) {
                    ActivityStats.this.menu.findItem(499).setVisible(loadedTrack.getSegments().size() > 1);
                }
                // A failure while filling the summary closes the screen instead of leaving a
                // half-filled report.
                try {
                    ActivityStats.this.showStats(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        ActivityStats.this.finish();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            @Override
            public void run() {
                final Track loadedTrack;
                TrackLogger trackLogger = TrackLogger.getInstance();
                // The source matches the intent extras: the live track session, the current route,
                // or the stored track with that id.
                if (isTrack) {
                    loadedTrack = trackLogger.getTrackSessionInstance();
                } else if (isRoute) {
                    loadedTrack = RouteTracker.getInstance().getCurrentRoute();
                } else {
                    loadedTrack = TrackDatabase.getInstance().loadTrack(trackId, true, true, true, false);
                }
                // A cancel that happens during loading skips the UI callback.
                if (!this.cancelled) {
                    ActivityStats.this.runOnUiThread(() -> onTrackLoaded(loadedTrack));
                }
                // The field is cleared whether or not the result was posted, so a later cancel has
                // nothing to stop.
                ActivityStats.this.loadTask = null;
            }
        };
        // The job runs on the application's executor, off the UI thread.
        app.getExecutor().submit(this.loadTask);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // 499 opens the segment picker, 30000 exports, and 30022 opens the capture screen for the
        // stored track id.
        if (itemId == 499) {
            showSegmentMenu(2222);
            return true;
        }
        if (itemId == 30000) {
            exportTrack();
            return true;
        }
        if (itemId == 30022) {
            // Before loading finishes there is no id to pass, so the click is consumed without
            // doing anything.
            if (this.track == null) {
                return true;
            }
            Intent intent = new Intent(this, (Class<?>) ActivityCaptureStats.class);
            intent.putExtra("track", this.track.dbId);
            startActivity(intent);
            return true;
        }
        // Ids other than the app's three items and 16908332 return false, so the framework handles
        // them. 16908332 closes the screen.
        if (itemId != 16908332) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that loadStats can change item 499 later.
        this.menu = menu;
        // The same three items are added with either the alternative or the default icon set.
        if (Aplicacion.instance.settings.altIcons) {
            menu.add(0, 499, 0, (CharSequence) null).setIcon(R.drawable.botones_configuracionx).setShowAsAction(2);
            menu.add(0, 30000, 0, (CharSequence) null).setIcon(R.drawable.botones_bar_guardar_xhdpix).setShowAsAction(2);
            menu.add(0, 30022, 0, (CharSequence) null).setIcon(R.drawable.botones_mail_attachmentx).setShowAsAction(2);
        } else {
            menu.add(0, 499, 0, (CharSequence) null).setIcon(R.drawable.botones_configuracion).setShowAsAction(2);
            menu.add(0, 30000, 0, (CharSequence) null).setIcon(R.drawable.botones_bar_guardar_xhdpi).setShowAsAction(2);
            menu.add(0, 30022, 0, (CharSequence) null).setIcon(R.drawable.botones_mail_attachment).setShowAsAction(2);
        }
        Track track = this.track;
        // The segment picker is only offered when the loaded track has two or more segments, which
        // includes the case where the track is not loaded yet.
        if (track != null && track.getSegments().size() >= 2) {
            return true;
        }
        menu.findItem(499).setVisible(false);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Choices are saved on every pause, so they survive the activity being closed or killed.
        savePreferences();
    }

    public final void savePreferences() {
        CheckBox heartBox = (CheckBox) findViewById(R.id.Rb_hea);
        CheckBox altitudeBox = (CheckBox) findViewById(R.id.Rb_alt);
        CheckBox speedBox = (CheckBox) findViewById(R.id.Rb_vel);
        CheckBox slopeBox = (CheckBox) findViewById(R.id.Rb_inc);
        CheckBox cadenceBox = (CheckBox) findViewById(R.id.Rb_cad);
        CheckBox temperatureBox = (CheckBox) findViewById(R.id.Rb_temp);
        RadioButton timeRadio = (RadioButton) findViewById(R.id.Rb_time2);
        SharedPreferences.Editor edit = PreferenceProfiles.getProfilePrefs(null).edit();
        edit.putBoolean("rbalt", altitudeBox.isChecked());
        edit.putBoolean("rbhea", heartBox.isChecked());
        edit.putBoolean("rbinc", slopeBox.isChecked());
        edit.putBoolean("rbvel", speedBox.isChecked());
        edit.putBoolean("rbcad", cadenceBox.isChecked());
        edit.putBoolean("rbtem", temperatureBox.isChecked());
        edit.putBoolean("rb_t", timeRadio.isChecked());
        // The split length is stored as a float and read back with getFloat in setupViews.
        edit.putFloat("elapsed_dist", (float) this.elapsedDist);
        edit.apply();
    }

    /**
     * Opens the chart with the selected series packed as bit flags.
     */
    public final void openGraph(boolean cadence, boolean temperature, boolean heartRate, boolean altitude, boolean speed, boolean slope, int axisMode) {
        // Each series adds its own bit: heart rate 1, cadence 2, temperature 4, altitude 8, speed
        // 16, slope 32. For example, heart rate plus altitude gives 9.
        int series = cadence ? 2 : 0;
        if (heartRate) {
            series++;
        }
        if (speed) {
            series += 16;
        }
        if (slope) {
            series += 32;
        }
        if (temperature) {
            series += 4;
        }
        if (altitude) {
            series += 8;
        }
        // selectedSegment -1 charts the whole track. The graph bitmap draws heart rate, altitude,
        // speed and slope; cadence (2) and temperature (4) have no curve of their own in it.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // The chart is the screen width wide and half the screen height tall. axisMode and
        // selectedSegment choose the time or distance axis and which part of the track is drawn.
        android.graphics.Bitmap graph = StatsExporter.createGraph(this.track, dm.widthPixels, dm.heightPixels / 2, (series & 1) != 0,
                (series & 8) != 0, (series & 16) != 0, (series & 32) != 0, axisMode, this.selectedSegment, 100.0f);
        // A null bitmap means there was nothing to draw, and the same "no stats" message as an
        // empty load is shown.
        if (graph == null) {
            showToastResIdAsync(R.string.no_stats);
            return;
        }
        // The bitmap is shown inside a dialog instead of a separate screen.
        android.widget.ImageView view = new android.widget.ImageView(this);
        view.setImageBitmap(graph);
        new android.support.v7.app.AlertDialog.Builder(this, app.settings.dialogTheme).setView(view).setPositiveButton(R.string.ok, null).show();
    }

    public final void exportTrack() {
        // The export covers the whole track or the segment chosen in the picker.
        StatsExporter.exportStats(this.track, this.selectedSegment);
    }

    public final void showSegmentMenu(int requestCode) {
        // Only request code 2222, which the segment menu item passes, opens the picker.
        if (requestCode != 2222) {
            return;
        }
        ArrayList<Track.Segment> segments = this.track.getSegments();
        int size = this.track == null ? 0 : segments.size();
        // Entry 0 is "All", so each segment sits one place after its index.
        String[] items = new String[size + 1];
        items[0] = getString(R.string.all);
        // Unnamed segments get a 1-based label. For example, the first unnamed segment becomes the
        // segment string followed by " 1".
        for (int index = 1; index <= size; index++) {
            String name = segments.get(index - 1).name;
            if (name == null) {
                items[index] = getString(R.string.segmento) + " " + index;
            } else {
                items[index] = name;
            }
        }
        new DialogHelper().createItemsDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                onSegmentSelected(dialogInterface, which);
            }
        }, items).show();
    }

    private void onGenerateClick(CheckBox cadenceBox, CheckBox temperatureBox, CheckBox heartBox, CheckBox altitudeBox, CheckBox speedBox, CheckBox slopeBox, View view) {
        // With no series checked, the click does nothing.
        if (!cadenceBox.isChecked() && !temperatureBox.isChecked() && !heartBox.isChecked() && !altitudeBox.isChecked() && !speedBox.isChecked() && !slopeBox.isChecked()) {
            return;
        }
        // A checked time radio button selects axis mode 1. Otherwise the mode is 0, the distance
        // axis.
        openGraph(cadenceBox.isChecked(), temperatureBox.isChecked(), heartBox.isChecked(), altitudeBox.isChecked(), speedBox.isChecked(), slopeBox.isChecked(), ((RadioButton) findViewById(R.id.Rb_time2)).isChecked() ? 1 : 0);
    }

    /**
     * Keeps at most two series checked by unchecking another one.
     */
    private void limitCheckedBoxes(CheckBox altitudeBox, CheckBox speedBox, CheckBox slopeBox, CheckBox heartBox, CheckBox cadenceBox, CheckBox temperatureBox, CompoundButton compoundButton, boolean isChecked) {
        // The number of checked boxes is counted. Beyond two, one box other than the one just
        // changed is unchecked.
        if ((altitudeBox.isChecked() ? 1 : 0) + (speedBox.isChecked() ? 1 : 0) + (slopeBox.isChecked() ? 1 : 0) + (heartBox.isChecked() ? 1 : 0) + (cadenceBox.isChecked() ? 1 : 0) + (temperatureBox.isChecked() ? 1 : 0) > 2) {
            showToastResIdAsync(R.string.no_mas_dos);
            // Boxes are tried in the order altitude, heart rate, cadence, temperature, slope, and
            // speed is never the one unchecked. For example, with altitude and heart checked,
            // checking speed unchecks altitude. The setChecked call fires this listener again, but
            // the count is then two, so nothing more happens.
            if (compoundButton != altitudeBox && altitudeBox.isChecked()) {
                altitudeBox.setChecked(false);
                return;
            }
            if (compoundButton != heartBox && heartBox.isChecked()) {
                heartBox.setChecked(false);
                return;
            }
            if (compoundButton != cadenceBox && cadenceBox.isChecked()) {
                cadenceBox.setChecked(false);
                return;
            }
            if (compoundButton != temperatureBox && temperatureBox.isChecked()) {
                temperatureBox.setChecked(false);
            } else {
                if (compoundButton == slopeBox || !slopeBox.isChecked()) {
                    return;
                }
                slopeBox.setChecked(false);
            }
        }
    }

    /**
     * The hint shows which unit the typed split length is in.
     */
    public static void setDistanceHint(LayoutDialogFragment d, DistanceUnit unit, View v) {
        EditText editText = (EditText) d.getContentViewById(R.id.tv);
        editText.setHint(unit.label);
    }

    private void applyDistance(LayoutDialogFragment dialogFragment, Button view, DistanceUnit unit) {
        EditText editText = (EditText) dialogFragment.getContentViewById(R.id.tv);
        try {
            // Text that is not a number throws, and the catch leaves the split length, the label
            // and the table unchanged.
            double distance = Double.parseDouble(editText.getText().toString());
            // Only values above 0.1 units are accepted. On success the button label is updated and
            // the table is rebuilt and shown right away.
            if (distance > 0.1d) {
                this.elapsedDist = distance;
                view.setText(String.format(Locale.getDefault(), "%s (%.2f %s)", getString(R.string.elapse_dist), Double.valueOf(this.elapsedDist), unit.label));
                showPartials();
                this.partialsVisible = true;
            } else {
                // Values of 0.1 or below show an error message and keep the old length.
                app.showResourceMessage(R.string.err_dist, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
        }
    }

    private void showDistanceDialog(Button button, DistanceUnit unit, View view) {
        LayoutDialogFragment dialogFragment = LayoutDialogFragment.newInstanceWithTitle(getString(R.string.elapse_dist), R.layout.elaps_distance, false, true, true);
        // Both listeners are set before the dialog is requested, so the hint and the OK handler
        // are in place when the content appears.
        dialogFragment.setOkListener(() -> applyDistance(dialogFragment, button, unit));
        dialogFragment.setContentInflatedListener(view2 -> setDistanceHint(dialogFragment, unit, view2));
        dialogFragment.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    private void onTogglePartials(View view) {
        // Hiding only changes visibility. Showing always rebuilds the rows from the current track
        // and split length.
        if (this.partialsVisible) {
            findViewById(R.id.rl_parciales).setVisibility(View.GONE);
        } else {
            showPartials();
        }
        this.partialsVisible = !this.partialsVisible;
    }

    private void onSegmentSelected(DialogInterface dialog, int which) {
        if (this.track == null) {
            return;
        }
        // Picker entry 0 ("All") becomes -1, so the whole track is shown, and entry n becomes
        // segment n-1.
        int index = which - 1;
        this.selectedSegment = index;
        if (index <= -1 || this.track.getSegments().size() <= this.selectedSegment) {
            showStats(null);
        } else {
            showStats(this.track.getSegments().get(this.selectedSegment));
        }
    }

    private void onLoadingCancelled(DialogInterface dialog) {
        // Cancelling the progress dialog stops the load and closes the screen, because without a
        // track there is nothing to show.
        BackgroundTask cancellableTask = this.loadTask;
        if (cancellableTask != null) {
            cancellableTask.cancel();
        }
        finish();
        this.loadTask = null;
    }

    /**
     * Opens the dialog that sets the split distance.
     */
    class ClickDialog implements View.OnClickListener {
        /**
         * The unit is captured when the views are set up and is used for the dialog hint and the
         * button label.
         */
        private final DistanceUnit unit;
        /**
         * The split-length button, kept so its label can be updated after a new value is accepted.
         */
        private final Button view;

        public ClickDialog(DistanceUnit unit, Button view) {
            this.unit = unit;
            this.view = view;
        }

        @Override
        public void onClick(View view) {
            // The button kept in the field is passed, not the clicked view, although both are the
            // same button.
            ActivityStats.this.showDistanceDialog(this.view, this.unit, view);
        }
    }

    /**
     * Opens the chart for the checked series.
     */
    class OptionsClickListener implements View.OnClickListener {
        private final CheckBox cadCheckbox;
        private final CheckBox heartCheckbox;
        private final CheckBox tempCheckbox;
        private final CheckBox velCheckbox;
        private final CheckBox incCheckbox;
        private final CheckBox altCheckbox;

        /**
         * The argument order (cadence, temperature, heart, altitude, speed, slope) matches
         * onGenerateClick, which receives them in the same order.
         */
        public OptionsClickListener(CheckBox cadCheckbox, CheckBox tempCheckbox, CheckBox heartCheckbox, CheckBox altCheckbox, CheckBox velCheckbox, CheckBox incCheckbox) {
            this.cadCheckbox = cadCheckbox;
            this.tempCheckbox = tempCheckbox;
            this.heartCheckbox = heartCheckbox;
            this.altCheckbox = altCheckbox;
            this.velCheckbox = velCheckbox;
            this.incCheckbox = incCheckbox;
        }

        @Override
        public void onClick(View view) {
            // The six stored boxes and the clicked view are forwarded to onGenerateClick.
            ActivityStats.this.onGenerateClick(this.cadCheckbox, this.tempCheckbox, this.heartCheckbox, this.altCheckbox, this.velCheckbox, this.incCheckbox, view);
        }
    }

    /**
     * Limits the number of checked series whenever one of the boxes changes.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final CheckBox cadCheckbox;
        private final CheckBox heartCheckbox;
        private final CheckBox tempCheckbox;
        private final CheckBox velCheckbox;
        private final CheckBox incCheckbox;
        private final CheckBox altCheckbox;

        /**
         * The argument order (altitude, speed, slope, heart, cadence, temperature) matches
         * limitCheckedBoxes.
         */
        public CheckedChangeListener(CheckBox altCheckbox, CheckBox velCheckbox, CheckBox incCheckbox, CheckBox heartCheckbox, CheckBox cadCheckbox, CheckBox tempCheckbox) {
            this.altCheckbox = altCheckbox;
            this.velCheckbox = velCheckbox;
            this.incCheckbox = incCheckbox;
            this.heartCheckbox = heartCheckbox;
            this.cadCheckbox = cadCheckbox;
            this.tempCheckbox = tempCheckbox;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The changed box is forwarded so that limitCheckedBoxes never unchecks the box the
            // user just changed.
            ActivityStats.this.limitCheckedBoxes(this.altCheckbox, this.velCheckbox, this.incCheckbox, this.heartCheckbox, this.cadCheckbox, this.tempCheckbox, compoundButton, isChecked);
        }
    }
}
