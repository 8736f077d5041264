package unnamed;

/** Receives each new location (LocationEvent) from the bus. */
public interface LocationListener2 {
    void onEvent(LocationEvent event);
}
