package unnamed;

/** Told when a layer has new content drawn and the map should be redrawn. */
public interface RenderDoneListener {
    void onRenderDone(RenderDoneEvent event);
}
