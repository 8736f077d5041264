package unnamed;

/** Posted when map tiles became available or must be drawn again (a map pack opened, memory freed); the map redraws. */
public class MapInfoEvent extends Processor<MapInfoListener> {
    public static final Processor.Result<MapInfoListener> TYPE = new Processor.Result<>();

    @Override
    public Processor.Result<MapInfoListener> createResult() {
        return TYPE;
    }

    @Override
    public void process(MapInfoListener listener) {
        listener.onMapInfo(this);
    }
}
