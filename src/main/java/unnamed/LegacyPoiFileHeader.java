package unnamed;

import org.mapsforge.core.model.BoundingBox;

/**
 * The metadata of a POI database file as read from its metadata table; version selects the
 * schema (below 2: categories in poi_data, 2 and later: poi_category_map).
 */
public class LegacyPoiFileHeader {
    public final BoundingBox bounds;
    public final long date;
    public final String language;
    public final String writer;
    public final String comment;
    public final int version;
    public final boolean ways;

    public LegacyPoiFileHeader(MetadataBuilder builder) {
        bounds = builder.bounds;
        date = builder.date;
        language = builder.language;
        writer = builder.writer;
        comment = builder.comment;
        version = builder.version;
        ways = builder.ways;
    }
}
