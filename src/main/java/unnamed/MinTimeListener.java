package unnamed;

/** Receives a new minimum time between location fixes (MinTimeEvent). */
public interface MinTimeListener {
    void onMinTimeChanged(MinTimeEvent event);
}
