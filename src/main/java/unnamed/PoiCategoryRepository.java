/*
 * Builds a tree of point-of-interest categories from the poi_categories table of an SQLite
 * database. Each row becomes a node stored in valuesByIndex under its id, and nodes are linked to
 * their parents only after every row is read. Query and cursor errors are logged rather than
 * thrown, so a partial read still yields a partial tree.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PoiCategoryRepository extends AbstractResponseHolder {
    public static final Logger LOGGER = Logger.getLogger(PoiCategoryRepository.class.getName());

    public PoiCategoryRepository(SQLiteDatabase db) {
        // The map must exist before loadCategories fills it; TreeMap keeps the ids in ascending
        // order.
        valuesByIndex = new TreeMap<>();
        try {
            loadCategories(db);
        } catch (CoordinateException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public final void loadCategories(SQLiteDatabase db) throws CoordinateException {

        // read tree from db
        Map<CategoryNode, Integer> childParentMap = new HashMap<>();
        // Starts at 0, so the highest positive id read becomes the default.
        int defaultId = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM poi_categories ORDER BY id ASC;";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // Columns are read by position, so the table must keep id, name and parent id as
                // its first three columns.
                int categoryId = cursor.getInt(0);
                String categoryName = cursor.getString(1);
                int categoryParentId = cursor.getInt(2);

                // create the object
                PoiCategoryNode category = new PoiCategoryNode(categoryName, null, categoryId);
                valuesByIndex.put(categoryId, category);
                // Parent ids are held back until all rows are loaded, because a parent can have a
                // higher id than its child and so appear later.
                childParentMap.put(category, categoryParentId);

                // the category with the highest id becomes the default one
                if (categoryId > defaultId) defaultId = categoryId;

            }
        } catch (Exception e) {
            // Rows read before the failure stay in the map and are still linked below.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        // set parents
        defaultValue = getCategory(defaultId);
        // The default is removed so it gets no parent and becomes the root; for example, with ids
        // 1, 2 and 5, category 5 is the root, and 1 and 2 are linked to the ids stored as their
        // parents.
        childParentMap.remove(defaultValue);
        for (CategoryNode cat : childParentMap.keySet()) {
            CategoryNode parent = getCategory(childParentMap.get(cat));
            cat.setParent(parent);
        }

    }
}
