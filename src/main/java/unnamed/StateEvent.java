package unnamed;

/** Posted by a logger when its state (created, started, paused) changes. */
public class StateEvent extends Processor<EventSubscriber> {
    public static final Processor.Result<EventSubscriber> TYPE = new Processor.Result<>();
    /** The logger whose state changed. */
    public final AbstractLogger holder;

    public StateEvent(AbstractLogger holder) {
        this.holder = holder;
    }

    @Override
    public Processor.Result<EventSubscriber> createResult() {
        return TYPE;
    }

    @Override
    public void process(EventSubscriber listener) {
        listener.onEvent(this);
    }
}
