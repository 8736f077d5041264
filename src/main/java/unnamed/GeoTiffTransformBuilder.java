/*
 * Turns the GeoTIFF tags of a list of image directories into a GeoInfo. buildGeoTransform picks
 * the directory to read, fills a 2x3 pixel-to-model affine matrix from the pixel scale and
 * tiepoint tags or from the model transformation tag, resolves a coordinate reference system from
 * an EPSG code or from an assembled proj4 parameter string, and then maps the four image corners
 * to latitude and longitude. transformPixel chains applyAffine, the projection's inverse and a
 * CrsTransformer for each corner. A step that cannot be completed makes the whole call return
 * null.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;

import java.util.ArrayList;
import java.util.List;

public class GeoTiffTransformBuilder
{
    // GeoKey ids
    private static final int GTModelTypeGeoKey = 1024;
    private static final int GeographicTypeGeoKey = 2048;
    private static final int ProjectedCSTypeGeoKey = 3072;
    private static final int ProjectionGeoKey = 3074;
    private static final int ProjCoordTransGeoKey = 3075;
    private static final int ProjStdParallel1GeoKey = 3078;
    private static final int ProjStdParallel2GeoKey = 3079;
    private static final int ProjNatOriginLongGeoKey = 3080;
    private static final int ProjNatOriginLatGeoKey = 3081;
    private static final int ProjFalseEastingGeoKey = 3082;
    private static final int ProjFalseNorthingGeoKey = 3083;
    private static final int ProjFalseOriginLongGeoKey = 3084;
    private static final int ProjFalseOriginLatGeoKey = 3085;
    private static final int ProjScaleAtNatOriginGeoKey = 3092;

    // GTModelTypeGeoKey values
    private static final int ModelTypeProjected = 1;
    private static final int ModelTypeGeographic = 2;

    // Tag holding the double-valued GeoKey parameters
    private static final int GeoDoubleParamsTag = 34736;

    /**
     * Returns null in these cases: two directories carry differing GeoKey directories, neither
     * pixel scale nor model transformation is present, no CRS is resolved, or the fallback lacks a
     * projection name or base CRS. Otherwise all four corners are filled. The list must not be
     * empty, because index 0 is read even for a single entry.
     */
    public static GeoInfo buildGeoTransform(List<ImageFileDirectory> directories) {
        TiffField ogKeys;
        TiffField keys = null;
        int location = 0;
        // With several directories, each one that carries a GeoKey directory is compared with the
        // last such one seen, so all of them must hold identical values. The last one found
        // supplies every tag below. A single directory is used at index 0 without comparison.
        if(directories.size() > 1){
            for(int i = 0; i < directories.size(); i++){
                ogKeys = directories.get(i).getTag(GeoTiffTag.GeoKeyDirectory);
                if(hasConflictingValues(keys, ogKeys)){
                    return null;
                }
                if(ogKeys != null){
                    keys = ogKeys;
                    location = i;
                }
            }
        }
        GeoInfo geo = new GeoInfo();
        ImageFileDirectory directory = directories.get(location);
        TiffField scale = directory.getTag(GeoTiffTag.ModelPixelScale);
        TiffField tiepoint = directory.getTag(GeoTiffTag.ModelTiepoint);
        TiffField model = directory.getTag(GeoTiffTag.ModelTransformation);
        ogKeys = directory.getTag(GeoTiffTag.GeoKeyDirectory);
        TiffField params = directory.getTag(GeoTiffTag.GeoDoubleParams);
        List<Double> temp;
        // GeoDoubleParams may come back as one Double or as a list, and both forms are normalised
        // into temp so that a key's value_offset can index it directly. When the tag is absent
        // temp stays null.
        if (params != null && params.getValue() != null) {
            temp = null;
            if (params.getValue() instanceof Double) {
                temp = new ArrayList();
                temp.add((Double) params.getValue());
            } else {
                temp = (List) params.getValue();
            }
            keys = ogKeys;
        } else {
            keys = ogKeys;
            temp = null;
        }
        // The tiepoint and pixel scale path takes precedence over the model transformation when
        // both exist. Only the first tiepoint is used, with raster (i, j) at indexes 0 and 1 and
        // model (x, y) at indexes 3 and 4.
        if (scale != null) {
            List<?> tempList = (List) tiepoint.getValue();
            double i = (Double) tempList.get(0);
            double j = (Double) tempList.get(1);
            double kX = (Double) tempList.get(3);
            double kY = (Double) tempList.get(4);
            List<?> scaleList = (List) scale.getValue();
            double pixelX = (Double) scaleList.get(0);
            double pixelY = (Double) scaleList.get(1);

            // Moves the tiepoint back to pixel (0, 0). For tiepoint pixel (10, 20) at model
            // (500000, 4000000) with 30-unit pixels, kX becomes 500000 - 10*30 = 499700 and kY
            // becomes 4000000 + 20*30 = 4000600.
            if (i != 0 || j != 0) {
                kX -= i * pixelX;
                kY += j * pixelY;
            }

            // Each row computes a*i + b*j + c. Row 1 uses -pixelY because raster rows grow
            // downward while model y grows upward, so with the numbers above pixel (10, 20) maps
            // back to (499700 + 300, 4000600 - 600) = (500000, 4000000).
            geo.transform = new double[2][3];
            geo.transform[0][0] = pixelX;
            geo.transform[0][1] = 0;
            geo.transform[0][2] = kX;
            geo.transform[1][0] = 0;
            geo.transform[1][1] = -pixelY;
            geo.transform[1][2] = kY;

            geo.computeInverse();
        } else if (model != null) {
            List<?> tempList = (List) model.getValue();
            geo.transform = new double[2][3];
            geo.transform[0][0] = (Double) tempList.get(0);
            geo.transform[0][1] = (Double) tempList.get(1);
            geo.transform[0][2] = (Double) tempList.get(3);
            geo.transform[1][0] = (Double) tempList.get(4);
            geo.transform[1][1] = (Double) tempList.get(5);
            geo.transform[1][2] = (Double) tempList.get(7);

            geo.computeInverse();
        } else {
            // Error no hay transformación.
            return null;
        }
        if (keys != null) {
            StringBuilder proj4 = new StringBuilder();
            StringBuilder directParams = new StringBuilder();

            // The key list is read as consecutive groups of four numbers: key id, the tag holding
            // the value, the value count, and either the inline value or an index into that tag.
            List<?> list = (List) keys.getValue();
            // Integer division drops a trailing partial group. A 12-value list gives 3 entries,
            // and entry 2 reads indexes 8 to 11.
            int keyCount = list.size() / 4;

            int currentKey = 0;
            // Keys are handled in list order, so these flags and the base CRS affect only entries
            // that come after the key that sets them.
            boolean geographic = false;
            boolean projected = false;
            CoordinateReferenceSystem baseCRS = null;
            String projectionName = null;
            // The first EPSG code that resolves to a coordinate system ends the scan.
            keyLoop:
            for (int i = 0; i < keyCount; i++) {

                int entryOffset = i * 4;

                currentKey = (int) list.get(entryOffset);
                int valueLocation = (int) list.get(entryOffset + 1);
                int valueCount = (int) list.get(entryOffset + 2);
                int value_offset = (int) list.get(entryOffset + 3);

                switch (currentKey) {
                    // Only values 1 and 2 set a flag. Any other model type leaves both false, so
                    // no projected code is tried, and a geographic code only becomes the base CRS.
                    case GTModelTypeGeoKey:
                        if (value_offset == ModelTypeProjected) {
                            projected = true;
                        } else if (value_offset == ModelTypeGeographic) {
                            geographic = true;
                        }
                        break;
                    case ProjectedCSTypeGeoKey:
                    case ProjectionGeoKey:
                        // Si el valor es uno para etiquetar usuario no se interpreta.
                        if (geo.crs != null) {
                            break;
                        }
                        // A projected EPSG code is tried only after an earlier key has marked the
                        // image projected, and 32767 is never looked up. If the factory returns
                        // null, the scan continues with the next key.
                        if (!projected || value_offset == 32767) {
                            break;
                        } else {
                            CoordinateReferenceSystem crs = new CRSFactory().createFromName("EPSG:" + value_offset);
                            if (crs != null) {
                                geo.crs = crs;
                                break keyLoop;
                            }
                        }
                        break;
                    // For a geographic image the code becomes the final CRS. Otherwise it is kept
                    // as the base CRS, whose non-projection parameters the fallback string reuses.
                    case GeographicTypeGeoKey:
                        if (geographic) {
                            if (value_offset != 32767) {
                                CoordinateReferenceSystem crs = new CRSFactory().createFromName("EPSG:" + value_offset);
                                if (crs != null) {
                                    geo.crs = crs;
                                    break keyLoop;
                                }
                            }
                        } else if (value_offset != 32767) {
                            baseCRS = new CRSFactory().createFromName("EPSG:" + value_offset);
                        }
                        break;
                    case ProjCoordTransGeoKey:
                        // An unknown transformation code gives null here, which later makes the
                        // method return null if no EPSG code matched.
                        projectionName = getProjectionName(value_offset);
                        break;
                    // Each double parameter is taken only when its location is the GeoDoubleParams
                    // tag, with value_offset as the index into temp. Each one appends a token such
                    // as '+lat_1=40.0 ' followed by a space.
                    case ProjStdParallel1GeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+lat_1=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjStdParallel2GeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+lat_2=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjNatOriginLongGeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+lon_0=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjNatOriginLatGeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+lat_0=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjFalseEastingGeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+x_0=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjFalseNorthingGeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+y_0=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjFalseOriginLongGeoKey:
                        // False-origin values fill +lon_0 or +lat_0 only when a natural-origin key
                        // has not already added that token earlier in the list.
                        if (valueLocation == GeoDoubleParamsTag && !directParams.toString().contains("+lon_0=")) {
                            directParams.append("+lon_0=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjFalseOriginLatGeoKey:
                        if (valueLocation == GeoDoubleParamsTag && !directParams.toString().contains("+lat_0=")) {
                            directParams.append("+lat_0=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                    case ProjScaleAtNatOriginGeoKey:
                        if (valueLocation == GeoDoubleParamsTag) {
                            directParams.append("+k=");
                            directParams.append(temp.get(value_offset));
                            directParams.append(" ");
                        }
                        break;
                }
            }

            // This fallback runs when no EPSG code matched, and it needs both a projection name
            // and a base CRS. The string is '+proj=' plus the name, then the collected tokens,
            // then every base parameter not starting with +proj, each followed by a space. For
            // example, tmerc with '+lon_0=-3.0 +k=0.9996 ' and a base parameter '+ellps=GRS80'
            // gives '+proj=tmerc +lon_0=-3.0 +k=0.9996 +ellps=GRS80 '.
            if (geo.crs == null) {
                if (projectionName == null) {
                    return null;
                }
                if (baseCRS == null) {
                    return null;
                }

                StringBuilder cadenaDeParametros = new StringBuilder();
                cadenaDeParametros.append("+proj=");
                cadenaDeParametros.append(projectionName);
                cadenaDeParametros.append(" ");
                cadenaDeParametros.append(directParams);
                cadenaDeParametros.append(proj4);
                for (String param : baseCRS.getParameters()) {
                    if (!param.trim().startsWith("+proj")) {
                        cadenaDeParametros.append(param);
                        cadenaDeParametros.append(" ");
                    }
                }
                geo.crs = new CRSFactory().createFromParameters("noname", cadenaDeParametros.toString());
            }

        }

        // Corners use width and height as outer pixel edges. Index 0 of the result is latitude
        // and index 1 is longitude.
        if (geo.crs != null) {
            int height = directory.getHeight();
            int width = directory.getWidth();
            // One transformer and one result array serve all four corners, so each corner copies
            // the values out before the next transformPixel call overwrites the array.
            CrsTransformer transformation = new CrsTransformer(geo.crs);
            double[] historyResult = new double[2];

            // TopLeft
            transformPixel(0, 0, historyResult, geo, transformation);
            geo.topLeft.pixelX = 0;
            geo.topLeft.pixelY = 0;
            geo.topLeft.lon = historyResult[1];
            geo.topLeft.lat = historyResult[0];

            // topRight
            transformPixel(width, 0, historyResult, geo, transformation);
            geo.topRight.pixelY = 0;
            geo.topRight.pixelX = width;
            geo.topRight.lon = historyResult[1];
            geo.topRight.lat = historyResult[0];

            // BottomRight
            transformPixel(width, height, historyResult, geo, transformation);
            geo.bottomRight.pixelX = width;
            geo.bottomRight.pixelY = height;
            geo.bottomRight.lon = historyResult[1];
            geo.bottomRight.lat = historyResult[0];

            // BottomLeft
            transformPixel(0, height, historyResult, geo, transformation);
            geo.bottomLeft.pixelX = 0;
            geo.bottomLeft.pixelY = height;
            geo.bottomLeft.lon = historyResult[1];
            geo.bottomLeft.lat = historyResult[0];

            return geo;
        }
        // Reached whenever geo.crs is still unset after the key scan.
        return null;
    }

    /**
     * The affine matrix gives model coordinates, the CRS projection's inverseProject turns them
     * into res, and forwardSwapped receives res.y before res.x and writes into out, which is also
     * the return value. Both geo.transform and geo.crs must be set before calling.
     */
    public static double[] transformPixel(double i, double j, double[] out, GeoInfo geo, CrsTransformer transformation) {
        applyAffine(i, j, out, geo);

        ProjectionPoint p = new ProjectionPoint(out[0], out[1]);
        ProjectionPoint res = new ProjectionPoint();
        geo.crs.getProjection().inverseProject(p, res);

        transformation.forwardSwapped(res.y, res.x, out);

        return out;
    }

    /**
     * Writes into the given array and returns it. With row 0 = [30, 0, 499700] and row 1 = [0,
     * -30, 4000600], pixel (1, 1) gives (499730, 4000570).
     */
    public static double[] applyAffine(double i, double j, double[] error, GeoInfo geo) {
        error[0] = geo.transform[0][0] * i + geo.transform[0][1] * j + geo.transform[0][2];
        error[1] = geo.transform[1][0] * i + geo.transform[1][1] * j + geo.transform[1][2];
        return error;
    }

    /**
     * A missing field on either side means no conflict. Otherwise null lists or different lengths
     * conflict, and elements are compared pairwise with equals, where two nulls count as equal.
     */
    public static boolean hasConflictingValues(TiffField keys, TiffField ogKeys) {
        if (keys != null && ogKeys != null) {
            List<?> firstList = (List<?>) keys.getValue();
            List<?> secondList = (List<?>) ogKeys.getValue();
            if (firstList == null || secondList == null || firstList.size() != secondList.size()) {
                return true;
            }

            for (int i = 0; i < firstList.size(); i++) {
                Object first = firstList.get(i);
                Object second = secondList.get(i);
                if (first == null ? second != null : !first.equals(second)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a ProjCoordTransGeoKey value to a proj4 projection name, for example 1 to tmerc and 8
     * to lcc. Codes without a case, such as 2 or 17, return null.
     */
    public static String getProjectionName(int code) {
        String projectionName = null;
        switch (code) {
            case 1:
                projectionName = "tmerc";
                break;
            case 3:
                projectionName = "omerc";
                break;
            case 4:
                projectionName = "labrd";
                break;
            case 7:
                projectionName = "merc";
                break;
            case 8:
                projectionName = "lcc";
                break;
            case 10:
                projectionName = "laea";
                break;
            case 11:
                projectionName = "aea";
                break;
            case 12:
                projectionName = "aeqd";
                break;
            case 13:
                projectionName = "eqdc";
                break;
            case 14:
                projectionName = "stere";
                break;
            case 15:
                projectionName = "ups";
                break;
            case 16:
                projectionName = "sterea";
                break;
            case 18:
                projectionName = "cass";
                break;
            case 19:
                projectionName = "gnom";
                break;
            case 20:
                projectionName = "mill";
                break;
            case 21:
                projectionName = "ortho";
                break;
            case 22:
                projectionName = "poly";
                break;
            case 23:
                projectionName = "robin";
                break;
            case 24:
                projectionName = "sinu";
                break;
            case 25:
                projectionName = "vandg";
                break;
            case 26:
                projectionName = "nzmg";
                break;
            default:
                break;
        }
        return projectionName;
    }
}
