/*
 * createResult gives the shared TYPE key, and process calls the listener's onMapChange with this
 * event.
 */
package unnamed;

/** The map shown changed: listeners redraw it. */
public class MapChangeEvent extends Processor<MapChangeListener> {
    public static final Processor.Result<MapChangeListener> TYPE = new Processor.Result<>();

    @Override
    public Processor.Result<MapChangeListener> createResult() {
        return TYPE;
    }

    @Override
    public void process(MapChangeListener listener) {
        listener.onMapChange(this);
    }
}
