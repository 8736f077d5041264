/*
 * Fetches a WMTS capabilities document and turns its Contents into a WmtsConfig in two passes. The
 * first pass reads every TileMatrixSet into a map keyed by its identifier. The second pass builds
 * one WmtsLayerGroup per Layer and resolves that layer's TileMatrixSetLink entries through the
 * map, so a layer can link a set that is listed after it. Groups keep document order, and
 * getLayerNames reads their titles back in that order.
 */
package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a WMTS GetCapabilities document into a WmtsConfig: one group per layer with its styles,
 * formats, REST template and bounding box, and the tile matrix sets it links with their matrices.
 */
public final class WmtsParser {

    private WmtsParser() {
    }

    public static WmtsConfig loadCapabilities(String url, String user, String password, ArrayList<Map.Entry<String, String>> headers) throws Exception {
        // The URL is used unchanged when it already names the request (the check ignores case) or
        // ends in ".xml", as a static capabilities file does; otherwise the standard WMTS 1.0.0
        // query is appended. config.url still keeps the URL as given.
        String request = url.toLowerCase().contains("request=getcapabilities") || url.toLowerCase().endsWith(".xml") ? url
                : HttpRequestUtil.appendQuery(url, "SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0");
        Document doc = CapabilitiesReader.fetch(request, user, password, headers);
        Element root = doc.getDocumentElement();
        WmtsConfig config = new WmtsConfig();
        config.url = url;
        config.user = user;
        config.pass = password;
        // This is the caller's list itself, not a copy, so later changes to either list show in
        // both.
        config.heads = headers;
        Element contents = CapabilitiesReader.child(root, "Contents");
        // Without a Contents element the config keeps its empty groups array, and toMapSource then
        // gives null.
        if (contents == null) return config;
        // If two sets share an identifier, the later one replaces the earlier in the map. Every
        // set is still read, even one no layer links.
        Map<String, WmtsConfig.WmtsLayerSet> sets = new HashMap<>();
        for (Element tms : CapabilitiesReader.children(contents, "TileMatrixSet")) {
            WmtsConfig.WmtsLayerSet set = new WmtsConfig.WmtsLayerSet();
            set.layerSetId = CapabilitiesReader.text(tms, "Identifier");
            set.srs = CapabilitiesReader.text(tms, "SupportedCRS");
            List<Element> matrices = CapabilitiesReader.children(tms, "TileMatrix");
            set.tiles = new WmtsConfig.WmtsTileMatrix[matrices.size()];
            for (int i = 0; i < set.tiles.length; i++) {
                Element m = matrices.get(i);
                WmtsConfig.WmtsTileMatrix t = new WmtsConfig.WmtsTileMatrix();
                t.zid = CapabilitiesReader.text(m, "Identifier");
                // Identifier, ScaleDenominator, TopLeftCorner and the four size elements are
                // treated as required: a missing or non-numeric value makes a parse call throw,
                // and the whole load fails.
                t.scale = Double.parseDouble(CapabilitiesReader.text(m, "ScaleDenominator"));
                // The corner is taken in the order written: "-20037508.34 20037508.34" gives minX
                // -20037508.34 and maxY 20037508.34. No swap is made for systems that list
                // northing first.
                String[] corner = CapabilitiesReader.text(m, "TopLeftCorner").split("\\s+");
                t.minX = Double.parseDouble(corner[0]);
                t.maxY = Double.parseDouble(corner[1]);
                t.tileWidth = Integer.parseInt(CapabilitiesReader.text(m, "TileWidth"));
                t.tileHeight = Integer.parseInt(CapabilitiesReader.text(m, "TileHeight"));
                // MatrixWidth and MatrixHeight are counts of tiles, not pixels.
                // WmtsTileMatrix.getTileCorner multiplies them by the tile size and the pixel
                // span.
                t.xTiles = Integer.parseInt(CapabilitiesReader.text(m, "MatrixWidth"));
                t.yTiles = Integer.parseInt(CapabilitiesReader.text(m, "MatrixHeight"));
                set.tiles[i] = t;
            }
            sets.put(set.layerSetId, set);
        }
        List<WmtsConfig.WmtsLayerGroup> groups = new ArrayList<>();
        for (Element layer : CapabilitiesReader.children(contents, "Layer")) {
            // WmtsLayerGroup is an inner class, so each group is created through its config.
            WmtsConfig.WmtsLayerGroup g = config.new WmtsLayerGroup();
            g.layerId = CapabilitiesReader.text(layer, "Identifier");
            String title = CapabilitiesReader.text(layer, "Title");
            g.layer = title == null || title.length() == 0 ? g.layerId : title;
            List<Element> formats = CapabilitiesReader.children(layer, "Format");
            // The first listed Format is the default. A tile ResourceURL with its own format
            // attribute replaces it below.
            if (!formats.isEmpty()) g.format = formats.get(0).getTextContent().trim();
            List<WmtsConfig.WmtsItem> styles = new ArrayList<>();
            for (Element s : CapabilitiesReader.children(layer, "Style")) {
                WmtsConfig.WmtsItem item = new WmtsConfig.WmtsItem();
                item.identifier = CapabilitiesReader.text(s, "Identifier");
                String st = CapabilitiesReader.text(s, "Title");
                // A style title falls back to the identifier only when it is absent. A layer title
                // (above) also falls back when it is empty.
                item.name = st == null ? item.identifier : st;
                // The first style is kept until a style marked isDefault="true" appears. For
                // styles A, B (default) and C the result is B. If several are marked default, the
                // last one wins.
                if (g.style == null || "true".equals(s.getAttribute("isDefault"))) g.style = item.identifier;
                styles.add(item);
            }
            g.styles = styles.toArray(new WmtsConfig.WmtsItem[0]);
            // Only resourceType "tile" counts. With several tile templates, the last one and its
            // format win.
            for (Element r : CapabilitiesReader.children(layer, "ResourceURL")) {
                if ("tile".equals(r.getAttribute("resourceType"))) {
                    g.urlTemplate = r.getAttribute("template");
                    g.format = r.getAttribute("format").length() > 0 ? r.getAttribute("format") : g.format;
                }
            }
            Element box = CapabilitiesReader.child(layer, "WGS84BoundingBox");
            if (box != null) {
                // WGS84 corners are read as longitude then latitude: LowerCorner "-10 35" gives
                // minX -10 and minY 35.
                String[] lc = CapabilitiesReader.text(box, "LowerCorner").split("\\s+");
                String[] uc = CapabilitiesReader.text(box, "UpperCorner").split("\\s+");
                g.minX = Double.parseDouble(lc[0]);
                g.minY = Double.parseDouble(lc[1]);
                g.maxX = Double.parseDouble(uc[0]);
                g.maxY = Double.parseDouble(uc[1]);
            }
            List<WmtsConfig.WmtsLayerSet> linked = new ArrayList<>();
            for (Element link : CapabilitiesReader.children(layer, "TileMatrixSetLink")) {
                // Links naming a set that was not read are dropped. The rest keep link order, and
                // WmtsConfig.toMapSource uses only the first.
                WmtsConfig.WmtsLayerSet set = sets.get(CapabilitiesReader.text(link, "TileMatrixSet"));
                if (set != null) linked.add(set);
            }
            g.layerSets = linked.toArray(new WmtsConfig.WmtsLayerSet[0]);
            groups.add(g);
        }
        config.groups = groups.toArray(new WmtsConfig.WmtsLayerGroup[0]);
        return config;
    }

    /** The titles of the layers, in document order. */
    public static String[] getLayerNames(WmtsConfig config) {
        String[] out = new String[config.groups.length];
        // The titles fall back to identifiers, so an entry is null only when a layer has neither.
        for (int i = 0; i < out.length; i++) out[i] = config.groups[i].layer;
        return out;
    }
}
