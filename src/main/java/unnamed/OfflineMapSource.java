package unnamed;

/**
 * A map whose tiles are on the device (map files, tile folders and databases).
 */
public class OfflineMapSource extends MapSource {
}
