package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashMap;

/**
 * Plays the alarm sounds chosen in the settings (ringtone URIs): a sensor's alarm, a lost
 * connection. Each URI plays once at a time; cancel stops it.
 */
public final class AlarmHelper {

    private static final HashMap<String, Ringtone> playing = new HashMap<>();
    /** The sound playAlarm plays; null plays the device's default alarm. */
    private static String source;
    /** The tone generator of the countdown's tick, made once and reused. */
    private static ToneGenerator tick;

    private AlarmHelper() {
    }

    /** Plays the sound of the given URI; an empty or null URI (no sound chosen) plays nothing. */
    public static synchronized void play(String uri) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        Ringtone current = playing.get(uri);
        if (current != null && current.isPlaying()) {
            return;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(Aplicacion.instance, Uri.parse(uri));
        if (ringtone != null) {
            playing.put(uri, ringtone);
            ringtone.play();
        }
    }

    /** Stops the sound of the given URI if it plays. */
    public static synchronized void cancel(String uri) {
        Ringtone ringtone = uri == null ? null : playing.remove(uri);
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /** Sets the sound playAlarm plays; null for the device's default alarm. */
    public static synchronized void setSource(String uri) {
        source = uri;
    }

    /** Plays the given alarm sound, or when null the one set with setSource, else the default alarm. */
    public static synchronized void playAlarm(String uri) {
        if (uri == null) {
            uri = source;
        }
        if (uri == null) {
            Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            uri = alarm == null ? null : alarm.toString();
        }
        play(uri);
    }

    /** Plays the alarm set with setSource, else the device's default alarm. */
    public static void playAlarm() {
        playAlarm(null);
    }

    /** A short beep, as the countdown's tick. */
    public static synchronized void playTick() {
        if (tick == null) {
            tick = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        tick.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /** Plays the sound of the given URI (none when null) and vibrates when asked. */
    public static void alert(String uri, boolean vibrate) {
        play(uri);
        if (vibrate) {
            Vibrator vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(500L);
            }
        }
    }

    /** A short buzz (30 ms) that answers a touch. */
    public static void clickFeedback() {
        Vibrator vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(30L);
        }
    }

    /** Stops every sound that plays. */
    public static synchronized void stopAll() {
        for (Ringtone ringtone : playing.values()) {
            ringtone.stop();
        }
        playing.clear();
    }

    /** A waypoint comes near (distance in meters): the waypoint alarm sound, when the settings want it. */
    public static void waypointAlarm(Waypoint3 waypoint, double distance) {
        if (Aplicacion.instance.settings.wptSound) {
            play(Aplicacion.instance.settings.ringtoneWpt);
        }
    }
}
