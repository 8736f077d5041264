/*
 * Runs one self-rescheduling tick on the main thread that calls every added listener with the
 * wall-clock time about once a second. addListener starts the tick with the first listener and
 * removeListener cancels it with the last; list changes and the tick's snapshot all take the
 * instance lock.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Shared clock tick: while at least one listener is added, the listeners hear the current time
 * once a second on the main thread.
 */
public class TimeProvider {

    public interface TimeListener {
        /** The clock ticked; time is System.currentTimeMillis(). */
        default void onTime(long time) {
        }
    }

    private static TimeProvider instance;

    private final ArrayList<TimeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            ArrayList<TimeListener> copy;
            synchronized (TimeProvider.this) {
                if (listeners.isEmpty()) {
                    return;
                }
                // Listeners are called on a copy, outside the lock, so one may add or remove
                // listeners from onTime.
                copy = new ArrayList<>(listeners);
            }
            for (TimeListener l : copy) {
                l.onTime(now);
            }
            // Waits until the next whole second: at now % 1000 = 250 the next tick comes 750 ms
            // later.
            handler.postDelayed(this, 1000 - now % 1000);
        }
    };

    public static synchronized TimeProvider getInstance() {
        if (instance == null) {
            instance = new TimeProvider();
        }
        return instance;
    }

    public synchronized void addListener(TimeListener listener) {
        // A listener added twice is kept once, so it hears each tick once and one remove drops it.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            handler.post(tick);
        }
    }

    public synchronized void removeListener(TimeListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            handler.removeCallbacks(tick);
        }
    }
}
