/*
 * Builds HTML fragments that summarise a recorded track. buildTrackHtml and buildSegmentHtml write
 * label-value lines for the whole track or for one segment, using localized labels from the app
 * resources and the unit factors and labels in the app settings. buildSplitsTable produces a table
 * with one row per distance split, taking the split figures from SegmentStats.computeSplits. Each
 * method reads Aplicacion.instance directly, so the application must be initialised before any
 * call.
 */
package unnamed;

import android.content.res.Resources;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.util.Date;

public class TrackReportHtml {

    /**
     * Writes every statistic of the segment without checking for zero, except the altitude
     * extremes and the climb rates, which depend on sentinel checks and positive-time checks.
     */
    public static String buildSegmentHtml(Track.Segment segment) {
        // At most one decimal digit is kept, so 12.345 prints as 12.3 and 7.0 prints as 7.
        DecimalFormat df = new DecimalFormat("#.#");
        StringBuilder reportHtml = new StringBuilder();
        Aplicacion app = Aplicacion.instance;
        Resources r = app.getResources();
        reportHtml.append("<p>");
        reportHtml.append("<br /><h3>");
        reportHtml.append(r.getString(R.string.nombre));
        reportHtml.append(": ");
        // A null name becomes an empty heading value instead of the text "null".
        reportHtml.append(segment.name == null ? "" : segment.name);
        reportHtml.append("</h3><br />");
        reportHtml.append(r.getString(R.string.hora_ini)).append(": ")
                .append(TimeFormat.formatDateTime(new Date(segment.startTime))).append("<br/>");
        // The end time is derived as start plus duration, both in milliseconds as passed to Date.
        reportHtml.append(r.getString(R.string.hora_fin)).append(": ")
                .append(TimeFormat.formatDateTime(new Date(segment.startTime + segment.duration))).append("<br/>");
        // Distance is multiplied by the settings factor before formatting. With a factor of 0.001,
        // 12345 prints as 12.3, followed directly by the unit label and then the duration in
        // parentheses.
        reportHtml.append(r.getString(R.string.pref_dash_dist)).append(": ")
                .append(df.format(segment.totalDistance * app.settings.distanceFactor))
                .append(app.settings.distanceUnitLabel).append(" (").append(TimeFormat.formatDuration(segment.duration))
                .append(")").append("<br/>");
        // The ascent field is subtracted from the duration and the result is clamped at zero, so
        // the formatted moving time is never negative.
        long moving = segment.duration - segment.ascent;
        if (moving < 0) moving = 0;
        reportHtml.append(r.getString(R.string.time_mov)).append(": ")
                .append(TimeFormat.formatDuration(moving)).append("<br/>");
        reportHtml.append(r.getString(R.string.pref_dash_avgspeed)).append(": ")
                .append(app.settings.speedConverter.format(segment.avgSpeed))
                .append(' ').append(app.settings.speedUnitLabel).append("<br/>");
        reportHtml.append(r.getString(R.string.avgspeedMov)).append(": ")
                .append(app.settings.speedConverter.format(segment.averageSpeed))
                .append(' ').append(app.settings.speedUnitLabel).append("<br/>");
        reportHtml.append(r.getString(R.string.v_max)).append(": ")
                .append(app.settings.speedConverter.format(segment.maxSpeedValue))
                .append(' ').append(app.settings.speedUnitLabel).append("<br/>");
        // Integer.MAX_VALUE and Integer.MIN_VALUE act as not-set markers, and each altitude row is
        // left out while its value still holds the marker. The int cast truncates the scaled value
        // toward zero.
        if (segment.minAltitude < Integer.MAX_VALUE) {
            reportHtml.append(r.getString(R.string.alt_min)).append(": ")
                    .append((int) (segment.minAltitude * app.settings.altitudeFactor))
                    .append(' ').append(app.settings.altitudeUnitLabel).append("<br/>");
        }
        if (segment.maxAltitude > Integer.MIN_VALUE) {
            reportHtml.append(r.getString(R.string.alt_max)).append(": ")
                    .append((int) (segment.maxAltitude * app.settings.altitudeFactor))
                    .append(' ').append(app.settings.altitudeUnitLabel).append("<br/>");
        }
        // Each rate multiplies a height by 3.6e6 and divides by a time in milliseconds, giving
        // height per hour; for example, 300 over 1,800,000 with factor 1 gives 600. The guard
        // keeps both divisors above zero.
        if (segment.descentTime > 0 && segment.descent > 0) {
            reportHtml.append(r.getString(R.string.velo_up)).append(": ")
                    .append(df.format((segment.elevationGain * app.settings.altitudeFactor * 3.6e6)
                            / segment.descent)).append(" ").append(app.settings.altitudeUnitLabel).append("/h")
                    .append("<br/>");
            reportHtml.append(r.getString(R.string.velo_down)).append(": ")
                    .append(df.format((segment.elevationLoss * app.settings.altitudeFactor * 3.6e6)
                            / segment.descentTime)).append(" ").append(app.settings.altitudeUnitLabel).append("/h")
                    .append("<br/>");
        }
        // Gain and loss totals and their times are printed even when zero, unlike in
        // buildTrackHtml.
        reportHtml.append(r.getString(R.string.pref_dash_upalt)).append(": ")
                .append((int) (segment.elevationGain * app.settings.altitudeFactor)).append(' ')
                .append(app.settings.altitudeUnitLabel).append("<br/>");
        reportHtml.append(r.getString(R.string.pref_dash_downalt)).append(": ")
                .append((int) (segment.elevationLoss * app.settings.altitudeFactor)).append(' ')
                .append(app.settings.altitudeUnitLabel).append("<br/>");
        reportHtml.append(r.getString(R.string.tiempo_up)).append(": ")
                .append(TimeFormat.formatDuration(segment.descent)).append("<br/>");
        reportHtml.append(r.getString(R.string.tiempo_down)).append(": ")
                .append(TimeFormat.formatDuration(segment.descentTime)).append("<br/>");
        reportHtml.append("</p>");
        return reportHtml.toString();
    }

    /**
     * pintarTitulo adds an application heading, a horizontal rule and the track name. Most later
     * rows are written only when their value is positive or set, so a track without times or
     * altitude yields a short list.
     */
    public static String buildTrackHtml(Track track, boolean pintarTitulo) {
        DecimalFormat df = new DecimalFormat("#.#");
        StringBuilder reportHtml = new StringBuilder();
        Aplicacion app = Aplicacion.instance;
        Resources r = app.getResources();
        if (pintarTitulo) {
            reportHtml.append("<h1>OruxMaps</h1><br />");
            reportHtml.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
            reportHtml.append("<h2>");
            reportHtml.append(r.getString(R.string.nombre));
            reportHtml.append(": ");
            reportHtml.append(track.name);
            reportHtml.append("</h2><br />");
        }
        reportHtml.append("<p>");
        // Start and end come from the first and last points, and a missing point or a time of zero
        // or less omits that row.
        TrackPoint2 ts = track.firstTrackPoint();
        if (ts != null) {
            if (ts.time > 0)
                reportHtml.append(r.getString(R.string.hora_ini)).append(": ")
                        .append(TimeFormat.formatDateTime(new Date(ts.time))).append("<br/>");
        }
        ts = track.lastPoint();
        if (ts != null) {
            if (ts.time > 0)
                reportHtml.append(r.getString(R.string.hora_fin)).append(": ")
                        .append(TimeFormat.formatDateTime(new Date(ts.time))).append("<br/>");
        }
        // In parentheses: totalDuration, pauses included, not the wall-clock span between the first
        // and last point.
        reportHtml.append(r.getString(R.string.pref_dash_dist)).append(": ")
                .append(df.format(track.totalDistance * app.settings.distanceFactor))
                .append(" ").append(app.settings.distanceUnitLabel).append(" (")
                .append(TimeFormat.formatDuration(track.totalDuration)).append(")").append("<br/>");
        // Moving time is the total duration minus the paused time, shown only when that difference
        // is positive.
        if (track.totalDuration - track.pausedTime > 0) {
            reportHtml.append(r.getString(R.string.time_mov)).append(": ")
                    .append(TimeFormat.formatDuration(track.totalDuration - track.pausedTime)).append("<br/>");
        }
        if (track.averageSpeed > 0) {
            reportHtml.append(r.getString(R.string.pref_dash_avgspeed)).append(": ")
                    .append(app.settings.speedConverter.format(track.averageSpeed))
                    .append(" ").append(app.settings.speedUnitLabel).append("<br/>");
        }
        if (track.movingSpeed > 0) {
            reportHtml.append(r.getString(R.string.avgspeedMov)).append(": ")
                    .append(app.settings.speedConverter.format(track.movingSpeed))
                    .append(" ").append(app.settings.speedUnitLabel).append("<br/>");
        }
        if (track.maxSpeed > 0) {
            reportHtml.append(r.getString(R.string.v_max)).append(": ")
                    .append(app.settings.speedConverter.format(track.maxSpeed))
                    .append(" ").append(app.settings.speedUnitLabel).append("<br/>");
        }
        // Uses the same sentinel checks as for a segment, so each row appears only once its value
        // has left its marker.
        if (track.minAltitude < Integer.MAX_VALUE) {
            reportHtml.append(r.getString(R.string.alt_min)).append(": ")
                    .append((int) (track.minAltitude * app.settings.altitudeFactor))
                    .append(" ").append(app.settings.altitudeUnitLabel).append("<br/>");
        }
        if (track.maxAltitude > Integer.MIN_VALUE) {
            reportHtml.append(r.getString(R.string.alt_max)).append(": ")
                    .append((int) (track.maxAltitude * app.settings.altitudeFactor))
                    .append(" ").append(app.settings.altitudeUnitLabel).append("<br/>");
        }
        // Gives the climb rate in altitude units per hour, as in buildSegmentHtml, and the time
        // guard prevents division by zero.
        if (track.totalAscentTime > 0) {
            reportHtml.append(r.getString(R.string.velo_up)).append(": ")
                    .append(df.format((track.totalElevationGain * app.settings.altitudeFactor * 3.6e6)
                            / track.totalAscentTime)).append(" ").append(app.settings.altitudeUnitLabel).append("/h")
                    .append("<br/>");
        }
        if (track.totalDescentTime > 0) {
            reportHtml.append(r.getString(R.string.velo_down)).append(": ")
                    .append(df.format((track.totalElevationLoss * app.settings.altitudeFactor * 3.6e6)
                            / track.totalDescentTime)).append(" ").append(app.settings.altitudeUnitLabel).append("/h")
                    .append("<br/>");
        }
        if (track.totalElevationGain > 0) {
            reportHtml.append(r.getString(R.string.pref_dash_upalt)).append(": ")
                    .append((int) (track.totalElevationGain * app.settings.altitudeFactor)).append(" ")
                    .append(app.settings.altitudeUnitLabel).append("<br/>");
        }
        // Loss is shown for any non-zero value, while gain is shown only for a positive one.
        if (track.totalElevationLoss != 0) {
            reportHtml.append(r.getString(R.string.pref_dash_downalt)).append(": ")
                    .append((int) (track.totalElevationLoss * app.settings.altitudeFactor)).append(" ")
                    .append(app.settings.altitudeUnitLabel).append("<br/>");
        }
        if (track.totalAscentTime > 0) {
            reportHtml.append(r.getString(R.string.tiempo_up)).append(": ")
                    .append(TimeFormat.formatDuration(track.totalAscentTime)).append("<br/>");
        }
        if (track.totalDescentTime > 0) {
            reportHtml.append(r.getString(R.string.tiempo_down)).append(": ")
                    .append(TimeFormat.formatDuration(track.totalDescentTime)).append("<br/>");
        }
        // Heart-rate rows and the calorie estimate appear only when the observer packet exists and
        // its heart-rate stats report data. Min, max and average are truncated to int.
        Packet bt = track.getObserver();
        if (bt != null && bt.heartRate.hasData()) {
            Packet.Stats stats = bt.heartRate;
            reportHtml.append(r.getString(R.string.pref_dash_min_hrm)).append(": ")
                    .append((int) stats.min).append("<br/>");
            reportHtml.append(r.getString(R.string.pref_dash_max_hrm)).append(": ")
                    .append((int) stats.max).append("<br/>");
            reportHtml.append(r.getString(R.string.pref_dash_med_hrm)).append(": ")
                    .append((int) stats.avg).append("<br/>");
            // Calories come from the fitness model in settings, given the moving time clamped at
            // zero, the average heart rate and track.scale.
            long moving = track.totalDuration - track.pausedTime;
            if (moving < 0) moving = 0;
            reportHtml.append(r.getString(R.string.calories)).append(": ")
                    .append(String.valueOf((int) app.settings.fitnessModel.calories(moving, stats.avg, track.scale))).append("<br/>");
        }
        reportHtml.append("</p>");
        // The closing rule is appended whether or not the title was drawn.
        reportHtml.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
        return reportHtml.toString();
    }

    /**
     * Builds a table with two header rows, labels then units, followed by one data row per split
     * of each segment. The split length is the unit's size times a multiplier, so long tracks get
     * fewer rows.
     */
    public static String buildSplitsTable(Track track) {
        // Pads minutes and seconds to at least two digits: 5 becomes 05, while 125 stays 125.
        DecimalFormat twoDForm = new DecimalFormat("00");
        DecimalFormat df = new DecimalFormat("#.##");
        StringBuilder reportHtml = new StringBuilder();
        Aplicacion app = Aplicacion.instance;
        Resources r = app.getResources();
        String splitMarker = null;
        int multiplicador = 1;

        String unidades = app.settings.distanceUnitLabel;
        double divisor;

        // Yards and feet report splits in miles, metres in kilometres, and nautical miles in
        // nautical miles. The divisor is the length of that split unit in track distance units,
        // 1000 for km. Any other label leaves splitMarker null and the divisor 0.
        switch (unidades) {
            case "yd":
            case "ft":
            case "mi": // milla terrestre
                splitMarker = "mi";
                divisor = 1609.344000614692;
                break;
            case "NM": // milla nautica
                splitMarker = "NM";
                divisor = 1852.000001563088;
                break;
            case "m":
            case "km":
                splitMarker = "km";
                divisor = 1000;
                break;
            default:
                divisor = 0;
                break;
        }

        // Over 100,000 the split grows tenfold, and over 1,000,000 a hundredfold, so a 150,000 m
        // track shown in km gets 10 km splits.
        if (track.totalDistance > 1e6)
            multiplicador = 100;
        else if (track.totalDistance > 1e5)
            multiplicador = 10;

        reportHtml.append("<table border=\"1\">\n");
        reportHtml.append("<tr>\n");
        reportHtml.append("<th>\n");
        reportHtml.append(r.getString(R.string.dist_t));
        reportHtml.append("</th>\n");
        reportHtml.append("<th>\n");
        reportHtml.append(r.getString(R.string.time_t));
        reportHtml.append("</th>\n");
        reportHtml.append("<th>\n");
        reportHtml.append(r.getString(R.string.pace_t));
        reportHtml.append("</th>\n");
        reportHtml.append("<th>\n");
        reportHtml.append(r.getString(R.string.velo_t));
        reportHtml.append("</th>\n");
        reportHtml.append("<th>\n");
        reportHtml.append(r.getString(R.string.altup_t));
        reportHtml.append("</th>\n");
        reportHtml.append("<th>\n");
        reportHtml.append(r.getString(R.string.altdown_t));
        reportHtml.append("</th>\n");
        reportHtml.append("</tr>\n");
        // The second header row shows the unit of each column instead of data.
        reportHtml.append("<tr>\n");
        reportHtml.append("<td>\n");
        reportHtml.append(splitMarker);
        reportHtml.append("</td>\n");
        reportHtml.append("<td>\n");
        reportHtml.append("mm:ss");
        reportHtml.append("</td>\n");
        reportHtml.append("<td>\n");
        reportHtml.append(splitMarker).append("/h");
        reportHtml.append("</td>\n");
        reportHtml.append("<td>\n");
        reportHtml.append(app.settings.speedUnitLabel);
        reportHtml.append("</td>\n");
        reportHtml.append("<td>\n");
        reportHtml.append(app.settings.altitudeUnitLabel);
        reportHtml.append("</td>\n");
        reportHtml.append("<td>\n");
        reportHtml.append(app.settings.altitudeUnitLabel);
        reportHtml.append("</td>\n");
        reportHtml.append("</tr>\n");

        for (Track.Segment segment : track.getSegments()) {
            // Cumulative distance restarts with every segment
            Double cumulative_dist = 0.0;
            // Each array holds the split's distance at index 0, its time in milliseconds at 2, its
            // speed at 3, its ascent at 4 and its descent at 5.
            for (double[] vamos : SegmentStats.computeSplits(segment, divisor * multiplicador)) {
                reportHtml.append("<tr>\n");
                cumulative_dist += vamos[0];
                // Tramos
                reportHtml.append("<td>\n");
                // Cumulative distance is divided by the unit divisor only, not by the multiplier,
                // so 10 km splits read 10, 20, 30.
                reportHtml.append(df.format(cumulative_dist / divisor));
                reportHtml.append("</td>\n");
                //Tiempos
                reportHtml.append("<td>\n");
                // Minutes are the whole milliseconds divided by 60000, and seconds are the
                // remainder divided by 1000, so 330500 gives 05:30.
                reportHtml.append(twoDForm.format(((long) vamos[2]) / 60000L));
                reportHtml.append(":");
                reportHtml.append(twoDForm.format((int) ((long) vamos[2] - ((long) vamos[2] / 60000L) * 60000L) / 1000));
                reportHtml.append("</td>\n");
                // Paso
                reportHtml.append("<td>\n");
                // Split distance in units divided by split time in hours, so 1000 m over 330500 ms
                // with divisor 1000 gives about 10.89 per hour.
                reportHtml.append(df.format(vamos[0]/
                                divisor
                                / (vamos[2] / 3.6e6)));
                reportHtml.append("</td>\n");
                // Velocidad
                reportHtml.append("<td>\n");
                // Speed is the only column passed through the settings speed converter, while
                // ascent and descent print with up to two decimals.
                reportHtml.append(app.settings.speedConverter.format(vamos[3]));
                reportHtml.append("</td>\n");
                // Ascent
                reportHtml.append("<td>\n");
                reportHtml.append(df.format(vamos[4]));
                reportHtml.append("</td>\n");
                // Descent
                reportHtml.append("<td>\n");
                reportHtml.append(df.format(vamos[5]));
                reportHtml.append("</td>\n");
                reportHtml.append("</tr>\n");
            }
        }
        reportHtml.append("</table>\n");
        return reportHtml.toString();
    }
}
