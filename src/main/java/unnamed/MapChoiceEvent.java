package unnamed;

import java.util.ArrayList;

/** Posted when several maps cover the position at the requested zoom, so the user must choose. */
public class MapChoiceEvent extends Processor<MapChoiceListener> {
    public static final Processor.Result<MapChoiceListener> KEY = new Processor.Result<>();
    public final ArrayList<MapSource> maps;
    public final int zoom;
    public final float imageZoom;

    public MapChoiceEvent(ArrayList<MapSource> maps, int zoom, float imageZoom) {
        this.maps = maps;
        this.zoom = zoom;
        this.imageZoom = imageZoom;
    }

    @Override
    public Processor.Result<MapChoiceListener> createResult() {
        return KEY;
    }

    @Override
    public void process(MapChoiceListener listener) {
        listener.onMapChoice(this);
    }
}
