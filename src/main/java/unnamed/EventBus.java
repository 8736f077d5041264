package unnamed;

/**
 * The app's event bus (Aplicacion.initNotifier). An event is a Processor: its createResult() is the
 * key its listeners register under, and its process(listener) calls the listener.
 */
public abstract class EventBus {

    /** Hands the event to every listener registered under its key. A null event is ignored. */
    public abstract void post(Processor<?> event);

    public abstract <H> void register(Processor.Result<H> key, H listener);

    public abstract <H> void unregister(Processor.Result<H> key, H listener);

    /** Lets subclasses call the event with one listener. */
    protected <H> void dispatchEvent(Processor<H> event, H listener) {
        event.process(listener);
    }
}
