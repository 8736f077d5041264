package unnamed;

/**
 * Receives an Event3 result through onResult.
 */
public interface ResultCallback4 {
    void onResult(Event3 ev);
}
