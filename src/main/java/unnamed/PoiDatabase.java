package unnamed;

import org.mapsforge.core.model.BoundingBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of a POI store: the header read from its metadata table, its category tree, the search
 * statement and the parser of the tag text in poi_data.
 */
public abstract class PoiDatabase implements LegacyPoiFile {
    public PoiCategoryLoader categoryManager;
    public LegacyPoiFileHeader poiFileInfo;
    public String databasePath;
    public final List<PointOfInterest> poiResults = new ArrayList<>();
    public PointOfInterest lastPoi;

    public abstract void readMetadata();

    public abstract Collection<PointOfInterest> queryPois(BoundingBox bounds, ItemCollection2 categoryFilter,
                                                          List<PoiTag> list, SearchOptions options, int limit,
                                                          boolean isprefix);

    /**
     * The metadata is read on first use.
     */
    public LegacyPoiFileHeader getPoiFileInfo() {
        if (poiFileInfo == null) {
            readMetadata();
        }
        return poiFileInfo;
    }

    @Override
    public ItemSource getItemSource() {
        return categoryManager;
    }

    @Override
    public LegacyPoiFileHeader getHeader() {
        return getPoiFileInfo();
    }

    @Override
    public Collection<PointOfInterest> searchInBounds(BoundingBox bounds, ItemCollection2 filter, List<PoiTag> tags,
                                                      SearchOptions orderBy, int limit, boolean isprefix) {
        return queryPois(bounds, filter, tags, orderBy, limit, isprefix);
    }

    @Override
    public Collection<PointOfInterest> searchAround(SearchOptions point, int distance, ItemCollection2 filter,
                                                    List<PoiTag> tags, SearchOptions orderBy, int limit,
                                                    boolean isprefix) {
        BoundingBox box = new BoundingBox(point.latitude, point.longitude, point.latitude, point.longitude)
                .extendMeters(distance);
        return queryPois(box, filter, tags, orderBy, limit, isprefix);
    }

    /**
     * Parameters 1 to 4 are the box (min lat, min lon, max lat, max lon), then one LIKE pattern
     * per tag, then the limit. Rows come nearest to the box centre first. The filter keeps the
     * points in its categories or below them; the category ids come from the file's own tree.
     */
    public String buildQuery(ItemCollection2 filter, int tagCount, SearchOptions orderBy, int version,
                             boolean isprefix) {
        Set<Integer> ids = new HashSet<>();
        if (filter != null) {
            for (TreeNode3 node : filter.getItems()) {
                ids.add(node.getId());
                for (TreeNode3 child : node.getDescendants()) {
                    ids.add(child.getId());
                }
            }
        }
        boolean categoriesInData = version < 2;
        StringBuilder sql = new StringBuilder("SELECT DISTINCT poi_index.id, poi_index.minLat, poi_index.minLon FROM poi_index");
        if (tagCount > 0 || (!ids.isEmpty() && categoriesInData)) {
            sql.append(" JOIN poi_data ON poi_data.id = poi_index.id");
        }
        if (!ids.isEmpty() && !categoriesInData) {
            sql.append(" JOIN poi_category_map ON poi_category_map.id = poi_index.id");
        }
        sql.append(" WHERE poi_index.maxLat >= CAST(?1 AS REAL) AND poi_index.maxLon >= CAST(?2 AS REAL)")
                .append(" AND poi_index.minLat <= CAST(?3 AS REAL) AND poi_index.minLon <= CAST(?4 AS REAL)");
        if (!ids.isEmpty()) {
            StringBuilder in = new StringBuilder();
            for (int id : ids) {
                in.append(in.length() == 0 ? "" : ",").append(id);
            }
            sql.append(categoriesInData ? " AND poi_data.category IN (" : " AND poi_category_map.category IN (")
                    .append(in).append(')');
        }
        for (int i = 0; i < tagCount; i++) {
            sql.append(" AND poi_data.data LIKE ?");
        }
        String dLat = "(poi_index.minLat - (?1 + ?3) / 2.0)";
        String dLon = "(poi_index.minLon - (?2 + ?4) / 2.0)";
        sql.append(" ORDER BY ").append(dLat).append('*').append(dLat).append(" + ")
                .append(dLon).append('*').append(dLon).append(" LIMIT ?;");
        return sql.toString();
    }

    /**
     * The tag text holds "key=value" entries separated by line breaks.
     */
    public Set<PoiTag> parseTags(String data) {
        Set<PoiTag> tags = new HashSet<>();
        if (data == null) {
            return tags;
        }
        for (String entry : data.split("[\r\n]+")) {
            int split = entry.indexOf('=');
            if (split > 0) {
                tags.add(new PoiTag(entry.substring(0, split), entry.substring(split + 1)));
            }
        }
        return tags;
    }
}
