/*
 * Turns a map file or folder into an offline MapSource whose MapLayer array describes each zoom
 * level: pixel size, tile size, tile counts and zoom, plus georeferenced corners and lat/lon
 * bounds for the formats that supply them. openMap dispatches on the map type to one loader per
 * format. GeoPDF, GeoTIFF, RMAP and OZF2 derive their levels from image sizes and calibration
 * corners, while MBTiles, Mapsforge and IMG build one layer per zoom in a range. OMDB decrypts an
 * embedded calibration document and reuses the OTRK XML parser. The OTRK helpers write into
 * mapSource.layers by index, so the caller must size that array first; loadOtrk then sorts the
 * layers by ascending zoom.
 */
package unnamed;

import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.free.garminimg.CoordUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.free.garminimg.ImgContext;
import org.free.garminimg.ImgFilesBag;
import org.free.garminimg.utils.MapConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no state apart from the shared graphic factory; each loader is static and returns either a
 * new OfflineMapSource or one built by MapFactory.create.
 */
public class ImgMapFactory {
    /**
     * Created lazily by the first loadMapsforge call and reused by later calls; null until then.
     */
    public static AndroidGraphicFactory graphicFactory;

    /**
     * Picks the loader for the given type. For OTRK the folder must hold at least one XML file,
     * and the first one listFiles returns is parsed; the other types pass the file straight
     * through. When the trial or debug build flag is set, RMAP, IMG, OZF2, OMDB, GEOPDF and
     * GEOTIFF yield null, as does any type not listed, so callers must handle a null result.
     */
    public static MapSource openMap(File folder, MapSource.MapType type) throws Exception {
        if (type == MapSource.MapType.OTRK) {
            return loadOtrk(folder.listFiles(FileUtils.XML_FILTER)[0], null);
        }
        if (type == MapSource.MapType.RMAP) {
            if (BuildFlags.trialMode || BuildFlags.debugMode) {
                return null;
            }
            return loadRmap(folder);
        }
        if (type == MapSource.MapType.MAPSFORGE) {
            // Mapsforge takes its tile size from the app settings; loadMapsforge turns 0 into 256
            // and caps the size at 1024.
            return loadMapsforge(folder, Aplicacion.instance.settings.mapTileSize);
        }
        if (type == MapSource.MapType.IMG) {
            if (BuildFlags.trialMode || BuildFlags.debugMode) {
                return null;
            }
            // IMG maps opened here always use 512-pixel tiles, and they use the Mercator layout
            // only if the profile preference asks for it.
            return loadImg(folder, 512, false);
        }
        if (type == MapSource.MapType.MBTILES) {
            return loadMbtiles(folder);
        }
        if (type == MapSource.MapType.OZF2) {
            if (BuildFlags.trialMode || BuildFlags.debugMode) {
                return null;
            }
            return loadOzf2(folder);
        }
        if (type == MapSource.MapType.OMDB) {
            if (BuildFlags.trialMode || BuildFlags.debugMode) {
                return null;
            }
            return loadOmdb(folder);
        }
        if (type == MapSource.MapType.GEOPDF) {
            if (BuildFlags.trialMode || BuildFlags.debugMode) {
                return null;
            }
            return loadGeoPdf(folder);
        }
        if (type == MapSource.MapType.GEOTIFF) {
            if (BuildFlags.trialMode || BuildFlags.debugMode) {
                return null;
            }
            return loadGeoTiff(folder);
        }
        return null;
    }

    /**
     * Reads the page's georeference and builds up to six layers that double in size at each step.
     * All layers share the same four lat/lon corners and the projection string taken from the
     * PDF's CRS. Returns null when GeoPdfReader finds no georeference, and throws on API levels
     * below 19.
     */
    public static MapSource loadGeoPdf(File file) throws Exception {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 19) {
            throw new Exception("Android > 18 required!");
        }
        GeoInfo geoPdfInfo = new GeoPdfReader().readGeoInfo(file);
        if (geoPdfInfo != null) {
            Waypoint2 topRight = geoPdfInfo.topRight;
            float topRightX = topRight.pixelX;
            int firstLevelWidth = (int) (topRightX);
            int firstLevelHeight = (int) (geoPdfInfo.bottomRight.pixelY);
            // Tile counts round up. A width of 1300 gives 1300/512 = 2, plus 1 for the 276-pixel
            // remainder, so 3 tiles.
            int tileWidth = (firstLevelWidth / 512) + ((firstLevelWidth % 512 > 0) ? 1 : 0);
            int tileHeight = (firstLevelHeight / 512) + ((firstLevelHeight % 512 > 0) ? 1 : 0);
            Waypoint2 topLeft = geoPdfInfo.topLeft;
            // The base zoom is one below the level findClosestProjection picks for the page's
            // pixel width across its top edge.
            int zoom = MapTileMatcher.findClosestProjection((double) topRightX, topLeft.lat, topLeft.lon, topRight.lat, topRight.lon) - 1;
            // six levels, fewer if they would go past zoom 21
            int levels = 6;
            // Example: a base zoom of 18 gives 18 + 5 = 23 > 21, so levels becomes 4, covering
            // zooms 18 to 21.
            if (zoom + 6 - 1 > 21) {
                levels = 22 - zoom;
            }
            MapSource mapSource = new OfflineMapSource();
            mapSource.layers = new MapLayer[levels];
            mapSource.setProjection("Proj4j," + geoPdfInfo.crs.getParameterString());
            int level = 0;
            while (true) {
                MapLayer[] mapLayerArr = mapSource.layers;
                if (level < mapLayerArr.length) {

                    // The MapLayer arguments run height, width, tile size, zoom, tile columns,
                    // tile rows, as in the other loaders.
                    mapLayerArr[level] = new MapLayer(mapSource, firstLevelHeight, firstLevelWidth, 512, zoom, tileWidth, tileHeight);
                    // Corners go in the order top-left, bottom-right, top-right, bottom-left, each
                    // pairing a pixel position of this layer with the matching lon/lat.
                    mapSource.layers[level].setCorners(new GeoPoint(0, 0, geoPdfInfo.topLeft.lon, geoPdfInfo.topLeft.lat, 0.0f), new GeoPoint(mapSource.layers[level].width, mapSource.layers[level].height, geoPdfInfo.bottomRight.lon, geoPdfInfo.bottomRight.lat, 0.0f), new GeoPoint(mapSource.layers[level].width, 0, geoPdfInfo.topRight.lon, geoPdfInfo.topRight.lat, 0.0f), new GeoPoint(0, mapSource.layers[level].height, geoPdfInfo.bottomLeft.lon, geoPdfInfo.bottomLeft.lat, 0.0f));
                    // A layer is tiled, and gets bounds, only when the reader marked the page as
                    // georeferenced.
                    mapSource.layers[level].setTiled(geoPdfInfo.georeferenced);
                    if (geoPdfInfo.georeferenced) {
                        double[] bounds = geoPdfInfo.bounds;
                        mapSource.layers[level].setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                    }
                    // Each following level doubles both pixel dimensions and raises the zoom by
                    // one; tile counts are then recomputed with the same round-up.
                    firstLevelHeight <<= 1;
                    firstLevelWidth <<= 1;
                    zoom++;
                    tileWidth = (firstLevelWidth / 512) + ((firstLevelWidth % 512 > 0) ? 1 : 0);
                    tileHeight = (firstLevelHeight / 512) + ((firstLevelHeight % 512 > 0) ? 1 : 0);
                    level++;
                } else {
                    mapSource.setPath(file.getAbsolutePath());
                    // The map id drops the last four characters of the file name, which is the
                    // extension and its dot for a name ending in .pdf.
                    mapSource.setMapId(file.getName().substring(0, file.getName().length() - 4));
                    mapSource.setType(MapSource.MapType.GEOPDF);
                    return mapSource;
                }
            }
        }
        return null;
    }

    /**
     * Builds one layer per image directory in the TIFF, ordered so that layer 0 is the narrowest
     * image. Each layer gets its own zoom from its width, but all layers share the corners of the
     * single geo transform. Returns null if no transform or no CRS is found.
     */
    public static MapSource loadGeoTiff(File file) throws Exception {

        List<ImageFileDirectory> imageFileDirectories = TiffReader.read(new FileSource(file)).getDirectories();

        GeoInfo geoTiffInfo = GeoTiffTransformBuilder.buildGeoTransform(imageFileDirectories);

        if (geoTiffInfo != null && geoTiffInfo.crs != null) {
            MapSource mapSource = new OfflineMapSource();
            mapSource.layers = new MapLayer[imageFileDirectories.size()];
            mapSource.setProjection("Proj4j," + geoTiffInfo.crs.getParameterString());
            boolean revertList = false;
            // layers are stored from the smallest to the largest image
            if (imageFileDirectories.size() > 1) {
                // If the first directory is wider than the last, the list is read backwards. For
                // example, widths 4000, 2000, 1000 put the 1000-pixel image in layer 0. With a
                // single directory nothing is reversed.
                revertList = imageFileDirectories.get(0).getWidth().intValue() > imageFileDirectories.get(imageFileDirectories.size() - 1).getWidth().intValue();
            }
            boolean reverted = revertList;
            for (int i = 0; i < mapSource.layers.length; i++) {
                ImageFileDirectory imageFileDirectory = imageFileDirectories.get(reverted ? (mapSource.layers.length - 1) - i : i);
                int firstLevelHeight = imageFileDirectory.getHeight().intValue();
                int firstLevelWidth = imageFileDirectory.getWidth().intValue();
                int tileWidth = (firstLevelWidth / 512) + ((firstLevelWidth % 512 > 0) ? 1 : 0);
                int tileHeight = (firstLevelHeight / 512) + ((firstLevelHeight % 512 > 0) ? 1 : 0);
                Waypoint2 topLeft = geoTiffInfo.topLeft;
                Waypoint2 topRight = geoTiffInfo.topRight;
                // The zoom is again one below findClosestProjection for this directory's width
                // across the top edge, so each overview level gets its own zoom.
                int zoom = MapTileMatcher.findClosestProjection((double) firstLevelWidth, topLeft.lat, topLeft.lon, topRight.lat, topRight.lon) - 1;


                mapSource.layers[i] = new MapLayer(mapSource, firstLevelHeight, firstLevelWidth, 512, zoom, tileWidth, tileHeight);
                mapSource.layers[i].setCorners(new GeoPoint(0, 0, geoTiffInfo.topLeft.lon, geoTiffInfo.topLeft.lat, 0.0f), new GeoPoint(mapSource.layers[i].width, mapSource.layers[i].height, geoTiffInfo.bottomRight.lon, geoTiffInfo.bottomRight.lat, 0.0f), new GeoPoint(mapSource.layers[i].width, 0, geoTiffInfo.topRight.lon, geoTiffInfo.topRight.lat, 0.0f), new GeoPoint(0, mapSource.layers[i].height, geoTiffInfo.bottomLeft.lon, geoTiffInfo.bottomLeft.lat, 0.0f));
                mapSource.layers[i].setTiled(geoTiffInfo.georeferenced);

                if (geoTiffInfo.georeferenced) {
                    double[] bounds = geoTiffInfo.bounds;
                    mapSource.layers[i].setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                }

            }
            mapSource.setPath(file.getAbsolutePath());
            // The id ends before the last occurrence of the given character code. If the name
            // lacks that character, lastIndexOf returns -1 and substring throws.
            mapSource.setMapId(file.getName().substring(0, file.getName().lastIndexOf(46)));
            mapSource.setType(MapSource.MapType.GEOTIFF);
            return mapSource;
        }
        return null;
    }


    /**
     * Opens a Garmin IMG file, converts its extent to degrees, and hands a lat/lon box to
     * buildImgMap together with the bag's approximate level pair. The Mercator layout is used if
     * the profile preference img_mercator is set or forceUseMercator is true. An IOException while
     * reading is swallowed and yields null; other exceptions propagate.
     */
    public static MapSource loadImg(File file, int tileSize, boolean forceUseMercator) throws Exception {
        boolean useMercator = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getBoolean("img_mercator", false) || forceUseMercator;

        MapSource mapSource = null;
        try {
            ImgContext ic = new ImgContext(1.0d);
            MapConfig mc = new MapConfig();
            ImgFilesBag imgFilesBag = new ImgFilesBag(ic, mc);
            imgFilesBag.addFile(file, false, null);

            double minLat;
            double maxLat = 85.05112877980659d;
            double maxLon;

            int maxLatitude = imgFilesBag.getMaxLatitude();
            int minLatitude = imgFilesBag.getMinLatitude();
            int maxLongitude = imgFilesBag.getMaxLongitude();
            int minLongitude = imgFilesBag.getMinLongitude();
            // The bag reports integer extents, which CoordUtils.toWGS84 turns into degrees.
            double maxLatWgs84 = CoordUtils.toWGS84(maxLatitude);
            double minLatWgs84 = CoordUtils.toWGS84(minLatitude);
            double maxLonWgs84 = CoordUtils.toWGS84(maxLongitude);
            double minLonWgs84 = CoordUtils.toWGS84(minLongitude);

            // Forced Mercator covers longitude -180 to 180 and latitude between plus and minus the
            // limit already held in maxLat. The real southern edge stays in minLatWgs84 for the
            // bounds.
            if (forceUseMercator) {
                minLonWgs84 = -180.0d;
                minLat = -85.05112877980659d;
                maxLon = 180.0d;
            } else {
                // clamp to the Mercator latitude range and grow the shorter side to a square area
                maxLat = Math.min(maxLatWgs84, 85.05112877980659d);
                minLatWgs84 = Math.max(minLatWgs84, -85.05112877980659d);
                // In degrees, lng_dx holds the latitude span and lat_dy the longitude span.
                double lng_dx = maxLat - minLatWgs84;
                double lat_dy = maxLonWgs84 - minLonWgs84;
                // A zero span in either direction aborts with an exception. The catch below does
                // not take it, because it is not an IOException.
                if (lng_dx == 0.0d || lat_dy == 0.0d) {
                    throw new Exception();
                } else if (lng_dx > lat_dy) {
                    if (maxLonWgs84 < 0.0d) {
                        maxLon = lng_dx + minLonWgs84;
                    } else {
                        minLonWgs84 = maxLonWgs84 - lng_dx;
                        maxLon = maxLonWgs84;
                    }
                    minLat = minLatWgs84;
                } else if (maxLat > 0.0d) {
                    maxLon = maxLonWgs84;
                    minLat = maxLat - lat_dy;
                } else {
                    maxLat = lat_dy + minLatWgs84;
                    maxLon = maxLonWgs84;
                    minLat = minLatWgs84;
                }
            }
            int[] aproxGMapslevel = imgFilesBag.getAproxGMapslevel();
            // aproxGMapslevel[1] becomes the first zoom and [0] the base resolution used by the
            // non-Mercator layout. The name drops its last four characters. The bounds later use
            // the unwidened minLatWgs84 and maxLonWgs84.
            mapSource = buildImgMap(aproxGMapslevel[1], aproxGMapslevel[0], tileSize, useMercator, minLat, minLonWgs84, maxLat, maxLon, minLatWgs84, maxLonWgs84, file.getAbsolutePath(), file.getName().substring(0, file.getName().length() - 4));
            // The bag is cleared only on success; an IOException skips this step.
            imgFilesBag.clear();
        } catch (IOException e) {
        }
        return mapSource;
    }

    /**
     * Reads an RMAP header, parses its projection, datum and calibration points into a
     * MapTileMatcher, projects the four corners, and creates one layer per stored zoom level.
     * Reader level 0, at full pixel scale, ends up at the highest array index. Any failure after
     * open closes the reader and rethrows.
     */
    public static MapSource loadRmap(File file) throws Exception {
        BitmapScaler.CompeRasterReader reader;
        try {
            reader = new BitmapScaler.CompeRasterReader(file);
        } catch (Exception e) {
            // Any construction error is replaced by a localized message, without the original
            // cause.
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_fnt));
        }
        reader.open();
        try {
        if (reader.mapName == null) {
            reader.close();
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_nmi));
        }
        int scale = 1;
        // Scale groups small native tiles into 256-pixel tiles. An imageWidth of 128 gives 256/128
        // = 2. A width of 300 or 100 leaves scale at 1, because 256/300 is 0 and 256 % 100 is not
        // 0.
        if (reader.imageWidth > 0 && 256 / reader.imageWidth > 0 && 256 % reader.imageWidth == 0) {
            scale = 256 / reader.imageWidth;
        }
        MapSource mapSource = new OfflineMapSource();
        MapTileMatcher matcher = new MapTileMatcher();
        // The header is a CRLF-separated text block, scanned line by line until the calibration
        // section ends.
        String[] rmap = reader.mapName.split("\r\n");
        int i = 0;
        while (i < rmap.length) {
            String line = rmap[i];
            if (line.startsWith("Projection")) {
                // Fields after the second are re-joined with commas into the title; for example,
                // fields "Projection", "UTM", " 30 ", " N" yield the title "30,N".
                String[] sp = line.split(",");
                String title = null;
                if (sp.length > 2) {
                    String joinedTitle = "";
                    for (int j = 2; j < sp.length; j++) {
                        joinedTitle = joinedTitle + sp[j].trim() + ",";
                    }
                    title = joinedTitle.substring(0, joinedTitle.length() - 1);
                }
                // Without a second field the projection name defaults to Lat/Long. A result of 0
                // means the name was not recognized, and it is reported as an error.
                matcher.zoomLevel = ProjectionUtil.findProjectionIndex(sp.length > 1 ? sp[1].trim() : "Lat/Long", title, 0);
                matcher.title = title;
                if (matcher.zoomLevel == 0) {
                    Log.e("oruxmaps-MapaReader->", reader.mapName);
                    reader.close();
                    throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_pns));
                }
            } else if (line.startsWith("Datum")) {
                // The datum name is the text after '='; a datum that cannot be resolved is fatal.
                matcher.overlay = DatumRegistry.resolveDatum(line.split("=")[1].trim(), 0);
                if (matcher.overlay == null) {
                    reader.close();
                    throw new Exception("datum not supported:" + line.split("=")[1]);
                }
            } else if (line.startsWith("BitmapWidth")) {
                matcher.offsetY = (float) Double.parseDouble(line.split("=")[1]);
            } else if (line.startsWith("BitmapHeight")) {
                matcher.offsetX = (float) Double.parseDouble(line.split("=")[1]);
            } else if (line.startsWith("<Calibration>")) {
                // the calibration block is the last part read from the header
                for (; i < rmap.length; i++) {
                    String calibrationLine = rmap[i];
                    if (calibrationLine.startsWith("P")) {
                        String[] pos = calibrationLine.split("=")[1].split(",");
                        Waypoint2 wp = new Waypoint2();
                        wp.pixelX = (float) Double.parseDouble(pos[0]);
                        wp.pixelY = (float) Double.parseDouble(pos[1]);
                        wp.group = pos[2];
                        // A third field of exactly three characters means projected coordinates:
                        // "30N" splits into zone "30" and group "N", whose first character sets
                        // the hemisphere flag, and fields 4 and 5 become projX and projY.
                        // Otherwise fields 4 and 5 are lon and lat, and the flag marks a
                        // non-negative latitude.
                        if (wp.group == null || wp.group.length() != 3) {
                            wp.lon = Double.parseDouble(pos[3]);
                            wp.lat = Double.parseDouble(pos[4]);
                            wp.flag = wp.lat >= 0.0;
                        } else {
                            wp.zone = pos[2].substring(0, 2);
                            wp.group = pos[2].substring(2);
                            wp.flag = GeoPosition.isPositive(wp.group.charAt(0));
                            wp.projX = Double.parseDouble(pos[3]);
                            wp.projY = Double.parseDouble(pos[4]);
                        }
                        matcher.extraPoints.add(wp);
                    } else if (calibrationLine.startsWith("</Calibration>")) {
                        break;
                    }
                }
                break;
            }
            i++;
        }
        matcher.title = ProjectionUtil.formatCoordinates(matcher.zoomLevel, matcher.title, matcher.extraPoints, 0);
        // When the first point's longitude is NaN, the corners go through reprojectCorners,
        // otherwise through projectCorners. get(0) throws if the header had no P lines.
        if (Double.isNaN(matcher.extraPoints.get(0).lon)) {
            MapCalibrator.reprojectCorners(matcher);
        } else {
            MapCalibrator.projectCorners(matcher);
        }
        mapSource.layers = new MapLayer[reader.zoomLevels.length];
        int level = 0;
        while (true) {
            if (level >= reader.zoomLevels.length) {
                break;
            }
            // Reader level 0 is stored last. With 4 levels, level 0 goes to index 3 and level 3 to
            // index 0, so the zoom, matcher.index - level, rises with the array index.
            int mapIndex = (reader.zoomLevels.length - level) - 1;

            // each level halves the corner pixel positions of the previous one
            mapSource.layers[mapIndex] = new MapLayer(mapSource, reader.zoomLevels[level].tileHeight, reader.zoomLevels[level].flags, reader.imageHeight * scale, matcher.index - level, reader.zoomLevels[level].tilesX / scale, reader.zoomLevels[level].tilesY / scale);
            // Right-shifting by the level halves the position at each step: a corner at x 4000
            // sits at 2000 on level 1 and at 1000 on level 2.
            mapSource.layers[mapIndex].setCorners(new GeoPoint((int) matcher.corners[0].pixelX >> level, (int) matcher.corners[0].pixelY >> level, matcher.corners[0].lon, matcher.corners[0].lat, 0.0f), new GeoPoint((int) matcher.corners[1].pixelX >> level, (int) matcher.corners[1].pixelY >> level, matcher.corners[1].lon, matcher.corners[1].lat, 0.0f), new GeoPoint((int) matcher.corners[2].pixelX >> level, (int) matcher.corners[2].pixelY >> level, matcher.corners[2].lon, matcher.corners[2].lat, 0.0f), new GeoPoint((int) matcher.corners[3].pixelX >> level, (int) matcher.corners[3].pixelY >> level, matcher.corners[3].lon, matcher.corners[3].lat, 0.0f));
            level++;
        }
        mapSource.setPath(file.getAbsolutePath());
        // The id drops the last five characters of the file name.
        mapSource.setMapId(file.getName().substring(0, file.getName().length() - 5));
        // The projection string is the name at the index found above, followed by the title after
        // a comma when there is one. The title also serves as the datum.
        mapSource.setProjection(ProjectionUtil.PROJECTION_NAMES[matcher.zoomLevel]);
        if (matcher.title != null && matcher.title.length() > 0) {
            mapSource.setProjection(mapSource.getProjection() + "," + matcher.title);
        }
        mapSource.setDatum(matcher.title);
        mapSource.setType(MapSource.MapType.RMAP);
        reader.close();
        return mapSource;
        } catch (Exception e) {
            reader.close();
            throw e;
        }
    }

    /**
     * Reads the bounds, zoom range and tile size from an MBTiles database and creates a tiled
     * source over that range with the projection that matches the tile size. The reader is closed
     * in every case. A default stays in place only for values not read before an error.
     */
    public static MapSource loadMbtiles(File file) throws Exception {
        String mapId = file.getName();
        // Drops the last eight characters, the length of ".mbtiles".
        String mapName = mapId.substring(0, mapId.length() - 8);
        MbTilesReader reader = new MbTilesReader(file.getAbsolutePath());
        double[] bounds = {-85.0d, 85.0d, -180.0d, 180.0d};
        int[] levels = {0, 20};
        int tileSize = 0;
        try {
            reader.open();
            bounds = reader.getBounds();
            levels = reader.getZoomRange();
            tileSize = reader.getTileSize();
        } catch (Exception e) {
            // the tile size stays 0 and is rejected below
        } finally {
            reader.close();
        }
        // Accepted tile sizes are 256, 512, 768 and 1024. Anything else throws, including the 0
        // left by a read failure.
        if (tileSize >= 256 && tileSize <= 1024 && tileSize % 256 == 0) {
            MapSource mapSource = MapFactory.create(mapName, 0, null, null, levels[0], levels[1], MapSourceRegistry.mapProjectionForSize(tileSize), tileSize, false);
            mapSource.setPath(file.getAbsolutePath());
            mapSource.setType(MapSource.MapType.MBTILES);
            for (MapLayer layer : mapSource.layers) {
                layer.setTiled(true);
                // Bounds follow the order minLat, maxLat, minLon, maxLon, as the defaults above
                // show.
                layer.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
            return mapSource;
        }
        throw new Exception("Tile size not supported: " + tileSize);
    }

    /**
     * Builds a tiled source over a Mapsforge file's bounding box, covering zooms 0 to 21 and drawn
     * by the canvas renderer. The file is opened only to read its header.
     */
    public static MapSource loadMapsforge(File file, int tileSize) {
        if (graphicFactory == null) {
            AndroidGraphicFactory.createInstance(Aplicacion.instance);
            graphicFactory = AndroidGraphicFactory.INSTANCE;
        }
        DisplayModel mapForgeConfig = new DisplayModel();
        // With a fixed tile size of 256, a requested size of 0 falls back to 256. Larger requests
        // are capped at 1024, and there is no lower limit.
        mapForgeConfig.setFixedTileSize(256);

        if (tileSize == 0) tileSize = mapForgeConfig.getTileSize();
        if (tileSize > 1024) tileSize = 1024;

        MapFile reader = new MapFile(file);
        MapFileInfo info = reader.getMapFileInfo();

        // RectF only holds the box: left and right are min and max longitude, top is the maximum
        // latitude and bottom the minimum. They are read back in the setBounds order minLat,
        // maxLat, minLon, maxLon.
        RectF area = new RectF((float) info.boundingBox.minLongitude, (float) info.boundingBox.maxLatitude, (float) info.boundingBox.maxLongitude, (float) info.boundingBox.minLatitude);
        String mapId = file.getName();
        // The name drops its last four characters; the source covers zooms 0 to 21.
        MapSource mapSource = MapFactory.create(mapId.substring(0, mapId.length() - 4), 0, null, null, 0, 21, MapSourceRegistry.mapProjectionForSize(tileSize), tileSize, false);
        mapSource.setPath(file.getAbsolutePath());
        mapSource.setRendererName("CANVAS_RENDERER");
        mapSource.setType(MapSource.MapType.MAPSFORGE);
        for (MapLayer layer : mapSource.layers) {
            layer.setTiled(true);
            layer.setBounds(area.bottom, area.top, area.left, area.right);
        }
        reader.close();
        return mapSource;
    }

    /**
     * Opens an encrypted tile cache, reads the calibration document it stores, decrypts it and
     * parses it with loadOtrk. The name without its last five characters is passed to the cache.
     */
    public static MapSource loadOmdb(File file) throws Exception {
        String mapId = file.getName();
        String mapId2 = mapId.substring(0, mapId.length() - 5);
        EncryptedTileCache tileCache = new EncryptedTileCache(file.getAbsolutePath(), null, mapId2);
        tileCache.open();
        // the calibration document is stored encrypted under tile (-1, -1, -1)
        byte[] tileData;
        try {
            tileData = tileCache.loadTile(-1, -1, -1);
        } finally {
            tileCache.close();
        }
        // Passing the data as a string makes loadOtrk parse it instead of the file, and makes it
        // record the container file itself as the path.
        MapSource mapSource = loadOtrk(file, XorCodec.xorDecrypt(new String(tileData), "OMDB_KEY_PLACEHOLDER"));
        mapSource.setType(MapSource.MapType.OMDB);
        return mapSource;
    }

    /**
     * Parses an OTRK calibration XML, from the file or from mdata when that is given, and fills
     * the layers according to the root element's versionCode. Version 2.0 holds one layer whose
     * zoom is computed, 2.1 may split the layers into subfolders, and the 3.0 variants nest one
     * MapCalibration per layer. The name is finally replaced by the MapName text, and the layers
     * are sorted by ascending zoom.
     */
    public static MapSource loadOtrk(File f, String mdata) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // getLocalName below needs namespace awareness; a parser without it leaves the local name
        // null.
        dbf.setNamespaceAware(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = null;
        if (mdata == null) {
            doc = db.parse(f);
        } else {
            StringReader sr = new StringReader(mdata);
            doc = db.parse(new InputSource(sr));
        }
        Element el = doc.getDocumentElement();
        if (el == null) {
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }
        MapSource mapSource = new OfflineMapSource();
        if (!el.getLocalName().equals("OruxTracker")) {
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }
        // versionCode is kept in the name only to select the parser. An absent attribute reads as
        // an empty string and reaches the default error.
        mapSource.setName(el.getAttribute("versionCode"));
        if (mdata != null) {
            mapSource.setPath(f.getAbsolutePath());
        } else {
            // When read from a file, the path is the file's folder with a trailing separator.
            mapSource.setPath(f.getParent() + File.separator);
        }
        mapSource.setType(MapSource.MapType.OTRK);
        // Throws if there is no MapName element or if it has no text child.
        mapSource.setMapId(((Element) doc.getElementsByTagName("MapName").item(0)).getFirstChild().getNodeValue());
        switch (mapSource.getName()) {
            case "2.0":
                mapSource.layers = new MapLayer[1];
                parseTileLayer(doc.getDocumentElement(), mapSource, 0, -1);
                break;
            case "2.1":
                parseLayeredOtrk(f.getAbsoluteFile().getParentFile(), doc.getDocumentElement(), mapSource, db);
                break;
            case "3.0":
            case "3.0c":
            case "3.0d":
                parseV3Layers(doc, mapSource);
                break;
            default:
                throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }
        mapSource.setName(mapSource.getMapId());
        // Sorting matters for 2.1, where the layer order follows the folder listing.
        Arrays.sort(mapSource.layers, (first, second) -> compareZoom(first, second));
        return mapSource;
    }

    /**
     * Reads the .map calibration file next to an OZF2 image, projects its corners, and creates one
     * layer per stored image level, at most matcher.index layers.
     */
    public static MapSource loadOzf2(File ozf2) throws Exception {
        String path = ozf2.getAbsolutePath();
        // For example, /maps/a.ozf2 becomes /maps/a.map: four characters are cut and "map" is
        // appended after the remaining dot.
        File mapFile = new File(path.substring(0, path.length() - 4) + "map");
        MapSource mapSource = new OfflineMapSource();
        MapTileMatcher matcher = OziMapReader.readMap(mapFile);
        if (matcher.overlay == null) {
            throw new Exception("Unknown Datum: " + mapFile.getName());
        } else if (matcher.zoomLevel == 0) {
            throw new Exception("Unknown Projection: " + mapFile.getName());
        } else {
            // extraPoints is pointed at the parsed points, as loadRmap fills it, before the same
            // calibrator calls.
            if (Double.isNaN((matcher.extraPoints = matcher.points).get(0).lon)) {
                MapCalibrator.reprojectCorners(matcher);
            } else {
                MapCalibrator.projectCorners(matcher);
            }
            OzfFile ozfFile = new OzfFile(new File(matcher.imageUrl));
            ozfFile.open();
            int levels = ozfFile.tiles.length;
            // Capping the level count at matcher.index keeps the lowest zoom at 1 or more. For
            // example, index 3 with 5 image levels keeps 3 layers at zooms 3, 2 and 1.
            if (levels > matcher.index) {
                levels = matcher.index;
            }
            mapSource.layers = new MapLayer[levels];
            int divisor = 1;
            // A tileSize of 64 gives divisor 4: the layers use 256-pixel tiles and a quarter of
            // the tile columns and rows.
            if (ozfFile.tileSize > 0 && 256 / ozfFile.tileSize > 0 && 256 % ozfFile.tileSize == 0) {
                divisor = 256 / ozfFile.tileSize;
            }
            int i = levels - 1;
            int mapIndex = i;
            while (mapIndex >= 0) {
                // Image level k = i - mapIndex goes to array slot levels-1-k, so image level 0
                // lands last and gets the highest zoom.
                mapSource.layers[mapIndex] = new MapLayer(mapSource, ozfFile.tiles[i - mapIndex].y, ozfFile.tiles[i - mapIndex].x, ozfFile.tileSize * divisor, matcher.index - (i - mapIndex), ozfFile.tiles[i - mapIndex].size / divisor, ozfFile.tiles[i - mapIndex].length / divisor);
                // Here the far corners sit at width-1 and height-1, the last pixel, not one past
                // it as in the other loaders.
                mapSource.layers[mapIndex].setCorners(new GeoPoint(0, 0, matcher.corners[0].lon, matcher.corners[0].lat, 0.0f), new GeoPoint(ozfFile.tiles[i - mapIndex].x - 1, ozfFile.tiles[i - mapIndex].y - 1, matcher.corners[1].lon, matcher.corners[1].lat, 0.0f), new GeoPoint(ozfFile.tiles[i - mapIndex].x - 1, 0, matcher.corners[2].lon, matcher.corners[2].lat, 0.0f), new GeoPoint(0, ozfFile.tiles[i - mapIndex].y - 1, matcher.corners[3].lon, matcher.corners[3].lat, 0.0f));
                mapIndex--;
            }
            // The path is the image named in the calibration, not the .ozf2 file passed in, and
            // the map id is its description.
            mapSource.setPath(matcher.imageUrl);
            mapSource.setMapId(matcher.description);
            mapSource.setProjection(ProjectionUtil.PROJECTION_NAMES[matcher.zoomLevel]);
            if (matcher.title != null && matcher.title.length() > 0) {
                mapSource.setProjection(mapSource.getProjection() + "," + matcher.title);
            }
            mapSource.setDatum(matcher.title);
            ozfFile.close();
            mapSource.setType(MapSource.MapType.OZF2);
            return mapSource;
        }
    }

    /**
     * Builds the layer at layerIndex from one OTRK calibration element and stores it in
     * mapSource.layers, which must already be large enough. A zoom of -1 means the zoom is
     * computed from the layer height and its left edge. Only layer 0 sets the source's projection
     * and clears the datum.
     */
    public static MapLayer parseTileLayer(Element layer, MapSource mapSource, int layerIndex, int zoom) {
        Element mapDimensions = (Element) layer.getElementsByTagName("MapDimensions").item(0);
        int height = Integer.parseInt(mapDimensions.getAttribute("height"));
        int width = Integer.parseInt(mapDimensions.getAttribute("width"));
        Element mapchunks = (Element) layer.getElementsByTagName("MapChunks").item(0);
        int xMax = Integer.parseInt(mapchunks.getAttribute("xMax"));
        int yMax = Integer.parseInt(mapchunks.getAttribute("yMax"));
        // img_height is used as the tile size, and xMax and yMax as the tile column and row
        // counts.
        int tilesize = Integer.parseInt(mapchunks.getAttribute("img_height"));
        if (layerIndex == 0) {
            mapSource.setProjection(mapchunks.getAttribute("projection"));
            mapSource.setDatum("");
        }
        GeoPoint[] corners = new GeoPoint[4];
        NodeList cPoints = layer.getElementsByTagName("CalibrationPoint");
        // Only the first four CalibrationPoint elements are read. With fewer than four, item
        // returns null and the getAttribute call on it throws.
        for (int count = 0; count < 4; count++) {
            String corner = ((Element) cPoints.item(count)).getAttribute("corner");
            double lat = Double.parseDouble(((Element) cPoints.item(count)).getAttribute("lat"));
            double lon = Double.parseDouble(((Element) cPoints.item(count)).getAttribute("lon"));
            // any other corner name is taken as bottom left
            switch (corner) {
                case "BR":
                    // The array slots follow the setCorners order TL, BR, TR, BL.
                    corners[1] = new GeoPoint(width, height, lon, lat, 0.0f);
                    break;
                case "TL":
                    corners[0] = new GeoPoint(0, 0, lon, lat, 0.0f);
                    break;
                case "TR":
                    corners[2] = new GeoPoint(width, 0, lon, lat, 0.0f);
                    break;
                default:
                    corners[3] = new GeoPoint(0, height, lon, lat, 0.0f);
                    break;
            }
        }
        // The computed zoom uses the top-left and bottom-left corners, passing longitude before
        // latitude.
        int layerZoom = zoom == -1 ? MapTileMatcher.findClosestProjection(height, corners[0].longitude, corners[0].latitude, corners[3].longitude, corners[3].latitude) : zoom;
        mapSource.layers[layerIndex] = new MapLayer(mapSource, height, width, tilesize, layerZoom, xMax, yMax);
        mapSource.layers[layerIndex].setCorners(corners[0], corners[1], corners[2], corners[3]);
        Element mapBounds = (Element) layer.getElementsByTagName("MapBounds").item(0);
        mapSource.layers[layerIndex].setBounds(Double.parseDouble(mapBounds.getAttribute("minLat")), Double.parseDouble(mapBounds.getAttribute("maxLat")), Double.parseDouble(mapBounds.getAttribute("minLon")), Double.parseDouble(mapBounds.getAttribute("maxLon")));
        // Margins are optional and default to 0.
        int xmargin = mapBounds.hasAttribute("xmargin") ? Integer.parseInt(mapBounds.getAttribute("xmargin")) : 0;
        int ymargin = mapBounds.hasAttribute("ymargin") ? Integer.parseInt(mapBounds.getAttribute("ymargin")) : 0;
        mapSource.layers[layerIndex].setMargins(xmargin, ymargin);
        return mapSource.layers[layerIndex];
    }

    /**
     * With layers="true", each subfolder of dir is one layer, described by its first XML file and
     * zoomed at its own layerLevel plus this file's layerLevel. Otherwise the root element holds a
     * single layer at layerLevel.
     */
    public static void parseLayeredOtrk(File dir, Element rootEl, MapSource mapSource, DocumentBuilder db) throws Exception {
        Element layeringEl = (Element) rootEl.getElementsByTagName("MapCalibration").item(0);
        if (layeringEl.getAttribute("layers").equals("true")) {
            int levelOffset = Integer.parseInt(layeringEl.getAttribute("layerLevel"));
            // Layer i follows the order of the listFiles result; loadOtrk's sort later puts zooms
            // in order, but the doubling check below compares layers in listing order.
            File[] dirs = dir.listFiles(FileUtils.DIRECTORY_FILTER);
            mapSource.layers = new MapLayer[dirs.length];
            for (int i = 0; i < dirs.length; i++) {
                mapSource.layers[i] = parseLayerFile(dirs[i].listFiles(FileUtils.XML_FILTER)[0], db, mapSource, i, levelOffset);
                // stays set only while every layer doubles the previous one
                if (i > 0 && mapSource.active) {
                    // Example: 1000x800 followed by 2000x1600 keeps the flag set, a following
                    // 3000x2400 clears it, and it then stays cleared.
                    mapSource.active = mapSource.layers[i].height == mapSource.layers[i - 1].height * 2 && mapSource.layers[i].width == mapSource.layers[i - 1].width * 2;
                }
            }
            return;
        }
        mapSource.layers = new MapLayer[1];
        parseTileLayer(rootEl, mapSource, 0, Integer.parseInt(layeringEl.getAttribute("layerLevel")));
    }

    /**
     * Parses one layer's XML and builds layer idx. Its zoom is the file's own MapCalibration
     * layerLevel plus levelOffset, and any root other than OruxTracker is rejected.
     */
    public static MapLayer parseLayerFile(File layerFile, DocumentBuilder db, MapSource mapSource, int idx, int levelOffset) throws Exception {
        Document doc = db.parse(layerFile);
        Element el = doc.getDocumentElement();
        if (el == null) {
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        } else if (el.getLocalName().equals("OruxTracker")) {
            return parseTileLayer(el, mapSource, idx, Integer.parseInt(((Element) doc.getElementsByTagName("MapCalibration").item(0)).getAttribute("layerLevel")) + levelOffset);
        } else {
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }
    }

    /**
     * Treats the first MapCalibration as the container and each MapCalibration nested in it as one
     * layer, zoomed at its own layerLevel plus the container's. Example: container level 10 with
     * nested levels 0, 1 and 2 gives zooms 10, 11 and 12.
     */
    public static void parseV3Layers(Document doc, MapSource mapSource) throws Exception {
        Element topLayer = (Element) doc.getElementsByTagName("MapCalibration").item(0);
        int uiOffset = Integer.parseInt(topLayer.getAttribute("layerLevel"));
        NodeList ln = topLayer.getElementsByTagName("MapCalibration");
        // Skips the container if the list returned it as its first item.
        int start = ln.getLength() > 0 && ln.item(0) == topLayer ? 1 : 0;
        mapSource.layers = new MapLayer[(ln.getLength() - start)];
        for (int i = 0; i < mapSource.layers.length; i++) {
            Element calEl = (Element) ln.item(i + start);
            parseTileLayer(calEl, mapSource, i, Integer.parseInt(calEl.getAttribute("layerLevel")) + uiOffset);
            // Same doubling rule as in parseLayeredOtrk: the flag stays set only while each layer
            // is exactly twice the previous one in both dimensions.
            if (i > 0 && mapSource.active) {
                mapSource.active = mapSource.layers[i].height == mapSource.layers[i - 1].height * 2 && mapSource.layers[i].width == mapSource.layers[i - 1].width * 2;
            }
        }
    }

    /**
     * Creates one tiled layer per zoom from firstLevel to 21 over the given box. In Mercator mode
     * each layer's size is the pixel distance between the box corners in the projection chosen by
     * tile size; otherwise the layers are square and double per zoom from baseResolution tiles.
     * The corners use the possibly widened box, while the bounds take minLatWgs84 and maxLonWgs84.
     */
    public static MapSource buildImgMap(int firstLevel, int baseResolution, int tileSize, boolean useProjection, double minLat, double minLon, double maxLat, double maxLon, double minLatWgs84, double maxLonWgs84, String path, String name) {
        MapSource mapSource = new OfflineMapSource();
        // A firstLevel of 12 gives 10 layers for zooms 12 to 21. 22 gives an empty array, and
        // anything above 22 throws NegativeArraySizeException.
        mapSource.layers = new MapLayer[(22 - firstLevel)];
        for (int mapIndex = 0; mapIndex < mapSource.layers.length; mapIndex++) {
            int zoom = mapIndex + firstLevel;
            int height;
            int width;
            int tilesX;
            int tilesY;
            if (useProjection) {
                Projection2 projection;
                // Only 256, 512, 768 and 1024 have a projection class; other sizes throw.
                if (tileSize == 256) {
                    projection = MercatorProjection2.forZoom(zoom);
                } else if (tileSize == 512) {
                    projection = TileZoom.forZoom(zoom);
                } else if (tileSize == 768) {
                    projection = TileZoomLevel.forZoom(zoom);
                } else if (tileSize == 1024) {
                    projection = StandardProjection.forZoom(zoom);
                } else {
                    throw new RuntimeException("tilesize not supported img");
                }
                int[] topLeftPx = {0, 0};
                int[] bottomRightPx = {0, 0};
                // Top-left comes from (maxLat, minLon) and bottom-right from (minLat, maxLon). The
                // +1 counts both end pixels: x from 100 to 611 gives width 512 and exactly one
                // 512-pixel tile.
                projection.metersToPixels(maxLat, minLon, topLeftPx);
                projection.metersToPixels(minLat, maxLon, bottomRightPx);
                height = Math.abs(bottomRightPx[1] - topLeftPx[1]) + 1;
                width = Math.abs(bottomRightPx[0] - topLeftPx[0]) + 1;
                tilesX = (width / tileSize) + ((width % tileSize > 0) ? 1 : 0);
                tilesY = (height / tileSize) + ((height % tileSize > 0) ? 1 : 0);
                mapSource.setProjection("Mercator");
            } else {
                // Example: tileSize 512, mapIndex 2 and baseResolution 3 give (512 << 2) * 3 =
                // 6144 pixels and 12 tiles each way.
                height = (tileSize << mapIndex) * baseResolution;
                tilesX = height / tileSize;
                // The projection is written on every pass, but it is the same value for every
                // layer of a call.
                mapSource.setProjection("GarminLatLon");
                width = height;
                tilesY = tilesX;
            }
            mapSource.layers[mapIndex] = new MapLayer(mapSource, height, width, tileSize, zoom, tilesX, tilesY);
            mapSource.layers[mapIndex].setCorners(new GeoPoint(0, 0, minLon, maxLat, 0.0f), new GeoPoint(mapSource.layers[mapIndex].width, mapSource.layers[mapIndex].height, maxLon, minLat, 0.0f), new GeoPoint(mapSource.layers[mapIndex].width, 0, maxLon, maxLat, 0.0f), new GeoPoint(0, mapSource.layers[mapIndex].height, minLon, minLat, 0.0f));
            mapSource.layers[mapIndex].setTiled(true);
            mapSource.layers[mapIndex].setBounds(minLatWgs84, maxLat, minLon, maxLonWgs84);
        }
        mapSource.setPath(path);
        mapSource.setMapId(name);
        mapSource.setType(MapSource.MapType.IMG);
        return mapSource;
    }

    /**
     * Orders layers by ascending zoom: the difference of the two zoom ints is negative, zero or
     * positive to match.
     */
    public static int compareZoom(MapLayer layer, MapLayer other) {
        return layer.zoom - other.zoom;
    }
}
