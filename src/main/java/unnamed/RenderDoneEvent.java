package unnamed;

/** Posted when a layer or overlay has drawn new content; the map screens redraw. */
public class RenderDoneEvent extends Processor<RenderDoneListener> {
    public static final Processor.Result<RenderDoneListener> TYPE = new Processor.Result<>();

    @Override
    public Processor.Result<RenderDoneListener> createResult() {
        return TYPE;
    }

    @Override
    public void process(RenderDoneListener listener) {
        listener.onRenderDone(this);
    }
}
