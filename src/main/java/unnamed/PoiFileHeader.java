package unnamed;

/**
 * The format version of a POI file opened as PoiFile.
 */
public class PoiFileHeader {
    public final int version;

    public PoiFileHeader(int version) {
        this.version = version;
    }
}
