/*
 * Routes each path to an XYZ tile, a WMS or WMTS request, or a stored file, and logs the tiles it
 * serves in tilesServed for tests.
 */
package standins;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map servers the map screens reach (tiles.example): XYZ tiles at /tiles/z/x/y.png,
 * each a PNG tile tinted from its coordinates; files for the download service at /files/NAME (the
 * bytes a test puts in files); a WMS 1.1.1 server at /wms and a WMTS server at /wmts whose
 * capabilities list the layers a test puts in layers (name, title) in web Mercator (WMTS: the
 * GoogleMapsCompatible matrix set, zooms 0 to wmtsMaxZoom), with GetMap and REST tiles. A tile
 * outside the world of its zoom is not found; tiles of a zoom in failingZooms answer 500 with no body.
 */
public final class MapServerService implements ServiceHost.Service {
    public static final String HOST = "tiles.example";
    /** The tiles served, "z/x/y" in the order asked. */
    public final List<String> tilesServed = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Integer> failingZooms = new CopyOnWriteArrayList<>();
    public final Map<String, String> layers = new java.util.LinkedHashMap<>();
    public int wmtsMaxZoom = 3;

    public MapServerService start() throws Exception {
        ServiceHost.register(this, HOST);
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        String[] p = r.path.substring(1).split("/");
        if (p.length == 4 && p[0].equals("tiles") && p[3].endsWith(".png")) {
            int z = Integer.parseInt(p[1]), x = Integer.parseInt(p[2]), y = Integer.parseInt(p[3].substring(0, p[3].length() - 4));
            if (x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) return Reply.status(404, "no such tile");
            if (failingZooms.contains(z)) return new Reply(500, "image/png", new byte[0]);
            tilesServed.add(z + "/" + x + "/" + y);
            return new Reply(200, "image/png", png(256, new Color((x * 40) & 255, (y * 40) & 255, (z * 20) & 255)));
        }
        // Unlike WMS, whose parameter names are not case-sensitive, only REQUEST or request and
        // the upper-case LAYERS, BBOX and WIDTH are read here.
        String request = r.param("REQUEST") != null ? r.param("REQUEST") : r.param("request");
        if (p[0].equals("wms") && "GetCapabilities".equalsIgnoreCase(request)) {
            StringBuilder xml = new StringBuilder("<WMT_MS_Capabilities version=\"1.1.1\"><Capability><Request><GetMap>"
                    + "<Format>image/jpeg</Format><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource"
                    + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"http://" + HOST + "/wms?\"/>"
                    + "</Get></HTTP></DCPType></GetMap></Request><Layer><Title>All layers</Title><SRS>EPSG:4326</SRS><SRS>EPSG:3857</SRS>");
            for (Map.Entry<String, String> l : layers.entrySet()) {
                xml.append("<Layer><Name>").append(l.getKey()).append("</Name><Title>").append(l.getValue()).append("</Title></Layer>");
            }
            return Reply.xml(xml.append("</Layer></Capability></WMT_MS_Capabilities>").toString());
        }
        if (p[0].equals("wms") && "GetMap".equalsIgnoreCase(request)) {
            if (!layers.keySet().containsAll(java.util.Arrays.asList(r.param("LAYERS").split(",")))) return Reply.status(400, "no such layer");
            tilesServed.add("wms " + r.param("BBOX"));
            // The image is always a PNG square of WIDTH pixels: HEIGHT, FORMAT and SRS are ignored
            // and BBOX is only logged, where a WMS server would honour them.
            return new Reply(200, "image/png", png(Integer.parseInt(r.param("WIDTH")), Color.GREEN));
        }
        if (p[0].equals("wmts") && "GetCapabilities".equalsIgnoreCase(request)) {
            StringBuilder xml = new StringBuilder("<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\""
                    + " version=\"1.0.0\"><Contents>");
            for (Map.Entry<String, String> l : layers.entrySet()) {
                xml.append("<Layer><ows:Title>").append(l.getValue()).append("</ows:Title><ows:Identifier>").append(l.getKey())
                        .append("</ows:Identifier><ows:WGS84BoundingBox><ows:LowerCorner>-180 -85</ows:LowerCorner>")
                        .append("<ows:UpperCorner>180 85</ows:UpperCorner></ows:WGS84BoundingBox>")
                        .append("<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>")
                        .append("<TileMatrixSetLink><TileMatrixSet>GoogleMapsCompatible</TileMatrixSet></TileMatrixSetLink>")
                        .append("<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"http://").append(HOST).append("/wmts/")
                        .append(l.getKey()).append("/{TileMatrix}/{TileRow}/{TileCol}.png\"/></Layer>");
            }
            xml.append("<TileMatrixSet><ows:Identifier>GoogleMapsCompatible</ows:Identifier>")
                    .append("<ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>");
            for (int z = 0; z <= wmtsMaxZoom; z++) {
                xml.append("<TileMatrix><ows:Identifier>").append(z).append("</ows:Identifier><ScaleDenominator>")
                        .append(559082264.0287178 / (1 << z)).append("</ScaleDenominator>")
                        .append("<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth>")
                        .append("<TileHeight>256</TileHeight><MatrixWidth>").append(1 << z).append("</MatrixWidth><MatrixHeight>")
                        .append(1 << z).append("</MatrixHeight></TileMatrix>");
            }
            return Reply.xml(xml.append("</TileMatrixSet></Contents></Capabilities>").toString());
        }
        // REST tiles only, with no KVP GetTile; matrix, row and column are not checked against the
        // advertised set, and failingZooms is ignored. The log entry reorders them to z/col/row.
        if (p.length == 5 && p[0].equals("wmts") && layers.containsKey(p[1])) {
            tilesServed.add("wmts " + p[1] + " " + p[2] + "/" + p[4].replace(".png", "") + "/" + p[3]);
            return new Reply(200, "image/png", png(256, Color.BLUE));
        }
        if (p.length == 2 && p[0].equals("files") && files.containsKey(p[1])) {
            return new Reply(200, "application/octet-stream", files.get(p[1]));
        }
        return Reply.status(404, "not found");
    }

    static byte[] png(int size, Color color) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
