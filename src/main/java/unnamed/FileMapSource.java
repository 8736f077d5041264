package unnamed;

/**
 * A map file that the app's own tile view does not draw: the main map opens it by its path in
 * another view (ActivityMap2.loadMapProvider).
 */
public class FileMapSource extends OfflineMapSource {
}
