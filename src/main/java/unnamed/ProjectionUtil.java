/*
 * Turns map calibration data into GridDefinition projection objects keyed by a projection index.
 * PROJECTION_NAMES fixes what each index is called, and createProjection builds the projection for
 * an index, reading ProjectionParams.args by position when present and the named fields otherwise.
 * parseProjection decodes a stored projection string, through proj4j or the local index table,
 * into a datum plus projection. buildProjection fills args from a MapTileMatcher's comma-separated
 * title and calibration points, using its zoomLevel as the index. findProjectionIndex maps names
 * from two other naming schemes onto indices, and formatCoordinates reorders comma-separated
 * parameter strings for a given index.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class ProjectionUtil {
    /**
     * Array position is the index used throughout: parseProjection matches its second field
     * exactly against these strings and createProjection switches on the position, so inserting or
     * reordering entries changes how stored strings are read.
     */
    public static final String[] PROJECTION_NAMES = {
        "UNKNOWN", "Flat Earth", "UTM", "Mercator",
        "(SUI) Swiss Grid", "Latitude/Longitude", "(IG) Irish Grid", "Rijksdriehoeksmeting",
        "LambertConformalConic", "Transverse Mercator", "American Polyconic", "Equirectangular",
        "(A)Lambert Azimuthual Equal Area", "France Lambert I", "France Lambert II",
        "France Lambert III", "France Lambert IV", "Swedish Grid", "British National Grid",
        "Victoria Australia VICGRID94", "Victoria Australia (AMG)", "Montana State Plane Zone",
        "Italy Grid Zone 1", "Italy Grid Zone 2", "Victoria Australia (ISG)",
        "New Zealand Map Grid"
    };

    // Builds the projection for an index into PROJECTION_NAMES; explicit args take precedence over the named fields.
    public static GridDefinition createProjection(int index, ProjectionParams projectionParams) {
        // Indices 0, 4, 6, 7 and 13 to 25 ignore projectionParams; 1, 2, 3, 5 and 8 to 12 read it,
        // so those throw NullPointerException when it is null.
        switch (index) {
            case 0:
                return new TangentPlaneProjection();
            case 1:
                // args for index 1 must be three Doubles; buildProjection supplies the first
                // point's latitude and longitude and a bearing difference, while the field path
                // uses 0.0 for the third value. An Integer or other type in any slot throws
                // ClassCastException.
                Object[] args = projectionParams.args;
                return args == null
                        ? new TangentPlaneProjection(projectionParams.originLat, projectionParams.originLon, 0.0)
                        : new TangentPlaneProjection(
                                ((Double) args[0]).doubleValue(),
                                ((Double) projectionParams.args[1]).doubleValue(),
                                ((Double) projectionParams.args[2]).doubleValue());
            case 2:
                args = projectionParams.args;
                // Field path: the zone comes from originLon through MathUtils2.zoneForLongitude, and an
                // originLat of exactly 0.0 counts as north. args layout is {Double, Double,
                // Integer zone, Boolean}, which is what buildProjection builds for index 2.
                return args == null
                        ? new GeoPosition(
                                projectionParams.ellipsoid.semiMajorAxis,
                                projectionParams.ellipsoid.flattening,
                                MathUtils2.zoneForLongitude(projectionParams.originLon),
                                projectionParams.originLat >= 0.0)
                        : new GeoPosition(
                                ((Double) args[0]).doubleValue(),
                                ((Double) projectionParams.args[1]).doubleValue(),
                                ((Integer) projectionParams.args[2]).intValue(),
                                ((Boolean) projectionParams.args[3]).booleanValue());
            case 3:
                args = projectionParams.args;
                // The args path passes only two Doubles, so false easting and northing are set
                // only on the field path; buildProjection gives {title value or 0.0, 0.0} for this
                // index.
                return args == null
                        ? new MercatorProjection(
                                projectionParams.originLon,
                                projectionParams.originLat,
                                projectionParams.falseEasting,
                                projectionParams.falseNorthing)
                        : new MercatorProjection(
                                ((Double) args[0]).doubleValue(),
                                ((Double) projectionParams.args[1]).doubleValue());
            case 4:
                return new SwissGridProjection();
            case 5:
                // Uses only originLat, through the same constructor as index 11.
                return new CylindricalProjection(projectionParams.originLat);
            case 6:
                // TransverseMercator, Polyconic and LambertAzimuthal constructors receive angles
                // in radians, converted at the call, while LambertConformalProjection receives
                // degrees as written; new cases must follow the same split.
                return new TransverseMercatorProjection(
                        new Ellipsoid3("Modified Airy", 6377340.189, 0.0033408506314519227),
                        Math.toRadians(-8.0),
                        Math.toRadians(53.5),
                        1.000035,
                        200000.0,
                        250000.0);
            case 7:
                return new IrishGridProjection();
            case 8:
                args = projectionParams.args;
                // args layout is an Ellipsoid3 followed by six Doubles in the same order as the
                // field path: originLat, originLon, stdParallel1, stdParallel2, falseEasting,
                // falseNorthing. A null Double throws NullPointerException on unboxing.
                return args == null
                        ? new LambertConformalProjection(
                                projectionParams.ellipsoid,
                                projectionParams.originLat,
                                projectionParams.originLon,
                                projectionParams.stdParallel1,
                                projectionParams.stdParallel2,
                                projectionParams.falseEasting,
                                projectionParams.falseNorthing)
                        : new LambertConformalProjection(
                                (Ellipsoid3) args[0],
                                (Double) args[1],
                                (Double) projectionParams.args[2],
                                (Double) projectionParams.args[3],
                                (Double) projectionParams.args[4],
                                (Double) projectionParams.args[5],
                                (Double) projectionParams.args[6]);
            case 9:
                args = projectionParams.args;
                // Here args[1] is longitude and args[2] latitude, both in degrees, followed by
                // scale, false easting and false northing, matching what buildProjection stores
                // for index 9.
                return args == null
                        ? new TransverseMercatorProjection(
                                projectionParams.ellipsoid,
                                Math.toRadians(projectionParams.originLon),
                                Math.toRadians(projectionParams.originLat),
                                projectionParams.scale,
                                projectionParams.falseEasting,
                                projectionParams.falseNorthing)
                        : new TransverseMercatorProjection(
                                (Ellipsoid3) args[0],
                                Math.toRadians((Double) args[1]),
                                Math.toRadians((Double) projectionParams.args[2]),
                                (Double) projectionParams.args[3],
                                (Double) projectionParams.args[4],
                                (Double) projectionParams.args[5]);
            case 10:
                args = projectionParams.args;
                // Same layout as index 9 minus scale; buildProjection always passes latitude 0.0
                // for this index.
                return args == null
                        ? new PolyconicProjection(
                                projectionParams.ellipsoid,
                                Math.toRadians(projectionParams.originLon),
                                Math.toRadians(projectionParams.originLat),
                                projectionParams.falseEasting,
                                projectionParams.falseNorthing)
                        : new PolyconicProjection(
                                (Ellipsoid3) args[0],
                                Math.toRadians((Double) args[1]),
                                Math.toRadians((Double) projectionParams.args[2]),
                                (Double) projectionParams.args[3],
                                (Double) projectionParams.args[4]);
            case 11:
                args = projectionParams.args;
                // A single Double, which buildProjection parses from the whole title.
                return args == null
                        ? new CylindricalProjection(projectionParams.originLat)
                        : new CylindricalProjection(((Double) args[0]).doubleValue());
            case 12:
                args = projectionParams.args;
                // The layout is an Ellipsoid3, then longitude and latitude, both in degrees before
                // conversion.
                return args == null
                        ? new LambertAzimuthalProjection(
                                projectionParams.ellipsoid,
                                Math.toRadians(projectionParams.originLon),
                                Math.toRadians(projectionParams.originLat))
                        : new LambertAzimuthalProjection(
                                (Ellipsoid3) args[0],
                                Math.toRadians((Double) args[1]),
                                Math.toRadians((Double) projectionParams.args[2]));
            case 13:
                // Indices 13 to 16, 19, 21 and 24 are fixed LambertConformalProjection setups in
                // the index 8 argument order: ellipsoid, origin latitude and longitude, two
                // standard parallels, then false easting and northing, all taken as literals.
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("Clarke 1880"),
                        49.497217223,
                        2.337229167,
                        48.598522778,
                        50.395911667,
                        600000.0,
                        200000.0);
            case 14:
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("Clarke 1880"),
                        46.7974666667,
                        2.337229167,
                        45.8989188889,
                        47.6960144444,
                        600000.0,
                        200000.0);
            case 15:
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("Clarke 1880"),
                        44.0976926389,
                        2.337229167,
                        43.1992913889,
                        44.9960938889,
                        600000.0,
                        200000.0);
            case 16:
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("Clarke 1880"),
                        42.165,
                        2.337229,
                        41.560388,
                        42.767663,
                        234.358,
                        4185861.369);
            case 17:
                // Indices 6, 17, 18, 20, 22 and 23 are fixed TransverseMercatorProjection setups
                // in the same argument order as index 9; a literal 0.0 latitude needs no radian
                // conversion.
                return new TransverseMercatorProjection(
                        Ellipsoid3.fromName("Bessel 1841"),
                        Math.toRadians(15.80827777777778),
                        0.0,
                        1.0,
                        1500000.0,
                        0.0);
            case 18:
                return new TransverseMercatorProjection(
                        Ellipsoid3.fromName("Airy 1830"),
                        Math.toRadians(-2.0),
                        Math.toRadians(49.0),
                        0.999601,
                        400000.0,
                        -100000.0);
            case 19:
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("GRS 80"),
                        -37.0,
                        145.0,
                        -38.0,
                        -36.0,
                        2500000.0,
                        2500000.0);
            case 20:
                return new TransverseMercatorProjection(
                        Ellipsoid3.fromName("Australian National"),
                        Math.toRadians(145.0),
                        0.0,
                        1.0,
                        500000.0,
                        1.0E7);
            case 21:
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("GRS 80"),
                        44.0,
                        -109.5,
                        45.0,
                        49.0,
                        0.0,
                        200000.0);
            case 22:
                return new TransverseMercatorProjection(
                        Ellipsoid3.fromName("International 1924"),
                        Math.toRadians(-3.45233333333333),
                        0.0,
                        0.9996,
                        1500000.0,
                        0.0);
            case 23:
                return new TransverseMercatorProjection(
                        Ellipsoid3.fromName("International 1924"),
                        Math.toRadians(2.54766666666666),
                        0.0,
                        0.9996,
                        2520000.0,
                        0.0);
            case 24:
                return new LambertConformalProjection(
                        Ellipsoid3.fromName("Australian National"),
                        -37.0,
                        145.0,
                        -38.0,
                        -36.0,
                        2500000.0,
                        4500000.0);
            case 25:
                return new NewZealandGridProjection();
            default:
                // Callers must handle null; parseProjection can store it as result[1].
                return null;
        }
    }

    // Returns {datum, projection}; accepts "PROJ4,...", "EPSG:..." or "datum;projectionName;params..."
    public static Object[] parseProjection(String proj) {
        // Both slots stay null when the string is not understood, so callers test result[1] before
        // use. A null proj throws NullPointerException.
        Object[] result = new Object[] {null, null};
        // Everything after the six-character "PROJ4," prefix goes to proj4j as a parameter string,
        // so "PROJ4,+proj=longlat +datum=WGS84" passes "+proj=longlat +datum=WGS84". Both proj4j
        // branches pair the result with DatumRegistry.defaultDatum rather than with a datum named
        // in the string.
        if (proj.startsWith("PROJ4,")) {
            CRSFactory crsFactory = new CRSFactory();
            CoordinateReferenceSystem cs = crsFactory.createFromParameters("noname", proj.substring(6));
            if (cs != null) {
                result[0] = DatumRegistry.defaultDatum;
                result[1] = new CrsTransformer(cs);
            }
        } else if (proj.startsWith("EPSG:")) {
            CRSFactory crsFactory = new CRSFactory();
            // The full string, prefix included, is the name proj4j looks up, e.g. "EPSG:4326".
            CoordinateReferenceSystem cs = crsFactory.createFromName(proj);
            if (cs != null) {
                result[0] = DatumRegistry.defaultDatum;
                result[1] = new CrsTransformer(cs);
            }
        } else {
            // Once the datum is found and a name is present, nine ';'-separated fields are
            // expected: datum name, projection name, then originLat, originLon, stdParallel1,
            // stdParallel2, scale, falseEasting and falseNorthing. With fewer fields
            // ArrayIndexOutOfBoundsException escapes, and a non-number gives
            // NumberFormatException.
            String[] prms = proj.split(";");
            Datum d = DatumRegistry.parseDatum(prms[0]);
            if (d != null && prms.length >= 2) {
                // An unmatched projection name leaves index 0, so the result is the parameterless
                // TangentPlaneProjection rather than null.
                int index = 0;
                for (int i = 0; i < PROJECTION_NAMES.length; i++) {
                    if (PROJECTION_NAMES[i].equals(prms[1])) {
                        index = i;
                        break;
                    }
                }
                ProjectionParams projectionParams = new ProjectionParams();
                // Every numeric field is parsed even though each index reads only some of them;
                // scale, for example, is used only by index 9.
                projectionParams.ellipsoid = d.ellipsoid;
                projectionParams.originLat = Double.parseDouble(prms[2]);
                projectionParams.originLon = Double.parseDouble(prms[3]);
                projectionParams.stdParallel1 = Double.parseDouble(prms[4]);
                projectionParams.stdParallel2 = Double.parseDouble(prms[5]);
                projectionParams.scale = Double.parseDouble(prms[6]);
                projectionParams.falseEasting = Double.parseDouble(prms[7]);
                projectionParams.falseNorthing = Double.parseDouble(prms[8]);
                result[0] = d;
                result[1] = ProjectionUtil.createProjection(index, projectionParams);
            }
        }
        return result;
    }

    // Maps a projection name to an index into PROJECTION_NAMES; version selects the naming scheme.
    public static int findProjectionIndex(String name, String map, int version) {
        // Any version other than 0 or 1 returns 0. Version 1 matches longer names, some by prefix
        // and some exactly, and for two of them looks into the comma-separated map string; version
        // 0 uses shorter names and never reads map.
        if (version != 0) {
            if (version != 1) return 0;
            if (name.startsWith("(UTM) Universal Transverse Mercator")) return 2;
            if (name.startsWith("Mercator")) return 3;
            if (name.startsWith("(SUI) Swiss Grid")) return 4;
            // Returns 9 when map has at least eight fields with fields 1 to 7 all non-blank, else
            // 5: "x,1,2,3,4,5,6,7" gives 9, while "x,1,,3,4,5,6,7" or a seven-field string gives
            // 5.
            if (name.startsWith("Latitude/Longitude")) {
                String[] prms = map.split(",");
                return prms.length > 7
                        && prms[1].trim().length() > 0
                        && prms[2].trim().length() > 0
                        && prms[3].trim().length() > 0
                        && prms[4].trim().length() > 0
                        && prms[5].trim().length() > 0
                        && prms[6].trim().length() > 0
                        && prms[7].trim().length() > 0
                        ? 9 : 5;
            }
            if (name.startsWith("(IG) Irish Grid")) return 6;
            if (name.startsWith("Transverse Mercator")) {
                String[] prms = map.split(",");
                // Returns 7 only for at least six fields whose fields 1, 2 and 4 start with "0",
                // "5.38763" and "155000". Otherwise the length tests always hold, so any map with
                // at least six fields gives 9 and a shorter one throws
                // ArrayIndexOutOfBoundsException.
                if (prms.length >= 6
                        && prms[1].trim().startsWith("0")
                        && prms[2].trim().startsWith("5.38763")
                        && prms[4].trim().startsWith("155000"))
                    return 7;
                else if (prms[1].trim().length() >= 0
                        && prms[2].trim().length() >= 0
                        && prms[3].trim().length() >= 0
                        && prms[4].trim().length() >= 0
                        && prms[5].trim().length() >= 0)
                    return 9;
                else return 0;
            }
            if (name.startsWith("Lambert Conformal Conic")) return 8;
            // The three France zones need an exact match, so a name with trailing text falls
            // through to 0.
            if (name.equals("(I) France Zone I")) return 13;
            if (name.equals("(II) France Zone II")) return 14;
            if (name.equals("(III) France Zone III")) return 15;
            if (name.startsWith("Polyconic (American)")) return 10;
            if (name.startsWith("(A)Lambert Azimuthual Equal Area")) return 12;
            if (name.startsWith("(SG) Swedish Grid")) return 17;
            if (name.startsWith("(ITA1) Italy Grid Zone 1")) return 22;
            if (name.startsWith("(ITA2) Italy Grid Zone 2")) return 23;
            if (name.startsWith("(VICMAP-TM) Victoria Aust.(pseudo AMG)")) return 20;
            if (name.startsWith("(VICGRID) Victoria Australia")) return 24;
            if (name.startsWith("(VG94) VICGRID94 Victoria Australia")) return 19;
            if (name.startsWith("(BNG) British National Grid")) return 18;
            if (name.startsWith("(MT0) Montana State Plane Zone 2500")) return 21;
            if (name.startsWith("(NZG) New Zealand Grid")) return 25;
            return 0;
        } else {
            // Examples: "UTM Zone 32" gives 2 and "Lambert 2SP" gives 8, while "France Lambert IV"
            // matches none of these tests and gives 0.
            if (name.startsWith("UTM")) return 2;
            if (name.startsWith("Mercator")) return 3;
            if (name.startsWith("Swiss Grid")) return 4;
            if (name.startsWith("Lat/Long")) return 5;
            if (name.startsWith("(IG) Irish Grid")) return 6;
            if (name.startsWith("Transversal Mercator")) return 9;
            if (name.startsWith("Lambert 2SP")) return 8;
            if (name.equals("France Lambert I")) return 13;
            if (name.equals("France Lambert II")) return 14;
            if (name.equals("France Lambert III")) return 15;
            return name.startsWith("Polyconic") ? 10 : 0;
        }
    }

    /**
     * zoomLevel doubles as the projection index. Each branch parses matcher.title into args in the
     * layout createProjection reads for that index. The method returns null when the title has the
     * wrong number of fields or, for index 1, when fewer than two points carry a longitude.
     * overlay is read before branching, so it must be non-null for every index.
     */
    public static GridDefinition buildProjection(MapTileMatcher matcher) {
        Ellipsoid2 ellipsoid = matcher.overlay.ellipsoid;
        ProjectionParams projectionParams = new ProjectionParams();
        if (matcher.zoomLevel == 2) {
            // The zone comes from the title's first field and is parsed before the point scan, so
            // a non-numeric first field throws even when the zone would later come from a
            // longitude. The first point with a projected X supplies its own flag as the last
            // value; otherwise the first point with a longitude supplies zone and hemisphere from
            // its position. If no point qualifies, args stays null and createProjection takes its
            // field path.
            int zone = Integer.parseInt(matcher.title.split(",")[0]);

            for (int i = 0; i < matcher.extraPoints.size(); i++) {
                if (!Double.isNaN(matcher.extraPoints.get(i).projX)) {
                    projectionParams.args = new Object[] {
                        ellipsoid.semiMajorAxis, ellipsoid.getFlattening(), zone, matcher.extraPoints.get(i).flag
                    };
                    break;
                }

                if (!Double.isNaN(matcher.extraPoints.get(i).lon)) {
                    projectionParams.args = new Object[] {
                        ellipsoid.semiMajorAxis,
                        ellipsoid.getFlattening(),
                        MathUtils2.zoneForLongitude(matcher.extraPoints.get(i).lon),
                        matcher.extraPoints.get(i).lat >= 0.0
                    };
                    break;
                }
            }
        } else if (matcher.zoomLevel == 8) {
            // Title fields go into args in their own order, latitude first and then longitude:
            // "46.5,3,44,49,700000,6600000" gives {ellipsoid, 46.5, 3, 44, 49, 700000, 6600000}.
            // createProjection reads these as origin, two standard parallels, then false easting
            // and northing; fields beyond the sixth are ignored.
            String[] t = matcher.title.split(",");
            if (t.length < 6) return null;

            double easting0 = Double.parseDouble(t[2]);
            double northing0 = Double.parseDouble(t[3]);
            double originLon = Double.parseDouble(t[1]);
            double originLat = Double.parseDouble(t[0]);
            double easting1 = Double.parseDouble(t[4]);
            double northing1 = Double.parseDouble(t[5]);
            projectionParams.args = new Object[] {
                ellipsoid, originLat, originLon, easting0, northing0, easting1, northing1
            };
        } else if (matcher.zoomLevel == 12) {
            String[] t = matcher.title.split(",");
            // Exactly two fields, longitude first: "10,52" gives {ellipsoid, 10.0, 52.0}.
            if (t.length != 2) return null;

            double lon0 = Double.parseDouble(t[0]);
            double lat0 = Double.parseDouble(t[1]);
            projectionParams.args = new Object[] {ellipsoid, lon0, lat0};
        } else if (matcher.zoomLevel == 9) {
            String[] t = matcher.title.split(",");
            // At least five fields, ordered longitude, latitude, then the scale, false easting and
            // false northing slots: "9,0,0.9996,500000,0" gives {ellipsoid, 9.0, 0.0, 0.9996,
            // 500000.0, 0.0}.
            if (t.length < 5) return null;

            double zero = Double.parseDouble(t[2]);
            double lon = Double.parseDouble(t[0]);
            double lat = Double.parseDouble(t[1]);
            double off1 = Double.parseDouble(t[3]);
            double off2 = Double.parseDouble(t[4]);
            projectionParams.args = new Object[] {ellipsoid, lon, lat, zero, off1, off2};
        } else if (matcher.zoomLevel == 10) {
            String[] title = matcher.title.split(",");
            // Three fields: longitude, then false easting and northing; the latitude slot is fixed
            // at 0.0.
            if (title.length < 3) return null;

            double lon = Double.parseDouble(title[0]);
            double falseEasting = Double.parseDouble(title[1]);
            double falseNorthing = Double.parseDouble(title[2]);
            projectionParams.args = new Object[] {ellipsoid, lon, 0.0, falseEasting, falseNorthing};
        } else if (matcher.zoomLevel == 1) {
            Waypoint2[] points = new Waypoint2[2];

            // first two points with a valid position
            for (int i = 0; i < matcher.extraPoints.size(); i++) {
                if (!Double.isNaN(matcher.extraPoints.get(i).lon)) {
                    if (points[0] != null) {
                        points[1] = matcher.extraPoints.get(i);
                        break;
                    }

                    points[0] = matcher.extraPoints.get(i);
                }
            }

            // With fewer than two points carrying a longitude, null is returned before any bearing
            // is computed.
            if (points[1] == null) return null;

            // The same bearing routine is applied to the geographic pair and to the pixel pair,
            // with pixel x and y passed in its latitude and longitude positions. The difference of
            // the two bearings becomes the third argument for index 1.
            double mapAngle = Ellipsoid3.initialBearing(
                points[0].lat,
                points[0].lon,
                points[1].lat,
                points[1].lon);
            double measuredAngle = Ellipsoid3.initialBearing(
                points[0].pixelX,
                points[0].pixelY,
                points[1].pixelX,
                points[1].pixelY);
            projectionParams.args = new Object[] {
                points[0].lat, points[0].lon, measuredAngle - mapAngle
            };
        } else if (matcher.zoomLevel == 11) {
            // The whole title must be a single number; a null or non-numeric title throws.
            projectionParams = new ProjectionParams();
            projectionParams.args = new Object[] {Double.parseDouble(matcher.title)};
        } else {
            // Indices with no branch above, such as 0, 4, 5, 6, 7 and 13 to 25, get an empty
            // ProjectionParams. Index 5 then reads originLat from that fresh object, and indices
            // outside 0 to 25 yield null.
            if (matcher.zoomLevel != 3) {
                return createProjection(matcher.zoomLevel, projectionParams);
            }

            projectionParams = new ProjectionParams();
            Object[] args = new Object[2];
            // A null title becomes 0.0 and the second value is always 0.0, giving the two-Double
            // Mercator args layout.
            args[0] = matcher.title == null ? 0.0 : Double.parseDouble(matcher.title);
            args[1] = 0.0;
            projectionParams.args = args;
        }
        return createProjection(matcher.zoomLevel, projectionParams);
    }

    /**
     * Reorders or fills comma-separated parameter strings per projection index; mode 0 and every
     * other mode expect different input layouts. Indices without a case, and inputs with missing
     * fields, give "". A null str throws for indices 8, 9 and 10 in mode 0 and for 8, 9 and 12
     * otherwise, because split runs outside any try block.
     */
    public static String formatCoordinates(int type, String str, ArrayList<Waypoint2> arrayList, int mode) {
        if (mode == 0) {
            switch (type) {
                case 2:
                    try {
                        String[] prms = str.split(",");
                        // A null str or a blank first field throws here and is caught, so it
                        // falls back to the waypoint scan below.
                        if (prms[0].trim().length() > 0) {
                            return prms[0].trim();
                        }
                        throw new IllegalArgumentException();
                    } catch (Exception e) {
                        // The scan stops at the first non-null waypoint that has either a
                        // projected X, returning its stored zone, or a longitude, returning the
                        // zone computed from it; if none does, the result is "". A null list
                        // throws from inside the catch.
                        Iterator<Waypoint2> iterator = arrayList.iterator();

                        while (iterator.hasNext()) {
                            Waypoint2 wp = iterator.next();
                            if (wp != null) {
                                if (!Double.isNaN(wp.projX)) {
                                    return wp.zone;
                                }

                                if (!Double.isNaN(wp.lon)) {
                                    return String.valueOf(MathUtils2.zoneForLongitude(wp.lon));
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // Index 3 ignores str and gives "0.0" in both modes.
                    return "0.0";
                case 8:
                    String[] prms = str.split(",");

                    try {
                        // Field order 2, 3, 0, 1, 4, 5: "a,b,c,d,e,f" becomes "c,d,a,b,e,f". Fewer
                        // than six fields lands in the catch and returns "".
                        return prms[2].trim()
                                + ","
                                + prms[3].trim()
                                + ","
                                + prms[0].trim()
                                + ","
                                + prms[1].trim()
                                + ","
                                + prms[4].trim()
                                + ","
                                + prms[5].trim();
                    } catch (Exception e) {
                    }
                    break;
                case 9:
                    prms = str.split(",");

                    try {
                        // Needs fields 0 to 4 non-blank and emits them in the order 0, 1, 4, 2, 3,
                        // so "a,b,c,d,e" becomes "a,b,e,c,d". Any blank field gives "", and fewer
                        // than five fields also gives "" through the catch.
                        return prms[0].trim().length() > 0
                                        && prms[2].trim().length() > 0
                                        && prms[3].trim().length() > 0
                                        && prms[4].trim().length() > 0
                                        && prms[1].trim().length() > 0
                                ? prms[0]
                                        .trim()
                                        + ","
                                        + prms[1].trim()
                                        + ","
                                        + prms[4].trim()
                                        + ","
                                        + prms[2].trim()
                                        + ","
                                        + prms[3].trim()
                                : "";
                    } catch (Exception e) {
                    }
                    break;
                case 10:
                    prms = str.split(",");
                    // First field only, untrimmed and with no exception handling: " 5 ,x" returns
                    // " 5 ".
                    return prms[0];
            }
        } else {
            switch (type) {
                case 2:
                    // Same zone scan as the mode 0 fallback, without looking at str at all.
                    Iterator<Waypoint2> iterator = arrayList.iterator();

                    while (iterator.hasNext()) {
                        Waypoint2 wp = iterator.next();
                        if (wp != null) {
                            if (!Double.isNaN(wp.projX)) {
                                return wp.zone;
                            }

                            if (!Double.isNaN(wp.lon)) {
                                return String.valueOf(MathUtils2.zoneForLongitude(wp.lon));
                            }
                        }
                    }
                    break;
                case 3:
                    return "0.0";
                case 8:
                    String[] prms = str.split(",");

                    try {
                        // Only fields that are exactly empty are filled: field 1 becomes the mean
                        // of fields 6 and 7, and fields 4 and 5 become "0.0". So "x,,45,y,,,44,46"
                        // becomes "45.0,45,44,46,0.0,0.0". A field holding only spaces is not
                        // treated as empty. Because split drops trailing empty strings, a string
                        // ending in empty fields can come up short and return "" through the
                        // catch.
                        if (prms[1].equals("")) {
                            prms[1] = String.valueOf(
                                    (Double.parseDouble(prms[6].trim()) + Double.parseDouble(prms[7].trim())) / 2.0);
                        }

                        if (prms[4].equals("")) {
                            prms[4] = "0.0";
                        }

                        if (prms[5].equals("")) {
                            prms[5] = "0.0";
                        }

                        return prms[1].trim()
                                + ","
                                + prms[2].trim()
                                + ","
                                + prms[6].trim()
                                + ","
                                + prms[7].trim()
                                + ","
                                + prms[4].trim()
                                + ","
                                + prms[5].trim();
                    } catch (Exception e) {
                    }
                    break;
                case 9:
                    prms = str.split(",");

                    try {
                        // The length tests always hold, so any string with at least six fields
                        // comes back as fields 2, 1, 3, 4, 5: "x,a,b,c,d,e" becomes "b,a,c,d,e".
                        // Fewer fields give "" through the catch.
                        return prms[1].trim().length() >= 0
                                        && prms[2].trim().length() >= 0
                                        && prms[3].trim().length() >= 0
                                        && prms[4].trim().length() >= 0
                                        && prms[5].trim().length() >= 0
                                ? prms[2]
                                        .trim()
                                        + ","
                                        + prms[1].trim()
                                        + ","
                                        + prms[3].trim()
                                        + ","
                                        + prms[4].trim()
                                        + ","
                                        + prms[5].trim()
                                : "";
                    } catch (Exception e) {
                    }
                    break;
                case 12:
                    prms = str.split(",");

                    try {
                        // Swaps fields 1 and 2 and drops the rest: "x,a,b" becomes "b,a"; fewer
                        // than three fields give "".
                        return prms[1].trim().length() >= 0 && prms[2].trim().length() >= 0
                                ? prms[2].trim() + "," + prms[1].trim()
                                : "";
                    } catch (Exception e) {
                    }
            }
        }
        return "";
    }
}
