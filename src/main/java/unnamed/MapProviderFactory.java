package unnamed;

/**
 * Picks the view that draws a map the app's own tile mosaic does not: Google maps ("google://…")
 * go to a MapTab, every other such map (vector tiles) to a MapViewController.
 */
public class MapProviderFactory {

    public static LifecycleHelper create(String mapName) {
        return isGoogleMap(mapName) ? new MapTab() : new MapViewController();
    }

    /** True when the map needs another kind of view than the one open now. */
    public static boolean needsNewProvider(String mapName, LifecycleHelper current) {
        return isGoogleMap(mapName) != (current instanceof MapTab);
    }

    private static boolean isGoogleMap(String mapName) {
        return mapName != null && mapName.startsWith("google://");
    }
}
