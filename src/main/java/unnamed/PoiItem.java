package unnamed;

import java.util.Set;

/**
 * A point of a PoiFile; its category is looked up in the file's CategoryNode tree.
 */
public class PoiItem {
    public final PointOfInterest poi;
    public final CategoryReader categories;

    public PoiItem(PointOfInterest poi, CategoryReader categories) {
        this.poi = poi;
        this.categories = categories;
    }

    /**
     * Null when the point has no category or its id is not in the tree.
     */
    public CategoryNode getNode() {
        TreeNode3 node = poi.getNode();
        try {
            return node == null ? null : categories.getCategory(node.getId());
        } catch (CoordinateException e) {
            return null;
        }
    }

    public double getLatitude() {
        return poi.getLatitude();
    }

    public double getLongitude() {
        return poi.getLongitude();
    }

    public String getLabel() {
        return poi.getLabel();
    }

    public String getLocalizedName(String lang) {
        return poi.getLocalizedName(lang);
    }

    public Set<PoiTag> getTags() {
        return poi.getTags();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PoiItem && poi.equals(((PoiItem) o).poi);
    }
}
