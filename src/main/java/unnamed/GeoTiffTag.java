/*
 * TIFF tag numbers under which GeoTIFF stores pixel scale, tiepoints, the model transformation and
 * the GeoKey directory with its parameters.
 */
package unnamed;

/**
 * The TIFF tags of GeoTIFF georeferencing.
 */
public class GeoTiffTag {
    public static final int ModelPixelScale = 33550;
    public static final int ModelTiepoint = 33922;
    public static final int ModelTransformation = 34264;
    public static final int GeoKeyDirectory = 34735;
    public static final int GeoDoubleParams = 34736;
    public static final int GeoAsciiParams = 34737;
}
