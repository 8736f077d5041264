package unnamed;

/** Posted when the downloaded or installed maps changed; the map selector reloads its lists. */
public class Event2 extends Processor<Callback> {
    public static final Processor.Result<Callback> MAP_CHANGED = new Processor.Result<>();

    @Override
    public Processor.Result<Callback> createResult() {
        return MAP_CHANGED;
    }

    @Override
    public void process(Callback listener) {
        listener.onResult(this);
    }
}
