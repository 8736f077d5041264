package unnamed;

/** The map's information changed (tiles loaded, map info layer updated): the map view redraws. */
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
