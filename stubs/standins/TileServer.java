package standins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an online map's tile server (tiles.example.org): answers GET /z/x/y.png with the
 * image stored for that tile, 404 for any other; keeps the paths asked for.
 */
public final class TileServer implements ServiceHost.Service {
    public final Map<String, byte[]> tiles = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TileServer start() throws Exception {
        ServiceHost.register(this, "tiles.example.org");
        return this;
    }

    public void put(int z, int x, int y, byte[] image) {
        tiles.put("/" + z + "/" + x + "/" + y + ".png", image);
    }

    @Override
    public Reply handle(Request r) {
        requests.add(r.path);
        byte[] image = tiles.get(r.path);
        return image == null ? Reply.status(404, "no tile") : new Reply(200, "image/png", image);
    }
}
