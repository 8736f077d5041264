/*
 * Describes one map source: its kind, file path, projection, datum name, layers and display
 * settings, plus static state shared by every map, namely the active datum, the current grid
 * position and a grid renderer. detectType sorts a file or folder into a MapType by its extension.
 * That type then decides tile-size support, how withTileSize rebuilds the map, isOnline and the
 * POI lookup. Several methods read layers[0], so layers must be set and non-empty before they run,
 * and copies made by copy or copyInto share the layers and bounds arrays with their source. The
 * last viewed position and zoom are kept per map id in the current profile's preferences.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MapSource {

    /**
     * The active datum, shared by every map source; applySettings replaces it and getSettings
     * reads it, so updateViewport and resetPosition use whichever datum was set last.
     */
    public static Datum settings = DatumRegistry.defaultDatum;
    public static GeoPosition position = new GeoPosition();
    /**
     * Captured from settings when the class loads, so it keeps the initial datum after
     * applySettings changes settings; only setDefaultSettings replaces it.
     */
    public static Datum defaultSettings = settings;
    public static GridDefinition renderer = new CylindricalProjection();


    public enum MapType {
        NO_MAP,
        BLANCO,
        RELIEF,
        OTRK, RMAP, MAPSFORGE,
        IMG, MBTILES,
        OZF2, OMDB, OSM,
        MULTI_OFFLINE,
        MAPSFORGE_ONLINE,
        ONLINE, WMS, WMTS, MULTI_ONLINE,
        GEOPDF,
        SLOPE, SHADOW, GEOTIFF,ONLINE_SUSCRIPTION;

        /**
         * Returns a new array on each call, holding every constant in declaration order, so
         * callers may alter it without affecting other callers.
         */
        public static MapType[] allTypes() {
            MapType[] ret = {
                    NO_MAP,
                    BLANCO,
                    RELIEF,
                    OTRK, RMAP, MAPSFORGE,
                    IMG, MBTILES,
                    OZF2, OMDB, OSM, MULTI_OFFLINE,
                    MAPSFORGE_ONLINE,
                    ONLINE, WMS, WMTS, MULTI_ONLINE,
                    GEOPDF,
                    SLOPE, SHADOW, GEOTIFF ,ONLINE_SUSCRIPTION
            };
            return ret;
        }
    }

    public String name, attribution;
    public String mapId;
    /**
     * Two-element default; setBounds and copyInto replace the array reference rather than filling
     * it.
     */
    public double bounds[] = {0.0, 0.0};
    /**
     * Zoom layers of the map; several methods read element 0, so the array must be set and
     * non-empty before they run.
     */
    public MapLayer layers[];
    public String description = "";
    public String path, projection, rendererName, datum;
    public boolean enabled, overlay;
    public boolean active = true, locked = false;
    public MapType type = MapType.NO_MAP;
    public float opacity = 1.0f;
    public int zoom;
    public long timestamp;
    public LayerProvider provider;

    /**
     * A null path yields NO_MAP without touching the file system.
     */
    public static MapType detectTypeFromPath(String path, boolean showOnlineMap) {
        if (path != null)
            return detectType(new File(path), showOnlineMap);
        else return MapType.NO_MAP;
    }

    public static MapType detectType(File f, boolean showOnlineMap) {
        // A folder counts as an OTRK map only if listFiles with OTRK_FILTER finds at least one
        // entry; when listFiles returns null the result is NO_MAP as well.
        if (f.isDirectory()) {
            File xmlFiles[] = f.listFiles(FileUtils.OTRK_FILTER);
            if (xmlFiles != null && xmlFiles.length > 0)
                return MapType.OTRK;
            else return MapType.NO_MAP;
        }
        // Matching uses only the lowercased file name, so "Alps.MBTILES" is detected as MBTILES.
        String path = f.getName().toLowerCase(Locale.getDefault());
        if (path.endsWith(".rmap"))
            return MapType.RMAP;
        else if (path.endsWith(".ozf2"))
            return MapType.OZF2;
        else if (path.endsWith(".img"))
            return MapType.IMG;
        else if (path.endsWith(".mbtiles"))
            return MapType.MBTILES;
        else if (showOnlineMap && path.endsWith(".omdb"))
            return MapType.OMDB;
        else if (path.endsWith(".map")) {
            // a .map file next to an .ozf2 file of the same name belongs to the OZF map
            File ozfMap = new File(f.getAbsoluteFile().getParentFile(), path.substring(0, path.length() - 3) + "ozf2");
            // The sibling name swaps the last three characters, so "alps.map" is checked against
            // "alps.ozf2" in the same folder.
            if (ozfMap.exists())
                return MapType.NO_MAP;
            else return MapType.MAPSFORGE;
        } else if (path.endsWith(".pdf"))
            return MapType.GEOPDF;
        else if (path.endsWith(".tiff") || path.endsWith(".tif"))
            return MapType.GEOTIFF;
        else
            return MapType.NO_MAP;
    }

    /**
     * Removes a folder map with everything under it, or a single file map; deleteInBackground runs
     * it on the executor.
     */
    private void deleteFromDisk() {
        File f = new File(path);
        if (f.isDirectory())
            StorageFiles.deleteRecursive(f, true);
        else
            StorageFiles.deleteFile(f);
    }

    public boolean isProjectionSupported() {
        // Only the text before the first comma selects the case, so "Proj4j,+proj=merc ..." enters
        // the Proj4j branch, while the whole string is searched for the proj= keywords.
        String type = projection.trim().split(",")[0];
        switch (type) {
            case "LATLON":
                return true;
            case "Proj4j":
                // Proj4j strings that name one of these four projections fall through to the cases
                // below and return true; any other Proj4j projection is rejected.
                if (!projection.contains("proj=merc") && !projection.contains("proj=latlong") && !projection.contains("proj=longlat") && !projection.contains("proj=omerc"))
                    return false;
            case "MERCATORESFERICA":
            case "MERCATORESFERICAx512":
            case "GarminLatLon":
            case "MERCATORESFERICAx768":
            case "MERCATORESFERICAx1024":
            case "MERCATORELIPSOIDAL":
            case "Equirectangular":
            case "Mercator":
            case "Latitude/Longitude":
            case "Mercator Ellipsoidal":
                return true;
            default:
                return false;
        }
    }

    /**
     * Order matters: settings is assigned first, so getSettings() below returns the new datum. A
     * name longer than nine characters, e.g. "ABCDEFGHIJKL", is shown as "ABCDEFGHI..", while
     * shorter names are shown whole.
     */
    public static void applySettings(Datum datum) {
        settings = datum;
        DashboardModel.DashboardCell cell = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DATUM);
        // long datum names are shortened for the dashboard
        if (datum.name.length() > 9) {
            cell.value = getSettings().name.substring(0, 9) + "..";
        } else {
            cell.value = getSettings().name;
        }
        Aplicacion.instance.prefsHelper.update(cell);
    }

    /**
     * Picks one tile size that every listed map and the incoming map can all use, or 0 if none
     * fits. With an empty list the result is the incoming map's layer-0 size. Otherwise the first
     * listed map's layer-0 size is kept when the incoming map and the others accept it. Failing
     * that, 512 is tried, then 256. Example: the list holds one ONLINE map with 512 tiles and the
     * incoming ONLINE map uses 256; neither size suits both, so the result is 0.
     */
    public static int commonTileSize(ArrayList<MapSource> maps, MapSource incoming) {
        int mapTileSize = incoming.layers[0].tileSize;
        boolean allSupportSize = true;
        if (maps.size() > 0) {
            mapTileSize = maps.get(0).layers[0].tileSize;
            if (incoming.supportsTileSize(mapTileSize)) {
                // The loop starts at 1 because supportsTileSize always accepts a map's own layer-0
                // size, so the first map needs no check.
                for (int i = 1, cnt = maps.size(); i < cnt; i++) {
                    if (!maps.get(i).supportsTileSize(mapTileSize)) {
                        allSupportSize = false;
                        break;
                    }
                }
            } else allSupportSize = false;
        } else allSupportSize = true;
        if (allSupportSize) return mapTileSize;
        // When every map could use either size, 512 is chosen before 256.
        if (incoming.supportsTileSize(512)) {
            boolean all = true;
            for (int i = 0; i < maps.size(); i++) {
                MapSource map = maps.get(i);
                if (!map.supportsTileSize(512)) {
                    all = false;
                    break;
                }
            }
            if (all)
                return 512;
        }
        if (incoming.supportsTileSize(256)) {
            boolean all = true;
            for (int i = 0; i < maps.size(); i++) {
                MapSource map = maps.get(i);
                if (!map.supportsTileSize(256)) {
                    all = false;
                    break;
                }
            }
            if (all)
                return 256;
        }
        return 0;
    }

    /**
     * Sets visibility on each layer; because copies share the layers array, a copy and its source
     * change together.
     */
    public void setLayersEnabled(boolean m) {
        for (MapLayer l : layers) {
            l.setVisible(m);
        }
    }

    /**
     * Returns the zoom stored for this map id in the current profile, or -1 when none was saved.
     * The stored coordinates, kept as degrees times 1E7, are written into loc only when a zoom
     * exists and loc is not null; e.g. 404168000 becomes 40.4168.
     */
    public int loadLastPosition(Location loc) {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        int last_zoom = prefs.getInt("ultimoMapa_zoom_" + mapId, -1);
        if (last_zoom != -1 && loc != null) {
            int last_lat = prefs.getInt("ultimoMapa_lat_" + mapId, -1);
            int last_lon = prefs.getInt("ultimoMapa_lon_" + mapId, -1);
            double d = (double) last_lat / 1E7;
            loc.setLatitude(d);
            d = (double) last_lon / 1E7;
            loc.setLongitude(d);
        }
        return last_zoom;
    }

    /**
     * Stores zoom and coordinates under keys ending in mapId. Coordinates are scaled by 1E7 and
     * truncated toward zero, so -3.70379 becomes -37037900, and even 180 degrees (1.8e9) fits in
     * an int; apply() writes in the background.
     */
    public void saveLastPosition(Location loc, int zoom) {
        SharedPreferences.Editor editor = PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile);
        editor.putInt("ultimoMapa_zoom_" + mapId, zoom);
        editor.putInt("ultimoMapa_lat_" + mapId, (int) (loc.getLatitude() * 1E7));
        editor.putInt("ultimoMapa_lon_" + mapId, (int) (loc.getLongitude() * 1E7));
        editor.apply();
    }

    /**
     * Does nothing when path is null; otherwise the file deletion runs on the application
     * executor, not on the caller's thread.
     */
    public void deleteInBackground() {
        if (path != null) {
            Aplicacion.instance.getExecutor().execute(this::deleteFromDisk);
        }
    }

    /**
     * Returns the index of the layer whose zoom is nearest the argument. On a tie the earlier
     * layer wins, because only a strictly smaller distance replaces it, and an empty array gives
     * 0. E.g. zooms 10, 12 and 14 with argument 13 give index 1.
     */
    public int closestLayerIndex(int tileSize) {
        int distance = Integer.MAX_VALUE;
        int ind = 0;
        for (int i = 0; i < layers.length; i++) {
            int newDistance = Math.abs(layers[i].zoom - tileSize);
            if (newDistance < distance) {
                distance = newDistance;
                ind = i;
            }
        }
        return ind;
    }

    /**
     * Replaces the shared position with one centred on layer 0. The mean longitude of its points 0
     * to 3 chooses the zone, and their mean latitude sets the hemisphere flag, which is true when
     * not south. Axis and flattening come from the active datum's ellipsoid.
     */
    public void updateViewport() {
        GeoPosition pos = new GeoPosition(
                getSettings().ellipsoid.getSemiMajorAxis(),
                getSettings().ellipsoid.getFlattening(),
                MathUtils2.zoneForLongitude((layers[0].getPoint(0).longitude + layers[0].getPoint(2).longitude + layers[0].getPoint(3).longitude + layers[0].getPoint(1).longitude) / 4.0D),
                !MathUtils2.isSouth(
                                (
                                        layers[0].getPoint(0).latitude +
                                                layers[0].getPoint(3).latitude +
                                                layers[0].getPoint(2).latitude +
                                                layers[0].getPoint(1).latitude
                                ) / 4.0D
                        )
        );
        setPosition(pos);
    }

    public MapSource copy() {
        // The concrete class is kept only for OfflineMapSource; any other subclass comes back as a
        // plain MapSource.
        MapSource ret = this instanceof OfflineMapSource ? new OfflineMapSource() : new MapSource();
        copyInto(ret);
        return ret;
    }

    /**
     * Builds a version of this map with the given tile size. MAPSFORGE, IMG, RELIEF, SLOPE and
     * SHADOW are rebuilt through their factories and keep this map's path. Any other type is
     * copied only when size equals its layer-0 tile size and throws otherwise, so callers should
     * check supportsTileSize first.
     */
    public MapSource withTileSize(int size) {
        MapSource ret;
        switch (type) {
            case IMG:
                MapLayer layer0 = layers[0];
                // The new IMG map spans latitudes ±85.05112877980659 and longitudes ±180, and
                // reuses layer 0's zoom together with its limits 0 and 3.
                ret = ImgMapFactory.buildImgMap(layer0.zoom, -1, size, true, -85.05112877980659, -180, 85.05112877980659, 180, layer0.getLimit(0), layers[0].getLimit(3), path, getMapId());
                break;
            case MAPSFORGE:
                ret = MapFactory.create(mapId, 0, null, null, 0, 21, MapSourceRegistry.mapProjectionForSize(size), size, false);
                ret.setPath(path);
                ret.setRendererName("CANVAS_RENDERER");
                ret.setType(MapType.MAPSFORGE);
                // Layer i of the rebuilt map takes the extent of this map's layer i and is marked
                // as overlay, so the rebuilt map must not have more layers than this one.
                for (int i = 0; i < ret.layers.length; i++) {
                    MapLayer layer = ret.layers[i];
                    layer.setOverlay(true);
                    double[] extent = layers[i].extent;
                    layer.setExtent(extent[0], extent[1], extent[2], extent[3]);
                }
                break;
            case RELIEF:
                ret = MapFactory.create(Aplicacion.instance.getString(R.string.pref_reliefmap), 3334, null, null, 9, 16, MapSourceRegistry.mapProjectionForSize(size), size, false);
                ret.setType(MapType.RELIEF);
                ret.setPath(path);
                break;
            case SLOPE:
                ret = MapFactory.create(Aplicacion.instance.getString(R.string.pref_slopemap), 3335, null, null, 9, 16, MapSourceRegistry.mapProjectionForSize(size), size, false);
                ret.setType(MapType.SLOPE);
                ret.setPath(path);
                break;
            case SHADOW:
                ret = MapFactory.create(Aplicacion.instance.getString(R.string.pref_shadowmap), 3336, null, null, 9, 16, MapSourceRegistry.mapProjectionForSize(size), size, false);
                ret.setType(MapType.SHADOW);
                ret.setPath(path);
                break;
            default:
                if (size == layers[0].tileSize)
                    ret = copy();
                else throw new RuntimeException("Tile size not allowed");
        }
        return ret;
    }

    /**
     * MAPSFORGE, IMG, RELIEF, SLOPE and SHADOW accept any size; other types only their layer-0 tile size.
     */
    public boolean supportsTileSize(int size) {
        boolean m = true;
        switch (type) {
            case MAPSFORGE:
            case IMG:
            case RELIEF:
            case SLOPE:
            case SHADOW:
                break;
            default:
                if (size != layers[0].tileSize)
                    m = false;
        }
        return m;
    }

    /**
     * Copies fields by reference, so the layers and bounds arrays end up shared. enabled, locked,
     * zoom and provider are not copied, and the target keeps its own values for them.
     */
    public void copyInto(MapSource ret) {
        ret.projection = projection;
        ret.datum = datum;
        ret.description = description;
        ret.timestamp = timestamp;
        ret.layers = layers;
        ret.name = name;
        ret.mapId = mapId;
        ret.path = path;
        ret.rendererName = rendererName;
        ret.bounds = bounds;
        ret.opacity = opacity;
        ret.overlay = overlay;
        ret.attribution = attribution;
        ret.type = type;
        ret.active = active;
    }

    /**
     * Returns the first layer whose zoom equals the argument, or null when layers is null or
     * nothing matches.
     */
    public MapLayer findLayer(int height) {
        if (layers != null)
            for (MapLayer layer : layers) {
                if (layer.zoom == height)
                    return layer;
            }
        return null;
    }

    /**
     * For MAPSFORGE, the POI file is the map path with every ".map" replaced by ".poi", e.g.
     * /maps/alps.map gives /maps/alps.poi, and it is used only if it exists. For MULTI_OFFLINE,
     * each member map is tried in order and the first existing file wins. Otherwise, or when none
     * exists, the poiMap setting is returned without an existence check, or null when it is unset.
     */
    public File findPoiFile() {
        if (type == MapType.MAPSFORGE) {
            File ret = new File(path.replace(".map", ".poi"));
            if (ret.exists()) return ret;
        } else if (type == MapType.MULTI_OFFLINE) {
            for (MapSource m : ((CompositeMultiMap) this).getLayers()) {
                File ret = new File(m.getPath().replace(".map", ".poi"));
                if (ret.exists()) return ret;
            }
        }
        if (Aplicacion.instance.settings.poiMap != null) {
            return new File(Aplicacion.instance.settings.poiMap);
        }
        return null;
    }


    public float getOpacity() {
        return this.opacity;
    }

    /**
     * False only for NO_MAP, BLANCO, OTRK, RMAP, MBTILES, OZF2, OMDB, OSM and GEOTIFF; every other
     * type returns true.
     */
    public boolean isOnline() {
        return this.type == MapType.ONLINE || this.type == MapType.ONLINE_SUSCRIPTION || this.type == MapType.MAPSFORGE ||
                this.type == MapType.IMG || this.type == MapType.RELIEF || type == MapType.SHADOW || type == MapType.SLOPE
                || type == MapType.WMTS || type == MapType.MULTI_ONLINE || type == MapType.GEOPDF || type == MapType.MULTI_OFFLINE
                || type == MapType.MAPSFORGE_ONLINE || type == MapType.WMS;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAttribution(String text) {
        this.attribution = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public void setProvider(LayerProvider provider) {
        this.provider = provider;
    }

    public void setEnabled(boolean m) {
        this.enabled = m;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBounds(double[] v) {
        this.bounds = v;
    }

    public void setOverlay(boolean alpha) {
        this.overlay = alpha;
    }

    public void setRendererName(String rendererName) {
        this.rendererName = rendererName;
    }

    public void setType(MapType type) {
        this.type = type;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Calls equals on the argument, so a null argument throws NullPointerException.
     */
    public boolean hasType(MapType type) {
        return type.equals(this.type);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Delegates to CoordinateFormatter.formatLocation with the active datum and the projection of
     * layer 0.
     */
    public String[] locateTiles(int tileSize, Location location) {
        return CoordinateFormatter.formatLocation(location, tileSize, getSettings(), layers[0].getProjection());
    }

    public String getAttribution() {
        return attribution;
    }

    public String getDescription() {
        return this.description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMapId() {
        return this.mapId;
    }

    public LayerProvider getProvider() {
        return this.provider;
    }

    public int getZoom() {
        return this.zoom;
    }

    public String getProjection() {
        return this.projection;
    }

    public String getDatum() {
        return this.datum;
    }

    /** The folder of the map's files, ending with a separator. */
    public String getDirectory() {
        // E.g. "/maps/alps.map" gives "/maps/" and a folder path "/maps/otrk" gives "/maps/otrk/";
        // a path already ending in the separator is returned unchanged without touching the file
        // system.
        if (path.endsWith(File.separator)) return path;
        File f = new File(path);
        return f.isDirectory() ? path + File.separator : f.getParent() + File.separator;
    }

    public String getPath() {
        return this.path;
    }

    public double[] getBounds() {
        return this.bounds;
    }

    public String getRendererName() {
        return this.rendererName;
    }

    public MapType getType() {
        return this.type;
    }

    public MapSource() {
    }

    public static GeoPosition getPosition() {
        return position;
    }

    /**
     * Replaces the shared position with one built from the active datum's ellipsoid, zone 1 and
     * the hemisphere flag set to true.
     */
    public static void resetPosition() {
        GeoPosition position = new GeoPosition(
                getSettings().ellipsoid.getSemiMajorAxis(),
                getSettings().ellipsoid.getFlattening(),
                1,
                true
        );
        setPosition(position);
    }

    public static void setDefaultSettings(Datum defaultSettings) {
        MapSource.defaultSettings = defaultSettings;
    }

    public static void setRenderer(GridDefinition renderer) {
        MapSource.renderer = renderer;
    }

    public static void setPosition(GeoPosition position) {
        MapSource.position = position;
    }

    public static Datum getSettings() {
        return MapSource.settings;
    }

    public static Datum getDefaultSettings() {
        return MapSource.defaultSettings;
    }

    public static GridDefinition getRenderer() {
        return MapSource.renderer;
    }

}
