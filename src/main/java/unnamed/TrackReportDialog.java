/*
 * Aggregates a list of tracks into one report: distance, durations, pauses, elevation gain and
 * loss, ascent and descent times and calories are summed, altitude and speed extremes are kept,
 * and averages and rates are derived from the totals. Values are converted with the user's unit
 * settings, written into an inflated layout wrapped in a container, and returned as a dialog that
 * only its accept button closes.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class TrackReportDialog {

    /**
     * Create a report dialog for a group of tracks
     */
    public static Dialog createGroupReportDialog(ArrayList<Track> adapter,Context context) {
        // altmin and altmax start at sentinels; if no track replaces them, as with an empty list,
        // the altitude fields below are left unset.
        double dst = 0d, altmin = Double.MAX_VALUE, altmax = -99999d, maxspeed = 0d, calup = 0d, caldown = 0d;
        long tiempo = 0, tiempoPausa = 0, tiempomov, totalascent = 0, totaldescent = 0;
        double avgspeed, avgspeedMov = 0;
        int cal = 0;

        NumberFormat nf = new DecimalFormat("#.##");

        Aplicacion aplicacion = Aplicacion.instance;
        View dialogview = View.inflate(context, R.layout.informe_track_agrupado, null);

        TextView Tv_dis = dialogview.findViewById(R.id.Tv_nombre);
        TextView Tv_tiempo = dialogview.findViewById(R.id.Tv_dist);
        TextView Tv_avgspeed = dialogview.findViewById(R.id.Tv_avgspeed);
        TextView Tv_maxspeed = dialogview.findViewById(R.id.Tv_maxspeed);
        TextView Tv_avgpace = dialogview.findViewById(R.id.Tv_avgpace);
        TextView Tv_maxpace = dialogview.findViewById(R.id.Tv_maxpace);
        TextView Tv_maxalt = dialogview.findViewById(R.id.Tv_maxalt);
        TextView Tv_minalt = dialogview.findViewById(R.id.Tv_minalt);
        TextView Tv_speedup = dialogview.findViewById(R.id.Tv_speedup);
        TextView Tv_speeddown = dialogview.findViewById(R.id.Tv_speeddown);
        TextView Tv_altup = dialogview.findViewById(R.id.Tv_upalt);
        TextView Tv_altdown = dialogview.findViewById(R.id.Tv_downalt);
        TextView Tv_timeup = dialogview.findViewById(R.id.Tv_timeup);
        TextView Tv_timedown = dialogview.findViewById(R.id.Tv_timedown);
        TextView Tv_avgspeedMov = dialogview.findViewById(R.id.Tv_avgspeedMov);
        TextView Tv_timeMov = dialogview.findViewById(R.id.Tv_timeMov);
        TextView Tv_calories = dialogview.findViewById(R.id.Tv_calories);

        // Each track adds to the running totals and may replace the altitude and speed extremes.
        for (Track trk : adapter) {
            dst += trk.totalDistance;
            tiempo += trk.totalDuration;
            tiempoPausa += trk.pausedTime;
            if (trk.maxAltitude > altmax)
                altmax = trk.maxAltitude;
            if (trk.minAltitude < altmin)
                altmin = trk.minAltitude;
            if (trk.maxSpeed > maxspeed)
                maxspeed = trk.maxSpeed;
            calup += trk.totalElevationGain;
            caldown += trk.totalElevationLoss;
            totalascent += trk.totalAscentTime;
            totaldescent += trk.totalDescentTime;

            Packet bioDataObs = trk.getObserver();
            // Moving time per track for the calorie model, clamped to 0 when the paused time
            // exceeds the total.
            long tiempoModalidad = trk.totalDuration - trk.pausedTime;
            if (tiempoModalidad < 0)
                tiempoModalidad = 0;

            // Without sensor data or a known weight in the profile, calories are computed with a weight of 0.
            MultitrackUser profile = aplicacion.getProfile();
            if (bioDataObs != null && profile != null && profile.weight > 0){
                cal += aplicacion.settings.fitnessModel.calories(tiempoModalidad, profile.weight,trk.scale);
            }else {
                float weight = 0f;
                cal += aplicacion.settings.fitnessModel.calories(tiempoModalidad, weight,trk.scale);
            }
        }

        // Durations are in milliseconds (the rates below use 3600000 per hour), so dst times 1000
        // over tiempo is distance per second: 10000 over 3600000 gives 2.78.
        if (tiempo > 0)
            avgspeed = dst * 1000d / tiempo;
        else
            avgspeed = 0d;

        // If pauses are not less than the total, tiempomov is zero or negative and the moving
        // average stays 0.
        tiempomov = (tiempo - tiempoPausa);
        if (tiempomov > 0)
            avgspeedMov = dst * 1000d / tiempomov;

        Tv_dis.setText(nf.format(dst * aplicacion.settings.distanceFactor) + " " + aplicacion.settings.distanceUnitLabel);
        Tv_tiempo.setText(TimeFormat.formatDuration(tiempo));
        Tv_timeMov.setText(TimeFormat.formatDuration(tiempomov));
        Tv_avgspeed.setText(aplicacion.settings.speedConverter.format(avgspeed) + " " + aplicacion.settings.speedUnitLabel);

        Tv_avgspeedMov.setText(aplicacion.settings.speedConverter.format(avgspeedMov) + " " + aplicacion.settings.speedUnitLabel);
        Tv_maxspeed.setText(aplicacion.settings.speedConverter.format(maxspeed) + " " + aplicacion.settings.speedUnitLabel);
        Tv_avgspeed.setText(aplicacion.settings.speedConverter.format(avgspeed) + " " + aplicacion.settings.speedUnitLabel);

        Tv_avgspeedMov.setText(aplicacion.settings.speedConverter.format(avgspeedMov) + " " + aplicacion.settings.speedUnitLabel);
        Tv_maxspeed.setText(aplicacion.settings.speedConverter.format(maxspeed) + " " + aplicacion.settings.speedUnitLabel);
        // Pace is derived from the same average and maximum speeds through the pace converter.
        Tv_avgpace.setText(aplicacion.settings.paceConverter.format(avgspeed) + " " + aplicacion.settings.paceUnits);
        Tv_maxpace.setText(aplicacion.settings.paceConverter.format(maxspeed) + " " + aplicacion.settings.paceUnits);

        if (altmin < Double.MAX_VALUE)
            Tv_minalt.setText((int)(altmin * aplicacion.settings.altitudeFactor) + " "
                    + aplicacion.settings.altitudeUnitLabel);
        if (altmax > -99999d)
            Tv_maxalt.setText((int)(altmax * aplicacion.settings.altitudeFactor) + " "
                    + aplicacion.settings.altitudeUnitLabel);
        // Ascent rate per hour: 600 of gain over 1800000 ms of ascent time gives 1200 per hour
        // with an altitude factor of 1; the field stays empty when no ascent time was recorded.
        if (totalascent > 0)
            Tv_speedup.setText(nf.format(calup * aplicacion.settings.altitudeFactor * 3600000d / totalascent) + " "
                    + aplicacion.settings.altitudeUnitLabel + "/h");
        if (totaldescent > 0)
            Tv_speeddown.setText(nf.format(caldown * aplicacion.settings.altitudeFactor * 3600000d / totaldescent) + " "
                    + aplicacion.settings.altitudeUnitLabel + "/h");
        Tv_altup.setText((int)(calup * aplicacion.settings.altitudeFactor) + " " + aplicacion.settings.altitudeUnitLabel);
        Tv_altdown.setText((int)(caldown * aplicacion.settings.altitudeFactor) + " " + aplicacion.settings.altitudeUnitLabel);
        Tv_timeup.setText(TimeFormat.formatDuration(totalascent));
        Tv_timedown.setText(TimeFormat.formatDuration(totaldescent));

        Tv_calories.setText(cal + " cal.");

        // The report layout is placed inside a container layout before being set as the dialog
        // view.
        ViewGroup container = (ViewGroup) View.inflate(context, R.layout.dialog_container, null);
        container.addView(dialogview);

        // The accept button has no listener, so pressing it only dismisses the dialog.
        final android.support.v7.app.AlertDialog.Builder lBuilder = new android.support.v7.app.AlertDialog.Builder(context,aplicacion.settings.dialogTheme).setView(container).setTitle(null).
                setPositiveButton(R.string.aceptar, null);


        Dialog alertDialog = lBuilder.create();
        // Back presses and touches outside do not close it, leaving the accept button as the only
        // way out.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }
}
