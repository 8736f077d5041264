/*
 * Builds a tree of map folders and map files under the calibration directory, and keeps it
 * alongside a sorted map list and a path-keyed lookup. reload loads the stored maps from
 * MapDatabase, or wipes them on forceReload. buildTree then walks the folder recursively through
 * scanFolder, matching files to stored maps by path, removing each match from the stored list, and
 * opening and inserting unknown maps. Stored maps left unmatched are deleted from the database.
 * Built-in maps and a multimaps folder node are added to the root, and the three results are
 * assigned together under this object's lock.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MapTreeBuilder
{
    /**
     * Replaced as a whole by reload, never updated in place: every known map, sorted
     * case-insensitively by map id.
     */
    public ArrayList<MapSource> mapList = new ArrayList<>();
    /**
     * Keyed by map path, not by map id, despite the name.
     */
    public HashMap<String, MapSource> mapsById = new HashMap<>();
    /**
     * Tree root whose description is the calibration folder path; null until the first reload.
     */
    public TreeNode<MapSource> root;

    public ArrayList<MapSource> getMapList()
    {
        return mapList;
    }

    public HashMap<String, MapSource> getMapsById()
    {
        return mapsById;
    }

    public TreeNode<MapSource> getRoot()
    {
        return root;
    }

    /**
     * Recursively adds one folder's subfolders and maps as children of currentParent, then sorts
     * them. childDepth is the folder's depth below the root: subfolder nodes get childDepth and
     * map nodes get childDepth + 1 as child count, so at the top level folders get 0 and maps get
     * 1. currentSource and currentSourceMap are shared across the whole recursion and are changed
     * in place.
     */
    public static void scanFolder(ArrayList<MapSource> currentSource,
                                  HashMap<String, MapSource> currentSourceMap,
                                  TreeNode<MapSource> currentParent,
                                  File folder,
                                  int childDepth,
                                  HashSet<String> inactiveMaps,
                                  MapRepository.ScanResult2 scanResult,
                                  boolean forceReload,
                                  boolean skipSizeReading)
    {
        // A node that holds a map is not a folder, so nothing is listed; only its existing
        // children are sorted.
        if (null != currentParent.getValue())
        {
            sortChildren(currentParent);
            return;
        }
        File[] files = folder.listFiles();
        // listFiles gives null when the path is not a readable directory, and the node then gets
        // no new children.
        if (null == files)
        {
            sortChildren(currentParent);
            return;
        }
        String currMapManagerPath = folder.getAbsolutePath();
        MapDatabase mapManager = MapDatabase.getInstance();
        MapSource m;
        MapSource.MapType maptype;
        for (File file : files)
        {
            // Only entries that detectType does not recognise as maps can be subfolders; a folder
            // that is itself a detected map is never descended into.
            if (MapSource.MapType.NO_MAP == (maptype = MapSource.detectType(file, skipSizeReading)))
            {
                // Hidden folders starting with a dot, and the customonlinemaps folder, are neither
                // added nor scanned.
                if (file.isDirectory() && !file.getName().startsWith(".") && !file.getName().equals("customonlinemaps"))
                {
                    String currPath = file.getAbsolutePath();
                    //folder, agregarlo al arbol de carpetas
                    TreeNode<MapSource> node = new TreeNode<>(currentParent, new ArrayList<>(), file.getName(), null, currPath);
                    node.setChildCount(childDepth);
                    currentParent.getChildren().add(node);
                    // A folder listed as inactive, or one under an expanded parent, is only
                    // flagged expanded and not scanned. Stored maps inside it therefore stay in
                    // currentSource, and buildTree later deletes them from the database.
                    if (inactiveMaps.contains(currPath) || currentParent.isExpanded())
                        node.setExpanded(true);
                    else
                        scanFolder(currentSource, currentSourceMap, node, file, childDepth + 1, inactiveMaps, scanResult, forceReload, skipSizeReading);
                }
            }
            else
            {
                // Folder-based maps are looked up with a trailing separator, e.g. /maps/topo
                // becomes /maps/topo/, so their stored path must have that form to match.
                String myPath = file.isDirectory() ? file.getAbsolutePath() + File.separator : file.getAbsolutePath();

                //si el mapa estaba en la lista, mapa existente
                if (null != (m = currentSourceMap.get(myPath))) //mapa existente
                {
                    //el mapa existe, agrego el path actual y quito de la lista de mapas encontrados
                    //todos los mapas despues de procesado, son eliminados la lista tomada desde la bd
                    //solo quedaran los perdidos que se borraran de la bd y los nuevos no procesados
                    currentSource.remove(m);
                    TreeNode<MapSource> node = new TreeNode<>(currentParent, new ArrayList<>(0), m.getMapId(), m, m.getPath());
                    node.setChildCount(childDepth + 1);
                    currentParent.getChildren().add(node);
                    // The containing folder's path is stored as the map's description.
                    m.setDescription(currMapManagerPath);
                }
                else if (forceReload || !Aplicacion.instance.settings.skipMapCheck) //el mapa no existe hay que generarlo
                {
                    try
                    {
                        // A progress event naming the file is posted before each map is opened.
                        Aplicacion.instance.initNotifier.post(new ProgressEvent(Aplicacion.instance.getString(R.string.ini_maps, file.getName())));
                        m = ImgMapFactory.openMap(file, maptype);
                        // Maps that open as null or with no layers are skipped silently, leaving
                        // no node and no failure entry.
                        if (null == m || null == m.layers || m.layers.length <= 0) continue;
                        //inserto el mapa en db.sqlite y obtengo el id
                        //y agrego el nodo al arbol
                        try
                        {
                            mapManager.open();
                            // The value returned by insertMap becomes the map's timestamp, which
                            // buildTree later passes to deleteMap.
                            m.setTimestamp(mapManager.insertMap(m));
                        }
                        catch (Exception e)
                        {
                            Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
                        }
                        finally
                        {
                            mapManager.close();
                        }
                        // Only a timestamp above -1 counts as inserted; if insertMap threw, the
                        // map keeps whatever timestamp it had after opening.
                        if (m.getTimestamp() > -1)
                        {
                            TreeNode<MapSource> node = new TreeNode<>(currentParent, new ArrayList<>(0), m.getMapId(), m, m.getPath());
                            // A new map goes into the path map so that reload lists it. It is not
                            // added to currentSource, which only tracks stored maps that are not
                            // yet matched.
                            currentSourceMap.put(m.getPath(), m);
                            node.setChildCount(childDepth + 1);
                            currentParent.getChildren().add(node);
                            m.setDescription(currMapManagerPath);
                        }
                    }
                    catch (Throwable ex)
                    {
                        String exceptionMessage = ex.getMessage();

                        // A message beginning with datum names a missing datum after the first
                        // colon, e.g. datum:X records X, once per name. Other messages record
                        // path-->message, and a null message records the bare path.
                        if (exceptionMessage != null && exceptionMessage.startsWith("datum"))
                        {
                            String datumName = ex.getMessage().split(":")[1];
                            if (!scanResult.missingDatums.contains(datumName))
                            {
                                scanResult.missingDatums.add(datumName);
                            }
                        }
                        else if (exceptionMessage != null)
                        {
                            scanResult.failedPaths.add(file.getAbsolutePath() + "-->" + ex.getMessage());
                        }
                        else
                        {
                            scanResult.failedPaths.add(file.getAbsolutePath());
                        }

                        ex.printStackTrace();
                        Log.e("oruxmaps-->", "error leyendo mapa:" + file + "\n");
                    }
                }
            }
        }
        // Each call sorts only its own node's children; subfolders were already sorted by their
        // own recursive calls.
        sortChildren(currentParent);
    }

    /**
     * Folders (nodes without a map) come before maps. Folders compare by lowercased description,
     * which holds their path, and maps by lowercased path. For example, folder /maps/Zeta sorts
     * before map /maps/alpha.kmz, and /maps/Alps sorts before /maps/beta.
     */
    public static int compareNodes(TreeNode<MapSource> lhs, TreeNode<MapSource> rhs)
    {
        boolean isDir1, isDir2;
        isDir1 = null == lhs.getValue();
        isDir2 = null == rhs.getValue();
        if (isDir1 && isDir2) //ambos son directorios
            return lhs.getDescription().toLowerCase().compareTo(rhs.getDescription().toLowerCase());
        else if (isDir1) //este es un directorio y el otro no
            return -1;
        else if (isDir2) //el otro es un directorio y este no
            return 1;
        //ninguno es un directorio ordenar por ruta
        return lhs.getValue().getPath().toLowerCase().compareTo(rhs.getValue().getPath().toLowerCase());
    }

    /**
     * Sorts the children list in place with compareNodes; a null list is left as is.
     */
    public static void sortChildren(TreeNode<MapSource> currentParent)
    {
        ArrayList<TreeNode<MapSource>> temp = currentParent.getChildren();
        if (null != temp)
        {
            Collections.sort(temp,
                    (lhs, rhs) -> compareNodes(lhs, rhs));
        }
    }

    /**
     * Appends up to four built-in maps to the root, each enabled by a profile preference that
     * defaults to false. These are a blank map covering zoom 0 to 21, and relief, slope and shadow
     * maps covering the settings' DEM zoom range. Each gets the path dirCalibration + mapId + "__"
     * and is put into the path map so that reload lists it. They are added after the scan's sort,
     * so they follow the scanned children.
     */
    public final void addDefaultMaps(HashMap<String, MapSource> currentSourceMap,
                                     TreeNode<MapSource> mapRoot)
    {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        AppSettings ws = Aplicacion.instance.settings;
        MapSource builtInMap;
        int defminz = ws.minDemZoom;
        int defmaxz = ws.maxDemZoom;
        TreeNode<MapSource> node;
        if (prefs.getBoolean("app_nomap", false))
        {
            builtInMap = MapFactory.create(Aplicacion.instance.getString(R.string.mapa_blanco_), 3333, null, null, 0, 21, MapSourceRegistry.MapProjection.MERCATORESFERICAx512, 512, false);
            builtInMap.setPath(ws.dirCalibration + builtInMap.getMapId() + "__");
            currentSourceMap.put(builtInMap.getPath(), builtInMap);
            builtInMap.setType(MapSource.MapType.BLANCO);
            node = new TreeNode<>(mapRoot, new ArrayList<>(0), builtInMap.getMapId(), builtInMap, builtInMap.getPath());
            node.setChildCount(1);
            mapRoot.getChildren().add(node);
        }
        if (prefs.getBoolean("relief_map", false))
        {
            builtInMap = MapFactory.create(Aplicacion.instance.getString(R.string.pref_reliefmap), 3334, null, null, defminz, defmaxz, MapSourceRegistry.MapProjection.MERCATORESFERICAx512, 512, false);
            builtInMap.setType(MapSource.MapType.RELIEF);
            builtInMap.setPath(ws.dirCalibration + builtInMap.getMapId() + "__");
            currentSourceMap.put(builtInMap.getPath(), builtInMap);
            node = new TreeNode<>(mapRoot, new ArrayList<>(0), builtInMap.getMapId(), builtInMap, builtInMap.getPath());
            node.setChildCount(1);
            mapRoot.getChildren().add(node);
        }
        if (prefs.getBoolean("slope_map", false))
        {
            builtInMap = MapFactory.create(Aplicacion.instance.getString(R.string.pref_slopemap), 3335, null, null, defminz, defmaxz, MapSourceRegistry.MapProjection.MERCATORESFERICAx512, 512, false);
            builtInMap.setType(MapSource.MapType.SLOPE);
            builtInMap.setPath(ws.dirCalibration + builtInMap.getMapId() + "__");
            currentSourceMap.put(builtInMap.getPath(), builtInMap);
            node = new TreeNode<>(mapRoot, new ArrayList<>(0), builtInMap.getMapId(), builtInMap, builtInMap.getPath());
            node.setChildCount(1);
            mapRoot.getChildren().add(node);
        }
        if (prefs.getBoolean("shadow_map", false))
        {
            builtInMap = MapFactory.create(Aplicacion.instance.getString(R.string.pref_shadowmap), 3336, null, null, defminz, defmaxz, MapSourceRegistry.MapProjection.MERCATORESFERICAx512, 512, false);
            builtInMap.setType(MapSource.MapType.SHADOW);
            builtInMap.setPath(ws.dirCalibration + builtInMap.getMapId() + "__");
            currentSourceMap.put(builtInMap.getPath(), builtInMap);
            node = new TreeNode<>(mapRoot, new ArrayList<>(0), builtInMap.getMapId(), builtInMap, builtInMap.getPath());
            node.setChildCount(1);
            mapRoot.getChildren().add(node);
        }
    }

    /**
     * Puts a multimaps folder node first among the root's children, after the scan's sort so that
     * it stays at index 0, then fills it from the database. Its description is the root path plus
     * a separator plus multimaps.
     */
    public final void addMultiMaps(HashMap<String, MapSource> currentSourceMap,
                                   TreeNode<MapSource> mapRoot)
    {
        TreeNode<MapSource> node = new TreeNode<>(mapRoot,
                new ArrayList<>(0),
                Aplicacion.instance.getString(R.string.multimaps),
                null,
                mapRoot.getDescription() + File.separator + "multimaps");
        mapRoot.getChildren().add(0, node);
        node.setChildCount(0);
        MapDatabase mapManager = MapDatabase.getInstance();
        try
        {
            mapManager.open();
            // The database builds multi-maps from a copy of all current maps, including the
            // built-in ones that reload added just before. Each result is also put into the path
            // map.
            List<MapSource> layers = mapManager.getMultiMaps(false, new ArrayList<>(currentSourceMap.values()));
            MapSource multiMap;
            TreeNode<MapSource> mapnode;
            for (MapSource aLayers : layers)
            {
                multiMap = aLayers;
                currentSourceMap.put(multiMap.getPath(), multiMap);
                mapnode = new TreeNode<>(node, new ArrayList<>(0), multiMap.getMapId(), multiMap, "");
                node.getChildren().add(mapnode);
                // Multi-map nodes get an empty description and a child count of 2.
                mapnode.setChildCount(2);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Any exception while reading is swallowed, leaving the multimaps node partly or
            // wholly empty; the database is still closed.
            mapManager.close();
        }
    }

    /**
     * Scans the calibration folder into a new root, then removes from the database every stored
     * map the scan did not find. If reading the inactive folders fails, the set stays empty and
     * every folder is scanned.
     */
    public final TreeNode<MapSource> buildTree(MapDatabase mapManager,
                                               ArrayList<MapSource> currentSource,
                                               HashMap<String, MapSource> currentSourceMap,
                                               MapRepository.ScanResult2 scanResult,
                                               boolean forceReload,
                                               boolean skipSizeReading)
    {
        String mapsDirecory = Aplicacion.instance.settings.dirCalibration;
        //arbol de mapas
        TreeNode<MapSource> root = new TreeNode<>(null, new ArrayList<>(), "raiz", null, mapsDirecory);
        HashSet<String> inactiveMaps = new HashSet<>(0);
        try
        {
            mapManager.open();
            inactiveMaps = mapManager.getInactiveMaps();
        }
        catch (Exception e)
        {
            Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
        }
        finally
        {
            mapManager.close();
        }

        try
        {
            // Scanning starts at depth 0 from the root, whose description is the folder path.
            scanFolder(currentSource, currentSourceMap, root, new File(mapsDirecory), 0, inactiveMaps, scanResult, forceReload, skipSizeReading);
            //deberian quedar todos los mapas que no tienen padre, padre borrado o carpeta perdida
            //hay que recorrer la lista y marcar como borrados de la bd
            if (currentSource.size() > 0)
            {

                try
                {
                    mapManager.open();
                    MapSource map;
                    for (MapSource aCurrentSrc : currentSource)
                    {
                        map = aCurrentSrc;
                        // Each stored map still left after the scan is deleted by its timestamp.
                        mapManager.deleteMap(map.getTimestamp());
                    }
                }
                catch (Exception e)
                {
                    Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
                }
                finally
                {
                    mapManager.close();
                }
            }
        }
        catch (Error er)
        {//para controlar demasiada profundidad
            // Any Error, such as a StackOverflowError from a very deep tree, ends the scan. The
            // partly built root is still returned, and no stored maps are deleted.
            Log.e("oruxmaps-->", "arbol demasiodo profundo");
        }
        return root;
    }

    /**
     * Rebuilds the tree, list and path map from the database and the disk, then publishes them.
     * With forceReload all stored maps are wiped first, so none can match. Every map found is then
     * opened and inserted again, even when skipMapCheck is set.
     */
    public void reload(boolean forceReload, MapRepository.ScanResult2 scanResult)
    {
        MapDatabase mapManager = MapDatabase.getInstance();
        ArrayList<MapSource> currentSource = new ArrayList<>();
        HashMap<String, MapSource> currentSourceMap = new HashMap<>();

        try
        {
            mapManager.open();
            if (forceReload)
                mapManager.deleteAllMaps();
            else //si no se va a escribir de nuevo se usan los mapas de la bd
                mapManager.getAllMaps(currentSource);
        }
        catch (Exception e)
        {
            // If the database cannot be read, currentSource stays empty, nothing matches, and the
            // scan treats every map file as unknown.
            Log.e("oruxmaps-->", "error leyendo mapas db.sqlite");
        }
        finally
        {
            mapManager.close();
        }

        // Stored maps are keyed by path so that scanFolder can match files on disk against them.
        for (MapSource aCurrentSource : currentSource)
            currentSourceMap.put(aCurrentSource.getPath(), aCurrentSource);

        //arbol de mapas
        TreeNode<MapSource> root = buildTree(mapManager, currentSource, currentSourceMap, scanResult, forceReload, false);
        //añade los mapas creados por defecto
        addDefaultMaps(currentSourceMap, root);
        //añade los multimapas al nodo del arbol
        addMultiMaps(currentSourceMap, root);
        //llenar el array con valores ordenados
        // Stored maps no longer on disk are left in currentSource by the scan; drop them from the map.
        for (MapSource aCurrentSource : currentSource)
            if (currentSourceMap.get(aCurrentSource.getPath()) == aCurrentSource)
                currentSourceMap.remove(aCurrentSource.getPath());
        // The list is rebuilt from the pruned path map, so it holds matched stored maps, newly
        // inserted maps, built-in maps and multi-maps. The identity check in the loop above
        // removes a path only while it still holds that unmatched stored map, not another map put
        // there under the same path.
        currentSource.clear();
        currentSource.addAll(currentSourceMap.values());
        Collections.sort(currentSource, (lhs, rhs) -> compareByName(lhs, rhs));
        // All three results are assigned together under this object's lock once the work is done;
        // until then the previous ones stay in place.
        synchronized (this)
        {
            this.root = root;
            mapList = currentSource;
            mapsById = currentSourceMap;
        }
    }

    /**
     * E.g. alps sorts before Bavaria, ignoring case.
     */
    public static int compareByName(MapSource lhs, MapSource rhs)
    {
        return lhs.getMapId().compareToIgnoreCase(rhs.getMapId());
    }
}
