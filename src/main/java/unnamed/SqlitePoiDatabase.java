/*
 * Reads and writes a point-of-interest store kept in an Android SQLite file. The constructor opens
 * the file, building the five-table schema when the file is writable and the tables are missing,
 * then hands the open handle to a category loader. readMetadata fills the inherited file info,
 * whose version later decides which tables tablesExist counts and where loadCategories looks.
 * queryPois runs the query from buildQuery over a bounding box and tag filters, then loads tags
 * and categories for each hit with one extra query each. Failures are logged and swallowed,
 * leaving partial results, null or an unopened handle.
 */
package unnamed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import android.database.sqlite.SQLiteDatabase;

import org.mapsforge.core.model.BoundingBox;

public class SqlitePoiDatabase extends PoiDatabase {

    // logger
    public static final Logger LOG = Logger.getLogger(SqlitePoiDatabase.class.getName());
    /**
     * Stays null if opening fails; each query method then throws inside its try block and only
     * logs.
     */
    public SQLiteDatabase database = null;

    public SqlitePoiDatabase(String path, boolean readOnly) {
        // Must run first: the category loader on the next line is given the handle this call sets.
        openDatabase(path, readOnly);
        categoryManager = new PoiCategoryLoader(database);
    }

    @Override
    public void readMetadata() {
        String column = "";
        Cursor cursor = null;
        MetadataBuilder builder = new MetadataBuilder();
        try {
            // Each metadata row is a name/value pair; names not matched below are ignored, and a
            // repeated name overwrites the value read earlier.
            cursor = database.rawQuery("SELECT name, value FROM metadata;", null);
            while (cursor.moveToNext()) {
                column = cursor.getString(0);

                switch (column) {
                    case "bounds":
                        String bounds = cursor.getString(1);
                        // A null bounds value leaves the builder's bounds unset instead of being
                        // parsed.
                        if (bounds != null)
                            builder.bounds = BoundingBox.fromString(bounds);
                        break;
                    case "date":
                        builder.date = cursor.getLong(1);
                        break;
                    case "language":
                        builder.language = cursor.getString(1);
                        break;
                    case "writer":
                        builder.writer = cursor.getString(1);
                        break;
                    case "comment":
                        builder.comment = cursor.getString(1);
                        break;
                    case "version":
                        builder.version = cursor.getInt(1);
                        break;
                    case "ways":
                        // Boolean.parseBoolean yields true only for "true" in any letter case;
                        // null or any other text gives false.
                        builder.ways = Boolean.parseBoolean(cursor.getString(1));
                        break;
                    default:
                        break;
                }
            }
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // Runs even after a failure, so the file info holds whatever fields were read before it.
        poiFileInfo = builder.build();
    }

    @Override
    public synchronized void close() {
        // databasePath is null after close or after a failed open, so a second call returns here
        // without touching the handle.
        if (isClosed())
            return;
        try {
            if (database != null) {
                database.close();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        // Clearing the path is what makes isClosed report true.
        databasePath = null;
    }

    @Override
    public Collection<PointOfInterest> queryPois(BoundingBox bounds, ItemCollection2 categoryFilter, List<PoiTag> list,
                                                 SearchOptions options, int limit, boolean isprefix) {
        // poiResults is the inherited collection returned below, so each call empties and refills
        // the same object a caller got from the previous call.
        poiResults.clear();
        // A null tag list counts as zero tags.
        final int listOfTagsSize = list == null ? 0 : list.size();
        Cursor cursor = null;
        try {
            // buildQuery gets the tag count to lay out its placeholders; the arguments below
            // follow the same order: four bounds values, one per tag, then the limit.
            final String sqlQuery = buildQuery(categoryFilter, listOfTagsSize,
                    options, getPoiFileInfo().version, isprefix);
            final List<String> args = new ArrayList<>();
            args.add(String.valueOf(bounds.minLatitude));
            args.add(String.valueOf(bounds.minLongitude));
            args.add(String.valueOf(bounds.maxLatitude));
            args.add(String.valueOf(bounds.maxLongitude));

            if (listOfTagsSize > 0) {
                for (PoiTag poiTag : list) {
                    if (poiTag == null)
                        continue;
                    // Key "*" drops the key part: tag amenity=cafe becomes "%amenity=cafe%", while
                    // *=cafe becomes "%cafe%".
                    String key = poiTag.key.equals("*") ? "" : poiTag.key + "=";
                    args.add("%" + key + poiTag.value + "%");
                }
            }

            args.add(String.valueOf(limit));

            cursor = database.rawQuery(sqlQuery, args.toArray(new String[args.size()]));

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                final double latitude = cursor.getDouble(1);
                final double longitude = cursor.getDouble(2);
                // Two more queries per row, one for tags and one for categories; lastPoi ends as
                // the final row's POI.
                lastPoi = new PointOfInterest(id, latitude, longitude, loadTags(id), loadCategories(id));
                poiResults.add(lastPoi);
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // After a failure the collection holds only the rows read before the error.
        return poiResults;
    }

    public final void openDatabase(String path, boolean readOnly) {
        // A read-only open needs an existing file; otherwise the file is opened writable and
        // created if absent.
        int flags = readOnly ? SQLiteDatabase.OPEN_READONLY
                : SQLiteDatabase.CREATE_IF_NECESSARY;
        try {
            database = SQLiteDatabase.openDatabase(path, null, flags);
            // Set only after a successful open, so isClosed stays true when opening fails.
            databasePath = path;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        // tablesExist takes the version from getPoiFileInfo() as it stands now, since this runs
        // from the constructor before any readMetadata call in this class. Read-only files are
        // never altered.
        if (!tablesExist() && !readOnly) {
            try {
                createTables();
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    public final void createTables() {
        // Dropping all five tables first replaces any partial schema left in the file, discarding
        // its data.
        database.execSQL("DROP TABLE IF EXISTS metadata;");
        database.execSQL("DROP TABLE IF EXISTS poi_index;");
        database.execSQL("DROP TABLE IF EXISTS poi_category_map;");
        database.execSQL("DROP TABLE IF EXISTS poi_data;");
        database.execSQL("DROP TABLE IF EXISTS poi_categories;");
        database.execSQL("CREATE TABLE poi_categories (id INTEGER, name TEXT, parent INTEGER, PRIMARY KEY (id));");
        database.execSQL("CREATE TABLE poi_data (id INTEGER, "
                + "data TEXT, PRIMARY KEY (id));");
        // The composite key lets one POI hold several categories, each only once.
        database.execSQL("CREATE TABLE poi_category_map " +
                "(id INTEGER, category INTEGER, PRIMARY KEY (id, category)); ");
        // R-tree virtual table indexing each POI id by its latitude and longitude range.
        database.execSQL("CREATE VIRTUAL TABLE poi_index USING rtree("
                + "id, minLat, maxLat, minLon, maxLon);");
        // No key, so the table can hold repeated names; readMetadata keeps the last one read.
        database.execSQL("CREATE TABLE metadata (name TEXT, value TEXT);");
    }

    /**
     * Returns the categories of one POI, or null if a query step fails; category ids are narrowed
     * to int for the category manager and the set drops duplicates.
     */
    public final Set<TreeNode3> loadCategories(long pid) {
        Cursor c = null;
        try {
            final Set<TreeNode3> categories = new HashSet<>();
            // select categories for ids
            final String sql = getPoiFileInfo().version < 2 ?
                    "SELECT poi_data.id, poi_data.category FROM poi_data " +
                            "WHERE poi_data.id = ?;"
                    :
                    "SELECT poi_category_map.id, poi_category_map.category FROM poi_category_map " +
                            "WHERE poi_category_map.id = ?;";
            // Files below version 2 keep the category on poi_data rows; later versions use
            // poi_category_map.
            c = database.rawQuery(sql, new String[]{String.valueOf(pid)});
            while (c.moveToNext()) {
                long categoryId = c.getLong(1);
                TreeNode3 cat = categoryManager.getCategory((int) categoryId);
                categories.add(cat);
            }
            return categories;
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns the union of tags parsed from every data row of the POI, or null if a query step
     * fails.
     */
    public final Set<PoiTag> loadTags(long pid) {
        Cursor c = null;
        try {
            final Set<PoiTag> tags = new HashSet<>();
            c = database.rawQuery(
                    "SELECT poi_data.id, poi_data.data FROM poi_data WHERE poi_data.id = ?;",
                    new String[]{String.valueOf(pid)});
            while (c.moveToNext()) {
                final String data = c.getString(1);
                final Set<PoiTag> parsed = parseTags(data);
                tags.addAll(parsed);
            }

            return tags;
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Counts how many required table names appear in sqlite_master: four below version 2, five
     * from version 2 on with poi_category_map. A version 2 file lacking poi_category_map counts 4
     * and reports false.
     */
    public boolean tablesExist() {
        int version = getPoiFileInfo().version;
        boolean exists = false;
        int numTables = 0;
        Cursor cursor = null;
        try {
            String sqlTableCount = null;
            if (version < 2) {
                sqlTableCount = "SELECT count(name) FROM sqlite_master " +
                        "WHERE name IN ('metadata', 'poi_categories', 'poi_data', 'poi_index');";
            } else {
                sqlTableCount = "SELECT count(name) FROM sqlite_master " +
                        "WHERE name IN ('metadata', 'poi_categories', 'poi_data', 'poi_index', 'poi_category_map');";
            }
            cursor = database.rawQuery(sqlTableCount, null);
            if (cursor.moveToNext()) {
                numTables = cursor.getInt(0);
            }
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // A failed count leaves numTables at 0, so the result is false.
        if (version < 2) {
            exists = numTables == 4;
        } else {
            exists = numTables == 5;
        }
        return exists;
    }

    public boolean isClosed() {
        return databasePath == null;
    }
}
