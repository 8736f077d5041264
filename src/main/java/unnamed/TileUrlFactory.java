/*
 * Builds TileUrl objects that turn a tile's x, y and zoom into a request URL.
 * createUrlForProjection picks a bounding-box formatter from the map's projection name, and
 * createRestUrl fills tile-matrix placeholders. createTemplateUrl inspects a template for
 * {$x}/{$y}/{$z}, {$q} and {$s} and picks a plain, quadkey or subdomain-rotating formatter. When
 * function ids are given, it instead returns a CompositeTileUrl whose seven PlaceholderFunction
 * slots compute individual parts. quadKey encodes a tile as one base-4 digit per zoom level. The
 * rotating formatters keep an index that changes on every format call.
 */
package unnamed;

import java.util.Locale;

public class TileUrlFactory {
    /**
     * Digit for each quadkey cell: bit 0 comes from x, bit 1 from y.
     */
    public static final char[] DIGITS = new char[]{'0', '1', '2', '3'};

    public static TileUrl createUrlForProjection(MapSource map) {
        // Names starting with Proj4 or UTM get projected bounding boxes; all others are treated as
        // geographic.
        return !map.getProjection().startsWith("Proj4") && !map.getProjection().startsWith("UTM") ? new GeographicBboxUrl(map) : new ProjectedBboxUrl(map);
    }

    public static TileUrl createTemplateUrl(String template, String[] functionTypeIds, String subdomains, int maxZoom) {
        // True when any one of the three placeholders appears.
        boolean xyz = template.contains("{$x}") || template.contains("{$y}") || template.contains("{$z}");
        boolean q = template.contains("{$q}");
        boolean s = template.contains("{$s}");
        // {$l} is replaced once here with the default locale, for example en_US, so later
        // formatting never sees it.
        template = template.replace("{$l}", Locale.getDefault().toString());
        PlaceholderFunction[] functions = null;
        if (functionTypeIds != null) {
            // Slot order matches CompositeTileUrl: x, y, z, quadkey, subdomain, {$u}, {$v}. A
            // non-empty id at position 7 or beyond would overrun the array.
            functions = new PlaceholderFunction[7];
            // each entry configures the placeholder at its own position
            for (int idx = 0; idx < functionTypeIds.length; idx++) {
                String id = functionTypeIds[idx];
                int funcType;
                // Null or empty ids leave the slot null, so that placeholder keeps its default
                // value.
                if (id == null || id.length() <= 0) continue;
                try {
                    funcType = Integer.parseInt(id);
                }
                catch (Exception e) {
                    // Any id that Integer.parseInt rejects is taken as a hash template.
                    functions[idx] = new TileHashFunction(id);
                    continue;
                }
                // Integers outside 0–5 leave the slot null.
                switch (funcType) {
                    case 0: {
                        functions[idx] = new FlipYFunction();
                        break;
                    }
                    case 1: {
                        functions[idx] = new IncrementZoomFunction();
                        break;
                    }
                    case 2: {
                        functions[idx] = new PathSplitFunction();
                        break;
                    }
                    case 3: {
                        functions[idx] = new ServerRotationFunction();
                        break;
                    }
                    case 4: {
                        functions[idx] = new InvertZoomFunction(maxZoom);
                        break;
                    }
                    case 5: {
                        functions[idx] = new HalfFlipFunction();
                    }
                }
            }
        }
        // Function ids take priority. Next, {$s} with x/y/z yields a rotating template, with {$q}
        // also handled when present, and {$s} without x/y/z yields a rotating quadkey-only URL.
        // Otherwise x/y/z yields a template with or without {$q}, and a template with none of them
        // is quadkey-only. Only the composite branch turns null subdomains into an empty string.
        return functionTypeIds != null ? new CompositeTileUrl(template, (subdomains == null ? "" : subdomains).split(","), functions) : (s ? (xyz ? (q ? new QuadKeyRotatingUrl(template, subdomains.split(",")) : new RotatingSubdomainUrl(template, subdomains.split(","))) : new RotatingUrl(template, subdomains.split(","))) : (xyz ? (q ? new QuadKeyTemplateUrl(template) : new TemplateUrl(template)) : new QuadKeyOnlyUrl(template)));
    }

    public static TileUrl createRestUrl(MapSource map) {
        return new RestTileUrl(map);
    }

    public static String quadKey(int x, int y, int z) {
        return buildQuadKey(x, y, z);
    }

    /**
     * Works from the last digit to the first, taking the low bit of x and y at each level. For
     * x=3, y=5, z=3 the digits from the end are 3, 1, 2, giving "213"; z=0 gives an empty string.
     */
    public static String buildQuadKey(int x, int y, int z) {
        char[] quadKey = new char[z];
        int i = z - 1;
        while (i >= 0) {
            // Shift binds tighter than |, so this is (x%2) | ((y%2)<<1).
            int digit = x % 2 | y % 2 << 1;
            quadKey[i] = DIGITS[digit];
            --i;
            x >>= 1;
            y >>= 1;
        }
        return new String(quadKey);
    }

    public static class GeographicBboxUrl implements TileUrl {
        public final MapSource projection;

        public GeographicBboxUrl(MapSource projection) {
            this.projection = projection;
        }

        @Override
        public String format(int x, int y, int z) {
            double[] lonlat0 = new double[2];
            double[] lonlat1 = new double[2];
            // The layer index is the zoom minus the first layer's zoom, so layers must run
            // contiguously from layers[0]; tile size always comes from layers[0].
            MapLayer layer = this.projection.layers[z - this.projection.layers[0].zoom];
            Projection2 proj = layer.getProjection();
            // Corner 0 is the tile's top-left pixel and corner 1 lies one tile further right and
            // down; for example, x=2 with tileSize 256 spans pixels 512 to 768.
            proj.pixelsToCoords(x * this.projection.layers[0].tileSize, y * this.projection.layers[0].tileSize, lonlat0);
            proj.pixelsToCoords(x * this.projection.layers[0].tileSize + this.projection.layers[0].tileSize, y * this.projection.layers[0].tileSize + this.projection.layers[0].tileSize, lonlat1);
            String url = "";
            try {
                // The path is a format string receiving lonlat0[1], lonlat1[0], lonlat1[1],
                // lonlat0[0] in that order. Locale.ENGLISH keeps '.' as the decimal separator, and
                // a bad format yields an empty URL.
                url = String.format(Locale.ENGLISH, this.projection.getPath(), lonlat0[1], lonlat1[0], lonlat1[1], lonlat0[0]);
            }
            catch (Exception e) {
                return "";
            }
            // Only spaces are percent-encoded; other characters are left as they are.
            return url.replace(" ", "%20");
        }
    }

    public static class ProjectedBboxUrl implements TileUrl {
        public final MapSource projection;

        public ProjectedBboxUrl(MapSource projection) {
            this.projection = projection;
        }

        @Override
        public String format(int x, int y, int z) {
            double[] xy0 = new double[2];
            double[] xy1 = new double[2];
            MapLayer layer = this.projection.layers[z - this.projection.layers[0].zoom];
            Projection2 proj = layer.getProjection();
            proj.pixelsToCoords(x * this.projection.layers[0].tileSize, y * this.projection.layers[0].tileSize, xy0);
            proj.pixelsToCoords(x * this.projection.layers[0].tileSize + this.projection.layers[0].tileSize, y * this.projection.layers[0].tileSize + this.projection.layers[0].tileSize, xy1);
            GridDefinition projData = proj.getProjectionData();
            // Both corners go through inverseSwapped only when the grid data is a CrsTransformer;
            // conversion to meters happens either way.
            if (projData instanceof CrsTransformer) {
                CrsTransformer transformer = (CrsTransformer)projData;
                transformer.inverseSwapped(xy0[0], xy0[1], xy0);
                transformer.inverseSwapped(xy1[0], xy1[1], xy1);
            }
            proj.coordsToMeters(xy0[0], xy0[1], xy0);
            proj.coordsToMeters(xy1[0], xy1[1], xy1);
            String url = "";
            try {
                // Arguments are passed as xy0[0], xy1[1], xy1[0], xy0[1].
                url = String.format(Locale.ENGLISH, this.projection.getPath(), xy0[0], xy1[1], xy1[0], xy0[1]);
            }
            catch (Exception e) {
                return "";
            }
            return url.replace(" ", "%20");
        }
    }

    public static class RestTileUrl implements TileUrl {
        public final MapParams tileMatrixSet;

        public RestTileUrl(MapSource tileMatrixUrl) {
            // The cast requires the MapSource to be a MapParams; otherwise construction throws
            // ClassCastException.
            this.tileMatrixSet = (MapParams)tileMatrixUrl;
        }

        @Override
        public String format(int x, int y, int z) {
            // Uses the first layer whose zoom equals z; with no match the URL is empty.
            for (MapLayer layer : this.tileMatrixSet.layers) {
                if (layer.zoom != z) continue;
                try {
                    // (?i) makes the placeholder names case-insensitive, so {TileMatrix} and
                    // {tilematrix} both match.
                    String url = this.tileMatrixSet.getPath().replaceAll("\\{(?i)tilematrix\\}", layer.getIdentifier()).replaceAll("\\{(?i)tilerow\\}", String.valueOf(y)).replaceAll("\\{(?i)tilecol\\}", String.valueOf(x));
                    return url.replace(" ", "%20");
                }
                catch (Exception e) {
                    return "";
                }
            }
            return "";
        }
    }

    public static class CompositeTileUrl implements TileUrl {
        public final String[] subdomains;
        public final String template;
        public final PlaceholderFunction[] functions;
        /**
         * Advanced before use, so with subdomains a, b, c the calls use b, c, a and then repeat.
         */
        public int rotationIndex = 0;

        public CompositeTileUrl(String template, String[] subdomains, PlaceholderFunction[] functions) {
            this.template = template;
            this.subdomains = subdomains;
            this.functions = functions;
        }

        @Override
        public String format(int x, int y, int z) {
            String xPart = String.valueOf(x);
            String yPart = String.valueOf(y);
            String zPart = String.valueOf(z);
            // The default quadkey is built first because slot 3 receives it, and later slots see
            // the possibly rewritten value.
            String quad = TileUrlFactory.quadKey(x, y, z);
            // Slots 0–2 receive only x, y and z, so functions that read args[3] or args[4] cannot
            // sit here.
            if (this.functions[0] != null) {
                xPart = this.functions[0].formatPart(x, y, z);
            }
            if (this.functions[1] != null) {
                yPart = this.functions[1].formatPart(x, y, z);
            }
            if (this.functions[2] != null) {
                zPart = this.functions[2].formatPart(x, y, z);
            }
            if (this.functions[3] != null) {
                quad = this.functions[3].formatPart(x, y, z, quad);
            }
            String subdomain = "";
            // Only slot 4 receives the subdomain array as args[4]. A null subdomain string arrives
            // as [""] from the split, so the subdomain is then empty.
            if (this.functions[4] != null) {
                subdomain = this.functions[4].formatPart(x, y, z, quad, this.subdomains);
            } else if (this.subdomains != null && this.subdomains.length > 0) {
                subdomain = this.subdomains[++this.rotationIndex % this.subdomains.length];
            }
            String uPart = "";
            if (this.functions[5] != null) {
                uPart = this.functions[5].formatPart(x, y, z, quad);
            }
            String vPart = "";
            if (this.functions[6] != null) {
                vPart = this.functions[6].formatPart(x, y, z, quad);
            }
            // Placeholders with no function, such as {$u}, are replaced with empty text.
            return this.template.replace("{$x}", xPart).replace("{$y}", yPart).replace("{$z}", zPart).replace("{$q}", quad).replace("{$s}", subdomain).replace("{$u}", uPart).replace("{$v}", vPart);
        }
    }

    /**
     * Arguments are positional: x, y and z as Integer, then the quadkey String, then the subdomain
     * array; each implementation casts only the positions it reads.
     */
    public static interface PlaceholderFunction {
        public String formatPart(Object ... args);
    }

    public static class ServerRotationFunction implements PlaceholderFunction {
        public ServerRotationFunction() {
        }

        @Override
        public String formatPart(Object ... args) {
            // Picks subdomain (x + y) mod count; for example, x=5, y=2 with three subdomains
            // selects index 1.
            return ((String[])args[4])[((Integer)args[0] + (Integer)args[1]) % ((String[])args[4]).length];
        }
    }

    public static class PathSplitFunction implements PlaceholderFunction {
        public PathSplitFunction() {
        }

        @Override
        public String formatPart(Object ... args) {
            // Splits the quadkey into 6-character groups, at most three; "01230123012301" becomes
            // "012301/230123/01", and keys of 6 or fewer digits stay unchanged.
            String path = (String)args[3];
            if (path.length() > 12) {
                path = path.substring(0, 6) + "/" + path.substring(6, 12) + "/" + path.substring(12);
            } else if (path.length() > 6) {
                path = path.substring(0, 6) + "/" + path.substring(6);
            }
            return path;
        }
    }

    public static class HalfFlipFunction implements PlaceholderFunction {
        public HalfFlipFunction() {
        }

        @Override
        public String formatPart(Object ... args) {
            // Integer arithmetic; for example, z=3, y=1 gives (8−2)/2−1 = 2.
            return String.valueOf(((1 << (Integer)args[2]) - 2) / 2 - (Integer)args[1]);
        }
    }

    public static class InvertZoomFunction implements PlaceholderFunction {
        public final int maxZoom;

        public InvertZoomFunction(int maxZoom) {
            this.maxZoom = maxZoom;
        }

        @Override
        public String formatPart(Object ... args) {
            // For example, maxZoom 18 with z 18 gives 1, and with z 0 gives 19.
            return String.valueOf(this.maxZoom - (Integer)args[2] + 1);
        }
    }

    public static class FlipYFunction implements PlaceholderFunction {
        public FlipYFunction() {
        }

        @Override
        public String formatPart(Object ... args) {
            // Mirrors y within the 2^z rows; for example, z=2, y=0 gives 3.
            return String.valueOf((1 << (Integer)args[2]) - 1 - (Integer)args[1]);
        }
    }

    public static class TileHashFunction implements PlaceholderFunction {
        /**
         * template is the non-numeric id passed in by createTemplateUrl.
         */
        public final TileHasher hasher = TileHasher.getInstance();
        public final String template;

        public TileHashFunction(String template) {
            this.template = template;
        }

        @Override
        public String formatPart(Object ... args) {
            // Only x, y and z are passed on; the quadkey and subdomains are ignored.
            return this.hasher.hash(this.template, (Integer)args[0], (Integer)args[1], (Integer)args[2]);
        }
    }

    public static class IncrementZoomFunction implements PlaceholderFunction {
        public IncrementZoomFunction() {
        }

        @Override
        public String formatPart(Object ... args) {
            return String.valueOf((Integer)args[2] + 1);
        }
    }

    public static interface TileUrl {
        public String format(int x, int y, int z);
    }

    public static class RotatingUrl extends QuadKeyOnlyUrl {
        public final String[] subdomains;
        public int subdomainIndex = 0;

        public RotatingUrl(String template, String[] subdomains) {
            super(template);
            this.subdomains = subdomains;
        }

        @Override
        public String format(int x, int y, int z) {
            // The index advances before use and wraps with the array length, so the first call
            // uses subdomains[1 % length].
            this.subdomainIndex = (this.subdomainIndex + 1) % this.subdomains.length;
            return super.format(x, y, z).replace("{$s}", this.subdomains[this.subdomainIndex]);
        }
    }

    public static class RotatingSubdomainUrl extends TemplateUrl {
        public final String[] subdomains;
        public int subdomainIndex = 0;

        public RotatingSubdomainUrl(String template, String[] subdomains) {
            super(template);
            this.subdomains = subdomains;
        }

        @Override
        public String format(int x, int y, int z) {
            this.subdomainIndex = (this.subdomainIndex + 1) % this.subdomains.length;
            // Same rotation as RotatingUrl, but applied after x, y and z are filled in.
            return super.format(x, y, z).replace("{$s}", this.subdomains[this.subdomainIndex]);
        }
    }

    public static class QuadKeyRotatingUrl extends RotatingSubdomainUrl {
        public QuadKeyRotatingUrl(String template, String[] subdomains) {
            super(template, subdomains);
        }

        @Override
        public String format(int x, int y, int z) {
            // {$q} is filled after the superclass has replaced x, y, z and {$s}.
            return super.format(x, y, z).replace("{$q}", TileUrlFactory.quadKey(x, y, z));
        }
    }

    public static class QuadKeyTemplateUrl extends TemplateUrl {
        public QuadKeyTemplateUrl(String template) {
            super(template);
        }

        @Override
        public String format(int x, int y, int z) {
            return super.format(x, y, z).replace("{$q}", TileUrlFactory.quadKey(x, y, z));
        }
    }

    public static class TemplateUrl implements TileUrl {
        public final String template;

        public TemplateUrl(String template) {
            this.template = template;
        }

        @Override
        public String format(int x, int y, int z) {
            // Only x, y and z are replaced; any other placeholder stays in the string.
            return this.template.replace("{$x}", String.valueOf(x)).replace("{$y}", String.valueOf(y)).replace("{$z}", String.valueOf(z));
        }
    }

    public static class QuadKeyOnlyUrl implements TileUrl {
        public final String template;

        public QuadKeyOnlyUrl(String template) {
            this.template = template;
        }

        @Override
        public String format(int x, int y, int z) {
            return this.template.replace("{$q}", TileUrlFactory.quadKey(x, y, z));
        }
    }
}
