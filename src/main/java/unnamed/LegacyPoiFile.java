/*
 * Searches a POI file either inside a bounding box or around a point within a distance, both with
 * a category filter, tag list, ordering, result limit and prefix flag, and exposes the file's
 * header and item source.
 */
package unnamed;

import org.mapsforge.core.model.BoundingBox;

import java.util.Collection;
import java.util.List;

/**
 * A POI file of format version 2 or lower, whose categories are TreeNode3 nodes.
 */
public interface LegacyPoiFile {

    ItemSource getItemSource();

    LegacyPoiFileHeader getHeader();

    Collection<PointOfInterest> searchInBounds(BoundingBox bounds, ItemCollection2 filter, List<PoiTag> tags,
                                               SearchOptions orderBy, int limit, boolean isprefix);

    Collection<PointOfInterest> searchAround(SearchOptions point, int distance, ItemCollection2 filter,
                                             List<PoiTag> tags, SearchOptions orderBy, int limit, boolean isprefix);

    void close();
}
