package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.List;

/**
 * Reads a WMS GetCapabilities document into the WmsLayer the WMS creation screen edits: the
 * GetMap address, version, image format, the reference system (EPSG:4326, in which the map asks
 * for its tiles) and the named layers with their titles.
 */
public final class WmsCapabilitiesParser {

    private WmsCapabilitiesParser() {
    }

    /** Asks the server for its capabilities as WMS 1.1.1, or as 1.3.0 when version13 is set. */
    public static WmsLayer fetchCapabilities(String url, String user, String password, boolean version13) throws Exception {
        String version = version13 ? "1.3.0" : "1.1.1";
        Document doc = CapabilitiesReader.fetch(HttpRequestUtil.appendQuery(url, "SERVICE=WMS&REQUEST=GetCapabilities&VERSION=" + version), user, password, null);
        Element root = doc.getDocumentElement();
        WmsLayer w = new WmsLayer();
        w.user = user;
        w.password = password;
        w.version = root.getAttribute("version").length() > 0 ? root.getAttribute("version") : version;
        w.url = url;
        for (Element getMap : CapabilitiesReader.all(root, "GetMap")) {
            for (Element res : CapabilitiesReader.all(getMap, "OnlineResource")) {
                String href = res.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                if (href.length() > 0) {
                    w.url = href;
                    break;
                }
            }
            List<Element> formats = CapabilitiesReader.children(getMap, "Format");
            if (!formats.isEmpty()) w.format = formats.get(0).getTextContent().trim();
            for (Element f : formats) if ("image/png".equals(f.getTextContent().trim())) w.format = "image/png";
        }
        // tiles are requested by their latitude/longitude corners (WmsLayer.toMapSource)
        w.srs = "EPSG:4326";
        for (Element layer : CapabilitiesReader.all(root, "Layer")) {
            String name = CapabilitiesReader.text(layer, "Name");
            if (name != null && name.length() > 0) {
                String title = CapabilitiesReader.text(layer, "Title");
                w.namedLayers.add(new String[]{name, title == null || title.length() == 0 ? name : title});
            }
        }
        return w;
    }

    /** The names of the named layers, or their titles. */
    public static String[] getLayerNames(WmsLayer layer, boolean titles) {
        String[] out = new String[layer.namedLayers.size()];
        for (int i = 0; i < out.length; i++) out[i] = layer.namedLayers.get(i)[titles ? 1 : 0];
        return out;
    }
}
