package unnamed;

import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * The base of the app's loggers and live layers (sensors, live tracking, overlays, route tracking).
 * ServiceManager keeps one per kind: start/stop are the user's commands, onPause/onResume follow the
 * map screen, saveState/restoreState keep a running logger alive across a restart of the app.
 */
public abstract class AbstractLogger {

    /** Speaks the logger's announcements. */
    public static class Speaker implements TextToSpeech.OnInitListener {
        private final TextToSpeech engine;
        private boolean ready;

        public Speaker(Aplicacion app) {
            engine = new TextToSpeech(app, this);
        }

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                engine.setLanguage(Locale.getDefault());
                ready = true;
            }
        }

        /** Speaks the text; queueMode is TextToSpeech.QUEUE_ADD or QUEUE_FLUSH. Ignored until the engine is ready. */
        public void speak(String text, int queueMode) {
            if (ready && text != null) {
                engine.speak(text, queueMode, null, null);
            }
        }

        public void shutdown() {
            ready = false;
            engine.shutdown();
        }
    }

    public final Aplicacion app = Aplicacion.instance;
    public LoggerConstants.State state = LoggerConstants.State.CREATED;
    /** The announcer while alerts are on (startAlerts), else null. */
    public Speaker tts;

    /** The kind this logger is registered under in ServiceManager. */
    public abstract LoggerConstants.Kind getKind();

    /**
     * Starts logging at the user's command; the arguments are those of the kind (devices, options).
     * Subclasses start their work and call this first: it registers the logger and marks it started.
     */
    public void start(Object... args) {
        app.services.register(this);
        state = LoggerConstants.State.STARTED;
        publishState();
    }

    /** Stops logging at the user's command; subclasses stop their work and call this. */
    public void stop() {
        state = LoggerConstants.State.CREATED;
        stopAlerts();
        publishState();
    }

    /** Reads the logger's settings from the current profile. */
    public void loadPreferences() {
    }

    /** The map screen goes to the background. */
    public void onPause() {
    }

    /** The map screen is back. */
    public void onResume() {
    }

    /** Saves the running state (StateStore) so restoreState can resume it after a restart. */
    public void saveState() {
    }

    /** Resumes the saved running state (StateStore), or drops it when discard is set. */
    public void restoreState(boolean discard) {
    }

    /** The app closes the logger for good. */
    public void onDestroy() {
        stopAlerts();
    }

    /** Speaks the logger's periodic announcement (values, zones) while alerts are on. */
    public void announceTts() {
    }

    /** The layer the logger draws on the map, or null. */
    public MapLayer2 getOverlay() {
        return null;
    }

    public LoggerConstants.State getState() {
        return state;
    }

    public boolean isRunning() {
        return state != LoggerConstants.State.CREATED;
    }

    /** Tells the screens that the state changed. */
    public void publishState() {
        app.initNotifier.post(new StateEvent(this));
    }

    /** Turns the spoken announcements on. */
    public void startAlerts() {
        if (tts == null) {
            tts = new Speaker(app);
        }
    }

    /** Turns the spoken announcements off. */
    public void stopAlerts() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
