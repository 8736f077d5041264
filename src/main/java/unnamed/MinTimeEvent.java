/*
 * Carries a new minimum fix interval to every MinTimeListener. Processor dispatches it by calling
 * process for each listener.
 */
package unnamed;

/** Posted when the minimum time between location fixes changes (milliseconds). */
public class MinTimeEvent extends Processor<MinTimeListener> {
    /**
     * All instances return this one TYPE from createResult, so they share a single key.
     */
    public static final Processor.Result<MinTimeListener> TYPE = new Processor.Result<>();
    public final long minTime;

    public MinTimeEvent(long minTime) {
        this.minTime = minTime;
    }

    @Override
    public Processor.Result<MinTimeListener> createResult() {
        return TYPE;
    }

    @Override
    public void process(MinTimeListener listener) {
        // Dispatches to the listener with this event.
        listener.onMinTimeChanged(this);
    }
}
