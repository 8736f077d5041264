/*
 * Loads a POI file's category tree in two passes: first every row of poi_categories goes into an
 * id-to-Category map, with its parent id noted aside, then each category is linked under the
 * category that id names. A null, unknown or self-naming parent leaves the category a root.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The category tree of a POI file as TreeNode3 nodes, read once from poi_categories (id, name,
 * parent); a parent id that names no category makes a root.
 */
public class PoiCategoryLoader implements ItemSource {
    public static final Logger LOG = Logger.getLogger(PoiCategoryLoader.class.getName());
    public final Map<Integer, Category> categories = new HashMap<>();

    public PoiCategoryLoader(SQLiteDatabase database) {
        // Parent ids wait here until every row is read, since a parent's row may come after its
        // child's.
        Map<Category, Integer> parents = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT id, name, parent FROM poi_categories;", null);
            while (cursor.moveToNext()) {
                Category category = new Category(cursor.getInt(0), cursor.getString(1));
                categories.put(category.id, category);
                // the root's parent is NULL (getInt would read it as category 0)
                parents.put(category, cursor.isNull(2) ? null : cursor.getInt(2));
            }
        } catch (Exception e) {
            // A failed query or read is logged, not thrown; rows read before it are still linked,
            // so the tree may be partial or empty.
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Children are appended in HashMap iteration order, not row order; a null parent id
        // matches no Integer key, so that category stays a root.
        for (Map.Entry<Category, Integer> link : parents.entrySet()) {
            Category parent = categories.get(link.getValue());
            if (parent != null && parent != link.getKey()) {
                parent.addChild(link.getKey());
            }
        }
    }

    /**
     * An unknown id throws CoordinateException instead of returning null.
     */
    public TreeNode3 getCategory(int id) throws CoordinateException {
        Category category = categories.get(id);
        if (category == null) {
            throw new CoordinateException();
        }
        return category;
    }

    @Override
    public TreeNode3 getItem(int position) throws CoordinateException {
        // The position is used as a category id, not a list index.
        return getCategory(position);
    }

    public static class Category implements TreeNode3 {
        public final int id;
        public final String title;
        public TreeNode3 parent;
        public final Collection<TreeNode3> children = new ArrayList<>();

        public Category(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public Collection<TreeNode3> getChildren() {
            return children;
        }

        @Override
        public TreeNode3 getParent() {
            return parent;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void addChild(TreeNode3 child) {
            // Also sets the back link, so the child must be a Category or the cast throws.
            children.add(child);
            ((Category) child).parent = this;
        }

        @Override
        public Collection<TreeNode3> getDescendants() {
            // Depth-first pre-order: each child comes just before its own descendants, so children
            // A (holding A1) and B give A, A1, B.
            Collection<TreeNode3> all = new ArrayList<>();
            for (TreeNode3 child : children) {
                all.add(child);
                all.addAll(child.getDescendants());
            }
            return all;
        }
    }
}
