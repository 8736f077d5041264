package unnamed;

/**
 * Receives an Event3 result through onFix.
 */
public interface ResultCallback4 {
    void onFix(Event3 ev);
}
