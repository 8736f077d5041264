package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text forms of durations, dates, distances and elevations, in the units of the current profile.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A duration in milliseconds as H:MM:SS (hours may pass 24). */
    public static String formatDuration(long millis) {
        long s = Math.max(0, millis) / 1000L;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** Seconds as H:MM:SS. */
    public static String formatLong(long seconds) {
        return formatDuration(seconds * 1000L);
    }

    /** Seconds as M:SS. */
    public static String formatShort(long seconds) {
        long s = Math.max(0, seconds);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** A duration in milliseconds as words to be spoken, e.g. "1 hours 5 minutes". */
    public static String formatForSpeech(long millis) {
        long minutes = Math.max(0, millis) / 60000L;
        long hours = minutes / 60;
        minutes %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d hours %d minutes", hours, minutes);
        }
        return String.format(Locale.US, "%d minutes", minutes);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    public static String formatDateTime(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }

    /**
     * A distance in meters in the profile's units: the long unit (km, mi) from one long unit on, the
     * short unit (m, ft) below.
     */
    public static String formatDistance(double meters) {
        AppSettings s = Aplicacion.instance.settings;
        double longValue = meters * s.longDistanceFactor;
        if (longValue >= 1.0d || s.altitudeUnitLabel == null) {
            return String.format(Locale.getDefault(), "%.2f %s", longValue, s.longDistanceUnits);
        }
        return String.format(Locale.getDefault(), "%d %s", (int) (meters * s.altitudeFactor), s.altitudeUnitLabel);
    }

    /** An elevation in meters in the profile's altitude unit. */
    public static String formatElevation(double meters) {
        AppSettings s = Aplicacion.instance.settings;
        return String.format(Locale.getDefault(), "%d %s", (int) Math.round(meters * s.altitudeFactor), s.altitudeUnitLabel);
    }
}
