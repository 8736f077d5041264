package unnamed;

/**
 * Receives the APRS-IS packets that AprsClient reads, and its connection faults.
 */
public interface AprsListener {
    void onEvent(AprsPacketEvent event);
}
