package unnamed;

import org.locationtech.proj4j.datum.Ellipsoid;

import java.util.ArrayList;
import java.util.List;

public class WktToProj {

    /**
     * Extracts the body content from a WKT string.
     *
     * <p>This method removes the prefix identifier (e.g., "GEOGCS") and the surrounding square brackets '[' and ']'.
     * <p>It is typically used to isolate the specific parameters within a WKT field.
     *
     * @param src the sub-string starting with the WKT object name (e.g., "GEOGCS").
     * @param prefix the prefix keyword of the WKT object to remove (e.g., "GEOGCS").
     * @return the content inside the square brackets, trimmed of leading/trailing whitespace.
     */
    public static String extractBody(String src, String prefix) {
        // src must begin with prefix, but only its length is used, so the characters are not
        // checked. After trimming, the rest must be at least two characters or substring throws.
        // Example: UNIT["metre",1] with prefix UNIT gives "metre",1 with the quotes kept.
        String body = src.substring(prefix.length()).trim();
        return body.substring(1, body.length() - 1).trim();
    }

    /**
     * Finds the end of the block closed by the bracket ']' that matches the first opening bracket '['.
     *
     * <p>This method accounts for nested WKT elements by maintaining a counter of open brackets.
     * <p>For example, given " [ ... [ ] ] ", it returns the index just past the final ']'.
     *
     * @param src the string containing the bracketed block.
     * @return the index just past the matching closing bracket ']', or -1 if no matching pair is found.
     */
    public static int findBlockEnd(String src) {
        int openBrackets = 0;
        // Counts bracket depth. The first ']' that brings the depth to zero or below ends the
        // block, so a ']' before any '[' also ends it. Example: A[B[1],2],C returns 9, one past
        // the ']' at index 8.
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) == '[') {
                openBrackets++;
            } else if (src.charAt(i) == ']') {
                openBrackets--;
                if (openBrackets <= 0) {
                    return i + 1;
                }
            }
        }

        // Returned when the brackets never close.
        return -1;
    }

    /**
     * Parses a WKT string into a coordinate reference system element according to its leading keyword.
     *
     * @param src the WKT input string.
     * @return the parsed element, or null if the keyword is not supported.
     */
    public static CrsElement parseWkt(String src) {
        src = src.trim();

        // The keyword is everything before the first '['. A space before the bracket, or no
        // bracket at all, matches no case and gives null.
        String type = "";
        int i = src.indexOf('[');
        if (i > -1) type = src.substring(0, i);

        switch (type) {
            case "PROJCS":
                return (CrsElement) new ProjectedCs().parse(src);
            case "GEOGCS":
                // A bare geographic system is wrapped in a projected one whose projection name
                // maps to +proj=longlat in toProj4. With no parameters and no unit, the output is
                // that term followed by the datum terms.
                ProjectedCs projCs = new ProjectedCs();
                projCs.geogCs = (GeogCs) new GeogCs().parse(src);
                projCs.name = "noname";
                projCs.projection = new Projection();
                projCs.projection.name = "longitudelatitude";
                return projCs;

            case "COMPD_CS":
                return (CrsElement) new CompoundCs().parse(src);
        }

        return null;
    }

    /**
     * Shortcuts to {@link #extractBody} and {@link #findBlockEnd}.
     */
    public static String bodyOf(String src, String prefix) {
        return extractBody(src, prefix);
    }

    public static int blockEnd(String src) {
        return findBlockEnd(src);
    }

    /**
     * Defines a WKT string element that can be parsed.
     */
    public interface WktElement {
    }

    /**
     * Defines a WKT string element that can be directly converted to a PROJ.4 string format.
     */
    public interface Proj4Fragment {
        /**
         * @return the WKT element expressed as a PROJ.4 formatted string.
         */
        String toProj4();
    }

    /**
     * Defines a Coordinate Reference System (CRS) element as defined in the WKT standard.
     */
    public interface CrsElement extends WktElement, Proj4Fragment {
    }

    /**
     * Model class representing a compound coordinate system, the WKT keyword "COMPD_CS":
     *
     * <p>{@code COMPD_CS} ::= COMPD_CS[&lt;COMPD_NAME&gt;,&lt;HEAD_CS&gt;,&lt;TAIL_CS&gt;{,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>COMPD_NAME is the name of the compound coordinate system.</li>
     *     <li>HEAD_CS is the &lt;projected CS&gt; or &lt;geographic CS&gt; to define horizontal position.</li>
     *     <li>TAIL_CS is the second coordinate system; only a projected or geographic one is parsed.</li>
     *     <li>AUTHORITY is an optional authority tag.</li>
     * </ul>
     */
    public static class CompoundCs implements CrsElement {

        public String name;              // COMPD_NAME
        public CrsElement first;         // HEAD_CS
        public CrsElement second;        // TAIL_CS

        // A compound system has no PROJ.4 form; always empty.
        @Override
        public String toProj4() {
            StringBuilder sb = new StringBuilder();

            return sb.toString();
        }

        public WktElement parse(String wkt) {
            wkt = bodyOf(wkt, "COMPD_CS");

            // name
            int ni = wkt.indexOf(",");
            // The name runs to the first comma, with quotes removed.
            name = wkt.substring(0, ni).replace("\"", "").trim();

            // first CS
            String rest = wkt.substring(ni + 1).trim();
            // The type is the text before the first '['. Any type other than PROJCS or GEOGCS
            // leaves first null.
            String type = rest.substring(0, rest.indexOf('['));

            // fi is an offset into rest and points just past the head block's ']'.
            int fi = blockEnd(rest);
            if (type.equals("PROJCS")) first = (CrsElement) new ProjectedCs().parse(rest.substring(0, fi));
            else if (type.equals("GEOGCS")) first = (CrsElement) new GeogCs().parse(rest.substring(0, fi));

            // second CS
            rest = rest.substring(fi + 1).trim();
            // The tail starts after fi + 1, which skips the comma after the head block. Anything
            // after the tail block, such as AUTHORITY, is not read.
            type = rest.substring(0, rest.indexOf('['));
            fi = blockEnd(rest);
            if (type.equals("PROJCS")) second = (CrsElement) new ProjectedCs().parse(rest.substring(0, fi));
            else if (type.equals("GEOGCS")) second = (CrsElement) new GeogCs().parse(rest.substring(0, fi));
            return this;
        }
    }

    /**
     * Model class representing a projected coordinate system in 2D, constructed from a Geographic Coordinate Reference
     * System by the WKT keyword "PROJCS":
     *
     * <p>{@code PROJCS} ::= PROJCS["name",&lt;GEOGCS&gt;,&lt;PROJECTION&gt;,{&lt;PARAMETERS&gt;,}&lt;LINEARUNIT&gt;,
     * &lt;AXIS&gt;,&lt;AXIS&gt; {,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of the projected coordinate system.</li>
     *     <li>GEOGCS is the geographic coordinate system on which this projected coordinate system is based.</li>
     *     <li>PROJECTION is the map projection that provides transformation from the geographic coordinate system to a
     *     plane.</li>
     *     <li>PARAMETERS are the parameters of the map projection.</li>
     *     <li>LINEARUNIT is the linear unit for the map projection.</li>
     *     <li>AXIS is one of two axes elements to define the semantic purpose of the coordinate axes.</li>
     *     <li>AUTHORITY is an optional authority tag.</li>
     * </ul>
     */
    public static class ProjectedCs implements CrsElement {

        public String name;              // PROJCS name
        public GeogCs geogCs;            // geographic CS
        public Projection projection;    // projection method
        public List<Parameter> params = new ArrayList<>(); // projection parameters
        public Unit unit;                // linear unit
        public Axis firstAxis;           // first axis
        public Axis secondAxis;          // second axis

        @Override
        public String toProj4() {
            StringBuilder sb = new StringBuilder();

            // Projection.parse has already normalised the name to lowercase with no spaces or
            // underscores, so the cases use that form. An unmatched name adds no +proj term.
            switch (projection.name) {
                case "albers":
                case "albersconicequalarea":
                    sb.append("+proj=aea ");
                    break;
                case "lambertazimuthalequalarea":
                    sb.append("+proj=laea ");
                    break;
                case "transversemercator":
                    sb.append("+proj=tmerc ");
                    break;
                case "lambertconformalconic":
                case "lambertconformalconic1sp":
                case "lambertconformalconic2sp":
                    sb.append("+proj=lcc ");
                    break;
                case "cassinisoldner":
                    sb.append("+proj=cass ");
                    break;
                case "obliquemercator":
                case "hotineobliquemercator":
                    sb.append("+proj=omerc ");
                    break;
                case "equidistantcylindrical":
                case "equidistantcylindrical(spherical)":
                    sb.append("+proj=eqc ");
                    break;
                case "mercator1sp":
                case "mercator2sp":
                case "mercator":
                case "popularvisualisationpseudomercator":
                    sb.append("+proj=merc ");
                    break;
                case "polarstereographic":
                    sb.append("+proj=stere ");
                    break;
                case "obliquestereographic":
                    sb.append("+proj=sterea ");
                    break;
                case "krovak":
                    sb.append("+proj=krovak ");
                    break;
                case "newzealandmapgrid":
                    sb.append("+proj=nzmg ");
                    break;
                case "stereographic":
                    sb.append("+proj=stere ");
                    break;
                case "longitudelatitude":
                    sb.append("+proj=longlat ");
                    break;
            }

            // Output order is +proj, then parameters, then the datum terms from geogCs, then
            // units. geogCs must be set. trim drops the trailing space that each fragment leaves.
            for (Parameter p : params) sb.append(p.toProj4());

            sb.append(geogCs.toProj4());

            // unit stays null when no UNIT follows the last PARAMETER, and then no +units term is
            // written.
            if (unit != null) sb.append(unit.toProj4());

            return sb.toString().trim();
        }

        public WktElement parse(String wkt) {
            wkt = bodyOf(wkt, "PROJCS");

            int di = wkt.indexOf(",");
            name = wkt.substring(0, di).replace("\"", "").trim();

            // parsing GEOGCS value
            int gi = wkt.indexOf("GEOGCS", di);
            // blockEnd works on the substring, so its result is an offset from gi. The same
            // pattern is used for every element below.
            int fi = blockEnd(wkt.substring(gi));
            geogCs = (GeogCs) new GeogCs().parse(wkt.substring(gi, gi + fi));

            // parsing PROJECTION name
            int ci1 = wkt.indexOf(Projection.keyword, gi);
            fi = blockEnd(wkt.substring(ci1));
            projection = (Projection) new Projection().parse(wkt.substring(ci1, ci1 + fi));

            // parsing PARAMETER keys
            int ci = ci1;
            int pi;
            // Each search resumes one past the previous match, so every PARAMETER after PROJECTION
            // is collected in order. When the loop ends, ci is one past the last PARAMETER, or the
            // PROJECTION index if there was none.
            while ((pi = wkt.indexOf(Parameter.keyword, ci)) > -1) {
                fi = blockEnd(wkt.substring(pi));
                Parameter param = (Parameter) new Parameter().parse(wkt.substring(pi, pi + fi));
                params.add(param);
                ci = pi + 1;
            }

            // parsing UNIT key value, searched after the last parameter
            int ui = wkt.indexOf(Unit.keyword, ci);
            // Starting from ci skips the angular UNIT inside GEOGCS, which comes before
            // PROJECTION.
            if (ui > -1) {
                fi = blockEnd(wkt.substring(ui));
                unit = (Unit) new Unit().parse(wkt.substring(ui, ui + fi));
            }

            // parsing first AXIS key & value
            int fai = wkt.indexOf(Axis.keyword, ui > -1 ? ui : ci);
            if (fai > -1) {
                fi = blockEnd(wkt.substring(fai));
                firstAxis = (Axis) new Axis().parse(wkt.substring(fai, fai + fi));

                // parsing second AXIS key & name
                int sai = wkt.indexOf(Axis.keyword, fai + 1);
                // A first AXIS must be followed by a second one. Otherwise sai is -1 and substring
                // throws.
                fi = blockEnd(wkt.substring(sai));
                secondAxis = (Axis) new Axis().parse(wkt.substring(sai, sai + fi));
            }

            return this;
        }
    }

    /**
     * Model class representing a geographic coordinate reference system in 2D, the WKT keyword "GEOGCS":
     *
     * <p>{@code GEOGCS} ::= GEOGCS["name",&lt;DATUM&gt;,&lt;PRIMEM&gt;,&lt;UNIT&gt;,&lt;AXIS&gt;,&lt;AXIS&gt;
     * {,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of the geographic coordinate system.</li>
     *     <li>DATUM is the datum of the geographic coordinate system.</li>
     *     <li>PRIMEM is the prime meridian.</li>
     *     <li>UNIT is the angular unit.</li>
     *     <li>AXIS (first) is &lt;AXIS&gt; to specify the purpose for the first coordinate axis.</li>
     *     <li>AXIS (second) is &lt;AXIS&gt; to specify the purpose for the second coordinate axis.</li>
     *     <li>AUTHORITY is an optional authority tag.</li>
     * </ul>
     */
    public static class GeogCs implements CrsElement {

        public String name;

        public Datum datum;

        public PrimeMeridian primeMeridian;

        public Unit unit;

        public Axis firstAxis;

        public Axis secondAxis;

        @Override
        public String toProj4() {
            // Only the datum is written. Name, prime meridian, unit and axes are parsed but not
            // used here.
            return "" + datum.toProj4();
        }

        public WktElement parse(String wkt) {
            wkt = bodyOf(wkt, "GEOGCS");

            int ni = wkt.indexOf(",");
            name = wkt.substring(0, ni).replace("\"", "").trim();

            // datum
            int di = wkt.indexOf(Datum.keyword, ni);
            // Each search restarts after the name, so DATUM, PRIMEM and UNIT are found in any
            // order. Each must be present, or indexOf returns -1 and substring throws.
            int fi = blockEnd(wkt.substring(di));
            datum = (Datum) new Datum().parse(wkt.substring(di, di + fi));

            // prime meridian
            di = wkt.indexOf(PrimeMeridian.keyword, ni);
            fi = blockEnd(wkt.substring(di));
            primeMeridian = (PrimeMeridian) new PrimeMeridian().parse(wkt.substring(di, di + fi));

            // angular unit
            di = wkt.indexOf(Unit.keyword, ni);
            fi = blockEnd(wkt.substring(di));
            unit = (Unit) new Unit().parse(wkt.substring(di, di + fi));

            // first and second axes
            int ai = wkt.indexOf(Axis.keyword, ni);
            // Axes are optional, but a first AXIS needs a second one after it.
            if (ai > -1) {
                fi = blockEnd(wkt.substring(ai));
                firstAxis = (Axis) new Axis().parse(wkt.substring(ai, ai + fi));

                // second axis
                int fai = wkt.indexOf(Axis.keyword, ai + 1);
                fi = blockEnd(wkt.substring(fai));
                secondAxis = (Axis) new Axis().parse(wkt.substring(fai, fai + fi));
            }

            return this;
        }
    }

    /**
     * Model class based on the WKT keyword "PROJECTION":
     *
     * <p>{@code PROJECTION} ::= PROJECTION["name"]
     *
     * <ul>
     *     <li>name is a PROJCS Projection_Name.</li>
     * </ul>
     */
    public static class Projection implements WktElement {

        public static String keyword = "PROJECTION";
        public String name;

        public WktElement parse(String wkt) {
            wkt = bodyOf(wkt, keyword);
            int pi = wkt.indexOf(",");
            // When a comma follows, as with an AUTHORITY, the name stops there. pi is 0 only for
            // an empty name.
            if (pi > 0) name = wkt.substring(0, pi).replace("\"", "").trim();
            else name = wkt.replace("\"", "").trim();

            // Example: "Transverse_Mercator" becomes "transversemercator", the form that
            // ProjectedCs.toProj4 switches on.
            name = name.replace(" ", "").replace("_", "").toLowerCase();

            return this;
        }
    }

    /**
     * Model class based on the WKT keyword "AXIS":
     *
     * <p>{@code AXIS} ::= AXIS["name",&lt;ORIENTATION&gt;]
     *
     * <ul>
     *     <li>name identifies the coordinate axis.</li>
     *     <li>ORIENTATION is the direction in which the coordinate increases.</li>
     * </ul>
     */
    public static class Axis implements WktElement {

        public static String keyword = "AXIS";

        public String name;

        public AxisDirection direction;

        public WktElement parse(String wkt) {
            wkt = bodyOf(wkt, keyword);
            // values[1] must exist, or indexing throws outside the try.
            String[] values = wkt.split(",");
            name = values[0].replace("\"", "").trim().toUpperCase();

            try {
                // valueOf is case-sensitive. Any text other than an exact constant name, including
                // a lowercase one, becomes OTHER.
                direction = AxisDirection.valueOf(values[1].trim());
            } catch (IllegalArgumentException iae) {
                direction = AxisDirection.OTHER;
            }
            return this;
        }

        /**
         * Enumeration class representing the possible values of the AXIS ORIENTATION keyword.
         */
        public enum AxisDirection {
            NORTH, SOUTH, EAST, WEST, UP, DOWN, OTHER;

            /**
             * Returns all directions in declaration order.
             */
            public static AxisDirection[] all() {
                // Builds a new array on each call, so callers may modify it.
                return new AxisDirection[]{NORTH, SOUTH, EAST, WEST, UP, DOWN, OTHER};
            }
        }
    }

    /**
     * Model class based on the WKT keyword "UNIT":
     *
     * <p>{@code UNIT} ::= UNIT["name",factor {,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of the linear/angle unit.</li>
     *     <li>factor is number of meters/radians per linear/angle unit.</li>
     * </ul>
     */
    public static class Unit implements WktElement, Proj4Fragment {

        public static String keyword = "UNIT";

        public String name;

        public double factor;

        @Override
        public String toProj4() {
            StringBuilder sb = new StringBuilder();
            // parse has lowercased the name. Only m, ft and foot_survey_us produce a +units term.
            // For example, "metre" yields an empty string.
            switch (name) {
                case "m":
                case "ft":
                    sb.append("+units=").append(name).append(" ");
                    break;
                case "foot_survey_us":
                    sb.append("+units=us-ft ");
                    break;
            }
            return sb.toString();
        }

        public WktElement parse(String src) {
            // Splits on every comma. Only the first two fields are read, so a trailing AUTHORITY
            // is ignored. factor must parse as a double.
            String[] values = bodyOf(src, keyword).split(",");
            name = values[0].replace("\"", "").trim().toLowerCase();
            factor = Double.parseDouble(values[1].trim());
            return this;
        }
    }

    /**
     * Model class based on the WKT keyword "PARAMETER":
     *
     * <p>{@code PARAMETER} ::= PARAMETER["name", value {,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of a projection parameter. It is akin to the keywords in PROj.4.</li>
     *     <li>value is a real number used as the value for this projection parameter.</li>
     * </ul>
     */
    public static class Parameter implements WktElement, Proj4Fragment {

        public static String keyword = "PARAMETER";

        public String name;

        public double value;

        @Override
        public String toProj4() {
            StringBuilder sb = new StringBuilder();
            // Matches the names normalised by parse. Example: PARAMETER["False_Easting",500000]
            // gives "+x_0=500000.0 ".
            switch (name) {
                case "latitudeofcenter":
                case "latitudeoforigin":
                    sb.append("+lat_0=");
                    break;
                case "longitudeofcenter":
                case "centralmeridian":
                    sb.append("+lon_0=");
                    break;
                case "azimuth":
                    sb.append("+alpha=");
                    break;
                case "rectifiedgridangle":
                    sb.append("+gamma=");
                    break;
                case "scalefactor":
                    sb.append("+k=");
                    break;
                case "falseeasting":
                    sb.append("+x_0=");
                    break;
                case "falsenorthing":
                    sb.append("+y_0=");
                    break;
                case "standardparallel1":
                    sb.append("+lat_1=");
                    break;
                case "standardparallel2":
                    sb.append("+lat_2=");
                    break;
                default:
                    return "";
            }
            sb.append(value).append(" ");
            return sb.toString();
        }

        public WktElement parse(String wkt) {
            String[] values = bodyOf(wkt, keyword).split(",");
            name = values[0].replace("\"", "").trim();
            // Example: "Central_Meridian" becomes "centralmeridian", matching the cases in
            // toProj4.
            name = name.replace(" ", "").replace("_", "").toLowerCase();

            value = Double.parseDouble(values[1].trim());
            return this;
        }
    }

    /**
     * Model class based on the WKT keyword "PRIMEM":
     *
     * <p>{@code PRIMEM} ::= PRIMEM["name", longitude {,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of the prime meridian.</li>
     *     <li>longitude is the longitude of the prime meridian.</li>
     * </ul>
     */
    public static class PrimeMeridian implements WktElement {

        public static String keyword = "PRIMEM";

        /* Prime meridian name */
        public String name;

        public double longitude;

        public WktElement parse(String wkt) {
            String[] values = bodyOf(wkt, keyword).split(",");
            name = values[0].replace("\"", "").trim();
            longitude = Double.parseDouble(values[1].trim());
            return this;
        }
    }

    // Geographic CS components

    /**
     * Model class based on the WKT keyword "SPHEROID":
     *
     * <p>{@code SPHEROID} ::= SPHEROID["name",semi-major axis,inverse flattening {,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of the spheroid.</li>
     *     <li>semi-major axis is the length of the semi-major axis.</li>
     *     <li>inverse flattening is written as a unitless ratio of the semi-major axis to the difference of the
     *     semi-major and semi-minor axes.</li>
     * </ul>
     */
    public static class Spheroid implements WktElement, Proj4Fragment {

        public static String keyword = "SPHEROID";

        public String name;

        public double semiMajorAxis;

        public double inverseFlattening;

        @Override
        public String toProj4() {
            StringBuilder sb = new StringBuilder();

            // An inverse flattening of 0 marks a sphere, so b is set equal to a. Otherwise b is
            // passed as 0 together with the inverse flattening.
            double b = inverseFlattening == 0 ? semiMajorAxis : 0;
            Ellipsoid ellps = new Ellipsoid("noname", semiMajorAxis, b, inverseFlattening, "");
            sb.append("+a=").append(ellps.getA()).append(" ");
            sb.append("+b=").append(ellps.getB()).append(" ");

            return sb.toString();
        }

        public WktElement parse(String wkt) {
            String[] values = bodyOf(wkt, keyword).split(",");
            name = values[0].replace("\"", "").trim();

            semiMajorAxis = Double.parseDouble(values[1].trim());
            inverseFlattening = Double.parseDouble(values[2].trim());
            return this;
        }
    }

    /**
     * Model class based on the WKT keyword "DATUM":
     *
     * <p>{@code DATUM} ::= DATUM["name", SPHEROID {,&lt;TOWGS84&gt;}{,&lt;AUTHORITY&gt;}]
     *
     * <ul>
     *     <li>name is the name of the datum.</li>
     *     <li>spheroid defines the ellipsoid and corresponding parameter used as a basis for the datum.</li>
     * </ul>
     */
    public static class Datum implements WktElement, Proj4Fragment {

        public static String keyword = "DATUM";

        public String name;

        public Spheroid spheroid;

        public double[] towgs84 = new double[7];

        @Override
        public String toProj4() {
            String sb = "";
            sb += spheroid.toProj4();

            String datumStr = datumCode();

            // Example: a WKT without TOWGS84 leaves all seven values at 0 and writes
            // +towgs84=0.0,0.0,0.0,0.0,0.0,0.0,0.0.
            sb += "+towgs84=" + towgs84[0] + "," + towgs84[1] + "," + towgs84[2]
                    + "," + towgs84[3] + "," + towgs84[4] + "," + towgs84[5] + "," + towgs84[6] + " ";

            // Unknown datum names keep the explicit ellipsoid and shift.
            if (datumStr == null) return sb;

            // A known datum with an all-zero shift is replaced by its +datum term alone, dropping
            // +a and +b. The returned code begins with a space.
            if (towgs84[0] == 0 && towgs84[1] == 0 && towgs84[2] == 0 && towgs84[3] == 0
                    && towgs84[4] == 0 && towgs84[5] == 0 && towgs84[6] == 0)
                return datumStr;

            return sb;
        }

        /**
         * parse has lowercased the name, so the checks use lowercase. Order matters: NAD27 is
         * tested before WGS84 and NAD83. A name with "north", "american" and "27", such as
         * "north_american_datum_1927", also matches NAD27.
         */
        public final String datumCode() {
            if (name == null) return null;

            if (name.contains("nad27") || (name.contains("north")
                    && name.contains("american") && name.contains("27")))
                return " +datum=NAD27";

            if (name.contains("osgb") && name.contains("36"))
                return " +datum=OSGB36";

            if (name.contains("wgs") && name.contains("84"))
                return " +datum=WGS84";

            if (name.contains("nad83") || (name.contains("north")
                    && name.contains("american") && name.contains("83")))
                return " +datum=NAD83";

            return null;
        }

        public WktElement parse(String wkt) {
            wkt = bodyOf(wkt, keyword);

            int ni = wkt.indexOf(",");
            // Lowercased so that datumCode can match.
            name = wkt.substring(0, ni).replace("\"", "").trim().toLowerCase();

            int ei = wkt.indexOf(Spheroid.keyword, ni);
            int fi = blockEnd(wkt.substring(ei));
            spheroid = (Spheroid) new Spheroid().parse(wkt.substring(ei, ei + fi));

            // The search covers the whole body, not just the part after SPHEROID. ti + 8 skips
            // "TOWGS84[", and the end index drops the closing ']'. Example: TOWGS84[1,2,3] fills
            // the first three entries, and the rest stay 0. Values past the seventh are ignored.
            int ti = wkt.indexOf("TOWGS84");
            if (ti > -1) {
                wkt = wkt.substring(ti + 8, ti + blockEnd(wkt.substring(ti)) - 1);
                String[] values = wkt.split(",");
                for (int i = 0; i < values.length && i < 7; i++)
                    towgs84[i] = Double.parseDouble(values[i].trim());
            }

            return this;
        }
    }
}
