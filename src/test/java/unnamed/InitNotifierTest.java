/*
 * Drives InitNotifier through the EventBus interface. A post reaches only the listeners registered
 * under that event's key. A listener registered twice still runs once, and after unregister it
 * gets no more events.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The app's bus hands an event to the listeners of its own key only, each once, until they unregister. */
public class InitNotifierTest {

    @Test
    public void postReachesTheListenersOfTheEventsKey() {
        EventBus bus = new InitNotifier();
        List<String> progress = new ArrayList<>();
        List<String> alarms = new ArrayList<>();
        ProgressCallback first = e -> progress.add("first:" + e.message);
        ProgressCallback second = e -> progress.add("second:" + e.message);
        bus.register(ProgressEvent.PROGRESS, first);
        bus.register(ProgressEvent.PROGRESS, second);
        // Registering the same listener a second time adds no second call, as the expected
        // "[first:maps, second:maps]" shows.
        bus.register(ProgressEvent.PROGRESS, first);
        bus.register(AlarmEvent.DEFAULT, e -> alarms.add("alarm"));

        bus.post(new ProgressEvent("maps"));
        assertEquals("[first:maps, second:maps]", progress.toString());
        assertEquals(0, alarms.size());

        bus.unregister(ProgressEvent.PROGRESS, first);
        bus.post(new ProgressEvent("done"));
        bus.post(new AlarmEvent());
        assertEquals("[first:maps, second:maps, second:done]", progress.toString());
        assertEquals(1, alarms.size());
    }
}
