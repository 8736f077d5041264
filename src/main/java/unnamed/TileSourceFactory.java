/*
 * Opens a POI file through one of two readers and hides which one is in use behind shared wrapper
 * types. TileSource.open looks the path up in versionCache and picks which opener to try first.
 * Each opener checks the header version, switches readers when the version belongs to the other
 * format, and records 3 or 2 for the path. TileSource, ReaderAdapter, TileSourceWrapper, MapItem
 * and Dispatcher each hold one of two alternatives and branch on whichever field is non-null, so a
 * Dispatcher should come from the same TileSource it is later passed to.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 用于打开TileSource并处理版本缓存的工厂类
 */
public class TileSourceFactory {
    /**
     * Maps a file path to the format recorded on its last successful open: 3 for the PoiFile
     * reader, 2 for the LegacyPoiFile reader.
     */
    public static final HashMap<String, Integer> versionCache = new HashMap<>();

    /**
     * Gets the version cache
     *
     * @return The version cache HashMap
     */
    public static HashMap getVersionCache() {
        return versionCache;
    }

    /**
     * Only one reader field is set, by whichever constructor ran.
     */
    public static class ReaderAdapter {
        // 用于处理版本适配的辅助类
        public CategoryReader v1Reader;
        public ItemSource v2Reader;

        public ReaderAdapter(PoiFile v1Source) {
            this.v1Reader = v1Source.getCategoryReader();
        }

        public ReaderAdapter(LegacyPoiFile v2Source) {
            this.v2Reader = v2Source.getItemSource();
        }

        /**
         * Wraps the category or item with id nTile from the reader that is set; any exception
         * during the lookup yields null instead of propagating.
         */
        public TileSourceWrapper readTile(int nTile) {
            TileSourceWrapper wrapper = null;
            try {
                if (this.v1Reader != null) {
                    wrapper = new TileSourceWrapper(this.v1Reader.getCategory(nTile));
                } else {
                    wrapper = new TileSourceWrapper(this.v2Reader.getItem(nTile));
                }
            } catch (Exception e) {
                // 读取失败时返回null
            }
            return wrapper;
        }
    }

    /**
     * Holds either a CategoryNode or a TreeNode3. Each accessor reads v1Source when it is non-null
     * and otherwise v2Source, so a wrapper holding neither throws NullPointerException.
     */
    public static class TileSourceWrapper {
        // 用于在两个类之间转换的包装器
        public CategoryNode v1Source;
        public TreeNode3 v2Source;

        public TileSourceWrapper(CategoryNode v1Source) {
            this.v1Source = v1Source;
        }

        public TileSourceWrapper(TreeNode3 v2Source) {
            this.v2Source = v2Source;
        }

        /**
         * Returns the node id. equals compares only this value, so a v1-backed wrapper and a
         * v2-backed wrapper with the same id are equal.
         */
        public int getZoomLevel() {
            return v1Source != null ? v1Source.getId() : v2Source.getId();
        }

        public String getTitle() {
            return v1Source != null ? v1Source.getTitle() : v2Source.getTitle();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TileSourceWrapper &&
                    ((TileSourceWrapper) o).getZoomLevel() == getZoomLevel();
        }

        /**
         * Returns the raw node, or null when the wrapper holds the other kind; Dispatcher.dispatch
         * passes this result straight to its handler.
         */
        public static CategoryNode unwrapV1(TileSourceWrapper wrapper) {
            return wrapper.v1Source;
        }

        public static TreeNode3 unwrapV2(TileSourceWrapper wrapper) {
            return wrapper.v2Source;
        }
    }

    /**
     * Only one of v1Source and v2Source is set; the openers pass the header version as zoom.
     */
    public static class TileSource {
        public PoiFile v1Source;
        public LegacyPoiFile v2Source;
        public int zoom;

        public TileSource(LegacyPoiFile source, int zoom) {
            this.v2Source = source;
            this.zoom = zoom;
        }

        public TileSource(PoiFile source, int zoom) {
            this.v1Source = source;
            this.zoom = zoom;
        }

        /**
         * Tries the PoiFile reader first. A header version below 3 makes it close that reader and
         * reopen the path as a LegacyPoiFile. Example: version 2 records 2 and returns a v2-backed
         * source, while version 3 records 3. Any failure, including a failed reopen, returns null
         * without touching the cache.
         */
        public static TileSource openWithFormatOne(String path) {
            try {
                PoiFile v1 = PoiFileFactory.create(path, true);
                PoiFileHeader header = v1.getHeader();
                if (header.version < 3) {
                    v1.close();
                    LegacyPoiFile v2;
                    try {
                        v2 = SourceFactory.create(path, true);
                    } catch (Exception ignored) {
                        return null;
                    }
                    getVersionCache().put(path, 2);
                    return new TileSource(v2, header.version);
                }
                getVersionCache().put(path, 3);
                return new TileSource(v1, header.version);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Mirror of openWithFormatOne that starts from LegacyPoiFile: a header version above 2
         * closes it, reopens the path with PoiFileFactory and records 3; otherwise it records 2.
         * Failures return null.
         */
        public static TileSource openWithFormatTwo(String path) {
            try {
                LegacyPoiFile v2 = SourceFactory.create(path, true);
                LegacyPoiFileHeader header = v2.getHeader();
                if (header.version > 2) {
                    v2.close();
                    PoiFile v1;
                    try {
                        v1 = PoiFileFactory.create(path, true);
                    } catch (Exception ignored) {
                        return null;
                    }
                    getVersionCache().put(path, 3);
                    return new TileSource(v1, header.version);
                }
                getVersionCache().put(path, 2);
                return new TileSource(v2, header.version);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * A path with no cached version goes to openWithFormatTwo, so the first open of a file
         * starts with the legacy reader. Later opens start with whichever reader last succeeded,
         * which avoids the close-and-reopen step.
         */
        public static TileSource open(String path) {
            Integer version = (Integer) getVersionCache().get(path);

            // 缓存中记录的版本不是2时按格式一打开，否则按格式二打开
            if (version != null && version != 2) {
                return openWithFormatOne(path);
            }

            return openWithFormatTwo(path);
        }

        public void close() {
            if (v1Source != null) v1Source.close();
            if (v2Source != null) v2Source.close();
        }

        /**
         * Searches the bounding box on whichever source is set, passing the dispatcher handler of
         * the matching kind. That handler is null when dispatcher is null or was built for the
         * other kind. tilesOnly is inverted before it is passed, and filter reaches only the
         * PoiFile search.
         */
        public Collection<MapItem> loadTiles(BoundingBox bbox, TileSourceFactory.DefaultDispatcher dispatcher,
                                             ArrayList<PoiTag> tags, SearchOptions options, int zoom, boolean filter, boolean tilesOnly) {
            if (v1Source != null) {
                ItemContainer v1Dispatcher = dispatcher != null ? dispatcher.primaryHandler : null;
                Collection results = v1Source.searchInBounds(bbox, v1Dispatcher, tags, options, zoom, filter, !tilesOnly);
                return MapItem.wrapAll(results);
            } else if (v2Source != null) {
                ItemCollection2 v2Dispatcher = dispatcher != null ? dispatcher.fallbackHandler : null;
                Collection results = v2Source.searchInBounds(bbox, v2Dispatcher, tags, options, zoom, !tilesOnly);
                return MapItem.wrapAll(results);
            } else {
                throw new RuntimeException("wrong type!");
            }
        }

        /**
         * Same branching as loadTiles, for searchAround: poiOnly is inverted, and labelsOnly
         * reaches only the PoiFile search.
         */
        public Collection<MapItem> fetchTiles(SearchOptions options, int qualifyLevel, TileSourceFactory.Dispatcher dispatcher,
                                              List<PoiTag> tagList, SearchOptions contextController, int maxResults, boolean labelsOnly, boolean poiOnly) {
            if (v1Source != null) {
                ItemContainer v1Dispatcher = dispatcher != null ? dispatcher.primaryHandler : null;
                Collection results = v1Source.searchAround(options, qualifyLevel, v1Dispatcher,
                        tagList, contextController, maxResults, labelsOnly, !poiOnly);
                return MapItem.wrapAll(results);
            } else if (v2Source != null) {
                ItemCollection2 v2Dispatcher = dispatcher != null ? dispatcher.fallbackHandler : null;
                Collection results = v2Source.searchAround(options, qualifyLevel, v2Dispatcher,
                        tagList, contextController, maxResults, !poiOnly);
                return MapItem.wrapAll(results);
            } else {
                throw new RuntimeException("wrong type!");
            }
        }

        /**
         * 获取底层的v1数据源
         *
         * @param source 要获取v1数据源的TileSource
         * @return v1数据源,如果是v2源则返回null
         */
        public static PoiFile getV1Source(TileSource source) {
            return source.v1Source;
        }

        public ReaderAdapter createReader() {
            if (v1Source != null) {
                return new ReaderAdapter(v1Source);
            } else if (v2Source != null) {
                return new ReaderAdapter(v2Source);
            }
            throw new RuntimeException("no possible!");
        }
    }

    /**
     * Wraps a PoiItem or a PointOfInterest. Any other object, including null, leaves both fields
     * null, after which the getters, cachedTile and toString throw RuntimeException.
     */
    public static class MapItem {
        public PoiItem v1Item;
        public PointOfInterest v2Item;
        public TileSourceWrapper cachedTile;

        public MapItem(Object item) {
            if (item instanceof PoiItem) {
                this.v1Item = (PoiItem) item;
            } else if (item instanceof PointOfInterest) {
                this.v2Item = (PointOfInterest) item;
            }
        }

        /**
         * 将项目集合包装为MapItem对象
         *
         * @param items 要包装的项目集合
         * @return MapItem对象集合
         */
        public static Collection<MapItem> wrapAll(Collection<?> items) {
            List<TileSourceFactory.MapItem> wrapped = new ArrayList<>(items.size());
            for (Object item : items) {
                wrapped.add(new TileSourceFactory.MapItem(item));
            }
            return wrapped;
        }

        /**
         * Built once from the item's node and kept in cachedTile, so later calls return the same
         * wrapper.
         */
        public TileSourceWrapper cachedTile() {
            if (cachedTile == null) {
                if (v1Item != null) {
                    cachedTile = new TileSourceWrapper(v1Item.getNode());
                } else if (v2Item != null) {
                    cachedTile = new TileSourceWrapper(v2Item.getNode());
                } else {
                    throw new RuntimeException("wrong type!");
                }
            }
            return cachedTile;
        }

        public double getLatitude() {
            if (v1Item != null) return v1Item.getLatitude();
            if (v2Item != null) return v2Item.getLatitude();
            throw new RuntimeException("wrong type!");
        }

        public double getLongitude() {
            if (v1Item != null) return v1Item.getLongitude();
            if (v2Item != null) return v2Item.getLongitude();
            throw new RuntimeException("wrong type!");
        }

        public String getLabel() {
            if (v1Item != null) return v1Item.getLabel();
            if (v2Item != null) return v2Item.getLabel();
            throw new RuntimeException("wrong type!");
        }

        public String getLocalizedName(String lang) {
            if (v1Item != null) return v1Item.getLocalizedName(lang);
            if (v2Item != null) return v2Item.getLocalizedName(lang);
            throw new RuntimeException("wrong type!");
        }

        public Set<PoiTag> getTags() {
            if (v1Item != null) return v1Item.getTags();
            if (v2Item != null) return v2Item.getTags();
            throw new RuntimeException("wrong type!");
        }

        /** The point's text (position and tags), as the search screen describes it. */
        @Override
        public String toString() {
            if (v1Item != null) return v1Item.poi.toString();
            if (v2Item != null) return v2Item.toString();
            throw new RuntimeException("wrong type!");
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal only when both hold the same kind and the held items are equal;
            // items of different kinds are never equal.
            if (!(o instanceof MapItem)) return false;

            if (this.v1Item != null && ((MapItem) o).v1Item != null) {
                return this.v1Item.equals(((MapItem) o).v1Item);
            } else if (this.v2Item != null && ((MapItem) o).v2Item != null) {
                return this.v2Item.equals(((MapItem) o).v2Item);
            }

            return false;
        }
    }

    /**
     * Sets only the handler that matches the source: a NodeTree2 as primaryHandler for a PoiFile
     * source, otherwise a NodeTree as fallbackHandler.
     */
    public static class DefaultDispatcher extends TileSourceFactory.Dispatcher {
        public DefaultDispatcher(TileSource source) {
            // 根据源类型设置适当的分配器
            PoiFile v1Source = TileSource.getV1Source(source);
            if (v1Source != null) {
                this.primaryHandler = new NodeTree2();
            } else {
                this.fallbackHandler = new NodeTree();
            }
        }
    }

    public static class Dispatcher {
        /**
         * Hands the wrapper's node to whichever handler is set, trying primaryHandler first; a
         * wrapper of the other kind unwraps to null, and that null is what gets added.
         */
        public void dispatch(TileSourceWrapper item) {
            if (primaryHandler != null) {
                primaryHandler.addItem(TileSourceWrapper.unwrapV1(item));
            } else if (fallbackHandler != null) {
                fallbackHandler.addItem(TileSourceWrapper.unwrapV2(item));
            } else {
                throw new RuntimeException("wrong type!");
            }
        }

        public ItemContainer primaryHandler;
        public ItemCollection2 fallbackHandler;
    }

    /**
     * 通过版本缓存打开TileSource的入口类
     */
    public static class Opener {

        /**
         * 打开文件
         *
         * @param filePath    文件路径
         * @return TileSource对象
         */
        public static TileSource open(String filePath, boolean readHeadOnly) {
            // Delegates to TileSource.open, so the version cache decides which reader is tried
            // first.
            return TileSource.open(filePath);
        }
    }
}
