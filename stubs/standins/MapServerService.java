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
 * bytes a test puts in files). A tile outside the world of its zoom is not found; tiles of a zoom in
 * failingZooms answer 500.
 */
public final class MapServerService implements ServiceHost.Service {
    public static final String HOST = "tiles.example";
    /** The tiles served, "z/x/y" in the order asked. */
    public final List<String> tilesServed = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Integer> failingZooms = new CopyOnWriteArrayList<>();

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
            if (failingZooms.contains(z)) return Reply.status(500, "tile failed");
            tilesServed.add(z + "/" + x + "/" + y);
            return new Reply(200, "image/png", png(256, new Color((x * 40) & 255, (y * 40) & 255, (z * 20) & 255)));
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
