package unnamed;

/** A progress message of a long job (start-up stages, map scan); an empty message ends it. */
public class ProgressEvent extends Processor<ProgressCallback> {
    public static final Processor.Result<ProgressCallback> PROGRESS = new Processor.Result<>();
    public final String message;

    public ProgressEvent(String message) {
        this.message = message;
    }

    @Override
    public Processor.Result<ProgressCallback> createResult() {
        return PROGRESS;
    }

    @Override
    public void process(ProgressCallback listener) {
        listener.onProgress(this);
    }
}
