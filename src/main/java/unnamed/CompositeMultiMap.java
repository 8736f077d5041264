package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An offline map made of up to four offline maps drawn one over another, each with its opacity
 * and on/off flag, over the zoom levels they share (or the zooms given).
 */
public class CompositeMultiMap extends MapSource implements LayerProvider {
    public final ArrayList<MapSource> sources = new ArrayList<>();
    public String[] zooms;

    /** From stored paths: each path is looked up in maps. */
    public CompositeMultiMap(List<MapSource> maps, String name, String[] paths, float[] opacity, boolean[] enabled, String[] zooms) {
        ArrayList<MapSource> found = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            for (MapSource m : maps) {
                if (paths[i].equals(m.getPath())) {
                    MapSource layer = m.copy();
                    layer.setOpacity(opacity[i]);
                    layer.setEnabled(enabled[i]);
                    found.add(layer);
                    break;
                }
            }
        }
        init(name, found, zooms);
    }

    public CompositeMultiMap(String name, List<MapSource> layers, float[] opacity, boolean[] enabled, String[] zooms) {
        ArrayList<MapSource> found = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            MapSource layer = layers.get(i).copy();
            layer.setOpacity(opacity[i]);
            layer.setEnabled(enabled[i]);
            found.add(layer);
        }
        init(name, found, zooms);
    }

    public final void init(String name, ArrayList<MapSource> found, String[] zooms) {
        sources.addAll(found);
        this.zooms = zooms;
        setName(name);
        setMapId(name);
        setType(MapType.MULTI_OFFLINE);
        setProvider(this);
        if (!sources.isEmpty()) {
            setProjection(sources.get(0).getProjection());
            setDatum(sources.get(0).getDatum());
            setPath(sources.get(0).getPath());
            layers = commonLayers(this, sources);
            if (zooms != null && zooms.length > 0) {
                ArrayList<MapLayer> kept = new ArrayList<>();
                for (MapLayer l : layers) {
                    for (String z : zooms) {
                        // a zoom ("12") or a layer's zoom range as the creation screen gives it ("12-16")
                        String[] range = z.trim().split("-");
                        if (l.zoom >= Integer.parseInt(range[0]) && l.zoom <= Integer.parseInt(range[range.length - 1])) {
                            kept.add(l);
                            break;
                        }
                    }
                }
                layers = kept.toArray(new MapLayer[0]);
            }
        }
    }

    /** The first map's levels whose zoom every other map also has. */
    public static MapLayer[] commonLayers(MapSource owner, List<MapSource> maps) {
        ArrayList<MapLayer> common = new ArrayList<>();
        MapSource first = maps.get(0);
        if (first.layers == null) return new MapLayer[0];
        for (MapLayer l : first.layers) {
            boolean all = true;
            for (MapSource m : maps) {
                boolean has = false;
                if (m.layers != null) {
                    for (MapLayer o : m.layers) {
                        if (o.zoom == l.zoom) has = true;
                    }
                }
                all &= has;
            }
            if (all) common.add(l);
        }
        return common.toArray(new MapLayer[0]);
    }

    /** The zooms or zoom ranges kept, comma separated, or null for all. */
    public String getZooms() {
        if (zooms == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String z : zooms) {
            if (sb.length() > 0) sb.append(",");
            sb.append(z);
        }
        return sb.toString();
    }

    @Override
    public ArrayList<MapSource> getLayers() {
        return sources;
    }
}
