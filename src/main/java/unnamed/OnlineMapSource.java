/*
 * Builds a composite online map from known maps. Each requested id picks the first map whose
 * timestamp equals it, and a copy of that map gets the opacity and enabled flag at the same index;
 * the copies are stacked in id order. The first copy supplies the projection and datum, and
 * CompositeMultiMap.commonLayers derives the zoom layers from the copies. Both getters return the
 * same live list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An online map source; made from other online sources (by their ids, each with its opacity and
 * on/off flag) it is a composite that draws them one over another.
 */
public class OnlineMapSource extends MapParams implements LayerProvider {
    public final ArrayList<MapSource> sources = new ArrayList<>();

    public OnlineMapSource() {
    }

    public OnlineMapSource(List<MapSource> maps, String name, long[] ids, float[] opacity, boolean[] enabled) {
        for (int i = 0; i < ids.length; i++) {
            for (MapSource m : maps) {
                // Ids that match no map are skipped, so sources can be shorter than ids, but
                // opacity and enabled are still read at each id's index.
                if (m.getTimestamp() == ids[i]) {
                    MapSource layer = m.copy();
                    if (m instanceof MapParams) {
                        layer = new MapParams();
                        m.copyInto(layer);
                    }
                    layer.setOpacity(opacity[i]);
                    layer.setEnabled(enabled[i]);
                    sources.add(layer);
                    break;
                }
            }
        }
        setName(name);
        setMapId(name);
        setType(MapType.MULTI_ONLINE);
        setProvider(this);
        if (!sources.isEmpty()) {
            MapSource first = sources.get(0);
            setProjection(first.getProjection());
            setDatum(first.getDatum());
            layers = CompositeMultiMap.commonLayers(this, sources);
        }
    }

    public ArrayList<MapSource> getSources() {
        return sources;
    }

    @Override
    public ArrayList<MapSource> getLayers() {
        return sources;
    }
}
