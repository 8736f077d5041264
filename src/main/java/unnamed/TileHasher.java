package unnamed;

/**
 * Fills a URL part template with a tile's coordinates: {x}, {y} and {z} (also written {$x},
 * {$y}, {$z}).
 */
public class TileHasher {
    public static final TileHasher INSTANCE = new TileHasher();

    public static TileHasher getInstance() {
        return INSTANCE;
    }

    public String hash(String template, int x, int y, int z) {
        return template.replace("{$x}", String.valueOf(x)).replace("{$y}", String.valueOf(y)).replace("{$z}", String.valueOf(z))
                .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)).replace("{z}", String.valueOf(z));
    }
}
