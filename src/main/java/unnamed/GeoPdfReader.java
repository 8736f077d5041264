/*
 * Reads georeferencing from a PDF and returns a GeoInfo holding a coordinate reference system, an
 * affine pixel-to-map transform where one is built, four corners with geographic coordinates, and
 * optional clip bounds. readGeoInfo loads the file and takes the first page's media box as the
 * pixel frame. It uses findByKey to locate an LGIDict anywhere below the catalog; buildGeoInfo
 * feeds each entry through parseGeoEntry, keeps the largest-area entry that yields a CRS, and
 * projects the page corners with projectPoint. If that path throws or finds nothing, a VP array is
 * searched instead: findGeoMeasure picks the viewport with the largest Bounds and parseLgiDict
 * builds corners from its GPTS and LPTS arrays. Each candidate GeoInfo is mutated in place, so its
 * transform must be set before computeInverse or applyAffine, and its crs before any projection.
 */
package unnamed;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSInteger;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.datum.Ellipsoid;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Carries no instance fields, so any instance can serve every call; the methods share only the
 * static key names below and the GeoInfo objects passed between them.
 */
public class GeoPdfReader {


    /**
     * PDF names used during parsing: readGeoInfo searches for lgiDictKey and vpKey from the
     * catalog, findGeoMeasure reads measureKey in a viewport, and parseLgiDict reads gcsKey,
     * gptsKey, lptsKey, epsgKey and wktKey inside a GEO measure dictionary.
     */
    public static final COSName gcsKey = COSName.getPDFName("GCS");
    public static final COSName gptsKey = COSName.getPDFName("GPTS");
    public static final COSName lptsKey = COSName.getPDFName("LPTS");
    public static final COSName geoKey = COSName.getPDFName("GEO");
    public static final COSName measureKey = COSName.getPDFName("Measure");
    public static final COSName vpKey = COSName.getPDFName("VP");
    public static final COSName wktKey = COSName.getPDFName("WKT");
    public static final COSName epsgKey = COSName.getPDFName("EPSG");
    public static final COSName lgiDictKey = COSName.getPDFName("LGIDict");


    /**
     * Expands the first two registration points with {@link MapCalibrator} and solves the transform again.
     */
    public static boolean refineCorners(GeoInfo info, float geoWidth, float geoHeight) {
        Waypoint2[] corners = new Waypoint2[2];
        corners[0] = new Waypoint2();
        corners[1] = new Waypoint2();
        // Pixel y values are flipped against geoHeight before calibration and flipped back in the
        // copy loop below, so points leave in the convention they arrived in; with geoHeight 792,
        // a stored y of 100 goes in as 692 and comes back as 100 if the calibrator keeps it.
        corners[0].pixelX = (float) info.pixelPoints[0][0];
        corners[0].pixelY = geoHeight - (float) info.pixelPoints[1][0];
        corners[1].pixelX = (float) info.pixelPoints[0][1];
        corners[1].pixelY = geoHeight - (float) info.pixelPoints[1][1];
        corners[0].projX = (float) info.geoPoints[0][0];
        corners[0].projY = (float) info.geoPoints[1][0];
        corners[1].projX = (float) info.geoPoints[0][1];
        corners[1].projY = (float) info.geoPoints[1][1];

        try {
            // An exception from the calibrator is caught below and reported as false before info's
            // point arrays are replaced.
            Waypoint2[] pts = MapCalibrator.buildCornerPair(corners, geoWidth, geoHeight);
            if (pts.length < 2) {
                return false;
            }
            int count = pts.length;
            // The old registration points are dropped; both arrays are rebuilt with one column per
            // returned point, in the same row layout parseGeoEntry uses (row 0 pixel x and first
            // geographic value, row 1 pixel y and second).
            info.geoPoints = new double[2][count];
            info.pixelPoints = new double[2][count];
            for (int i = 0; i < count; i++) {
                info.pixelPoints[0][i] = pts[i].pixelX;
                info.pixelPoints[1][i] = geoHeight - pts[i].pixelY;
                info.geoPoints[0][i] = pts[i].projX;
                info.geoPoints[1][i] = pts[i].projY;
            }
            // solveTransform fits only from three or more points and with fewer calls
            // refineCorners again, so the returned set needs at least three points for this call
            // to produce a transform.
            return solveTransform(info, geoWidth, geoHeight);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tries triples of registration points until an affine pixel-to-geo transform can be solved.
     */
    public static boolean solveTransform(GeoInfo info, float geoWidth, float geoHeight) {
        // Both point arrays are read with the same column index, so pixelPoints and geoPoints must
        // have equal column counts; parseGeoEntry and refineCorners allocate them together.
        int pointCount = info.pixelPoints[0].length;
        // Each row lists three point indices to try: one triple for three points, three triples
        // for four, and nine triples drawn from indices 0 to 4 for five or more, so points past
        // the fifth never take part in a fit.
        int[][] triples = new int[][]{{0, 1, 2}};
        int[][] fourCombinations = new int[][]{{0, 1, 2}, {0, 1, 3}, {1, 2, 3}};
        int[][] fiveCombinations = new int[][]{{0, 1, 2}, {0, 1, 3}, {0, 1, 4}, {0, 2, 3}, {0, 2, 4}, {1, 2, 3}, {1, 2, 4}, {1, 3, 4}, {2, 3, 4}};
        int[][] combinations = triples;
        // Two or fewer points cannot fix three coefficients per output row, so they are handed to
        // refineCorners to be expanded.
        if (pointCount < 3) {
            return refineCorners(info, geoWidth, geoHeight);
        }
        if (pointCount != 3) {
            combinations = pointCount == 4 ? fourCombinations : fiveCombinations;
        }
        // Triples are tried in table order and the first that solves wins, so with four points
        // {0,1,2} is used whenever it solves.
        for (int[] combination : combinations) {
            // Row 0 of geoPoints is solved as a*x + b*y + c over the three pixel positions, row 1
            // likewise; pixels (0,0), (1,0), (0,1) with row 0 values 10, 12, 15 give a=2, b=5,
            // c=10.
            double[] targetLat = new double[]{info.geoPoints[0][combination[0]], info.geoPoints[0][combination[1]], info.geoPoints[0][combination[2]]};
            double[] targetLon = new double[]{info.geoPoints[1][combination[0]], info.geoPoints[1][combination[1]], info.geoPoints[1][combination[2]]};
            double[] latInputs = new double[3];
            double[] lonInputs = new double[3];
            double[][] pixelMatrix = new double[][]{
                    {info.pixelPoints[0][combination[0]], info.pixelPoints[1][combination[0]], 1.0},
                    {info.pixelPoints[0][combination[1]], info.pixelPoints[1][combination[1]], 1.0},
                    {info.pixelPoints[0][combination[2]], info.pixelPoints[1][combination[2]], 1.0}
            };
            // Same entries as pixelMatrix, built separately so the second solve does not see any
            // change the first solve may make to its matrix argument.
            double[][] latMatrix = new double[][]{
                    {info.pixelPoints[0][combination[0]], info.pixelPoints[1][combination[0]], 1.0},
                    {info.pixelPoints[0][combination[1]], info.pixelPoints[1][combination[1]], 1.0},
                    {info.pixelPoints[0][combination[2]], info.pixelPoints[1][combination[2]], 1.0}
            };
            GaussianSolver solver = new GaussianSolver();
            // Through the &&, the second solve runs only after the first reports success; if
            // either fails the loop moves on to the next triple.
            if (solver.backSubstitute(pixelMatrix, targetLat, latInputs, 3)
                    && solver.backSubstitute(latMatrix, targetLon, lonInputs, 3)) {
                // Row r of transform holds the coefficients for geoPoints row r in the order
                // applyAffine reads them: result[r] = t[r][0]*x + t[r][1]*y + t[r][2].
                info.transform = new double[2][3];
                info.transform[0][0] = latInputs[0];
                info.transform[0][1] = latInputs[1];
                info.transform[0][2] = latInputs[2];
                info.transform[1][0] = lonInputs[0];
                info.transform[1][1] = lonInputs[1];
                info.transform[1][2] = lonInputs[2];
                // computeInverse reads the transform just stored, so it has to follow these
                // assignments.
                info.computeInverse();
                return true;
            }
        }
        // Reached when every listed triple fails; info.transform keeps whatever it held before the
        // call.
        return false;
    }


    /**
     * Parses one LGIDict entry. Returns {@code current} when the entry's neatline area is smaller,
     * when no transform can be built, or when no projection is found.
     */
    public final GeoInfo parseGeoEntry(COSDictionary entry, GeoInfo current, float maxWidth, float maxHeight) {

        // A fresh GeoInfo is filled for this entry; current is returned untouched whenever this
        // entry loses or cannot be completed, which lets callers thread the best result through
        // repeated calls.
        GeoInfo info = new GeoInfo();

        //find BBOX, if multi BBOX exist, pick the largest one as geo-area...
        float pixel_left = Float.MAX_VALUE;
        // pixel_right stays 0 unless the polygon branch runs, and the clipping test near the end
        // fires only when it is positive, so a four-value box or a missing Neatline never marks
        // the entry clipped.
        float pixel_right = 0;
        float pixel_top = Float.MAX_VALUE;
        float pixel_bottom = 0;
        // Without a Neatline array the area keeps GeoInfo's initial value and no comparison with
        // current happens, so the entry can still replace current.
        COSBase bounds = entry.getDictionaryObject("Neatline");
        if (bounds instanceof COSArray) {
            COSArray array = (COSArray) bounds;
            int arraysize = array.size();

            // Four values are read as two opposite corners; [0 0 612 792] gives an area of 612*792
            // = 484704.
            if (arraysize == 4) {
                //BBOX mode, only its area is used
                float bbox0 = Float.parseFloat(array.getString(0));
                float bbox1 = Float.parseFloat(array.getString(1));
                float bbox2 = Float.parseFloat(array.getString(2));
                float bbox3 = Float.parseFloat(array.getString(3));
                info.area = Math.abs((bbox2 - bbox0) * (bbox3 - bbox1));
            } else {
                //polygon mode, use the area of its bounding box
                float pixelMinX = Float.MAX_VALUE;
                float pixelMaxX = 0;
                float pixelMinY = Float.MAX_VALUE;
                float pixelMaxY = 0;
                // Values are read as x,y pairs and only their bounding box is kept; [10 20 300 20
                // 300 400 10 400] gives x 10..300, y 20..400 and an area of 290*380 = 110200.
                for (int i = 0; i < arraysize; i += 2) {
                    float px = Float.parseFloat(array.getString(i));
                    float py = Float.parseFloat(array.getString(i + 1));

                    if (px < pixelMinX) {
                        pixelMinX = px;
                    }
                    if (py < pixelMinY) {
                        pixelMinY = py;
                    }

                    if (px > pixelMaxX) {
                        pixelMaxX = px;
                    }
                    if (py > pixelMaxY) {
                        pixelMaxY = py;
                    }

                }
                info.area = Math.abs((pixelMaxX - pixelMinX) * (pixelMaxY - pixelMinY));
                pixel_left = pixelMinX;
                pixel_right = pixelMaxX;
                pixel_top = pixelMinY;
                pixel_bottom = pixelMaxY;
            }

            // Only a strictly smaller area loses, so an entry of equal area replaces current if it
            // also gets a transform and a CRS.
            if (null != current) {
                if (info.area < current.area) {
                    return current;
                }
            }

        }

        // mode 1: use the CTM if present
        COSBase ctmRes = entry.getDictionaryObject("CTM");
        if (ctmRes != null) {
            COSArray array = (COSArray) ctmRes;
            if (array.size() == 6) {
                info.transform = new double[2][3];
                info.transform[0][0] = Double.parseDouble(array.getString(0));
                info.transform[1][0] = Double.parseDouble(array.getString(1));
                info.transform[0][1] = Double.parseDouble(array.getString(2));
                info.transform[1][1] = Double.parseDouble(array.getString(3));
                info.transform[0][2] = Double.parseDouble(array.getString(4));
                info.transform[1][2] = Double.parseDouble(array.getString(5));
                info.computeInverse();
            }
        } else {
            // mode 2: fit a transform to the registration points
            COSBase registrationArrayObj = entry.getDictionaryObject("Registration");
            if (null == registrationArrayObj) {
                return current;
            }
            COSArray registration = (COSArray) registrationArrayObj;
            int registrationSize = registration.size();
            info.geoPoints = new double[2][registrationSize];
            info.pixelPoints = new double[2][registrationSize];

            // Each element holds pixel x, pixel y and two geographic values; the third value lands
            // in geoPoints row 0 and the fourth in row 1, so row 0 of the fitted transform
            // predicts the third value.
            for (int j = 0; j < registrationSize; j++) {

                COSArray cornerGeoPoints = (COSArray) registration.getObject(j);
                String pixelXText = cornerGeoPoints.getString(0);
                String pixelYText = cornerGeoPoints.getString(1);
                String geoYText = cornerGeoPoints.getString(2);
                String geoXText = cornerGeoPoints.getString(3);
                double pixelX = Double.parseDouble(pixelXText);
                double pixelY = Double.parseDouble(pixelYText);
                double geoY = Double.parseDouble(geoYText);
                double geoX = Double.parseDouble(geoXText);
                info.pixelPoints[0][j] = pixelX;
                info.pixelPoints[1][j] = pixelY;
                info.geoPoints[0][j] = geoY;
                info.geoPoints[1][j] = geoX;

            }

            // The count is checked only after parsing, so a malformed element still throws; one or
            // zero points give nothing to fit, while two go on to solveTransform and from there to
            // refineCorners.
            if (registrationSize <= 1) {
                return current;
            }

            // maxWidth and maxHeight serve as the page size that refineCorners uses to flip pixel
            // y.
            if (!solveTransform(info, maxWidth, maxHeight)) {
                return current;
            }
        }

        // Without a Projection dictionary info.crs stays unset and the check below returns
        // current.
        COSBase projectiondict = entry.getDictionaryObject("Projection");
        if (projectiondict != null) {

            COSDictionary cp = (COSDictionary) projectiondict;

            CoordinateReferenceSystem cs = null;
            String proj4Params = "";
            // see if there's a WKT string with a definition
            COSBase rawwkt = cp.getDictionaryObject("WKT");
            if (rawwkt != null) {
                String wkt = ((COSString) rawwkt).getString();
                WktToProj.Proj4Fragment fragment = WktToProj.parseWkt(wkt);
                if (fragment != null) {
                    proj4Params = fragment.toProj4();
                    cs = new CRSFactory().createFromParameters("noname", proj4Params);
                }
            }
            // use the supplied parameters if no WKT

            if (cs == null) {
                // Datum may be a plain code, resolved by buildProjection's code table, or a
                // dictionary giving an ellipsoid and an optional shift; any other type leaves cs
                // null.
                String type = ((COSString) cp.getDictionaryObject("ProjectionType")).getString();
                COSBase dictDatum = cp.getDictionaryObject("Datum");
                if (dictDatum instanceof COSString) {
                    String datum = ((COSString) dictDatum).getString();
                    cs = buildProjection(type, datum, null, cp);
                } else
                    if (dictDatum instanceof COSDictionary) {
                        COSDictionary datumDict = (COSDictionary) dictDatum;
                        Ellipsoid ellipsoid = null;
                        COSBase obj = datumDict.getDictionaryObject("Ellipsoid");
                        if (obj instanceof COSString) {
                            String ellstr = ((COSString) obj).getString();
                            // Unknown ellipsoid codes give null, which skips the CRS build below.
                            ellipsoid = ellipsoidByCode(ellstr);
                        } else {
                            COSDictionary ellip = (COSDictionary) obj;
                            // Missing axis values default to "0".
                            double a = Double.parseDouble(getStringOr(ellip, "SemiMajorAxis", "0"));
                            double b = Double.parseDouble(getStringOr(ellip, "SemiMinorAxis", "0"));
                            double invf = Double.parseDouble(getStringOr(ellip, "InvFlattening", "0"));
                            ellipsoid = new Ellipsoid("noname", a, b, invf, "noname");
                        }

                        if (ellipsoid != null) {
                            obj = datumDict.getDictionaryObject("ToWGS84");
                            // A ToWGS84 dictionary supplies seven values, missing ones as 0,
                            // appended as a +towgs84 list with a null datum code so
                            // buildProjection uses them as given; dx=1.5 alone yields
                            // +towgs84=1.5,0.0,0.0,0.0,0.0,0.0,0.0.
                            if (obj instanceof COSDictionary) {
                                COSDictionary wgs84prms = (COSDictionary) obj;
                                double dx = Double.parseDouble(getStringOr(wgs84prms, "dx", "0"));
                                double dy = Double.parseDouble(getStringOr(wgs84prms, "dy", "0"));
                                double dz = Double.parseDouble(getStringOr(wgs84prms, "dz", "0"));
                                double rx = Double.parseDouble(getStringOr(wgs84prms, "rx", "0"));
                                double ry = Double.parseDouble(getStringOr(wgs84prms, "ry", "0"));
                                double rz = Double.parseDouble(getStringOr(wgs84prms, "rz", "0"));
                                double sf = Double.parseDouble(getStringOr(wgs84prms, "sf", "0"));
                                proj4Params = " +a=" + ellipsoid.getA() + " +b=" + ellipsoid.getB() +
                                        " +towgs84=" + dx + "," + dy + "," + dz + "," + rx + "," + ry + "," + rz + ","
                                        + sf;
                                cs = buildProjection(type, null, proj4Params, cp);
                            } else {
                                proj4Params = " +a=" + ellipsoid.getA() + " +b=" + ellipsoid.getB();
                                // Here ToWGS84 is absent or not a dictionary; a string value is
                                // passed on as a datum code, and if buildProjection recognises it
                                // the code's parameters replace the axis-only string built above.
                                String towgs84code = obj instanceof COSString ? ((COSString) obj).getString() : null;
                                cs = buildProjection(type, towgs84code, proj4Params, cp);
                            }
                        }
                    }
            }

            // cs is still null when neither the WKT nor the parameter branch produced a CRS.
            info.crs = cs;
        }

        if (null == info.crs) {
            return current;
        }

        // mark as clipped when the neatline is smaller than the page
        if (pixel_right > 0) {
            if ((pixel_right - pixel_left < maxWidth)
                || (pixel_bottom - pixel_top < maxHeight)) {
                info.clipped = true;
                info.clipBounds = new double[4];
                info.clipBounds[0] = pixel_left;
                info.clipBounds[1] = pixel_top;
                info.clipBounds[2] = pixel_right;
                info.clipBounds[3] = pixel_bottom;
            }

        }

        return info;
    }


    /**
     * Exchanges both the geographic and pixel values of two waypoints so each slot keeps a
     * matching pair; pixel values pass through a double temporary and the cast back to float
     * restores the same value.
     */
    public final void swapCorners(Waypoint2 a, Waypoint2 b) {
        double aLon = a.lon;
        double aLat = a.lat;
        a.lon = b.lon;
        a.lat = b.lat;
        b.lon = aLon;
        b.lat = aLat;
        double temp = a.pixelX;
        a.pixelX = b.pixelX;
        b.pixelX = (float) temp;
        temp = a.pixelY;
        a.pixelY = b.pixelY;
        b.pixelY = (float) temp;
    }


    /**
     * Builds a proj4 parameter string from the projection dictionary and the datum, then has
     * proj4j's CRSFactory parse it; datumParams is appended directly after other values, so it
     * must begin with a space, as every string passed or set here does.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public final CoordinateReferenceSystem buildProjection(String type, String datum, String datumParams, COSDictionary cp) {
        // A known datum code replaces datumParams. An unknown code with datumParams == null ends in a null result.
        if (datum != null) {
            // datum and proj4 conversion....
            if (datum.equals("WE") || datum.equals("WGE") || datum.equals("GDS")) {
                // Codes match exactly except NAR- and NAS-, which also match by prefix, and OGB,
                // which matches any code starting with it; "NAR-X" becomes +datum=NAD83.
                datumParams = " +datum=WGS84";
            } else if (datum.equals("NAR") || datum.startsWith("NAR-")) {
                datumParams = " +datum=NAD83";
            } else if (datum.equals("NAS") || datum.startsWith("NAS-")) {
                datumParams = " +datum=NAD27";
            } else if (datum.equals("CGE")) {
                datumParams = " +datum=CARTHAGE";
            } else if (datum.equals("IRL")) {
                datumParams = " +datum=IRE65";
            } else if (datum.startsWith("OGB")) {
                datumParams = " +datum=OSGB36";
            } else if (datum.equals("GEO")) {
                // WGS84 axes combined with a fixed seven-value +towgs84 list.
                Ellipsoid ellipsoid = Ellipsoid.WGS84;
                datumParams = " +a=" + ellipsoid.getA() + " +b=" + ellipsoid.getB() +
                        " +towgs84=59.47,-5.04,187.44,-0.470,0.100,-1.024,-4.5993";
            }
        }

        if (datumParams == null) {
            return null;
        }

        StringBuilder prj4 = new StringBuilder();

        // Hemisphere defaults to N; any other value, including "S" or a lowercase "n", counts as
        // south, and only the UT branch uses it.
        boolean isNorth = "N".equals(getStringOr(cp, "Hemisphere", "N"));

        // Units default to M and are lowercased, so "FT" is accepted as ft while "KM" makes the
        // method return null.
        String units = getStringOr(cp, "Units", "M").toLowerCase();
        if (units.equals("m") || units.equals("ft") || units.equals("deg")) {
            // ok
        } else {
            return null;
        }

        switch (type) {
            case "UT": {
                String zone = getStringOr(cp, "Zone", "0");
                // For zone "33", north, code WE and units M the string is "+proj=utm +zone=33
                // +datum=WGS84 +units=m no_defs"; south puts " +south" in place of the single
                // space.
                prj4.append("+proj=utm +zone=").append(zone).append(isNorth ? " " : " +south").append(datumParams).
                        append(" +units=").append(units).append(" no_defs");
                return new CRSFactory().createFromParameters(null, prj4.toString());
            }
            case "GEODETIC":
            case "GEOGRAPHIC": {
                // Geographic types take only the datum part, with no units or projection
                // parameters.
                prj4.append("+proj=longlat ").append(datumParams).append(" no_defs");
                return new CRSFactory().createFromParameters(null, prj4.toString());
            }
            case "LE": {
                // Missing parameters default to "0" and ScaleFactor to "1", taken as text through
                // getStringOr and inserted unchanged.
                String SP1 = getStringOr(cp, "StandardParallelOne", "0");
                String SP2 = getStringOr(cp, "StandardParallelTwo", "0");
                String LAT0 = getStringOr(cp, "OriginLatitude", "0");
                String LON0 = getStringOr(cp, "CentralMeridian", "0");
                String X0 = getStringOr(cp, "FalseEasting", "0");
                String Y0 = getStringOr(cp, "FalseNorthing", "0");
                String scale = getStringOr(cp, "ScaleFactor", "1");

                prj4.append("+proj=lcc").append(" +lon_0=").append(LON0).append(" +lat_0=").append(LAT0)
                        .append(" +lat_1=").append(SP1).append(" +lat_2=").append(SP2)
                        .append(" +k=").append(scale).append(" +x_0=").append(X0).append(
                        " +y_0=").append(Y0)
                        .append(datumParams).append(" +units=").append(units).append(" no_defs");
                return new CRSFactory().createFromParameters(null, prj4.toString());
            }
            case "TC": {
                String LAT0 = getStringOr(cp, "OriginLatitude", "0");
                String LON0 = getStringOr(cp, "CentralMeridian", "0");
                String scale = getStringOr(cp, "ScaleFactor", "1");
                String X0 = getStringOr(cp, "FalseEasting", "0");
                String Y0 = getStringOr(cp, "FalseNorthing", "0");

                // Same parameters as LE except the two standard parallels.
                prj4.append("+proj=tmerc").append(" +lon_0=").append(LON0).append(" +lat_0=").append(LAT0)
                        .append(" +k=").append(scale).append(" +x_0=").append(X0).append(
                        " +y_0=").append(Y0)
                        .append(datumParams).append(" +units=").append(units).append(" no_defs");
                return new CRSFactory().createFromParameters(null, prj4.toString());
            }
            case "MC": {
                String LAT0 = getStringOr(cp, "OriginLatitude", "0");
                String LON0 = getStringOr(cp, "CentralMeridian", "0");
                String scale = getStringOr(cp, "ScaleFactor", "1");
                String X0 = getStringOr(cp, "FalseEasting", "0");
                String Y0 = getStringOr(cp, "FalseNorthing", "0");

                // Mercator is built from the same five parameters as TC.
                prj4.append("+proj=merc").append(" +lon_0=").append(LON0).append(" +lat_0=").append(LAT0)
                        .append(" +k=").append(scale).append(" +x_0=").append(X0).append(
                        " +y_0=").append(Y0)
                        .append(datumParams).append(" +units=").append(units).append(" no_defs");
                return new CRSFactory().createFromParameters(null, prj4.toString());

            }
            // Any other ProjectionType yields null, so parseGeoEntry keeps its previous result.
            default:
                return null;
        }
    }

    /**
     * Maps a two-letter code to one of proj4j's predefined Ellipsoid constants; unknown codes fall
     * through the switch and return null, and a null code throws NullPointerException from the
     * String switch.
     */
    public final Ellipsoid ellipsoidByCode(String ellstr) {
        Ellipsoid ellipsoid = null;
        switch (ellstr) {
            case "AA":
                ellipsoid = Ellipsoid.AIRY;
                break;
            case "AM":
                ellipsoid = Ellipsoid.MOD_AIRY;
                break;
            case "AN":
                ellipsoid = Ellipsoid.AUSTRALIAN;
                break;
            case "BR":
                ellipsoid = Ellipsoid.BESSEL;
                break;
            case "CC":
                ellipsoid = Ellipsoid.CLARKE_1866;
                break;
            case "CD":
                ellipsoid = Ellipsoid.CLARKE_1880;
                break;
            case "EA":
                ellipsoid = Ellipsoid.EVEREST;
                break;
            case "EC":
                ellipsoid = Ellipsoid.EVRST56;
                break;
            case "ED":
                ellipsoid = Ellipsoid.EVRTS69;
                break;
            case "EE":
                ellipsoid = Ellipsoid.EVRST48;
                break;
            case "HE":
                ellipsoid = Ellipsoid.HELMERT;
                break;
            case "HO":
                ellipsoid = Ellipsoid.HOUGH;
                break;
            case "KA":
                ellipsoid = Ellipsoid.KRASSOVSKY;
                break;
            case "RF":
                ellipsoid = Ellipsoid.GRS80;
                break;
            case "WD":
                ellipsoid = Ellipsoid.WGS72;
                break;
            case "WE":
                ellipsoid = Ellipsoid.WGS84;
                break;
            case "BN":
                ellipsoid = Ellipsoid.BESS_NAM;
                break;
        }
        return ellipsoid;
    }


    /**
     * Depth-first search for {@code key} through arrays and dictionaries, resolving references
     * and skipping objects already visited.
     */
    public final COSBase findByKey(COSBase node, COSName key, HashSet<COSBase> previous) {


        // References are resolved first so the visited set and the contains checks below compare
        // direct objects, not reference wrappers.
        if (node instanceof COSObject) {
            node = ((COSObject) node).getObject();
        }

        // Recording the node before descending keeps cycles, such as a page whose parent links
        // back to the page tree, from recursing forever; the set is shared by the whole search, so
        // an object reachable by several paths is searched once, and each new search needs a new
        // set.
        previous.add(node);

        COSBase result = null;

        if (node instanceof COSArray) {
            COSArray array = (COSArray) node;
            int arraysize = array.size();
            // Elements are searched in order and the first non-null result ends the loop; numbers,
            // names and strings return null.
            for(int i=0; i<arraysize; i++){
                COSBase obj=array.getObject(i);
                if (obj instanceof COSObject) {
                    obj = ((COSObject) obj).getObject();
                }
                if (!previous.contains(obj)) {
                    result = findByKey(obj, key, previous);
                }
                if (result != null) {
                    break;
                }
            }
        } else if (node instanceof COSDictionary) {
            COSDictionary dic = (COSDictionary) node;
            // A dictionary's own key is checked before its values, but the search is depth-first:
            // a match deep under an earlier value is returned before a later sibling dictionary is
            // examined.
            result = dic.getDictionaryObject(key);
            if (null==result) {
                Iterator<COSBase> values = dic.getValues().iterator();
                while (values.hasNext()) {
                    COSBase obj = values.next();
                    if (obj instanceof COSObject) {
                        obj = ((COSObject) obj).getObject();
                    }
                    if (!previous.contains(obj)) {
                        result = findByKey(obj, key, previous);
                    }
                    if (result != null) {
                        break;
                    }
                }
            }

        }

        return result;
    }

    /**
     * Reduces an LGIDict dictionary or array to its best entry, then fills the four page corners
     * from that entry's transform and CRS; throws when no entry qualifies.
     */
    public final GeoInfo buildGeoInfo(COSBase lgiDictObj, float geoWidth, float geoHeight) throws Exception {
        GeoInfo best = null;
        CrsTransformer crs = null;
        // One buffer serves all four corners; each result is copied into a waypoint before the
        // next call overwrites it.
        double latLon[] = new double[2];

        if (lgiDictObj instanceof COSDictionary) {
            COSDictionary entries = (COSDictionary) lgiDictObj;
            // Only the dictionary's values are used; keys are ignored, and values that are not
            // dictionaries after resolving references are skipped.
            for (Map.Entry<COSName,COSBase> entry : entries.entrySet()) {
                COSBase obj = entry.getValue();
                if (obj instanceof COSObject) {
                    obj = ((COSObject) obj).getObject();
                }
                if (obj instanceof COSDictionary) {
                    best = parseGeoEntry((COSDictionary) obj, best, geoWidth, geoHeight);
                }
            }
        } else if (lgiDictObj instanceof COSArray) {
            COSArray entries = (COSArray) lgiDictObj;
            Iterator<COSBase> iterator=entries.iterator();
            while (iterator.hasNext()){
                COSBase obj=iterator.next();
                if (obj instanceof COSObject) {
                    obj = ((COSObject) obj).getObject();
                }
                if (obj instanceof COSDictionary) {
                    best = parseGeoEntry((COSDictionary) obj, best, geoWidth, geoHeight);
                }
            }
        }

        // best is still null when every entry failed, for example when none had a usable
        // Projection; readGeoInfo catches this and tries viewports.
        if (null == best) {
            throw new Exception("GEOPDF can not find LGIDICT info!");
        }

        if (null == best.crs) {
            throw new Exception("GEOPDF can not MATCH PROJECTION info!");
        }

        crs = new CrsTransformer(best.crs);
        // top-left
        projectPoint(0, geoHeight, latLon, best, crs);
        best.topLeft.pixelX = 0;
        best.topLeft.pixelY = 0;
        best.topLeft.lon = latLon[1];
        best.topLeft.lat = latLon[0];

        //top-right
        projectPoint(geoWidth, geoHeight, latLon, best, crs);
        best.topRight.pixelX = geoWidth;
        best.topRight.pixelY = 0;
        best.topRight.lon = latLon[1];
        best.topRight.lat = latLon[0];

        // bottom-right
        projectPoint(geoWidth, 0, latLon, best, crs);
        best.bottomRight.pixelX = geoWidth;
        best.bottomRight.pixelY = geoHeight;
        best.bottomRight.lon = latLon[1];
        best.bottomRight.lat = latLon[0];

        // bottom-left
        projectPoint(0, 0, latLon, best, crs);
        best.bottomLeft.pixelX = 0;
        best.bottomLeft.pixelY = geoHeight;
        best.bottomLeft.lon = latLon[1];
        best.bottomLeft.lat = latLon[0];

        if (best.clipped) {
            // The three corners span a TrackShape over the whole page, which converts the clip
            // rectangle's pixel corners to coordinates.
            Bounds bounds = new Bounds();
            bounds.set(0, 0, geoWidth, geoHeight);
            BaseProjection projection = new TrackShape(bounds,
                    new GeoPoint2(best.topLeft.lat, best.topLeft.lon),
                    new GeoPoint2(best.topRight.lat, best.topRight.lon),
                    new GeoPoint2(best.bottomLeft.lat, best.bottomLeft.lon), best.crs);

            double[] clipMin=new double[2];
            double[] clipMax=new double[2];

            // clipBounds still holds page units with y upward, so y is flipped into the downward
            // frame and truncated to int.
            projection.pixelsToCoords((int) best.clipBounds[0], (int) (geoHeight - best.clipBounds[1]), clipMin);
            projection.pixelsToCoords((int) best.clipBounds[2], (int) (geoHeight - best.clipBounds[3]), clipMax);
            // The array is rewritten from pixels to coordinates as [min of index 0, max of index
            // 0, clipMin[1], clipMax[1]]; clipMin (5, 7) and clipMax (3, 9) give [3, 5, 7, 9], the
            // same layout parseLgiDict produces.
            best.clipBounds[1] = clipMin[0] > clipMax[0] ? clipMin[0] : clipMax[0];
            best.clipBounds[3] = clipMax[1];
            best.clipBounds[0] = clipMin[0] <  clipMax[0] ? clipMin[0] : clipMax[0];
            best.clipBounds[2] = clipMin[1];
        }


        return best;
    }

    public GeoInfo readGeoInfo(File file) throws Exception {

        // The stream is opened before the try, and the finally block closes it after the document
        // whether loading succeeded or threw.
        FileInputStream stream = new FileInputStream(file);
        PDDocument doc = null;
        try {
            doc = PDDocument.load(stream);
            if(doc==null){
                throw new Exception("GEOPDF No pdf found!");
            }
            int pageCount = doc.getNumberOfPages();
            if(pageCount<1) {
                throw new Exception("GEOPDF No pages found!");
            }

            // Only the first page's media box is used as the pixel frame, whatever page the
            // georeferencing belongs to.
            PDRectangle size = doc.getPage(0).getMediaBox();
            //Page size Width Height
            float geoWidth = size.getWidth();
            float geoHeight = size.getHeight();

            COSBase root = doc.getDocumentCatalog().getCOSObject();


            // first try an LGIDict
            HashSet<COSBase> objectSet = new HashSet<>();
            // The LGIDict is looked for anywhere below the catalog, not only on the first page.
            COSBase lgiDictObj = findByKey(root, lgiDictKey, objectSet);


            if (lgiDictObj != null) {
                try {
                    // Any failure on the LGIDict path is swallowed so the viewport path below
                    // still gets its chance.
                    GeoInfo geoInfo = buildGeoInfo(lgiDictObj, size.getWidth(), size.getHeight());
                    if (null != geoInfo && null != geoInfo.crs) {
                        return geoInfo;
                    }
                } catch (Exception ignre) {
                    //ignore ,do not care
                }
            }

            // otherwise fall back to the viewports (VP)
            objectSet = new HashSet<>();
            COSBase vpNode = findByKey(root, vpKey, objectSet);
            if (vpNode instanceof COSArray) {
                try {
                    // Exceptions here are printed, and the method goes on to throw the generic
                    // error below.
                    GeoInfo geoInfo = findGeoMeasure(((COSArray) vpNode), geoWidth, geoHeight);
                    if (null != geoInfo && null != geoInfo.crs) {
                        return geoInfo;
                    }
                }catch (Exception ignoreInfo){
                    ignoreInfo.printStackTrace();
                }
            }

            throw new Exception("Can not find GEO info!!");
        } finally {
            if (doc != null) {
                doc.close();
            }
            stream.close();
        }
    }

    /**
     * Returns the entry as text for strings, reals and integers; a missing key or any other type,
     * such as a name, yields defaultValue. An integer 33 comes back as "33".
     */
    public final String getStringOr(COSDictionary dict, String key, String defaultValue) {
        String result = defaultValue;
        COSBase obj = dict.getDictionaryObject(key);
        if (obj != null) {
            if (obj instanceof COSString) {
                result = ((COSString) obj).getString();
            } else if (obj instanceof COSFloat) {
                result = String.valueOf(((COSFloat) obj).doubleValue());
            } else if (obj instanceof COSInteger) {
                result = String.valueOf(((COSInteger) obj).intValue());
            }
        }
        return result;
    }


    /**
     * Applies the affine transform to a page point to get a map coordinate, inverse-projects it
     * through the CRS's projection to geographic x and y, then passes y first and x second to
     * CrsTransformer.forwardSwapped, which writes the final pair into wgs.
     */
    public final double[] projectPoint(double x, double y, double wgs[], GeoInfo info, CrsTransformer crs) {

        // wgs serves as scratch for the affine output; its two values are copied into wgsLat
        // before forwardSwapped overwrites the array.
        wgs = applyAffine(x, y, wgs, info);
        ProjCoordinate wgsLat = new ProjCoordinate(wgs[0], wgs[1]);
        ProjCoordinate geoP = new ProjCoordinate();
        // inverse projection of the map coordinate
        info.crs.getProjection().inverseProject(wgsLat, geoP);
        crs.forwardSwapped(geoP.y, geoP.x, wgs);
        return wgs;
    }


    /**
     * Writes into and returns the caller's array, which needs at least two slots; info.transform
     * must already be set by solveTransform or the CTM branch.
     */
    public final double[] applyAffine(double x, double y, double result[], GeoInfo info) {

        //|lat|        |a b c|     |x|
        //|lon|  =     |d e f|  *  |y|
        //|1  |        |0 0 1|     |1|

        result[0] = info.transform[0][0] * x + info.transform[0][1] * y + info.transform[0][2];
        // With transform [[2,0,10],[0,-3,50]], x=4 and y=5 give result[0] = 2*4 + 10 = 18 and
        // result[1] = -3*5 + 50 = 35.
        result[1] = info.transform[1][0] * x + info.transform[1][1] * y + info.transform[1][2];

        return result;
    }

    /**
     * Applies fixed pairwise swaps: a corner lying up-left of topLeft moves into topLeft, one
     * lying down-right of bottomRight moves into bottomRight, and last topRight and bottomLeft
     * trade when topRight lies left of and below bottomLeft. Later tests see earlier swaps, so
     * their order matters, and geographic values travel with the pixels.
     */
    public final void sortCorners(Waypoint2 topLeft, Waypoint2 topRight, Waypoint2 bottomLeft, Waypoint2 bottomRight) {


        // With topLeft at (100, 100) and topRight at (0, 0) this test holds, so topLeft's slot
        // takes (0, 0) together with its coordinates.
        if (topRight.pixelX <= topLeft.pixelX && topRight.pixelY <= topLeft.pixelY) {
            swapCorners(topRight, topLeft);
        }
        if (bottomLeft.pixelX <= topLeft.pixelX && bottomLeft.pixelY <= topLeft.pixelY) {
            swapCorners(bottomLeft, topLeft);
        }
        if (bottomRight.pixelX <= topLeft.pixelX && bottomRight.pixelY <= topLeft.pixelY) {
            swapCorners(bottomRight, topLeft);
        }
        if (topRight.pixelX >= bottomRight.pixelX && topRight.pixelY >= bottomRight.pixelY) {
            swapCorners(topRight, bottomRight);
        }
        if (bottomLeft.pixelX >= bottomRight.pixelX && bottomLeft.pixelY >= bottomRight.pixelY) {
            swapCorners(bottomLeft, bottomRight);
        }
        if (topLeft.pixelX >= bottomRight.pixelX && topLeft.pixelY >= bottomRight.pixelY) {
            swapCorners(topLeft, bottomRight);
        }
        if (topRight.pixelX <= bottomLeft.pixelX && topRight.pixelY >= bottomLeft.pixelY) {
            swapCorners(topRight, bottomLeft);
        }
    }


    /**
     * x0, y0, x1, y1 give the viewport rectangle in pixels with y downward, as findGeoMeasure
     * computes it; the result is null when GCS is missing, no CRS can be built, or calibration
     * throws.
     */
    public final GeoInfo parseLgiDict(COSDictionary lgidict, float maxWidth, float maxHeight, float x0, float y0, float x1, float y1) {

        //geo info
        GeoInfo info = new GeoInfo();


        COSBase crsFlag = lgidict.getDictionaryObject(gcsKey);

        if (crsFlag instanceof COSDictionary) {
            COSDictionary gcs = (COSDictionary) crsFlag;

            // EPSG and WKT are searched anywhere within the GCS subtree, each with its own visited
            // set.
            COSBase epsgObj = findByKey(gcs, epsgKey, new HashSet<>());
            CoordinateReferenceSystem crs = null;
            if (epsgObj instanceof COSInteger) {
                int epsg = ((COSInteger) epsgObj).intValue();
                // The integer becomes a registry name such as "EPSG:4326" for proj4j.
                crs = new CRSFactory().createFromName("EPSG:" + epsg);
                info.crs = crs;
            }
            // WKT is consulted only when no EPSG integer produced a CRS; without a WKT string the
            // parse ends with null.
            if (crs == null) {
                COSBase wktObj = findByKey(gcs, wktKey, new HashSet<>());
                if (wktObj instanceof COSString) {
                    WktToProj.Proj4Fragment frag = WktToProj.parseWkt(
                            ((COSString) wktObj).getString()
                    );
                    if (null != frag) {
                        String proj4 = frag.toProj4();
                        if (proj4 != null) {
                            crs = new CRSFactory().createFromParameters("noname", proj4);
                            info.crs = crs;
                        }
                    }


                } else {
                    return null;
                }
            }

            if (crs == null)
                return null;


            // GPTS values are copied into an eight-slot array; a shorter array leaves the
            // remaining slots at 0.
            COSBase gptsObj = lgidict.getDictionaryObject(gptsKey);
            if (gptsObj instanceof COSArray) {
                COSArray gpts = (COSArray) gptsObj;
                int size = gpts.size();
                info.gptsValues = new double[8];
                for (int i = 0; i < size; i++) {
                    COSNumber num = (COSNumber) gpts.getObject(i);
                    info.gptsValues[i] = (num.doubleValue());
                }
            }
            // flagInner becomes true when any LPTS value is neither 0 nor 1, meaning some corner
            // lies inside the viewport rather than on its edge: [0 1 0 0 1 0 1 1] keeps it false,
            // while a 0.1 anywhere sets it.
            boolean flagInner = false;
            COSBase lptsObj = lgidict.getDictionaryObject(lptsKey);
            if (lptsObj instanceof COSArray) {
                COSArray lpts = (COSArray) lptsObj;
                int size = lpts.size();
                info.lptsValues = new double[8];
                for (int i = 0; i < size; i++) {
                    COSNumber num = (COSNumber) lpts.getObject(i);
                    info.lptsValues[i] = num.floatValue();
                    if (info.lptsValues[i] == 0 || info.lptsValues[i] == 1) {
                        continue;
                    }

                    flagInner = true;
                }
            }

            // if lpts didn't exist, use default value
            if (info.lptsValues == null) {
                // Ten values are listed but only the first eight are read; they place every corner
                // on the viewport edges.
                info.lptsValues = new double[]{0, 1,
                        0, 0,
                        1, 0,
                        1, 1,
                        1, 0};
            }

            // place the corners inside the viewport using lpts and assign their gpts coordinates
            double[] lpts=info.lptsValues;
            double[] gpts=info.gptsValues;

            Waypoint2 topLeft = info.topLeft;
            // LPTS pairs are fractions across the viewport: x = x0 + f*(x1 - x0) and y = y1 -
            // g*(y1 - y0), so x0 50, x1 550 and f 0.2 give pixelX 150. GPTS pairs follow the same
            // slot order with the first value as lat: bottom-left 0-1, top-left 2-3, top-right
            // 4-5, bottom-right 6-7.
            topLeft.pixelX = (float) ((1 - lpts[2]) * x0 + lpts[2] * x1);
            topLeft.pixelY = (float) (lpts[3] * y0 + (1 - lpts[3]) * y1);
            topLeft.lat = gpts[2];
            topLeft.lon = gpts[3];

            Waypoint2 topRight = info.topRight;
            topRight.pixelX = (float) ((1 - lpts[4]) * x0 + lpts[4] * x1);
            topRight.pixelY = (float) (lpts[5] * y0 + (1 - lpts[5]) * y1);
            topRight.lat = gpts[4];
            topRight.lon = gpts[5];

            Waypoint2 bottomLeft = info.bottomLeft;
            bottomLeft.pixelX = (float) ((1 - lpts[0]) * x0 + lpts[0] * x1);
            bottomLeft.pixelY = (float) (lpts[1] * y0 + (1 - lpts[1]) * y1);
            bottomLeft.lat = gpts[0];
            bottomLeft.lon = gpts[1];

            Waypoint2 bottomRight = info.bottomRight;
            bottomRight.pixelX = (float) ((1 - lpts[6]) * x0 + lpts[6] * x1);
            bottomRight.pixelY = (float) (lpts[7] * y0 + (1 - lpts[7]) * y1);
            bottomRight.lat = gpts[6];
            bottomRight.lon = gpts[7];


            // The second argument is topRight. After sorting, that slot holds the point with the
            // larger x and smaller y, which is top-right when y grows downward.
            sortCorners(topLeft, topRight, bottomLeft, bottomRight);

            boolean insideOrNot = true;

            // valid means the viewport lies within the page but is not exactly page-sized: on 612
            // by 792, x 0..612 with y 0..792 gives false, while x 50..550 with y 92..692 gives
            // true.
            boolean valid = (x0 >= 0) && (x1 >= 0) && (x0 <= maxWidth)
                    && (x1 <= maxWidth) && (y0 >= 0) && (y1 >= 0)
                    && (y0 <= maxHeight) && (y1 <= maxHeight);
            if (Math.abs(x0 - x1) == maxWidth && Math.abs(y0 - y1) == maxHeight) {
                valid = false;
            }
            // Corners are calibrated when some lie inside the viewport or the viewport is a proper
            // part of the page; otherwise each corner is projected directly below.
            insideOrNot = flagInner || valid;

            CrsTransformer crsHolder = new CrsTransformer(info.crs);
            if (insideOrNot) {
                // calibrate the corners through the CRS
                MapTileMatcher calibration = new MapTileMatcher();


                calibration.offsetX = maxHeight;
                calibration.offsetY = maxWidth;
                // The corners go to the matcher in the order top-left, top-right, bottom-left,
                // bottom-right.
                calibration.extraPoints.add(info.topLeft);
                calibration.extraPoints.add(info.topRight);
                calibration.extraPoints.add(info.bottomLeft);
                calibration.extraPoints.add(info.bottomRight);

                try {
                MapCalibrator.projectCornersWith(calibration, crsHolder, info.crs);
                Waypoint2[] corners = calibration.corners;
                // The calibrated array is read back as slot 0 top-left, 1 bottom-right, 2
                // top-right, 3 bottom-left, replacing the waypoint objects held by info.
                info.topLeft = corners[0];
                info.bottomLeft = corners[3];
                info.topRight = corners[2];
                info.bottomRight = corners[1];

                // Only a proper sub-rectangle of the page is clipped; its corners are converted as
                // in buildGeoInfo, but without flipping y, since findGeoMeasure already flipped
                // it.
                if (valid) {

                    info.clipped = true;
                    info.clipBounds = new double[4];

                    Bounds bounds = new Bounds();

                    bounds.set(0, 0, maxWidth, maxHeight);
                    BaseProjection projection = new TrackShape(bounds,
                            new GeoPoint2(info.topLeft.lat,
                                    info.topLeft.lon),
                            new GeoPoint2(info.topRight.lat,
                                    info.topRight.lon),
                            new GeoPoint2(info.bottomLeft.lat,
                                    info.bottomLeft.lon), info.crs);

                    double[] g1=new double[2];
                    double[] g2=new double[2];

                    projection.pixelsToCoords((int) x0, (int) y0, g1);
                    projection.pixelsToCoords((int) x1, (int) y1, g2);

                    info.clipBounds[0] = g1[0] < g2[0] ? g1[0] : g2[0];
                    info.clipBounds[2] = g1[1];
                    info.clipBounds[1] = g1[0] > g2[0] ? g1[0] : g2[0];
                    info.clipBounds[3] = g2[1];
                }

                } catch (Exception ignore) {
                    // Any failure during calibration discards the whole result.
                    return null;
                }
            } else {
                //project 4 corners using CRS directly
                projectCorner(info.topLeft, info.crs, crsHolder);
                projectCorner(info.bottomLeft, info.crs, crsHolder);
                projectCorner(info.topRight, info.crs, crsHolder);
                projectCorner(info.bottomRight, info.crs, crsHolder);

            }
            return info;
        }

        return null;
    }


    /**
     * Picks the viewport with the largest bounds and parses its measure dictionary if it is of GEO subtype.
     */
    public final GeoInfo findGeoMeasure(COSArray vp, float maxWidth, float maxHeight) {

        int size = vp.size();
        COSBase bestMeasureDict = null;
        float bestBoundsArea = 0f;
        float bestRectX0 = 0f;
        float bestRectX1 = 0f;
        float bestRectY1 = 0f;
        float bestRectY0 = 0f;

        for (int i = 0; i < size; i++) {

            COSBase measureDicObj = vp.get(i);
            if (measureDicObj instanceof COSObject) {
                measureDicObj = ((COSObject) measureDicObj).getObject();
            }

            if (measureDicObj instanceof COSDictionary) {
                COSDictionary dict = (COSDictionary) measureDicObj;
                // Only viewports with a Bounds array compete; the rest are skipped.
                COSBase revertBBox = dict.getDictionaryObject(COSName.getPDFName("Bounds"));
                if (revertBBox instanceof COSArray) {
                    COSArray bbox = (COSArray) revertBBox;
                    float rectX0 = ((COSNumber) bbox.getObject(0)).floatValue();
                    // Bounds y values are flipped against maxHeight and truncated to int, so
                    // rectY0 comes from the fourth value and is the upper edge; with maxHeight 792
                    // and Bounds [50 100 550 700], rectY1 = 692, rectY0 = 92 and the area is
                    // 600*500 = 300000.
                    int rectY1 = (int) (maxHeight - ((COSNumber) bbox.getObject(1)).floatValue());
                    float rectX1 = ((COSNumber) bbox.getObject(2)).floatValue();
                    int rectY0 = (int) (maxHeight - ((COSNumber) bbox.getObject(3)).floatValue());
                    float area = Math.abs(rectY0 - rectY1) * Math.abs(rectX1 - rectX0);
                    // Strictly greater keeps the earliest of equally large viewports and never
                    // picks one of zero area.
                    if (area > bestBoundsArea) {
                        bestBoundsArea = area;
                        bestMeasureDict = dict;
                        bestRectX0 = rectX0;
                        bestRectX1 = rectX1;
                        bestRectY1 = rectY1;
                        bestRectY0 = rectY0;
                    }
                }
            }
        }
        if (bestMeasureDict != null) {
            // The chosen viewport alone is examined: without a Measure dictionary of Subtype GEO,
            // given as a name or string, the result is null even if a smaller viewport would
            // qualify.
            COSBase measureDict = ((COSDictionary) bestMeasureDict).getDictionaryObject(measureKey);
            if (!(measureDict instanceof COSDictionary)) {
                return null;
            }
            COSDictionary measureTypeDict = (COSDictionary) measureDict;
            COSBase measureTypeValue = measureTypeDict.getDictionaryObject(COSName.SUBTYPE);
            if (measureTypeValue instanceof COSName || measureTypeValue instanceof COSString) {
                String measureTypeValueString = (measureTypeValue instanceof COSName) ? ((COSName) measureTypeValue).getName() : ((COSString) measureTypeValue).getString();
                if ("GEO".equals(measureTypeValueString)) {
                    // The rectangle is passed as x0, y0, x1, y1 with y0 the upper edge in the
                    // downward frame.
                    return parseLgiDict(measureTypeDict, maxWidth, maxHeight, bestRectX0, bestRectY0, bestRectX1, bestRectY1);
                }
            }
        }

        return null;
    }


    /**
     * Replaces the corner's lat and lon with forwardSwapped's output, index 0 to lat and index 1
     * to lon, while its pixel position stays as it was.
     */
    public final void projectCorner(Waypoint2 corner, CoordinateReferenceSystem crs, CrsTransformer crsHolder) {
        double[] latLon = new double[2];

        crsHolder.forwardSwapped(corner.lat, corner.lon, latLon);
        corner.lat = latLon[0];
        corner.lon = latLon[1];
    }
}
