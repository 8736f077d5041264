package unnamed;

import org.mapsforge.core.model.BoundingBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A POI file of format version 3 or later: the same SQLite store as the older format, with its
 * categories read as CategoryNode nodes and its points handed out as PoiItem.
 */
public class PoiFile {
    public final SqlitePoiDatabase store;
    public CategoryReader categoryReader;

    public PoiFile(String path, boolean readOnly) {
        store = new SqlitePoiDatabase(path, readOnly);
    }

    public CategoryReader getCategoryReader() {
        if (categoryReader == null) {
            categoryReader = new PoiCategoryRepository(store.database);
        }
        return categoryReader;
    }

    public PoiFileHeader getHeader() {
        return new PoiFileHeader(store.getPoiFileInfo().version);
    }

    /**
     * With useFilter false, or no filter, every category matches.
     */
    public Collection<PoiItem> searchInBounds(BoundingBox bounds, ItemContainer filter, List<PoiTag> tags,
                                              SearchOptions orderBy, int limit, boolean useFilter, boolean isprefix) {
        NodeTree nodes = null;
        if (filter != null && useFilter) {
            nodes = new NodeTree();
            for (CategoryNode category : filter.getItems()) {
                try {
                    nodes.addItem(store.categoryManager.getCategory(category.getId()));
                } catch (CoordinateException e) {
                    // a category of another file matches nothing here
                }
            }
        }
        List<PoiItem> items = new ArrayList<>();
        for (PointOfInterest poi : store.queryPois(bounds, nodes, tags, orderBy, limit, isprefix)) {
            items.add(new PoiItem(poi, getCategoryReader()));
        }
        return items;
    }

    public Collection<PoiItem> searchAround(SearchOptions point, int distance, ItemContainer filter,
                                            List<PoiTag> tags, SearchOptions orderBy, int limit, boolean useFilter,
                                            boolean isprefix) {
        BoundingBox box = new BoundingBox(point.latitude, point.longitude, point.latitude, point.longitude)
                .extendMeters(distance);
        return searchInBounds(box, filter, tags, orderBy, limit, useFilter, isprefix);
    }

    public void close() {
        store.close();
    }
}
