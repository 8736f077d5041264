package unnamed;

import org.mapsforge.core.model.BoundingBox;

/**
 * Collects the metadata rows of a POI database file; build makes the header.
 */
public class MetadataBuilder {
    public BoundingBox bounds;
    public long date;
    public String language;
    public String writer;
    public String comment;
    public int version;
    public boolean ways;

    public LegacyPoiFileHeader build() {
        return new LegacyPoiFileHeader(this);
    }
}
