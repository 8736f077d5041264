/*
 * Creates a store, a queue, a log and a sink bound to the store, and registers or unregisters
 * PreferencesEditor listeners on that sink.
 */
package unnamed;

public class EventRouter {
    public final MapConfig eventStore = new MapConfig();

    public final EventQueue eventQueue = new EventQueue();

    public final EventLog eventLog = new EventLog();

    public final EventSink eventSink = new StoreEventSink(eventStore);

    public void register(PreferencesEditor listener) {
        eventSink.add(listener);
    }

    public void unregister(PreferencesEditor listener) {
        eventSink.remove(listener);
    }
}
