package unnamed;

/**
 * Opens a POI file whose categories are read as CategoryNode nodes.
 */
public class PoiFileFactory {

    public static PoiFile create(String path, boolean readOnly) {
        return new PoiFile(path, readOnly);
    }
}
