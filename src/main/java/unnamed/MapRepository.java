/*
 * Holds the shared catalogue of map sources as a flat list, a table keyed by path and a folder
 * tree, and answers location queries against them. initialize rebuilds all three from a
 * MapTreeBuilder, while loadMaps and removeFolder refresh or drop one folder subtree and sync its
 * activation state with MapDatabase. These writers edit cloned copies and assign them to the
 * fields at the end, so readers already holding the old list do not see it change. The loaded flag
 * is false during those rebuilds, and the find and covering lookups return null or an empty list
 * while it is.
 */
package unnamed;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MapRepository {
    /**
     * volatile is what makes the double-checked lock in getInstance work: threads that skip the
     * synchronized block still see a fully constructed object.
     */
    public static volatile MapRepository instance;

    public ArrayList<MapSource> maps = new ArrayList<MapSource>();
    /**
     * Keyed by MapSource.getPath(), which is how loadMaps and removeMap fill and empty it.
     */
    public HashMap<String, MapSource> mapsByKey = new HashMap<String, MapSource>();
    public TreeNode<MapSource> rootNode;
    /**
     * False while initialize, loadMaps or a root-level removeFolder is rebuilding; the lookups
     * refuse to work until it is true again.
     */
    public boolean loaded;

    public static MapRepository getInstance() {
        if (instance == null) {
            synchronized (MapRepository.class) {
                if (instance == null) {    // Valido otra vez por si otro Thread llego aquí y ya se creo el objeto.
                    instance = new MapRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The builder scans before any lock is taken, so other synchronized methods wait only for the
     * three assignments, and those are made together. forceScan and result are passed straight to
     * MapTreeBuilder.reload.
     */
    public void initialize(boolean forceScan, ScanResult2 result) {
        loaded = false;
        MapTreeBuilder treeBuilder = new MapTreeBuilder();
        treeBuilder.reload(forceScan, result);

        synchronized (this) {
            rootNode = treeBuilder.getRoot();
            maps = treeBuilder.getMapList();
            mapsByKey = treeBuilder.getMapsById();
        }
        loaded = true;
    }

    /**
     * Rescans one top-level folder node whose description is its path. It marks the folder active
     * in the database, collects the maps stored directly in it and inserts them with the
     * timestamps the database returns. It then hands those maps, the inactive set from the
     * database and the node to MapTreeBuilder.scanFolder to fill the subtree. A null node does
     * nothing; if the folder no longer exists, the unchanged clones are assigned back.
     */
    public synchronized void loadMaps(TreeNode<MapSource> rootNode, boolean forceScan, boolean verifyType) {
        if (rootNode == null) return;
        loaded = false;
        rootNode.setExpanded(false);
        // Work happens on clones so that current readers see no partial changes; the clones are
        // swapped in at the end.
        HashMap<String, MapSource> mapsCopy = (HashMap<String, MapSource>) mapsByKey.clone();
        ArrayList<MapSource> mapsListCopy = (ArrayList<MapSource>) this.maps.clone();

        MapDatabase dba = MapDatabase.getInstance();
        try {
            dba.open();
            // A failure here is only logged, and scanning goes ahead anyway.
            dba.reactivateMap(rootNode.getDescription());
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
        } finally {
            dba.close();
        }

        File rootFolder = new File(rootNode.getDescription());
        if (rootFolder.exists() && rootFolder.isDirectory()) {
            ScanResult2 result = new ScanResult2();
            ArrayList<MapSource> deletedMaps = new ArrayList<MapSource>();
            HashSet<String> inactiveMaps = new HashSet<String>(0);
            // With getmapinfo false, only the folder's own files are read and its subfolders are
            // not entered. An empty set is passed, so nothing is skipped as inactive at this
            // stage.
            scanDirectory(deletedMaps, rootFolder, new HashSet<String>(0), false, result, verifyType);
            try {
                dba.open();
                //insertar TODOS
                for (MapSource dm : deletedMaps) {
                    // The returned value becomes the map's timestamp, and the put replaces any
                    // earlier entry with the same path.
                    long date = dba.insertMap(dm);
                    dm.setTimestamp(date);
                    mapsCopy.put(dm.getPath(), dm);
                }
                //obtener INACTIVOS
                inactiveMaps = dba.getInactiveMaps();
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
            } finally {
                try {
                    dba.close();
                } catch (Exception ignored) {
                }
            }
            try {
                // Catching Error rather than Exception means a StackOverflowError from a deep
                // folder tree is logged; any nodes added before the failure stay in the tree.
                MapTreeBuilder.scanFolder(deletedMaps, mapsCopy, rootNode, new File(rootNode.getDescription()), rootNode.getChildCount(), inactiveMaps, result, forceScan, verifyType);
            } catch (Error e) {
                Log.e("oruxmaps-->", "arbol demasiodo profundo");
            }

            // The list is rebuilt from the table's values so both hold the same maps, then sorted
            // by map id without regard to case.
            mapsListCopy.clear();
            mapsListCopy.addAll(mapsCopy.values());
            Collections.sort(mapsListCopy, (s1, s2) -> compareByName(s1, s2));
            MapTreeBuilder.sortChildren(rootNode);
        }
        this.maps = mapsListCopy;
        this.mapsByKey = mapsCopy;
        loaded = true;
    }


    /**
     * Removes one map from clones of the list and the table, swaps the clones in, then unlinks the
     * map's leaf from the tree; loaded stays true throughout.
     */
    public synchronized void removeMap(MapSource map) {
        ArrayList<MapSource> mapsListCopy = (ArrayList<MapSource>) this.maps.clone();
        HashMap<String, MapSource> mapsCopy = (HashMap<String, MapSource>) mapsByKey.clone();
        mapsListCopy.remove(map);
        mapsCopy.remove(map.getPath());
        this.maps = mapsListCopy;
        mapsByKey = mapsCopy;
        removeFromTree(rootNode, map);
    }

    /**
     * Depth-first search by object identity. A node with no value is a folder and is searched
     * through, while a leaf holding the same object is unlinked from its parent's children. It
     * returns true at the first match to stop the search, and a leaf holding another map gives
     * false. The match is removed through getParent(), so the matched node needs a parent.
     */
    public final boolean removeFromTree(TreeNode<MapSource> folderNode, MapSource map) {
        MapSource valor = folderNode.getValue();
        if (valor == null) {
            for (TreeNode<MapSource> child : folderNode.getChildren()) {
                if (removeFromTree(child, map)) return true;
            }
        } else if (valor == map) {
            folderNode.getParent().getChildren().remove(folderNode);
            return true;
        }
        return false;
    }


    /**
     * Removes every map leaf under a folder node. When isRoot is true, the clone arguments are
     * ignored and replaced with fresh clones, and the folder is marked inactive in the database.
     * Each level then recurses into its children with those clones and installs an edited copy of
     * its child list. The root call finally swaps the clones into the fields.
     */
    public synchronized void removeFolder(TreeNode<MapSource> node, boolean isRoot, HashMap<String, MapSource> mapsCopy, ArrayList<MapSource> mapsListCopy) {
        if (node == null) return;
        node.setExpanded(true);
        if (isRoot) {
            loaded = false;
            mapsCopy = (HashMap<String, MapSource>) mapsByKey.clone();
            mapsListCopy = (ArrayList<MapSource>) this.maps.clone();

            MapDatabase dba = MapDatabase.getInstance();
            try {
                dba.open();
                dba.deactivateMap(node.getDescription());
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
            } finally {
                dba.close();
            }
        }

        // Iterating a copy lets children be dropped through the iterator, while the node's own
        // list stays as it was until setChildren.
        ArrayList<TreeNode<MapSource>> children = (ArrayList<TreeNode<MapSource>>) node.getChildren().clone();
        for (Iterator<TreeNode<MapSource>> i = children.iterator(); i.hasNext(); ) {
            TreeNode<MapSource> child = i.next();
            this.removeFolder(child, false, mapsCopy, mapsListCopy);
            // Only leaves holding a map are dropped; emptied folder nodes stay in the tree.
            if (child.getValue() != null) {
                i.remove();
                mapsListCopy.remove(child.getValue());
                mapsCopy.remove(child.getValue().getPath());
            }
        }
        node.setChildren(children);
        if (isRoot) {
            this.maps = mapsListCopy;
            mapsByKey = mapsCopy;
            loaded = true;
        }
    }


    /**
     * Keeps the candidates whose description equals the reference map's description; if none
     * match, the input list is returned unfiltered, so the result is empty only when the input
     * was.
     */
    public final ArrayList<MapSource> filterSameType(MapSource refMap, ArrayList<MapSource> maps) {
        ArrayList<MapSource> l = new ArrayList<MapSource>();
        //scan for same type
        for (MapSource m : maps) {
            if (m.getDescription().equals(refMap.getDescription())) l.add(m);
        }
        if (l.size() > 0) return l;
        else return maps;
    }

    /**
     * Adds to list each file in dir whose detected type is a map and that opens with at least one
     * layer. Non-map folders are entered only when getmapinfo is true, and a null, non-folder or
     * inactive path returns at once. A failed open does not propagate: for a message such as
     * "datum:ABC" the field after the first colon, here ABC, is stored once in missingDatums, and
     * any other failure adds the file path to failedPaths.
     */
    public final void scanDirectory(ArrayList<MapSource> list, File dir, HashSet<String> inactiveMaps, boolean getmapinfo, ScanResult2 result, boolean verifyType) {
        if (null == dir || !dir.isDirectory() || inactiveMaps.contains(dir.getAbsolutePath())) return;

        File[] files = dir.listFiles();
        // listFiles gives null on an I/O error, which is treated as an empty folder.
        final int size = files != null ? files.length : 0;
        for (int i = 0; i < size; i++) {
            MapSource.MapType type = MapSource.detectType(files[i], verifyType);

            if (MapSource.MapType.NO_MAP == type) {
                if (getmapinfo && files[i].isDirectory()) {
                    scanDirectory(list, files[i], inactiveMaps, true, result, verifyType);
                }
                continue;
            }
            try {
                MapSource m = ImgMapFactory.openMap(files[i], type);
                if (m != null && m.layers != null && m.layers.length > 0) {
                    list.add(m);
                }
            } catch (Throwable e) {
                String msg = e.getMessage();
                if (msg != null && msg.startsWith("datum")) {
                    msg = e.getMessage().split(":")[1];
                    if (!result.missingDatums.contains(msg)) result.missingDatums.add(msg);
                } else {
                    result.failedPaths.add(files[i].getAbsolutePath());
                }

            }
        }
    }


    /**
     * Among the maps whose last layer covers the point, picks the one whose last layer reports the
     * smallest getDistance(). Maps without layers are skipped, ties keep the earlier map in list
     * order, and null means nothing covers the point. Note that isWithin takes the longitude
     * first.
     */
    public MapSource findClosestMap(double lat, double lon) {
        if (!loaded) return null;
        MapSource mapRef = null;
        double menorDist = Double.MAX_VALUE;
        for (MapSource m : maps) {
            int level = m.layers.length - 1;
            if (level < 0) continue;
            MapLayer l = m.layers[level];
            AppSettings s = Aplicacion.instance.settings;
            if (l.isWithin(lon, lat, s.coverageCheckOption, s.coverageCheckMode) && m.layers[level].getDistance() < menorDist) { //encontrado
                menorDist = m.layers[level].getDistance();
                mapRef = m;
            }
        }
        return mapRef;
    }


    /**
     * Collects maps that have a layer covering the point at a zoom above the reference map's
     * last-layer zoom, keeping only those at the lowest such zoom. The BLANCO, RELIEF, SHADOW and
     * SLOPE types and the reference map itself are skipped. The first layer's coverage is a
     * pre-check before each layer is tested. Example with reference zoom 12: a map covering at 15
     * starts the list with lastzoom 15, a later map at 14 clears it and sets lastzoom to 14, and a
     * third map at 14 is appended.
     */
    public ArrayList<MapSource> findOverlappingMaps(double lat, double lon, MapSource refMap) {
        ArrayList<MapSource> list = new ArrayList<MapSource>();
        int refLevel = refMap.layers.length - 1;
        if (!loaded) return list;

        int lastzoom = Integer.MAX_VALUE;
        for (MapSource m : maps) {
            int level = m.layers.length - 1;
            if (m.getType() == MapSource.MapType.BLANCO || m.getType() == MapSource.MapType.RELIEF || m.getType() == MapSource.MapType.SHADOW || m.getType() == MapSource.MapType.SLOPE)
                continue;
            if (m.layers[level].zoom <= refMap.layers[refLevel].zoom || m == refMap) continue;
            MapLayer l = m.layers[0];
            AppSettings s = Aplicacion.instance.settings;
            if (l.isWithin(lon, lat, s.coverageCheckOption, s.coverageCheckMode)) { //puede estar dentro
                for (MapLayer lr : m.layers) {
                    if (lr.zoom > refMap.layers[refLevel].zoom && lr.zoom <= lastzoom) {
                        AppSettings s1 = Aplicacion.instance.settings;
                        if (lr.isWithin(lon, lat, s1.coverageCheckOption, s1.coverageCheckMode)) { //encontrado
                            if (lr.zoom == lastzoom) {//mismo zoom, agregar a la lista
                                list.add(m);
                                lastzoom = lr.zoom;
                            } else {//zoom menor, limpiar la lista y agregar
                                list.clear();
                                list.add(m);
                                lastzoom = lr.zoom;
                            }
                        }
                    }
                }
            }
        }
        return list;
    }


    /**
     * Mirror of findOverlappingMaps going downward: it keeps the maps whose covering layers lie
     * below the reference map's first-layer zoom, at the highest such zoom, and excludes no map
     * types. Example with reference zoom 10: a map at 5 sets lastzoom to 5, a map at 8 clears the
     * list and sets it to 8, and a later map at 6 is ignored.
     */
    public ArrayList<MapSource> findLowerZoomMaps(double lat, double lon, MapSource refMap) {
        ArrayList<MapSource> list = new ArrayList<MapSource>();
        if (!loaded) return list;

        int lastzoom = 0;
        for (MapSource m : maps) {
            MapLayer l = m.layers[0];
            if (l.zoom >= refMap.layers[0].zoom || m == refMap) continue;
            AppSettings s = Aplicacion.instance.settings;
            if (l.isWithin(lon, lat, s.coverageCheckOption, s.coverageCheckMode)) { //puede estar dentro
                for (MapLayer lr : m.layers) {
                    if (lr.zoom < refMap.layers[0].zoom && lr.zoom >= lastzoom) {
                        AppSettings s1 = Aplicacion.instance.settings;
                        if (lr.isWithin(lon, lat, s1.coverageCheckOption, s1.coverageCheckMode)) { //encontrado
                            if (lr.zoom == lastzoom) {//mismo zoom, agregar a la lista
                                list.add(m);
                                lastzoom = lr.zoom;
                            } else {//otro zoom, limpiar la lista y agregar
                                list.clear();
                                list.add(m);
                                lastzoom = lr.zoom;
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Case-insensitive match on getMapId; the first match in list order wins.
     */
    public MapSource findMapByName(String mapName) {
        if (!loaded) return null;
        for (MapSource m : maps) {
            if (m.getMapId().equalsIgnoreCase(mapName)) {
                return m;
            }
        }
        return null;
    }

    public MapSource getMapByKey(String key) {
        if (!loaded) return null;
        else return mapsByKey.get(key);
    }

    /**
     * Coverage is judged by the first layer alone, the four special types are excluded, and the
     * result follows the list's order.
     */
    public final ArrayList<MapSource> getMapsCovering(double lat, double lon) {
        ArrayList<MapSource> list = new ArrayList<MapSource>();
        if (!loaded) return list;
        for (MapSource m : maps) {
            if (m.getType() == MapSource.MapType.BLANCO || m.getType() == MapSource.MapType.RELIEF || m.getType() == MapSource.MapType.SHADOW || m.getType() == MapSource.MapType.SLOPE)
                continue;
            MapLayer l = m.layers[0];
            AppSettings s = Aplicacion.instance.settings;
            if (l.isWithin(lon, lat, s.coverageCheckOption, s.coverageCheckMode)) list.add(m);
        }
        return list;
    }


    public ArrayList<MapSource> getOtherMapsCovering(double lat, double lon, MapSource refMap) {
        ArrayList<MapSource> list = getMapsCovering(lat, lon);
        // If refMap is not in the list, the list stays as it is.
        list.remove(refMap);
        return list;
    }

    /**
     * Among the other maps covering the point, keeps those having a covering layer whose zoom is
     * nearest refZoom in either direction. Example with refZoom 12: covering layers at 10 and then
     * 13 give differences of 2 and then 1, so the list is reset to the map holding the layer at
     * 13.
     */
    public ArrayList<MapSource> findClosestZoomMaps(double lat, double lon, MapSource refMap, int refZoom) {
        ArrayList<MapSource> list = getOtherMapsCovering(lat, lon, refMap);
        ArrayList<MapSource> mapsRef = new ArrayList<MapSource>();
        int zoommindiff = Integer.MAX_VALUE;
        for (MapSource m : list) {
            for (MapLayer l : m.layers) {
                int difzoom = Math.abs(refZoom - l.zoom);
                if (difzoom <= zoommindiff) {
                    AppSettings s = Aplicacion.instance.settings;
                    if (l.isWithin(lon, lat, s.coverageCheckOption, s.coverageCheckMode)) {
                        if (difzoom == zoommindiff) mapsRef.add(m);
                        else {
                            mapsRef.clear();
                            mapsRef.add(m);
                            zoommindiff = difzoom;
                        }
                    }
                }
            }
        }
        // filterSameType is applied only when there is a tie between several maps.
        return mapsRef.size() > 1 ? filterSameType(refMap, mapsRef) : mapsRef;
    }

    /**
     * Case-insensitive order on map id, used by loadMaps to sort the list.
     */
    public static int compareByName(MapSource o1, MapSource o2) {
        return o1.getMapId().compareToIgnoreCase(o2.getMapId());
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ArrayList<MapSource> getMaps() {
        // initialize, loadMaps, removeMap and a root-level removeFolder assign a new list rather
        // than editing this one, so a caller keeps a stable snapshot.
        return maps;
    }

    public TreeNode<MapSource> getRootNode() {
        return rootNode;
    }

    /**
     * Problems found during a scan: failedPaths gets one entry for each failed open, and
     * missingDatums gets each datum name only once.
     */
    public static class ScanResult2 {
        public final ArrayList<String> failedPaths = new ArrayList<String>();
        public final ArrayList<String> missingDatums = new ArrayList<String>();
    }

}
