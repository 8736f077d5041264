package unnamed;

/** Receives the logger state changes (StateEvent). */
public interface EventSubscriber {
    void onEvent(StateEvent event);
}
